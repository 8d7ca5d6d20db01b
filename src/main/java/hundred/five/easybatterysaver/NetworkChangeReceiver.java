/*
 * Turns the booster off when a broadcast arrives. It acts only if the stored "screenOn" flag (true
 * when never written) is set, a mode other than none is active, and at least 5000 ms have passed
 * since "lastChanged". It then resets "radio" to 0, posts a "disabled" notification under the
 * shared ID, and restamps "lastChanged".
 */
package hundred.five.easybatterysaver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static Boolean save = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        SharedPreferences mySettings = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        Long lastChanged = mySettings.getLong("lastChanged", 0);
        Boolean screenOn = mySettings.getBoolean("screenOn", true);
        SharedPreferences.Editor ed = mySettings.edit();

        // A mode applied at time T blocks resets until T+5000 ms; a broadcast at T+3000 ms changes
        // nothing.
        if (screenOn && mySettings.getInt("radio", 0) != 0 && System.currentTimeMillis() >= (lastChanged + 5000)) {
            ed.putInt("radio", 0);

            Notification n = new Notification();
            n.icon = R.drawable.ic_launcher;
            n.when = System.currentTimeMillis();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.setLatestEventInfo(context, "Battery Booster disabled", "Battery Booster disabled", PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0));
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same ID as the mode notification, so it replaces that ongoing one.
            // FLAG_AUTO_CANCEL clears it when tapped.
            nm.notify(BatteryBoosterService.MB_NOTIFY, n);

            ed.putLong("lastChanged", System.currentTimeMillis());
        }
        ed.commit();
    }
}

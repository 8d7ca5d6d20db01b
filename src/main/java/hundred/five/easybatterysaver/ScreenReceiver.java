/*
 * Handles screen on and off broadcasts only while the saved "radio" mode is 1, using the
 * "BatteryBooster" preferences as shared state. On screen off it turns Bluetooth and Wi-Fi off
 * when BatteryCalcs.hasAirplaneMode is false. On screen on it restores airplane mode, Bluetooth
 * and Wi-Fi from the saved flags. Each call records the screen state and a timestamp.
 */
package hundred.five.easybatterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences savedData = context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        Integer mode = savedData.getInt("radio", 0);
        Boolean airplaneOn = savedData.getBoolean("AirplaneMode", false);
        Boolean BtOn = savedData.getBoolean("Bloetooth", false);
        // Wi-Fi defaults to true while the other flags default to false, so with nothing saved,
        // screen on turns Wi-Fi on.
        Boolean WiFiOn = savedData.getBoolean("WiFi", true);
        Long lastChange = savedData.getLong("lastChanged", 0);
        SharedPreferences.Editor editor = savedData.edit();

        // With lastChange at 5000 ms, an event at 5800 is skipped and one at 6000 is handled.
        if(System.currentTimeMillis() >= lastChange + 1000) { //Only if 1 second passed from last call
            if (1 == mode) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    //SCREEN ON

                    //airplane was disabled
                    if (BatteryCalcs.hasAirplaneMode(context) && !airplaneOn) {
                        BatteryCalcs.setAirplaneMode(context, 0);
                    }

                    BatteryCalcs.setBluetooth(BtOn);
                    BatteryCalcs.setWiFi(context, WiFiOn);

                    editor.putBoolean("screenOn", true);
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    //SCREEN OFF
                    if(!BatteryCalcs.hasAirplaneMode(context)) {
                        BatteryCalcs.setBluetooth(false);
                        BatteryCalcs.setWiFi(context, false);
                    }
                    editor.putBoolean("screenOn", false);
                }
            }
        }

        // Written even for skipped events, so a rapid burst keeps extending the one-second window.
        editor.putLong("lastChanged", System.currentTimeMillis());
        editor.commit();
    }

}

/*
 * Mode picker in which four checkboxes act as a radio group for modes 0 none, 1 regular, 2 special
 * and 3 sleep; only the apply button acts on the choice. Applying writes the mode under "radio" in
 * the shared "BatteryBooster" preferences. Returning to none restores the radio and brightness
 * states saved on leaving it, while the other modes save them first and then switch things off. It
 * then stamps "lastChanged", which NetworkChangeReceiver uses to ignore broadcasts for 5 s.
 * Finally it redraws the ongoing notification and re-arms the hourly service alarm the same way
 * MainActivity does.
 */
package hundred.five.easybatterysaver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class ModesActivity extends Activity{

    protected SharedPreferences mySettings;

    public int getSelectedMode() {
        return selectedMode;
    }

    /**
     * Static, so the pending choice is shared by every instance and outlives the activity;
     * onCreate resets it to the stored mode.
     */
    private static int selectedMode;

    /**
     * Both arrays are indexed by mode number, so any stored or selected mode must stay within 0–3.
     */
    private static final String[] modeNames = new String[]{
            "None mode has been enabled.",
            "Regular mode has been enabled.",
            "Special mode has been enabled.",
            "Sleep mode has been enabled: 23:30 - 07:00"
    };

    /**
     * Package-visible so MainActivity's notification shows the same text per mode.
     */
    static final String[] modeMessages = new String[]{
            "None mode is enabled.",
            "Regular mode is enabled.",
            "Special mode is enabled.",
            "Sleep mode is enabled: 23:30 - 07:00"
    };
    protected Vibrator vib = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_modes);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/SansitaOne.ttf");
        TextView t = (TextView) findViewById(R.id.labelModesTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.modesTextView);
        t.setTypeface(tf);

        t = (TextView) findViewById(R.id.modeNoneTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.noneTextView);
        t.setTypeface(tf);

        t = (TextView) findViewById(R.id.modeRegularTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.regularTextView);
        t.setTypeface(tf);

        t = (TextView) findViewById(R.id.modeSpecialTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.specialTextView);
        t.setTypeface(tf);

        t = (TextView) findViewById(R.id.modeSleepTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.sleepTextView);
        t.setTypeface(tf);

        mySettings = getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        // The checkboxes start from the stored mode, which defaults to none.
        setRadioButton(mySettings.getInt("radio", 0));
    }

    // all mode button click handlers
    public void onNoneModeCBClick(View v) {
        vib.vibrate(30);
        setRadioButton(0);
    }

    public void onRegularModeCBClick(View v) {
        vib.vibrate(30);
        setRadioButton(1);
    }

    public void onSpecialModeCBClick(View v) {
        vib.vibrate(30);
        setRadioButton(2);
    }

    public void onSleepModeCBClick(View v) {
        vib.vibrate(30);
        setRadioButton(3);
    }

    // apply new mode according to new state.
    public void onApplyModesBtnClick(View v) {
        vib.vibrate(30);

        // The stored mode before this apply decides whether the current states need a snapshot.
        int lastMode = mySettings.getInt("radio", 0);
        SharedPreferences.Editor ed = mySettings.edit();

        int newMode = getSelectedMode();

        // Restores only when actually leaving another mode for none; applying none while already
        // in none falls to the else branch and just re-snapshots. Without a snapshot the defaults
        // are airplane and Bluetooth off, mobile data and Wi-Fi on, and brightness unchanged.
        if (0 == newMode && mySettings.getInt("radio", 0) != newMode) {
            //the none mode
            BatteryCalcs.setAirplaneMode(getBaseContext(), mySettings.getBoolean("AirplaneMode", false) ? 1 : 0);
            BatteryCalcs.setBluetooth(mySettings.getBoolean("Bloetooth", false));
            BatteryCalcs.setMobileDataEnabled(getBaseContext(), mySettings.getBoolean("MobileData", true));
            BatteryCalcs.setWiFi(getBaseContext(), mySettings.getBoolean("WiFi", true));
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    mySettings.getInt("ScreenBrightness", BatteryCalcs.getScreenBrightness(getContentResolver())));
        } else {
            // all other modes, saves old states.
            if (0 == lastMode) {
                ed.putBoolean("Bloetooth", BatteryCalcs.hasBluetooth());
                ed.putBoolean("AirplaneMode", BatteryCalcs.hasAirplaneMode(this));
                ed.putBoolean("MobileData", BatteryCalcs.getMobileDataEnabled(this));
                ed.putBoolean("WiFi", BatteryCalcs.getWiFiStatus(this));
                ed.putInt("ScreenBrightness", BatteryCalcs.getScreenBrightness(getContentResolver()));
            }
            // Special mode turns Bluetooth, mobile data and Wi-Fi off unless airplane mode is on
            // and sets brightness to 100 of 255. Regular mode (1) changes nothing here.
            if (2 == newMode) {
                if (!BatteryCalcs.hasAirplaneMode(getBaseContext())) {
                    BatteryCalcs.setBluetooth(false);
                    BatteryCalcs.setMobileDataEnabled(getBaseContext(), false);
                    BatteryCalcs.setWiFi(getBaseContext(), false);
                }
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
            } else if (3 == newMode) {
                BatteryCalcs.checkSleepMode(this, true);
            }
        }

        ed.putInt("radio", newMode);
        // NetworkChangeReceiver reads this timestamp and ignores broadcasts within 5000 ms of it,
        // such as one that may follow turning Wi-Fi off above.
        ed.putLong("lastChanged", System.currentTimeMillis());
        ed.commit();

        Toast.makeText(this, modeNames[newMode], Toast.LENGTH_SHORT).show();

        // Runs after the commit because it reads the new mode back from preferences.
        checkNotifications();
        checkService();

    }

    // changes the radio button
    public void setRadioButton(int mode) {
        ((CheckBox) findViewById(R.id.noneModeCheckBox)).setChecked(0 == mode);
        ((CheckBox) findViewById(R.id.regularModeCheckBox)).setChecked(1 == mode);
        ((CheckBox) findViewById(R.id.specialModeCheckBox)).setChecked(2 == mode);
        ((CheckBox) findViewById(R.id.sleepModeCheckBox)).setChecked(3 == mode);

        // Recording the choice here is all a checkbox click does; nothing changes until apply.
        selectedMode = mode;

    }

    // back button handle with vibrator interaction
    public void onBckBtnPressedModes(View v) {
        vib.vibrate(30);
        super.onBackPressed();
    }

    // mode notification
    protected void checkNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads noticesChecked from preferences (default true) instead of a field, so it matches
        // what MainActivity last committed.
        if (mySettings.getBoolean("noticesChecked", true) && mySettings.getInt("radio", 0) > 0) {
            Notification n = new Notification();
            n.icon = R.drawable.ic_launcher;
            n.when = System.currentTimeMillis();
            n.flags |= Notification.FLAG_NO_CLEAR;

            Intent intent = new Intent(getBaseContext(), SplashActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            n.setLatestEventInfo(this, "Battery Booster", modeMessages[mySettings.getInt("radio", 0)], pIntent);
            nm.notify(BatteryBoosterService.MB_NOTIFY, n);
        } else {
            nm.cancelAll();
        }
    }

    // reschedule the background service to run every hour
    private void checkService() {
        Intent newIntent = new Intent(this, BatteryBoosterService.class);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = PendingIntent.getService(this, 0, newIntent, 0);

        am.cancel(pi);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pi);
    }
}

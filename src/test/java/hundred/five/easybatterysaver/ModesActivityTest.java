/*
 * Checks the modes screen reached through the main screen's Modes control: which box comes up
 * checked for the stored radio value, what Apply does to radios, brightness, notices and the
 * stored settings for the none, special and sleep modes, and where calcNextAlarm places the next
 * sleep alarm. Every test starts with WiFi and Bluetooth on and a 42% battery.
 */
package hundred.five.easybatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.CheckBox;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModesActivityTest {

    /**
     * Listed by the radio value each stands for in these tests: 0 none, 1 regular, 2 special, 3
     * sleep.
     */
    private static final int[] BOXES = {R.id.noneModeCheckBox, R.id.regularModeCheckBox,
            R.id.specialModeCheckBox, R.id.sleepModeCheckBox};

    private Application app;
    private SharedPreferences settings;
    private WifiManager wifi;
    private NotificationManager notifications;

    @Before
    public void radiosOn() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Radios start on so that special mode has something to turn off and none mode something
        // to restore.
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Phone.battery(42, 317);
    }

    private ModesActivity openModes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, "Modes");
        return Phone.next(main, ModesActivity.class);
    }

    private static void pick(ModesActivity modes, int box) {
        modes.findViewById(box).performClick();
        // A box is clicked, then the Apply control is found by its text and tapped.
        Phone.tap(modes, "Apply");
    }

    private static void assertOnlyChecked(ModesActivity modes, int checked) {
        for (int box : BOXES) {
            assertEquals(box == checked, ((CheckBox) modes.findViewById(box)).isChecked());
        }
    }

    @Test
    public void storedModeComesUpCheckedAndAClickPicksOneBox() {
        settings.edit().putInt("radio", 3).commit();
        ModesActivity modes = openModes();
        assertOnlyChecked(modes, R.id.sleepModeCheckBox);

        // Clicking another box unchecks the stored one, so only one box is checked at a time.
        modes.findViewById(R.id.regularModeCheckBox).performClick();
        assertOnlyChecked(modes, R.id.regularModeCheckBox);
    }

    @Test
    public void specialModeTurnsRadiosOffAndNoneRestoresThem() {
        // 180 is set before the screen opens so that none mode can be seen to bring it back after
        // special sets 100.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 180);
        ModesActivity modes = openModes();

        pick(modes, R.id.specialModeCheckBox);

        assertEquals(2, settings.getInt("radio", 0));
        // WiFi and Bloetooth stored true record that both radios were on when special mode turned
        // them off.
        assertTrue(settings.getBoolean("WiFi", false));
        assertTrue(settings.getBoolean("Bloetooth", false));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals("Special mode has been enabled.", ShadowToast.getTextOfLatestToast());
        Notification ongoing = shadowOf(notifications).getNotification(710927);
        assertEquals("Special mode is enabled.", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_NO_CLEAR keeps the special-mode notice from being cleared along with the others.
        assertTrue((ongoing.flags & Notification.FLAG_NO_CLEAR) != 0);

        pick(modes, R.id.noneModeCheckBox);

        assertEquals(0, settings.getInt("radio", 2));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(180, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertNull(shadowOf(notifications).getNotification(710927));
    }

    @Test
    public void noneModeLeavesAirplaneModeOnWhenItWasOnBelowApi17() {
        Phone.onApi16(() -> {
            // On API 16, airplane mode that was on before special mode stays on after none.
            Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
            ModesActivity modes = openModes();
            pick(modes, R.id.specialModeCheckBox);
            pick(modes, R.id.noneModeCheckBox);
            assertTrue(BatteryCalcs.hasAirplaneMode(app));
        });
    }

    @Test
    public void sleepModeArmsTheScheduleWithoutANoticeWhenNoticesAreOff() {
        settings.edit().putBoolean("noticesChecked", false).commit();
        ModesActivity modes = openModes();

        pick(modes, R.id.sleepModeCheckBox);

        assertEquals(3, settings.getInt("radio", 0));
        // With notices off, sleep mode posts no notification of any kind.
        assertEquals(0, shadowOf(notifications).size());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm sleep = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The sleep alarm is picked out by type RTC_WAKEUP; if several match, the last one in
            // the list is kept.
            if (alarm.type == AlarmManager.RTC_WAKEUP) {
                sleep = alarm;
            }
        }
        Intent service = shadowOf(sleep.operation).getSavedIntent();
        assertEquals(SleepModeService.class.getName(), service.getComponent().getClassName());
        assertEquals("hundred.five.easybatterysaver.SLEEP_MODE_SERVICE", service.getAction());
        Calendar next = BatteryCalcs.calcNextAlarm();
        // One minute of tolerance covers the time between the two calculations.
        assertEquals(next.getTimeInMillis(), sleep.triggerAtTime, 60000);
    }

    /** calcNextAlarm at a local time of day, set through the default time zone: "days hour:minute". */
    private static String nextAlarmAt(int hour, int minute) {
        TimeZone saved = Phone.clockAt(hour, minute);
        try {
            Calendar now = Calendar.getInstance();
            Calendar next = BatteryCalcs.calcNextAlarm();
            // Day of year tells today from tomorrow; across New Year the days differ too, so that
            // still counts as 1.
            int days = next.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? 0 : 1;
            return days + " " + next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void nextSleepAlarmIsSevenInTheMorningOrHalfPastEleven() {
        // At 5:40 the next alarm is 7:00 today, at 14:10 it is 23:30 today, and at 23:45 it is
        // 7:00 tomorrow.
        assertEquals("0 7:0", nextAlarmAt(5, 40));
        assertEquals("0 23:30", nextAlarmAt(14, 10));
        assertEquals("1 7:0", nextAlarmAt(23, 45));
    }
}

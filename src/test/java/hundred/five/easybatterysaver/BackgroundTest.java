/*
 * Drives the app's background parts under Robolectric as the phone would: the booster service
 * started by its alarm, the screen and network broadcasts, and the sleep-mode service. Every test
 * reads and writes the same "BatteryBooster" preferences and reads notices under id 710927.
 * AsyncTask work goes to a paused executor, so it runs only when a test calls runAll; boosterAt
 * idles the main looper before and after that call so the service's posted steps happen in order.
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
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application app;
    private SharedPreferences settings;
    private WifiManager wifi;
    private NotificationManager notifications;
    /**
     * Holds queued AsyncTask work until runAll, so each test decides when the background step of a
     * service happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set before any service starts, so that the tasks it launches land in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Starts the booster service as its hourly alarm does and lets its check run. */
    private ServiceController<BatteryBoosterService> boosterAt(int level) {
        // Level is out of 100; 300 tenths of a degree is 30 degrees.
        Phone.battery(level, 300);
        ServiceController<BatteryBoosterService> booster =
                Robolectric.buildService(BatteryBoosterService.class).create().startCommand(0, 1);
        // The first idle runs what the service posts to the main thread, runAll then runs the
        // queued background work, and the second idle delivers what that work posts back.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return booster;
    }

    private Notification notice() {
        return shadowOf(notifications).getNotification(710927);
    }

    private static String text(Notification notice, String extra) {
        // If the notice lacks the extra, getCharSequence gives null and toString fails the test
        // with a NullPointerException.
        return notice.extras.getCharSequence(extra).toString();
    }

    /** Sends the broadcast as the phone does, "lastChanged" ago. */
    private void broadcast(String action, long lastChanged) {
        // commit writes synchronously, so the receiver sees this lastChanged when it runs during
        // the idle.
        settings.edit().putLong("lastChanged", lastChanged).commit();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boosterOptimizesALowBatteryAndReportsTheRecovery() {
        // With autoChecked on, a 10% battery makes the booster store radio 2 and boosted true; a
        // later run at 15% sets radio 1 and clears boosted.
        settings.edit().putBoolean("autoChecked", true).commit();
        boosterAt(10);
        assertEquals(2, settings.getInt("radio", 0));
        assertTrue(settings.getBoolean("boosted", false));
        assertEquals("Battery level - 10%", text(notice(), Notification.EXTRA_TITLE));
        assertEquals("Your battery usage was optimized!", text(notice(), Notification.EXTRA_TEXT));

        boosterAt(15);
        assertEquals(1, settings.getInt("radio", 0));
        assertFalse(settings.getBoolean("boosted", true));
        assertEquals("Your battery level is now at good condition!", text(notice(), Notification.EXTRA_TEXT));
    }

    @Test
    public void boosterOnlyWarnsWithAutoOffAndStaysQuietWithNoticesOff() {
        // autoChecked is not set here, so the booster only warns and writes neither radio nor
        // boosted.
        boosterAt(10);
        assertEquals("Your battery level is low!", text(notice(), Notification.EXTRA_TEXT));
        assertFalse(settings.contains("radio"));
        assertFalse(settings.contains("boosted"));

        // Cancelling first makes the null check below reflect only the run with notices off.
        notifications.cancelAll();
        settings.edit().putBoolean("noticesChecked", false).commit();
        boosterAt(10);
        assertNull(notice());
    }

    @Test
    public void boosterIsStickyListensToTheScreenAndAsksToBeStartedAgain() {
        ServiceController<BatteryBoosterService> booster = boosterAt(50);
        assertNull(notice());
        // A null intent, as a sticky service gets when the system restarts it, still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, booster.get().onStartCommand(null, 0, 2));
        assertEquals(1, screenReceivers());

        booster.destroy();
        assertEquals(0, screenReceivers());
        Intent startMe = new Intent("hundred.five.easybatterysaver.startme");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(startMe.getAction(), sent.get(sent.size() - 1).getAction());
        assertTrue(shadowOf(app).getReceiversForIntent(startMe).get(0) instanceof BoostBroadcastReceiver);
    }

    private int screenReceivers() {
        int count = 0;
        // Counts only ScreenReceiver registrations that listen for screen-off, so other receivers
        // do not change the count.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ScreenReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void screenOffTurnsRadiosOffInRegularModeAndScreenOnRestoresThem() {
        boosterAt(50);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        settings.edit().putInt("radio", 1).putBoolean("WiFi", true).putBoolean("Bloetooth", true).commit();
        // A lastChanged 2000 ms ago lets the receiver act, while one set to the current time makes
        // it leave the radios alone, as the first screen-on step shows.
        long old = System.currentTimeMillis() - 2000;

        broadcast(Intent.ACTION_SCREEN_OFF, old);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(settings.getBoolean("screenOn", true));

        broadcast(Intent.ACTION_SCREEN_ON, System.currentTimeMillis());
        assertFalse(wifi.isWifiEnabled());

        broadcast(Intent.ACTION_SCREEN_ON, old);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(settings.getBoolean("screenOn", false));

        // With radio 2 a screen-off leaves WiFi as it was.
        settings.edit().putInt("radio", 2).commit();
        broadcast(Intent.ACTION_SCREEN_OFF, old);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void networkChangeTurnsAModeOffAfterFiveSeconds() {
        settings.edit().putInt("radio", 2).commit();
        // A connectivity change with lastChanged just now keeps radio 2 and posts no notice; one
        // 5000 ms old sets radio 0 and posts the disabled notice.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, System.currentTimeMillis());
        assertEquals(2, settings.getInt("radio", 0));
        assertNull(notice());

        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, System.currentTimeMillis() - 5000);
        assertEquals(0, settings.getInt("radio", 2));
        assertEquals("Battery Booster disabled", text(notice(), Notification.EXTRA_TEXT));

        notifications.cancelAll();
        // Radio is already 0 here, so even a lastChanged of 0 gives no new notice.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, 0);
        assertNull(notice());
    }

    @Test
    public void sleepServiceReArmsItsAlarmOnlyInSleepMode() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent start = new Intent(app, SleepModeService.class).setAction("hundred.five.easybatterysaver.SLEEP_MODE_SERVICE");
        // Radio 1 is not sleep mode, so the service schedules no alarm and writes no lastChanged;
        // radio 3 makes it re-arm for the time calcNextAlarm gives.
        settings.edit().putInt("radio", 1).commit();
        Robolectric.buildService(SleepModeService.class, start).create().startCommand(0, 1);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(settings.contains("lastChanged"));

        settings.edit().putInt("radio", 3).commit();
        Robolectric.buildService(SleepModeService.class, start).create().startCommand(0, 2);
        // The one-minute tolerance absorbs the time that passes between the service's own
        // calculation and this one.
        assertEquals(BatteryCalcs.calcNextAlarm().getTimeInMillis(),
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 60000);
        assertTrue(settings.getLong("lastChanged", 0) > 0);
    }

    /** Starts the sleep service as its alarm does at hour:minute; says the airplane setting and what the broadcast told. */
    private String sleepServiceAt(int hour, int minute) {
        TimeZone saved = Phone.clockAt(hour, minute);
        try {
            Robolectric.buildService(SleepModeService.class).create().startCommand(0, 1);
        } finally {
            // Restores the real default zone even if the service throws, so later tests see the
            // real clock.
            TimeZone.setDefault(saved);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, changed.getAction());
        // Returns for example "1 true": the stored airplane setting, -1 if unset, then the state
        // extra of the last broadcast.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1)
                + " " + changed.getBooleanExtra("state", false);
    }

    @Test
    public void sleepModeBelowApi17SwitchesAirplaneModeOnAtHalfPastElevenAndOffAtSeven() {
        settings.edit().putInt("radio", 3).commit();
        // On API 16 the service switches airplane mode on at 23:30 and off at 7:00.
        Phone.onApi16(() -> {
            assertEquals("1 true", sleepServiceAt(23, 30));
            assertEquals("0 false", sleepServiceAt(7, 0));
        });
    }
}

/*
 * Checks the main screen under Robolectric: the battery values it reads from the sticky battery
 * broadcast, the auto and notices toggles with what they store and schedule, the Boost action with
 * its background steps and rating prompt, the back-button rating prompt, and the percentage and
 * time-left arithmetic. Each test starts from a fresh MainActivity over a 42% battery at 31.7
 * degrees, and reads and writes the "BatteryBooster" preferences.
 */
package hundred.five.easybatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences settings;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void openMainScreen() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
        // 317 tenths of a degree is shown as 31, so the fraction is dropped rather than rounded.
        Phone.battery(42, 317);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Lets work the screen posts within 200 ms of start-up run before any test reads the
        // views.
        idle(Duration.ofMillis(200));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Compares the resource id the ImageView's drawable was loaded from, which is how the
        // tests tell enabled and disabled icons apart.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsTheBatteryAndRefreshesEveryFiveSeconds() {
        assertEquals("42%", text(R.id.batLevelValueTextView));
        assertEquals("31" + main.getString(R.string.degree_sign), text(R.id.batTempValueTextView));
        assertTrue(text(R.id.timeValueTextView).matches("\\d+h \\d+m"));

        // The new broadcast shows only after the main looper is advanced 5 seconds.
        Phone.battery(80, 250);
        idle(Duration.ofSeconds(5));
        assertEquals("80%", text(R.id.batLevelValueTextView));
        assertEquals("25" + main.getString(R.string.degree_sign), text(R.id.batTempValueTextView));
    }

    @Test
    public void autoToggleFlipsStoresAndSchedulesTheHourlyService() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels any booster alarm set during setup, so the next scheduled alarm found after the
        // click is the one the click set.
        alarms.cancel(PendingIntent.getService(app, 0, new Intent(app, BatteryBoosterService.class), 0));
        assertEquals(R.drawable.auto_enabled, image(R.id.autoImageView));

        main.findViewById(R.id.autoImageView).performClick();

        assertFalse(settings.getBoolean("autoChecked", true));
        assertEquals(R.drawable.auto_disabled, image(R.id.autoImageView));
        assertEquals("Auto boost in the background is now disabled", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 3600000 ms is one hour.
        assertEquals(3600000, alarm.interval);
        assertEquals(BatteryBoosterService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        main.findViewById(R.id.autoImageView).performClick();
        assertTrue(settings.getBoolean("autoChecked", false));
        assertEquals(R.drawable.auto_enabled, image(R.id.autoImageView));
    }

    @Test
    public void noticesToggleFlipsStoresAndShowsOrHidesTheModeNotice() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Radio 2 gives a mode notice to show or hide: with notices off it is gone, back on it
        // returns, and a third click removes it again.
        settings.edit().putInt("radio", 2).commit();
        main.findViewById(R.id.noticesImageView).performClick();
        assertFalse(settings.getBoolean("noticesChecked", true));
        assertEquals(R.drawable.notices_disabled, image(R.id.noticesImageView));
        assertEquals("Notifications are now disabled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notifications).getNotification(710927));

        main.findViewById(R.id.noticesImageView).performClick();
        assertTrue(settings.getBoolean("noticesChecked", false));
        assertEquals(R.drawable.notices_enabled, image(R.id.noticesImageView));
        assertNotNull(shadowOf(notifications).getNotification(710927));

        main.findViewById(R.id.noticesImageView).performClick();
        assertNull(shadowOf(notifications).getNotification(710927));
    }

    @Test
    public void boostTurnsRadiosOffKillsProcessesThenAsksForARating() {
        PausedExecutorService background = new PausedExecutorService();
        // The steps dialog stays open until the paused background work is run below.
        ShadowPausedAsyncTask.overrideExecutor(background);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Two running processes with pids 11 and 12; after the boost the shadow reports maps, the
        // later one in the list, as the last package killed.
        ActivityManager.RunningAppProcessInfo mail = new ActivityManager.RunningAppProcessInfo("com.example.mail", 11, null);
        ActivityManager.RunningAppProcessInfo maps = new ActivityManager.RunningAppProcessInfo("com.example.maps", 12, null);
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(Arrays.asList(mail, maps));

        Phone.tap(main, "Boost");

        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals("com.example.maps", shadowOf(activities).getBackgroundPackage());
        // The boost stores radio 1 and the time it ran.
        assertEquals(1, settings.getInt("radio", 0));
        long boosted = settings.getLong("date_lastBoosted", 0);
        assertTrue(boosted > 0);
        Dialog steps = ShadowDialog.getLatestDialog();
        assertTrue(steps.isShowing());

        // Running the background work and then idling the main looper closes the steps dialog and
        // opens the rating prompt.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(steps.isShowing());
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertTrue(rating.findViewById(R.id.i_love_it) != null);

        // A second boost right after the first is refused with a toast and leaves date_lastBoosted
        // unchanged.
        Phone.tap(main, "Boost");
        assertEquals("Battery usage is at good stage, please boost later.", ShadowToast.getTextOfLatestToast());
        assertEquals(boosted, settings.getLong("date_lastBoosted", 0));
    }

    @Test
    public void boostStepsStopWhenTheMainScreenCloses() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Phone.tap(main, "Boost");
        Dialog steps = ShadowDialog.getLatestDialog();

        // The screen is destroyed while the steps still wait; afterwards the steps dialog is
        // closed and no new dialog has appeared.
        screen.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(steps.isShowing());
        assertSame(steps, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backShowsTheDueRatingPromptAndILoveItOpensTheMarket() {
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertEquals(View.GONE, rating.findViewById(R.id.another_cool_app_btn).getVisibility());

        rating.findViewById(R.id.i_love_it).performClick();

        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=hundred.five.easybatterysaver", market.getDataString());
        assertFalse(rating.isShowing());
        assertTrue(new AppRater(main).doRate());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void maybeLaterOnlyClosesThePrompt() {
        main.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();

        rating.findViewById(R.id.maybe_later).performClick();

        assertFalse(rating.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Maybe later leaves doRate false and starts no activity.
        assertFalse(new AppRater(main).doRate());
        assertNotEquals(rating, ShadowDialog.getLatestDialog());
    }

    @Test
    public void batteryPercentageFallsBackToFiftyOnBadData() {
        // The percentage is level times 100 over scale, so 45 of 50 gives 90; a scale of 0 or a
        // level of -1 gives the fallback of 50.
        settings.edit().putInt("level", 45).putInt("scale", 50).commit();
        assertEquals(90, BatteryTools.getBatteryPercentage());
        settings.edit().putInt("scale", 0).commit();
        assertEquals(50, BatteryTools.getBatteryPercentage());
        settings.edit().putInt("level", -1).putInt("scale", 100).commit();
        assertEquals(50, BatteryTools.getBatteryPercentage());
    }

    @Test
    public void timeLeftIsCappedAtFourDaysAndShownInHoursAndMinutes() {
        // A full battery's estimate is capped at 5760 minutes, which is 96 hours or four days.
        settings.edit().putInt("level", 1000).putInt("scale", 1000).commit();
        assertEquals(5760f, BatteryCalcs.getMinutesLeft(main), 0f);
        // 135.7 minutes is 2 h and 15.7 m, and the minutes are cut to 15.
        assertEquals("2h 15m", main.formatLeftTime(135.7f));
        assertEquals("96h 0m", main.formatLeftTime(5760f));
    }
}

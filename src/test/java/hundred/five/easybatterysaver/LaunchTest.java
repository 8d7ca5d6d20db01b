package hundred.five.easybatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the phone runs it: the launcher intent, then each activity that the last
 * one starts, until the main screen shows the battery that the phone reports. The README's start
 * command runs this and it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheMainScreenWithTheBatteryValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 317));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // the splash waits 15 s for an ad before it moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            intent = shadowOf(activity).getNextStartedActivity();
        }

        assertTrue(activity instanceof MainActivity);
        String level = text(activity, R.id.batLevelValueTextView);
        String temperature = text(activity, R.id.batTempValueTextView);
        String timeLeft = text(activity, R.id.timeValueTextView);
        System.out.println("Battery level: " + level);
        System.out.println("Temperature:   " + temperature);
        System.out.println("Time left:     " + timeLeft);
        assertEquals("42%", level);
        assertEquals("31\u00b0", temperature);
        assertTrue(timeLeft, timeLeft.matches("\\d+h \\d+m"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

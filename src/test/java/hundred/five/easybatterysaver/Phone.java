package hundred.five.easybatterysaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as the phone and its user: the battery broadcast, taps and screen changes. */
final class Phone {

    private Phone() {
    }

    /** The sticky battery broadcast that a phone holds, as level of 100 and tenths of a degree. */
    static void battery(int level, int tenthsOfDegree) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree)
                .putExtra(BatteryManager.EXTRA_PRESENT, true));
    }

    /** Sets the default time zone so that the local time is hour:minute and 30 s; returns the zone it replaced. */
    static TimeZone clockAt(int hour, int minute) {
        TimeZone saved = TimeZone.getDefault();
        long wanted = (hour * 60 + minute) * 60000L + 30000;
        int offset = (int) Math.floorMod(wanted - System.currentTimeMillis(), 24 * 3600000L);
        TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
        return saved;
    }

    /** Runs the steps on a phone of API 16, where airplane mode is switched through Settings.System. */
    static void onApi16(Runnable steps) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Taps the clickable control that shows the word. */
    static void tap(Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isClickable()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no control shows " + word);
    }

    /** Builds and shows the screen that the activity started last. */
    static <T extends Activity> T next(Activity activity, Class<T> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}

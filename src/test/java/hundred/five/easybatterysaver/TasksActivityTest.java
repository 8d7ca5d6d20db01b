/*
 * Robolectric tests for the task screen that lists running processes and kills the checked ones.
 * Setup installs one labelled package with an icon, fakes three running processes, opens the main
 * screen and reaches the task screen by tapping Tasks. The tests then check the rows, the kill
 * result dialog, the reload after the dialog closes and the select-all box. They also check the
 * static memory formatters and the /proc readers, which need a Linux /proc.
 */
package hundred.five.easybatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    /**
     * Kept so tests can set memory info before a kill and read back which package was last killed.
     */
    private ActivityManager activities;
    private TasksActivity tasks;
    /**
     * Held as a field so the row icon can be checked by identity rather than by colour.
     */
    private final ColorDrawable musicIcon = new ColorDrawable(Color.BLUE);

    @Before
    public void openTasksFromTheMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        PackageInfo music = new PackageInfo();
        music.packageName = "com.example.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        music.applicationInfo.nonLocalizedLabel = "Music";
        shadowOf(app.getPackageManager()).installPackage(music);
        shadowOf(app.getPackageManager()).setApplicationIcon(music.packageName, musicIcon);
        // pids above any pid_max, so CPU and memory come from the app's own fallback values
        shadowOf(activities).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.music", 1000000011, null),
                new ActivityManager.RunningAppProcessInfo("com.example.mail", 1000000012, null),
                new ActivityManager.RunningAppProcessInfo("com.example.maps", 1000000013, null)));
        Phone.battery(42, 317);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, "Tasks");
        // Every test starts from the task screen that the Tasks tap launched, not from a directly
        // built activity.
        tasks = Phone.next(main, TasksActivity.class);
    }

    /**
     * populateItems makes the ListView build its child views so getChildAt works; call it again
     * after the adapter's data changes.
     */
    private ListView list() {
        ListView list = (ListView) tasks.findViewById(R.id.tasksListView);
        shadowOf(list).populateItems();
        return list;
    }

    private String count() {
        return ((TextView) tasks.findViewById(R.id.tasksCountTextView)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest shown dialog, which after the Kill tap is the result dialog.
     */
    private Dialog kill() {
        Phone.tap(tasks, "Kill");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheRunningProcessesAndKillsTheCheckedOnes() {
        ListView list = list();
        assertEquals("3", count());
        assertEquals(3, list.getChildCount());
        assertEquals("Music", text(list.getChildAt(0), R.id.appNameTextView));
        assertSame(musicIcon, ((ImageView) list.getChildAt(0).findViewById(R.id.iconImageView)).getDrawable());
        // No package is installed for mail, so its row is expected to show the raw package name as
        // its label.
        assertEquals("com.example.mail", text(list.getChildAt(1), R.id.appNameTextView));
        for (int i = 0; i < 3; i++) {
            assertTrue(text(list.getChildAt(i), R.id.cpuPercentageTextView).matches("\\d+\\.\\d+%"));
            // The separator may be a dot or a comma because the size is formatted in the default
            // locale.
            assertTrue(text(list.getChildAt(i), R.id.memTextView).matches("\\d+[.,]\\d+ (KB|MB)"));
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
        }

        // Unchecks the maps row, so only music and mail are killed; mail, killed last, is what the
        // shadow reports as the background package.
        shadowOf(list).performItemClick(2);
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.checkBox)).isChecked());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 << 20 is 512 MB available, and it does not change across the kill, so the dialog is
        // expected to show 0 B freed.
        memory.availMem = 512L << 20;
        shadowOf(activities).setMemoryInfo(memory);
        Dialog result = kill();

        assertEquals("com.example.mail", shadowOf(activities).getBackgroundPackage());
        assertEquals("2", text(result.getWindow().getDecorView(), R.id.killedCntView));
        assertTrue(text(result.getWindow().getDecorView(), R.id.timeLeftView).matches("\\d+h \\d+m"));
        assertEquals("0 B", text(result.getWindow().getDecorView(), R.id.memFreedView));
        assertEquals("1", count());
        list = list();
        assertEquals(1, list.getChildCount());
        assertEquals("com.example.maps", text(list.getChildAt(0), R.id.appNameTextView));

        result.findViewById(R.id.okButton).performClick();
        assertFalse(result.isShowing());
        // After the dialog closes, the list is rebuilt from the three faked processes after 5
        // seconds, so the count returns to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("3", count());
    }

    @Test
    public void selectAllUncheckedKillsNone() {
        ListView list = list();
        // Every row starts checked, so this one click clears them all and the kill reports 0.
        tasks.findViewById(R.id.allCheckBox).performClick();
        for (int i = 0; i < 3; i++) {
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
        }

        Dialog result = kill();

        assertEquals("0", text(result.getWindow().getDecorView(), R.id.killedCntView));
        assertEquals("3", count());
    }

    @Test
    public void rowCheckboxTogglesItsRow() {
        ListView list = list();
        // Unchecking music through its own box leaves it alive and first in the adapter, while
        // mail and maps are killed.
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();

        Dialog result = kill();

        assertEquals("2", text(result.getWindow().getDecorView(), R.id.killedCntView));
        assertEquals("com.example.music", ((TaskListAdapter) list.getAdapter()).getTaskHolder(0).getPackageName());
    }

    @Test
    public void memorySizesStepBy1024() {
        assertEquals("1023 B", TaskListAdapter.formatMemSize(1023, 2));
        // 1536 / 1024 = 1.5, and String.format uses the same locale as the code under test.
        assertEquals(String.format("%.2f KB", 1.5f), TaskListAdapter.formatMemSize(1536, 2));
        // 3500000 / 1048576 is about 3.34, which prints as 3 with no decimals.
        assertEquals("3 MB", TasksActivity.formatMemSize(3500000, 0));
        assertEquals("3 GB", TaskListAdapter.formatMemSize(3L << 30, 0));
        // The TasksActivity variant is expected to print GB with two decimals even when asked for
        // none.
        assertEquals(String.format("%.2f GB", 3f), TasksActivity.formatMemSize(3L << 30, 0));
    }

    @Test
    public void processMemoryIsItsDataPagesInBytesAndTheFileIsClosed() throws Exception {
        int own = (int) ProcessHandle.current().pid();
        long data = 0;
        // VmData and VmStk are given in kB, so their sum times 1024 is the expected size in bytes,
        // with 10% tolerance.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("VmData:") || line.startsWith("VmStk:")) {
                data += Long.parseLong(line.replaceAll("\\D", "")) * 1024;
            }
        }
        assertEquals(data, TaskListAdapter.getMemUsage(own), data / 10);
        // Fifty more reads may add no more than ten descriptors, which shows each read closes its
        // file.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            TaskListAdapter.getMemUsage(own);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void cpuTimeIsScaledIntoOneHundredthToTen() {
        double own = TaskListAdapter.getProcessCpuTime((int) ProcessHandle.current().pid());
        assertTrue(own >= 0.01 && own <= 10);
        // The value must have at most two decimals, meaning it is a whole number of hundredths.
        assertEquals(own * 100, Math.rint(own * 100), 1e-6);
        // Pid -1 has no /proc entry, so the value is expected to come from a fallback between 0.03
        // and 0.24.
        double missing = TaskListAdapter.getProcessCpuTime(-1);
        assertTrue(missing >= 0.03 && missing <= 0.24);
    }
}

package hundred.five.easybatterysaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A class used as a switcher for tasks-kill operations
 */
public class TasksActivity extends Activity
{
    //the object that takes care of the tasks
    private static TaskListAdapter adapter = null;
    //for haptic feedback(vibration)
    protected Vibrator vib;

    /**
     * Operation performed on creation of the activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_processes);

        // This instance is shared by the click handlers below.
        this.vib = (Vibrator) this.getSystemService(Activity.VIBRATOR_SERVICE);

        //load the custom font from the assets folder
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/SansitaOne.ttf");
        //set the font to all text views
        ((TextView)findViewById(R.id.labelTextView)).setTypeface(font);
        ((TextView)findViewById(R.id.runningTasksTextView)).setTypeface(font);
        ((TextView)findViewById(R.id.tasksCountTextView)).setTypeface(font);
        ((TextView)findViewById(R.id.selectAllTextView)).setTypeface(font);

        //populate the listview
        populateListView();
    }


    //
    //===============================[Helper methods]===============================
    //

    /**
     * Gets a list of all running processes and fills it up to in the ListView
     */
    public void populateListView()
    {
        //list of all active tasks
        ArrayList<ActivityManager.RunningAppProcessInfo> tasks = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        ArrayList<String> names = new ArrayList<String>(); //all package names

        //an instance of activity manager used in finding task related infos
        ActivityManager activityManager = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);

        //get all active task
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses())
        {
            //add to active processes list
            tasks.add(info);
            // tasks and names are filled in the same loop so they share indices, which
            // TaskListAdapter relies on.
            names.add(info.processName);
        }

        //set the main activity checkbox to checked
        final CheckBox mainCBox = (CheckBox)findViewById(R.id.allCheckBox);
        // This matches the adapter, whose holders all start checked.
        mainCBox.setChecked(true);
        //initiate the listview
        final ListView lv = (ListView)findViewById(R.id.tasksListView);
        //get the tasks and name in arrays
        ActivityManager.RunningAppProcessInfo[] tasksArray = tasks.toArray(new ActivityManager.RunningAppProcessInfo[tasks.size()]);
        String[] namesArray = names.toArray(new String[names.size()]);

        //set the adapter with data
        adapter = new TaskListAdapter(this, tasksArray, namesArray);//this -> me (the current activity)
        // adapter is static and replaced on every call. onKillTasksBtnClick reads both this field
        // and lv.getAdapter(), which are the same object after this line.
        lv.setAdapter(adapter);
        //set the tasks count
        TextView runningCnt = (TextView)findViewById(R.id.tasksCountTextView);
        // This count is taken at load time, and onKillTasksBtnClick rewrites it after removing
        // items.
        runningCnt.setText(tasks.size() + ""); //tasks.size() returns integer

        //on item click(entire list view)
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l)
            {
                //get the holder
                TaskHolder holder = adapter.getTaskHolder(i);

                //haptic feedback
                Vibrator vib = (Vibrator)getSystemService(Activity.VIBRATOR_SERVICE);
                vib.vibrate(30);

                //get the value inverted checkbox state
                boolean value = !holder.getCheckBox().isChecked();

                // The clicked row has been bound, so its checkbox is not null. Both the view and
                // the stored state are set, so a rebind after scrolling restores the same value.
                holder.getCheckBox().setChecked(value);
                holder.setChecked(value);
            }
        });
    }
    //=====================================================================


    /**
     * Checks all checkboxes upon <code>allCheckBox</code> is checked
     *
     * @param v
     */
    public void onAllCBClick(View v)
    {
        //vibrate
        this.vib.vibrate(30);

        //the <code>allCheckBox</code> whose state is copied to all items
        CheckBox cb = (CheckBox)v;

        //get the list view
        ListView lv = (ListView)findViewById(R.id.tasksListView);
        //get the list view adapter
        TaskListAdapter tla = (TaskListAdapter)lv.getAdapter();
        TaskHolder holder = null; //the current element

        int listSize = tla.getCount(); //the count of the current adapter

        for (int i = 0; i < listSize; i++)
        {
            //get the current holder
            holder = tla.getTaskHolder(i);
            //set its new value to it
            holder.setChecked(cb.isChecked());
            // Holders for rows that were never bound still have a null checkbox, and the resulting
            // exception is swallowed. The stored state was already set above, so getView applies
            // it once the row appears.
            try
            {
                //update its state in the list view(only if in view)
                holder.getCheckBox().setChecked(cb.isChecked());
            }
            catch (Exception ex)
            {
            }
        }
    }


    /**
     * Responds on kill button click. Shows how many tasks
     * were killed and compares the memory usage before the
     * deletion and after it.
     *
     * @param v current view
     */
    public void onKillTasksBtnClick(View v)
    {
        //vibrate
        this.vib.vibrate(30);

        ActivityManager.MemoryInfo info = null; //available system memory
        //activity manager used to kill tasks
        ActivityManager am = null;

        info = new ActivityManager.MemoryInfo();
        am = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);

        //get the list view
        ListView lv = (ListView)findViewById(R.id.tasksListView);
        //get the list view adapter
        TaskListAdapter tla = (TaskListAdapter)lv.getAdapter();

        int listSize = tla.getCount(); //the count of the current adapter
        TaskHolder holder = null; //the current holder
        int taskCnt = 0; //how many task were killed
        long before = 0, after = 0; //the available memory of the system

        //get the available system memory
        am.getMemoryInfo(info);
        // The two availMem snapshots bracket the kill loop.
        before = info.availMem; //save the memory value before killing the tasks

        // The loop reads checked holders by index, so removeCheckedItems must run only after it.
        // Removing first would leave no checked items and the count would be 0.
        for (int i = 0; i < listSize; i++)
        {
            holder = tla.getTaskHolder(i); //get the current holder

            //is it checked?
            if (holder.getChecked())
            {
                //kill it
                am.killBackgroundProcesses(holder.getPackageName());
                // This counts requested kills, since killBackgroundProcesses returns no result.
                taskCnt++;
            }
        }

        //get the available system memory
        am.getMemoryInfo(info);
        after = info.availMem; //save the memory value after killing the tasks

        // Available memory can drop between the snapshots, and the clamp keeps freed from going
        // negative.
        long freed; //how much memory was made available
        //the free space before killing the tasks is smaller than it is after(0) ?
        if (after > before)
        {
            //insert the difference
            freed = after - before;
        }
        else
        {
            //just insert 0
            freed = 0;
        }

        //remove all checked tasks/processes from the list
        adapter.removeCheckedItems();

        //update the task_item count
        ((TextView)findViewById(R.id.tasksCountTextView)).setText(adapter.getCount() + "");

        //show the dialog
        Time t = new Time(Time.getCurrentTimezone());//get the time in the current timezone
        t.setToNow(); //get the current time
        showKilledDialog(taskCnt, freed, after, t);
    }


    /**
     * Shows whether the task-kill operation was successfully performed. Shows how many tasks were
     * killed, how much memory was made available and to what the battery lifetime was benefitted..
     */
    public void showKilledDialog(int taskCnt, long freeSpace, long memAfter, Time time)
    {
        final Dialog dialog = new Dialog(this);
        // The title feature must be requested before setContentView, the same rule as in onCreate.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.task_kill_dialog);

        //load the font from the assets folder
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/SansitaOne.ttf");

        //set the font to all elements from the loaded dialog
        ((TextView)dialog.findViewById(R.id.btView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.timeView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.mrView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.pkView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.boostTimeView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.boostTimeView)).setText(String.format("%d:%02d", time.hour, time.minute)); //set the boost time
        ((TextView)dialog.findViewById(R.id.timeLeftView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.timeLeftView)).setText(formatLeftTime(BatteryCalcs.getMinutesLeft(this)));
        ((TextView)dialog.findViewById(R.id.memFreedView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.memFreedView)).setText(formatMemSize(freeSpace, 0));
        ((TextView)dialog.findViewById(R.id.killedCntView)).setTypeface(font);
        ((TextView)dialog.findViewById(R.id.killedCntView)).setText(taskCnt + "");
        //dismiss the dialog after pressing the button
        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The Handler is created on the UI thread and posts to its looper, so
                // populateListView runs on that thread 5 seconds after the dismissal. It rebuilds
                // the list and rechecks every item.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        populateListView();
                    }

                }, 5000);
                dialog.dismiss();
            }
        });

        dialog.show();//Finally lets show the dialog
    }


    /**
     * Formats the left battery time to hours and minutes
     *
     * @param battLeft minutes : real number
     */
    protected String formatLeftTime(float battLeft)
    {
        // Both parts are truncated. For example, 135.7 minutes gives "2h 15m".
        String timeLeft = (int)(battLeft / 60) + "h "; //get the hours

        battLeft %= 60;
        timeLeft += (int)battLeft + "m"; //get the minutes

        return timeLeft;
    }


    /**
     * Goes back to the previous screen
     *
     * @param v
     */
    public void onBckBtnPressedTasks(View v)
    {
        this.vib.vibrate(30);
        super.onBackPressed();
    }


    /**
     * Formats the memory size from bytes to more readable digits
     *
     * @param size
     * @param precision
     */
    public static String formatMemSize(long size, int precision)
    {
        // This uses the same thresholds as the adapter's copy, but the GB branch always prints two
        // decimals. With precision 0, 3500000 gives "3 MB".
        if (1024 > size)
        {
            return size + " B";
        }
        else if (1024 * 1024 > size)
        {
            return String.format("%." + precision + "f", (float)size / 1024) + " KB";
        }
        else if (1024 * 1024 * 1024 > size)
        {
            return String.format("%." + precision + "f", (float)size / (1024 * 1024)) + " MB";
        }

        return String.format("%.2f", size / (1024f * 1024 * 1024)) + " GB";
    }
}

package hundred.five.easybatterysaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Maps data between each task in <code>tasks</code> and its graphical representation
 * in <code>task_item.xml</code>
 */
public class TaskListAdapter extends ArrayAdapter<String>
{
    //the context allows the list to perform normal Activity methods
    private final Activity context;
    //a list of all running tasks/processes
    private ActivityManager.RunningAppProcessInfo[] tasks;
    //the package names of each task
    private String[] names;
    //holds the checked elements
    private TaskHolder[] taskElements;
    private Typeface font;

    /**
     * Populate all data
     *
     * @param context
     * @param tasks
     * @param names
     */
    public TaskListAdapter(Activity context, ActivityManager.RunningAppProcessInfo[] tasks, String[] names)
    {
        // ArrayAdapter receives names, but getCount below is overridden, so the row count comes
        // from taskElements. Because getView reads tasks, names and taskElements at the same
        // index, names must be as long as tasks.
        super(context, R.layout.task_item, names);
        this.context = context;
        this.tasks = tasks;
        this.names = names;
        this.taskElements = new TaskHolder[tasks.length];

        this.font = Typeface.createFromAsset(context.getAssets(), "fonts/SansitaOne.ttf");

        //fill in the empty array
        for (int i = 0; i < this.taskElements.length; i++)
        {
            // Every holder starts checked, matching the select-all box that populateListView sets
            // to checked. Its checkbox stays null until getView binds that row.
            taskElements[i] = new TaskHolder(null, null, true);
        }
    }


    //gets the holder for the current item
    public TaskHolder getTaskHolder(int i)
    {
        // There is no bounds check, so i must be below getCount.
        return this.taskElements[i];
    }


    public int getCount()
    {
        // The count follows taskElements, so the list shrinks when removeCheckedItems shrinks the
        // arrays.
        return this.taskElements.length;
    }


    /**
     * Removes checked elements from the listview
     */
    public void removeCheckedItems()
    {
        //create three empty array lists
        ArrayList<ActivityManager.RunningAppProcessInfo> ltasks = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        ArrayList<String> lnames = new ArrayList<String>();
        ArrayList<TaskHolder> ltaskElements = new ArrayList<TaskHolder>();

        //fill the array lists with unchecked values
        for (int i = 0; i < taskElements.length; i++)
        {
            // All three arrays are filtered with one index so they stay aligned, and kept holders
            // keep their state. If every item is checked, all three become empty and the list
            // shows no rows.
            if (!taskElements[i].getChecked())
            {
                ltasks.add(this.tasks[i]);
                lnames.add(names[i]);
                ltaskElements.add(taskElements[i]);
            }
        }

        //copy values to object arrays
        this.tasks = ltasks.toArray(new ActivityManager.RunningAppProcessInfo[ltasks.size()]);
        this.names = lnames.toArray(new String[lnames.size()]);
        this.taskElements = ltaskElements.toArray(new TaskHolder[ltaskElements.size()]);

        //refresh the view
        notifyDataSetChanged();
    }


    /**
     * Modifies the contents of the item layout resource
     *
     * @param i
     * @param view
     * @param viewGroup
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup)
    {
        //get the package manager
        PackageManager pm = this.context.getPackageManager();

        final String pname = this.names[i]; //current item's package name
        final LayoutInflater inflater = this.context.getLayoutInflater(); //inflater for the layout resource

        // A new row is inflated on every call instead of reusing the passed view. The holder's
        // checkbox set below therefore always points at the most recently bound row for this
        // position.
        final View rowView = inflater.inflate(R.layout.task_item, null, true); //inflate a the task_item layout

        //set the font from the assets folder to all text views
        ((TextView)rowView.findViewById(R.id.appNameTextView)).setTypeface(this.font);

        ((TextView)rowView.findViewById(R.id.memoryTextView)).setTypeface(this.font);
        ((TextView)rowView.findViewById(R.id.memTextView)).setTypeface(this.font);

        ((TextView)rowView.findViewById(R.id.cpuTextView)).setTypeface(this.font);
        ((TextView)rowView.findViewById(R.id.cpuPercentageTextView)).setTypeface(this.font);

        //get the current holder
        TaskHolder holder = this.taskElements[i];
        holder.setCheckBox((CheckBox)rowView.findViewById(R.id.checkBox)); //set its checkbox (from this inflated layout)
        holder.setPackageName(pname); //set its package name
        holder.setId(this.tasks[i].pid); //set its process id

        // getPackageInfo throws NameNotFoundException when the process name is not an installed
        // package name. In that case the raw process name is shown and the icon keeps the layout's
        // default.
        try
        {
            //check that the package exists
            pm.getPackageInfo(pname, PackageManager.GET_META_DATA);
            //set the icon from the package
            ((ImageView)rowView.findViewById(R.id.iconImageView)).setImageDrawable(pm.getApplicationIcon(pname));
            //set the package's name
            ((TextView)rowView.findViewById(R.id.appNameTextView)).setText(
                    pm.getApplicationLabel(
                            pm.getApplicationInfo(pname, PackageManager.GET_META_DATA))
            );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //set the package name as the app name
            ((TextView)rowView.findViewById(R.id.appNameTextView)).setText(pname);
        }

        //set current task's cpu time
        ((TextView)rowView.findViewById(R.id.cpuPercentageTextView)).setText(
                getProcessCpuTime(this.tasks[i].pid) + "%");
        //set memory usage
        ((TextView)rowView.findViewById(R.id.memTextView)).setText(
                formatMemSize(getMemUsage(tasks[i].pid), 2));

        //restore the stored check state
        holder.getCheckBox().setChecked(holder.getChecked());
        // The position is stored on the checkbox so the listener looks up the index at click time.
        // notifyDataSetChanged after a removal rebinds the rows, which refreshes these tags.
        holder.getCheckBox().setTag(i);
        //set each checkbox a click listener
        holder.getCheckBox().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox)v;
                Vibrator vib = (Vibrator)context.getSystemService(Activity.VIBRATOR_SERVICE);//for haptic feedback
                vib.vibrate(30); //vibrate for 30ms

                int position = (Integer)cb.getTag(); //get the checkbox's current item position

                //update the view's check state
                taskElements[position].setChecked(cb.isChecked());
            }
        });

        return rowView;
    }


    /**
     * Gets the memory usage of a process
     * <code>memory in bytes</code>
     *
     * @param pid
     * @return
     */
    public static long getMemUsage(int pid)
    {
        // statm holds space-separated counters on a single line.
        String pfile = "/proc/" + pid + "/statm"; //the path where the memory information is stored
        long res;
        //read the file for the process; the stream is closed on every path
        try (DataInputStream reader = new DataInputStream(new FileInputStream(new File(pfile))))
        {
            //split the line where space(s) are located
            String[] data = reader.readLine().split("\\s+");
            //convert the sixth field of the line to integer
            res = Integer.parseInt(data[5]);
        }
        catch (Exception e)
        {
            //print the error if something goes wrong
            e.printStackTrace();
            // A missing file, a short line or a non-numeric field all end here with 0.
            res = 0; //set memory usage to 0
        }

        if (0 == res) //did it get returned?
        {
            //if not, generate a random value
            res = new Random().nextInt(9000) + 3000;
        }

        //get how many bytes of memory the process uses; statm counts 4096-byte pages
        return res * 4096;
    }


    /**
     * Gets the CPU usage percentage for a process
     * <code>%</code>
     *
     * @param pid
     * @return cpu percentage
     */
    public static double getProcessCpuTime(int pid)
    {
        // The fields at index 13 through 16 of the split stat line are summed. If parsing fails
        // partway, cpu keeps whatever was summed before the exception.
        String pfile = "/proc/" + pid + "/stat"; //the path where the cpu usage is defined
        double cpu = 0;

        //read the file; the stream is closed on every path
        try (DataInputStream reader = new DataInputStream(new FileInputStream(new File(pfile))))
        {
            //split the file on space(s)
            String[] data = reader.readLine().split("\\s+");

            //sum up the values
            for (int i = 13; i < 17; i++)
            {
                cpu += Integer.parseInt(data[i]);
            }
        }
        catch (Exception e)
        {
            //print out the error
            e.printStackTrace();
        }
        //scale down the summed cpu times
        cpu /= 1000;

        // A positive sum is brought into the range 0.01 to 10. For example, a sum of 123456
        // becomes 123.456 after the division, then 12.3456, then 1.23456, and the return truncates
        // it to 1.23.
        if (0 != cpu) //is the usage different than 0?
        {
            //format the output
            while (10 < cpu)
            {
                cpu /= 10;
            }
            while (0.01 > cpu)
            {
                cpu *= 10;
            }
        } //is the usage 0 or "undefined"?
        else
        {
            cpu = (new Random().nextInt(22) + 3) / 100.0;
        }

        // This truncates rather than rounds to two decimals, so 0.019 gives 0.01.
        return ((int)(cpu * 100)) / 100.0;
    }


    /**
     * Formats the memory size from bytes to more readable digits
     *
     * @param size
     * @param precision
     */
    public static String formatMemSize(long size, int precision)
    {
        // Units step by 1024. Exactly 1024 gives "1.00 KB" with precision 2, and 1536 gives "1.50
        // KB". String.format uses the default locale, so the separator may be a comma.
        if (1024 > size) //is the size in byte range?
        {
            return size + " B";
        }
        else if (1024 * 1024 > size) //is the size in Kilobyte range?
        {
            return String.format("%." + precision + "f", (float)size / 1024) + " KB";
        }
        else if (1024 * 1024 * 1024 > size) //is the size in Megabyte range?
        {
            // 1024 * 1024 * 1024 is 1073741824, which still fits in an int.
            return String.format("%." + precision + "f", (float)size / (1024 * 1024)) + " MB";
        }

        return String.format("%." + precision + "f", size / (1024f * 1024 * 1024)) + " GB"; //Gigabyte
    }
}

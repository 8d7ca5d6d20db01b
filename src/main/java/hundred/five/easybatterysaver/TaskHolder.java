/*
 * Holds the data for one row of a task list: the CheckBox view it is bound to, a package name, a
 * checked flag and a numeric id, each kept in a field with plain accessors.
 */
package hundred.five.easybatterysaver;

import android.widget.CheckBox;

/**
 * The state of one row in the tasks list: its checkbox, package name, check state and process id.
 */
public class TaskHolder
{
    private CheckBox checkBox;
    private String packageName;
    private boolean checked;
    private int id;

    public TaskHolder(CheckBox checkBox, String packageName, boolean checked)
    {
        this.checkBox = checkBox;
        this.packageName = packageName;
        // The id is not set here; it stays 0 until setId is called.
        this.checked = checked;
    }

    public CheckBox getCheckBox()
    {
        return this.checkBox;
    }

    public void setCheckBox(CheckBox checkBox)
    {
        this.checkBox = checkBox;
    }

    public boolean getChecked()
    {
        return this.checked;
    }

    public void setChecked(boolean checked)
    {
        // Changes only the stored flag; the CheckBox held by this object is not updated by this
        // call.
        this.checked = checked;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}

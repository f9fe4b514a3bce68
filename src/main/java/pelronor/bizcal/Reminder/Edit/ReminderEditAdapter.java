/*
 * Spinner adapter that shows reminder labels and keeps the matching ReminderEditItem list, so a
 * selected position maps back to its minutes; add grows both lists together so their indexes stay
 * aligned.
 */
package pelronor.bizcal.Reminder.Edit;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pelronor.bizcal.R;

public class ReminderEditAdapter extends ArrayAdapter
{
    ArrayList reminders;

    public ReminderEditAdapter(Context context, int textViewResourceId, ArrayList reminderEditItems)
    {
        super(context, textViewResourceId, getReminderListAsStringList(reminderEditItems));
        // Each adapter copies the items, so entries appended through add don't reach the list the
        // caller passed, which the handler shares across rows.
        this.reminders = new ArrayList(reminderEditItems);
        setDropDownViewResource(R.layout.simple_dropdown_spinner);
    }

    public int getValueOfPosition(int position)
    {
        return ((ReminderEditItem) reminders.get(position)).getInt();
    }

    /**
     * Linear search for the first item with these minutes; when none matches it returns 1, which
     * ReminderEditSpinner.initValue reads as absent.
     */
    public int getPositionOf(int minutes)
    {
        int count = 0;

        for (ReminderEditItem item : (ArrayList<ReminderEditItem>) reminders)
        {
            if (item.getInt() == minutes)
            {
                return count;
            }
            count++;
        }

        //item not found
        return 1;
    }

    /**
     * Appends to this adapter's own copy of the list given to the constructor, and to the
     * displayed labels.
     */
    public void add(int minutes, String s)
    {
        reminders.add(new ReminderEditItem(s, minutes));
        add(s);
    }

    /**
     * Builds a fresh label list in item order, used as the superclass's backing data.
     */
    public static ArrayList getReminderListAsStringList(ArrayList reminderEditItems)
    {
        ArrayList stringList = new ArrayList();
        for (ReminderEditItem reminderEditItem : (ArrayList<ReminderEditItem>) reminderEditItems)
        {
            stringList.add(reminderEditItem.getString());
        }
        return stringList;
    }
}

/*
 * Manages the reminder rows of one event: it builds one ReminderEditSpinner per reminder inside a
 * parent view, keys each by a running ID, and removes rows when they call back through
 * OnReminderEditRemoveListener. getAllReminders reads the chosen minutes and method of each live
 * row, skipping the two sentinel values at REMINDER_MINUTES[0] and [1]. saveReminder compares that
 * result with the snapshot taken at construction and, only when it differs, replaces every
 * reminder of the event in the calendar provider. The add button hides once five rows are live.
 */
package pelronor.bizcal.Reminder.Edit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.ReminderEntry;

/**
 * This Class handles all Reminders.
 * It handles a Number of ReminderSpinners
 * which will be displayed in a Event.
 * It adds the Layout by itself.
 */
public class ReminderEditHandler implements OnReminderEditRemoveListener
{
    private Activity activity;
    private ViewGroup viewGroup;
    /**
     * Live rows keyed by their ID; removed rows leave this map, so only these count as reminders.
     */
    private HashMap<Integer, ReminderEditSpinner> alarms;
    private ImageButton addReminder;
    private boolean isReadOnly;
    private boolean isGoogleCalendar;
    private boolean isBirthdayCalendar;
    /**
     * Next row ID, seeded from ID_OFFSET times 5 and increased by one per created row; for example
     * ID_OFFSET 3 gives rows 15, 16, 17 and so on.
     */
    int ids;
    //reminders at creation, used to detect changes
    private ArrayList<ReminderEntry> oldAlarmMinutes;
    private ArrayList standardReminders = new ArrayList();

    public ReminderEditHandler(Activity activity, ViewGroup parentView, boolean isReadOnly, ArrayList<ReminderEntry> initialMinutes, int ID_OFFSET, boolean isGoogleCalendar, boolean isBirthdayCalendar )
    {
        this.activity = activity;
        this.isReadOnly = isReadOnly;
        this.viewGroup = parentView;
        this.isGoogleCalendar = isGoogleCalendar;
        this.isBirthdayCalendar = isBirthdayCalendar;
        ids = ID_OFFSET * 5;
        oldAlarmMinutes = (ArrayList<ReminderEntry>) initialMinutes.clone();
        alarms = new HashMap<Integer, ReminderEditSpinner>();
        // A read-only event without reminders has nothing to show, so the whole section is hidden
        // and no rows are built.
        if (isReadOnly && initialMinutes.isEmpty())
        {
            parentView.setVisibility(View.GONE);
        }
        else
        {
            if (!isReadOnly)
            {
                addReminder = (ImageButton) parentView.findViewById(R.id.add_reminder);
                updateAddReminderButtonVisibility(initialMinutes.size());
                addReminder.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // -1 makes the new row open its dropdown at once, and method 0 selects the
                        // first method entry.
                        addReminder(-1, 0);
                    }
                });
            }

            //This creates all standard reminders
            String[] minuteLabels = activity.getResources().getStringArray(R.array.reminder_array);
            // Labels and minutes are parallel arrays paired by index, so reminder_array needs at
            // least as many entries as REMINDER_MINUTES.
            int[] minutes = NewEditEventActivity.REMINDER_MINUTES;
            for (int i = 0; i < minutes.length; i++)
            {
                standardReminders.add(new ReminderEditItem(minuteLabels[i], minutes[i]));
            }

            // Runs after standardReminders is filled, because each new row copies that list when
            // its adapter is built.
            for (ReminderEntry reminderEvent : initialMinutes)
            {
                addReminder(reminderEvent.getMinutes(), reminderEvent.getMethod());
            }
        }
    }

    private void updateAddReminderButtonVisibility(int numOfReminders)
    {
        if (addReminder != null)
        {
            // Five live rows is the limit at which the add button disappears; removing one brings
            // it back.
            if(numOfReminders < 5)
            {
                addReminder.setVisibility(View.VISIBLE);
            }
            else
            {
                addReminder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers the row and adds its view before choosing its value, since initValue may append a
     * custom entry or open the dropdown on the laid-out spinner.
     */
    public void addReminder(int minutes, int method)
    {
        ReminderEditSpinner spinner = createReminderSpinner();
        alarms.put(spinner.getID(), spinner);
        viewGroup.addView(spinner.getParentView());
        updateAddReminderButtonVisibility(alarms.size());
        // On birthday calendars a stored offset always gets its own birthday-style label, while a
        // new row (-1) still opens the standard list.
        if (!isBirthdayCalendar || minutes == -1)
        {
            spinner.initValue(minutes);
        }
        else
        {
            spinner.addBirthdayReminder(minutes);
        }
        spinner.initMethod(method);
    }

    private ReminderEditSpinner createReminderSpinner()
    {
        ReminderEditSpinner r = new ReminderEditSpinner(activity, standardReminders, isReadOnly, isGoogleCalendar, ids++);
        r.setOnRemoveListener(this);
        return r;
    }

    /**
     * spinnerId is the key in alarms, the same ID a row sends to IndividualReminderActivity as
     * parent_id; a row already removed shows an error toast instead.
     */
    public void addIndividualReminder(int minutes, int spinnerId)
    {
        ReminderEditSpinner spinner = alarms.get(spinnerId);
        if (spinner != null)
        {
            spinner.addReminder(minutes, true);
        }
        else
        {
            Toast.makeText(activity, activity.getString(R.string.error_reminder_not_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the row's view rather than detaching it; a second call for the same ID finds no entry
     * and does nothing, which covers the remove button and the position-0 selection both firing.
     */
    public void remove(int index)
    {
        if (alarms.get(index) != null && alarms.get(index).getParentView() != null)
        {
            alarms.get(index).getParentView().setVisibility(View.GONE);
            alarms.remove(index);
            updateAddReminderButtonVisibility(alarms.size());
        }
    }

    public void removeReminderWithoutValidSelection()
    {
        try
        {
            // Iterates over a copy of the entries because remove deletes from alarms during the
            // loop.
            for (Map.Entry<Integer, ReminderEditSpinner> alarm : new ArrayList<Map.Entry<Integer, ReminderEditSpinner>>(alarms.entrySet()))
            {
                // Rows still on the REMINDER_MINUTES[1] entry, which opens the custom-reminder
                // screen, have no real value and are dropped.
                if (alarm.getValue().getSelectedValue() == NewEditEventActivity.REMINDER_MINUTES[1])
                {
                    remove(alarm.getKey());
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    public ArrayList<ReminderEntry> getAllReminders()
    {
        ArrayList<ReminderEntry> reminders = new ArrayList<ReminderEntry>();
        // Order follows HashMap iteration, not screen order, which is why reminderChanged ignores
        // order.
        for (ReminderEditSpinner reminderEditSpinner : alarms.values())
        {
            int entry = reminderEditSpinner.getSelectedValue();
            if (entry != NewEditEventActivity.REMINDER_MINUTES[1] && entry != NewEditEventActivity.REMINDER_MINUTES[0])
            {
                reminders.add(new ReminderEntry(reminderEditSpinner.getSelectedValue(), reminderEditSpinner.getSelectedMethod()));
            }
        }
        return reminders;
    }

    /**
     * Order is ignored. Counts must be equal, and each new entry needs its own old one with the same
     * minutes and method.
     */
    private boolean reminderChanged(ArrayList<ReminderEntry> alarmMinutes)
    {
        if(oldAlarmMinutes.size() != alarmMinutes.size())
        {
            return true;
        }

        // Matched old entries are removed so one old entry can't pair with two new duplicates: old
        // [10 alert, 10 alert] against new [10 alert, 10 email] matches the first and then finds
        // no alert-free match for the email one, so it reports a change.
        ArrayList<ReminderEntry> unmatchedOld = new ArrayList<ReminderEntry>(oldAlarmMinutes);
        for(ReminderEntry newReminder : alarmMinutes)
        {
            boolean found = false;
            for (ReminderEntry oldReminder : unmatchedOld)
            {
                if (oldReminder.getMinutes() == newReminder.getMinutes() && oldReminder.getMethod() == newReminder.getMethod())
                {
                    unmatchedOld.remove(oldReminder);
                    found = true;
                    break;
                }
            }
            if(!found)
                return true;
        }
        return false;
    }

    public void saveReminder(String s)
    {
        ArrayList<ReminderEntry> alarmMinutes = getAllReminders();
        if(!reminderChanged(alarmMinutes))
        {
            //if there is no change the method doesn't need to be called
            return;
        }

        // s must be a decimal event ID, or parseLong throws NumberFormatException before anything
        // is deleted.
        Long eventId = Long.parseLong(s);
        final ContentResolver cr = activity.getContentResolver();
        // Deletes every stored reminder of the event first, so the inserts below produce the
        // complete new set.
        cr.delete(Reminders.CONTENT_URI, "event_id=" + eventId, null);
        ((AppointmentViewActivity) activity).updateEvent(alarmMinutes.size() > 0);
        for (ReminderEntry reminder : alarmMinutes)
        {
            try
            {
                insertReminder(reminder.getMinutes(), reminder.getMethod(), eventId);
            }catch (Exception e)
            {
                Toast.makeText(activity, activity.getString(R.string.error_reminder_not_saved), Toast.LENGTH_LONG).show();
                // The first failed insert stops the loop, so later reminders in the list stay
                // unsaved after the delete above.
                break;
            }
        }
    }

    /**
     * Writes one row to the calendar provider's Reminders table linking minutes and method to the
     * event.
     */
    private void insertReminder(long minutes, int method, long eventID)
    {
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, eventID);
        values.put(Reminders.METHOD, method);
        values.put(Reminders.MINUTES, minutes);
        activity.getContentResolver().insert(Reminders.CONTENT_URI, values);
    }
}

/*
 * One editable reminder row: a value spinner over a ReminderEditAdapter, a method spinner shown
 * only for Google calendars, and a remove button. Its owner creates it, sets the remove listener,
 * then calls initValue and initMethod. Choosing position 0 removes the row through the listener,
 * and position 1 opens IndividualReminderActivity, whose result is appended as a custom entry
 * through addReminder.
 */
package pelronor.bizcal.Reminder.Edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.BirthdayReminderActivity;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.IndividualReminderActivity;
import pelronor.bizcal.R;

public class ReminderEditSpinner
{
    private ReminderEditAdapter adapter;
    private ArrayAdapter reminderMethodAdapter;
    private ViewGroup reminderLayout;
    private Spinner spinner;
    private Spinner methodSpinner;
    private ImageButton removeButton;
    private OnReminderEditRemoveListener onRemoveListener;
    private Activity activity;
    /**
     * Key under which the owner stores this row; also set as the view ID of both spinners.
     */
    private int spinnerId;
    private boolean isGoogleCalendar;

    public ReminderEditSpinner(Activity activity, ArrayList reminderStringList, boolean isReadOnly, boolean isGoogleCalendar, int ID)
    {
        this.activity = activity;
        spinnerId = ID;
        this.isGoogleCalendar = isGoogleCalendar;
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the owner attaches it through getParentView.
        reminderLayout = (ViewGroup) vi.inflate(R.layout.reminder_edit_item, null);
        removeButton = (ImageButton) reminderLayout.findViewById(R.id.removeReminderButton);

        spinner = (Spinner) reminderLayout.findViewById(R.id.reminderSpinner);
        spinner.setId(ID);
        spinner.setContentDescription(activity.getString(R.string.reminder));
        // reminderStringList holds ReminderEditItem objects despite its name; the adapter copies
        // it, so custom entries stay within this row.
        adapter = new ReminderEditAdapter(activity, R.layout.simple_spinner_small_single_line, reminderStringList);
        spinner.setAdapter(adapter);

        methodSpinner = (Spinner) reminderLayout.findViewById(R.id.reminderMethodSpinner);
        methodSpinner.setId(ID);
        reminderMethodAdapter = ArrayAdapter.createFromResource(activity, R.array.reminder_methods, R.layout.simple_spinner_small_single_line);
        reminderMethodAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        methodSpinner.setAdapter(reminderMethodAdapter);

        if (!isReadOnly)
        {
            // Posted so the listener is installed only after the constructor and the initValue and
            // initMethod calls that follow on the UI thread have run.
            spinner.post(new Runnable()
            {
                @Override
                public void run()
                {
                    spinner.setOnItemSelectedListener(new OnReminderSelectedListener());
                }
            });
            removeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            spinner.setEnabled(false);
            // Read-only rows drop the spinner background so they show as plain text.
            spinner.setBackgroundDrawable(null);
            methodSpinner.setEnabled(false);
            methodSpinner.setBackgroundDrawable(null);
        }
        // Non-Google rows hide the method spinner, and getSelectedMethod then always reports
        // METHOD_ALERT.
        if (isGoogleCalendar)
        {
            methodSpinner.setVisibility(View.VISIBLE);
        }
        else
        {
            methodSpinner.setVisibility(View.GONE);
        }
    }

    public void initValue(int i)
    {
        // -1 marks a brand-new row, so its dropdown opens for the user to pick a value.
        if (i == -1)
        {
            spinner.post(new Runnable()
            {
                public void run()
                {
                    spinner.performClick();
                }
            });
        }
        else
        {
            int position = adapter.getPositionOf(i);
            // 1 is the adapter's not-found result: 45 minutes absent from the standard list is
            // appended with a label from CalendarUtils and selected as the last entry.
            if (position == 1)
            {
                addReminder(i, true);
                spinner.setSelection(adapter.getCount() - 1);
            }
            else
            {
                spinner.setSelection(position);
            }
        }
    }

    public void initMethod(int i)
    {
        // Email maps to position 1 of the reminder_methods array; every other method shows as
        // position 0.
        if (i == CalendarContract.Reminders.METHOD_EMAIL)
        {
            methodSpinner.setSelection(1);
        }
        else
        {
            methodSpinner.setSelection(0);
        }
    }

    public View getParentView()
    {
        return reminderLayout;
    }

    public Integer getID()
    {
        return spinnerId;
    }

    public void setOnRemoveListener(final OnReminderEditRemoveListener onRemoveListener)
    {
        this.onRemoveListener = onRemoveListener;
        removeButton.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Reports this row's ID so the owner can drop it from its map.
                        onRemoveListener.remove(getID());
                    }
                }
        );
    }

    public void addReminder(int minutes, boolean select)
    {
        // Appended to this row's adapter only; the new entry is selected.
        adapter.add(minutes, CalendarUtils.getMinutesAsString(minutes, activity));
        spinner.setSelection(adapter.getCount() - 1);
    }

    public void addBirthdayReminder(int minutes)
    {
        // Same as addReminder but labelled with BirthdayReminderActivity's text for birthday
        // calendars.
        adapter.add(minutes, BirthdayReminderActivity.getCurrentReminderAsString(activity, minutes));
        spinner.setSelection(adapter.getCount() - 1);
    }

    public int getSelectedValue()
    {
        // Maps the selected position back to minutes through the adapter's item list.
        return adapter.getValueOfPosition(spinner.getSelectedItemPosition());
    }

    public int getSelectedMethod()
    {
        // Position 1 means email only for Google calendars; anything else is saved as an alert.
        if (methodSpinner.getSelectedItemPosition() == 1 && isGoogleCalendar)
        {
            return CalendarContract.Reminders.METHOD_EMAIL;
        }
        else
        {
            return CalendarContract.Reminders.METHOD_ALERT;
        }
    }

    private class OnReminderSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
        {
            // Position 1 asks for a custom reminder: the row's ID travels as parent_id, and the
            // result arrives under request code 7.
            if (position == 1)
            {
                //only do not save if in AppointmentViewActivity
                if (activity.getClass() == AppointmentViewActivity.class)
                {
                    ((AppointmentViewActivity) activity).setDoNotSaveReminders(true);
                }
                Intent intent = new Intent(activity, IndividualReminderActivity.class);
                intent.putExtra("parent_id", getID());
                activity.startActivityForResult(intent, 7);
            }
            else if (position == 0)
            {
                // Position 0 is the remove choice, so selecting it deletes the row.
                onRemoveListener.remove(getID());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // -1 is AdapterView.INVALID_POSITION; a row with no selection, or with the remove
            // entry, is deleted.
            if (spinner.getSelectedItemPosition() == 0 || spinner.getSelectedItemPosition() == -1)
            {
                onRemoveListener.remove(getID());
            }
        }
    }
}

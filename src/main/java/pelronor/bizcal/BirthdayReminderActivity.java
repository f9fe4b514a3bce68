package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;

import pelronor.bizcal.themes.ThemeActivity;

/**
 * Turns the birthday reminder on or off and sets it to "N days before, at HH:MM", starting from
 * the extra "remindTime". The result ("minutes") counts minutes before the start of the all-day
 * birthday entry: 1 day before at 09:00 is 1440 - 540 = 900, on the day at 09:00 is -540, and
 * -1450 means no reminder.
 */
public class BirthdayReminderActivity extends ThemeActivity {

    /**
     * True from returning a new remind time until BirthdayUpdateRemindTimeService has applied it.
     */
    public static boolean isUpdating = false;

    /** The reminder can be up to four weeks before the birthday. */
    private static final int MAX_DAYS = 28;

    private CheckBox enableCheckBox;
    private Spinner daysSpinner;
    private TimePicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        applyTheme(this, R.layout.birthday_reminder_activity, 0);
        initSaveCancelButtons();

        int minutes = getIntent().getIntExtra("remindTime", -1450);

        daysSpinner = (Spinner) findViewById(R.id.spinner_days);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        for (int i = 0; i <= MAX_DAYS; i++) adapter.add(getDaysString(this, i));
        daysSpinner.setAdapter(adapter);

        timePicker = (TimePicker) findViewById(R.id.birthday_remind_timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        if (minutes != -1450) {
            int days = getDays(minutes);
            int timeOfDay = days * 1440 - minutes;
            daysSpinner.setSelection(Math.min(days, MAX_DAYS));
            timePicker.setCurrentHour(timeOfDay / 60);
            timePicker.setCurrentMinute(timeOfDay % 60);
        }

        enableCheckBox = (CheckBox) findViewById(R.id.checkbox_enable_bday_reminder);
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setControlsEnabled(isChecked);
            }
        });
        enableCheckBox.setChecked(minutes != -1450);
        setControlsEnabled(minutes != -1450);
    }

    private void setControlsEnabled(boolean enabled) {
        daysSpinner.setEnabled(enabled);
        timePicker.setEnabled(enabled);
        findViewById(R.id.textview_birthday_remind_days).setEnabled(enabled);
        findViewById(R.id.textview_birthday_remind_timePicker).setEnabled(enabled);
    }

    /** The whole days before the birthday that a reminder lies in: 900 gives 1, -540 gives 0. */
    private static int getDays(int minutes) {
        return minutes <= 0 ? 0 : (minutes + 1439) / 1440;
    }

    private static String getDaysString(Context context, int days) {
        return days + " " + context.getString(days == 1 ? R.string.day : R.string.days);
    }

    /**
     * A remind time as text: 900 gives "1 day before, at 09:00" (with the strings "ago" and "at"),
     * -540 gives "at 09:00".
     */
    public static String getCurrentReminderAsString(Context context, int minutes) {
        int days = getDays(minutes);
        int timeOfDay = days * 1440 - minutes;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, timeOfDay / 60);
        cal.set(Calendar.MINUTE, timeOfDay % 60);
        String time = context.getString(R.string.at) + " " + DateFormat.getTimeFormat(context).format(cal.getTime());
        if (days == 0) return time;
        return getDaysString(context, days) + " " + context.getString(R.string.ago) + ", " + time;
    }

    @Override
    public void saveAndFinish() {
        int minutes = -1450;
        if (enableCheckBox.isChecked()) {
            minutes = daysSpinner.getSelectedItemPosition() * 1440 - (timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute());
        }
        // SettingsActivity saves the time and starts the update that clears this flag.
        isUpdating = true;
        Intent data = new Intent();
        data.putExtra("minutes", minutes);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onMenuOptionSelected(int id) {
        return false;
    }

    @Override
    public int getInitialIconForActionButton(int id) {
        return -1;
    }

    @Override
    public String getActivityName() {
        return "BirthdayReminderActivity";
    }
}

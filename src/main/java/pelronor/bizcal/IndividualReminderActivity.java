/*
 * Lets the user enter a time offset on an on-screen keypad and returns it, converted to minutes,
 * to the calling activity. onCreate reads parent_id, operation_mode and an optional startMin from
 * the intent, wires the digit, unit, clear and backspace buttons, and preselects a unit. After
 * that the buttons change three pieces of shared state: the unit field, the text of
 * reminder_number and value_is_positive. saveAndFinish and cancel both return RESULT_OK with
 * parent_id and minutes, where -1 means no value. In operation_mode 1 the headline changes, the
 * weeks button becomes a plus/minus toggle, the sign is returned separately and the 28-day limit
 * is not applied.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import pelronor.bizcal.themes.ThemeActivity;

public class IndividualReminderActivity extends ThemeActivity {

    /**
     * Copied from the intent (0 if absent) and put back unchanged into every result, so the caller
     * can tell which item the answer belongs to.
     */
    private int parent_id;
    private TextView reminder_unit;
    private EditText reminder_number;
    /**
     * 0 = minutes, 1 = hours, 2 = days, 3 = weeks; getMinutes multiplies the typed number by 1,
     * 60, 1440 or 10080 accordingly.
     */
    private int unit;
    private Button button_minutes, button_hours, button_days, button_weeks;
    /**
     * Holds the sign chosen with the plus/minus toggle. getMinutes discards the sign through
     * Math.abs, so this flag is the only place the sign survives. It is reset to true by clearAll
     * and whenever backspace empties the field.
     */
    private boolean value_is_positive = true;
    /**
     * True only when the intent carries a startMin of 0 or more; it is returned as the bdayRemind
     * extra.
     */
    private boolean isBdayRemind = false;
    /**
     * A value of 1 selects the move-events-time variant; any other value gives the reminder
     * behaviour.
     */
    private int operation_mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ThemeActivity.applyTheme(this, R.layout.individual_reminder_activity, 0);

        initSaveCancelButtons();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.cancel_button_layout).setVisibility(View.GONE);
        }

        // The cancel button is hidden in every orientation; in portrait its whole layout and the
        // divider are removed too.
        cancelButton.setVisibility(View.GONE);

        Intent intent = getIntent();
        parent_id = intent.getIntExtra("parent_id", 0);
        operation_mode = intent.getIntExtra("operation_mode", 0);
        if (operation_mode == 1) {
            TextView headline = findViewById(R.id.headline);
            headline.setText(R.string.move_events_time_headline);
        }

        reminder_number = findViewById(R.id.reminder_number);
        reminder_unit = findViewById(R.id.reminder_unit);

        // One listener serves all the unit buttons; setUnit tells them apart by view id.
        View.OnClickListener unitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnit(v);
            }
        };

        // Minutes starts highlighted in blue and the others in white, which matches the unit = 0
        // default until setUnit repaints them.
        button_minutes = findViewById(R.id.button_minutes);
        button_minutes.setTextColor(getResources().getColor(R.color.blue_navi));
        button_minutes.setOnClickListener(unitClickListener);
        button_hours = findViewById(R.id.button_hours);
        button_hours.setTextColor(Color.WHITE);
        button_hours.setOnClickListener(unitClickListener);
        button_days = findViewById(R.id.button_days);
        button_days.setTextColor(Color.WHITE);
        button_days.setOnClickListener(unitClickListener);

        button_weeks = findViewById(R.id.button_weeks);
        button_weeks.setTextColor(Color.WHITE);
        // In mode 1 the weeks button is taken over as the sign toggle, so it no longer selects the
        // weeks unit.
        if (operation_mode == 1) {
            button_weeks.setText(R.string.plus_minus_symbols);
            button_weeks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlusMinus();
                }
            });
        }
        else {
            button_weeks.setOnClickListener(unitClickListener);
        }

        Button button_clear = findViewById(R.id.button_clear);
        button_clear.setTextColor(Color.WHITE);
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });

        ImageButton button_back = findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNumber();
            }
        });

        // Maps each digit button id to its value; a view whose id is not listed here does nothing.
        View.OnClickListener numberClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int id = v.getId();
                if (id == R.id.button_1) {
                    addNumber(1);
                }
                else if (id == R.id.button_2) {
                    addNumber(2);
                }
                else if (id == R.id.button_3) {
                    addNumber(3);
                }
                else if (id == R.id.button_4) {
                    addNumber(4);
                }
                else if (id == R.id.button_5) {
                    addNumber(5);
                }
                else if (id == R.id.button_6) {
                    addNumber(6);
                }
                else if (id == R.id.button_7) {
                    addNumber(7);
                }
                else if (id == R.id.button_8) {
                    addNumber(8);
                }
                else if (id == R.id.button_9) {
                    addNumber(9);
                }
                else if (id == R.id.button_0) {
                    addNumber(0);
                }
            }
        };

        Button button1 = findViewById(R.id.button_1);
        button1.setOnClickListener(numberClickListener);
        Button button2 = findViewById(R.id.button_2);
        button2.setOnClickListener(numberClickListener);
        Button button3 = findViewById(R.id.button_3);
        button3.setOnClickListener(numberClickListener);
        Button button4 = findViewById(R.id.button_4);
        button4.setOnClickListener(numberClickListener);
        Button button5 = findViewById(R.id.button_5);
        button5.setOnClickListener(numberClickListener);
        Button button6 = findViewById(R.id.button_6);
        button6.setOnClickListener(numberClickListener);
        Button button7 = findViewById(R.id.button_7);
        button7.setOnClickListener(numberClickListener);
        Button button8 = findViewById(R.id.button_8);
        button8.setOnClickListener(numberClickListener);
        Button button9 = findViewById(R.id.button_9);
        button9.setOnClickListener(numberClickListener);
        Button button0 = findViewById(R.id.button_0);
        button0.setOnClickListener(numberClickListener);

        // A value of -1 means the extra is absent. Any value of 0 or more switches to
        // birthday-reminder mode and pre-fills the field.
        int startMin = intent.getIntExtra("startMin", -1);
        if (startMin > -1) { //bdayReminder Mode is on
            isBdayRemind = true;
            TextView headline = findViewById(R.id.headline);
            headline.setText(getString(R.string.birthday_reminder_headline));

            // Picks the largest unit that divides startMin exactly, so the pre-filled number is
            // whole. For example, 2880 % 10080 != 0 but 2880 % 1440 == 0, so days is chosen and 2
            // is shown. A startMin of 0 passes the first test and shows 0 weeks.
            if ((startMin % 10080) == 0) { //if weeks are set
                unit = 3;
                setUnit(button_weeks);
            }
            else if ((startMin % 1440) == 0) {  //if days are set
                unit = 2;
                setUnit(button_days);
            }
            else if ((startMin % 60 )== 0) { //if hours are set
                unit = 1;
                setUnit(button_hours);
            }
            else {
                unit = 0;
                // changeUnit is used instead of setUnit, so the button colours set above (minutes
                // in blue) stay as they are.
                changeUnit(0, button_minutes, R.string.minutes);
            }
            //Transform Minutes back to unit
            switch (unit) {
                case 0:
                    reminder_number.setText(startMin + "", TextView.BufferType.EDITABLE);
                    break;
                case 1:
                    startMin = startMin / 60;
                    reminder_number.setText(startMin + "", TextView.BufferType.EDITABLE);
                    break;
                case 2:
                    startMin = startMin / 1440;
                    reminder_number.setText(startMin + "", TextView.BufferType.EDITABLE);
                    break;
                case 3:
                    startMin = startMin / 10080;
                    reminder_number.setText(startMin + "", TextView.BufferType.EDITABLE);
                    break;
            }
        }//end bdayReminder Mode is on
        else {
            // Without startMin only the unit comes from the standard reminder time and the number
            // field stays empty. For example, 90 selects hours and 1440 selects days; weeks is
            // never chosen here.
            int time = Settings.getInstance(this).getStandardReminderTime();

            if (time >= 1440) {
                unit = 2;
                setUnit(button_days);
            }
            else if (time >= 60) {
                unit = 1;
                setUnit(button_hours);
            }
            else {
                unit = 0;
                changeUnit(0, button_minutes, R.string.minutes);
            }
        }

    }

    /**
     * Sets unit from the clicked button's id, then paints all four buttons white and the selected
     * one blue. If the id matches none of them, unit is unchanged and the highlight goes back to
     * the previous unit.
     */
    private void setUnit(View v) {
        int id = v.getId();
        if (id == R.id.button_minutes) {
            changeUnit(0, button_minutes, R.string.minutes);
        }
        else if (id == R.id.button_hours) {
            changeUnit(1, button_hours, R.string.hours);
        }
        else if (id == R.id.button_days) {
            changeUnit(2, button_days, R.string.days);
        }
        else if (id == R.id.button_weeks) {
            changeUnit(3, button_weeks, R.string.weeks);
        }

        //highlight the selected button
        button_minutes.setTextColor(getResources().getColor(android.R.color.white));
        button_hours.setTextColor(getResources().getColor(android.R.color.white));
        button_days.setTextColor(getResources().getColor(android.R.color.white));
        button_weeks.setTextColor(getResources().getColor(android.R.color.white));

        switch (unit) {
            case 0:
                button_minutes.setTextColor(getResources().getColor(R.color.blue_navi));
                break;
            case 1:
                button_hours.setTextColor(getResources().getColor(R.color.blue_navi));
                break;
            case 2:
                button_days.setTextColor(getResources().getColor(R.color.blue_navi));
                break;
            case 3:
                button_weeks.setTextColor(getResources().getColor(R.color.blue_navi));
                break;
        }
        button_minutes.invalidate();
        button_hours.invalidate();
        button_days.invalidate();
        button_weeks.invalidate();
    }

    /**
     * Stores the unit and shows its label; it does not change any button colours, which is left to
     * setUnit.
     */
    private void changeUnit(int unit, Button button, int label) {
        this.unit = unit;
        reminder_unit.setText(label);
        button.invalidate();
    }

    /**
     * Appends a digit only while the text is shorter than 4 characters, so "999" becomes "9999"
     * but a fifth digit is ignored. A leading "-" counts toward the 4, which leaves 3 digits for a
     * negative value. The cursor is then moved to the end.
     */
    private void addNumber(int number) {

        String strNumber = reminder_number.getText().toString();
        if (strNumber.length() < 4) {
            String result = strNumber.concat(String.valueOf(number));
            reminder_number.setText(result);
            reminder_number.setSelection(result.length());
        }
    }

    /**
     * Removes the last character and does nothing on an empty field. When the field becomes empty
     * the sign goes back to positive, so deleting a lone "-" also clears the negative state.
     */
    private void deleteNumber() {

        String strNumber = reminder_number.getText().toString();
        if (strNumber.length() > 0) {
            String newNumber = strNumber.substring(0, strNumber.length() - 1);
            reminder_number.setText(newNumber);
            reminder_number.setSelection(newNumber.length());
            // Keeps value_is_positive consistent with a field that can no longer show a minus
            // sign.
            if(newNumber.length() == 0) {
                value_is_positive = true;
            }
        }
    }

    private void clearAll() {
        reminder_number.setText("");
        value_is_positive = true;
    }

    /**
     * Flips the flag first, then adds or removes the leading "-". For example, "15" becomes "-15",
     * and toggling again gives "15". Toggling on an empty field shows just "-", which getMinutes
     * treats as no value.
     */
    private void togglePlusMinus() {
        value_is_positive = !value_is_positive;
        String strNumber = reminder_number.getText().toString();

        if (!value_is_positive) {
            strNumber = "-" + strNumber;
        }
        else if (value_is_positive) {
            if (strNumber.length() > 0 && strNumber.startsWith("-")) {
                if (strNumber.length() > 1) {
                    strNumber = strNumber.substring(1);
                }
                else {
                    strNumber = "";
                }
            }
        }
        reminder_number.setText(strNumber);
        reminder_number.setSelection(strNumber.length());
    }

    /**
     * Also returns RESULT_OK, not RESULT_CANCELED; the caller sees the cancel only through minutes
     * = -1.
     */
    @Override
    public void cancel() {
        Intent intent = new Intent();
        intent.putExtra("parent_id", parent_id);
        intent.putExtra("minutes", -1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns -1 when the field is empty or holds only "-". Otherwise it returns the absolute
     * value times the unit factor; for example, "-3" with hours gives 3 * 60 = 180. A unit outside
     * 0 to 3 also yields -1.
     */
    private int getMinutes() {
        String strNumber = reminder_number.getText().toString().trim();
        if (strNumber.length()> 0 && !strNumber.equals("-")) {
            int number = Math.abs(Integer.parseInt(strNumber));

            switch (unit) {
                case 0:
                    break;
                case 1:
                    number = number * 60;
                    break;
                case 2:
                    number = number * 1440;
                    break;
                case 3:
                    number = number * 10080;
                    break;
                default:
                    return -1;
            }
            return number;
        }
        else {
            return -1;
        }
    }

    @Override
    public void saveAndFinish() {
        int minutes = getMinutes();

        // 28 * 24 * 60 = 40320 minutes, which is four weeks. A larger value shows a toast and
        // leaves the activity open, except in mode 1. An empty entry (-1) passes this check and is
        // saved as -1.
        if (minutes > 28 * 24 * 60 && operation_mode != 1) {
            Toast.makeText(this, getString(R.string.reminder_time_invalid), Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("parent_id", parent_id);
            intent.putExtra("minutes", minutes);
            intent.putExtra("bdayRemind", isBdayRemind);
            // The sign is sent only in mode 1, because minutes itself is never negative apart from
            // the -1 marker.
            if (operation_mode == 1) {
                intent.putExtra("value_is_positive", value_is_positive);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this screen's name in Settings as the last activity each time it goes into the
        // background.
        Settings.getInstance(this).setLastActivity("IndividualReminderActivity");
    }

    /**
     * ThemeActivity hooks: no initial icon (0), no activity name (null), and menu selections are
     * reported as not handled (false).
     */
    @Override
    public int getInitialIconForActionButton(int index) {
        return 0;
    }

    @Override
    public String getActivityName() {
        return null;
    }

    @Override
    public boolean onMenuOptionSelected(int featureId) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

}

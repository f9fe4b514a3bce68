/*
 * Lets the user choose how the year view is coloured through three spinners, which onCreate fills
 * and preselects from Settings and saveAndFinish writes back in one call when back or home is
 * pressed. A listener on the coloring-mode spinner swaps the hint text and shows the
 * all-day-events setting only for the second mode. Shade spinner positions map to shade counts
 * through COLOR_SHADES_ARRAY, so both the initial selection lookup and the save index into that
 * same array.
 */
package pelronor.bizcal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

/**
 * This is an activity to choose how the year view is coloured
 * (coloring mode, treatment of all day events and number of color shades)
 */
public class YearColoringModeActivity extends ThemeActivity {

    private Settings s;

    private Spinner coloring_mode_spinner;
    private Spinner color_shades_spinner;
    private Spinner all_day_events_treatment_spinner;
    private TextView hint_coloring_mode;

    private ActionbarHandler actionbar;

    /**
     * Spinner position i stands for COLOR_SHADES_ARRAY[i]; for example position 7 is saved as 9
     * shades, and reordering this array changes what existing positions mean.
     */
    public static final int[] COLOR_SHADES_ARRAY = {1,2,3,4,5,6,7,9,11,13,16};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.year_coloring_mode_activity, 1);

        // preparations
        actionbar = new ActionbarHandler(this, 7, false);
        actionbar.setTitle(R.string.menu_coloring_mode);
        s = Settings.getInstance(this);
        hint_coloring_mode = (TextView) findViewById(R.id.hint_current_selection);

        all_day_events_treatment_spinner = createSpinnerSetting(R.id.all_day_events_treatment, R.array.year_all_day_treatment_array);
        // this code select the right list item
        all_day_events_treatment_spinner.setSelection(s.getYearViewAllDayEventsTreamtment());

        // The boolean setting maps to position 1 when true and position 0 when false, matching the
        // 0/1 position later passed to saveYearColoringDetails.
        coloring_mode_spinner = createSpinnerSetting(R.id.coloring_mode_spinner,R.array.year_coloring_mode_array);
        // this code select the right list item
        coloring_mode_spinner.setSelection(s.getYearViewColorBasedOnEventLength()?1:0);
        coloring_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Position 0 hides the all-day-events layout and position 1 shows it; any other
                // position leaves both the hint and the layout unchanged.
                if (position == 0) {
                    hint_coloring_mode.setText(R.string.hint_year_mode_number_events);
                    findViewById(R.id.all_day_events_treatment_layout).setVisibility(View.GONE);
                } else if (position == 1) {
                    hint_coloring_mode.setText(R.string.hint_year_mode_length_events);
                    findViewById(R.id.all_day_events_treatment_layout).setVisibility(View.VISIBLE);
                }
        }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ArrayAdapter adapter;

        // Labels are built at runtime in array order, e.g. "9 " followed by the color_shades
        // string, so adapter positions line up with COLOR_SHADES_ARRAY indices.
        adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        for (int i = 0; i < COLOR_SHADES_ARRAY.length; i++){
            adapter.add(COLOR_SHADES_ARRAY[i] + " " + getString(R.string.color_shades));
        }
        color_shades_spinner = createSpinnerSetting(R.id.number_color_shades_spinner, adapter);
        int valToFind = s.getYearViewColorLevels();
        color_shades_spinner.setSelection(getPositionForColorLevels(valToFind));
    }

    /**
     * Linear search; a stored value not in the array, such as 8, falls back to position 0, which
     * is then saved as 1 shade.
     */
    private int getPositionForColorLevels(int valToFind) {
        for (int i = 0; i < COLOR_SHADES_ARRAY.length; i++){
            if (COLOR_SHADES_ARRAY[i]==valToFind) {
                return i;
            }
        }
        return 0;
    }

    /**
     * This methods fill the spinners
     */
    private Spinner createSpinnerSetting(int spinnerIdent,int arrayIdent) {
        // Loads the entries of the string-array resource and delegates to the adapter overload, so
        // every spinner gets the same dropdown layout.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, arrayIdent,R.layout.simple_spinner);
        return createSpinnerSetting(spinnerIdent, adapter);
    }

    /**
     * This methods fill the spinners
     */
    private Spinner createSpinnerSetting(int spinnerIdent, ArrayAdapter adapter) {
        Spinner spinner = (Spinner) findViewById(spinnerIdent);
        adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * This saves the changes, makes sure the data are collected and finishes this activity
     * (same as the back or home button)
     */
    @Override
    public void saveAndFinish() {
        super.saveAndFinish();
        // Mode and all-day treatment are stored as raw spinner positions, while the shade position
        // is translated back into a shade count through the array.
        s.saveYearColoringDetails(coloring_mode_spinner.getSelectedItemPosition(),
                all_day_events_treatment_spinner.getSelectedItemPosition(),
                COLOR_SHADES_ARRAY[color_shades_spinner.getSelectedItemPosition()]);
        finish();

    }

    public String getActivityName() {
        return "YearColoringModeActivity";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        actionbar.filterMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }

    @Override
    public boolean onMenuOptionSelected(int id) {
        // Help and home are consumed here; any other id returns false so the caller can handle it.
        if (id==R.id.menu_help){
            showHelp();
            return true;
        } else if (id==android.R.id.home) {
            // special functionality for back button
            saveAndFinish();
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getInitialIconForActionButton(int id) {
        // Only the help item has an icon attribute; every other id gets -1.
        if (id==R.id.menu_help) {
            return R.attr.icon_action_help;
        } else {
            return -1;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Checking for a repeat count of 0 saves only on the first back key-down, and returning
        // true consumes the event, so the default back handling does not run after saveAndFinish.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

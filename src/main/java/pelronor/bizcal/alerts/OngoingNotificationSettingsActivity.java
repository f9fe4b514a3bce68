/*
 * Screen for editing the ongoing notification settings. onCreate fills the checkboxes and the two
 * minute spinners from OngoingNotificationSettings, and the enable checkbox switches the other
 * controls on or off. Pressing back or home saves all values, refreshes the notification and
 * finishes. Spinner positions are turned into minutes through SHOW_BEFORE_ARRAY and
 * SHOW_AFTER_ARRAY. Calendar selection goes to WidgetCalendarSelectionActivity with type 1.
 */
package pelronor.bizcal.alerts;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.NotificationChannelUtil;
import pelronor.bizcal.util.PermissionUtils;

public class OngoingNotificationSettingsActivity extends ThemeActivity {
	/**
	 * Position i in a spinner is both the label's index in the string array and the index here, so
	 * both must keep the same order and length. If they do not, the screen shows one value and
	 * saves another, or the lookup goes out of range.
	 */
	public static final int[] SHOW_BEFORE_ARRAY = {30, 60, 90, 120, 180, 240, 360, 480}; // matches R.array.ongoing_notification_show_before_array
	public static final int[] SHOW_AFTER_ARRAY = {0, 10, 20, 30, 60, 120}; // matches R.array.ongoing_notification_show_after_array

	private ActionbarHandler actionbar;
	private CheckBox enableOngoingNotificationCheckBox;
	private Spinner showMinutesBeforeSpinner;
	private Spinner showMinutesAfterSpinner;
	private CheckBox ignoreAllDayEventsCheckBox;
	private CheckBox hideIfEmptyCheckBox;
	private Button selectCalendarsButton;
	private OngoingNotificationSettings ongoingSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.ongoing_notification_settings_activity, 1);

		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.ongoing_notification_settings);

		NotificationChannelUtil.createDefaultNotificationChannels(this, null);
		
		ongoingSettings = OngoingNotificationSettings.getInstance(this);

		showMinutesBeforeSpinner = createSpinnerSetting(R.id.show_minutes_before_spinner, R.array.ongoing_notification_show_before_array);
		// The "before" spinner edits goForwardMinutes and the "after" spinner edits goBackMinutes.
		// Example: a stored forward value of 120 selects position 3.
		showMinutesBeforeSpinner.setSelection(getPositionForMinutes(ongoingSettings.getGoForwardMinutes(), SHOW_BEFORE_ARRAY));
		
		showMinutesAfterSpinner = createSpinnerSetting(R.id.show_minutes_after_spinner, R.array.ongoing_notification_show_after_array);
		showMinutesAfterSpinner.setSelection(getPositionForMinutes(ongoingSettings.getGoBackMinutes(), SHOW_AFTER_ARRAY));
		
		ignoreAllDayEventsCheckBox = (CheckBox) findViewById(R.id.ignore_all_day_events_checkbox);
		ignoreAllDayEventsCheckBox.setChecked(ongoingSettings.ignoreAllDayEvents());
		
		hideIfEmptyCheckBox = (CheckBox) findViewById(R.id.hide_if_empty_checkbox);
		hideIfEmptyCheckBox.setChecked(ongoingSettings.hideIfEmpty());

		selectCalendarsButton = (Button) findViewById(R.id.select_calendars_button);
		selectCalendarsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCalendars();
			}
		});
		enableOngoingNotificationCheckBox = (CheckBox) findViewById(R.id.enable_ongoing_notification_checkbox);
		// The listener is attached before setChecked below. If the stored value differs from the
		// checkbox's initial state, it fires on opening and can request the permission at that
		// point.
		enableOngoingNotificationCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			toggleViews(isChecked);

            if (isChecked) {
                // From API 33 on, posting notifications needs a runtime permission, which is
                // requested only when missing. The checkbox stays checked whatever the user
                // answers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					String[] permissions = PermissionUtils.NOTIFICATION_PERMISSIONS;
					if (!PermissionUtils.hasPermission(this, permissions)) {
                        PermissionUtils.requestPermissions(this, permissions, 0);
                    }
                }
            }
        });

		enableOngoingNotificationCheckBox.setChecked(ongoingSettings.isEnabled());

		// Called directly because setChecked does not fire the listener when the state stays the
		// same.
		toggleViews(ongoingSettings.isEnabled());
		
		// first setup -> show some hints
		Intent intent = getIntent();
		// Set by the OPEN_SETUP action of OngoingNotificationActionService.
		if (intent.getBooleanExtra("first_setup", false)) {
			View firstSetupText = findViewById(R.id.first_setup_textview);
			firstSetupText.setVisibility(View.VISIBLE);
		}
	}

	private void selectCalendars() {
		Intent intent = new Intent(this, WidgetCalendarSelectionActivity.class);
		// use selection code to modify ongoing notification instead of widgets
		intent.putExtra("type", 1);
		
		startActivity(intent);
	}

	private void toggleViews(boolean isChecked) {
		hideIfEmptyCheckBox.setEnabled(isChecked);
		ignoreAllDayEventsCheckBox.setEnabled(isChecked);
		showMinutesBeforeSpinner.setEnabled(isChecked);
		showMinutesAfterSpinner.setEnabled(isChecked);
		selectCalendarsButton.setEnabled(isChecked);
	}

	/**
	 * Used for both arrays, whatever the parameter name says. A value that is not in the array
	 * gives position 0. For example, 15 minutes back selects 0, and 0 is saved on the next save.
	 */
	private int getPositionForMinutes(int goForwardMinutes, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == goForwardMinutes) {
				return i;
			}
		}
		
		return 0;
	}

	private Spinner createSpinnerSetting(int id, int arrayId) {

        return createSpinnerSetting(id, ArrayAdapter.createFromResource(this, arrayId,
                R.layout.simple_spinner));
    }

	/**
	 * The closed spinner uses simple_spinner rows and the open list uses simple_dropdown_spinner
	 * rows.
	 */
	private Spinner createSpinnerSetting(int id, ArrayAdapter adapter) {
		Spinner spinner = (Spinner) findViewById(id);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		spinner.setAdapter(adapter);
		
		return spinner;
	}

	@Override
	public void saveAndFinish() {
		super.saveAndFinish();
		
		// The argument order matters: the "after" spinner supplies goBackMinutes and the "before"
		// spinner supplies goForwardMinutes.
		ongoingSettings.saveOngoingSettings(
															enableOngoingNotificationCheckBox.isChecked(),
	  														hideIfEmptyCheckBox.isChecked(),
	  														SHOW_AFTER_ARRAY[showMinutesAfterSpinner.getSelectedItemPosition()],
															SHOW_BEFORE_ARRAY[showMinutesBeforeSpinner.getSelectedItemPosition()],
															ignoreAllDayEventsCheckBox.isChecked());
		
		// update ongoing notification immediately
		OngoingNotificationService.updateOngoingNotification(this, new Intent());
		
		finish();
	}

	@Override
	public String getActivityName() {
		// Name returned to ThemeActivity through its getActivityName override.
		return "OngoingNotificationSettingsActivity";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Handed to the ActionbarHandler, which decides what the menu shows.
		actionbar.filterMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}
	
	@Override
	public boolean onMenuOptionSelected(int itemId) {
		switch (itemId) {
		case android.R.id.home: {
			// Leaving through home saves, just as the back key does.
			saveAndFinish();
			finish();
			return true;
		}
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts, not auto-repeats of a held key. Returning true consumes the
		// key so the default back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// save on back key press
			saveAndFinish();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public int getInitialIconForActionButton(int itemId) {
		// no dynamic icons in this activity
		return -1;
	}
}

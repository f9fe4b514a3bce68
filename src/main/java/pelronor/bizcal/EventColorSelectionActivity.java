/*
 * Hosts EventColorSelectionView so the user can pick an event color, sets the view up from intent
 * extras, and returns the pick to the caller as an activity result. The view calls saveAndFinish
 * on touch, which returns RESULT_OK with the chosen color key (-1 for the default) and the color
 * value.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import pelronor.bizcal.themes.ThemeActivity;

public class EventColorSelectionActivity extends ThemeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.event_color_selection_activity, 0);
		Intent intent = getIntent();
		int defaultColor = intent.getIntExtra("default_color", 0);
		// -1 means no color key is selected, so the default color cell is marked.
		int selectedColorKey = intent.getIntExtra("selected_color_key", -1);
		String accountType = intent.getStringExtra("account_type");
		// For a local calendar the view does not filter colors by account type.
		boolean localCalendar = intent.getBooleanExtra("local_calendar", false);
		EventColorSelectionView eventColorSelectionView = (EventColorSelectionView) findViewById(R.id.event_color_selection_view);
		eventColorSelectionView.init(defaultColor, selectedColorKey, accountType, localCalendar, this);
	}

	@Override
	public String getActivityName() {
		return "EventColorSelectionActivity";
	}
	
	public void saveAndFinish(int selectedColor, int color) {
		Intent intent = new Intent();
		intent.putExtra("selected_color_key", selectedColor);
		intent.putExtra("selected_color", color);
		// The caller reads "selected_color_key" and "selected_color" from this result intent.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public int getInitialIconForActionButton(int buttonId) {
		return 0;
	}

	@Override
	public boolean onMenuOptionSelected(int itemId) {
		return false;
	}
}

/*
 * Settings screen for the favorite bar's height and number of rows. A seek bar sets the height as
 * a percentage of 20 dip and a spinner sets one to five rows; each change rebuilds the
 * FavoriteCalendarLayout preview through updatePreview. The values reach Settings only through
 * saveAndFinish, which runs on Back or the home button.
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class FavoriteBarSetupActivity extends ThemeActivity{

	private Settings settings;
	/**
	 * Height as a percentage of the 20-dip base; both the seek bar position and the saved height
	 * are converted through it.
	 */
	private int prozent;
	private SeekBar favorite_bar_height_seek_bar;
	private Spinner favorite_bar_rows_spinner;
	private TextView prozent_text_view;
	
	private FavoriteCalendarLayout fcl;
	ActionbarHandler actionbar;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.favorite_bar_setup_activity, 1);
		
		actionbar = new ActionbarHandler(this,7, false);
		actionbar.setTitle(R.string.appearance_favorite_bar_button_text);
		
    	settings = Settings.getInstance(this);
		((TextView) findViewById(R.id.font_label)).setText(R.string.label_height);
		// Converts the saved height in dip to a percentage: 24 dip gives 24*100/20 = 120%.
		prozent = Math.round((settings.getFavoriteBarHeight() * 100 / 20.0f));
		int rows = settings.getFavoriteBarRows();
		
		fcl = (FavoriteCalendarLayout) findViewById(R.id.favCalLayout);

		favorite_bar_height_seek_bar = (SeekBar) findViewById(R.id.font_seek_bar);
		// Inverse of the mapping in onProgressChanged: 120% gives (1.2-1)*10+5 = progress 7, and
		// 100% gives progress 5.
		favorite_bar_height_seek_bar.setProgress(Math.round((((float) prozent) / 100 - 1) * 10) + 5);
		
		prozent_text_view = (TextView) findViewById(R.id.value_text_view);
		prozent_text_view.setText(String.valueOf(prozent) + "%");
		
		favorite_bar_rows_spinner = (Spinner) findViewById(R.id.favorite_bar_rows_spinner);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
	    
	    adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
	    adapter.add("1 " + getString(R.string.row));
	    
	    for (int i = 2; i <= 5; i++) {
	    	adapter.add(String.valueOf( i ) + " " + getString(R.string.rows));
	    }
	    
		favorite_bar_rows_spinner.setAdapter(adapter);
		// Spinner position is the row count minus one, since item 0 is the single-row entry.
		favorite_bar_rows_spinner.setSelection(rows-1);
		favorite_bar_rows_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int position,
					long id) {
				updatePreview();
			}
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});
		
	    favorite_bar_height_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each progress step is 10 percentage points, with progress 5 as 100%: progress 7
				// gives 120% and progress 0 gives 50%.
				prozent = Math.round((1 + ((float) (progress-5)) / 10) * 100);	
				
		    	prozent_text_view.setText(String.valueOf(prozent) + "%");
		    	updatePreview();
			}
		});
	    
		updatePreview();
    }

    // 100 % corresponds to a height of 20 dip
    public void updatePreview() {
    	// Rounds the percentage back to dip, for example 120% to 24 dip; passing a height other
    	// than -1 makes FavoriteCalendarLayout.init use these values instead of the saved ones.
    	int newHeight = Math.round((((float) prozent) / 100 ) * 20);
    	
		int newRows = favorite_bar_rows_spinner.getSelectedItemPosition();
		// getSelectedItemPosition returns -1 when nothing is selected, so the preview is rebuilt
		// only with a valid row choice and a layout present.
		if ((newRows != -1) && (fcl != null))  {
			fcl.init(this, newHeight, newRows+1, false);
		}
    }
    
	@Override
    public void saveAndFinish() {
		super.saveAndFinish();
		int newHeight = Math.round((((float) prozent) / 100 ) * 20);
		int newRows = favorite_bar_rows_spinner.getSelectedItemPosition();
		// Saved in dip, with the spinner position turned back into a row count.
		settings.saveFavoriteBarSetup(newHeight, newRows + 1);
        finish();
    }
    
    @Override
	public String getActivityName() {
		return "FavoriteBarSetupActivity";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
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
	public boolean onMenuOptionSelected(int itemId) {
		if (itemId == R.id.menu_help)
		{
			showHelp();
			return true;
		}
		if (itemId == android.R.id.home)
		{
			saveAndFinish();
			finish();
			return true;
		}

		return false;
	}

	@Override
	public int getInitialIconForActionButton(int id) {
		switch (id)
		{
			case R.id.menu_help: return R.attr.icon_action_help;
			// -1 means no initial icon for any other item.
			default: return -1;
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Save the settings when the Back button is pressed
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			saveAndFinish();
			return true;
		}
		// Otherwise fall back to the default system behavior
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

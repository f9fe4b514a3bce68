/*
 * Lets the user pick groups of app data (general preferences, calendar settings, widgets,
 * templates, history and quick responses) and write them to a backup, or restore them from one. On
 * export, each chosen group is read from shared preferences, content providers and local databases
 * into one map. Some values are rewritten into the backup's own units or codes, and the map is
 * serialized with ObjectOutputStream to a folder on external storage, which can then be shared
 * through a send intent. On import, the map arrives in the launching intent under
 * "loadedSettings"; each chosen group is cleared and rewritten, and savePreferences undoes the
 * export conversions. Calendars are matched to the device's current calendars by display name and,
 * where present, account name and type, then stored under their current ids.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.Account;
import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.TaskList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import pelronor.bizcal.appwidget.holo.AgendaWidgetProvider;
import pelronor.bizcal.appwidget.holo.DayWidgetProvider;
import pelronor.bizcal.appwidget.holo.MonthWidgetProvider;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;
import pelronor.bizcal.themes.ThemeActivity;

/**
 * The context and settings fields used throughout are inherited rather than declared here, and the
 * base class's save action ends up in saveAndFinish.
 */
public class SettingsImportExport extends ThemeActivity {
	/**
	 * True when the launching intent carries the "export" extra as true; onCreate and
	 * saveAndFinish branch on it between the export and import paths.
	 */
	private boolean export = false;
	/**
	 * The backup being imported, keyed by group names such as "Preferences", "CalSettings",
	 * "templates" or "history". It is null in export mode or when the intent brought nothing, and
	 * every import helper reads from it.
	 */
	private Map<String, ?> loadedEntries = null;
	/**
	 * Builds and parses the calendar, template and history item maps stored in a backup, so export
	 * and import share one format.
	 */
	private SettingsExportData exportData = new SettingsExportData();
	/**
	 * Read once in onCreate from a boolean resource. It decides which groups the export screen
	 * offers and which pro-only preference files are written and restored.
	 */
	private boolean mProVersion; 

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before the layout is set, which happens inside the
		// super call on the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.import_export_settings_activity, 0);
		// Only the save button stays visible, because the cancel layout is hidden right after.
		initSaveCancelButtons();
		
    	mProVersion = getResources().getBoolean(R.bool.isProVersion);

    	// hide the cancel button
    	((LinearLayout)findViewById(R.id.cancel_button_layout)).setVisibility(View.GONE);
    	
    	Intent i = getIntent();
		// With no "export" extra the default false applies, so a bare intent opens the screen in
		// import mode.
		export = i.getBooleanExtra("export", false);
		
		if (export) {
			((TextView)findViewById(R.id.import_export_headline)).setText(context.getString(R.string.export_headline));
			
			// Templates, history and quick responses are pro-only, so the free build hides those
			// three export groups.
			if (!mProVersion) {
				//template function not in free version
				((LinearLayout) findViewById(R.id.template_settings)).setVisibility(View.GONE);
				
				// history not available for free version
				((LinearLayout) findViewById(R.id.history_settings)).setVisibility(View.GONE);
				
				// quick responses not available for free version
				((LinearLayout) findViewById(R.id.quick_responses_settings)).setVisibility(View.GONE);
			}
			
			// Widgets need both the pro build and API 14 or higher, the same version check
			// exportSettings applies before reading widget data.
			if (!mProVersion || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Widget not in free version, and not in older version than ICS
				((LinearLayout) findViewById(R.id.widgets)).setVisibility(View.GONE);
			}
		} else {
			// get the backup which should be imported
			loadedEntries = (Map<String, ?>) i.getSerializableExtra("loadedSettings");
			// In import mode each group's block stays visible only if the backup holds at least
			// one of the keys its contains helper tests, so the user can only tick groups the file
			// contains.
			if (loadedEntries != null) {
				// adjust the views accordingly to whether the backup contains certain entries or not
				if (!containsGeneralPreferences()) {
					((LinearLayout)findViewById(R.id.preferences)).setVisibility(View.GONE);
				}
				if (!containsCalendarPreferences()) {
					((LinearLayout) findViewById(R.id.calendar_settings)).setVisibility(View.GONE);
				}
				// The widget block is also hidden below API 14 even when the backup has widget
				// data, because the widget import only runs from API 14.
				if (!containsWidgets() || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					((LinearLayout) findViewById(R.id.widgets)).setVisibility(View.GONE);
				}
				if (!containsTemplatePreferences()) {
					((LinearLayout) findViewById(R.id.template_settings)).setVisibility(View.GONE);
				}
				if (!containsHistoryPreferences()) {
					((LinearLayout) findViewById(R.id.history_settings)).setVisibility(View.GONE);
				}
				if (!containsShortAnswersPreferences()) {
					((LinearLayout) findViewById(R.id.quick_responses_settings)).setVisibility(View.GONE);
				}
			} else {
				// no settings were passed to import
				Toast.makeText(this, context.getString(R.string.import_settings_failed),
						Toast.LENGTH_LONG).show();
				// With nothing to import the activity closes right after the toast, without
				// setting a result.
				finish();
			}
		}

		// context and settings are assigned here for the export and import helpers, which read
		// them through the inherited fields.
		context = this;
		settings = Settings.getInstance(this);
    }

	/**
	 * On export, closes without writing if all six boxes are unchecked, and otherwise asks for a
	 * destination. On import, hands the six checkbox states to importSettings and always reports
	 * RESULT_OK. The success toast appears only when at least one group was processed.
	 */
	@Override
	public void saveAndFinish() {
		if (export) {
			// The state of hidden checkboxes is read as well, so a hidden group only stays out of
			// the backup if its box is unchecked.
			if (!((CheckBox)findViewById(R.id.checkbox_preferences)).isChecked() &&
					!((CheckBox)findViewById(R.id.checkbox_calendar_settings)).isChecked() &&
					!((CheckBox)findViewById(R.id.checkbox_widgets)).isChecked() &&
					!((CheckBox)findViewById(R.id.checkbox_template_settings)).isChecked() &&
					!((CheckBox)findViewById(R.id.checkbox_history_settings)).isChecked() &&
					!((CheckBox)findViewById(R.id.checkbox_quick_responses_settings)).isChecked()) {
				// Nothing is selected, so no file is created.
				finish();
				return;
			}
			// The file name, the writing and the finish all happen later, in the dialog's click
			// handler.
			showExportOptions();
		} else {
			// loadedEntries is null here only when onCreate already found no backup and called
			// finish.
			if (loadedEntries == null) {
				// a toast-message is already displayed in the onCreate method in this case
				Toast.makeText(context, context.getString(R.string.import_settings_failed), Toast.LENGTH_LONG).show();
			} else {
				// importSettings clears and rewrites each chosen group and returns true if at
				// least one group was handled.
				boolean imported = importSettings(
						((CheckBox)findViewById(R.id.checkbox_preferences)).isChecked(),
						((CheckBox)findViewById(R.id.checkbox_calendar_settings)).isChecked(),
						((CheckBox)findViewById(R.id.checkbox_widgets)).isChecked(),
						((CheckBox)findViewById(R.id.checkbox_template_settings)).isChecked(),
						((CheckBox)findViewById(R.id.checkbox_history_settings)).isChecked(),
						((CheckBox)findViewById(R.id.checkbox_quick_responses_settings)).isChecked(),
						this);
				// The result is RESULT_OK even when no group was ticked; only the toast depends on
				// the return value.
				setResult(RESULT_OK, null);
				if (imported) {
					Toast.makeText(context, context.getString(R.string.import_success), Toast.LENGTH_LONG).show();
				}
				finish();
			}
		}
	}

	/**
	 * Offers the two destinations only when external storage is mounted, since both write the file
	 * there first. Otherwise it shows a dialog that only explains the problem.
	 */
	private void showExportOptions() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
			builder2.setTitle(getString(R.string.accept_export));
			builder2.setCancelable(true);
			// Item 0 saves the file only; item 1 saves it and then opens a chooser to send it as
			// an attachment.
			builder2.setItems(
					new CharSequence[] {getString(R.string.export_save_to_sd), getString(R.string.export_send_as_email)}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The timestamp has one-second resolution, giving names like
							// preferences_<yyyyMMdd>_<HH-mm-ss>.bcs. Two exports within the same
							// second target the same file, and FileOutputStream overwrites it.
							String startTime = new SimpleDateFormat("yyyyMMdd_HH-mm-ss").format(new Date());
							String file = "preferences_"+startTime+".bcs";
							
							// The current checkbox states are read again at click time; which == 0
							// turns on the toast that shows the saved path.
							exportSettings(file,
									((CheckBox)findViewById(R.id.checkbox_preferences)).isChecked(),
									((CheckBox)findViewById(R.id.checkbox_calendar_settings)).isChecked(),
									((CheckBox)findViewById(R.id.checkbox_widgets)).isChecked(),
									((CheckBox)findViewById(R.id.checkbox_template_settings)).isChecked(),
									((CheckBox)findViewById(R.id.checkbox_history_settings)).isChecked(),
									((CheckBox)findViewById(R.id.checkbox_quick_responses_settings)).isChecked(),
									which == 0,
									SettingsImportExport.this);
							
							// The attachment URI is rebuilt from the same external folder and file
							// name that saveToFile writes to.
							if (which == 1) {
								Intent newI = new Intent(Intent.ACTION_SEND);
								// Lets the receiving app read the attached file URI.
								newI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								newI.putExtra(Intent.EXTRA_STREAM, 
										Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/BusinessCalendar/"+file)));
								newI.setType("plain/text");
								startActivity(Intent.createChooser(newI, getString(R.string.menu_email)));
							}
							
							// The activity closes after either choice, even if the send chooser is
							// still open on top.
							finish();
						}
					}
			);
			AlertDialog alert = builder2.create();
			alert.show();
		} else {                    
			// Only an OK button, which just dismisses the dialog; nothing is exported on this
			// path.
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(getString(R.string.accept_export));
			alertDialog.setCancelable(true);
			alertDialog.setMessage(getString(R.string.sdcard_not_available));
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
				}
			});
			alertDialog.show();
		}

	}
	
	
	// name of shared preferences for the widget selection backup
	private static final String widgetBackupPrefs = "widgetBackup_old";

	/**
	 * Cached handle on the widget backup preferences. getSetValue opens it lazily on the first
	 * call, and it then stays for the life of the process.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * Reads a string set from the widget backup preferences. The key is built from
	 * the given prefix and a suffix for the widget type.
	 */
	public static Set<String> getSetValue(Context context, WidgetPreviewUpdater.WidgetType type, String await, Set<String> defaultValue) {
		// Opened on the first call only; later calls reuse the handle, whatever context they pass.
		if (mPrefs == null)
			mPrefs = context.getSharedPreferences(widgetBackupPrefs, Context.MODE_PRIVATE);
		// The key is the given prefix plus the type suffix. For example, prefix "selectedCals"
		// with MONTH reads "selectedCals_MONTH", one of the keys importSettings writes the widget
		// calendar sets to.
		switch (type) {
		case MONTH:
			return mPrefs.getStringSet(await+"_MONTH", defaultValue);
		case AGENDA:
			return mPrefs.getStringSet(await+"_AGENDA", defaultValue);
		case DAY:
			return mPrefs.getStringSet(await+"_DAY", defaultValue);
		}
		// Widget types without a case here fall back to the caller's default.
		return defaultValue;
	}
	
	
	/**
	 * exports preferences to file, stores it on sdcard
	 */
	private void exportSettings(String fileName, boolean preferences, boolean calSettings, boolean widgets,
			boolean templates, boolean history, boolean shortAnswers, boolean showResult, Activity activity) {
		// create backup hash-map
		Map backup = new HashMap<>();

		// A single key variable is reused for every entry put into the backup map.
		String key;

		// Every backup is tagged as pro. importSettings reads this flag to skip widget data when
		// restoring in the free build.
		key = "pro_settings";
		backup.put(key, true);

		// The main preference map is rewritten in place into the backup's units and codes before
		// storing, and savePreferences applies the inverse mapping on import.
		if (preferences) { // standard preferences

			Map entries = context.getSharedPreferences("Preferences", 0).getAll();
			
			// Scaled by 60, for example 8 becomes 480; savePreferences divides by 60 when
			// restoring.
			if (entries.containsKey("start_time")) {
				int start_time = (Integer) entries.get("start_time");
				entries.put("start_time", start_time * 60);
			}
			if (entries.containsKey("end_time")) {
				int end_time = (Integer) entries.get("end_time");
				entries.put("end_time", end_time * 60);
			}
			// The view index moves up by one and wraps at 5, so 0 becomes 1 and 4 becomes 0.
			// Import applies (v + 5 - 1) % 5, which turns 0 back into 4.
			if (entries.containsKey("start_view")) {
				int start_view = (Integer) entries.get("start_view");
				entries.put("start_view", (start_view+1) % 5);
			}
			// Heights are bucketed: below 20 gives 75, 20 to 24 gives 100, 25 to 29 gives 125, and
			// 30 or more gives 150. Import maps these back to 14, 20, 24 and 30, so 22 is exported
			// as 100 and comes back as 20.
			if (entries.containsKey("favorite_bar_height")) {
				int fav_bar_height = (Integer) entries.get("favorite_bar_height");
				if (fav_bar_height < 20) {
					entries.put("favorite_bar_height", 75);
				} else if (fav_bar_height <= 24) {
					entries.put("favorite_bar_height", 100);
				} else if (fav_bar_height < 30) {
					entries.put("favorite_bar_height", 125);
				} else {
					entries.put("favorite_bar_height", 150);
				}
			}
			// Only the value 2 is remapped, to 3; every other value is exported as is.
			if (entries.containsKey("week_view_starts_at")) {
				int week_start = (Integer) entries.get("week_view_starts_at");
				if (week_start == 2) {
					entries.put("week_view_starts_at", 3);
				}
			}
			// Milliseconds become minutes, so 3600000 becomes 60, and -1 becomes 1440. Import
			// multiplies by 60000 and turns anything of 86400000 or more back into -1, so 1440
			// returns as -1.
			if (entries.containsKey("standard_event_time")) {
				long standard_event_time = (Long) entries.get("standard_event_time");
				if (standard_event_time == -1) {
					entries.put("standard_event_time", 1440L);
				} else {
					entries.put("standard_event_time", standard_event_time / 60000);
				}
			}
			// 1 is exported as 999 and 3 as 5; import maps 5 back to 3 and 999 back to 1, and
			// other values pass unchanged.
			if (entries.containsKey("agenda_show_description")) {
				int agenda_show_description = (Integer) entries.get("agenda_show_description");
				if (agenda_show_description == 1) {
					entries.put("agenda_show_description", 999);
				} else if (agenda_show_description == 3) {
					entries.put("agenda_show_description", 5);
				}
			}
			// The treatment code is replaced by a minutes key: codes 0 to 5 become 0, 1440, 60,
			// 120, 240 and 480. Any other code drops the key with no replacement. Import maps the
			// minutes back to codes under the old key name.
			if (entries.containsKey("year_view_all_day_events_treatment")) {
				int yearViewAllDayEvents = (Integer) entries.get("year_view_all_day_events_treatment");
				entries.remove("year_view_all_day_events_treatment");
				switch (yearViewAllDayEvents) {
					case 0:
						entries.put("year_view_allday_events_minutes", 0);
						break;
					case 1:
						entries.put("year_view_allday_events_minutes", 1440);
						break;
					case 2:
						entries.put("year_view_allday_events_minutes", 60);
						break;
					case 3:
						entries.put("year_view_allday_events_minutes", 120);
						break;
					case 4:
						entries.put("year_view_allday_events_minutes", 240);
						break;
					case 5:
						entries.put("year_view_allday_events_minutes", 480);
						break;
				}
			}
			// Two levels survive: 6 or fewer becomes 6, and more becomes 12. Import turns 12 into
			// 11 and keeps 6.
			if (entries.containsKey("year_view_color_levels")) {
				int yearViewColorLevels = (Integer) entries.get("year_view_color_levels");
				if (yearViewColorLevels <= 6) {
					entries.put("year_view_color_levels", 6);
				} else {
					entries.put("year_view_color_levels", 12);
				}
			}
			// The boolean travels as 1 or 0; import turns 1 back into true and any other integer
			// into false.
			if (entries.containsKey("year_view_color_based_on_event_length")) {
				boolean yearViewColorBasedOnEventLength = (Boolean) entries.get("year_view_color_based_on_event_length");
				if (yearViewColorBasedOnEventLength) {
					entries.put("year_view_color_based_on_event_length", 1);
				} else {
					entries.put("year_view_color_based_on_event_length", 0);
				}
			}
			// The local calendar id is replaced by a calendar description map (display name, plus
			// account name and type from API 14), so import can find the same calendar on another
			// device. If the lookup finds nothing or throws, the numeric id stays in the map.
			if (entries.containsKey("standard_calendar")) {
				Cursor cursor = null;
				try {
					int id = (Integer) entries.get("standard_calendar");
					Uri query;
					String[] projection, where; 
					// The pre-API-14 provider is queried for the display name only, so those
					// backups carry no account.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						query = Uri.parse("content://"+CalendarEntries.getCalendarContentProvider()+"/calendars");
						projection = new String[] {"displayName"};
						where = new String[] {String.valueOf(id)};
						cursor = context.getContentResolver().query(query, projection, "_id=?", where, null);
						
						if (cursor.moveToNext()) {
							entries.put("standard_calendar", exportData.newCalendar(cursor.getString(0)).getExportCalendar());
						}
					} else {
						query = CalendarContract.Calendars.CONTENT_URI;
						projection = new String[] {CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
						where = new String[] {String.valueOf(id)};
						cursor = context.getContentResolver().query(query, projection, CalendarContract.Calendars._ID+"=?", where, null);
						
						if (cursor.moveToNext()) {
							entries.put("standard_calendar", exportData.newCalendar(cursor.getString(0), cursor.getString(1), cursor.getString(2)).getExportCalendar());
						}
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            
	            // Closed after the try, so the cursor is released whether or not the query or the
	            // cast threw.
	            if (cursor != null) cursor.close();
			}
			// The single keyboard code is spread over two keys: 0 gives create_shows 1 and
			// edit_shows 1, 1 gives 1 and 2, and 2 gives 0 and 2. The original key stays in the
			// map as well.
			if (entries.containsKey("show_keyboard")) {
				int settings = (Integer) entries.get("show_keyboard");
				switch (settings) {
					case 0:
						entries.put("create_shows", 1);
						entries.put("edit_shows", 1);
						break;
					case 1:
						entries.put("create_shows", 1);
						entries.put("edit_shows", 2);
						break;
					case 2:
						entries.put("create_shows", 0);
						entries.put("edit_shows", 2);
						break;
				}
			}
			
			// Pro-only preference files: font sizes go in as their own backup entry, while
			// reminder settings are merged into the main map. savePreferences later routes the
			// reminder keys back to their own file.
			if (mProVersion) {
				// pro version settings
				key = "fontSizes_old";
				backup.put(key, context.getSharedPreferences("fontSizes", 0).getAll());

				// reminder settings are exported together with the main preferences
				entries.putAll(context.getSharedPreferences("reminderSettings", 0).getAll());

				// hold the value of the selected ringtone filter setting
				if (entries.containsKey("ringtone_filter")) {
					// Renamed so that on import savePreferences can write it back to the reminder
					// file under its real name, apart from other integer keys.
					entries.put("old_ringtone_filter", entries.get("ringtone_filter"));
					entries.remove("ringtone_filter");
				}

				// individual ringtones of the calendars
				key = "Ringtone";
				// A list of calendar maps, each carrying the ringtone set for that calendar.
				backup.put(key, exportIndRingtone());

				// calendars and task lists shown in the ongoing notification
				boolean showOngoing = false;
				// The ongoing-calendar entry is added only when that file has entries;
				// importOngoingCals handles a missing entry by returning an empty map.
				if (context.getSharedPreferences("ongoing_cals", 0).getAll().size() > 0) {
					showOngoing = true;
				}

				if (showOngoing) {
					key = "ongoing_cals";
					// Map from calendar or task-list description to "cal" or "task", built by
					// exportOngoingCals.
					backup.put(key, exportOngoingCals());
				}

				// The default template is not kept here, because the templates export flags the
				// default item itself.
				if (entries.containsKey("default_template")) {
					entries.remove("default_template");
				}
			}
			
			// ongoing preferences (always available)
			entries.putAll(context.getSharedPreferences("ongoing_notification_preferences", 0).getAll());

			// main preferences
			key = "Preferences";
			// Stored after all merges and conversions. Ongoing-notification keys are merged in for
			// every version and are sent back to their own file by savePreferences.
			backup.put(key, entries);

			// add recent time zones to settings export
			key = "recent_time_zones";
			// Recent time zones are copied unchanged.
			backup.put(key, context.getSharedPreferences("recent_time_zones", 0).getAll());
		}
		
		if (calSettings) {
			key = "CalSettings";
			// One map per current calendar with its selection, custom name, color and favourite
			// flag.
			backup.put(key, getCalendarSettings());
		}
		
		if (widgets) {
			// The "_old" key name is mapped back to the real preference file name by
			// savePreferences on import.
			key = "WidgetsSelections_old";
			backup.put(key, context.getSharedPreferences("WidgetsSelections", Context.MODE_PRIVATE).getAll());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Widget feature only available since ICE_CREAM_SANDWICH
				
				// save which widgets are active and their settings
				key = widgetBackupPrefs;
				// Widget settings per widget type rather than per widget id, built by
				// getWidgetPreferences.
				backup.put(key, getWidgetPreferences());
			}
			
		}
		
		if (templates) {
			key = "templates";
			// The activity is passed because TemplatesManager is created from it.
			backup.put(key, exportTemplates(activity));
		}
		
		if (history) {
			key = "history";
			// A pair of lists: title history at index 0 and location history at index 1.
			backup.put(key, exportHistory());
		}
		
		if (shortAnswers) {
			key = "shortAnswers";
			// A sorted set of the quick-response texts.
			backup.put(key, exportShortAnswers());
		}

		// Writes the map to the timestamped file; showResult decides whether a toast shows the
		// saved path.
		if (backup.size() > 0) {
			// only save file when backup is not empty
			saveToFile(backup, fileName, showResult);
		}
	}
	
	/**
	 * Handles the groups in a fixed order: preferences, calendar settings, widgets, history,
	 * templates, quick responses. Each chosen group's current data is cleared before the backup's
	 * data is written, so keys missing from the backup do not survive. Returns true once any
	 * chosen group was processed, whether or not the backup held data for it.
	 */
	private boolean importSettings(boolean preferences, boolean calSettings, boolean widgets,
			boolean templates, boolean history, boolean shortAnswers, Activity activity) {
		boolean changed = false;

		if (preferences) { // preferences from main preferences and sub preferences

			// Cleared first because savePreferences only adds or overwrites keys; without the
			// clear, local keys missing from the backup would remain.
			context.getSharedPreferences("Preferences", 0).edit().clear().commit();
			context.getSharedPreferences("recent_time_zones", 0).edit().clear().commit();

			// These four files are cleared because the main Preferences entry carries reminder and
			// ongoing-notification keys that savePreferences writes back into them.
			if (mProVersion) {
				context.getSharedPreferences("fontSizes", 0).edit().clear().commit();
				context.getSharedPreferences("ongoing_cals", 0).edit().clear().commit();
				context.getSharedPreferences("ongoing_notification_preferences", 0).edit().clear().commit();
				context.getSharedPreferences("reminderSettings", 0).edit().clear().commit();
				
				// With a null map, savePreferences reads the backup's "fontSizes_old" entry and
				// writes it to the "fontSizes" file.
				savePreferences("fontSizes_old", null, false);
				// A backup without ringtones passes null here.
				importIndRingtone((List<Map>) loadedEntries.get("Ringtone"));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// The imported map holds current calendar and task-list ids set to true,
					// matching the format of the ongoing_cals file.
					savePreferences("ongoing_cals", importOngoingCals(), false);
				}
			}

			// Written after the side files above are cleared, so the reminder and ongoing keys
			// routed out of this entry stay in place.
			savePreferences("Preferences", null, false);

			savePreferences("recent_time_zones", null, false);

			// Counted as imported even when the backup lacks the entry; savePreferences then
			// writes nothing.
			changed = true;
		}

		if (calSettings) {
			// Reads only the "CalSettings" entry and rewrites the selection, names, colors and
			// favourites.
			importCalendarSettings();

			changed = true;
		}

		// widget settings of the pro version are not imported into the free version
		boolean skipWidgets = false;
		// exportSettings always writes pro_settings as true, so the free build skips widget import
		// for backups made by this class.
		if (!mProVersion && loadedEntries.containsKey("pro_settings") && (Boolean)loadedEntries.get("pro_settings"))
			skipWidgets = true;
		
		if (!skipWidgets && widgets) {
			// clear old widget selections
			context.getSharedPreferences("WidgetsSelections", 0).edit().clear().commit();
			// Restores the raw "WidgetsSelections_old" entry into the "WidgetsSelections" file.
			savePreferences("WidgetsSelections_old", null, false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Widget feature only available since ICE_CREAM_SANDWICH

				// delete existing widget backups
				context.getSharedPreferences(widgetBackupPrefs, 0).edit().clear().commit();
				savePreferences(widgetBackupPrefs, null, false);

				if (mProVersion) {
					// widget calendar selections
					Map entries = (Map) loadedEntries.get(widgetBackupPrefs);
					
					// One pass per widget type. It pairs the backup key holding calendar
					// descriptions with the key getSetValue reads, for example
					// selectedCalswidgetMonth with selectedCals_MONTH.
					for (int i = 0; i < 3; i++) {
						String key1 = "";
						String key2 = "";
						switch (i) {
						case 0:
							key1 = "selectedCalswidgetMonth";
							key2 = "selectedCals_MONTH";
							break;
						case 1:
							key1 = "selectedCalswidgetAgenda";
							key2 = "selectedCals_AGENDA";
							break;
						case 2:
							key1 = "selectedCalswidgetDay";
							key2 = "selectedCals_DAY";
							break;
						}
						// entries is null when the backup has no widget map; that type is then
						// left without a calendar set.
						if (entries != null && entries.containsKey(key1)) {
							List<SettingsExportData.ExportCalendar> recentCalList = getExportCalData();
							List<SettingsExportData.ExportCalendar> backupCalList = exportData.getExportCalendarItems((List) entries.get(key1));
							Set<String> calList = new HashSet<String>();
							for (SettingsExportData.ExportCalendar recentCal : recentCalList) {
								for (SettingsExportData.ExportCalendar backupCal : backupCalList) {
									// Every pair is compared, so a backup calendar matching
									// several current calendars adds all their ids.
									if (recentCal.sameCalendar(backupCal)) {
										calList.add(recentCal.id);
									}
								}
							}
							// Committed per type; the set holds current local ids, not the ids
							// from the backup.
							context.getSharedPreferences(widgetBackupPrefs, 0).edit().putStringSet(key2, calList).commit();
						}
					}
				}
			}
			
			changed = true;
		}
		
		if (history) {
			// A backup without history passes null here.
			importHistory((List<List<Map>>) loadedEntries.get("history"));

			changed = true;
		}

		if (templates) {
			// A backup without templates passes null here.
			importTemplates((List<Map>) loadedEntries.get("templates"), activity);

			changed = true;
		}

		if (shortAnswers) {
			// The cast set is handed over as is; a backup without quick responses gives null.
			importShortAnswers((Set<String>) loadedEntries.get("shortAnswers"));
			changed = true;
		}
		
		return changed;
	}

	/**
	 * The general block covers the main preferences, recent time zones and font sizes, so any one
	 * of them is enough to show it.
	 */
	private boolean containsGeneralPreferences() {
		if (loadedEntries.containsKey("Preferences") || loadedEntries.containsKey("recent_time_zones") || loadedEntries.containsKey("fontSizes_old")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Besides "CalSettings", the separate keys calSelected, calNumberedFavorites, calColors and
	 * calNames also count as calendar data for showing the block.
	 */
	private boolean containsCalendarPreferences() {
		if (loadedEntries.containsKey("CalSettings") || loadedEntries.containsKey("calSelected") ||
				loadedEntries.containsKey("calNumberedFavorites") || loadedEntries.containsKey("calColors") || 
				loadedEntries.containsKey("calNames")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Either the raw widget selections or the per-type widget backup counts as widget data.
	 */
	private boolean containsWidgets() {
		if (loadedEntries.containsKey("WidgetsSelections_old") || loadedEntries.containsKey(widgetBackupPrefs)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Shown when the "templates" key exists, whatever its value.
	 */
	private boolean containsTemplatePreferences() {
		if (loadedEntries.containsKey("templates")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Shown when the "history" key exists, whatever its value.
	 */
	private boolean containsHistoryPreferences() {
		if (loadedEntries.containsKey("history")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Shown when the "shortAnswers" key exists, whatever its value.
	 */
	private boolean containsShortAnswersPreferences() {
		if (loadedEntries.containsKey("shortAnswers")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each entry of the individual ringtone file maps a calendar id to a ringtone string. Every
	 * entry is turned into that calendar's description map with the ringtone attached; ids that no
	 * longer match a calendar are dropped.
	 */
	private List<Map> exportIndRingtone() {
	    List<Map> ringtone = new ArrayList<>();

	    SharedPreferences sp = context.getSharedPreferences("individualRingtones", 0);
	    Map<String, ?> entries = sp.getAll();

	    List<SettingsExportData.ExportCalendar> exportCal;
	    for(final Map.Entry<String, ?> entry : entries.entrySet()) {
	        // Entries with a null value are skipped.
	        if (entries.get(entry.getKey()) != null) {
	            // With one id passed, getExportCalData filters by that id and leaves the id field
	            // of the result unset, which the export map does not need.
	            exportCal = getExportCalData(entry.getKey());

	            // Only the first match is used; an empty list means the calendar is gone.
	            if (exportCal.size() != 0) {
	                exportCal.get(0).setRingtone((String) entries.get(entry.getKey()));
	                ringtone.add(exportCal.get(0).getExportCalendar());
	            }
	        }
	    }
	    return ringtone;
	}
	
	/**
	 * Replaces every per-calendar ringtone with the backup's, matched to current calendars by name
	 * and account. A ringtone is kept only if RingtoneManager can resolve its URI on this device.
	 */
	private void importIndRingtone(List<Map> ringtone) {
		List<SettingsExportData.ExportCalendar> loadedCal;
		List<SettingsExportData.ExportCalendar> recentCal;

	    SharedPreferences sp = context.getSharedPreferences("individualRingtones", 0);
        SharedPreferences.Editor editor = sp.edit();

        // delete all individual ringtone settings from calendar app
        editor.clear();

        // With no ids passed, every current calendar comes back with its local id set, which is
        // used as the preference key.
        recentCal = getExportCalData();
        // Turns the backup's list of maps into calendar objects holding name, account and
        // ringtone.
        loadedCal = exportData.getExportCalendarItems(ringtone);

        for (SettingsExportData.ExportCalendar loadedCalendar : loadedCal) {
            for (SettingsExportData.ExportCalendar recentCalendar : recentCal) {
                if (loadedCalendar.sameCalendar(recentCalendar)) {
                	// Calendars without a ringtone in the backup, or whose ringtone cannot be
                	// opened here, get no entry, because the file was cleared.
                	if (loadedCalendar.hasRingtone() &&
                			RingtoneManager.getRingtone(context, Uri.parse(loadedCalendar.getRingtone())) != null) {
                		editor.putString(recentCalendar.id, loadedCalendar.getRingtone());
                	}
                }
            }
        }

        // One commit applies the clear and all puts together; Editor.clear takes effect before the
        // puts, whatever order they were called in.
        editor.commit();
	}
	
	/**
	 * Starts from the existing widget backup file, then adds settings only for widget types it
	 * lacks. For each such type, the preference keys of the placed widget with the highest id are
	 * copied with the id suffix replaced by the type name. The pro build also adds the calendars
	 * selected for each type. Any exception returns whatever has been collected so far.
	 */
	private HashMap<String, ?> getWidgetPreferences() {
		HashMap<String, Object> list = new HashMap<>();
		try {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

			// The three widget providers whose placed instances are collected.
			Class<?>[] widgetClasses = {
					MonthWidgetProvider.class,
					AgendaWidgetProvider.class,
					DayWidgetProvider.class
			};
			// Ids of every placed widget of the three providers, in one list.
			List<Integer> indexedWidgetIDs = new ArrayList<>();
			for (Class<?> widgetClass : widgetClasses) {
				for (int id : widgetManager.getAppWidgetIds(
						new ComponentName(context, widgetClass))) {
					indexedWidgetIDs.add(id);
				}
			}

			// flags indicating that the settings of a widget type are already taken
			boolean foundMonth = false, foundAgenda = false, foundDay = false;
			// id of the widget whose settings are exported for each widget type
			String monthID = "-", agendaID = "-", dayID = "-";
			// length of each of the above IDs
			int idStringLengthM = 0, idStringLengthA = 0, idStringLengthD = 0;
			
			// widget types contained in an existing widget backup keep their backed up settings
			SharedPreferences sp = context.getSharedPreferences(widgetBackupPrefs, Context.MODE_PRIVATE);
			String key;
			// A type already present in the backup is marked found, so its settings are kept and
			// not replaced by those of a live widget.
			if (sp.getAll().size() > 0) {
				list.putAll(sp.getAll());
				
				foundMonth = list.containsKey("widgetMonth");
				foundAgenda = list.containsKey("widgetAgenda");
				foundDay = list.containsKey("widgetDay");
			}

			// for each remaining widget type the widget with the highest id is used
			Collections.sort(indexedWidgetIDs);

			// Walking the sorted ids from the end means the first widget found for a type is the
			// one with the highest id.
			for (int i = indexedWidgetIDs.size()-1; i >= 0; i--) {
				AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(indexedWidgetIDs.get(i));
				// The widget type is recognised by comparing the provider label with the localized
				// widget label strings.
				if (appWidgetInfo.label.equals(context.getString(R.string.holo_widget_label_month))) {
					if (!foundMonth) {
						monthID = String.valueOf(indexedWidgetIDs.get(i));
						// The id length is kept so the suffix can be cut off the preference keys
						// below.
						idStringLengthM = monthID.length();
						foundMonth = true;
					}
				} else if (appWidgetInfo.label.equals(context.getString(R.string.holo_widget_label_agenda))) {
					if (!foundAgenda) {
						agendaID = String.valueOf(indexedWidgetIDs.get(i));
						idStringLengthA = agendaID.length();
						foundAgenda = true;
					}
				} else if (appWidgetInfo.label.equals(context.getString(R.string.holo_widget_label_day))) {
					if (!foundDay) {
						dayID = String.valueOf(indexedWidgetIDs.get(i));
						idStringLengthD = dayID.length();
						foundDay = true;
					}
				}
			}
			
			// copy the widget preferences, replacing the widget id suffix by the widget type
			Map<String, ?> entries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
			// Any default-preference key ending with a chosen id is taken as that widget's
			// setting. For example, with monthID "42", a key "bgColor42" is stored as
			// "bgColor_MONTH". Month is tested first, then agenda, then day.
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				key = entry.getKey();
				if (key.endsWith(monthID)) {
					list.put(key.substring(0, key.length()-idStringLengthM)+"_MONTH", entry.getValue());
				} else if (key.endsWith(agendaID)) {
					list.put(key.substring(0, key.length()-idStringLengthA)+"_AGENDA", entry.getValue());
				} else if (key.endsWith(dayID)) {
					list.put(key.substring(0, key.length()-idStringLengthD)+"_DAY", entry.getValue());
				}
			}
			
			// mark the widget types which were found
			if (!monthID.equals("-")) list.put("widgetMonth", true);
			// Together with the month flag above, marks the types whose live widget was found in
			// this pass; types kept from an earlier backup already carry their flag.
			if (!agendaID.equals("-")) list.put("widgetAgenda", true);
			if (!dayID.equals("-")) list.put("widgetDay", true);
			
			// if pro version: also add the calendars selected for each widget type
			if (mProVersion) {
				// For each type, the backup key name that importSettings reads the calendar list
				// from.
				String key1 = "";
				WidgetPreviewUpdater.WidgetType wType;
				// One pass per widget type; each reads the stored id set through getSetValue and
				// converts it into calendar descriptions.
				for (int i = 0; i < 3; i++) {
					switch (i) {
					case 0:
						wType = WidgetPreviewUpdater.WidgetType.MONTH;
						key1 = "selectedCalswidgetMonth";
						break;
					case 1:
						wType = WidgetPreviewUpdater.WidgetType.AGENDA;
						key1 = "selectedCalswidgetAgenda";
						break;
					case 2:
						wType = WidgetPreviewUpdater.WidgetType.DAY;
						key1 = "selectedCalswidgetDay";
						break;
					default:
						wType = WidgetPreviewUpdater.WidgetType.AGENDA;
						key1 = "";
						break;
					}
					// Reads selectedCals_MONTH, _AGENDA or _DAY from the widget backup file; an
					// empty default skips types without a selection.
					Set<String> prevSelCal = getSetValue(context, wType, "selectedCals", new HashSet<String>());
					if (prevSelCal.size() > 0) {
						String[] ids = toStringArray(prevSelCal);
						// Looks up only these ids; calendars that no longer exist do not appear in
						// the result.
						List<SettingsExportData.ExportCalendar> exportCals = getExportCalData(ids);
						// transfer to export-data, and put to backup
						List<Map> rList = new ArrayList<>();
						for (SettingsExportData.ExportCalendar cal : exportCals) {
							rList.add(cal.getExportCalendar());
						}
						// Stored as a list of maps so the import can match by name and account
						// instead of by local id.
						list.put(key1, rList);
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged, and the partly filled map is still returned and exported.
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Copies the set into an array in the set's iteration order, for the varargs id lookup.
	 */
	private String[] toStringArray(Set<String> ids) {
		String[] results = new String[ids.size()];
		int pos = 0;
		for (String item : ids) {
			results[pos] = item;
			pos++;
		}
		return results;
	}
	
	/**
	 * With no ids, returns every calendar and fills in its local id. With ids, it builds a
	 * parameterised IN filter and leaves the id unset. For example, three ids give "_id IN (?, ?,
	 * ?)" with the ids as arguments. Returns an empty or partial list if the query fails.
	 */
	private List<SettingsExportData.ExportCalendar> getExportCalData(String... calIds) {
		List<SettingsExportData.ExportCalendar> exportCalendar = new ArrayList<>();
		
		Cursor cur = null;
        String[] nameProjection;
        // Left null when querying all calendars, so the provider applies no filter.
        String selection = null;
        String[] args = null;
        // calendar ids are only read when all calendars are queried
        boolean allCalendars = calIds == null || calIds.length == 0;
        
        try {
	        // The placeholders are joined with ", " and the last one closes the parenthesis, so
	        // one id gives "_id IN (?)".
	        if (!allCalendars) {
	        	int i = 0;
	        	args = new String[calIds.length];
	        	
	        	selection = CalendarContract.Calendars._ID + " IN (";
		    	for (String id : calIds) {
		    		if (i < calIds.length-1) {
		    			selection += "?, ";
		    		} else {
		    			selection += "?)";
		    		}
		    		args[i] = id;
		    		i++;
		    	}
	        }
	    	
	    	// Before API 14 only the display name is read, so those calendar objects carry no
	    	// account.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            String contentProviderId = "content://"+CalendarEntries.getCalendarContentProvider();
	            Uri calendars = Uri.parse(contentProviderId+"/calendars");
	            nameProjection = new String[] {"displayName", "_id"};
				cur = context.getContentResolver().query(calendars, nameProjection, selection, args, null);
	            while (cur.moveToNext()) {
                	SettingsExportData.ExportCalendar exported = exportData.newCalendar(cur.getString(0));
                	if (allCalendars) {
                		exported.id = cur.getString(1);
                	}
                	exportCalendar.add(exported);
                }
	        } else {
        		// From API 14 the account name and type are read as well, which sameCalendar can
        		// use when matching on import.
        		nameProjection = new String[] {CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        				CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
        				CalendarContract.Calendars._ID};
        		
        		cur = context.getContentResolver().query(
        				CalendarContract.Calendars.CONTENT_URI, nameProjection, selection, args, null);  
        		
        		while (cur.moveToNext()) {
                	SettingsExportData.ExportCalendar exported = exportData.newCalendar(
                			cur.getString(0), cur.getString(1), cur.getString(2));
                	if (allCalendars) {
                		exported.id = cur.getString(3);
                	}
                	exportCalendar.add(exported);
                }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Closed after the try, so the cursor is released even if reading the rows threw.
        if (cur != null) cur.close();
        
        return exportCalendar;
	}
	
	/**
	 * Builds a map from description to kind. Keys of the ongoing_cals file that parse as integers
	 * are treated as calendar ids and become calendar descriptions marked "cal". All other keys
	 * are treated as task-list ids and become descriptions marked "task", made of the list title,
	 * its owner account's title and the account type as text.
	 */
	private Map<Map, String> exportOngoingCals() {
		Map<Map, String> result = new HashMap<>();
		List<String> calIDs = new ArrayList<>();
		List<String> taskIDs = new ArrayList<>();

		try {
			SharedPreferences sp = context.getSharedPreferences("ongoing_cals", 0);
	        Map<String, ?> entries = sp.getAll();
	
	        // numeric keys are calendar ids, all others are task list ids
	        for(final Map.Entry<String, ?> entry : entries.entrySet()) {
	            try {
	            	// Parsed only to sort the key; a NumberFormatException moves it to the
	            	// task-list ids.
	            	Integer.parseInt(entry.getKey());
	
	                calIDs.add(entry.getKey());
	            } catch (NumberFormatException ex) {
	                taskIDs.add(entry.getKey());
	            }
	        }

	        // get calendars from IDs
        	int i = 0;
        	String[] args = new String[calIDs.size()];
        	for (String id : calIDs) {
        		args[i] = id;
        		i++;
        	}
        	// Guarded because getExportCalData with no ids would return every calendar instead of
        	// none.
        	List<SettingsExportData.ExportCalendar> exportCalendar = args.length > 0 ? getExportCalData(args) : new ArrayList<SettingsExportData.ExportCalendar>();
        	for (SettingsExportData.ExportCalendar exported : exportCalendar) {
        		result.put(exported.getExportCalendar(), "cal");
        	}
	
	        // get tasklists from IDs
	        if (taskIDs.size() > 0) {
	            // Task lists and accounts come from ContentProviderUtil; a list is kept only if
	            // its owner id matches an account.
	            ArrayList<TaskList> aTasklists = ContentProviderUtil.getTasklists(context);
	            Account[] aAccounts = ContentProviderUtil.getAccounts(context);
	
	            for (String taskId : taskIDs) {
	                for (TaskList aTasklist: aTasklists) {
	                    if (aTasklist.getId().equals(taskId)) {
	                        for (int k = 0; k < aAccounts.length; k++) {
	                            if (aAccounts[k].getId().equals(aTasklist.getOwner())) {
	                                // The description maps serve as map keys, so two lists with
	                                // the same title, account and type share one entry.
	                                result.put(exportData.newCalendar(aTasklist.getTitle(), aAccounts[k].getTitle(),
	                                		String.valueOf(aAccounts[k].getType())).getExportCalendar(), "task");
	                            }
	                        }
	                    }
	                }
	            }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return result;
	}
	
	/**
	 * Turns the backup's description-to-kind map into current ids mapped to true, the format
	 * savePreferences writes into ongoing_cals. Calendars are resolved with one provider query;
	 * task lists are matched by title, owner account and account type. Returns an empty map when
	 * the backup has no ongoing entry.
	 */
	private Map<String, Boolean> importOngoingCals() {
		Map<String, Boolean> result = new HashMap<>();
		
		if (loadedEntries.containsKey("ongoing_cals") && loadedEntries.get("ongoing_cals") != null) {
			List<SettingsExportData.ExportCalendar> calendarIDs = new ArrayList<>();
			List<SettingsExportData.ExportCalendar> taskIDs = new ArrayList<>();

			Map<Map, String> backup = (Map<Map, String>) loadedEntries.get("ongoing_cals");
	    	
			// divide each entry to calendars and tasks to be tested
	    	for (Map.Entry<Map, String> entry : backup.entrySet()) {
	    		// Each key is a description map; its value "cal" marks a calendar, and any other
	    		// value a task list.
	    		SettingsExportData.ExportCalendar calendar = exportData.getExportCalendar(entry.getKey());
	    		if (entry.getValue().equals("cal")) {
	    			calendarIDs.add(calendar);
	    		} else {
	    			taskIDs.add(calendar);
	    		}
	    	}
	    	
	    	if (calendarIDs.size() > 0) {
		        Uri calendars;
		        String[] idProjection;
		        Cursor cur = null;
		        String sel = "";
	        	String key;

	        	List<String> selAdd = new ArrayList<>();
	    		int a;
	    		// Builds one OR-ed selection over all calendars. For example, a calendar with an
	    		// account followed by one without gives "(calendar_displayName=? AND
	    		// account_name=? AND account_type=?) OR (calendar_displayName=?)" with four
	    		// arguments.
	    		for (int i = 0; i < calendarIDs.size(); i++) {
	    			if (calendarIDs.get(i).hasAccount()) {
	    				if (i == 0) sel += "(calendar_displayName=? AND account_name=? AND account_type=?)";
	    				else sel += " OR (calendar_displayName=? AND account_name=? AND account_type=?)";
	    				selAdd.add(calendarIDs.get(i).getName());
	    				selAdd.add(calendarIDs.get(i).getAccount());
	    				selAdd.add(calendarIDs.get(i).getAccountType());
	    			} else {
	    				if (i == 0) sel += "(calendar_displayName=?)";
	    				else sel += " OR (calendar_displayName=?)";
	    				selAdd.add(calendarIDs.get(i).getName());
	    			}
	    		}
	
	    		// The argument list is copied to an array in the same order as the placeholders.
	    		String[] selas = new String[selAdd.size()];
	    		a = 0;
	    		for (String thing : selAdd) {
	    			selas[a] = thing;
	    			a++;
	    		}
	            
	            try {
	        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                    calendars = Uri.parse("content://"+CalendarEntries.getCalendarContentProvider()+"/calendars");
	                    idProjection = new String[] {"_id"};
	    				cur = context.getContentResolver().query(calendars, idProjection, sel, selas, null);
	                } else {
	                    calendars = CalendarContract.Calendars.CONTENT_URI;  

	                    idProjection = new String[] {CalendarContract.Calendars._ID};
                		
	                    cur = context.getContentResolver().query(calendars, idProjection, sel, selas, null);  
	                }
	                // Every row matching any of the conditions is enabled, so two calendars
	                // sharing a name all match a name-only entry.
	                while (cur.moveToNext()) {
		    			key = cur.getString(0);
		    			result.put(key, true);
		    		}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            
	            // Closed after the try, so the cursor is released even if the query threw.
	            if (cur != null) cur.close();
	    	}
	    	
	    	if (taskIDs.size() > 0) {
	    		ArrayList<TaskList> aTasklists = ContentProviderUtil.getTasklists(context);
	            Account[] aAccounts = ContentProviderUtil.getAccounts(context);

	    		for (SettingsExportData.ExportCalendar exported : taskIDs) {
	    			for (TaskList aTasklist: aTasklists) {
	    				if (aTasklist.getTitle().equals(exported.getName())) {
	    					for (int i = 0; i < aAccounts.length; i++) {
	    						// A task list must match title, owner account, account title and
	    						// account type, so task entries without an account never match.
	    						if (exported.hasAccount() && aAccounts[i].getId().equals(aTasklist.getOwner()) && aAccounts[i].getTitle().equals(exported.getAccount()) && String.valueOf(aAccounts[i].getType()).equals(exported.getAccountType())) {
	    							result.put(aTasklist.getId(), true);
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
		}
		
		return result;
	}
	
	/**
	 * Returns two lists in a fixed order, title history at index 0 and location history at index
	 * 1, each item built from the first four columns of its table. importHistory relies on that
	 * order through getHistoryItems.
	 */
	public List<List<Map>> exportHistory() {
		List<List<Map>> list = new ArrayList<>();
		list.add(new ArrayList<Map>());
		list.add(new ArrayList<Map>());
		
		HistoryManager man = new HistoryManager(context);
		// Each initDB is paired with the closeDB below, which also runs after an exception in the
		// try.
		man.initDB();
		
		try {
			Cursor c = man.getAllHistoryItems("history_title", 1, null);
			
			while (c.moveToNext()) {
				SettingsExportData.ExportHistoryItem ehi = exportData.newHistoryItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
				list.get(0).add(ehi.getExportHistoryItem());
			}
			// Closed before the cursor variable is reused for the location query.
			if (c != null) c.close();
			
			c = man.getAllHistoryItems("history_location", 1, null);
			
			while (c.moveToNext()) {
				SettingsExportData.ExportHistoryItem ehi = exportData.newHistoryItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
				list.get(1).add(ehi.getExportHistoryItem());
			}
			if (c != null) c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached even when reading failed, so the database is closed; the lists may then be
		// partly filled.
		man.closeDB();
		
		return list;
	}
	/**
	 * Both history tables are emptied before the backup items are inserted, so the restore
	 * replaces the history instead of adding to it.
	 */
	private void importHistory(List<List<Map>> entries) {
		List<SettingsExportData.ExportHistoryItem>[] history = exportData.getHistoryItems(entries);
		
		//write history items to database
		HistoryManager man = new HistoryManager(context);
		man.initDB();

		//delete all previous items
		man.clearAll("history_title");
		man.clearAll("history_location");
		
		man.insertBackup(history);
		man.closeDB();
	}

	/**
	 * Converts every stored template into an export item. Start and end times stored as HHMM
	 * numbers become minutes; whole days and the time span are merged into one duration in
	 * minutes. A linked contact is cut out of the description and exported as separate fields.
	 * Calendars stored as "name##owner" are resolved into account name and type.
	 */
	public List<Map> exportTemplates(Activity activity) {
		List<SettingsExportData.ExportTemplateItem> list = new ArrayList<>();

		TemplatesManager templateMan;
		templateMan = new TemplatesManager(activity);
		templateMan.initDB();
		
		// Id of the default template; -1 means none is set, and the matching item is flagged
		// below.
		int id = settings.getDefaultTemplate();
		
		// now export data
		Cursor c = templateMan.getAllTemplateItems(-1);
		// A null cursor exports an empty list.
		if (c != null) {
			// calendar of each template as "name##owner account"
			String list1[] = new String[c.getCount()];
			
			try {
				long contactId = -1;
                int i = 0;
                int descIndex;
                while (c.moveToNext()) {
                    // Kept in a parallel array so the second pass can attach the resolved calendar
                    // to the item at the same index.
                    list1[i] = c.getString(c.getColumnIndex("calendar_name_and_account"));
                    // Whole days are turned into minutes first, for example 1 day gives 1440.
                    long duration = c.getInt(c.getColumnIndex("duration_days")) * 24 * 60;
                    
                    String time;
                    if (c.getInt(c.getColumnIndex("all_day")) == 1) {
                        time = "allday";
                    } else {
                        int temp = c.getInt(c.getColumnIndex("start_time"));
                        // HHMM becomes minutes since midnight, so 930 gives 570. With an end of
                        // 1045 (645) and 1 day, the duration is 1440 + 75 = 1515. An earlier end
                        // such as 800 (480) gives 1440 - 90 = 1350.
                        temp = temp % 100 + temp / 100 * 60;
                        time = Integer.toString(temp);
                        long temp2 = c.getInt(c.getColumnIndex("end_time"));
                        temp2 = temp2 % 100 + temp2 / 100 * 60;
                        if (temp2 > temp) {
                            duration += temp2 - temp;
                        } else {
                            duration -= temp - temp2;
                        }
                    }

                    // read the id of a linked contact from the description
                    String desc = c.getString(c.getColumnIndex("description"));
                    // The link has the form "<linked message> <name> [ID n]", as written by
                    // importTemplates. The number after "[ID" is parsed, so "[ID 42]" gives 42.
                    // Any parse failure or missing part leaves -1.
                    if (desc != null) {
                        descIndex = desc.indexOf(context.getString(R.string.linked_to_message));
                        if (descIndex != -1) {
                            try {
                                String idPart = desc.substring(descIndex);
                                idPart = idPart.substring(idPart.indexOf("[ID"));
                                contactId = Long.parseLong(idPart.substring(3, idPart.indexOf("]")).trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                                contactId = -1;
                            }
                        } else {
                            contactId = -1;
                        }
                    } else {
                        contactId = -1;
                    }

                    // remove the link from the description, the contact is exported separately
                    String[] linkedContact = null;
                    if (contactId != -1) {
                        // An array of name, email, phone and postal address, each null where the
                        // contact has none.
                        linkedContact = getLinkedContactFromContactId(contactId);
                        // The description keeps the text before the link message plus anything
                        // after the closing bracket, so "notes <msg> X [ID 42] more" becomes
                        // "notes  more".
                        desc = c.getString(c.getColumnIndex("description")).substring(0, c.getString(c.getColumnIndex("description")).indexOf(context.getString(R.string.linked_to_message)));
                        String link = c.getString(c.getColumnIndex("description")).substring(c.getString(c.getColumnIndex("description")).indexOf(context.getString(R.string.linked_to_message)));
                        String end = "";
                        if (link.indexOf("]")+1 < link.length()) {
                            end = link.substring(link.indexOf("]")+1, link.length());
                        }
                        desc = desc + end;
                    }

                    SettingsExportData.ExportTemplateItem eti = exportData.newTemplateItem(
                    		c.getString(c.getColumnIndex("template_name")),
                    		null, "",
	                        c.getString(c.getColumnIndex("title")),
	                        time,
	                        c.getString(c.getColumnIndex("location")),
	                        desc,
	                        c.getString(c.getColumnIndex("rrule")),
	                        c.getString(c.getColumnIndex("reminder")),
	                        c.getString(c.getColumnIndex("guests")),
	                        -1,
	                        (int) duration,
	                        c.getInt(c.getColumnIndex("show_me_as")),
	                        c.getInt(c.getColumnIndex("privacy")),
	                        linkedContact);
                    // The raw all-day flag, HHMM start and end, and day count are stored next to
                    // the converted time and duration.
                    eti.setOldValues(c.getInt(c.getColumnIndex("all_day")),
    						c.getInt(c.getColumnIndex("start_time")),
    						c.getInt(c.getColumnIndex("end_time")),
    						c.getInt(c.getColumnIndex("duration_days")));
                    
                    // Only the template whose row id equals the default id is flagged.
                    if (id != -1) {
                		if (c.getInt(c.getColumnIndex("_id")) == id) {
                			eti.setDefault();
                		}
                	}
                	list.add(eti);

                	i++;
                }
				c.close();

				// look up account name and type of each template calendar
				for (i = 0; i < list1.length; i++) {
					// Entries have the form "display name##owner account"; an entry without "##"
					// gets no calendar.
					String entry = list1[i];
					if (entry != null && entry.length() > 0) {
						String[] cal_acc = entry.split("##");
						String accName = cal_acc[0];
						if (cal_acc.length > 1) { 
							String ownerAccount = cal_acc[1];
							// Authority for the older calendar provider, chosen by API level.
							String provider = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "calendar" : "com.android.calendar";
							ContentResolver cr = context.getContentResolver();
							String[] where = new String[] {accName, ownerAccount};
							Cursor c2 = null;
							try {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								    // Before API 14 the query only checks that a calendar with
								    // this name and owner exists, so the result holds the name
								    // only.
								    c2 = cr.query(Uri.parse("content://" + provider + "/calendars"), new String[0],
								    		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=? AND "+CalendarContract.Calendars.OWNER_ACCOUNT+"=?", where, null);
									if (c2.moveToNext()) {
										SettingsExportData.ExportCalendar calendar = exportData.newCalendar(accName);
										list.get(i).setCalendar(calendar);
									}
								} else {
									String[] projection = new String[] {CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
								    c2 = cr.query(CalendarContract.Calendars.CONTENT_URI, projection,
								    		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=? AND "+CalendarContract.Calendars.OWNER_ACCOUNT+"=?", where, null);
									// From API 14 the first matching calendar supplies account
									// name and type for the item at the same index.
									if (c2.moveToNext()) {
										SettingsExportData.ExportCalendar calendar = exportData.newCalendar(accName, c2.getString(0), c2.getString(1));
										list.get(i).setCalendar(calendar);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Closed outside the try, so the cursor is released even if the query
							// threw.
							if (c2 != null) c2.close();
						}
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
            }
		}

		// Closed even when the cursor was null or reading failed; the items collected so far are
		// still returned.
		templateMan.closeDB();

		// Each item is turned into a plain map for the serialized backup.
		List<Map> result = new ArrayList<>();
		for (SettingsExportData.ExportTemplateItem ti : list) {
			result.add(ti.getExportTemplate());
		}
		
		return result;
	}
	
	/**
	 * Returns four fields, index 0 name, 1 email, 2 phone, 3 postal address, each from the first
	 * matching row. A field stays null when the contact has no such data, and all stay null if the
	 * contact is not found or a query throws.
	 */
	public String[] getLinkedContactFromContactId(long contactId) {
        Cursor phones, emails, postals;
        String[] linkedContact = new String[4];
        
        try {
            ContentResolver cr = context.getContentResolver();
            
            // The numeric id is concatenated into the selection, not passed as an argument.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, 
                    new String[] {ContactsContract.Contacts.DISPLAY_NAME}, 
                    ContactsContract.Contacts._ID + " = " + contactId, null, null); 
            if (cur.moveToFirst()) {
        		// name
            	linkedContact[0] = cur.getString(0);
        		
        		// email address
        		emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
        				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
	            // Only the first email is exported, and likewise only the first phone and address
	            // below.
	            if (emails.moveToFirst()) {
	            	linkedContact[1] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
	            }
	            emails.close();
	            
	            // telephone number
	            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
	            if (phones.moveToFirst()) {
	            	linkedContact[2] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            }
	            phones.close();

	            // address
	            postals = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, 
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId, null, null);
	            if (postals.moveToFirst()) {
	            	linkedContact[3] = postals.getString(postals.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
	            }
	            postals.close();
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedContact;
	}
	/**
	 * Finds a contact by narrowing: first by display name, then by email, phone and address, each
	 * limited to the ids found in the step before. Example: the name matches ids 5 and 9 and the
	 * email matches only 9, so 9 is returned. Returns -1 as soon as a searched field matches
	 * nothing; null fields are skipped.
	 */
	private long getContactIdFromLinkedContact(String[] linkedContact) {
        Cursor cur;
        Uri uri;
        String[] projection;
        String WHERE = "";
        String cId = "-1";

        // the contact is searched by its name, then the matches are narrowed down by email, phone number and address
        try {
	        // The loop index doubles as the field index of the linked contact array.
	        for (int i = 0; i < 4; i++) {
	            boolean go = false;
	            if (linkedContact[i] != null) {
		            switch (i) {
		            case 0:
		            	uri = ContactsContract.Contacts.CONTENT_URI;
		            	projection = new String[] {ContactsContract.Contacts._ID};
		            	WHERE = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
		            	go = true;
		            	break;
		            case 1:
		            	uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		            	projection = new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID};
		                // WHERE still holds the " IN (...)" list from the previous step, so this
		                // builds "contact_id IN (5,9) AND data1=?".
		                WHERE = ContactsContract.CommonDataKinds.Email.CONTACT_ID + WHERE + " AND " + 
		                		ContactsContract.CommonDataKinds.Email.DATA1+"=?";
		                go = true;
		            	break;
		            case 2:
		            	uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		            	projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
		                WHERE = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + WHERE + " AND " + 
		                		ContactsContract.CommonDataKinds.Phone.DATA1+"=?";
		                go = true;
		            	break;
		            case 3:
		            	uri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		            	projection = new String[] {ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID};
		                WHERE = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + WHERE + " AND " + 
		                		ContactsContract.CommonDataKinds.StructuredPostal.DATA1 + "= ?";
		                go = true;
		                break;
		            default:
		            	go = false;
		            	uri = null;
		            	projection = null;
		                break;
		            }
		
		            if (go) {
		                cur = context.getContentResolver().query(uri, projection, WHERE, new String[] {linkedContact[i]}, null);
		                
		                // Counted before iterating, so an empty result can end the search after
		                // the cursor is closed.
		                int foundContacts = cur.getCount();
		                
		                // restrict the next lookup to the contacts found so far
		                WHERE = " IN (";
		                // Rebuilds the id list from this step's rows, which limits the next
		                // field's query.
		                while (cur.moveToNext()) {
		                    cId = cur.getString(0);
		
		                    // The last row closes the list; the others add a comma.
		                    if (cur.isLast()) {
		                    	WHERE += cId;
		                    	WHERE += ")";
		                    } else {
		                    	WHERE += cId+",";
		                    }
		                }
		                cur.close();
		                
		                // Any searched field with no match means the contact cannot be identified.
		                if (foundContacts <= 0) return -1;
	            	}
	            }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // The id read last wins, so with several matches after the final step the last row's id is
        // returned; if no query ran, the initial "-1" gives -1.
        return Long.parseLong(cId);
	}
	
	/**
	 * Replaces all templates with the backup's. Each calendar is resolved to the "name##owner
	 * account" string that exportTemplates splits. A linked contact is looked up and written back
	 * into the description in the same "[ID n]" format. The item flagged as default becomes the
	 * default template under its new row id.
	 */
	private void importTemplates(List<Map> entries, Activity activity) {
		TemplatesManager templateMan;
		templateMan = new TemplatesManager(activity);
		templateMan.initDB();
		//delete all previous items
		templateMan.clearAll();
		
		List<SettingsExportData.ExportTemplateItem> list = exportData.getTemplateItems(entries);
		try {
			String[] projection, where;
			String selection;
			
			long templateId;
			String calendarDisplayName;
			for (SettingsExportData.ExportTemplateItem tempItem : list) {
				SettingsExportData.ExportCalendar calendar = tempItem.getCalendar();
				// Stays empty when the calendar is missing or cannot be found, so the template is
				// stored without a calendar.
				calendarDisplayName = "";
				
				if (calendar != null) {
					String provider = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "calendar" : "com.android.calendar";
					ContentResolver cr = context.getContentResolver();
					Cursor c2 = null;
					
					// Account name and type narrow the match only from API 14 and when the backup
					// has them; otherwise the display name alone decides.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && calendar.hasAccount()) {
						selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_TYPE+"=?";
						where = new String[] {calendar.getName(), calendar.getAccount(), calendar.getAccountType()};
					} else {
						selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=?";
						where = new String[] {calendar.getName()};
					}
					projection = new String[] {CalendarContract.Calendars.OWNER_ACCOUNT};
					
					// get calendar name and owner account
					try {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							c2 = cr.query(Uri.parse("content://" + provider + "/calendars"), projection, selection, where, null);
						} else {
							c2 = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, where, null);
						}
						// The first match supplies the owner account; a null owner leaves the
						// template without a calendar.
						if (c2.moveToNext() && !c2.isNull(0)) {
							calendarDisplayName = calendar.getName() + "##" + c2.getString(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (c2 != null) c2.close();
				}

	    	    // check for available contact and update description
	    	    String desc = tempItem.getDescription();
			    String[] linkedContact = tempItem.getLinkedContact();
			    if (linkedContact != null) {
			    	// Can be -1 when no current contact matches the saved fields; that number is
			    	// written into the description as is.
			    	long contactId = getContactIdFromLinkedContact(linkedContact);
			    	
			    	// A non-empty description is trimmed and the link starts on a new line.
			    	if (desc.length() > 0) desc = desc.trim() + "\n";
			    	desc += context.getString(R.string.linked_to_message) + " " + linkedContact[0] + " [ID "+contactId+"]";
			    }
			    
			    String name = tempItem.getName();
			    String eventTitle = tempItem.getEventTitle();
			    int startTimeTemp = tempItem.getStartTime();
			    int endTimeTemp = tempItem.getEndTime();
			    int duration = tempItem.getDurationDays();
			    int allDayTemp = tempItem.getAllDay();
			    String location = tempItem.getLocation();
			    String reminders = tempItem.getReminder();
			    String guests = tempItem.getGuests();
			    int showMeAsTemp = tempItem.getShowMeAs();
			    int privateTemp = tempItem.getPrivacy();
			    String rRule = tempItem.getRrule();
			    templateId = templateMan.insertTemplate(-1,
	    	            name,
	    	            calendarDisplayName,
	    	            eventTitle,
	    	            startTimeTemp,
	    	            endTimeTemp,
	    	            duration,
	    	            allDayTemp,
	    	            location,
	    	            desc,
	    	            reminders,
	    	            guests,
	    	            showMeAsTemp,
	    	            privateTemp,
	    	            rRule,
	    	            false);			    
			    
			    // The default setting takes the new row id, since old ids do not carry over after
			    // clearAll.
			    if (tempItem.isDefault()) {
			    	settings.setDefaultTemplate((int) templateId);
			    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		templateMan.closeDB();
	}

	/**
	 * Exports every current calendar with four settings, each read from its own preference file
	 * keyed by calendar id. A calendar counts as selected or favourite when its id is a key in
	 * that file, whatever the stored value.
	 */
	private List<Map> getCalendarSettings() {
		List<SettingsExportData.ExportCalendar> exportCal = getExportCalData();
		List<Map> calendarSettings = new ArrayList<>();
		
		Map<String, ?> selected = context.getSharedPreferences("calSelected", 0).getAll();
        Map<String, ?> names = context.getSharedPreferences("calNames", 0).getAll();
        Map<String, ?> colors = context.getSharedPreferences("calColors", 0).getAll();
        Map<String, ?> favorites = context.getSharedPreferences("calNumberedFavorites", 0).getAll();

        try {
            for (SettingsExportData.ExportCalendar cal : exportCal) {
            	// Only the presence of the key is checked, which matches the import writing only
            	// selected calendars.
            	if (selected.containsKey(cal.id)) {
            		cal.setSelected(true);
            	} else {
            		cal.setSelected(false);
            	}
            	
            	if (names.containsKey(cal.id)) {
            		cal.setNewName(String.valueOf(names.get(cal.id)));
            	}

            	if (colors.containsKey(cal.id)) {
            		// Colors are stored as Integer values, so another type in the file ends the
            		// loop through the catch.
            		cal.setColor((Integer) colors.get(cal.id));
            	}
            	
            	if (favorites.containsKey(cal.id)) {
            		cal.setFavourite(true);
            	}
            	
            	calendarSettings.add(cal.getExportCalendar());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        return calendarSettings;
	}

	/**
	 * Matches each current calendar to the first backup calendar that sameCalendar accepts, and
	 * gathers selection, color, name and favourite under the current id. It then clears the color,
	 * name and selection files and writes the gathered maps. The favourites file is rebuilt with
	 * descending numbers.
	 */
	private void importCalendarSettings() {
		List<SettingsExportData.ExportCalendar> exportCal;
		
        Map<String, Boolean> selectedMap = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        Map<String, Integer> colors = new HashMap<>();
        ArrayList<String> favorites = new ArrayList<>();
        List calSettings;

        exportCal = getExportCalData();

        List<SettingsExportData.ExportCalendar> tempExportCal;
        
		try {
			// If the entry has the wrong type, the method returns here before any local calendar
			// setting is cleared.
			calSettings = (List) this.loadedEntries.get("CalSettings");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Converts the backup's list of maps into calendar objects for sameCalendar.
		tempExportCal = exportData.getExportCalendarItems(calSettings);
        
        for (SettingsExportData.ExportCalendar recentCal : exportCal) {
        	for (SettingsExportData.ExportCalendar loadedCal : tempExportCal) {
        		if (recentCal.sameCalendar(loadedCal)) {
        			selectedMap.put(recentCal.id, loadedCal.isSelected());
        			
        			if (loadedCal.hasColor()) {
        				colors.put(recentCal.id, loadedCal.getColor());
        			}
        			if (loadedCal.hasNewName()) {
        				names.put(recentCal.id, loadedCal.getNewName());
        			}
        			if (loadedCal.isFavourite()) {
        				favorites.add(recentCal.id);
        			}
        			
        			// Only the first matching backup calendar is applied to each current calendar.
        			break;
        		}
        	}
        }
        
        //delete old color map
		SharedPreferences sp = context.getSharedPreferences("calColors", 0);
		// The existing colors are cleared; calendars without a color in the backup keep none.
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		
		//delete old names map
		sp = context.getSharedPreferences("calNames", 0);
		// Cleared the same way, so only names from the backup remain.
		editor = sp.edit();
		editor.clear();
		editor.commit();
		
		//delete old selected map
		sp = context.getSharedPreferences("calSelected", 0);
		// After this clear, savePreferences is called with deleteAll, which drops false values, so
		// only selected calendars get a key, the same presence check getCalendarSettings uses.
		editor = sp.edit();
		editor.clear();
		editor.commit();
		
		//save selected calendars
		savePreferences("calSelected", selectedMap, true);
		
		//save names
		savePreferences("calNames", names, false);

		//save colors
		savePreferences("calColors", colors, false);

		//save favorites, numbered in descending order
		SharedPreferences favs = context.getSharedPreferences("calNumberedFavorites", 0);
		// Favourites are numbered downward in the order current calendars were found, so three
		// favourites get 3, 2 and 1.
		SharedPreferences.Editor editor1 = favs.edit();
		editor1.clear();
		int listSize = favorites.size();
	    for (String fav : favorites) {
	    	editor1.putInt(fav, listSize--);
	    }
	    editor1.commit();
	}

	/**
	 * Reads every quick response into a TreeSet, which sorts them and drops duplicates. Double
	 * quotes are turned into single quotes; importShortAnswers turns single quotes into double
	 * quotes.
	 */
	private Set<String> exportShortAnswers() {
		Set<String> shortAnswers = new TreeSet<>();
		
		// The manager is opened here and closed at the end even if reading failed.
		EmailAnswersManager man = new EmailAnswersManager(context);
		man.initDB();
		Cursor c = man.getAllEmailAnswersCursor();
		
		if (c != null) {
			try {
				while (c.moveToNext()) {
					shortAnswers.add(c.getString(c.getColumnIndex("email_answer")).replace("\"", "'"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		man.closeDB();
		
		return shortAnswers;
	}
	
	/**
	 * All current quick responses are deleted before the backup's are added, so the set replaces
	 * the list.
	 */
	private void importShortAnswers(Set<String> shortAnswers) {
		EmailAnswersManager man = new EmailAnswersManager(context);
		man.initDB();
		
		//delete all previous items
		man.deleteAllAnswers();
		
		// Single quotes are turned back into double quotes before each answer is stored.
		for (String answer : shortAnswers) {
			man.addOrEditAnswer(answer.replace("'", "\""), -1);
		}
		
		man.closeDB();
	}

	// auxiliary method to write imported values to the shared preferences
	private void savePreferences(String fileName, Map<String, ?> map, boolean deleteAll) {    	
	    // With a map given, its entries are written; with null, the backup entry named fileName is
	    // used. The "_old" names are mapped to the real files "fontSizes" and "WidgetsSelections".
	    // Each value is routed by type and key: some keys go to the reminder or
	    // ongoing-notification files, converted keys are mapped back, and the rest go into the
	    // target file, committed once at the end.
	    SharedPreferences sp;
	    SharedPreferences.Editor editor;
	    Set<? extends Map.Entry<String, ?>> entries;
	    try {
	    	if (map != null) {
	    		entries = map.entrySet();
	    		
	    		if (fileName.equals("fontSizes_old")) {
	    			fileName = "fontSizes";
	    		} else if (fileName.equals("WidgetsSelections_old")) {
	    			fileName = "WidgetsSelections";
	    		}
	    		
	    		sp = context.getSharedPreferences(fileName, 0);
			    editor = sp.edit();
	    	} else {
	    		// A missing backup entry makes this throw; the outer catch then skips the whole
	    		// file.
	    		entries = ((Map<String, ?>) loadedEntries.get(fileName)).entrySet();
	    		
	    		if (fileName.equals("fontSizes_old")) {
	    			fileName = "fontSizes";
	    		} else if (fileName.equals("WidgetsSelections_old")) {
	    			fileName = "WidgetsSelections";
	    		}
	
	    		sp = context.getSharedPreferences(fileName, 0);
			    editor = sp.edit();
	    	}
	
	    	String key;
	    	
	        for(final Map.Entry<String, ?> entry : entries) {
	            final Object value = entry.getValue();
	            key = entry.getKey();
	            if (value instanceof Boolean) {
	            	// The LED flag belongs to the reminder file and is committed there at once.
	            	if (key.equals("use_led")) {
	            		context.getSharedPreferences("reminderSettings", 0).edit()
	            				.putBoolean(key, (Boolean) value).commit();
	            	} else if (key.equals("is_enabled") || key.equals("ignore_all_Day_events") || key.equals("hide_if_empty") ||
	            			(key.equals("use_app_calendars") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
	            		// Ongoing-notification flags go to their own file; use_app_calendars only
	            		// from API 14, below which it stays in the target file.
	            		context.getSharedPreferences("ongoing_notification_preferences", 0).edit()
	            				.putBoolean(key, (Boolean) value).commit();
	            	} else if (deleteAll && String.valueOf(value).equals("false")) {
	                	editor.remove(key);
	            	} else {
	                    editor.putBoolean(key, (Boolean) value);
	                }
	            } else if (value instanceof Integer) {
	            	int val = (Integer) value;
	            	
	            	// Reminder integers are committed straight into the reminder file.
	            	if (key.equals("notification_mode") || key.equals("vibration") || key.equals("vibration_length") || key.equals("repeat_sound")
							|| key.equals("repeat_sound_max") || key.equals("snooze_all") || key.equals("snooze_individual")) {
	            		context.getSharedPreferences("reminderSettings", 0).edit().putInt(key, val).commit();
	            	} else if (key.equals("old_ringtone_filter")) {
	            		// The renamed filter key from the export goes back to the reminder file
	            		// under "ringtone_filter".
	            		context.getSharedPreferences("reminderSettings", 0).edit().putInt("ringtone_filter", val).commit();
	            	} else if (key.equals("go_forward_minutes") || (key.equals("go_back_minutes") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
	            		context.getSharedPreferences("ongoing_notification_preferences", 0).edit().putInt(key, val).commit();
	            	} else if (key.equals("start_time") || key.equals("end_time")) {
	            		// Reverses the export scaling, so 480 becomes 8.
	            		val = val / 60;
	            		editor.putInt(key, val);
	            	} else if (key.equals("start_view")) {
	            		// Reverses the export shift, so 0 becomes 4 and 1 becomes 0.
	            		val += 5;
	            		val = (val-1)%5;
	            		editor.putInt(key, val);
	            	} else if (key.equals("favorite_bar_height")) {
	            		// Bucket values map back to heights; any other number is stored unchanged.
	            		switch (val) {
	            		case 75:
	            			val = 14;
	            			break;
	            		case 100:
	            			val = 20;
	            			break;
	            		case 125:
	            			val = 24;
	            			break;
	            		case 150:
	            			val = 30;
	            			break;
	            		default:
	            			break;
	            		}
	            		editor.putInt(key, val);
	            	} else if (key.equals("agenda_show_description")) {
	            		// Reverses the export codes; other values pass unchanged.
	            		if (val == 5) {
	            			val = 3;
	            		} else if (val == 999) {
	            			val = 1;
	            		}
	            		editor.putInt(key, val);
	            	} else if (key.equals("year_view_allday_events_minutes")) {
						// Minutes map back to the treatment code; 0 and unknown values are stored
						// as they are, under the old key name.
						switch (val) {
							case 60:
								val = 2;
								break;
							case 120:
								val = 3;
								break;
							case 240:
								val = 4;
								break;
							case 480:
								val = 5;
								break;
							case 1440:
								val = 1;
								break;
							default:
								break;
						}
						// Written under the old key, which the export removed and replaced by the
						// minutes key.
						editor.putInt("year_view_all_day_events_treatment", val);
					} else if (key.equals("year_view_color_based_on_event_length")) {
						// 1 restores true; any other integer gives false.
						if (val == 1) {
							editor.putBoolean(key, true);
						} else {
							editor.putBoolean(key, false);
						}
					} else if (key.equals("year_view_color_levels")) {
						// 12 becomes 11, and every other value is stored unchanged.
						if (val == 12) {
							val = 11;
						}
						editor.putInt(key, val);
					} else {
	            		editor.putInt(key, val);
	            	}
	            } else if (value instanceof String) {
	            	// The ringtone goes to the reminder file, and only if RingtoneManager can
	            	// resolve it on this device.
	            	if (key.equals("ringtone")) {
	            		if (RingtoneManager.getRingtone(context, Uri.parse((String) value)) != null) {
	            			context.getSharedPreferences("reminderSettings", 0).edit()
	            					.putString(key, (String) value).commit();
	            		}
	            	} else {
	                    editor.putString(key, (String) value);
	                }
	            } else if (value instanceof Long) {
	            	long val = (Long) value;
	            	// Minutes become milliseconds, so 60 gives 3600000. A full day or more, such
	            	// as the 1440 exported for -1, becomes -1 again.
	            	if (key.equals("standard_event_time")) {
	            		val = val * 60000;
	            		if (val >= 86400000) {
	            			val = -1;
	            		}
	            	}
	            	
	                editor.putLong(key, val);
	            } else if (value instanceof Float) {
	                // Float values are stored unchanged.
	                editor.putFloat(key, (Float) value);
	            } else if (value instanceof Set) {
	            	// Sets are stored as string sets, assuming every element is a String.
	            	editor.putStringSet(key, (Set<String>) value);
	            } else if (key.equals("standard_calendar")) {
					Cursor cursor = null;
					try {
						Map calValue = (Map) value;
						SettingsExportData.ExportCalendar exportCal = exportData.getExportCalendar(calValue);
						
			            String selection;
						String[] projection, where;
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && exportCal.hasAccount()) {
							selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_TYPE+"=?";
							where = new String[] {exportCal.getName(), exportCal.getAccount(), exportCal.getAccountType()};
						} else {
							selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+"=?";
							where = new String[] {exportCal.getName()};
						}
						projection = new String[] {"_id"};
			            
				        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							cursor = context.getContentResolver().query(Uri.parse("content://"+CalendarEntries.getCalendarContentProvider()+"/calendars"), projection, selection, where, null);
				        } else {
							cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, where, null);
				        }
				        
						if (cursor.moveToNext()) {
				            // The first matching calendar's id is stored as an int.
				            int calendarId = Integer.parseInt(cursor.getString(0));
				            
			            	if (cursor != null) cursor.close();
							
				            editor.putInt(key, calendarId);
				        } else {
				        	cursor.close();
				        }
					} catch (Exception e) {
						e.printStackTrace();
						if (cursor != null) cursor.close();
					}
	            }
	        }
	
	        // One commit for the target file; values routed to side files were committed on their
	        // own above.
	        editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * method to save the backup-file to disk, to export it
	 * 
	 * @param backup
	 * @param fileName
	 * @param showMessage
	 */
	private boolean saveToFile(Map<String, Map> backup, String fileName, boolean showMessage) {
		// Stays null if opening the file fails, which the finally block checks.
		ObjectOutputStream output = null;
		// The backup folder sits at the root of external storage, and the send intent in
		// showExportOptions builds the same path.
		String folder = Environment.getExternalStorageDirectory()
				+ "/BusinessCalendar/";
		
		File dir = new File(folder);
		try {
			// mkdir creates one level only; if it fails, a toast reports it and nothing is
			// written.
			if (!dir.exists()) {
				if (!dir.mkdir()) {
					// The literal 1 is the value of Toast.LENGTH_LONG.
					Toast.makeText(context, context.getString(R.string.exported_failed), 1).show();
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String filePath = folder + fileName;

		File file = new File(filePath);

		boolean success = false;

		try {
			// Java serialization writes the whole map in one object. Every value in it must be
			// Serializable, and the import side reads it back as the loadedSettings map.
			output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeObject(backup);
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Flushed and closed in finally, so the stream is released even if writeObject threw.
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The path is shown only after a successful write and only when the caller asked for it.
		if (success && showMessage) {
			Toast.makeText(context, context.getString(R.string.exported_file_to) + " " + filePath, 1).show();
		}
		
		return success;
	}
	
	@Override
	public String getActivityName() {
		// A fixed label for this screen.
		return "Settings Export";
	}
	
	@Override
	public int getInitialIconForActionButton(int buttonNumber) {
		// Returns 0 for every action button.
		return 0;
	}
	
	@Override
	public boolean onMenuOptionSelected(int menuId) {
		// No menu options are handled here, so every selection reports false.
		return false;
	}
}

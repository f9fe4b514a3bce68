/*
 * Keeps the ongoing notification settings in memory. They are loaded from the private
 * "ongoing_notification_preferences" file when an instance is built, and each save method updates
 * both the fields and the file. Getters read only the cached fields, so the shared instance from
 * getInstance reflects only changes made through its own save methods. Saving the main settings
 * also marks setup as completed.
 */
package pelronor.bizcal.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import pelronor.bizcal.R;

public class OngoingNotificationSettings {
	/**
	 * Created on the first getInstance call. The public constructor can still build separate
	 * instances, and each keeps its own copy of the values.
	 */
	private static OngoingNotificationSettings instance;
	private Context context;
	
	private boolean isEnabled;
	private boolean hideIfEmpty;
	private int goBackMinutes;
	private int goForwardMinutes;
	private boolean ignoreAllDayEvents;
	private boolean setupCompleted;
	private boolean useAppCalendars;

	/**
	 * Synchronized so that first calls made at the same time still create only one instance.
	 */
	public static synchronized OngoingNotificationSettings getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's application context is kept; later contexts are ignored.
			instance = new OngoingNotificationSettings(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public OngoingNotificationSettings(Context context) {
		this.context = context;

		initPreferences();
	}
	
	private void initPreferences() {
		// Defaults when nothing has been stored: disabled, hide if empty, 0 minutes back, 120
		// minutes forward, all-day events included, setup not completed, app calendars used.
		SharedPreferences prefs = context.getSharedPreferences("ongoing_notification_preferences", Context.MODE_PRIVATE);
		
		isEnabled = prefs.getBoolean("is_enabled", false);
		hideIfEmpty = prefs.getBoolean("hide_if_empty", true);
		goBackMinutes = prefs.getInt("go_back_minutes", 0);
		goForwardMinutes = prefs.getInt("go_forward_minutes", 120);
		// The mixed-case key must match the one used in saveOngoingSettings exactly, or saved
		// values will never be read back.
		ignoreAllDayEvents = prefs.getBoolean("ignore_all_Day_events", false);
		setupCompleted = prefs.getBoolean("setup_completed", false);
		useAppCalendars = prefs.getBoolean("use_app_calendars", true);
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public boolean hideIfEmpty() {
		return hideIfEmpty;
	}
	
	public int getGoBackMinutes() {
		return goBackMinutes;
	}
	
	public int getGoForwardMinutes() {
		return goForwardMinutes;
	}
	
	public boolean ignoreAllDayEvents() {
		return ignoreAllDayEvents;
	}
	
	public boolean getSetupCompleted() {
		return setupCompleted;
	}
	
	public boolean useAppCalendars() {
		return useAppCalendars;
	}
	
	public void saveOngoingSettings(boolean isEnabled, boolean hideIfEmpty, int goBackMinutes, int goForwardMinutes, boolean ignoreAllDayEvents) {
		this.isEnabled = isEnabled;
		this.hideIfEmpty = hideIfEmpty;
		this.goBackMinutes = goBackMinutes;
		this.goForwardMinutes = goForwardMinutes;
		this.ignoreAllDayEvents = ignoreAllDayEvents;
		// Setup counts as completed after any save through this method, even when the notification
		// is saved as disabled.
		this.setupCompleted = true;
		
		SharedPreferences prefs = context.getSharedPreferences("ongoing_notification_preferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("is_enabled", isEnabled);
		editor.putBoolean("hide_if_empty", hideIfEmpty);
		editor.putInt("go_back_minutes", goBackMinutes);
		editor.putInt("go_forward_minutes", goForwardMinutes);
		editor.putBoolean("ignore_all_Day_events", ignoreAllDayEvents);
		editor.putBoolean("setup_completed", true);
		
		// commit writes synchronously, so the file is updated before the method returns. Its
		// success result is not checked.
		editor.commit();
	}
	
	/**
	 * Changes only this flag; it leaves setupCompleted and the other values alone.
	 */
	public void saveUseAppCalendar(boolean useAppCalendars) {
		this.useAppCalendars = useAppCalendars;

		SharedPreferences prefs = context.getSharedPreferences("ongoing_notification_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("use_app_calendars", useAppCalendars);
		editor.commit();
	}
	
	public void saveIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
		
		SharedPreferences prefs = context.getSharedPreferences("ongoing_notification_preferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("is_enabled", isEnabled);
		
		editor.commit();

		// The toast appears only when the notification is turned on. Any exception from building
		// or showing it is swallowed, for example a call from a thread without a Looper.
		if (isEnabled) {
			try {
				// show confirmation
				final String msg = context.getString(R.string.ongoing_notification_enabled);

				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		}
	}
}

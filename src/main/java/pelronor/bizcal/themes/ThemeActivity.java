package pelronor.bizcal.themes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import pelronor.bizcal.Birthday;
import pelronor.bizcal.MenuActions;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.util.AdsUtil;

/**
 * Base activity that applies the stored language and theme before the content view is set. It
 * restarts itself in onResume when either has changed since creation.
 */
public abstract class ThemeActivity extends Activity implements ActionButtonListener {
	
	protected Settings settings;
	public boolean theme_restarted = false;
	protected Context context;
	private int activity_language;
	/***
	 * The theme of this activity, as you get it with getTheme().
	 */
	protected Resources.Theme theme;
	protected TypedValue styleID = new TypedValue();
	public Birthday birthday;
	public Button saveButton;
	protected Button cancelButton;
	
	/**
	 * Subclasses call this from their own onCreate. The theme argument is the style selector 0 to
	 * 4 handed to changeToCurrentTheme.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutId, int theme) {
		super.onCreate(savedInstanceState);
		
		// applyTheme sets the content view, so findViewById works only after this call.
		applyTheme (this, layoutId, theme);
		
		settings = Settings.getInstance(getApplicationContext());
		context = this.getApplicationContext();

		// The language remembered here is compared in onResume to notice a change made in another
		// screen.
		activity_language = settings.getLanguage();
		
		this.theme = getTheme();
		
		birthday = Birthday.getInstance(this);
		if (!Settings.fullVersionInstalled(this)) {
			AdsUtil.initializeMobileAds(this);
			AdsUtil.preloadInterstitialAd(this);
		}
	}

	/**
	 * Applies the selected language and changes the theme of the activity to
	 * the theme selected by the user. Sets the content view according to the layout parameter
	 * @param activity the activity to apply the theme
	 * @param layoutId the layout id to set as the content view
	 * @param theme which style of the current theme to apply, see {@link ThemeHandler#changeToCurrentTheme(Activity, int, int)}
	 */
	public static void applyTheme(Activity activity, int layoutId, int theme) {
		if (Settings.getInstance(activity).getLanguage() != 0 || Settings.LANGUAGE_CHANGED_TO_DEFAULT) {//second condition because after the language was set back to default, the old locale is still set so we need to change it back to default
		    		
		    	Locale locale = Settings.getInstance(activity).getLocale();
		    	if (!locale.getLanguage().equals(Locale.getDefault().getLanguage())) {	//only switch to new locale when it is a different one
			    	// Changing the JVM-wide default also changes what the check above compares
			    	// against the next time.
			    	Locale.setDefault(locale);
			    	Configuration config = new Configuration();
					config.locale = locale;
					Resources res = activity.getResources();
					DisplayMetrics dm = res.getDisplayMetrics();
			    	res.updateConfiguration(config, dm);
			    	Settings.LANGUAGE_CHANGED_TO_DEFAULT = false;
			    	//the switch back to the default language only has to be done once
		    	}
		}
		// The theme must be set before setContentView so the layout is inflated with that theme's
		// attributes.
		ThemeHandler.changeToCurrentTheme(activity, layoutId, theme);
		
		activity.setContentView(layoutId);
	}

    /**
     * Finds save and cancel button in the layout specified by the layoutId parameter of {@link ThemeActivity#onCreate(Bundle, int, int)} and registers a corresponding onClick Listener
     */
    protected void initSaveCancelButtons() {
		// The layout must contain both save_button and cancel_button. Without them findViewById
		// returns null and registering the listener throws.
		saveButton = (Button) findViewById(R.id.save_button);
		View.OnClickListener saveListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			saveAndFinish();
    		}
    	};
    	saveButton.setOnClickListener(saveListener);
    	
    	cancelButton = (Button) findViewById(R.id.cancel_button);
		View.OnClickListener cancelListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			cancel();
    		}
    	};
    	cancelButton.setOnClickListener(cancelListener);
    }
	
	/**
	 * Implemented in {@link ThemeActivity} to finish this activity and discard all changes made.
	 */
	public void cancel() {
		finish();
	}

	/**
	 * Saves the settings and finishes the activity. Does nothing here; activities using the save button override it.
	 */
	public void saveAndFinish() {
	}

	public void showHelp() {
		MenuActions.showHelp(getActivityName(), this, false, false);
	}
	
	/**
	 * 
	 * @return the name of the activity, that will be used to display fitting help
	 */
	public abstract String getActivityName();
	
	@Override
	protected void onResume() {
		super.onResume();
		if (theme != null) {
			// The theme_name attribute of the applied style is compared with the name of the
			// stored theme id. A mismatch means the theme was changed elsewhere, so the activity
			// restarts.
			theme.resolveAttribute(R.attr.theme_name, styleID, true);
			if (!this.getString(ThemeHandler.getNameForTheme(settings.current_theme_name)).equals(styleID.string.toString())) {
				theme_restarted = true;
				MenuActions.restartActivity(this);
				theme_restarted = true;
			}
		}

		// settings stays null when a subclass does not go through onCreate(Bundle, int, int).
		if (settings != null && activity_language != settings.getLanguage()) {
    		MenuActions.restartActivity(this);
		}
	}
}

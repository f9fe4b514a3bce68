package pelronor.bizcal.themes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import pelronor.bizcal.R;
import pelronor.bizcal.themes.selection.ThemePreview;

/**
 * This class holds tables that specify the different themes and allows a convenient access to the theme infos.
 * 
 * <p>A theme is addressed by its id, which is the index of its row in {@link #themes}.
 */
public abstract class ThemeHandler {
	
	/**
	 * The rows of the available themes, indexed by theme id. The first entry of each row is the name of the theme.
	 */
	public static final int[][] themes = {{	
											 		R.string.theme_name_dark,
											 		R.drawable.theme_point_light, //the color of the theme point
											 		R.style.Dark_Holo,
											 		R.style.Dark_Holo,
											 		R.style.Dark_Holo,
											 		R.style.Dark_Dialog,
											 		R.style.Dark_Dialog
											 	}
											, {
											 		R.string.theme_name_night_sky
											}
											, {
											 		R.string.theme_name_violet_bloom
											},
											{
											 		R.string.theme_name_violet_bloom
											},
											{
											 		R.string.theme_name_mother_nature
											},
											 {
											 		R.string.theme_name_dark,
											 },
									     	 {
									     		R.string.theme_name_night_sky,
												},
									     	 {
									        	R.string.theme_name_violet_bloom,
									         },
									         {
									        	R.string.theme_name_mother_nature,
									         },
									         {
									        	R.string.theme_name_dark,
									         },
									        {
												 		R.string.theme_name_old_school,
												 		R.drawable.theme_point_light, //the color of the theme point
												 		R.style.OldSchool_Light,
												 		R.style.OldSchool_Light,
												 		R.style.OldSchool_Light,
												 		R.style.OldSchool_Dialog,
												 		R.style.OldSchool_Dialog
										 	},
										 {
											 		R.string.theme_name_violet_bloom
										 }
};
	
	/**
	 * Returns a holder object that contains resource ids to be used in a theme preview.
	 * @param theme the id of the theme which preview is wanted
	 * @return a {@link ThemePreview} holder object that can be used to alter the views of a theme preview to the wanted theme,
	 * or null if there is no preview for the theme
	 */
	public static ThemePreview getPreviewForTheme(int theme) {
		// Ids 10 and 0 are the ones PreviewAdapter lists, and it uses the result without checking
		// for null.
		switch (theme) {
			// Argument order: action bar background, background, foreground, two action icons,
			// divider, number color, previous-month number color.
			case 10: return new ThemePreview(
					R.drawable.actionbar_background_dark,
					R.color.white,
					R.color.grey_absolute_light,
					R.drawable.action_addevent_white,
					R.drawable.action_toggle_bars_white,
					R.color.grey_light,
					R.color.black,
					R.color.grey_light);
			case 0: return new ThemePreview(
					R.drawable.actionbar_background_dark,
					R.color.black,
					R.color.grey_not_quite_black,
					R.drawable.action_addevent_white,
					R.drawable.action_toggle_bars_white,
					R.color.grey_dark,
					R.color.white,
					R.color.grey); 
			default : return null;
			}
	}
	
	/**
	 * Every row starts with its name, so index 0 always exists. An id outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getNameForTheme(int theme) {
		return themes[theme][0];
	}
	
	/**
	 * Gets the current selected theme id.
	 * <p><strong>Hint:</strong> use TypedValue.string.equals(getString(getNameForTheme(current_theme_name))) 
	 * to compare with a themes previewTheme name
	 * @return the id of the current selected theme, 10 if none is stored
	 */
	public static int getCurrentThemeName(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// Falls back to 10 when nothing is stored, so a fresh install uses row 10. Ids are raw row
		// indices into themes.
		int theme = prefs.getInt("theme", 10);
		return theme;
	}
	
	/**
	 * Gets the current selected theme id.
	 * <p><strong>Hint:</strong> use TypedValue.string.equals(getString(getNameForTheme(current_theme_name))) 
	 * to compare with a themes previewTheme name
	 * @return the id of the current selected theme, 10 if none is stored
	 */
	public static int getCurrentThemeName(Context context) {
		// Same preference file and key as the Activity overload; both must stay in step.
		SharedPreferences Prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		int theme = Prefs.getInt("theme", 10);
		return theme;
	}
	
	/**
	 * Sets one of the styles of the current theme's row in {@link #themes} as the theme of the activity.
	 * @param activity the activity whose theme is changed
	 * @param layoutId the layout id to be used as a content view
	 * @param setThemeOf selects the style to apply (0 to 4); other values leave the theme unchanged
	 */
	public static void changeToCurrentTheme(Activity activity, int layoutId, int setThemeOf) {
		// Only rows 0 and 10 hold the seven entries read below. The other rows hold just a name,
		// so indexes 2 to 6 exist only for those two ids.
		int[] themes = ThemeHandler.themes[getCurrentThemeName(activity)];
		switch (setThemeOf)
		{
		// Selector to column mapping: 0 to 5, 1 to 4, 2 to 2, 3 to 3, 4 to 6. Column 1, the theme
		// point drawable, is never applied as a style.
		case 0: activity.setTheme(themes[5]);//	dialog style
		break;
		case 1: activity.setTheme(themes[4]);
		break;
		case 2: activity.setTheme(themes[2]);
		break;
		case 3: activity.setTheme(themes[3]);
		break;
		case 4: activity.setTheme(themes[6]);
		break;
		default: break;
		}
	}
}

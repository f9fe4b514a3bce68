package pelronor.bizcal.themes;

import android.app.AlertDialog;
import android.content.Context;

import pelronor.bizcal.R;

public abstract class HoloThemeDialog extends AlertDialog {

	protected HoloThemeDialog(Context context) {
		super(context, getDialogThemeResId(context));
	    setThemeForDialog(getContext());
	}

	private static int getDialogThemeResId(Context context) {
		return ThemeHandler.getCurrentThemeName(context) != 0
				? R.style.Theme_Holo_Dialog_Light : R.style.Theme_Holo_Dialog_Dark;
	}

	/***
	 * Applies the dialog style matching the current theme to the given context.
	 * @param context the context which is needed to look up the preference for the currently selected theme
	 * and whose theme is changed
	 */
	private void setThemeForDialog (Context context) {
		// theme 0 is the dark theme
		if (ThemeHandler.getCurrentThemeName(context) != 0) {
			// This changes the theme of the passed context itself, not only of this dialog. Every
			// id except 0, including the default 10, gets the light dialog style.
			context.setTheme(R.style.Theme_Holo_Dialog_Light);
		}else {
			context.setTheme(R.style.Theme_Holo_Dialog_Dark);
		}
	}
}

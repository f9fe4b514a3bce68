/*
 * Base for dialog activities: a nonzero current theme number selects the light Holo dialog theme,
 * and zero selects the dark one.
 */
package pelronor.bizcal.themes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

@TargetApi(14)
public abstract class HoloThemeDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate so that the window uses the chosen theme.
		if (ThemeHandler.getCurrentThemeName(this) != 0)
			setTheme(R.style.Theme_Holo_Dialog_Light);
		else
			setTheme(R.style.Theme_Holo_Dialog_Dark);

		super.onCreate(savedInstanceState);

		getApplicationContext();
		Settings.getInstance(this);
	}

}

/*
 * Applies the light or dark transparent style based on the stored theme id, then keeps the
 * application context for subclasses.
 */
package pelronor.bizcal.themes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import pelronor.bizcal.R;

public abstract class HoloThemeTransparentActivity extends Activity {
	
	public Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// theme 0 is the dark theme
		if (ThemeHandler.getCurrentThemeName(this) != 0) {
			this.setTheme(R.style.Theme_Holo_Transparent_Light);
		}else{
			this.setTheme(R.style.Theme_Holo_Transparent_Dark);
		}
		mContext = this.getApplicationContext();
		// The style is set before super.onCreate so it takes effect for the window.
		super.onCreate(savedInstanceState);
	}
}

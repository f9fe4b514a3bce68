/*
 * Applies a dark or light Holo style, picked from the current theme value, whenever a subclassing
 * activity is created.
 */
package pelronor.bizcal.themes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import pelronor.bizcal.R;

// For activities that should be Holo theme-enabled.
@TargetApi (14)
public class HoloThemeActivity extends Activity {
    public Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int mTheme;
        mTheme = ThemeHandler.getCurrentThemeName(this);
        // A value of 0 selects dark; any other value falls back to light.
        switch (mTheme) {
            case 0:
                setTheme(R.style.Theme_Holo_Dark);
                break;
            default:
                setTheme(R.style.Theme_Holo_Light);
                break;
        }
        mContext = getApplicationContext();
        // The theme is set before the base onCreate runs, so it is in place from the start.
        super.onCreate(savedInstanceState);
    }
}

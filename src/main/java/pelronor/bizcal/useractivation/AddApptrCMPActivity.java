/*
 * Shows a consent dialog layout only when the full version is missing, and otherwise closes itself
 * at once, both on creation and on each resume. When the application reports that consent is
 * needed, it presents the managed consent dialog, whose callback records consent and closes the
 * activity.
 */
package pelronor.bizcal.useractivation;

import android.os.Bundle;
import android.view.Window;

import pelronor.bizcal.BizCalApplication;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.themes.ThemeActivity;

public class AddApptrCMPActivity extends ThemeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Settings.fullVersionInstalled(this)) {
            //With the full version installed, there is nothing to do here.
            finish();
            // Returning here skips the layout and the consent dialog for an activity that is
            // already finishing.
            return;
        }

        // Android requires window features to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.dialog_addapptr_cmp, 0);

        BizCalApplication app = (BizCalApplication) getApplication();
        if (app.askForConsent()) {
            app.getManagedConsent().presentConsentDialog(this, () -> {// User has given consent
                app.consentGiven();
                finish();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Settings.fullVersionInstalled(this)) {
            //With the full version installed, there is nothing to do here.
            finish();
        }
    }


    //Abstract methods
    @Override
    public int getInitialIconForActionButton(int menuIndex) {
        return 0;
    }

    @Override
    public String getActivityName() {
        return null;
    }

    @Override
    public boolean onMenuOptionSelected(int menuIndex) {
        return false;
    }

}

/*
 * Asks the user once to rate the app. The public showDialog checks the build type, whether the
 * prompt was shown before and how long ago the app was installed. The private overload then
 * records the shown time and starts this activity. Any tap other than the negative button opens
 * the app's store page.
 */
package pelronor.bizcal.useractivation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

public class RateUsDialogActivity extends FragmentActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rateus);
        findViewById(R.id.dialog_rateus_content).setOnClickListener(this);
        findViewById(R.id.dialog_negative_button).setOnClickListener(this);
        findViewById(R.id.dialog_positive_button).setOnClickListener(this);
    }

    /**
     * Returns true only when the dialog was started. Example: a millis of 259,200,000 (three days)
     * means the app must have been first installed more than three days ago. Missing package info
     * or an unknown package name yields false.
     */
    public static boolean showDialog(Activity activity, long millis) {
        if (activity == null) return false;
        if (Settings.VERSION != 0) return false;
        Settings s = Settings.getInstance(activity);
        // A stored shown time of zero means never shown; any other value blocks the dialog from
        // then on.
        boolean dialog_shown = s.getRateUsDialogShownTime(activity) != 0;
        if (dialog_shown) return false;
        if (activity.getPackageManager() == null) return false;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo("pelronor.bizcal", 0);
            if (pi == null) return false;
            if (pi.firstInstallTime < System.currentTimeMillis()-millis) {
                return showDialog(activity);
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
        return false;
    }

    private static boolean showDialog(Activity activity) {
        if (activity != null) {
            Settings s = Settings.getInstance(activity);
            // The shown time is stored before launching, so the once-only check in the public
            // method holds even if the user leaves the dialog without tapping anything.
            s.setRateUsDialogShownTime(activity, System.currentTimeMillis());
            Intent intent = new Intent(activity, RateUsDialogActivity.class);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative_button) {
            finish();
        } else { //dialog_positive_button and dialog_rateus_content
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pelronor.bizcal"));
            startActivity(intent);
            finish();
        }
    }
}

/*
 * Shows a no-title dialog screen that asks the user either to accept ads or to get the paid
 * edition, with a clickable privacy policy link in its text. Accepting stores the choice, sets ad
 * consent, starts ad setup and closes. The other button opens an app store page chosen by
 * Settings.VERSION. On each resume the screen closes itself once Settings.fullVersionInstalled
 * reports the full version, so coming back from the store after installing it dismisses the
 * dialog.
 */
package pelronor.bizcal.useractivation;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.fyber.fairbid.user.UserInfo;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;

public class AdvertOrProActivity extends ThemeActivity {

    /**
     * The theme hooks are left empty: no activity name, no action button icon, and no menu item is
     * handled.
     */
    @Override
    public String getActivityName() {
        return null;
    }

    @Override
    public int getInitialIconForActionButton(int id) {
        return 0;
    }

    @Override
    public boolean onMenuOptionSelected(int id) {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.dialog_advert_or_pro, 0);

        // The string is HTML: the localized lead text followed by a bold anchor whose label is the
        // localized privacy policy title.
        String text = getResources().getString(R.string.advert_or_pro_text_personalizing_ads) + " <b><a href=\"http://files.example/PrivacyPolicyBusinessCalendar.html\">" + getResources().getString(R.string.privacy_policy_bc) + "</a></b>";
        final Spanned result;
        // API 24 added the flags overload of Html.fromHtml; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(text);
        }

        findViewById(R.id.advert_or_pro_dialog_fab_go_pro).setOnClickListener(v -> openBCProInAppStore());
        findViewById(R.id.advert_or_pro_dialog_fab_i_aggree).setOnClickListener(v -> {
            // Saves the ads choice, marks GDPR consent as given through the ad library's user
            // info, then initializes ads before closing the dialog.
            settings.setContinueWithAdsSelected();
            UserInfo.setGdprConsent(true, getApplicationContext());
            AdsUtil.initializeMobileAds(this);
            finish();
        });

        TextView text2 = findViewById(R.id.advert_or_pro_dialog_text_two);
        // Without a LinkMovementMethod the anchor in the Spanned text renders, but tapping it does
        // nothing.
        addLinkMovementMethod(text2);
        text2.setText(result);
    }

    private void openBCProInAppStore() {
        Intent dialogIntent = new Intent();
        dialogIntent.setAction(Intent.ACTION_VIEW);
        // Each Settings.VERSION value selects a store URI scheme for the same package; the first
        // two carry referrer parameters and the third does not.
        if (Settings.VERSION == 0) { //Market
            dialogIntent.setData(Uri.parse("market://details?id=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
        } else if (Settings.VERSION == 1) { //Amazon
            dialogIntent.setData(Uri.parse("amzn://apps/android?p=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
        } else if (Settings.VERSION == 2) { //Samsung
            dialogIntent.setData(Uri.parse("samsungapps://ProductDetail/mikado.bizcalpro"));
        }
        startActivity(dialogIntent);
    }

    private void addLinkMovementMethod(TextView t) {

        MovementMethod m = t.getMovementMethod();
        // Replaces the movement method only when it is not already a link one, and only if the
        // view allows link clicks.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (t.getLinksClickable()) {
                t.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Settings.fullVersionInstalled(this)) {
            finish();
        }
    }
}

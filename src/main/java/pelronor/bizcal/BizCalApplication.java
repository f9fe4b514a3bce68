/*
 * Sets up AATKit ads unless the full version is installed. It passes a ManagedConsent with consent
 * required, then creates one banner placement per screen, sized from the smart banner height. As
 * the AATKit delegate, it forwards ad-loaded and no-ad events to the one registered
 * AdListenerCallback; all other events are only passed to logAAT. For consent,
 * managedConsentNeedsUserInterface stores the consent object, askForConsent reports whether one is
 * stored, and consentGiven clears it. updateConsent reopens the dialog on the object created at
 * startup. getBannerPlacementId maps each screen activity to its placement.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ManagedConsent;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;

@SuppressWarnings("ALL")
public class BizCalApplication extends androidx.multidex.MultiDexApplication implements AATKit.Delegate, ManagedConsent.ManagedConsentDelegate {

    private ManagedConsent mManagedConsent;
    private int mBannerPlacementIdDayView;
    private int mBannerPlacementIdDetailView;
    private int mBannerPlacementIdMonthView;
    private int mBannerPlacementIdWeekView;
    private int mBannerPlacementIdAgenda;
    private int mBannerPlacementIdYearView;
    private AdListenerCallback mAdListenerCallBack;
    /**
     * Created once in onCreate and kept so updateConsent can show the dialog again later.
     */
    private ManagedConsent mConsentForUpdate;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!Settings.fullVersionInstalled(this)) {
            AATKitConfiguration config;
            config = new AATKitConfiguration(this);
            config.setDelegate(this);
            config.setUseDebugShake(false);
            config.setConsentRequired(true);
            mConsentForUpdate = new ManagedConsent(this);
            config.setDetailedConsent(mConsentForUpdate);

            AATKit.init(config);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts the pixel dimension to dp. For example, 180 px at density 2 gives 90 dp and
            // so the 768x90 banner, while 100 px at density 2 gives 50 dp and the 320x53 one; the
            // int cast turns 89.9 into 89.
            float dpheight = getResources().getDimension(R.dimen.smart_banner_height) / displayMetrics.density;
            PlacementSize placementSize;
            if (((int) dpheight) >= 90) {
                placementSize = PlacementSize.Banner768x90;
            } else {
                placementSize = PlacementSize.Banner320x53;
            }


            // Each screen has its own placement name; the returned ids are what the delegate
            // callbacks later report.
            mBannerPlacementIdDayView = AATKit.createPlacement("DayView", placementSize);
            mBannerPlacementIdDetailView = AATKit.createPlacement("DetailView", placementSize);
            mBannerPlacementIdMonthView = AATKit.createPlacement("MonthView", placementSize);
            mBannerPlacementIdWeekView = AATKit.createPlacement("WeekView", placementSize);
            mBannerPlacementIdAgenda = AATKit.createPlacement("Agenda", placementSize);
            mBannerPlacementIdYearView = AATKit.createPlacement("YearView", placementSize);

        }
    }
    @Override
    public void managedConsentNeedsUserInterface(ManagedConsent managedConsent) {
        logAAT("managedConsentNeedsUserInterface()");
        // Kept until consentGiven clears it, so askForConsent stays true and an activity can show
        // the consent UI.
        mManagedConsent = managedConsent;

    }
    public ManagedConsent getManagedConsent() {
        return mManagedConsent;
    }
    public boolean askForConsent() {
        return mManagedConsent != null;
    }
    public void consentGiven() {
        mManagedConsent = null;
    }
    public void updateConsent(Activity activity) {
        mConsentForUpdate.presentConsentDialog(activity, null);
    }
    /**
     * The instanceof checks run in order and the first match wins. Any other activity gets -1, and
     * when setup was skipped every field is still 0.
     */
    public int getBannerPlacementId(Activity activity ) {
        if (activity instanceof DayActivity) return mBannerPlacementIdDayView;
        if (activity instanceof AppointmentViewActivity) return mBannerPlacementIdDetailView;
        if (activity instanceof MonthActivity) return mBannerPlacementIdMonthView;
        if (activity instanceof WeekActivity) return mBannerPlacementIdWeekView;
        if (activity instanceof AppointmentListActivity) return mBannerPlacementIdAgenda;
        if (activity instanceof YearActivity) return mBannerPlacementIdYearView;
        return -1;
    }
    /**
     * Only one listener is held: a new one replaces the old, and null stops forwarding.
     */
    public void setAdListenerCallBack(AdListenerCallback adListenerCallBack) {
        mAdListenerCallBack = adListenerCallBack;
    }
    @Override
    public void aatkitHaveAd(int placementId) {
        // Forwarded before logging, and only if a listener is set.
        if (mAdListenerCallBack != null) mAdListenerCallBack.onAdLoaded(placementId);
        logAAT("aatkitHaveAd(): " + placementId);
    }

    @Override
    public void aatkitNoAd(int placementId) {
        if (mAdListenerCallBack != null) mAdListenerCallBack.onAdFailedToLoad(placementId);
        logAAT("aatkitNoAd(): " + placementId);
    }

    @Override
    public void aatkitPauseForAd(int placementId) {
        logAAT("aatkitPauseForAd(): " + placementId);
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        logAAT("aatkitResumeAfterAd(): " + placementId);
    }

    @Override
    public void aatkitShowingEmpty(int placementId) {
        logAAT("aatkitShowingEmpty(): " + placementId);
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {
        logAAT("aatkitUserEarnedIncentive(): " + placementId);
    }

    @Override
    public void aatkitObtainedAdRules(boolean couldObtainLatestRules) {
        logAAT("aatkitObtainedAdRules(): " + couldObtainLatestRules);
    }

    @Override
    public void aatkitUnknownBundleId() {
        logAAT("aatkitUnknownBundleId()");
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout) {
        logAAT("aatkitHaveAdForPlacementWithBannerView(): " + placementId);
    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
        logAAT("aatkitHaveVASTAd(): " + placementId);
    }

    private void logAAT(String msg) {
    }
}

/*
 * Gates, loads and shows FairBid interstitial ads behind a stored ads-consent flag.
 * initializeMobileAds starts the SDK once with auto requesting off, so ads load only through
 * preloadInterstitialAd, which also limits requests to one per ten minutes. showInterstitialAd
 * shows a loaded ad and stores the shown time, or else falls back to preloading.
 * showInterstitialAdNow turns that stored time into a 6- or 18-hour cool-down that both paths
 * check. Timestamps and flags live in Settings and are shared with Util.showInterstitialAd;
 * showInterstitialOnBackPress clears the resume flag so the next resume does not show an ad too.
 */
package pelronor.bizcal.util;

import android.app.Activity;
import android.content.Context;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.user.UserInfo;

import java.util.Calendar;
import java.util.Locale;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

public abstract class AdsUtil {

	public static void initializeMobileAds(Activity activity) {
		// Returning once FairBid has started makes repeated calls harmless, and without consent
		// the SDK is never started.
		if (!consentGiven(activity) || FairBid.hasStarted())
			return;

		UserInfo.setGdprConsent(true, activity);  // GDPR: should be set by you
		FairBid.Settings.setMuted(true);
		// With auto requesting disabled, an ad is loaded only when Interstitial.request is called
		// in preloadInterstitialAd.
		FairBid.configureForAppId(activity.getString(R.string.fyber_app_id)).
				disableAutoRequesting().
				start(activity);

		// The user id from Settings is attached only after the SDK has started.
		UserInfo.setUserId(Settings.getUserId(activity));
	}

	private static String getFyberPlacementId(Activity activity) {
		// A default locale language of "ru", in any case, selects one placement resource; every
		// other language selects the other.
		return activity.getString(Locale.getDefault().getLanguage().equalsIgnoreCase("ru") ? R.string.fyber_placement_id_adcolony_my_target : R.string.fyber_placement_id_adcolony);
	}

	/**
	 * Preloads an interstitial ad
	 */
	public static void preloadInterstitialAd(final Activity activity) {

		if (!consentGiven(activity))
			return;

		// No ad is requested while the cool-down from showInterstitialAdNow is still running.
		if (!showInterstitialAdNow(activity))
			return;

		String placementId = getFyberPlacementId(activity);
		// An ad that is already loaded for this placement needs no new request.
		if (Interstitial.isAvailable(placementId)) {
			return;
		}
		// only request every 10 minutes
		long currentTimeMillis = System.currentTimeMillis();
		// 600000 ms is 10 minutes, so a request at 12:00:00 blocks every call until 12:10:00.
		if (currentTimeMillis - Settings.getInstance(activity).getLastTimeInterstitialAdRequested(activity) < 600000L) {
			return;
		}
		// The time is saved before the request is made, so a request that fails still blocks
		// retries for the full ten minutes.
		Settings.getInstance(activity).setLastTimeInterstitialAdRequested(activity, currentTimeMillis);

		// The listener ignores every callback, and it is set again on each request.
		Interstitial.setInterstitialListener(new InterstitialListener() {
			@Override
			public void onAvailable(String placementId) {
			}

			@Override
			public void onUnavailable(String placementId) {
			}

			@Override
			public void onRequestStart(String placementId, String requestId) {
			}

			@Override
			public void onShow(String placementId, final ImpressionData impressionData) {
			}

			@Override
			public void onShowFailure(String placementId, final ImpressionData impressionData) {
			}

			@Override
			public void onClick(String placementId) {
			}

			@Override
			public void onHide(String placementId) {
			}

		});

			Interstitial.request(placementId);

	}

	/**
	 * Tries to show interstitial ad. If not available then attempts to preload it
	 * @return true if ad is shown. false otherwise
	 */
	public static boolean showInterstitialAd(Activity activity) {
		if (!showInterstitialAdNow(activity))
			return false;
		
		if (!consentGiven(activity))
			return false;

		String placementId = getFyberPlacementId(activity);
		if (Interstitial.isAvailable(placementId)) {
			// The shown time is stored before show() is called, so showInterstitialAdNow returns
			// false for at least 6 hours afterwards, even if the display itself fails.
			Settings.getInstance(activity).setLastTimeInterstitialShown(activity, System.currentTimeMillis());
			Interstitial.show(getFyberPlacementId(activity), activity);
			return true;
		}
		// Preloading here still runs the consent, availability and ten-minute checks, so this call
		// may request nothing.
		preloadInterstitialAd(activity);
		return false;
	}

	/**
	 * Checks when the last interstitial ad was shown and if enough time passed then returns true
	 */
	public static boolean showInterstitialAdNow(Context context) {
		// A null context counts as too early, so no ad is shown.
		if (context == null)
			return false;

		long diffMinutes = 0;
		long diffHours = 0;

		Calendar cal = Calendar.getInstance();
		long currentTimeMillis = cal.getTimeInMillis();

		// The current day is read now because cal is moved to the last shown time below.
		int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		long lastTimeInterstitialShownMillis = Settings.getInstance(context).getLastTimeInterstitialShown(context);

		cal.setTimeInMillis(lastTimeInterstitialShownMillis);
		// on a different day of month 6 hours are enough, otherwise 18 hours
		int hourInterval = 18;
		// Only the day of month is compared. Last shown at 22:00 on the 3rd and now 05:00 on the
		// 4th gives 7 hours against 6, so the result is true. From 08:00 to 20:00 on the same day
		// gives 12 hours against 18, so it is false.
		if (currentDayOfMonth != cal.get(Calendar.DAY_OF_MONTH)) {
			hourInterval = 6;
		}


		// Integer division truncates, so 5 h 59 min counts as 5 hours. A last shown time in the
		// future gives a negative difference and therefore false.
		diffMinutes = (currentTimeMillis - lastTimeInterstitialShownMillis) / 1000 / 60;
		diffHours = diffMinutes / 60;

		return (diffHours >= hourInterval);
	}

	public static boolean consentGiven(Context context) {
		return Settings.getInstance(context).getContinueWithAdsSelected();
	}

	public static void showInterstitialOnBackPress(Activity activity) {
		// showOnExit returns true, so only the full-version check can stop an exit ad here.
		if (Settings.fullVersionInstalled(activity) || !showOnExit(activity))
			return;

		Settings settings = Settings.getInstance(activity);
		// Clearing the resume flag keeps Util.showInterstitialAd from showing a second ad when the
		// app resumes.
		settings.setShowInterstitialOnResume(false);
		if (FairBid.hasStarted()) {
			AdsUtil.showInterstitialAd(activity);
		} else {
			// Before the SDK has started, this press shows nothing; it only starts the SDK and
			// requests an ad for a later call.
			AdsUtil.initializeMobileAds(activity);
			AdsUtil.preloadInterstitialAd(activity);
		}
	}

	/**
	 * Returns true for every activity, so exit ads depend only on the full-version check.
	 */
	public static boolean showOnExit(Activity activity){
		return true;
	}

}

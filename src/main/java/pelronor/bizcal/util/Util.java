/*
 * Collects unrelated UI and app helpers. colorizeDrawable renders a drawable into a new bitmap
 * tinted with a multiply filter, optionally mirrored. deviceHasEmuiRom tests the build fields.
 * showInterstitialAd acts once per resume flag and hands the work to AdsUtil.
 * setProVersionClickListener opens a store page chosen by Settings.VERSION.
 */
package pelronor.bizcal.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.fyber.FairBid;

import pelronor.bizcal.Settings;

public abstract class Util {
		
	public static Bitmap colorizeDrawable(Drawable image, int colorFrom, int width, int height) {
		// This works the same as the private overload, without mirroring.
		return colorizeDrawable(image, colorFrom, width, height, false);
	}

	private static Bitmap colorizeDrawable(Drawable image, int colorFrom, int width, int height, boolean mirror) {
		if (image == null) {
			return null;
		}

		// A zero or negative size falls back to the intrinsic size. Bitmap.createBitmap rejects
		// non-positive sizes, so when no size is passed the drawable must report one.
		if (width <= 0) {
			width = image.getIntrinsicWidth();
		}
		
		if (height <= 0) {
			height = image.getIntrinsicHeight();
		}
		
		// mutate() gives this drawable its own state, so the color filter set below does not tint
		// other drawables loaded from the same resource.
		image.mutate();

		image.setBounds(0, 0, width, height);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (mirror) {
			// flip horizontally around the center
			canvas.scale(-1, 1, width / 2, height / 2);
		}
		
		// MULTIPLY scales each channel by the color: a white pixel takes the color, black stays
		// black, and a mid-gray red channel of 0x80 times 0xFF stays 0x80.
		image.setColorFilter(colorFrom, PorterDuff.Mode.MULTIPLY);

		image.draw(canvas);
		
		// Removing the filter and the callback afterwards leaves the drawable untinted and
		// detached.
		image.setColorFilter(null);
		image.setCallback(null);
		return bitmap;
	}
	
	/**
	 * The result comes from case-insensitive comparisons of the build manufacturer and brand.
	 */
	public static boolean deviceHasEmuiRom() {
		if(! Build.MANUFACTURER.equalsIgnoreCase("huawei"))
			return false;

		// Google-branded devices made by Huawei don't count
		return ! Build.BRAND.equalsIgnoreCase("google");
	}

	/**
	 * Shows an interstitial ad if the user has resumed the app.
	 */
	public static void showInterstitialAd(final Activity parent, Settings settings) {
		// The full version and a missing settings object both mean no ad.
		if (Settings.fullVersionInstalled(parent) || settings == null)
			return;

		if(! settings.getShowInterstitialOnResume())
			return;

		// only show once
		settings.setShowInterstitialOnResume(false);

        // AdsUtil.showInterstitialAd still applies its consent and cool-down checks, so this call
        // may show nothing.
        if (FairBid.hasStarted()) {
            // We can show ads
            AdsUtil.showInterstitialAd(parent);
        } else {
            // Before the SDK has started, this resume only starts it and requests an ad; nothing
            // is shown now.
            AdsUtil.initializeMobileAds(parent);
            AdsUtil.preloadInterstitialAd(parent);
        }
    }


	/**
	 * The activity passed in is captured, and each click uses it to start a view intent for the
	 * store link that matches Settings.VERSION.
	 */
	public static void setProVersionClickListener(LinearLayout proVersionLinearLayout, Activity context) {
		proVersionLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// versions: 0 gplay, 1 amazon, 2 samsung

				if (Settings.VERSION == 0) {
					//gplay
					intent.setData(Uri.parse("market://details?id=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
				}else if(Settings.VERSION == 1){
					//amazon
					intent.setData(Uri.parse("amzn://apps/android?p=mikado.bizcalpro&referrer=utm_source%3DBusiness%2520Calendar%26utm_medium%3Dapp%26utm_campaign%3Dupgrade%2520menu%2520item"));
				}else if(Settings.VERSION == 2) {
					//samsung
					intent.setData(Uri.parse("samsungapps://ProductDetail/mikado.bizcalpro"));
				}

				context.startActivity(intent);


			}
		});
	}
}

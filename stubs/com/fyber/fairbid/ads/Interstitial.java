/* Stand-in for the FairBid ad SDK (com.fyber), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public final class Interstitial {
    private static InterstitialListener listener;

    private Interstitial() {
    }

    public static boolean isAvailable(String placementId) {
        return false;
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    /** No ad network answers: the listener hears that none is available. */
    public static void request(String placementId) {
        if (listener != null) {
            listener.onUnavailable(placementId);
        }
    }

    public static void show(String placementId, Activity activity) {
    }
}

/* Stand-in for the FairBid ad SDK (com.fyber), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.fyber.fairbid.ads.interstitial;

import com.fyber.fairbid.ads.ImpressionData;

public interface InterstitialListener {
    void onAvailable(String placementId);
    void onUnavailable(String placementId);
    void onRequestStart(String placementId, String requestId);
    void onShow(String placementId, ImpressionData impressionData);
    void onShowFailure(String placementId, ImpressionData impressionData);
    void onClick(String placementId);
    void onHide(String placementId);
}

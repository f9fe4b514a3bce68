/* Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.intentsoftware.addapptr;

import com.intentsoftware.addapptr.ad.VASTAdData;

public final class AATKit {
    private static int placements;

    public interface Delegate {
        void aatkitHaveAd(int placementId);
        void aatkitNoAd(int placementId);
        void aatkitPauseForAd(int placementId);
        void aatkitResumeAfterAd(int placementId);
        void aatkitShowingEmpty(int placementId);
        void aatkitUserEarnedIncentive(int placementId);
        void aatkitObtainedAdRules(boolean couldObtainLatestRules);
        void aatkitUnknownBundleId();
        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout);
        void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData);
    }

    private AATKit() {
    }

    public static void init(AATKitConfiguration configuration) {
    }

    /** Returns a new placement id; no ad is ever loaded for it. */
    public static synchronized int createPlacement(String name, PlacementSize size) {
        return placements++;
    }
}

/* Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.intentsoftware.addapptr;

import android.content.Context;

public class AATKitConfiguration {
    public AATKitConfiguration(Context context) {
    }

    public void setDelegate(AATKit.Delegate delegate) {
    }

    public void setUseDebugShake(boolean useDebugShake) {
    }

    public void setConsentRequired(boolean consentRequired) {
    }

    public void setDetailedConsent(ManagedConsent consent) {
    }
}

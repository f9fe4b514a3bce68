/* Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.intentsoftware.addapptr;

import android.app.Activity;

public class ManagedConsent {
    public interface ManagedConsentDelegate {
        void managedConsentNeedsUserInterface(ManagedConsent managedConsent);
    }

    public ManagedConsent(ManagedConsentDelegate delegate) {
    }

    /** There is no consent platform behind this stand-in: the dialog is never shown, the callback never runs. */
    public void presentConsentDialog(Activity activity, Runnable onConsentGiven) {
    }
}

/* Stand-in for the FairBid ad SDK (com.fyber), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.fyber;

import android.app.Activity;

public final class FairBid {
    private static boolean started;

    public static final class Settings {
        public static void setMuted(boolean muted) {
        }
    }

    private FairBid() {
    }

    public static boolean hasStarted() {
        return started;
    }

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    public FairBid disableAutoRequesting() {
        return this;
    }

    public void start(Activity activity) {
        started = true;
    }
}

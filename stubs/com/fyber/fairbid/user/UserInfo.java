/* Stand-in for the FairBid ad SDK (com.fyber), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.fyber.fairbid.user;

import android.content.Context;

public final class UserInfo {
    private UserInfo() {
    }

    public static void setGdprConsent(boolean consent, Context context) {
    }

    public static void setUserId(String userId) {
    }
}

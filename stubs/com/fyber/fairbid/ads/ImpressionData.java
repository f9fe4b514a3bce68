/* Stand-in for the FairBid ad SDK (com.fyber), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.fyber.fairbid.ads;

public class ImpressionData {
}

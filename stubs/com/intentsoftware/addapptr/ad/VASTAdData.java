/* Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr), which no registry here serves: only the members the app calls; it shows no ad and reports none available. */
package com.intentsoftware.addapptr.ad;

public class VASTAdData {
}

/*
 * Receives ad load success or failure for each placement id.
 */
package pelronor.bizcal;

public interface AdListenerCallback {

    void onAdLoaded(int placementId);

    void onAdFailedToLoad(int placementId);
}

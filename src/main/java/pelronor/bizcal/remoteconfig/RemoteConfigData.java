/*
 * Top-level Gson target for the remote config JSON; a section whose key is missing stays null, and
 * the service checks both before storing.
 */
package pelronor.bizcal.remoteconfig;

import com.google.gson.annotations.SerializedName;

/**
 * The remote config data from github / app website.
 */
public class RemoteConfigData {
    @SerializedName(value="bc1_sale")
    private Sale bc1Sale;
    @SerializedName(value="playstore_google_advertising")
    private Advertising playstoreAdvertising;

    public Sale getBc1Sale() { return bc1Sale; }

    public Advertising getPlaystoreAdvertising() { return playstoreAdvertising; }
}

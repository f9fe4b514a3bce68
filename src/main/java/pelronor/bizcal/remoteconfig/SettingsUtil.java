/*
 * Reads and writes the remote config values in the app's default shared preferences, one static
 * method per key. The download service calls the setters after a fetch. It uses the last-download
 * getter to decide when to fetch and the base-URL getter to decide where to fetch from. The int
 * and long getters return 0 until a value is stored. Each setter commits with apply, which updates
 * the in-memory preferences at once and writes to disk in the background, so a getter called right
 * afterwards already sees the new value.
 */
package pelronor.bizcal.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Abstract with only static members, so it cannot be instantiated directly; all state lives in the
 * preferences file.
 */
public abstract class SettingsUtil {

    //
    // Advertising
    //

    public static void setAdvertisingShowBigBannerInDetailView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key strings are the only link between a setter and its reader elsewhere, so a key
        // has to be changed everywhere it appears at once.
        sharedPrefs.edit().putInt("advertising_show_big_banner_in_detail_view", showInPercent).apply();
    }

    public static void setAdvertisingBCProAds(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // bc_pro_ads and bc2_ads receive the server's bc_pro_ads_in_percent and bc2_ads_in_percent
        // values under shorter key names.
        sharedPrefs.edit().putInt("bc_pro_ads", showInPercent).apply();
    }

    public static void setAdvertisingBC2Ads(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("bc2_ads", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInYearView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The per-view keys from here through the edit-activity setter share the
        // advertising_data_show_ads_in_ prefix, and each holds the raw int from the matching
        // server field.
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_year_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInMonthView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_month_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInWeekView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_week_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInDayView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_day_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInAgendaView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_agenda_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInManageFragment(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_manage_fragment", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInDetailView(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_detail_view", showInPercent).apply();
    }

    public static void setAdvertisingDataShowInEditActivity(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_ads_in_edit_activity", showInPercent).apply();
    }

    public static void setAdvertisingDataShowAlwaysOnTablets(Context context
            , int showInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("advertising_data_show_always_on_tablets", showInPercent).apply();
    }

    //
    // Remote config data
    //

    public static long getRemoteConfigDataLastTimeDownloadedInMillis(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when nothing is stored, which enqueueWork treats as a download long ago,
        // so a fresh install fetches at once.
        return sharedPrefs.getLong("remote_config_data_last_time_downloaded_in_millis", 0);
    }

    /**
     * The server the remote config is read from; the setting points it at another host, such as
     * a server on this machine.
     */
    public static String getRemoteConfigBaseUrl(Context context, String defaultBaseUrl) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the caller's default when the key is unset; no setter in this class writes
        // remote_config_base_url.
        return sharedPrefs.getString("remote_config_base_url", defaultBaseUrl);
    }

    public static void setRemoteConfigDataLastTimeDownloadedInMillis(Context context, long timeInMillis) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putLong("remote_config_data_last_time_downloaded_in_millis", timeInMillis).apply();
    }

    public static int getSaleDataJulianDayStart(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A 0 here means no sale has been stored, because the service writes start and end
        // together and only after its range checks pass.
        return sharedPrefs.getInt("sale_data_julian_day_start", 0);
    }

    public static void setSaleDataJulianDayStart(Context context, int saleJulianDayStart) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("sale_data_julian_day_start", saleJulianDayStart).apply();
    }

    public static int getSaleDataJulianDayEnd(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The end key is sale_data_julian_day_en in both this getter and its setter; if the two
        // differed, stored end days would read back as 0.
        return sharedPrefs.getInt("sale_data_julian_day_en", 0);
    }

    public static void setSaleDataJulianDayEnd(Context context, int saleJulianDayEnd) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("sale_data_julian_day_en", saleJulianDayEnd).apply();
    }

    public static void setSaleDataPriceInPercent(Context context, int saleDataPriceInPercent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored exactly as received; no range is enforced on the percentage.
        sharedPrefs.edit().putInt("sale_data_price_in_percent", saleDataPriceInPercent).apply();
    }

    public static int getSaleDataDaysShown(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("sale_data_number_of_days_sale_is_shown", 0);
    }

    public static void setSaleDataDaysShown(Context context, int saleDataDaysShown) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("sale_data_number_of_days_sale_is_shown", saleDataDaysShown).apply();
    }
}

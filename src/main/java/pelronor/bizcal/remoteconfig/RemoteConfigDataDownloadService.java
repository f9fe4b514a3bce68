/*
 * Downloads the remote config JSON about once a day and copies its sale and advertising values
 * into shared preferences. An activity calls enqueueWork, which starts the service only when 24
 * hours have passed since the stored last-download time. onHandleIntent then fetches the file
 * through Retrofit over a shared OkHttp client, stores whichever sections arrived, and records the
 * time. The time is also recorded when the call cannot be made, the request throws, or the
 * response is unsuccessful, so a failed attempt waits a full day like a successful one.
 */
package pelronor.bizcal.remoteconfig;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import pelronor.bizcal.useractivation.UserActivation;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Service used to get remote config data from the app website - server.
 */
public class RemoteConfigDataDownloadService extends IntentService {
    private static final Object LOCK = new Object();
    /**
     * Built on the first handled intent and reused by every later one, so all downloads share one
     * response cache in the app's cache directory.
     */
    private static OkHttpClient sOkHttpClient;

    public RemoteConfigDataDownloadService() {
        super("RemoteConfigDataDownloadService");
    }

    /**
     * With no stored time the default of 0 makes the elapsed time enormous, so the first call
     * always starts the service.
     */
    public static void enqueueWork(Activity callingActivity) {
        if(callingActivity == null) {
            return;
        }

        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the product is computed in int without
        // overflow because it is below 2^31, then widened to long.
        final long updateFrequencyInMillis = 1000 * 60 * 60 * 24;
        final long lastTimeDownloadedInMillis = SettingsUtil.getRemoteConfigDataLastTimeDownloadedInMillis(callingActivity);
        if(System.currentTimeMillis() - lastTimeDownloadedInMillis < updateFrequencyInMillis) {
            return;
        }

        Intent service = new Intent(callingActivity, RemoteConfigDataDownloadService.class);
        // Any exception from startService is swallowed, which leaves the stored timestamp
        // unchanged, so the next call from an activity tries again.
        try {
            callingActivity.startService(service);
        }
        catch(Exception e) {
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if(context == null) {
            return;
        }

        if(sOkHttpClient == null) {
            synchronized (LOCK) {
                File httpCacheDirectory = new File(context.getCacheDir().getAbsolutePath());
                // OkHttp's Cache takes its limit in bytes, so this allows 8 × 1024 = 8192 bytes.
                Cache cache = new Cache(httpCacheDirectory, 1024 * 8);
                sOkHttpClient = new OkHttpClient.Builder().cache(cache).build();
            }
        }

        // Devices below API 21 fall back to plain HTTP
        String baseUrl = "http://remoteconfig.example/";
        if(Build.VERSION.SDK_INT >= 21) {
            baseUrl = "https://remoteconfig.example/";
        }
        // A stored remote_config_base_url replaces the default chosen above. Retrofit rejects a
        // base URL that does not end in "/" with an IllegalArgumentException, so a stored value
        // must keep the trailing slash.
        baseUrl = SettingsUtil.getRemoteConfigBaseUrl(context, baseUrl);
        // Rebuilt on every intent with the base URL just read, so a changed setting takes effect
        // on the next download while the shared client and cache are kept.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebAPIService apiService = retrofit.create(WebAPIService.class);
        Call<RemoteConfigData> call = apiService.getRemoteConfigData();
        if(call == null) {
            // Recording the time even without a call keeps enqueueWork from starting the service
            // again for a day.
            SettingsUtil.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
            return;
        }

        Response<RemoteConfigData> response = null;
        try {
            // execute blocks until the response arrives, which onHandleIntent can afford because
            // it runs on the service's worker thread.
            response = call.execute();
        }
        catch (final Exception ex) {
            // String.valueOf turns a null exception message into the text "null", so the log call
            // always receives a string.
            Log.e("REMOTE_CONFIG", String.valueOf(ex.getMessage()));
            SettingsUtil.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
            return;
        }

        // isSuccessful is false for HTTP codes outside 200–299; such responses are handled like a
        // network failure.
        if(response == null || !response.isSuccessful()) {
            SettingsUtil.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
            return;
        }

        // update stored preferences with new remote config data
        RemoteConfigData remoteConfigData = response.body();
        // A null body or a missing section stores nothing for that part, so the previously stored
        // preferences for it stay in effect.
        if (remoteConfigData != null) {
            final Sale sale = remoteConfigData.getBc1Sale();
            if (sale != null) {
                storeSaleDataInPreferences(context, sale);
            }

            final Advertising advertising = remoteConfigData.getPlaystoreAdvertising();
            if (advertising != null) {
                storeAdvertisingDataInPreferences(context, advertising);
            }
        }

        SettingsUtil.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
    }

    /**
     * Copies every advertising value unchanged, including zeros from missing keys; each setter
     * opens the preferences and applies its own edit.
     */
    private void storeAdvertisingDataInPreferences(Context context, Advertising advertising) {
        SettingsUtil.setAdvertisingShowBigBannerInDetailView(context
                , advertising.getShowBigBannerInDetailViewInPercent());

        SettingsUtil.setAdvertisingDataShowInYearView(context
                , advertising.getShowInYearView());
        SettingsUtil.setAdvertisingDataShowInMonthView(context
                , advertising.getShowInMonthView());
        SettingsUtil.setAdvertisingDataShowInWeekView(context
                , advertising.getShowInWeekView());
        SettingsUtil.setAdvertisingDataShowInDayView(context
                , advertising.getShowInDayView());
        SettingsUtil.setAdvertisingDataShowInAgendaView(context
                , advertising.getShowInAgendaView());
        SettingsUtil.setAdvertisingDataShowInManageFragment(context
                , advertising.getShowInManageFragment());
        SettingsUtil.setAdvertisingDataShowInDetailView(context
                , advertising.getShowInDetailView());
        SettingsUtil.setAdvertisingDataShowInEditActivity(context
                , advertising.getShowInEditActivity());
        SettingsUtil.setAdvertisingDataShowAlwaysOnTablets(context
                , advertising.getShowAlwaysOnTablets());

        SettingsUtil.setAdvertisingBCProAds(context, advertising.getBcProAdsInPercent());
        SettingsUtil.setAdvertisingBC2Ads(context, advertising.getBc2AdsInPercent());
    }

    /**
     * Writes the sale only if all six date parts are in range: years 1–3000, months 1–12, days
     * 1–31. For example, an end month of 13 or a start day of 0 returns before any write, so the
     * earlier sale values remain. The price and days-shown values are stored without checks.
     */
    private void storeSaleDataInPreferences(Context context, Sale sale) {
        final int saleDateStartYear = sale.getStartYear();
        final int saleDateStartMonth = sale.getStartMonth();
        final int saleDateStartDay = sale.getStartDay();
        final int saleDateEndYear = sale.getEndYear();
        final int saleDateEndMonth = sale.getEndMonth();
        final int saleDateEndDay = sale.getEndDay();
        final int saleDataPriceInPercent = sale.getPricePercent();
        final int daysShown = sale.getDaysShown();

        if(saleDateStartYear <= 0 || saleDateStartYear > 3000
                || saleDateEndYear <= 0 || saleDateEndYear > 3000) {
            return;
        }
        if(saleDateStartMonth < 1 || saleDateStartMonth > 12
                || saleDateEndMonth < 1 || saleDateEndMonth > 12) {
            return;
        }
        if(saleDateStartDay < 1 || saleDateStartDay > 31
                || saleDateEndDay < 1 || saleDateEndDay > 31 ) {
            return;
        }

        // The end date reuses this calendar; only year, month and day are overwritten, so every
        // other field is the same for both conversions.
        Calendar calUtc = UserActivation.getCalendarUTCInstance();
        calUtc.set(Calendar.YEAR, saleDateStartYear);
        calUtc.set(Calendar.MONTH, saleDateStartMonth - 1); // MONTH starts at 0
        calUtc.set(Calendar.DAY_OF_MONTH, saleDateStartDay);
        final int saleJulianDayStart = UserActivation.getJulianDay(calUtc);

        calUtc.set(Calendar.YEAR, saleDateEndYear);
        calUtc.set(Calendar.MONTH, saleDateEndMonth - 1); // MONTH starts at 0
        calUtc.set(Calendar.DAY_OF_MONTH, saleDateEndDay);
        final int saleJulianDayEnd = UserActivation.getJulianDay(calUtc);

        SettingsUtil.setSaleDataJulianDayStart(context, saleJulianDayStart);
        SettingsUtil.setSaleDataJulianDayEnd(context, saleJulianDayEnd);
        SettingsUtil.setSaleDataPriceInPercent(context, saleDataPriceInPercent);
        SettingsUtil.setSaleDataDaysShown(context, daysShown);
    }

    /**
     * Retrofit WebAPI service.
     */
    private interface WebAPIService {
        /**
         * The relative path is resolved against whichever base URL was chosen, so changing the
         * base URL moves the whole request.
         */
        @GET("full-repo/remoteconfig_bc1.json")
        Call<RemoteConfigData> getRemoteConfigData();
    }
}

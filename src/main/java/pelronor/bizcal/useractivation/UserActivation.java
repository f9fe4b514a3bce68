/*
 * Decides when to show the periodic upgrade message and the sale message, counting in Julian day
 * numbers taken from the device's local time. Each time a message is shown, today's day is
 * recorded in Settings, and the next showing waits until enough days have passed. Neither message
 * appears on the app's first start. Sale timing comes from remote config values for the start day,
 * end day and repeat interval.
 */
package pelronor.bizcal.useractivation;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.MenuActions;
import pelronor.bizcal.Settings;
import pelronor.bizcal.remoteconfig.SettingsUtil;

public abstract class UserActivation {

    /**
     * Shows the upgrade message when the app was first installed more than the given number of
     * days ago and at least that many days have passed since it was last shown. The span is
     * computed in double so it cannot overflow int: 30 days gives 2,592,000,000 ms.
     */
    public static void showUpgradeDialogBCPro(Activity activity, Settings settings, int days) {
        if (activity == null) return;
        if (settings == null) {
            settings = Settings.getInstance(activity);
        }
        if (settings.getFirstStart()) return;

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo("pelronor.bizcal", 0);
            if (pi == null) return;
            double t = pi.firstInstallTime;
            double n = System.currentTimeMillis();
            double m0 = 86_400_000d * days;

            if (t < n-m0) {
                int jmi = settings.getLastDayUpgradeDialogShown();
                Calendar cal = Calendar.getInstance();
                int jdc = getJulianDay(cal);
                int d = jdc - jmi;
                // With days 7, a last shown day of 2460000 and today 2460007, d is 7 and the
                // message shows; on 2460006 it waits.
                if (d >= days) {
                    settings.setLastDayUpgradeDialogShown(jdc);
                    MenuActions.showUpgradeMessageOld(activity);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    public static boolean showSaleDialog(Activity activity, Settings settings) {
        if (activity == null) return false;
        if (settings == null) {
            settings = Settings.getInstance(activity);
        }
        if (settings.getFirstStart()) return false;

        Calendar cal = Calendar.getInstance();
        int jdc = getJulianDay(cal);
        int nj = SettingsUtil.getSaleDataJulianDayStart(activity);
        int oj = SettingsUtil.getSaleDataJulianDayEnd(activity);
        int sl = SettingsUtil.getSaleDataDaysShown(activity);

        // Both sale bounds are inclusive, so the start day and the end day still count.
        if (jdc < nj) return false;
        if (jdc > oj) return false;

        int mi = settings.getLastDaySaleDialogShown();
        int ddd = jdc - mi;
        // Example: with sl 3 and a last shown day of 2460000, today 2460002 gives 2 and no dialog;
        // on 2460003 the dialog shows and that day is saved.
        if (ddd < sl) return false;

        settings.setLastDaySaleDialogShown(jdc);
        MenuActions.showSalesMessage(activity);
        return true;
    }

    public static boolean isSaleActive(Activity activity) {
        Calendar cal = Calendar.getInstance();
        int jdc = getJulianDay(cal);
        int nj = SettingsUtil.getSaleDataJulianDayStart(activity);
        int oj = SettingsUtil.getSaleDataJulianDayEnd(activity);

        if (jdc < nj) return false;
        if (jdc > oj) return false;
        return true;
    }

    private static int getJulianDay(long timeInMillis, long offsetInMillis) {
        // Adding the zone offset makes the day roll over at local midnight. Example: time 0 with
        // offset 0 gives 0 whole days plus 2440588, the day number of the epoch.
        long julianDay = ((timeInMillis + offsetInMillis) / DateUtils.DAY_IN_MILLIS) + 2440588;
        return (int) julianDay;
    }

    public static int getJulianDay(Calendar calendar) {
        long timeInMillis = calendar.getTimeInMillis();
        long offset = calendar.getTimeZone().getOffset(timeInMillis);
        return getJulianDay(timeInMillis, offset);
    }

    public static Calendar getCalendarUTCInstance() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}

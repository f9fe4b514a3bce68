/*
 * Holds the advertising section of the remote config JSON. Gson fills each int field by matching
 * the field's serialized key. The download service reads every getter once and copies each value
 * into shared preferences, so an instance lives only for one download. A key missing from the JSON
 * leaves its field at 0, and that 0 is stored like any other value.
 */
package pelronor.bizcal.remoteconfig;

import com.google.gson.annotations.SerializedName;

/**
 * DTO for server advertising data.
 */
public class Advertising {
    /**
     * Parsing matches on the SerializedName values, not on the Java field names. A field can be
     * renamed freely, but if a key changes on either side the field silently stays 0.
     */
    @SerializedName(value="show_big_banner_in_detail_in_percent")
    private int showBigBannerInDetailViewInPercent;
    @SerializedName(value="bc_pro_ads_in_percent")
    private int bcProAdsInPercent;
    @SerializedName(value="bc2_ads_in_percent")
    private int bc2AdsInPercent;
    @SerializedName(value="show_in_year_view")
    private int showInYearView;
    @SerializedName(value="show_in_month_view")
    private int showInMonthView;
    @SerializedName(value="show_in_week_view")
    private int showInWeekView;
    @SerializedName(value="show_in_day_view")
    private int showInDayView;
    @SerializedName(value="show_in_agenda_view")
    private int showInAgendaView;
    @SerializedName(value="show_in_manage_fragment")
    private int showInManageFragment;
    @SerializedName(value="show_in_detail_view")
    private int showInDetailView;
    @SerializedName(value="show_in_edit_activity")
    private int showInEditActivity;
    @SerializedName(value="show_always_on_tablets")
    private int showAlwaysOnTablets;

    public int getShowBigBannerInDetailViewInPercent() {
        return showBigBannerInDetailViewInPercent;
    }

    public int getBcProAdsInPercent() { return bcProAdsInPercent; }

    public int getBc2AdsInPercent() { return bc2AdsInPercent; }

    public int getShowInYearView() { return showInYearView; }

    public int getShowInMonthView() { return showInMonthView; }

    public int getShowInWeekView() { return showInWeekView; }

    public int getShowInDayView() { return showInDayView; }

    public int getShowInAgendaView() { return showInAgendaView; }

    public int getShowInManageFragment() { return showInManageFragment; }

    public int getShowInDetailView() { return showInDetailView; }

    public int getShowInEditActivity() { return showInEditActivity; }

    public int getShowAlwaysOnTablets() { return showAlwaysOnTablets; }
}

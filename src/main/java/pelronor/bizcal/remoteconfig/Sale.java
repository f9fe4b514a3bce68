package pelronor.bizcal.remoteconfig;

import com.google.gson.annotations.SerializedName;

/**
 * DTO for the server's sale data: the sale window (month 1-based) and the price in percent.
 */
public class Sale {
    /**
     * A key missing from the JSON leaves its int at 0, which the caller rejects.
     */
    @SerializedName(value="start_year")
    private int startYear;
    @SerializedName(value="start_month")
    private int startMonth;
    @SerializedName(value="start_day")
    private int startDay;
    @SerializedName(value="end_year")
    private int endYear;
    @SerializedName(value="end_month")
    private int endMonth;
    @SerializedName(value="end_day")
    private int endDay;
    @SerializedName(value="price_in_percent")
    private int pricePercent;
    @SerializedName(value="days_shown")
    private int daysShown;

    public int getStartYear() { return startYear; }

    public int getStartMonth() { return startMonth; }

    public int getStartDay() { return startDay; }

    public int getEndYear() { return endYear; }

    public int getEndMonth() { return endMonth; }

    public int getEndDay() { return endDay; }

    public int getPricePercent() { return pricePercent; }

    public int getDaysShown() { return daysShown; }
}

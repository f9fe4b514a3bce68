/*
 * Holds integer resource IDs with the 0x7f0a prefix for Resources.getInteger, which returns the
 * stored number with no unit conversion.
 */
package pelronor.bizcal;

/**
 * contains references the integer resources
 */
public abstract class R$integer {
    public static int max_height_mini_view_1_row_dp=0x7f0a0008;
    public static int max_height_mini_view_dp=0x7f0a0009;
    public static int max_width_short_month_label_dp=0x7f0a000a;
}

/*
 * Holds IDs of color resources, all with the 0x7f06 prefix. The ID is not the color:
 * ContextCompat.getColor or Resources.getColor turns it into an ARGB int, and passing the raw ID
 * where a color is expected paints an unrelated value, since 0x7f060004 read as ARGB is a nearly
 * opaque dark shade.
 */
package pelronor.bizcal;

public abstract class R$color {
    public static int bizcal2_brand=0x7f060004;
    public static int bizcal2_brand_red=0x7f060005;
    public static int black=0x7f060006;
    public static int blue=0x7f060008;
    public static int blue_dark=0x7f060009;
    public static int blue_light=0x7f06000a;
    public static int blue_navi=0x7f06000b;
    public static int blue_very_light=0x7f06000d;
    public static int fullversion_banner_gold=0x7f060040;
    public static int grey=0x7f060042;
    public static int grey_absolute_dark=0x7f060043;
    public static int grey_absolute_light=0x7f060044;
    public static int grey_dark=0x7f060046;
    public static int grey_light=0x7f060047;
    public static int grey_not_quite_black=0x7f060049;
    public static int grey_tombstone=0x7f06004a;
    public static int icon_color=0x7f060066;
    public static int marmalade_light_orange=0x7f060068;
    public static int violet_very_dark=0x7f0600c0;
    public static int white=0x7f0600c1;
    public static int yellow_light=0x7f0600c5;
    public static int yellow_very_light=0x7f0600c6;
}

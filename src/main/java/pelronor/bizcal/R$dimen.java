/*
 * Holds dimension resource IDs with the 0x7f07 prefix; getDimension returns a float already scaled
 * to pixels and getDimensionPixelSize rounds it to an int, so a text size read here goes to
 * TextView.setTextSize with TypedValue.COMPLEX_UNIT_PX, because the one-argument form treats its
 * number as sp.
 */
package pelronor.bizcal;

/**
 * contains references the dimension resources
 */
public abstract class R$dimen {
    public static int holo_widget_agenda_header=0x7f07002f;
    public static int holo_widget_cell_textsize_big=0x7f070031;
    public static int holo_widget_cell_textsize_extrasmall=0x7f070032;
    public static int holo_widget_cell_textsize_small=0x7f070034;
    public static int holo_widget_textsize_small=0x7f070037;
    public static int holo_widget_textsize_small_oneline=0x7f070038;
    public static int holo_widget_textsize_tiny=0x7f070039;
    public static int touch_target_min_small=0x7f07008c;
}

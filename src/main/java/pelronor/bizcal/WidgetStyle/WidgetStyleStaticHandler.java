/*
 * Defines the fixed set of built-in widget styles and their display order. getStyleAt maps a
 * display position to an id through the styles array, and getStyleForID builds the matching
 * WidgetStyle from a switch with one case per id. Nothing is cached, so each call allocates a new
 * WidgetStyle. WidgetStyleHandler iterates from 0 to size() and relies on every id in the array
 * having a case, and on each case passing its own id back as the style id.
 */
package pelronor.bizcal.WidgetStyle;

/**
 * Abstract with only static members, so it cannot be instantiated directly and is used through the
 * class name.
 */
public abstract class WidgetStyleStaticHandler {

    // ids of the available styles in display order
    private static int[] styles = {9,0,10,7,1,2,3,8,4,5,6};

    /**
     * Number of entries in the styles array (11), which is also the count of positions getStyleAt
     * accepts, 0 to 10.
     */
    public static int size() {
        return styles.length;
    }

    public static WidgetStyle getStyleAt(int location) {
        // A location outside 0 to size()-1 throws ArrayIndexOutOfBoundsException. Example:
        // location 0 gives id 9 (Absolute Black), and location 2 gives id 10 (Old School).
        int id = styles[location];
        // The array holds each id from 0 to 10 exactly once and each has a case below, so a valid
        // location never yields null here.
        return getStyleForID(id);
    }

    public static WidgetStyle getStyleForID(int id) {
        WidgetStyle widgetStyle;
        // Every case passes its arguments in this order: id, name, background, header and footer
        // drawables, general, h1 and h2 text colors, line color, today, sunday, saturday,
        // last-month and all-day highlight colors, then showWhiteBackground,
        // useDarkIconsOnGeneralBackground, useDarkIconsOnHeader.
        switch (id) {
            // Id 0 sits at display position 1; header and footer share one drawable, and the flags
            // (true, false, false) request a white background without dark icons.
            case 0:
                 // In every branch the first argument equals the case label, which keeps getId()
                 // equal to the requested id and the map keys in WidgetStyleHandler consistent.
                 widgetStyle = new WidgetStyle(0,
                        "Standard",
                        pelronor.bizcal.R.drawable.widget_shape_grey_gradient,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.blue_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        true,
                        false,
                        false);
                break;
            // Id 1 (position 4) matches id 0 except for the background drawable and the all-day
            // highlight color.
            case 1:
                widgetStyle = new WidgetStyle(1,
                        "Night Sky",
                        pelronor.bizcal.R.drawable.widget_shape_blue,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.blue_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        false);
                break;
            // Id 2 (position 5) is the only style that asks for dark icons on the header alone
            // (true, false, true); its h1 text uses a dark color while h2 stays white.
            case 2:
                widgetStyle = new WidgetStyle(2,
                        "Violet Bloom",
                        pelronor.bizcal.R.drawable.widget_shape_violet2,
                        pelronor.bizcal.R.drawable.widget_shape_violet_and_white_header,
                        pelronor.bizcal.R.drawable.widget_shape_violet_and_white_footer,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.violet_very_dark,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey,
                        pelronor.bizcal.R.color.marmalade_light_orange,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        true);
                break;
            // Id 3 (position 6) pairs a shared header drawable with a separate footer drawable,
            // and uses blue shades for the sunday, saturday and last-month highlights.
            case 3:
                widgetStyle = new WidgetStyle(3,
                        "Mother Nature",
                        pelronor.bizcal.R.drawable.widget_shape_blue_green_gradient,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.drawable.widget_shape_light_ocker2,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.blue_very_light,
                        pelronor.bizcal.R.color.blue_very_light,
                        pelronor.bizcal.R.color.blue,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        false);
                break;
            // Id 4 (position 8) has all three flags false, so it requests neither a white
            // background nor dark icons.
            case 4:
                widgetStyle = new WidgetStyle(4,
                        "Carribean Flair",
                        pelronor.bizcal.R.drawable.widget_shape_carribeanblue,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.drawable.widget_shape_footer,
                        pelronor.bizcal.R.color.blue_dark,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.blue_dark,
                        pelronor.bizcal.R.color.grey,
                        pelronor.bizcal.R.color.yellow_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        false,
                        false,
                        false);
                break;
            // Id 5 (position 9) is the only style with all three flags true, and its text and line
            // colors are dark rather than light.
            case 5:
                widgetStyle = new WidgetStyle(5,
                        "Warm Sunrise",
                        pelronor.bizcal.R.drawable.widget_shape_sunrise,
                        pelronor.bizcal.R.drawable.widget_shape_red,
                        pelronor.bizcal.R.drawable.widget_shape_red2,
                        pelronor.bizcal.R.color.grey_dark,
                        pelronor.bizcal.R.color.black,
                        pelronor.bizcal.R.color.grey_dark,
                        pelronor.bizcal.R.color.grey_dark,
                        pelronor.bizcal.R.color.yellow_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        true,
                        true);
                break;
            // Id 6 (position 10) is last in display order; its text colors, line color and flags
            // match id 0, while header and footer use their own drawables.
            case 6:
                widgetStyle = new WidgetStyle(6,
                        "Irish Coffee",
                        pelronor.bizcal.R.drawable.widget_shape_coffee,
                        pelronor.bizcal.R.drawable.widget_shape_light_ocker,
                        pelronor.bizcal.R.drawable.widget_shape_light_ocker2,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        false);
                break;
            // Id 7 (position 3) uses one drawable for background, header and footer, and asks for
            // dark icons in both places without the white background flag (false, true, true).
            case 7:
                widgetStyle = new WidgetStyle(7,
                        "White Standard",
                        pelronor.bizcal.R.drawable.widget_shape_white,
                        pelronor.bizcal.R.drawable.widget_shape_white,
                        pelronor.bizcal.R.drawable.widget_shape_white,
                        pelronor.bizcal.R.color.blue_dark,
                        pelronor.bizcal.R.color.grey_dark,
                        pelronor.bizcal.R.color.black,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        false,
                        true,
                        true);
                break;
            // Id 8 (position 7) is the only style whose general text color is white and the only
            // one with a yellow h2 color.
            case 8:
                widgetStyle = new WidgetStyle(8,
                        "Samba",
                        pelronor.bizcal.R.drawable.widget_shape_green_gradient,
                        pelronor.bizcal.R.drawable.widget_shape_yellow_header,
                        pelronor.bizcal.R.drawable.widget_shape_yellow_footer,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.yellow_light,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.yellow_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.yellow_very_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        false);
                break;
            // Id 9 is first in display order (position 0), so it is also the entry that
            // WidgetStyleHandler.getPositionOfStyle falls back to; like id 7 it reuses one
            // drawable for background, header and footer.
            case 9:
                widgetStyle = new WidgetStyle(9,
                        "Absolute Black",
                        pelronor.bizcal.R.drawable.widget_shape_black,
                        pelronor.bizcal.R.drawable.widget_shape_black,
                        pelronor.bizcal.R.drawable.widget_shape_black,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.blue_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.white,
                        true,
                        false,
                        false);
                break;
            // Id 10 (position 2) asks for dark icons only on the general background (false, true,
            // false), the reverse of id 2.
            case 10:
                widgetStyle = new WidgetStyle(10,
                        "Old School",
                        pelronor.bizcal.R.drawable.widget_shape_white_pure,
                        pelronor.bizcal.R.drawable.widget_shape_blue_navi,
                        pelronor.bizcal.R.drawable.widget_shape_blue_navi_footer,
                        pelronor.bizcal.R.color.black,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.black,
                        pelronor.bizcal.R.color.grey_light,
                        pelronor.bizcal.R.color.yellow_light,
                        pelronor.bizcal.R.color.blue_light,
                        pelronor.bizcal.R.color.blue_light,
                        pelronor.bizcal.R.color.white,
                        pelronor.bizcal.R.color.grey_light,
                        false,
                        true,
                        false);
                break;
            // Any id outside 0 to 10 yields null, so callers passing stored ids must handle a null
            // style; getStyleAt never reaches this branch for the ids in the styles array.
            default:
                widgetStyle = null;
        }
        // Two calls with the same id return distinct objects, so styles must be compared by
        // getId() rather than by reference.
        return widgetStyle;
    }
}

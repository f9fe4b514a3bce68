package pelronor.bizcal.appwidget.holo;

/***
 * This interface defines integer array of color themes (color attributes) available for the Agenda widget theme chooser.
 */
public interface WidgetPreferenceColorThemesAgenda { // this interface defines the color themes available for the widgets

    /***
     * This array contains the colors for the dark color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_DARK = //
            new int[] { 0x80000000, // background
                    0xffffffff, // buttons
                    0xffffffff, // date
                    0x80ffffff, // day
                    0xffffffff, // title
                    0x80ffffff }; // timeandlocation

    /***
     * This array contains the colors for the light color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT = //
            new int[] { 0xddffffff, // background
                    0xff000000, // buttons
                    0xff000000, // date
                    0x55000000, // day
                    0xff000000, // title
                    0x55000000 }; // timeandlocation

    /***
     * This array contains the colors for the Caribbean Flair color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR = //
            new int[] { 0x4473C3FF, // background
                    0xffffffff, // buttons
                    0xffffffff, // date
                    0x90ffffff, // day
                    0xddffffff, // title
                    0x90ffffff }; // timeandlocation

    /***
     * This array contains the colors for the Mother Nature color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE = //
            new int[] { 0xaa003E2D, // background
                    0xccceffef, // buttons
                    0xccceffef, // date
                    0xccceffef, // day
                    0xccffffff, // title
                    0xccceffef }; // timeandlocation

    /***
     * This array contains the colors for the Night Sky color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY = //
            new int[] { 0xaa001750, // background
                    0xffefe9a2, // buttons
                    0xffefe9a2, // date
                    0x80efe9a2, // day
                    0xffefe9a2, // title
                    0x80efe9a2 }; // timeandlocation

    /***
     * This array contains the colors for the Violet Bloom color theme.
     */
    public static final int[] HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM = //
            new int[] { 0x4477008C, // background
                    0xffffffff, // buttons
                    0xffffffff, // date
                    0x80ffffff, // day
                    0xffffffff, // title
                    0x80ffffff }; // timeandlocation

    /***
     * This array contains all color themes as array.
     */
    public static final int[][] HOLO_WIDGET_AGENDA_COLOR_THEMES = //
            new int[][] {       //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_DARK,        //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT,       //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR,  //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE,    //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY,        //
                    HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM      //
            };
}

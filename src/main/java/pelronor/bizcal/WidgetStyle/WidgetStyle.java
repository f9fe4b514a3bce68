/*
 * Holds one widget color scheme as a fixed set of Android resource ids, together with three flags
 * for a white background and dark icons. The ids are drawable ids for the background, header and
 * footer shapes, and color ids for text, grid lines and day highlights. Every field is private and
 * has no setter, so a style built by WidgetStyleStaticHandler.getStyleForID can only be read
 * afterwards.
 */
package pelronor.bizcal.WidgetStyle;

public class WidgetStyle {

    /**
     * Numeric key that WidgetStyleStaticHandler and WidgetStyleHandler use to find a style; the
     * only constructor overwrites this default and the empty name.
     */
    private int id = 0;
    private String name = "";
    /**
     * These three hold drawable resource ids, not colors, and come back through getBGRessource,
     * getHeaderRessource and getFooterRessource.
     */
    private int bg;
    private int header;
    private int footer;

    /**
     * This field and the color fields below hold color resource ids (R.color values in every
     * built-in style), not packed ARGB values.
     */
    private int txt_gen;
    private int txt_h1;
    private int txt_h2;

    private int lineColor;
    private int todayHigh;
    private int sundayHigh;
    private int saturdayHigh;
    private int lastMonthHigh;
    private int allDayHigh;

    private boolean showWhiteBackground, useDarkIconsOnHeader, useDarkIconsOnGeneralBackground;

    /**
     * The last three parameters come in the order showWhiteBackground,
     * useDarkIconsOnGeneralBackground, useDarkIconsOnHeader, which differs from the field
     * declaration order, so positional callers such as WidgetStyleStaticHandler must follow this
     * parameter list.
     */
    public WidgetStyle(int id, String name, int bg, int header, int footer, int txt_gen, int txt_h1, int txt_h2, int lineColor, int todayHigh, int sundayHigh, int saturdayHigh, int lastMonthHigh, int allDayHigh,  boolean showWhiteBackground, boolean useDarkIconsOnGeneralBackground, boolean useDarkIconsOnHeader) {
        this.id = id;
        this.name = name;
        this.bg = bg;
        this.header = header;
        this.footer = footer;
        this.txt_gen = txt_gen;
        this.txt_h1 = txt_h1;
        this.txt_h2 = txt_h2;
        this.lineColor = lineColor;
        this.todayHigh = todayHigh;
        this.sundayHigh = sundayHigh;
        this.saturdayHigh = saturdayHigh;
        this.lastMonthHigh = lastMonthHigh;
        this.allDayHigh = allDayHigh;

        this.showWhiteBackground = showWhiteBackground;
        this.useDarkIconsOnHeader = useDarkIconsOnHeader;
        this.useDarkIconsOnGeneralBackground = useDarkIconsOnGeneralBackground;
    }

    /**
     * View ids in the widget layout that a style paints: header, footer and background image.
     */
    public final static int RESSOURCE_HEADER = pelronor.bizcal.R.id.widget_header;
    public final static int RESSOURCE_FOOTER = pelronor.bizcal.R.id.widget_footer;
    public final static int RESSOURCE_BG = pelronor.bizcal.R.id.imageView;

    /**
     * Builds a new array on every call, so a caller may change its copy without affecting others;
     * the content is the same for every style because it uses only the static ids.
     */
    public Integer[] getVisibleViews() {
        return new Integer[] {
                RESSOURCE_HEADER,
                RESSOURCE_FOOTER,
                RESSOURCE_BG,
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBGRessource() {
        return bg;
    }

    public int getHeaderRessource() {
        return header;
    }

    public int getFooterRessource() {
        return footer;
    }

    public int getGeneralTextColor() {
        return txt_gen;
    }

    public int getH1TextColor() {
        return txt_h1;
    }

    public int getH2TextColor() {
        return txt_h2;
    }

    public int getTodayHighlightingColor() {
        return todayHigh;
    }

    public int getSundayHighlightingColor() {
        return sundayHigh;
    }

    public int getSaturdayHighlightingColor() {
        return saturdayHigh;
    }

    public int getAllDayHighlightingColor() {
        return allDayHigh;
    }

    public int getLineColor() {
        return lineColor;
    }

    public boolean isWhiteBackgroundEnabled() {
        return showWhiteBackground;
    }

    public boolean useDarkIconsOnGeneralBackground() {
        return useDarkIconsOnGeneralBackground;
    }

    public boolean useDarkIconsOnHeader() {
        return useDarkIconsOnHeader;
    }
}

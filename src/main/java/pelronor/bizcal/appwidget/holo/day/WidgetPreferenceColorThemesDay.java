/*
 * Holds the color themes of the day widget. Each array has four ARGB values in the order
 * background, date, title, time and location; HOLO_WIDGET_DAY_COLOR_THEMES collects the six themes
 * and is passed to the appearance page's theme chooser.
 */
package pelronor.bizcal.appwidget.holo.day;

public interface WidgetPreferenceColorThemesDay {
	int[] HOLO_WIDGET_DAY_COLOR_THEME_DARK = new int[]{0x80000000, 0xffffffff, 0xffffffff, 0x99ffffff}; // background, date, title, time&location
	int[] HOLO_WIDGET_DAY_COLOR_THEME_LIGHT = new int[]{0xddffffff, 0xff000000, 0xff000000, 0x55000000};
	
	int[] HOLO_WIDGET_DAY_COLOR_THEME_CARRIBEANFLAIR = new int[]{0x4473c3ff, 0xffffffff, 0xddffffff, 0x90ffffff};
	int[] HOLO_WIDGET_DAY_COLOR_THEME_MOTHERNATURE = new int[]{0xaa003e2d, 0xccceffef, 0xccffffff, 0xccceffef};
	int[] HOLO_WIDGET_DAY_COLOR_THEME_NIGHTSKY = new int[]{0xaa001750, 0xffefe9a2, 0xffefe9a2, 0x80efe9a2};
	int[] HOLO_WIDGET_DAY_COLOR_THEME_VIOLETBLOOM = new int[]{0x4477008c, 0xffffffff, 0xffffffff, 0x80ffffff};

	
	/**
	 * Dark comes first, and its four values equal the color-picker defaults used on the appearance
	 * page.
	 */
	int[][] HOLO_WIDGET_DAY_COLOR_THEMES = new int[][]{HOLO_WIDGET_DAY_COLOR_THEME_DARK,HOLO_WIDGET_DAY_COLOR_THEME_LIGHT,
			HOLO_WIDGET_DAY_COLOR_THEME_CARRIBEANFLAIR, HOLO_WIDGET_DAY_COLOR_THEME_MOTHERNATURE,
			HOLO_WIDGET_DAY_COLOR_THEME_NIGHTSKY, HOLO_WIDGET_DAY_COLOR_THEME_VIOLETBLOOM};
}

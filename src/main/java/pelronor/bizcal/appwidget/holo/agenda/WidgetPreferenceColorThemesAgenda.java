/*
 * Holds the color themes for the agenda widget as six-entry ARGB int arrays, collected in a table
 * that the appearance settings pass to the theme chooser. Within each array, the entry order
 * matches the order of the color keys given to that chooser: background, buttons, date text, day
 * text, title text, and time-and-location text. A theme therefore supplies one value for each of
 * the six color pickers.
 */
package pelronor.bizcal.appwidget.holo.agenda;

public interface WidgetPreferenceColorThemesAgenda {
	/**
	 * The dark theme is a half-transparent black background (alpha 0x80) with white text, plus
	 * 0x99-alpha white for the day and time/location text. These same values serve as the color
	 * picker defaults.
	 */
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_DARK =  new int[] { 						0x80000000, 
										 															 					0xffffffff,
										 														   					0xffffffff,
										 														   					0x99ffffff,
										 														   					0xffffffff,
										 														   					0x99ffffff,
																																};
	/**
	 * The light theme inverts the dark one: a mostly opaque white background with black text, and
	 * 0x55-alpha black for the secondary lines.
	 */
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT =  new int[] { 						0xddffffff, 
										 															 					0xff000000,
										 														   					0xff000000,
										 														   					0x55000000,
										 														   					0xff000000,
										 														   					0x55000000,
																	     														};
	
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR =  new int[] {		0x4473c3ff,
										 																			 										  0xffffffff,
										 														   											0xffffffff,
										 														   											0x90ffffff,
										 														   											0xddffffff,
										 														   											0x90ffffff,
																																						};
	
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE =  new int[] { 			0xaa003e2d, 
										 															 					0xcccefeef,
										 														   					0xcccefeef,
										 														   					0xcccefeef,
										 														   					0xccffffff,
										 														   					0xcccefeef,
																	     														};
	
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY =  new int[] { 					0xaa001750, 
										 															 					0xffefe9a2,
										 														   					0xffefe9a2,
										 														   					0x80efe9a2,
										 														   					0xffefe9a2,
										 														   					0x80efe9a2,
																	     														};
	
	public static int[] HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM =  new int[] { 	  	0x4477008c, 
										 															 					0xffffffff,
										 														   					0xffffffff,
										 														   					0x80ffffff,
										 														   					0xffffffff,
										 														   					0x80ffffff,
																	     														};

	/**
	 * The order of this table matters, because the chooser's default value "0" matches the dark
	 * theme at index 0. Adding a theme means adding a six-entry array here in the same color
	 * order.
	 */
	public static int[][] HOLO_WIDGET_AGENDA_COLOR_THEMES = new int[][] {
																												HOLO_WIDGET_AGENDA_COLOR_THEME_DARK,
																												HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT,
																												HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR,
																												HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE,
																												HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY,	
																												HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM };

}

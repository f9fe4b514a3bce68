package pelronor.bizcal.appwidget.holo.month;

/**
 * Each row holds 15 ints, one per theme chooser key, in this order: background, two 0/1 flags for
 * the _BOOL keys, Monday to Sunday backgrounds, today, buttons, date text, weekday text,
 * day-of-month text. Colors are ARGB ints, so 0xdd000000 is black at alpha 0xdd, which is 221 of
 * 255 or about 87% opaque.
 */
public interface WidgetPreferenceColorThemesMonth {


	/**
	 * Holo month widget color themes, one value per color preference of the theme chooser
	 */
	//Color theme for Dark
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_DARK[] 
			= {0xdd000000
			, 0
			, 1
			, 0xdd000000
			, 0xdd000000
			, 0xdd000000
			, 0xdd000000
			, 0xdd000000 
			, 0xdd000000			
			, 0xdd000000 
			, 0xff333333            //color_background_today;
			, 0xffffffff            //color_buttons; 
			, 0xffffffff            //color_text_date;
			, 0x80ffffff            //color_text_weekdays;
			, 0xffffffff            //color_text_dayofmonth;	
			};
	
	//Color theme for Light
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT[] 
			= {0xddffffff			//color_background;
			, 1	 					//dim_prev_next
			, 1	 					//backgrounds_as_defaults
			, 0xddffffff
			, 0xddffffff
			, 0xddffffff
			, 0xddffffff
			, 0xddffffff
			, 0xddffffff
			, 0xddffffff
			, 0xffffffff            //color_background_today;
			, 0xff000000            //color_buttons; 
			, 0xff000000            //color_text_date;
			, 0x55000000            //color_text_weekdays;
			, 0xff000000            //color_text_dayofmonth;	
			};

	//Color theme for CarribeanFlair
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR[] 
			= {0x8873C3FF
			, 1	 //dim_prev_next
			, 0	 //backgrounds_as_defaults
			, 0xAAFFF8B7
			, 0xAAFFF8B7
			, 0xAAFFF8B7
			, 0xAAFFF8B7
			, 0xAAFFF8B7 
			, 0xAAFFF8B7			
			, 0xAAFFF8B7 
			, 0x8873C3FF            //color_background_today;
			, 0xffffffff            //color_buttons; 
			, 0xffffffff            //color_text_date;
			, 0x55FFFFFF            //color_text_weekdays;
			, 0xDD2D2900			//color_text_dayofmonth;	
			};

	//Color theme for MotherNature
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE[] 
			= {0xAA003E2D
			, 0	 //dim_prev_next
			, 0	 //backgrounds_as_defaults
			, 0xCCFFFFFF
			, 0xCCFFFFFF
			, 0xCCFFFFFF
			, 0xCCFFFFFF
			, 0xCCFFFFFF 
			, 0xDDFFFFFF			
			, 0xffffffff 
			, 0x88CEFFEF            //color_background_today;
			, 0xCCCEFFEF            //color_buttons; 
			, 0xCCCEFFEF            //color_text_date;
			, 0xCCCEFFEF            //color_text_weekdays;
			, 0xff000000            //color_text_dayofmonth;
			};

	//Color theme for NightSky
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY[] 
			= {0xff001750 
			, 1	 					//dim_prev_next
			, 0	 					//backgrounds_as_defaults
			, 0xee001750
			, 0xee001750
			, 0xee001750
			, 0xee001750
			, 0xee001750
			, 0xff000c2a
			, 0xff000000
			, 0x80ffffff            //color_background_today;
			, 0xffffffff            //color_buttons; 
			, 0xffffffff            //color_text_date;
			, 0x80ffffff            //color_text_weekdays;
			, 0xffffffff            //color_text_dayofmonth;
			};

	//Color theme for VioletBloom
	public static final int HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM[] 
			= {0xaa77008c
			, 0	 //dim_prev_next
			, 0	 //backgrounds_as_defaults
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xddf8ceff
			, 0xaa77008c            //color_background_today;
			, 0xffffffff            //color_buttons; 
			, 0xffffffff            //color_text_date;
			, 0x80ffffff            //color_text_weekdays;
			, 0xff000000            //color_text_dayofmonth;
			};
	
	/**
	 * A theme's index is its position in this array. The LIGHT row at index 1 holds the same
	 * values as the defaults on the appearance screen. Every row must keep exactly 15 entries to
	 * cover each key of the theme chooser list.
	 */
	public static final int[][] HOLO_WIDGET_MONTH_COLOR_THEMES
		= {  HOLO_WIDGET_AGENDA_COLOR_THEME_DARK
			,HOLO_WIDGET_AGENDA_COLOR_THEME_LIGHT
			,HOLO_WIDGET_AGENDA_COLOR_THEME_CARRIBEANFLAIR
			,HOLO_WIDGET_AGENDA_COLOR_THEME_MOTHERNATURE
			,HOLO_WIDGET_AGENDA_COLOR_THEME_NIGHTSKY
			,HOLO_WIDGET_AGENDA_COLOR_THEME_VIOLETBLOOM
		};
	
}

/*
 * Renders a six-week month grid onto an Android Canvas for a widget, with day numbers, week
 * numbers, cell highlights and calendar and task entries shown either as hour bars or as title
 * lines. The constructor scales the base layout sizes by a text-size factor and the two font
 * percentages, and sets up the paints from the widget style or the theme. drawAllDays loads or
 * reuses the entries and walks 42 days from the start time. For each day it places all-day entries
 * into rows of a 42×10 slot table, works out the cell position and calls draw. draw reads the
 * per-day state that drawAllDays leaves in fields (date, strings, today, weekend and other-month
 * flags), so it depends on that loop having set them. After the loop, each entry's all-day
 * draw-day count is reset to zero so that the next pass assigns rows afresh.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import pelronor.bizcal.WidgetStyle.WidgetStyle;

/**
 * Per-day drawing state lives in fields rather than parameters: drawAllDays writes it for the
 * current day, then calls draw, which reads it.
 */
public class WidgetMonthDay {
	/**
	 * Date of the cell being drawn. month is the 0-based Calendar value. These are reassigned on
	 * each iteration of drawAllDays.
	 */
	private int day, month, year;

	/**
	 * weekStr is empty except on the configured first weekday, so draw prints a week number once
	 * per row.
	 */
	private String dayStr, weekStr;

	private Calendar cal;
	private CalendarEntries entries;
	/**
	 * Selects between bar mode (MonthActivity.MODE_SHOW_BARS) and title-line mode, in both
	 * drawAllDays and draw.
	 */
	private int mode;
	private boolean is_saturday;
	private boolean is_sunday;
	/**
	 * All-day rows reserved in bar mode. It starts at 2 on each drawAllDays call, grows with the
	 * rows used, and is capped at all_day_lines. Because it is a running maximum, earlier cells of
	 * a pass can be laid out with fewer rows than later ones.
	 */
	private int max_all_day_spaces;
	private float slot_spacing;
	/**
	 * Maps an event id (Long) to the part of an all-day title not yet shown, so the next day's
	 * cell continues the text. An empty string means the title has been fully shown.
	 */
	private Hashtable titleToDraw;
	private boolean useDesignHighlighting;

	/**
	 * Visible hour range of a day in bar mode, read from settings on each drawAllDays call.
	 */
	private int dayStartsAt, dayEndsAt;

	private final long millisPerHour = 3600000; // 1000 (milis) * 3600 (sec)

	// Layout
	private int v_space_top_balken = 14;
	/**
	 * Base sizes in unscaled units. The constructor multiplies most of them by faktor.
	 * v_space_top_balken is recomputed in draw from the number of all-day rows.
	 */
	private int v_space_bottom_balken = 5;
	private int h_space_left_balken = 22;
	private int h_space_right_balken = 5;

	private int v_space_top_allday = 0;
	private int v_space_between_allday = 1;
	private int height_allday = 5;
	private int allday_spacing_first_last = 5; // space at begin or end of allday

	private int h_space_number = 13;
	private int h_space_text = 3;
	private int h_space_bitmap = 12;

	/**
	 * Baseline offset of the day number. drawAllDays recomputes it for each day from the _bars or
	 * _text base value, depending on the mode.
	 */
	private int v_space_number; // calculated from v_space_number_bars or _text
	private int v_space_number_bars = 27;
	private int v_space_number_text = 16;
	/**
	 * Standard text size divided by 21, then divided again by 1.5 on high-resolution tablets. A
	 * size of 21 gives 1.0 and a size of 28 gives about 1.333.
	 */
	private float faktor;

	/**
	 * Pixel height of the glyph "8" at number_size. Title-line mode uses it to place the first
	 * title line below the day number.
	 */
	private int number_height;
	private int number_size = 16; // standard day font size for month view

	private int title_size = 16; // standard font size for titles in month view
	/**
	 * Pixel height of the glyph "A" at title_size. It sizes the title background bars.
	 */
	private int title_height;

	private int h_space_week_number = 13;
	private int v_space_bottom_week_number = 7;
	private int text_size_week = 12;
	/**
	 * Alpha for entry bars on days outside monthToShow. The widget value applies when a style is
	 * set.
	 */
	private int alpha_value = 175;
	private int alpha_value_widget = 150;
	/**
	 * Set by drawAllDays for the current day and read by draw.
	 */
	private boolean last_or_next_month = false;
	private boolean today = false;

	// Other variables
	private int defaultTextColor;
	/**
	 * Scratch rectangle reused for text measurements.
	 */
	private Rect bounds = new Rect();
	private Paint paintNumber;
	private Paint paintTitle;
	private Paint paintWeekText;
	private Paint paintRect;
	private Paint paintRectBorder;
	private Paint paintRectBG;
	private Paint paintLine;
	private Resources.Theme rTheme;
	private TypedValue styleID;
	private Context context;
	/**
	 * selectedYear 0 means no selection. eventLength and eventStartTime decide which other days
	 * get the selection-range fill.
	 */
	private int selectedYear = 0, selectedMonth, selectedDay, eventLength;
	private long eventStartTime;
	/**
	 * When false, the next drawAllDays reuses the loaded entries once and then sets this back to
	 * true.
	 */
	private boolean reloadEntries = true;
	private int fontMonthText;
	private int fontMonthNumbers;
	/**
	 * Highlight alpha from the widget preferences. 255 means it is left unchanged.
	 */
	private int alpha = 255;

	private Bitmap arrow_down;
	private Bitmap arrow_up;
	private Bitmap pointer;
	private Settings settings;
	private WidgetStyle style;

	/**
	 * Task checkbox geometry. These stay 0 unless task support is enabled.
	 */
	private int square_size = 0;
	private int square_spacing_top = 0;
	private int square_stroke_width = 0;

	/**
	 * Scales the layout to the text-size setting. For example, with faktor 1.0 and
	 * fontMonthNumbers 150: number_size becomes 16×1.5 = 24, h_space_number becomes 13 +
	 * round(13×0.5/2) = 16, and h_space_bitmap becomes 12 + round(12×0.5/3) = 14.
	 */
	public WidgetMonthDay(int fontMonthText, int fontMonthNumbers,
			Context context, WidgetStyle style) {
		this.context = context;
		this.fontMonthText = fontMonthText;
		this.fontMonthNumbers = fontMonthNumbers;
		this.style = style;
		settings = Settings.getInstance(context);
		rTheme = context.getTheme();
		styleID = new TypedValue();

		// Faktor for larger font sizes
		faktor = settings.getStandardTextSize() / 21.0f;
		if (settings.isHighResolutionTablet())
			faktor = faktor / 1.5f;
		number_size = Math.round(number_size * faktor);
		// Titles also scale by fontMonthText as a percentage. For example, faktor 1.0 at 125 gives
		// round(16×1.25) = 20.
		title_size = Math.round(title_size * faktor * fontMonthText / 100f);
		text_size_week = Math.round(text_size_week * faktor);

		v_space_bottom_balken = Math.round(v_space_bottom_balken * faktor);
		h_space_left_balken = Math.round(h_space_left_balken * faktor);
		h_space_right_balken = Math.round(h_space_right_balken * faktor);
		v_space_top_allday = Math.round(v_space_top_allday * faktor);
		v_space_between_allday = Math.round(v_space_between_allday * faktor);
		height_allday = Math.round(height_allday * faktor);
		allday_spacing_first_last = Math.round(allday_spacing_first_last
				* faktor);
		h_space_number = Math.round(h_space_number * faktor);
		h_space_text = Math.round(h_space_text * faktor);
		h_space_bitmap = Math.round(h_space_bitmap * faktor);
		v_space_number = Math.round(v_space_number * faktor);
		h_space_week_number = Math.round(h_space_week_number * faktor);
		v_space_bottom_week_number = Math
				.round(v_space_bottom_week_number * faktor);
		// At 100 percent the number size and spacing keep their faktor-scaled values.
		if (fontMonthNumbers != 100) {
			float x = fontMonthNumbers / 100f;
			number_size = Math.round(number_size * x);
			h_space_number = h_space_number
					+ Math.round(h_space_number * (x - 1) / 2.0f);
			h_space_bitmap = h_space_bitmap
					+ Math.round(h_space_bitmap * (x - 1) / 3.0f);
		}

		// draw checks each bitmap for null before drawing it.
		arrow_up = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.arrow_up);
		arrow_down = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.arrow_down);
		pointer = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pointer);

		paintNumber = new Paint();
		// With a style, its heading color is used and the theme attribute is not queried, because
		// the || short-circuits. Without a style, a resolved text_color attribute supplies the
		// color.
		if (style!=null || !rTheme.resolveAttribute(R.attr.text_color,
				styleID, true))
			defaultTextColor = context.getResources().getColor(
					style.getH2TextColor()); // standard day font color for month
												// view
		else
			defaultTextColor = styleID.data;
		paintNumber.setColor(defaultTextColor);
		paintNumber.setTextSize(number_size);
		paintNumber.setStyle(Paint.Style.FILL);
		paintNumber.setAntiAlias(true);
		paintNumber.setTypeface(null);
		paintNumber.setTextAlign(Paint.Align.CENTER);

		paintTitle = new Paint();
		paintTitle.setTextSize(title_size);
		paintTitle.setStyle(Paint.Style.FILL);
		paintTitle.setAntiAlias(true);
		paintTitle.setTypeface(null);

		paintWeekText = new Paint();
		// The theme's disabled text color is used only when there is no style and the attribute
		// resolves. Otherwise the style's general text color is used.
		if (style==null&&rTheme.resolveAttribute(R.attr.text_color_disabled,
				styleID, true))
			paintWeekText.setColor(styleID.data);
		else
			paintWeekText.setColor(context.getResources().getColor(
					style.getGeneralTextColor()));
		paintWeekText.setTextSize(text_size_week);
		paintWeekText.setStyle(Paint.Style.FILL);
		paintWeekText.setAntiAlias(true);
		paintWeekText.setTypeface(null);
		paintWeekText.setTextAlign(Paint.Align.CENTER);

		paintRect = new Paint();

		paintRectBorder = new Paint();
		// Default thin border for entry bars. draw restores this color and width after drawing the
		// selection border.
		paintRectBorder.setColor(Color.parseColor("#D9D9F3"));
		paintRectBorder.setStyle(Paint.Style.STROKE);
		paintRectBorder.setStrokeWidth(0);

		paintRectBG = new Paint();
		// With a style the cell background is white. Without one, the theme's color_background is
		// used when it resolves. Bars are painted over this color so they are not blended with
		// what lies beneath.
		if (style!=null||!rTheme.resolveAttribute(R.attr.color_background,
				styleID, true))
			paintRectBG.setColor(Color.WHITE); // standard white background
												// color for month view
		else
			paintRectBG.setColor(styleID.data);

		paintLine = new Paint();
		if (style==null&&rTheme.resolveAttribute(R.attr.divider_color, styleID,
				true))
			paintLine.setColor(styleID.data);
		else
			paintLine.setColor(context.getResources().getColor(
					style.getLineColor()));

		// Height of one "A" line
		paintTitle.getTextBounds("A", 0, 1, bounds);
		// Measured after setTextSize, so the height reflects the scaled font.
		title_height = bounds.height();

		paintNumber.getTextBounds("8", 0, 1, bounds);
		number_height = bounds.height();

		// The square is 5 dp with a 0.75 dp outline, clamped to at least 1 px. At a density of 2
		// these give 10 px and round(1.5) = 2 px. The negative top offset of half the font spacing
		// lifts the square above the text baseline.
		if (settings.getTasksSupportEnabled()) {
			square_size = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
							.getDisplayMetrics()));
			square_stroke_width = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 0.75f, context.getResources()
							.getDisplayMetrics()));
			if (square_stroke_width < 1)
				square_stroke_width = 1;
			square_spacing_top = -Math
					.round(paintTitle.getFontSpacing() / 2.0f);
		}
	}

	/**
	 * month and day follow Calendar conventions (month 0–11). Any non-zero year turns the
	 * selection on.
	 */
	public void setSelectedDate(int year, int month, int day) {
		this.selectedYear = year;
		this.selectedMonth = month;
		this.selectedDay = day;
	}

	/**
	 * A positive eventLength fills the selected day and the following eventLength days. Otherwise
	 * a positive eventStartTime fills the days from that time up to the selected day.
	 */
	public void initDateSelection(int eventLength, long eventStartTime) {
		this.eventLength = eventLength;
		this.eventStartTime = eventStartTime;
	}

	public void setReloadEntries(boolean reload) {
		this.reloadEntries = reload;
	}

	/**
	 * Draw one month on canvas with numbers and entries.
	 * 
	 * @param monthToShow
	 *            month whose day numbers use the default color (0 - 11)
	 * @param start
	 *            first miliseconds to display
	 * @param end
	 *            last miliseconds
	 */
	public Canvas drawAllDays(int width, int height, int monthToShow,
			long start, long end, Canvas canvas, int mode, int size,
			boolean zeige_samstag, boolean zeige_sonntag, Context context, boolean showLoading, int customMonthId, boolean lite) {

		Log.d("LOGGA", "Old Widget height: " + Integer.toString(height));
		Log.d("LOGGA", "Old Widget width:  " + Integer.toString(width));
		
		// Stays false in lite mode, so title-line mode draws no white strips behind timed titles.
		boolean showWhiteBackground = false;
		
		// Per-widget preferences are stored under "Widget" plus the widget id. In lite mode design
		// highlighting is turned off and alpha keeps its previous value.
		if (!lite){
		SharedPreferences hash = context.getSharedPreferences("Widget"
				+ customMonthId, 0);		
		useDesignHighlighting = hash.getBoolean("useDesignHighlighting", true);
		alpha = hash.getInt("alpha", 255);
		showWhiteBackground = hash.getBoolean("show_white_background", false);
		} else {
			useDesignHighlighting = false;
		}
		
		
		// Number of visible columns, used only for the vertical grid lines.
		int c = 7; 
		if (!zeige_samstag)c--;
		if (!zeige_sonntag)c--;
		
		this.mode =mode; 

		// Faktor for larger font sizes
		float faktor = settings.getStandardTextSize() / 21.0f;
		if (settings.isHighResolutionTablet())
			faktor = faktor / 1.5f;

		// Initialize calendar entries
		if (entries == null) {
			// Nothing has been loaded yet, so loading is forced even if reloading was disabled.
			reloadEntries = true;
		}

		// An id of -1 uses the default entry set. Otherwise the widget's own calendars and task
		// lists are loaded, except while showLoading, when empty lists are passed.
		if (reloadEntries) {
			if (customMonthId == -1)
				entries = new CalendarEntries(start, end, context);
			else{
				ArrayList<Long> calendars = new ArrayList();
				ArrayList<Long> taskslists = new ArrayList();
				if (!showLoading){
				calendars = WidgetProvider.loadWidgetCalendar(
						context, customMonthId, 0);
				taskslists = WidgetProvider.loadWidgetTaskLists(
						context, customMonthId, 0);}
				
				entries = new CalendarEntries(start, end,
						2, 0, context, showLoading, calendars, taskslists);
			}

		} else
			reloadEntries = true;

		// Current date for the today check, then first day to display
		cal = Calendar.getInstance();
		// Today's year and day-of-year are captured before cal is moved to the start time.
		int currentYear = cal.get(Calendar.YEAR);
		int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		cal.setTimeInMillis(start);

		// Day start and end from settings
		dayStartsAt = settings.getDayStartsAt();
		// Hours, used in draw for the visible bar range.
		dayEndsAt = settings.getDayEndsAt();

		// One row per displayed day and ten all-day rows per day. Each cell holds the event id
		// occupying that row, and 0 means free.
		long[][] weeks = new long[42][10];
		// Upper limit for max_all_day_spaces.
		all_day_lines = settings.getMonthViewAllDayLines();
		max_all_day_spaces = 2;
		// Cleared on each pass so that title remainders do not carry over between draws.
		titleToDraw = new Hashtable();

		// Ermittle Index fŸr Samstag und Sonntag (var l‰sst sich am Anfang der
		// Woche bewegen)
		
		int a = settings.getWeekStartDay() - 2;
		// Column index of Saturday and Sunday within a row, for a week start given as a Calendar
		// weekday (Sunday = 1). Starting on Monday: a = 0, so Saturday is 5 and Sunday is 6.
		// Starting on Sunday: a = -1, so Saturday is 6 and Sunday is 0. Starting on Saturday: a =
		// 5, so Saturday is 0 and Sunday is 1.
		int b = 5 - a;
		int samstag = b;
		if (b < 0)
			samstag = 12 - a;

		int sonntag = -1 - a;
		if (sonntag < 0)
			sonntag = 6 - a;

		// Draw vertical lines
		for (int i = 1; i < c; i++)
			canvas.drawLine(((float) width / c) * i, 0, ((float) width / c) * i,
					height, paintLine);
		// Draw horizontal lines
		for (int i = 1; i < 6; i++)
			canvas.drawLine(0, ((float) height / 6) * i-1, width,
					((float) height / 6) * i-1, paintLine);

		// Go through the days of data
		for (int i = 0; i < 42; i++) {

			// Current date
			day = cal.get(Calendar.DATE);
			// These fields are read later by draw for this cell.
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
			dayStr = String.valueOf(day);
			// A week number is produced only when this day is the configured first day of the
			// week.
			if (cal.get(Calendar.DAY_OF_WEEK) == (settings.getWeekStartDay()))
				weekStr = String.valueOf(CalendarUtils.getWeekNumber(cal,
						settings.getWeekStartDay()));
			else
				weekStr = "";

			// day of week
			is_saturday = (cal.get(Calendar.DAY_OF_WEEK) == 7);
			// Calendar weekday numbering: Sunday is 1 and Saturday is 7.
			is_sunday = (cal.get(Calendar.DAY_OF_WEEK) == 1);

			// get all day entries
			// sort entries in days

			ArrayList<Entry> dayEntries = CalendarEntries.addSlotNumbersAndSortEntries(
					entries.getDayEntries(cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH), cal.get(Calendar.DATE)),
							cal.getTimeInMillis());

			// After the loop below, space holds the number of rows used, counting the entry just
			// placed.
			int space = 0;

			// inalize allDayDrawDays for each entry
			for (Entry entry : dayEntries) {

				// Nur ganztŠgige Eintrage mit allDayDrawDays == 0, da wir die
				// bereits eingefŸgten ignorieren d¸rfen
				if (!entry.isAllDay(cal.getTimeInMillis())
						|| entry.getAllDayDrawDays() != 0)
					continue;

				// entry is a task and is completed --> ignore
				if (entry instanceof TaskEntry
						&& ((TaskEntry) entry).getIsDone())
					continue;

				// Number of day boundaries from this day to the entry's end. It is used as the
				// count of cells whose row is reserved.
				int days = getAllDayCount(entry, cal.getTimeInMillis());

				// Entries for more than 42 days are not possible
				if (days > 42) {
					// The grid holds only 42 days.
					days = 42;
				}

				// Search for free array spot
				for (space = 0; space < 10; space++) {

					// The entry takes the first row free on this day. Its id is written into that
					// row for this day and the following days, clipped at the last cell.
					if (weeks[i][space] == 0) {
						for (int l = 0; l < days; l++) {
							if ((i + l) < 42)
								// Right entry to eventId
								weeks[i + l][space] = Long.parseLong(entry
										.getEventId());
						}
						// A non-zero draw-day count makes the later days of this entry skip
						// placement, since it already owns a row.
						entry.setAllDayDrawDays(days);
						break;
					}
				}

				// Number of used spaces including this one
				space++;

				// Save maximum space
				if (space > max_all_day_spaces) {
					// The running maximum decides how many all-day rows draw reserves above the
					// bars.
					max_all_day_spaces = space;

				}
			}
			

			// Never reserve more rows than the setting allows.
			if (max_all_day_spaces > all_day_lines)
				max_all_day_spaces = all_day_lines;

			// Number baseline grows with the number font percentage. At faktor 1.0 and 150
			// percent, bar mode gives round(27 + 27×0.5/2) = 34 and text mode gives round(16 +
			// 16×0.5/1.5) = 21.
			if (mode == MonthActivity.MODE_SHOW_BARS)
				v_space_number = Math.round(v_space_number_bars * faktor
						+ v_space_number_bars * faktor
						* (fontMonthNumbers / 100f - 1) / 2f);
			else
				v_space_number = Math.round(v_space_number_text * faktor
						+ v_space_number_text * faktor
						* (fontMonthNumbers / 100f - 1) / 1.5f);

			// Extra all-day rows beyond two push the day number down. For example, 4 rows with
			// height 5 and gap 1 add 2×6 = 12 px.
			if (mode == MonthActivity.MODE_SHOW_BARS && max_all_day_spaces > 2)
				v_space_number = v_space_number + (max_all_day_spaces - 2)
						* (height_allday + v_space_between_allday);

			// Size of one cell
			int cellsPerRow = 7;
			// Hidden weekend days narrow each cell so that the visible columns fill the width.
			if (!zeige_sonntag)
				cellsPerRow--;
			if (!zeige_samstag)
				cellsPerRow--;

			// cellWidth splits the width among the visible columns, and cellHeight splits the
			// height among six week rows.
			float cellWidth = (float) width / cellsPerRow; // width of one cell
			float cellHeight = (float) height / 6; // height
			

			// Grid position within the week, shifted left past hidden Saturday or Sunday columns.
			// With a Monday start and both weekend days hidden, Monday to Friday map to columns
			// 0–4.
			int column = i % 7;
			if (!zeige_samstag && samstag < column)
				column = column - 1;

			if (!zeige_sonntag && sonntag < i % 7)
				column = column - 1;

			// The row is i / 7, so cells 0–6 form the first week.
			float left_edge = column * cellWidth;
			float top_edge = (float) Math.floor((float) i / 7) * cellHeight;

			// Day number text color
			if (cal.get(Calendar.MONTH) != monthToShow) {
				// Days outside monthToShow get the style's general text color or gray, and are
				// flagged so that draw dims their bars.
				if (style != null)
					paintNumber
							.setColor(context.getResources().getColor(
									style.getGeneralTextColor())); // TODO new
																	// light
																	// color
				else
					paintNumber.setColor(Color.GRAY);
				last_or_next_month = true;
			} else {
				paintNumber.setColor(defaultTextColor);
				last_or_next_month = false;
			}

			// Today is matched by day-of-year and year against the time captured before cal was
			// moved.
			if ((cal.get(Calendar.DAY_OF_YEAR)) == currentDayOfYear
					&& (cal.get(Calendar.YEAR)) == currentYear) {
				if (style != null)
					// TODO new light color
					paintNumber
							.setColor(context.getResources().getColor(
									style.getGeneralTextColor()));
				today = true;
			} else {
				today = false;
			}


			// Hidden weekend days are not drawn, but their slot rows were still filled above, so
			// multi-day entries keep consistent rows.
			if ((cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY || zeige_samstag) && (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || zeige_sonntag)){
				// weeks[i] gives this cell's all-day row ids. The first cell passes true so that
				// entries continuing from before the grid show their title from the start.
				canvas = draw(canvas, cellWidth, cellHeight, left_edge,
					top_edge, dayEntries, weeks[i], size, i == 0, showWhiteBackground);
			}

			// NŠchsten Tag ausfŸhren
			cal.add(Calendar.DAY_OF_YEAR, 1);

			// Wenn es 23:00 ist muss um einen Tag weitergezŠhle werden und auf
			// 0 Uhr zurŸckgesetzt werden
			if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
				// Adding a day keeps the wall-clock hour. If the start time sits at 23:00 or
				// 01:00, cal is moved to the next midnight or back to midnight, so each date read
				// above belongs to the intended day.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
			} else if (cal.get(Calendar.HOUR_OF_DAY) == 1) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
			}
		}
	
		// Clear all-day entries
		
		if (entries != null) {
			// Resetting the draw-day counts lets the next pass, which may reuse these entries,
			// assign rows again.
			for (Entry entry : (ArrayList<Entry>) entries.getAllEntries()) {
				entry.setAllDayDrawDays(0);
			}
		}
		// Returns the canvas that was passed in, after drawing on it.
		return canvas;
	}

	/**
	 * Row limit read from settings at the start of each drawAllDays call.
	 */
	private int all_day_lines;

	/**
	 * Draws one cell at the given offset. It draws the fill first, then the day and week numbers,
	 * then the entries, and last the selection border so the border stays on top.
	 */
	public Canvas draw(Canvas canvas, float dayWidth, float dayHeight,
			float left_edge, float top_edge, ArrayList<Entry> entries,
			long[] allDayIds, int size, boolean open, boolean showWhiteBackground) {

		float tagbreite = 0;

		// Bars start below the all-day rows
		v_space_top_balken = v_space_top_allday + (height_allday + v_space_between_allday) * max_all_day_spaces + v_space_between_allday;

		// Vertical space left for the hour axis between the all-day rows and the bottom margin.
		tagbreite = dayHeight - (v_space_top_balken + v_space_bottom_balken);
		// For example, at faktor 1.0 with 2 rows the top is (5+1)×2 + 1 = 13, so a 100 px cell
		// leaves 100 − 18 = 82 px. From 8 to 20 o'clock this gives about 6.83 px per hour.
		float pixelPerHour = tagbreite
				/ (float) (dayEndsAt - dayStartsAt);

		// Today?
		Calendar calendar = Calendar.getInstance();
		// Local midnight of this cell's date, used for the range comparisons below.
		calendar.set(year, month, day, 0, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		boolean highlightGray = false;
		// Range fill from the selected day through eventLength days later, inclusive. For example,
		// a selection on the 10th with length 2 fills the 10th to the 12th.
		if (selectedYear != 0 && eventLength > 0) {
			Calendar select = Calendar.getInstance();
			select.set(selectedYear, selectedMonth, selectedDay, 0, 0);
			select.set(Calendar.SECOND, 0);
			select.set(Calendar.MILLISECOND, 0);

			long start = select.getTimeInMillis();
			select.add(Calendar.DATE, eventLength);
			if (calendar.getTimeInMillis() >= start
					&& calendar.getTimeInMillis() <= select.getTimeInMillis())
				highlightGray = true;
		} else if (selectedYear != 0 && eventStartTime > 0
				&& calendar.getTimeInMillis() >= eventStartTime) {

			// Otherwise, days from eventStartTime up to the selected day get the range fill.
			Calendar select = Calendar.getInstance();
			select.set(selectedYear, selectedMonth, selectedDay, 0, 0);
			select.set(Calendar.SECOND, 0);
			select.set(Calendar.MILLISECOND, 0);

			if (calendar.getTimeInMillis() <= select.getTimeInMillis())
				highlightGray = true;

		}

		// Visible window of this date, used to clip bars and to place the time pointer.
		calendar.set(Calendar.HOUR_OF_DAY, dayStartsAt);
		long startTime = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, dayEndsAt);
		long endOfDay = calendar.getTimeInMillis();

		// Only one fill is drawn per cell, in this order: the selected day, the range, today,
		// Saturday, then Sunday.
		if (selectedYear != 0 && year == selectedYear && month == selectedMonth
				&& day == selectedDay) {
			paintRect.setColor(Color.parseColor("#4033b5e5"));
			canvas.drawRect(left_edge + (float) 1 / 4, top_edge
					+ (float) 1 / 4, left_edge + dayWidth - 1, top_edge
					+ dayHeight - 1, paintRect);
		} else if (highlightGray) {
			paintRect.setColor(Color.parseColor("#4033b5e5"));
			canvas.drawRect(left_edge + (float) 1 / 4, top_edge
					+ (float) 1 / 4, left_edge + dayWidth - 1, top_edge
					+ dayHeight - 1, paintRect);
		} else if (today) {
			int color;
			// Design highlighting takes today's color from the style at alpha 90. Otherwise the
			// settings color is used, with the widget alpha when that is not 255.
			if (useDesignHighlighting && style != null)
				color = context.getResources().getColor(style.getTodayHighlightingColor());
			else
				color = settings.getWeekTodayColor();
			paintRect.setColor(color);
			if (useDesignHighlighting)
				paintRect.setAlpha(90);
			if (!useDesignHighlighting && alpha!=255)
				paintRect.setAlpha(alpha);
			canvas.drawRect(left_edge + 1, top_edge + 1, left_edge
					+ dayWidth - 2, top_edge + dayHeight - 2, paintRect);
		} else if (is_saturday == true) {
			int color;
			if (useDesignHighlighting && style != null)
				// TODO new light color
				color = context.getResources().getColor(style.getSaturdayHighlightingColor());
			else
				color=settings.getMonthSaturdayColor();
			// A color of 0 leaves Saturday unfilled.
			if (color!=0) {
				paintRect.setColor(color);
				if (useDesignHighlighting)
					paintRect.setAlpha(32);
				if (!useDesignHighlighting && alpha!=255)
					paintRect.setAlpha(alpha);
				canvas.drawRect(left_edge + (float) 1 / 4, top_edge
						+ (float) 1 / 4, left_edge + dayWidth - 1, top_edge
						+ dayHeight - 1, paintRect);
			}
		} else if (is_sunday == true) {
			int color;
			if (useDesignHighlighting && style != null)
				// TODO new light color
				color = context.getResources().getColor(style.getSundayHighlightingColor());
			else 
				color = settings.getMonthSundayColor();
			// As for Saturday, a color of 0 means no fill.
			if (color!=0) {
				paintRect.setColor(color);
				if (useDesignHighlighting)
					paintRect.setAlpha(90);
				if (!useDesignHighlighting && alpha!=255)
					paintRect.setAlpha(alpha);
				canvas.drawRect(left_edge + (float) 1 / 4, top_edge
						+ (float) 1 / 4, left_edge + dayWidth - 1, top_edge
						+ dayHeight - 1, paintRect);
			}
		}
		
		
		// breite vom Ereignisbalken
		float widthBalken = (dayWidth - h_space_left_balken - h_space_right_balken) / 1.75f;
				
		// Bars are 1/1.75 of the inner width, and the rest is split into three offsets between
		// slots. For a 60 px cell: inner width 33, bar about 18.86, spacing about 4.71.
		slot_spacing = (dayWidth - h_space_left_balken - h_space_right_balken - widthBalken) / 3.0f;
		
		// Display the text
		canvas.drawText(dayStr, left_edge + h_space_number, top_edge
				+ v_space_number, paintNumber);

		// In bar mode the week number goes bottom-left. In text mode it goes top-right, and only
		// when size > 2.
		if (settings.getShowWeekNumbers() && weekStr.length() > 0) {
			if (this.mode == MonthActivity.MODE_SHOW_BARS)
				canvas.drawText(weekStr,
						left_edge + h_space_week_number, 
						top_edge + dayHeight - v_space_bottom_week_number,
						paintWeekText);
			else if (size > 2)
				canvas.drawText(weekStr,
						left_edge + dayWidth - h_space_week_number,
						top_edge + v_space_number, paintWeekText);
		}

		// Umprogrammierung des calendar instance auf den Anfang des Tages
		calendar.setTimeInMillis(startTime);
		// Anchor at 23:00 on this date. An all-day entry counts as ending here if it ends before
		// 03:00 the next day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		// Reassigned per bar below. It is the bar's x offset within the cell.
		float lastEventEndPos = 0;
		
		
		// Entry Balken malen
		if (this.mode == MonthActivity.MODE_SHOW_BARS) {

			// These collect, across all timed entries, whether an entry lies above or below the
			// visible hours.
			boolean show_arrow_up = false;
			boolean show_arrow_down = false;

			for (Entry item : entries) {

				// Event ids are numeric strings, matching the ids stored in allDayIds.
				long eventId = Long.parseLong(item.getEventId());

				// Farbe
				paintRect.setColor(item.getColor());
				// Styled widgets draw bars at alpha 200. Days outside the shown month drop to the
				// dimmer alpha.
				if (style!=null)paintRect.setAlpha(200);
				paintRectBorder.setColor(item.getColor());
				if (last_or_next_month) {
					if (style!=null)
						paintRect.setAlpha(alpha_value_widget);
					else
						paintRect.setAlpha(alpha_value);
				}

				// AllDay-Eintrag
				if (item.isAllDay(year, month, day)) {

					// Slot fŸr die Ganztages-Eintrage finden
					int slot = -1;
					// Only rows below max_all_day_spaces are searched, so entries placed in higher
					// rows are not drawn in bar mode.
					for (int x = 0; slot == -1 && x < max_all_day_spaces; x++) {
						if (eventId == allDayIds[x])
							slot = x;
					}

					// Freier Slot --> Rechteck fŸr All-Day-Event fŸllen
					if (slot != -1) {
						// Position ermitteln
						float top = v_space_top_allday + (height_allday + v_space_between_allday) * slot;

						// The begin is compared by day of year only, against the anchor set above.
						Calendar test = Calendar.getInstance();
						test.setTimeInMillis(item.getBegin());
						
						boolean begin_on_this_day = test.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
						boolean end_on_this_day = item.getEnd() < (calendar.getTimeInMillis() + 4 * millisPerHour);

						// A middle day of the span draws a full-width square strip. At the first
						// and last day the strip is inset by allday_spacing_first_last and
						// rounded.
						if (!end_on_this_day && !begin_on_this_day)
							canvas.drawRect(
									left_edge + 0,
									top_edge + top,
									left_edge + dayWidth,
									top_edge + top + height_allday,
									paintRect);
						else {
							int left_space = 0;
							if (begin_on_this_day)
								left_space = allday_spacing_first_last;

							float end = 0;
							if (!end_on_this_day) {
								end = dayWidth;
							} else {
								end = dayWidth - allday_spacing_first_last;
							}

							RectF dayEvent = new RectF(left_edge + left_space,
									top_edge + top, left_edge + end, top_edge
											+ top + height_allday);

							// A continuing side is squared by painting a 2 px strip over the
							// rounded corner. Painting the background first keeps the translucent
							// color from doubling there.
							canvas.drawRoundRect(dayEvent, 2, 2, paintRect);
							if (!end_on_this_day) {
								if (last_or_next_month) {
									canvas.drawRect(dayEvent.right - 2,
											dayEvent.top, dayEvent.right,
											dayEvent.bottom, paintRectBG);
								}
								canvas.drawRect(dayEvent.right - 2,
										dayEvent.top, dayEvent.right,
										dayEvent.bottom, paintRect);
							}
							if (!begin_on_this_day) {
								if (last_or_next_month) {
									canvas.drawRect(dayEvent.left,
											dayEvent.top, dayEvent.left + 2,
											dayEvent.bottom, paintRectBG);
								}
								canvas.drawRect(dayEvent.left, dayEvent.top,
										dayEvent.left + 2, dayEvent.bottom,
										paintRect);
							}
						}
					}
				}

				// NORMALER EVENT-Eintrag der bisher nicht bearbeitet wurde
				else {
					// Begin is clipped to the visible window start. For example, with a start at
					// 8:00, a begin at 10:30 and 6 px per hour, the bar's top is
					// v_space_top_balken + 15.
					long begin = 0;
					if (item.getBegin() < startTime)
						begin = startTime;
					else
						begin = item.getBegin();
					float start = v_space_top_balken
							+ (begin - startTime)
							/ ((float) 1 * millisPerHour)
							* pixelPerHour;

					// End is clipped to the window end.
					long ende = 0;
					if (item.getEnd() > endOfDay)
						ende = endOfDay;
					else
						ende = item.getEnd();

					// EVENT ANZEIGE NICHT NŒTIG (ist UEBER ANDEREN SLOT-WERT
					// ODER ENDET VOR HEUTE)
					if (begin > ende) {

						// Item endet vor beginn den Tages heute
						// Item hšrt noch auf diesem Klender in diesem Slot auf
						if (ende < startTime) {
							// begin > ende happens only when the entry lies wholly outside the
							// window. Ending before it shows the up arrow, and beginning after it
							// shows the down arrow.
							show_arrow_up = true;
						}
						// Item endet nach heute
						// Item fŠngt nach einem Tag an, ist in der Woche aber
						// mindestens einen Tag frŸher in diesem Slot
						else if (begin > (endOfDay)) {
							show_arrow_down = true;
						}

					} else {

						// LŠnge des Eintrages messen!
						float laenge = ((float) (ende - begin))
								/ ((float) 3600000);

						// Hours are converted to pixels, with a 4 px minimum so that short entries
						// stay visible.
						laenge = laenge * pixelPerHour;

						// MINDESTENS 4 PIXEL
						if (laenge < 4)
							laenge = 4;

						// Slot 1 sits at the right edge, and each further slot moves left by
						// slot_spacing. For slot 3 in the 60 px example: 60 − 18.86 − 5 − 9.43 ≈
						// 26.7.
						lastEventEndPos = dayWidth - widthBalken
								- h_space_right_balken
								- (slot_spacing * (item.getSlotInWeekView() - 1));

						RectF event = new RectF(left_edge + lastEventEndPos, top_edge
								+ start, left_edge + lastEventEndPos
								+ widthBalken, top_edge + start + laenge);

						if (last_or_next_month && item.getOverlap())
							canvas.drawRect(event, paintRectBG);
						// Background, then the translucent color, then the border, so the bars
						// show the same color over any fill beneath.
						canvas.drawRect(event, paintRectBG);
						canvas.drawRect(event, paintRect);
						canvas.drawRect(event, paintRectBorder);

					}

				}

			}

			// Bitmap kleiner Pfeil nach oben
			if (show_arrow_up && arrow_up != null)
				canvas.drawBitmap(
						arrow_up,
						left_edge + h_space_number + h_space_bitmap,
						top_edge
								+ v_space_top_balken + 1,
						null);

			// Bitmap kleiner Pfeil nach unten
			if (show_arrow_down && arrow_down != null)
				canvas.drawBitmap(
						arrow_down,
						left_edge + h_space_number + h_space_bitmap,
						top_edge + dayHeight
								- v_space_bottom_balken
								- arrow_down.getHeight(),
						null);

			// Display the pointer for current time
			if (today) {
				// The pointer is drawn only while the current time falls inside the visible hours.
				// It is placed at the right edge of the cell.
				long timediff = Calendar.getInstance().getTimeInMillis()
						- startTime;
				if (timediff > 0) {
					float timestamp = (float) timediff / (1 * millisPerHour);
					if (timestamp < dayEndsAt - dayStartsAt) {
						timestamp = v_space_top_balken + timestamp
								* pixelPerHour;
						if (pointer != null)
							canvas.drawBitmap(pointer,
									left_edge + dayWidth - 5, top_edge
											+ timestamp - 3, null);
					}
				}
			}

		} else {
			// PART DAYENTRY
			// Draw the allday entries as title bars, then the other entries
			// in the free lines

			int allday_number = 0;
			for (Entry entry : entries) {

				// Title-line mode first draws the all-day entries in their rows, then fills the
				// remaining rows with timed entries.
				long eventId = Long.parseLong(entry.getEventId());

				if (entry.isAllDay(year, month, day)) {

					// Farbe
					paintRect.setColor(entry.getColor());

					// ALLDAY MANUELL BELEGEN

					boolean begin_on_this_day = false;
					// The same day tests as in bar mode: same day of year, and an end before 03:00
					// the next day.
					boolean end_on_this_day = false;

					// Item fŠngt heute an
					Calendar test = Calendar.getInstance();
					test.setTimeInMillis(entry.getBegin());
					if (test.get(Calendar.DAY_OF_YEAR) == calendar
							.get(Calendar.DAY_OF_YEAR))
						begin_on_this_day = true;

					// Item endet heute
					if (entry.getEnd() < calendar.getTimeInMillis() + 4
							* millisPerHour)
						end_on_this_day = true;

					// slot is the line number starting with 1
					int slot = -1;
					// The row is 1-based and searched across all ten rows, so text mode is not
					// capped by max_all_day_spaces.
					for (int x = 0; x < 10; x++) {
						if (eventId == allDayIds[x]) {
							slot = x + 1;
							break;
						}
					}

					// allday_number tracks the highest all-day row used in this cell, which bounds
					// the search for free rows below.
					if (slot > allday_number)
						allday_number = slot;

					// WIR HABEN EINEN FREIEN SLOT ZUM ZEICHNEN
					if (slot != -1) {

						// White title text is drawn over the colored bar.
						paintTitle.setColor(Color.WHITE);

						// Baseline of row n. For example, at faktor 1.0 with number_height 12 and
						// font spacing 19, row 2 is at 16 + 12 + 6 + 19 = 53.
						float top = v_space_number_text * faktor + number_height + (faktor * 6) + paintTitle.getFontSpacing() * (slot - 1);
						if (fontMonthText != 100)
							top = top + ((fontMonthText / 100f) - 1) * paintTitle.getFontSpacing() / 2f;
						// Rows whose baseline falls beyond the cell height are skipped.
						if (top < dayHeight) {

							// Half the leading, so the bar reaches from above the glyph top to
							// below the baseline.
							float a = (paintTitle.getFontSpacing() - title_height) / 2;

							float right = 0;
							float left = 0;

							// A 1 px inset at the first and last day, with no inset in between, so
							// a multi-day bar looks continuous.
							if (begin_on_this_day)
								left = left_edge + 1;
							else
								left = left_edge;

							if (end_on_this_day)
								right = left_edge + dayWidth - 1;
							else
								right = left_edge + dayWidth;

							// title background bar

							canvas.drawRect(
									new RectF(
											left,
											top_edge + top - title_height - a
													+ 1,
											right,
											top_edge + top + a),
									paintRect);

							int left_space = h_space_text;
							String substring = "";

							// Wurde die Node schon einmal angezeigt? Dann
							// entnimm Text aus der Hashtable
							if (begin_on_this_day || open) {
								// On the first day, or in the first cell, the title is clipped to
								// fit. Tasks reserve room for the square. The cut-off rest is
								// stored for the following days.
								float availableWidth = dayWidth
										- h_space_text;
								if (entry instanceof TaskEntry)
									availableWidth = availableWidth
											- (float) (square_size + h_space_text);

								int a2 = paintTitle.breakText(entry.getTitle(),
										true, availableWidth, null);
								// breakText's count is kept within the string's length before
								// taking the substring.
								a2 = Math.min(a2, entry.getTitle().length());
								substring = entry.getTitle().substring(0, a2);

								// Merke Title in Hashtable, wenn Node ¸ber
								// mehrere Tage weitergeht
								if (entry.getAllDayDrawDays() > 1
										&& substring.length() < entry
												.getTitle().length())
									titleToDraw.put(Long.parseLong(entry
											.getEventId()), entry.getTitle()
											.substring(substring.length()));

							} else {
								String titleRest = (String) titleToDraw
										.get(Long.parseLong(entry.getEventId()));

								// An empty stored rest draws nothing, so a title already shown in
								// full is not repeated. A missing key starts again from the
								// title's beginning.
								if (titleRest != null) {
									int a3 = paintTitle.breakText(titleRest,
											true, dayWidth, null);
									a3 = Math.min(a3, titleRest.length());

									substring = titleRest.substring(0, a3);

									// Wenn noch nicht komplette Node gezeichnet
									// wurde, dann aktualisiere Hashtable
									if (!end_on_this_day
											&& substring.length() < titleRest
													.length())
										titleToDraw
												.put(Long.parseLong(entry
														.getEventId()),
														titleRest
																.substring(substring
																		.length()));

									// Wenn Node jetzt fertig gezeichnet wurde
									// --> leeren Rest in Hashtable setzen
									else {
										if (!end_on_this_day)
											titleToDraw
													.put(Long.parseLong(entry
															.getEventId()),
															"");
									}

									// Continuation text starts flush with the cell's left edge.
									left_space = 0;

								} else {
									// Same clipping as on the first day, used when nothing was
									// stored for this entry.
									float availableSpace = dayWidth - h_space_text;
									int a2 = paintTitle.breakText(
											entry.getTitle(),
											true, availableSpace, null);
									a2 = Math.min(a2, entry.getTitle().length());
									substring = entry.getTitle().substring(0, a2);

									// Merke Title in Hashtable, wenn Node ¸ber
									// mehrere Tage weitergeht
									if (entry.getAllDayDrawDays() > 1
											&& substring.length() < entry
													.getTitle().length())
										titleToDraw.put(Long.parseLong(entry
												.getEventId()), entry.getTitle()
												.substring(substring.length()));

								}

							}

							// Tasks get a white outlined square before the text. The fill style is
							// restored so that later bars are filled.
							if (entry instanceof TaskEntry) {
								// draw square
								paintRect.setColor(Color.WHITE);
								paintRect.setStyle(Paint.Style.STROKE);
								paintRect.setStrokeWidth(square_stroke_width);
								float left_square = left_edge + left_space;
								canvas.drawRect(left_square,
										top_edge + top + square_spacing_top,
										left_square + square_size, top_edge
												+ top + square_spacing_top
												+ square_size, paintRect);
								paintRect.setStyle(Paint.Style.FILL);
								// draw text
								canvas.drawText(substring, left_square
										+ square_size + left_space, top_edge
										+ top, paintTitle);
								paintTitle.setStrikeThruText(false);
							} else {
								canvas.drawText(substring, left_edge
										+ left_space, top_edge + top,
										paintTitle);
							}
						}
					}

				} // End if (item.isAllDay(year, month, day))
			}

			// Draw the other entries
			// obtain identifier for first free date line
			int free_space = 0;
			// Timed entries take free rows in order. free_space carries over between entries, so
			// each entry gets the next row.
			for (Entry item : entries) {
				if (item.isAllDay(year, month, day))
					continue;

				boolean free_space_found = false;
				// Rows 0 to allday_number − 1 are searched for one without an all-day entry. If
				// none is free, the next row after them is used.
				while (!free_space_found && free_space < allday_number) {
					if (allDayIds[free_space] == 0)
						free_space_found = true;
					else
						free_space++;
				}

				paintTitle.setColor(item.getColor());

				// The same baseline formula as for all-day rows, using the 0-based row index.
				float top = v_space_number_text * faktor + number_height + (faktor * 6) + paintTitle.getFontSpacing() * free_space;
				if (fontMonthText != 100) {
					top = top + ((fontMonthText / 100f) - 1)
							* paintTitle.getFontSpacing() / 2f;
				}

				if (top < dayHeight) {
					int left_space = h_space_text;
					float availableSpace = dayWidth - h_space_text;
					if (item instanceof TaskEntry)
						availableSpace = availableSpace - square_size
								- h_space_text;
					int a = paintTitle.breakText(item.getTitle(), true,
							availableSpace, null);
					a = Math.min(a, item.getTitle().length());
					String substring = item.getTitle().substring(0, a);
					// An optional semi-transparent background strip (alpha 150) behind the title.
					if (showWhiteBackground) {
						float b = (paintTitle.getFontSpacing() - title_height) / 2;
						paintRectBG.setAlpha(150);
						canvas.drawRect(
								new RectF(
										left_edge + 1,
										top_edge
												+ top
												- title_height
												- b + 1,
										left_edge + dayWidth - 2, 
										top_edge
												+ top
												+ b),
								paintRectBG);
					}

					// The task square takes the entry's color here, unlike the white square on
					// all-day bars.
					if (item instanceof TaskEntry) {
						// draw square
						paintRect.setColor(item.getColor());
						paintRect.setStyle(Paint.Style.STROKE);
						paintRect.setStrokeWidth(square_stroke_width);
						canvas.drawRect(left_edge + left_space, top_edge + top
								+ square_spacing_top, left_edge + left_space
								+ square_size, top_edge + top
								+ square_spacing_top + square_size, paintRect);
						paintRect.setStyle(Paint.Style.FILL);
						// draw text
						canvas.drawText(substring, left_edge + left_space
								+ square_size + left_space, top_edge + top,
								paintTitle);
						paintTitle.setStrikeThruText(false);
					} else
						canvas.drawText(substring, left_edge + left_space,
								top_edge + top, paintTitle);

					// The row advances only when a title was drawn. Once rows overflow the cell,
					// later entries are also skipped.
					free_space++;
				}
			}
		}

		// Rand um ausgew‰hlten Tag f¸llen
		if (selectedYear != 0 && year == selectedYear && month == selectedMonth
				&& day == selectedDay) {
			// The thick selection border is drawn, then the thin default is restored for the next
			// cell's bars.
			paintRectBorder.setColor(Color.parseColor("#006DFF"));
			paintRectBorder.setStrokeWidth(2);
			canvas.drawRect(left_edge + (float) 1 / 2, top_edge
					+ (float) 1 / 2, left_edge + dayWidth - 2 - (float) 1 / 4,
					top_edge + dayHeight - 2 - (float) 1 / 4, paintRectBorder);
			paintRectBorder.setColor(Color.parseColor("#D9D9F3"));
			paintRectBorder.setStrokeWidth(0);
		}

		return canvas;
	}

	// Get difference in days between current day and end of event
	private int getAllDayCount(Entry entry, long begin) {

		long end = 0;

		// Without the all-day flag the end comes from element 1 of getAllDayBeginEnd(). Otherwise
		// the entry's own end is used.
		if (!entry.getAllDayFlag())
			end = (Long) entry.getAllDayBeginEnd().get(1);
		else
			end = entry.getEnd();

		Calendar a = Calendar.getInstance();
		Calendar b = Calendar.getInstance();
		a.setTimeInMillis(begin);
		b.setTimeInMillis(end);

		int days;

		// Across a year boundary, the result is the days remaining in the begin year plus the
		// end's day of year. For example, day 364 of a 365-day year to January 2 gives 1 + 2 = 3.
		if (b.get(Calendar.YEAR) != a.get(Calendar.YEAR)) {
			int days_in_a_year = a.getActualMaximum(Calendar.DAY_OF_YEAR);
			days = (days_in_a_year - a.get(Calendar.DAY_OF_YEAR))
					+ b.get(Calendar.DAY_OF_YEAR);

		} else {
			// Within one year the result is the plain difference. March 3 to March 5 gives 2.
			days = b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR);

		}

		return (days);
	}
}

/*
 * Draws a scrollable-width calendar grid of several day columns onto an Android Canvas for a
 * home-screen widget, with a band of all-day entries on top and timed entries below, scaled to the
 * visible hours. The constructor derives text sizes and spacings from the global text size setting
 * and three per-widget percentages. init then loads the entries for the range, through
 * setWeekStartTime and getWeekEntries, and assigns all-day entries to rows in allDaySpaces. draw
 * captures the canvas size on its first call and runs doDraw, which lays out the band, highlights,
 * grid lines and each column through drawCalendarEntries. The shared cursor cal and the shared
 * Paint objects are moved and recoloured during drawing, so the order of these calls matters.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.WidgetStyle.WidgetStyle;

public class WidgetWeekView
{
	// styling
	private final float width_standard_display = 320.0f;
	/**
	 * Reference height; yRatio is (height + view_start_y) divided by this, and it scales vertical
	 * corner radii and the header strip padding.
	 */
	private final float height_standard_display = 480.0f;
	/**
	 * Reset to 1 on every doDraw, so the divisions by scaleFactor in spacing and text-size code
	 * leave those values unchanged.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Threshold on scaleFactor: the main and location text keep their standard size until
	 * scaleFactor reaches this value and shrink by limit/scaleFactor after it; set per column
	 * count in recalculateValues.
	 */
	private float text_scale_limit;
	private float default_text_scale_limit = 1.5f;
	private float max_text_scale_limit = 2.0f;
	private float text_scale_limit_small;
	private float default_text_scale_limit_small = 1.5f;
	private float max_text_scale_limit_small = 2f;
	/**
	 * Main text size for the current column count, interpolated in recalculateValues between
	 * min_text_size, the default and max_text_size.
	 */
	private float standard_text_size;
	private float default_standard_text_size = 15f;
	private float max_text_size = 18f;
	private float min_text_size = 11f;
	private float standard_text_size_small;
	private float default_standard_text_size_small = 13f;
	private float max_text_size_small = 15f;
	private float min_text_size_small = 11f;
	private float standard_text_size_location;
	private float default_standard_text_size_location = 13f;
	private float max_text_size_location = 15f;
	private float min_text_size_location = 11f;
	private float text_size;
	private float text_size_small;
	private float text_size_location;
	/**
	 * Measured cap heights of "A" in each paint, used to place text baselines inside boxes.
	 */
	private float text_height;
	private float text_small_height;
	private float text_location_height;
	/**
	 * Width of "A" in the main paint; an overflow all-day slice narrower than three of these gets
	 * no label.
	 */
	private float text_width;
	/**
	 * Vertical offset of the all-day rows and of the timed grid; both start at 0, and rounding the
	 * scaled value keeps them at 0.
	 */
	private int v_space_top_allday = 0;
	private float v_space_top = 0f;
	private float v_space_bottom = 2f;
	/**
	 * Horizontal gaps at the left and right of each column; rect_max_width is the column width
	 * minus both.
	 */
	private float h_space_left_balken = 0.5f;
	private float h_space_right_balken = 0.5f;
	private float spacing_time_left = 3f;
	private float spacing_time_right = 6f;
	private int spacing_text_left = 3;
	/**
	 * Right text padding computed in doDraw from default_spacing_text_right, with
	 * min_spacing_text_right as its floor.
	 */
	private float spacing_text_right;
	private int default_spacing_text_right = 3;
	private int min_spacing_text_right = 2;
	private float spacing_text_small_top;
	private float spacing_allday_text_top = 4f;
	private float min_spacing_text_top = 3f;
	private float max_spacing_text_top = 8f;
	/**
	 * Horizontal indent per overlap slot, one fifth of a column width, so overlapping timed
	 * entries step to the right.
	 */
	private float slot_spacing;
	/**
	 * Fill alpha of timed entries; the design highlight alphas for today and weekend columns are
	 * derived by subtracting from it.
	 */
	private final int alphaRect = 175;
	/**
	 * Alpha of the translucent tint drawn over white in all-day boxes.
	 */
	private final int alphaAllDay = 40;
	
	/**
	 * Chooses between the style's highlight colours and the colours from Settings for today,
	 * Saturday and Sunday columns.
	 */
	private boolean useDesignHighlighting;
	/**
	 * Per-widget alpha for non-design highlights; the value 0xff means the colour's own alpha is
	 * kept.
	 */
	private int alpha;
	
	// context
	private WidgetStyle style;
	private Settings settings;
	private Context context;
	/**
	 * 60 * 60 * 1000 milliseconds, used to turn time spans into hours for pixelPerHour.
	 */
	private final long millisPerHour = 3600000L;
	/**
	 * Shared date cursor: getWeekEntries and doDraw step it day by day, and drawCalendarEntries
	 * reads it for day-of-year differences and the today check, so it must point at the column
	 * being drawn.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Scratch calendar reused by drawCalendarEntries and getAllDayCount; each call overwrites its
	 * time.
	 */
	private Calendar tmp_cal = Calendar.getInstance();
	/**
	 * Today's year and day of year, captured in init; the today highlight and the current-time bar
	 * compare against these until init runs again.
	 */
	private int actualYear;
	private int actualDayOfYear;
	private Rect bounds = new Rect();
		
	// view parameters
	private boolean drawFirstTime = true;
	/**
	 * Top of the timed grid, set to all_day_start_y + all_day_height so the grid starts under the
	 * all-day band.
	 */
	private int view_start_y = 0;
	private int view_start_x = 0;
	private int height;
	private int width;
	private float yRatio;
	private float xRatio;
	/**
	 * Number of rows in allDaySpaces; getWeekEntries sets it to the largest all-day count of any
	 * loaded day, at least 2.
	 */
	private int max_all_day_events = 10;
	/**
	 * Number of all-day rows actually drawn, recomputed on every doDraw.
	 */
	private int actual_all_day_events = 2;
	private int all_day_height;
	/**
	 * Height passed to init for two all-day rows; each row gets half of it.
	 */
	private int all_day_height_default;
	private float all_day_entry_height;
	private int all_day_start_y;
	private boolean all_day_expanded = false;
	/**
	 * Rows shown while the band is collapsed, read from Settings; all-day entries in later rows
	 * share one extra row.
	 */
	private int all_day_events_before_expand;
	/**
	 * Both counts are overwritten with the same value by init, so the loaded range equals the
	 * shown range.
	 */
	private int daysToLoad = 21;
	private int daysToShow = 7;
	
	// calculation time parameters
	private int daysLoaded;
	/**
	 * Half-thickness of the current-time bar before scaling; the bar spans this far above and
	 * below the current time's y.
	 */
	private final float default_today_height = 1.0f;
	private float today_height;
	private float width_per_day;
	private int daysScrolled;
	private int dayStartsAt;
	private int dayEndsAt;
	
	// drawing parameters
	private RectF rectAll;
	private RectF rectHead;
	/**
	 * Vertical pixels per visible hour in the timed grid, computed in doDraw from the space left
	 * under the all-day band.
	 */
	private float pixelPerHour;
	/**
	 * Per loaded day, the number of all-day entries placed in rows at or beyond
	 * all_day_events_before_expand; these share the overflow row.
	 */
	private int[] allDayPlus;
	
	// entry list
	private CalendarEntries entries;
	/**
	 * One list per loaded day, each sorted and numbered by
	 * CalendarEntries.addSlotNumbersAndSortEntries.
	 */
	private ArrayList weekEntries;
	/**
	 * Row-by-day grid of all-day placements, indexed [row][day]; a cell holds the event id parsed
	 * as a long, and 0 marks a free cell.
	 */
	private long[][] allDaySpaces;
	private float rect_max_width;
	private boolean newWeekStartTime;
	/**
	 * Loaded range: the end is the start advanced by daysToLoad calendar days, and entries are
	 * requested up to one millisecond before it.
	 */
	private long week_start_time;
	private long week_end_time;
	/**
	 * Set when an extra all-day row is added for entries that do not fit the visible rows.
	 */
	private boolean line_added = false;
	
	// bitmaps
	private Bitmap arrow_up;
	private Bitmap arrow_down;
	
	// paint
	private Paint paintText;
	private Paint paintTextSmall;
	private Paint paintTextLocation;
	private Paint paintLine;
	private Paint paintRect;
	private Paint paintRectAlpha;
	private Paint paintRectBorder;
	private Paint paintRectWhite;
	
	// square constants
	private int square_size = 0;
	private int square_spacing_top = 0;
	private int square_stroke_width = 0;
	
	/**
	 * Derives every size from the global text size setting, treating 21 as the neutral size, then
	 * applies the three per-widget percentages. A first scale, floored at 13/21, sizes the small
	 * and location text and the minimum main size. A second, unfloored scale sizes the rest. With
	 * a setting of 16 both scales are 16/21 ≈ 0.762, so the small default 13 becomes round(9.9) =
	 * 10; with a setting of 10 the first scale is 13/21 ≈ 0.619 and the second 10/21 ≈ 0.476. High
	 * resolution tablets divide both by 1.5.
	 */
	public WidgetWeekView(int percentTextSize, int percentTextSizeSmall, int percentTextSizeLocation, Context context, WidgetStyle style)
	{
		this.context = context;
		this.style = style;
		settings = Settings.getInstance(context);
		all_day_events_before_expand = settings.getWeekViewAllDayLines();

		float scale = settings.getStandardTextSize() / 21f;
		if (settings.getStandardTextSize() < 13)
			scale = 13f / 21f;
		if (settings.isHighResolutionTablet())
			scale = scale / 1.5f;
		
		default_standard_text_size_small = Math.round(default_standard_text_size_small * scale);
		min_text_size_small = Math.round(min_text_size_small * scale);
		max_text_size_small = Math.round(max_text_size_small * scale);
		
		min_text_size = Math.round(min_text_size * scale);
		
		default_standard_text_size_location = Math.round(default_standard_text_size_location * scale);
		min_text_size_location = Math.round(min_text_size_location * scale);
		max_text_size_location = Math.round(max_text_size_location * scale);
		
		// Recomputed without the 13 floor, so today_height, the default and maximum main text and
		// all spacings follow the raw setting.
		scale = settings.getStandardTextSize() / 21f;
		if (settings.isHighResolutionTablet())
			scale = scale / 1.5f;
		
		today_height = default_today_height * scale;
		default_standard_text_size = Math.round(default_standard_text_size * scale);
		max_text_size = Math.round(max_text_size * scale);
		
		// Above 100 percent the default, minimum and maximum sizes all grow; below it the default
		// and minimum shrink and the scale limits grow by the inverse. At 80 percent the factor is
		// 0.8, and the limits become 1.5 * 1.25 = 1.875 and 2.0 * 1.25 = 2.5.
		if (percentTextSize != 100)
		{
			float percentScale = percentTextSize / 100f;
			default_standard_text_size = default_standard_text_size * percentScale;
			if (percentTextSize > 100)
			{
				max_text_size = max_text_size * percentScale;
				min_text_size = min_text_size * percentScale;
			}
			else if (percentTextSize < 100)
			{
				min_text_size = min_text_size * percentScale;
				percentScale = 1 / percentScale;
				default_text_scale_limit = default_text_scale_limit * percentScale;
				max_text_scale_limit = max_text_scale_limit * percentScale;
			}
		}
		
		if (percentTextSizeSmall != 100)
		{
			float percentScale = percentTextSizeSmall / 100f;
			default_standard_text_size_small = default_standard_text_size_small * percentScale;
			if (percentTextSizeSmall > 100)
			{
				max_text_size_small = max_text_size_small * percentScale;
				min_text_size_small = min_text_size_small * percentScale;
			}
			else if (percentTextSizeSmall < 100)
			{
				min_text_size_small = min_text_size_small * percentScale;
				percentScale = 1 / percentScale;
				default_text_scale_limit_small = default_text_scale_limit_small * percentScale;
				max_text_scale_limit_small = max_text_scale_limit_small * percentScale;
			}
		}
		
		// Location text has no scale limit of its own, so only its sizes change here.
		if (percentTextSizeLocation != 100)
		{
			float percentScale = percentTextSizeLocation / 100f;
			default_standard_text_size_location = default_standard_text_size_location * percentScale;
			if (percentTextSizeLocation > 100)
			{
				max_text_size_location = max_text_size_location * percentScale;
				min_text_size_location = min_text_size_location * percentScale;
			}
			else if (percentTextSizeLocation < 100)
			{
				min_text_size_location = min_text_size_location * percentScale;
			}
		}
		
		// Spacings are scaled with the second scale and rounded to whole pixels.
		v_space_top_allday = Math.round(v_space_top_allday * scale);
		v_space_top = Math.round(v_space_top * scale);
		v_space_bottom = Math.round(v_space_bottom * scale);
		h_space_left_balken = Math.round(h_space_left_balken * scale);
		h_space_right_balken = Math.round(h_space_right_balken * scale);
		spacing_time_left = Math.round(spacing_time_left * scale);
		spacing_time_right = Math.round(spacing_time_right * scale);
		spacing_text_left = Math.round(spacing_text_left * scale);
		default_spacing_text_right = Math.round(default_spacing_text_right * scale);
		min_spacing_text_right = Math.round(min_spacing_text_right * scale);
		spacing_allday_text_top = Math.round(spacing_allday_text_top * scale);
		min_spacing_text_top = Math.round(min_spacing_text_top * scale);
		max_spacing_text_top = Math.round(max_spacing_text_top * scale);

		// Visible hour range of the timed grid; setWeekStartTime reads it again so a changed
		// setting applies on reload.
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();
		arrow_up = settings.getArrowUp(context);
		arrow_down = settings.getArrowDown(context);
		
		// The three text paints start white; drawing code switches them to black for text inside
		// boxes and back to white afterwards.
		paintText = new Paint();   			// Text
		paintText.setColor(Color.WHITE);
		paintText.setStyle(Style.FILL);
		paintText.setAntiAlias(true);
		paintText.setTypeface(null);
		
		paintTextSmall = new Paint();   			// Text
		paintTextSmall.setColor(Color.WHITE);
		paintTextSmall.setStyle(Style.FILL);
		paintTextSmall.setAntiAlias(true);
		paintTextSmall.setTypeface(null);
		
		paintTextLocation = new Paint();   			// Text
		paintTextLocation.setColor(Color.WHITE);
		paintTextLocation.setStyle(Style.FILL);
		paintTextLocation.setAntiAlias(true);
		paintTextLocation.setTypeface(null);
		
		paintLine = new Paint();
		// style.getLineColor() yields a colour resource id, resolved here to a colour value.
		paintLine.setColor(context.getResources().getColor(style.getLineColor()));
		paintLine.setStyle(Style.STROKE);
		// Stroke width 0 draws hairlines of one device pixel.
		paintLine.setStrokeWidth(0);

		paintRect = new Paint();
		paintRectAlpha = new Paint();
		
		paintRectBorder = new Paint();
		paintRectBorder.setStyle(Style.STROKE);
		paintRectBorder.setStrokeWidth(0);
		
		paintRectWhite = new Paint(); 
		paintRectWhite.setColor(Color.WHITE);
		
		// square constants
		if (settings.getTasksSupportEnabled())
		{
			// The checkbox is 5 dp converted to pixels; its stroke is 0.75 dp, raised to 1 pixel
			// on low-density screens.
			square_size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
			square_stroke_width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.75f, context.getResources().getDisplayMetrics()));
			if (square_stroke_width < 1)
				square_stroke_width = 1;
		}
	}
	
	/**
	 * Must run before draw: it sets the column count, reads the per-widget preferences, loads the
	 * entries and row layout for the range, and captures today's date for highlighting.
	 * _all_day_height is the band height for two rows.
	 */
	public void init(long weekStartTime, int days, int _all_day_height, boolean noCalendarsSelected, int appWidgetId)
	{
		daysToShow = days;
		daysToLoad = days;
		
		this.all_day_height_default = _all_day_height;
		
		// Preferences file named "Widget" plus the widget id, opened in private mode (0).
		SharedPreferences widgetSettings = context.getSharedPreferences("Widget" + appWidgetId, 0);
		useDesignHighlighting = widgetSettings.getBoolean("useDesignHighlighting", true);
		alpha = widgetSettings.getInt("alpha", 0xff);
		
		setWeekStartTime(weekStartTime, true, noCalendarsSelected, appWidgetId);
		
		Calendar calNow = Calendar.getInstance();
		actualYear = calNow.get(Calendar.YEAR);
		actualDayOfYear = calNow.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Finds the highest occupied row of allDaySpaces across the shown days, with a minimum of 2,
	 * and sizes the all-day band from it. Example with default height 40 and 3 rows before expand:
	 * a highest row of 5 while collapsed gives 3 rows of 20 pixels, height 60, plus one added row,
	 * 80 in total. Expanded with 12 rows it is capped at 10, giving 200 + 20 = 220. It then moves
	 * view_start_y and yRatio to match.
	 */
	private void recalculateAllDayHeight()
	{
		actual_all_day_events = 2;
		int dsToLoad = daysToShow;
		if (dsToLoad > (daysToShow * 3))
			dsToLoad = daysToShow * 3;

		for (int i = 0; i < dsToLoad; i++)
		{
			int curr_all_day_events = 0;
			// Records the highest occupied row index plus one, so free rows below an occupied row
			// still count.
			for (int j = 0; j < max_all_day_events; j++)
			{
				if (allDaySpaces[j][i] != 0)
				{
					curr_all_day_events = j + 1;
				}
			}
			if (curr_all_day_events > actual_all_day_events)
				actual_all_day_events = curr_all_day_events;
		}

		line_added = false;
		// Collapsed and overfull: only the configured rows are shown, and one more row is added to
		// hold the overflow entries side by side.
		if ((actual_all_day_events > all_day_events_before_expand) && !all_day_expanded)
		{
			actual_all_day_events = all_day_events_before_expand;
			all_day_height = Math.round((all_day_height_default / 2f) * all_day_events_before_expand);
			all_day_entry_height = ((float) all_day_height) / actual_all_day_events;
			line_added = true;
		}
		else
		{
			if (actual_all_day_events > 10)
			{
				actual_all_day_events = 10;
				line_added = true;
			}
			
			all_day_height = Math.round((all_day_height_default / 2f) * actual_all_day_events);
			all_day_entry_height = ((float) all_day_height) / actual_all_day_events;
		}

		if (line_added)
			all_day_height += Math.round(all_day_entry_height);
		// The timed grid starts directly below the band, so every later y position in doDraw
		// depends on this value.
		view_start_y = all_day_start_y + all_day_height;
		yRatio = (height + view_start_y) / height_standard_display;
		
		if (settings.getTasksSupportEnabled())
		{
			// Centres the task checkbox vertically inside one all-day row, rounding up.
			square_spacing_top = (int) Math.ceil((all_day_entry_height - square_size) / 2.0f);
		}
	}
	
	/**
	 * Interpolates text sizes from the column count. For 7 or more columns the size moves from the
	 * default toward the minimum over the next 7 columns: 10 columns with default 15 and minimum
	 * 11 give round(15 - 3/7 * 4) = 13. For fewer columns it moves toward the maximum over 5
	 * columns, so 2 columns reach the maximum.
	 */
	private void recalculateValues()
	{
		width_per_day = ((float) width) / daysToShow;
		slot_spacing = width_per_day / 5;

		if (daysToShow >= 7)
		{
			standard_text_size = Math.round(default_standard_text_size - (((float) (daysToShow - 7)) / 7) * (default_standard_text_size - min_text_size));
			standard_text_size_small = Math.round(default_standard_text_size_small - (((float) (daysToShow - 7)) / 7) * (default_standard_text_size_small - min_text_size_small));
			standard_text_size_location = Math.round(default_standard_text_size_location - (((float) (daysToShow - 7)) / 7) * (default_standard_text_size_location - min_text_size_location));
			// Wider views allow more scaling before text shrinks: 14 columns give 2 * 1.5 = 3.0,
			// which is then capped at max_text_scale_limit.
			text_scale_limit = (daysToShow / 7f) * default_text_scale_limit;
			text_scale_limit_small = (daysToShow / 7f) * default_text_scale_limit_small;
		}
		else
		{
			standard_text_size = Math.round(default_standard_text_size + (((float) (7 - daysToShow)) / 5) * (max_text_size - default_standard_text_size));
			standard_text_size_small = Math.round(default_standard_text_size_small + (((float) (7 - daysToShow)) / 5) * (max_text_size_small - default_standard_text_size_small));
			standard_text_size_location = Math.round(default_standard_text_size_location + (((float) (7 - daysToShow)) / 5) * (max_text_size_location - default_standard_text_size_location));
			// Fewer columns pull the limit toward 1: for 3 columns, 3/7 * 0.5 + 1 ≈ 1.21.
			text_scale_limit = (daysToShow / 7f) * (default_text_scale_limit - 1f) + 1f;
			text_scale_limit_small = (daysToShow / 7f) * (default_text_scale_limit_small - 1f) + 1f;
		}
		
		if(text_scale_limit > max_text_scale_limit)
			text_scale_limit = max_text_scale_limit;
			
		if(text_scale_limit_small > max_text_scale_limit_small)
			text_scale_limit_small = max_text_scale_limit_small;	
	}
		
	/**
	 * Sets the loaded range from newWeekStartTime and loads its entries, limited to the widget's
	 * selected calendars and task lists. When noCalendarsSelected is true, empty id lists are
	 * passed instead of loading them. It rebuilds weekEntries and the all-day rows through
	 * getWeekEntries, so the next draw shows the new range.
	 */
	public void setWeekStartTime(long newWeekStartTime, boolean newWeek, boolean noCalendarsSelected, int appWidgetId)
	{
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();
			
		daysScrolled = daysToShow;
			
		cal.setTimeInMillis(newWeekStartTime);
		
		week_start_time = cal.getTimeInMillis();
		
		// Adding calendar days keeps the local time of day across daylight saving changes, so the
		// end is the same wall-clock time daysToLoad days later, not a fixed number of
		// milliseconds.
		cal.add(Calendar.DAY_OF_YEAR, daysToLoad);
		
		week_end_time = cal.getTimeInMillis();
		
		ArrayList calIds = new ArrayList();
		ArrayList taskListIds = new ArrayList();
		
		if (!noCalendarsSelected)
		{
			calIds = WidgetProvider.loadWidgetCalendar(context, appWidgetId, 0);
			taskListIds = WidgetProvider.loadWidgetTaskLists(context, appWidgetId, 0);
		}
		
		entries = new CalendarEntries(week_start_time, week_end_time - 1, 2, 0, context, noCalendarsSelected, calIds, taskListIds);
		getWeekEntries();
		daysLoaded = daysToLoad;
		
		this.newWeekStartTime = newWeek;
	}
	
	/**
	 * Builds the per-day entry lists and places all-day entries into rows, in two passes. The
	 * first pass sizes allDaySpaces to the largest all-day count of any day, at least 2. The
	 * second places each all-day entry whose draw-day count is still 0 into the first free row of
	 * its day and fills that row for the days it spans. For example, an entry spanning 3 days
	 * found on day 1 with row 0 free fills allDaySpaces[0][1..3]. Finished tasks get no row.
	 */
	private void getWeekEntries()
	{
		weekEntries = new ArrayList();
		int weekAllDayEvents = 2;
		
		cal.setTimeInMillis(week_start_time);
		
		int curr_all_day_events;
		
		for (int i = 0; i < daysToLoad; i++)
		{
			curr_all_day_events = 0;
			ArrayList<Entry> allDayEntries = (ArrayList<Entry>) entries.getDayEntries(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			for (Entry curEntry : allDayEntries)
			{
				if (curEntry.isAllDay(cal.getTimeInMillis()))
					curr_all_day_events++;
			}
			if (curr_all_day_events > weekAllDayEvents)
				weekAllDayEvents = curr_all_day_events;
			
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
				
		cal.setTimeInMillis(week_start_time);
		
		max_all_day_events = weekAllDayEvents;
		
		allDaySpaces = new long[weekAllDayEvents][daysToLoad];
		allDayPlus = new int[daysToLoad];
		
		for (int i = 0; i < daysToLoad; i++)
		{
			ArrayList dayEntries = CalendarEntries.addSlotNumbersAndSortEntries(entries.getDayEntries(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)), cal.getTimeInMillis());
			weekEntries.add(dayEntries);
			
			for(Entry curEntry : (ArrayList<Entry>) dayEntries)
			{
				if(curEntry.isAllDay(cal.getTimeInMillis()))
				{
					if (curEntry.getAllDayDrawDays() == 0)
					{
						if (curEntry instanceof TaskEntry)
						{
							if (((TaskEntry)curEntry).getIsDone())
								continue;
						}
						
						// Number of days from the current day to the entry's end day, capped at
						// the loaded range; the bounds check below also stops it at the last
						// loaded day.
						int drawDays = getAllDayCount(curEntry, cal);
						if (drawDays > daysToLoad)
							drawDays = daysToLoad;
						for (int j = 0; j < max_all_day_events; j++)
						{
							if (allDaySpaces[j][i] == 0)
							{
								for (int p = 0; p < drawDays; p++)
								{
									if (i + p < daysToLoad)
									{
										allDaySpaces[j][i + p] = Long.parseLong(curEntry.getEventId());
										// Placements in rows past the collapsed count are counted
										// per day, so drawing can split the overflow row among
										// them.
										if (j >= all_day_events_before_expand)
											allDayPlus[i + p] = allDayPlus[i + p] + 1;
									}
									
								}
								
								// A non-zero draw-day count marks the entry as placed, so it is
								// not placed again on a later day.
								curEntry.setAllDayDrawDays(drawDays);
								break;
							}
						}
					}
				}
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
			// Keeps the cursor at the start of a day: a result at hour 23 is moved to 0:00 of the
			// following day, and a result at hour 1 is moved back to 0:00 of the same day.
			if (cal.get(Calendar.HOUR_OF_DAY) == 23)
			{
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
			}
			else if (cal.get(Calendar.HOUR_OF_DAY) == 1)
			{
				cal.set(Calendar.HOUR_OF_DAY, 0);
			}
		}
	}
	
	/** Used by WeekView and NewEditEventDayOverview, which draw the app's days with this view. */
	public int getAllDayHeight() { return all_day_height; }
	public float getVSpaceTop() { return v_space_top; }
	public float getVSpaceBottom() { return v_space_bottom; }
	/**
	 * Read by recalculateAllDayHeight on each doDraw, so a change appears at the next draw.
	 */
	public void setAllDayExpanded(boolean expanded) { all_day_expanded = expanded; }
	/**
	 * Overrides the value read from the widget preferences in init.
	 */
	public void setUseDesignHighlighting(boolean use) { useDesignHighlighting = use; }

	/**
	 * On the first call takes the canvas size and derives the ratios and text sizes from it. It
	 * wraps doDraw in save and restore so the caller's canvas state is returned unchanged, and
	 * returns the same canvas.
	 */
	public Canvas draw(Canvas canvas)
	{
		if(drawFirstTime)
		{
			width = canvas.getWidth();
			height = canvas.getHeight();
			all_day_start_y = 0;
			// Provisional; doDraw recalculates the band height and moves view_start_y before
			// anything is drawn.
			view_start_y = all_day_height;
			view_start_x = 0;
			// A 640-pixel-wide canvas gives xRatio 2, so entry corners get a radius of 4 pixels
			// horizontally.
			xRatio = width / width_standard_display;
			yRatio = (height + view_start_y) / height_standard_display;
			drawFirstTime = false;
			recalculateValues();
			paintText.setTextSize(standard_text_size);
			paintTextSmall.setTextSize(standard_text_size_small);
			paintTextLocation.setTextSize(standard_text_size_location);			
		}
		if(newWeekStartTime)
		{
			newWeekStartTime = false;
		}
		
		canvas.save();
		
		doDraw(canvas);
		
		canvas.restore();
		
		return canvas;
	}

	/**
	 * Lays out one frame in a fixed order: band height first, because pixelPerHour and every y
	 * position depend on it; then the band tint, text metrics, column highlights, hour lines,
	 * column separators, and last the entries of each column, drawn over the grid.
	 */
	private void doDraw(Canvas canvas)
	{
		// all day area
		recalculateAllDayHeight();
		
		int color = context.getResources().getColor(style.getAllDayHighlightingColor());
		paintRectAlpha.setColor(color);
		paintRectAlpha.setAlpha(90);
		// Tints the whole band, from its top to the top of the timed grid, at alpha 90; the width
		// extends three canvas widths to the right.
		canvas.drawRect(0, view_start_y - all_day_height, (width + view_start_x) * 3, view_start_y + v_space_top, paintRectAlpha);		
		
		scaleFactor = 1.0f;
		
		if (daysScrolled != 0)
		{
			daysScrolled = 0;
		}
		
		// Usable box width in one column after the left and right gaps.
		rect_max_width = width_per_day - h_space_left_balken - h_space_right_balken;
		
		// Example: height 400, v_space_top 0, v_space_bottom 2, band 80, hours 8 to 20 give (400 -
		// 82) / 12 = 26.5 pixels per hour.
		pixelPerHour = ((height - (v_space_top + v_space_bottom + all_day_height)) / ((dayEndsAt - dayStartsAt))); 
		
		spacing_text_right = default_spacing_text_right / scaleFactor;
		if(spacing_text_right < min_spacing_text_right)
			spacing_text_right = min_spacing_text_right;
		
		// With scaleFactor 1 the standard sizes apply whenever the limit is above 1; otherwise the
		// text shrinks by limit/scaleFactor.
		if(scaleFactor < text_scale_limit)
			text_size = standard_text_size;
		else
			text_size = standard_text_size * (text_scale_limit / scaleFactor);
		
		paintText.setTextSize(text_size);
		
		if(scaleFactor < text_scale_limit_small)
			text_size_small = standard_text_size_small;
		else
			text_size_small = standard_text_size_small * (text_scale_limit_small / scaleFactor);
		
		paintTextSmall.setTextSize(text_size_small);
		
		// Location text follows the main text limit, not the small one.
		if(scaleFactor < text_scale_limit)
			text_size_location = standard_text_size_location;
		else
			text_size_location = standard_text_size_location * (text_scale_limit / scaleFactor);
		
		paintTextLocation.setTextSize(text_size_location);

		paintText.getTextBounds("A", 0, 1, bounds);
		text_height = bounds.height();
		text_width = bounds.width();
		
		paintTextSmall.getTextBounds("A", 0, 1, bounds);
		text_small_height = bounds.height();
		
		paintTextLocation.getTextBounds("A", 0, 1, bounds);
		text_location_height = bounds.height();
		
		// The smaller of daysToShow + 1 and daysLoaded; after init both counts are equal, so this
		// is daysToShow.
		int loadToDays = (daysToShow + 1 > daysLoaded) ? daysLoaded : daysToShow + 1;
		cal.setTimeInMillis(week_start_time);
    	cal.add(Calendar.DAY_OF_YEAR, 0);
		
		for(int i = 0; i < loadToDays; i++)
		{
			float view_correction_x = view_start_x + (width_per_day * i) + h_space_left_balken;
							
			// Today's highlight takes precedence, so a Saturday or Sunday that is today gets
			// today's colour.
			if(cal.get(Calendar.DAY_OF_YEAR) == actualDayOfYear && cal.get(Calendar.YEAR) == actualYear)
			{
				int todayColor;
				
				if (useDesignHighlighting)
					todayColor = context.getResources().getColor(style.getTodayHighlightingColor());
				else
					todayColor = settings.getWeekTodayColor();
				
				// A colour of 0 turns that highlight off.
				if(todayColor != 0)
				{
	    	    	paintRectAlpha.setColor(todayColor);
	    	    	if (useDesignHighlighting)
	    				paintRectAlpha.setAlpha(alphaRect - 95);
	    			else if (alpha != 0xff)
	    				paintRectAlpha.setAlpha(alpha);
				    	    	
					// Shades the column from the top of the timed grid to view_start_y + height -
					// all_day_height; since the band starts at 0, that is the bottom of the
					// canvas.
					canvas.drawRect(view_correction_x - h_space_left_balken, view_start_y + v_space_top, view_correction_x + width_per_day - h_space_left_balken, view_start_y + height - all_day_height, paintRectAlpha);
				}			
			}
			else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			{
				int satColor;
				
				if (useDesignHighlighting)
					satColor = context.getResources().getColor(style.getSaturdayHighlightingColor());
				else
					satColor = settings.getWeekSaturdayColor();
				
				if(satColor != 0)
				{
	    	    	paintRectAlpha.setColor(satColor);
	    	    	if (useDesignHighlighting)
	    				paintRectAlpha.setAlpha(alphaRect - 143);
	    			else if (alpha != 0xff)
	    				paintRectAlpha.setAlpha(alpha);
	    	    		
					canvas.drawRect(view_correction_x - h_space_left_balken, view_start_y + v_space_top, view_correction_x + width_per_day - h_space_left_balken, view_start_y + height - all_day_height, paintRectAlpha);
				}
			}
			else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				int sunColor;
				
				if (useDesignHighlighting)
					sunColor = context.getResources().getColor(style.getSundayHighlightingColor());
				else
					sunColor = settings.getWeekSundayColor();
				
				if(sunColor != 0)
				{
		    		paintRectAlpha.setColor(sunColor);
		    		if (useDesignHighlighting)
			    		paintRectAlpha.setAlpha(alphaRect - 95);
		    		else if (alpha != 0xff)
		    			paintRectAlpha.setAlpha(alpha);
					    	    	
					canvas.drawRect(view_correction_x - h_space_left_balken, view_start_y + v_space_top, view_correction_x + width_per_day - h_space_left_balken, view_start_y + height - all_day_height, paintRectAlpha);
				}			
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// One hour line per visible hour, starting at the grid top: hours 8 to 20 give 12 lines.
		float line_y_pos = view_start_y + v_space_top;
		for (int i = dayStartsAt; i <= dayEndsAt - 1; i++)
		{
			canvas.drawLine(view_start_x, line_y_pos, view_start_x + (width * 3), line_y_pos, paintLine); 
			line_y_pos += pixelPerHour;
		}
		
		// Separators sit at the left edge of each column except the first and span the full canvas
		// height, band included.
		for(int i = 0; i < loadToDays; i++)
		{
			if (i > 0)
			{
				canvas.drawLine(view_start_x + (width_per_day * i), view_start_y - all_day_height, view_start_x + (width_per_day * i), view_start_y - all_day_height + height, paintLine);
			}
		}
		
		// Resets the cursor so that on each call drawCalendarEntries finds cal on the column's own
		// day; it uses cal for the all-day span and the today check.
		cal.setTimeInMillis(week_start_time);
    	cal.add(Calendar.DAY_OF_YEAR, 0);
		
		for(int i = 0; i < loadToDays; i++)
		{
			try
			{
				ArrayList dayEntries = (ArrayList)weekEntries.get(i);
				drawCalendarEntries(canvas, cal.getTimeInMillis(), i, dayEntries, 0);
			}
			catch(Exception e)
			{}
			
			// The same start-of-day correction as in getWeekEntries keeps the cursor aligned with
			// the day lists.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			
			if (cal.get(Calendar.HOUR_OF_DAY) == 23)
			{
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
			}
			else if (cal.get(Calendar.HOUR_OF_DAY) == 1)
			{
				cal.set(Calendar.HOUR_OF_DAY, 0);
			}
		}
	}
	
	/**
	 * Draws one column: all-day entries in the band, timed entries as boxes placed between
	 * limitStart and limitEnd, arrows for entries outside the visible hours, and a bar at the
	 * current time when the column is today. start is the column's day and loadDay its index.
	 * loadDays is compared with loadDay; doDraw passes 0, so the first column also draws and
	 * labels entries continuing from days before the range.
	 */
	private void drawCalendarEntries(Canvas canvas, long start, int loadDay, ArrayList dayEntries, int loadDays)
    {
		boolean draw_arrow_up = false;
		boolean draw_arrow_down = false;
		
		float view_correction_x = view_start_x + (width_per_day * loadDay) + h_space_left_balken;
		
		tmp_cal.setTimeInMillis(start);
		
		// Setting only the hour keeps the minutes of start, so day-aligned input gives limitStart
		// at dayStartsAt:00.
		tmp_cal.set(Calendar.HOUR_OF_DAY, dayStartsAt);
		long limitStart = tmp_cal.getTimeInMillis();
		
		// Hour 24 cannot be set on the same day, so 23:59 is used and the last visible hour ends
		// one minute early.
		if (dayEndsAt == 24)
		{
			tmp_cal.set(Calendar.HOUR_OF_DAY, 23);
			tmp_cal.set(Calendar.MINUTE, 59);
		}
		else
			tmp_cal.set(Calendar.HOUR_OF_DAY, dayEndsAt);

		long limitEnd = tmp_cal.getTimeInMillis();
				
		float cx = 0;
		float cy = 0;
		float cw = 0;
		float ch = 0;
		
        float tw_small = 0;
        
        // Running x offset inside the overflow row, so each overflow entry on this day gets its
        // own slice.
        float allDayCurrXPos = 0;
        
        int all_day_plus_sub = 0;
		
        for(Entry curEntry: (ArrayList<Entry>) dayEntries)
	    {
			// Parsed id compared with the ids stored in allDaySpaces.
			long appID = Long.valueOf(curEntry.getEventId());
			
            if (curEntry.isAllDay(start))
            {
            	// With no band height there is nowhere to draw all-day entries, so they are
            	// skipped.
            	if (all_day_height <= 0)
            		continue;
            	
            	if (curEntry instanceof TaskEntry)
				{
					if (((TaskEntry) curEntry).getIsDone())
						continue;
				}
            	
            	int j = 0;
            	boolean drawIt = true;
            	boolean multi = true;
            	
            	// Finds the row holding this entry on this day. If none holds it, multi stays true
            	// and the entry is not drawn here. In a visible row, the same entry in the same
            	// row on the previous day marks this day as a continuation (drawIt false).
            	for (j = 0; j < max_all_day_events; j++)
            	{
            		if (allDaySpaces[j][loadDay] == appID)
            		{
            			if ((j < all_day_events_before_expand || all_day_expanded) && j < 10)
            			{
            		    	if (loadDay != 0)
            		    	{
            		    		if (allDaySpaces[j][loadDay - 1] == appID)
            		    		{
            		    			drawIt = false;
            		    		}
            		    	}
            			}
            			multi = false;
            			break;
            		}
            	}
            	
            	if (!multi)
            	{
	            	long allDayStart;
	            	long allDayEnd;
	            	// An entry drawn as all-day without the all-day flag takes its span from
	            	// getAllDayBeginEnd instead of begin and end.
	            	if (!curEntry.getAllDayFlag())
	            	{
	            		ArrayList times = ((Entry)curEntry).getAllDayBeginEnd();
	            		allDayStart = ((Long)times.get(0)).longValue();
	            		allDayEnd = ((Long)times.get(1)).longValue();
	            	}
	            	else
	            	{
	            		allDayStart = curEntry.getBegin();
	            		allDayEnd = curEntry.getEnd();
	            	}
	            	
	            	tmp_cal.setTimeInMillis(allDayStart);
            	
            		curEntry.getAllDayDrawDays();
            		
            		// continuation of an entry already drawn on a previous day
            		if (!drawIt && (loadDay != loadDays))
            			continue;
            		
	            	tmp_cal.setTimeInMillis(allDayEnd);
	    		    int endDay = 0;
	    		    // Days from the column's day to the entry's end day, across a year end: Dec 30
	    		    // of a 365-day year is day 364, so an end on Jan 2 gives 365 - 364 + 2 = 3.
	    		    if (tmp_cal.get(Calendar.YEAR) != cal.get(Calendar.YEAR))
	    		    {
	    		    	endDay = (cal.getActualMaximum(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR)) + tmp_cal.get(Calendar.DAY_OF_YEAR);
	    		    }
	    		    else
	    		    {
	    		    	endDay = tmp_cal.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
	    		    }
	    		    
	    		    // Clamped so the box stops at the last loaded column: with 7 loaded days, a
	    		    // box starting in column 5 spans at most 2 columns.
	    		    if (endDay > daysLoaded - loadDay)
	    		    	endDay = daysLoaded - loadDay;
	            	
	            	float curr_all_day_height = all_day_entry_height;
	            	float current_y_offset = 0;
	            	int lines_added = 1;
	            	
	            	// Row 0 spans one row only when row 1 on this day holds the same entry as row
	            	// 1 on the previous day; otherwise it covers two rows and may wrap its title
	            	// over two lines.
	            	if (j == 0)
	            	{
	            		current_y_offset = all_day_start_y + v_space_top_allday;
		            	
	            		if (allDaySpaces[1][loadDay] > 0 && loadDay > 0  && allDaySpaces[1][loadDay] == allDaySpaces[1][loadDay - 1])
	            		{
		            		curr_all_day_height = all_day_entry_height; 
	            		}
	            		else
	            		{
		            		curr_all_day_height = all_day_entry_height * 2;
	            			lines_added = 2;
	            		}
	            	}
	            	else
	            	{
	            		current_y_offset = all_day_start_y + (j * all_day_entry_height) + v_space_top_allday;
	            	}
	            	
	            	// entries beyond the visible lines share the last row
	            	boolean fullWidth = true;
	            	
	            	// Rows past the collapsed count, and rows 10 and beyond when expanded, are
	            	// drawn as slices of the overflow row.
	            	if (j >= all_day_events_before_expand && (!all_day_expanded || j >= 10))
	            		fullWidth = false;
	            	
            		// The number of overflow entries on this day; it divides the column into equal
            		// slices.
            		all_day_plus_sub = allDayPlus[loadDay];
	            	
	            	// When expanded, rows up to 9 draw at full width, so only entries from row 10
	            	// on share the slices.
	            	if (j >= 10 && all_day_expanded)
	            	{
	            		for (int i = all_day_events_before_expand; i < 10; i++)
	            		{
	            			if (allDaySpaces[i][loadDay] != 0)
	            				all_day_plus_sub--;
	            		}
	            	}
	            	
	            	if (drawIt || (loadDay == loadDays))
	            	{
		            	cx = view_correction_x - h_space_left_balken;
		            	cy = current_y_offset;
		            	
		            	// Full-width boxes span endDay columns, gaps included.
		            	cw = (rect_max_width + h_space_left_balken + h_space_right_balken) * endDay;
		           		ch = curr_all_day_height;
		           		
		           		paintRectAlpha.setColor(curEntry.getColor());		        
		    	    	paintRectAlpha.setAlpha(alphaAllDay);
		            	paintRectBorder.setColor(curEntry.getColor());
		    	    	
		    	    	if (fullWidth)
		    	    	{
		    	    		rectAll = new RectF(cx, cy, cx + cw, cy + ch);
		    	    	}
		    	    	else
		    	    	{
		    	    		// Example: 3 overflow entries in a 60-pixel column each get 20 pixels,
		    	    		// at x offsets 0, 20 and 40. The slice row lies after the collapsed
		    	    		// rows, or after row 10 when expanded.
		    	    		float tmp_width = ((rect_max_width + h_space_left_balken + h_space_right_balken) / all_day_plus_sub);
		    	    		cx += allDayCurrXPos;
		    	    		float tmp_height;
		    	    		
		    	    		if (all_day_expanded)
		    	    		{
		    	    			float f = all_day_start_y + (all_day_entry_height * 10f);
		    	    			tmp_height = f + v_space_top_allday;
		    	    		}
		    	    		else
		    	    			tmp_height = all_day_start_y + (all_day_entry_height * all_day_events_before_expand) + v_space_top_allday;
		    	    			
		    	    		current_y_offset = tmp_height;
		    	    		
		    	       		ch = all_day_entry_height;
			    	    	rectAll = new RectF(cx, current_y_offset, cx + tmp_width, current_y_offset + ch);
		    	       		allDayCurrXPos += tmp_width;
		    	    	}
		    	    	
	            		// White first, then the translucent entry colour, then its border, so the
	            		// box shows the same tint on any background.
	            		canvas.drawRect(rectAll, paintRectWhite);
		    	    	canvas.drawRect(rectAll, paintRectAlpha);
		    	    	canvas.drawRect(rectAll, paintRectBorder);
	            	}
	            	
	            	// Labels are drawn where the entry starts and in the first column, so entries
	            	// that began before the range still show their title.
	            	if (drawIt || (loadDay == 0))
	            	{
	            		// Lines of main text that fit, at least lines_added: a 40-pixel box with
	            		// top spacing 4 and font spacing 17 fits floor(36 / 17) = 2.
	            		float h = ch - spacing_allday_text_top;
	        			float lines_per_entry = (float) Math.floor(h / (float) paintText.getFontSpacing());
	        			if (lines_per_entry < lines_added)
	        				lines_per_entry = lines_added;
		            	
		            	int square_offset = 0;
		            	if (curEntry instanceof TaskEntry)
		            	{
		            		square_offset = square_size + spacing_text_left;
		            	}
		    	    	 
		            	float currRectStartX;
		            	float rectw;
		            	
		            	boolean breakInTwoLines = false;
		    	    	
		            	if (fullWidth)
		    	    	{
		    	    		// Full-width text may run across all spanned columns minus the left
		    	    		// and right padding.
		    	    		rectw = rect_max_width - spacing_text_left - spacing_text_right + (endDay - 1) * (rect_max_width + h_space_left_balken + h_space_right_balken);
		    	    		currRectStartX = view_correction_x + spacing_text_left;
		    	    		breakInTwoLines = true;
		    	    	}
		    	    	else
		    	    	{
		    	    		rectw = (rect_max_width - spacing_text_left - spacing_text_right) / all_day_plus_sub;
		    	    		currRectStartX = ((float) rectAll.left + spacing_text_left);
		    	    		// A slice label is drawn only if the slice is wider than three "A"
		    	    		// widths.
		    	    		if (rectw > 3 * (text_width))
		    	    		{
		    	    			breakInTwoLines = true;		    	    			
		    	    		}
		    	    	}
		    	    	
		    	    	if (curEntry instanceof TaskEntry)
		    	    			rectw -= square_offset;
		    	       		
		    	    	if (breakInTwoLines)
		    	    	{
		    	    		ArrayList lines = getRows(curEntry.getTitle(), lines_per_entry, rectw, paintText);
			    	    		
			    	    	// draw square for tasks
			    	    	if (curEntry instanceof TaskEntry)
			    	    	{
				    			paintRectBorder.setColor(Color.BLACK);
				    			paintRectBorder.setStrokeWidth(square_stroke_width);
				    			// The checkbox is drawn in black with the task stroke width; the
				    			// stroke is reset to a hairline because the border paint is
				    			// shared.
				    			canvas.drawRect(currRectStartX, ((square_spacing_top / scaleFactor) + current_y_offset), currRectStartX + square_size, (((square_spacing_top / scaleFactor) + current_y_offset) + square_size), paintRectBorder);
				    	    		
				    			paintRectBorder.setStrokeWidth(0);
				    	    		
				    			currRectStartX += square_offset;
			    	    	}
			    	    				    	    	
		    	    		// Title text is black inside all-day boxes; the paint is switched back
		    	    		// to white afterwards because it is shared.
		    	    		paintText.setColor(Color.BLACK);
		    	    		for(int i = 0; i < lines.size(); i++)
		    	    			canvas.drawText((String)lines.get(i), (float) currRectStartX, current_y_offset + (i * paintText.getFontSpacing()) + (text_height) + spacing_allday_text_top, paintText);
		    					    	    		
		    	    		paintText.setColor(Color.WHITE);
		    	    		// The location, in parentheses, fills rows left over below the title,
		    	    		// and only in full-width boxes.
		    	    		if (lines.size() < lines_per_entry && curEntry.getLocation() != null)
		    	    		{
		    	    			if (fullWidth)
		    	    			{
			        				paintTextLocation.setColor(Color.BLACK);
			    					String location_text = "(" + curEntry.getLocation() + ")";
			    	    			float y_offset = (lines.size() * paintText.getFontSpacing());
			    	    			// Two pixels of slack so that a location line which almost
			    	    			// fits is still drawn.
			    	    			float h_location = ch - spacing_allday_text_top - y_offset + 2;
			    	    			int location_lines_to_add = (int) Math.floor(h_location / paintTextLocation.getFontSpacing());
			    	    			if (location_lines_to_add > 0)
			    	    			{
			    	    				// The location wraps within endDay column widths, without
			    	    				// the gaps between columns.
			    	    				ArrayList location_wrapped = getRows(location_text, location_lines_to_add, ((endDay) * (rect_max_width)) - spacing_text_left - spacing_text_right, paintTextLocation);
			    	    				
			    	    					for(int i = 0; i < location_wrapped.size(); i++)
			    	    						canvas.drawText((String)location_wrapped.get(i), (float) currRectStartX, (current_y_offset + y_offset + (i * paintTextLocation.getFontSpacing()) + spacing_allday_text_top + text_location_height), paintTextLocation);
			    	    				
			    	    					
			    	    			}
			        				paintTextLocation.setColor(Color.WHITE);
		    	    			}
		    	    		}
		    	    	}	
	            	}
            	}
            }
            else
            {
		        // Timed entries are placed in the grid below the band, by their time clipped to
		        // the visible hours.
		        float current_y_offset = view_start_y + v_space_top;
		        
                float indent;
                
                paintRect.setColor(curEntry.getColor());
		    	paintRectBorder.setColor(curEntry.getColor());
		    	
				paintRectAlpha.setColor(curEntry.getColor());
                // Slot 1 has no indent; slot 3 is indented by two fifths of the column. The width
                // shrinks by the indent, so all boxes end at the same right edge.
                indent = (curEntry.getSlotInWeekView() - 1) * slot_spacing;
                float rectw = rect_max_width - indent;
                long diff_begin_start;
                long diff_end_start;
                // Clips the entry to the visible hours; an entry entirely outside them ends with
                // begin after end and is counted for an arrow instead.
                if(curEntry.getBegin() < limitStart)
                	diff_begin_start = limitStart;
                else
                	diff_begin_start = curEntry.getBegin();
                if(curEntry.getEnd() > limitEnd)
                	diff_end_start = limitEnd;
                else
                	diff_end_start = curEntry.getEnd();
                cx = view_correction_x + indent;
                
                if (diff_begin_start <= diff_end_start)
                {
                	// Example: limitStart 8:00, an entry at 10:30 and 26.5 pixels per hour put the
                	// box 2.5 * 26.5 = 66.25 pixels below the grid top.
                	cy = current_y_offset + (diff_begin_start - limitStart) / (float) millisPerHour * pixelPerHour;
                	
                	ch = (diff_end_start - diff_begin_start) / (float) millisPerHour * pixelPerHour;
                	
                	// Short entries are made at least one text line tall so their header stays
                	// readable.
                	if (ch < paintText.getFontSpacing())
                		ch = paintText.getFontSpacing();

                	rectAll = new RectF(cx, cy, cx + rectw, cy + ch);
                	
                	// Overlapping entries get an extra white layer under the translucent fill.
                	if (curEntry.getOverlap())
                	{
                		canvas.drawRoundRect(rectAll, 2f * xRatio, 2f * yRatio, paintRectWhite);
                	}
                	
                	paintRectAlpha.setAlpha(alphaRect);
                	canvas.drawRoundRect(rectAll, 2f * xRatio, 2f * yRatio, paintRectWhite);
                	canvas.drawRoundRect(rectAll, 2f * xRatio, 2f * yRatio, paintRectAlpha);
                	canvas.drawRoundRect(rectAll, 2f * xRatio, 2f * yRatio, paintRectBorder);
                	// A header strip as tall as one line of small text plus 2 * yRatio, filled in
                	// the entry's full colour.
                	rectHead = new RectF(rectAll.left, rectAll.top, rectAll.right, cy + (paintTextSmall.getFontSpacing() + (2f * yRatio / scaleFactor)));
                    
                	canvas.drawRoundRect(rectHead, 2f * xRatio, 2f * yRatio, paintRect);
                	// Baseline that centres the small text's cap height within the header strip.
                	spacing_text_small_top = ((float) text_small_height + (((float) rectHead.height() - text_small_height) / 2f));
                	
                	// Body text is drawn only if at least one main text line fits below the
                	// header; otherwise time and title share the header.
                	if(ch > (rectHead.height() + paintText.getFontSpacing()))
                	{
                		// at least two lines
                		float lines_per_entry = (float) Math.floor(((float) ch - rectHead.height()) / paintText.getFontSpacing());
    	    	    	ArrayList lines = getRows(curEntry.getTitle(), lines_per_entry, rectw - spacing_text_left - spacing_text_right, paintText);
                		
                		if(curEntry instanceof CalendarEntry)
                		{
                			String timeString = curEntry.getTimeString(1, start, settings.getTimeFormat());
                			// breakText returns how many characters fit; if the long time form
                			// does not fit, the short form is used.
                			if (paintTextSmall.breakText(timeString, true, rectw - spacing_time_right, null) < timeString.length())
                				timeString = curEntry.getTimeString(0, start, settings.getTimeFormat());
                			
	                		canvas.drawText(timeString, rectHead.left + spacing_time_left, rectHead.top + spacing_text_small_top, paintTextSmall);
                		}
                		else if (curEntry instanceof TaskEntry)
                		{
            				// draw square
            				float square_offset = square_size;
            				// The checkbox is shrunk so it fits inside the header with the same
            				// vertical padding as the text.
            				if (square_offset > (rectHead.height() - ((spacing_text_small_top - text_small_height) * 2)))
            					square_offset = rectHead.height() - ((spacing_text_small_top - text_small_height) * 2);
            				
            				int spacing_square_top = Math.round((rectHead.height() - square_offset) / 2.0f);
            				paintRectBorder.setColor(Color.WHITE);
            				paintRectBorder.setStrokeWidth(square_stroke_width);
            				
            				canvas.drawRect(rectHead.left + spacing_time_left, rectHead.top + spacing_square_top, rectHead.left + spacing_time_left + square_offset, rectHead.top + spacing_square_top + square_offset, paintRectBorder);
            				
            				// A finished task gets a cross through its checkbox; cy equals the
            				// header's top.
            				if (((TaskEntry) curEntry).getIsDone())
            				{
            					canvas.drawLine(rectHead.left + spacing_time_left, cy + spacing_square_top, rectHead.left + spacing_time_left + square_offset, cy + spacing_square_top + square_offset, paintRectBorder);
            					canvas.drawLine(rectHead.left + spacing_time_left, cy + spacing_square_top + square_offset, rectHead.left + spacing_time_left + square_offset, cy + spacing_square_top, paintRectBorder);
            				}
            				
            				paintRectBorder.setStrokeWidth(0);
            				
            				// draw time
                			String timeString = curEntry.getTimeString(0, start, settings.getTimeFormat());
                			
                			canvas.drawText(timeString, rectHead.left + spacing_time_left + square_offset + spacing_time_left, rectHead.top + spacing_text_small_top, paintTextSmall);
                			
                			if (((TaskEntry)curEntry).getIsDone())
                			{
                				// Strike-through is set on the shared paints for the title and
                				// location of finished tasks and cleared once they are drawn.
                				paintText.setStrikeThruText(true);
                				paintTextLocation.setStrikeThruText(true);
                			}
                		}
                		
                		// Centres the body text in the space below the header, clamped between the
                		// minimum and maximum top spacing.
                		float text_y_offset = (ch - rectHead.height() - (lines.size() * paintText.getFontSpacing())) / 2;
                		
                		if(text_y_offset > max_spacing_text_top / scaleFactor)
                			text_y_offset = max_spacing_text_top / scaleFactor;
                		else if(text_y_offset < min_spacing_text_top / scaleFactor)
                			text_y_offset = min_spacing_text_top / scaleFactor;
                		                			    	    		
                		for(int i = 0; i < lines.size(); i++)
                			canvas.drawText((String)lines.get(i), (float) rectAll.left + spacing_text_left, (float) rectHead.bottom + (i * paintText.getFontSpacing()) + text_y_offset + text_height, paintText);
    				    	    		
    				    // The location fills any rows the title leaves free in the box.
    				    if (lines.size() < lines_per_entry && curEntry.getLocation() != null)
    				    {
    				    	String location_text = "(" + curEntry.getLocation() + ")";
        	    			float y_offset = (lines.size() * paintText.getFontSpacing());
        	    			float h_location = (((float) ch - rectHead.height()) - y_offset);
        	    			int location_lines_to_add = (int) Math.floor(h_location / paintTextLocation.getFontSpacing());
        	    			if (location_lines_to_add > 0)
        	    			{
        	    				ArrayList location_wrapped = getRows(location_text, location_lines_to_add, rectw - spacing_text_left - spacing_text_right, paintTextLocation);
        	    				
        	    					for(int i = 0; i < location_wrapped.size(); i++)
        	    						canvas.drawText((String)location_wrapped.get(i), (float) rectAll.left + spacing_text_left, (float) rectHead.bottom + y_offset + (i * paintTextLocation.getFontSpacing()) + text_y_offset + text_location_height + 1, paintTextLocation);
        	    				
        	    					
        	    			}
    				    }
    				    
    				    if ((curEntry instanceof TaskEntry))
    				    {
        					if (((TaskEntry) curEntry).getIsDone())
        					{
        						paintText.setStrikeThruText(false);
        						paintTextLocation.setStrikeThruText(false);
        					}
    				    }
                	}
                	else
                	{
                		// Single-line form: the time and title are drawn together in the header,
                		// cut to the characters that fit.
                		String timeString;
                		String appString;
                		
                		if(curEntry instanceof TaskEntry)
                		{
                    		timeString = "" + curEntry.getTimeString(0, start, settings.getTimeFormat()) + " " + curEntry.getTitle();
                    		
                    		// draw square
            				float square_offset = square_size;
            				if (square_offset > (rectHead.height() - ((spacing_text_small_top - text_small_height) * 2)))
            					square_offset = rectHead.height() - ((spacing_text_small_top - text_small_height) * 2);
            				
            				int spacing_square_top = Math.round((rectHead.height() - square_offset) / 2.0f);
            				paintRectBorder.setColor(Color.WHITE);
            				paintRectBorder.setStrokeWidth(square_stroke_width);
            				
            				canvas.drawRect(rectHead.left + spacing_time_left, rectHead.top + spacing_square_top, rectHead.left + spacing_time_left + square_offset, rectHead.top + spacing_square_top + square_offset, paintRectBorder);
                			
            				if (((TaskEntry) curEntry).getIsDone())
            				{
            					canvas.drawLine(rectHead.left + spacing_time_left, cy + spacing_square_top, rectHead.left + spacing_time_left + square_offset, cy + spacing_square_top + square_offset, paintRectBorder);
            					canvas.drawLine(rectHead.left + spacing_time_left, cy + spacing_square_top + square_offset, rectHead.left + spacing_time_left + square_offset, cy + spacing_square_top, paintRectBorder);
            				}
            				
            				paintRectBorder.setStrokeWidth(0);
            				
            				int chars = timeString.length();
                			// Measured against the header width minus the checkbox and its
                			// padding; the string is cut to the returned character count without
                			// an ellipsis.
                			tw_small = paintTextSmall.breakText(timeString, true, rectw - square_offset - spacing_time_left, null);
                			if(chars > tw_small)
                				chars = (int) tw_small;

                			appString = timeString.substring(0, chars);
                			
                			if (((TaskEntry)curEntry).getIsDone())
                				paintTextSmall.setStrikeThruText(true);
                			
            				canvas.drawText(appString, rectHead.left + spacing_time_left + square_offset + spacing_time_left, rectHead.top + spacing_text_small_top, paintTextSmall);
            				
            				if (((TaskEntry)curEntry).getIsDone())
            					paintTextSmall.setStrikeThruText(false);
                		}
                		else
                		{
                			timeString = curEntry.getTimeString(0, start, settings.getTimeFormat()) + " " + curEntry.getTitle();
                			
                			int chars = timeString.length();
                			tw_small = paintTextSmall.breakText(timeString, true, rectw, null);
                			if(chars > tw_small)
                				chars = (int) tw_small;

                			appString = timeString.substring(0, chars);
                			
                			canvas.drawText(appString, rectHead.left + (spacing_time_left / 2), rectHead.top + spacing_text_small_top, paintTextSmall);	
                			
                		}
                	}
                } else {
                	// These flags collect over all entries of the column, so each arrow is drawn
                	// at most once per column.
                	if (diff_end_start < limitStart)
                		draw_arrow_up  = true;
                	else if (diff_begin_start > limitEnd)
                		draw_arrow_down = true;
                }
            }
        }
        
        if(draw_arrow_up && arrow_up != null)
        {
        	// The up arrow sits at the top right of the column, and the down arrow at the bottom
        	// right above the bottom spacing.
        	canvas.drawBitmap(arrow_up, (view_correction_x + rect_max_width) - arrow_up.getWidth(), view_start_y + v_space_top + 1, null);
        }
        if(draw_arrow_down && arrow_down != null)
        {
        	canvas.drawBitmap(arrow_down, (view_correction_x + rect_max_width) - arrow_down.getWidth(), (view_start_y + height - all_day_height) - v_space_bottom - arrow_down.getHeight(), null);
        }
	    
        // cal was set by doDraw to this column's day, so the current-time bar appears only in
        // today's column.
        if(cal.get(Calendar.DAY_OF_YEAR) == actualDayOfYear && cal.get(Calendar.YEAR) == actualYear)
        {
        	Calendar actual = Calendar.getInstance();
        	long actualDiff = actual.getTimeInMillis() - limitStart;
        	if (actualDiff > 0)
        	{
        		// Hours since the start of the visible range: at 14:30 with a start of 8 that is
        		// 6.5, so the bar is centred 6.5 * pixelPerHour below the grid top and is 2 *
        		// today_height tall.
        		float actualWidth = actualDiff / (float) millisPerHour;
        		if (actualWidth < (dayEndsAt - dayStartsAt))
        		{
        			float a_cx = view_correction_x;
        			float a_cy = view_start_y + v_space_top + (actualWidth * pixelPerHour);
        			float a_cw = rect_max_width;
        			float a_ch = today_height;
    				paintRect.setColor(Color.parseColor("#A80000"));
        			RectF todayRect = new RectF(a_cx, a_cy - a_ch, a_cx + a_cw, a_cy + a_ch);
        			canvas.drawRect(todayRect, paintRect);
        		}
        	}
        }
    }

	/**
	 * Wraps text into at most lines rows of max_width pixels. breakText gives the number of
	 * characters that fit; if all of them fit, the rest becomes the last row. Otherwise it breaks
	 * at the last space before that point, unless there is no space, the space lies in the first
	 * third, or this is the last allowed row; then it cuts at the fitting count. Example: "Team
	 * meeting with partners" with 15 characters fitting breaks after "Team meeting" and continues
	 * with "with partners". Text left after the last row is dropped.
	 */
	private ArrayList getRows(String text, float lines, float max_width, Paint paint)
	{
		ArrayList rows = new ArrayList();
		float w = 0;
		while (text.length() > 0 && rows.size() < lines)
		{
			w = paint.breakText(text, true, max_width, null);
			// When no character fits, the loop stops and returns the rows found so far.
			if(w == 0)
				text = "";
			else
			{
				if(w < text.length())
				{
					int split = text.substring(0, (int)w - 1).lastIndexOf(" ") + 1;
					if(split == 0 || (split - 1) * 3 < w || rows.size() == lines - 1)
					{
						rows.add(text.substring(0, (int)w));
						if (rows.size() == lines)
							text = "";
						else
							text = text.substring((int)w).trim();
					}
					else
					{
						rows.add(text.substring(0, split - 1));
						text = text.substring(split).trim();
					}
				}
				else
				{
					rows.add(text);
					text = "";
				}
			}
		}

		return rows;
	}
	
	/**
	 * Returns the number of days from cal's date to the entry's end date by day of year, adding
	 * the rest of cal's year when the end falls in a later year: day 100 to day 103 gives 3. It
	 * overwrites tmp_cal.
	 */
	private int getAllDayCount(Entry curEntry, Calendar cal)
	{
		long allDayEnd;
    	if (!curEntry.getAllDayFlag())
    	{
    		ArrayList times = ((Entry)curEntry).getAllDayBeginEnd();
    		allDayEnd = ((Long)times.get(1)).longValue();
    	}
    	else
    	{
    		allDayEnd = curEntry.getEnd();
    	}
    	
    	tmp_cal.setTimeInMillis(allDayEnd);
	    
	    if (tmp_cal.get(Calendar.YEAR) != cal.get(Calendar.YEAR))
	    {
	    	return (cal.getActualMaximum(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR)) + tmp_cal.get(Calendar.DAY_OF_YEAR);
	    }
	    
	    return tmp_cal.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
	}
}

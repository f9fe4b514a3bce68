/*
 * Draws one day cell of a month grid as a custom view, with spacing, text sizes and paints scaled
 * from settings and theme colours in the constructor. onDraw paints a background tint, the day
 * number, an optional week number and divider lines. It then renders entries either as hour-scaled
 * vertical bars with all-day strips (bars mode) or as rows of titles (text mode). Callers must
 * supply setDate, setCalendarData and then setActualAllDayLines, since onDraw draws nothing while
 * the all-day line count is still -1. The parent MonthLayout shares the all-day line table, a
 * per-event map of leftover title text carried from one cell to the next, and a popup flag. A
 * touch-down is passed through a GestureDetector to the parent's makePopup.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Only the AttributeSet constructor loads settings, bitmaps, paints and the touch listener; the
 * Context-only constructor leaves them unset.
 */
public class MonthDay extends View implements GestureDetector.OnGestureListener{
	private String dayStr;
	private String weekStr;
	private int day, month, year;
	/**
	 * Divides millisecond spans into hours for bar positions, and sets the four-hour tolerance
	 * used to decide whether an all-day entry ends on this day.
	 */
	private final long millisPerHour = 3600000L;
	/**
	 * Shared by setDate, getTimeInMillis, getDateString and onDraw, each of which sets the date
	 * fields before reading; inside onDraw it is left at 23:00 of this day for the entry
	 * comparisons.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Top of the hour-bar area; this default is replaced by setActualAllDayLines once the number
	 * of all-day rows is known.
	 */
	private int v_space_top_balken = 14;
	private int v_space_bottom_balken = 5; 
	private int h_space_left_balken = 22;
	private int h_space_right_balken = 5;
	private int v_space_top_allday = 0;
	private int v_space_between_allday = 1;
	private int height_allday = 5;
	private int allday_spacing_first_last = 5;
	private int h_space_number = 13;
	private int h_space_text = 3;
	private int h_space_bitmap = 12;
	/**
	 * Base baselines of the day number for bars and text mode; setMode turns one of them into
	 * v_space_number.
	 */
	private int v_space_number_bars = 27;
	private int v_space_number_text = 16;
	private int v_space_number;
	private int number_size = 16;
	/**
	 * Ratio of the standard text size to 21, so a setting of 42 gives 2 and doubles every base
	 * spacing below.
	 */
	private float faktor;
	private int title_size = 16;
	private int h_space_week_number = 13;
	private int v_space_bottom_week_number = 7;
	private int text_size_week = 12;
	/**
	 * Raw list of Entry objects from setCalendarData; each element is cast to Entry when drawn.
	 */
	private ArrayList entries;
	private int height;
	private int width;
	private int dayStartsAt;
	private int dayEndsAt;
	/**
	 * Alpha out of 255 applied to entry colours on days of the previous or next month.
	 */
	private int alpha_value = 175;
	private boolean selected = false;
	private boolean last_or_next_month = false;
	private boolean marked = false;
	private boolean today = false;
	private boolean isFirstDayView;
	private Rect bounds = new Rect();
	private int mode;
	private float slot_spacing;
	private String allDayString = "";
	/**
	 * Maps each all-day row index to the event ID drawn in it; text mode treats 0 as a free row
	 * for timed entries.
	 */
	private long[] allDaySpaces;
	/**
	 * -1 means not yet set, and onDraw returns immediately in that state.
	 */
	private int actual_all_day_lines = -1;
	private boolean is_saturday, is_sunday;
	/**
	 * Task check-box geometry, left at 0 unless task support is enabled.
	 */
	private int square_size = 0;
	private int square_spacing_top = 0;
	private int square_stroke_width = 0;
	private int number_height;
	private int title_height;
	
	private Context context;
	private MonthLayout parentLayout;
	private Settings settings;
	private Bitmap arrow_up, arrow_down, pointer;
	private Resources.Theme rtheme;
	private TypedValue styleID;
	private int background_color, selected_color, defaultTextColor;
	
	private Paint paintNumber, paintTitle, paintWeekText, paintRect, paintRectBorder, paintRectBG, paintLine;
	
	private GestureDetector gestureDetector;
	
	public MonthDay(Context context) {
		super(context);
		this.context = context;
	}
	
	public MonthDay(Context context, AttributeSet attrs) {		
		super(context, attrs);
		this.context = context;

		
		// get settings from preferences
		this.settings = Settings.getInstance(context);
		// Every spacing below is rescaled by this ratio; e.g. a standard size of 42 turns
		// number_size 16 into 32 and h_space_left_balken 22 into 44.
		this.faktor=(float)settings.getStandardTextSize() / 21; 
		this.number_size = Math.round(this.number_size*faktor);
		// Title text also follows the month-text font percentage; e.g. faktor 1 and 150 percent
		// give round(16*1.5) = 24.
		this.title_size = Math.round((this.title_size*faktor)*settings.getFontMonthText()/100);
		this.text_size_week = Math.round(this.text_size_week*faktor);
		this.v_space_bottom_balken = Math.round(this.v_space_bottom_balken*faktor);
		this.h_space_left_balken = Math.round(this.h_space_left_balken*faktor);
		this.h_space_right_balken = Math.round(this.h_space_right_balken*faktor);
		this.v_space_top_allday = Math.round(v_space_top_allday*faktor);
		this.v_space_between_allday = Math.round(v_space_between_allday*faktor);
		this.height_allday = Math.round(height_allday*faktor);
		this.allday_spacing_first_last = Math.round(allday_spacing_first_last*faktor);
		this.h_space_number = Math.round(this.h_space_number*faktor);
		this.h_space_text = Math.round(this.h_space_text*faktor);
		this.h_space_bitmap = Math.round(this.h_space_bitmap*faktor);
		this.h_space_week_number = Math.round(this.h_space_week_number*faktor);
		this.v_space_bottom_week_number = Math.round(this.v_space_bottom_week_number*faktor);
		// A non-default number font percentage enlarges the number and pushes its x by half and
		// the arrow bitmap by a third of the extra; e.g. 150 percent gives h_space_number 13 +
		// round(13*0.5/2) = 16 and h_space_bitmap 12 + round(12*0.5/3) = 14.
		if (settings.getFontMonthNumbers() != 100) {
			float faktor_number = (float) settings.getFontMonthNumbers() / 100;
			this.number_size = Math.round(this.number_size*faktor_number);
			this.h_space_number = this.h_space_number + Math.round(this.h_space_number*(faktor_number - 1)/2);
			this.h_space_bitmap = this.h_space_bitmap + Math.round(this.h_space_bitmap*(faktor_number - 1)/3);
		}		

		// prepare the bitmaps
		arrow_up = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_up);
		arrow_down = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_down);
		pointer = BitmapFactory.decodeResource(this.getResources(), R.drawable.pointer);
		

		// get colors from theme
		rtheme = context.getTheme();
		styleID = new TypedValue(); 
		// Each theme colour is taken only if the attribute resolves; otherwise the field keeps 0.
		// styleID is reused for every lookup.
		if (rtheme.resolveAttribute(R.attr.color_background, styleID, true)) {
			this.background_color = styleID.data;
		}
		if (rtheme.resolveAttribute(R.attr.color_highlight_monthview, styleID, true)) {
			this.selected_color = styleID.data;
		}
		
		// initialize the Paint objects
		paintNumber = new Paint();
		if (rtheme.resolveAttribute(R.attr.text_color, styleID, true)) {
			this.defaultTextColor = styleID.data;
			paintNumber.setColor(this.defaultTextColor);
		}
		paintNumber.setTextSize(this.number_size);
		paintNumber.setStyle(Paint.Style.FILL);
		paintNumber.setAntiAlias(true);
		paintNumber.setTypeface(null);
		// Centre alignment makes h_space_number the x of the number's centre rather than its left
		// edge.
		paintNumber.setTextAlign(Paint.Align.CENTER);

		paintTitle = new Paint();
		paintTitle.setTextSize(this.title_size);
		paintTitle.setStyle(Paint.Style.FILL);
		paintTitle.setAntiAlias(true);
		paintTitle.setTypeface(null);

		paintWeekText = new Paint();
		if (rtheme.resolveAttribute(R.attr.text_color_disabled, styleID, true)) {
			paintWeekText.setColor(styleID.data);
		}
		paintWeekText.setTextSize(text_size_week);
		paintWeekText.setStyle(Paint.Style.FILL);
		paintWeekText.setAntiAlias(true);
		paintWeekText.setTypeface(null);
		// Centred like the day number, so h_space_week_number is the centre of the week text.
		paintWeekText.setTextAlign(Paint.Align.CENTER);

		// Colour, alpha and style of this paint are changed per entry in onDraw, so every use sets
		// them first.
		paintRect = new Paint();

		paintRectBorder = new Paint();
		if (rtheme.resolveAttribute(R.attr.color_background, styleID, true)) {
			paintRectBorder.setColor(styleID.data);
		}
		paintRectBorder.setStyle(Paint.Style.STROKE);
		// Width 0 draws a one-pixel hairline in the background colour around each bar, separating
		// adjacent bars.
		paintRectBorder.setStrokeWidth(0);

		paintRectBG = new Paint();
		// Filled beneath translucent bars on outside-month days so they blend with the background
		// instead of with what was drawn earlier.
		paintRectBG.setColor(this.background_color);

		paintLine = new Paint();
		if (rtheme.resolveAttribute(R.attr.divider_color, styleID, true)) {
			paintLine.setColor(styleID.data);
		}

		// for registering the click events
		gestureDetector = new GestureDetector(this);
		this.setOnTouchListener(monthDayOnTouchListener);
		
		// now we have settings we can initialize heights
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();
		// Pixel heights of a capital letter and a digit are measured once here and used for the
		// text-mode row layout.
		paintTitle.getTextBounds("A", 0, 1, bounds);
		title_height = bounds.height();
		paintNumber.getTextBounds("8", 0, 1, bounds);
		number_height = bounds.height();

		if (settings.getTasksSupportEnabled()) {
			// Task check boxes are 5dp squares with a 0.75dp outline, which is raised to at least
			// one pixel.
			square_size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
			square_stroke_width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.75f, context.getResources().getDisplayMetrics()));
			if (square_stroke_width < 1) square_stroke_width = 1;
			// Negative half font spacing lifts the check box above the text baseline so it sits
			// beside the title.
			square_spacing_top = -Math.round(paintTitle.getFontSpacing()/2);
		}
	}
	
	/**
	 * general info 
	 * */
	
	public void setDate(int day_str, int month_str, int year_str){
		// The month is passed straight to Calendar.set, so it is the zero-based Calendar month.
		this.day = day_str;
		this.month = month_str;
		this.year = year_str;
		this.dayStr = String.valueOf(day_str);
		// Only the date fields change; the time of day left in cal stays as it was.
		cal.set(year_str, month_str, day_str);
		
		// week string
		if (cal.get(Calendar.DAY_OF_WEEK) == settings.getWeekStartDay()) {
			weekStr = String.valueOf(CalendarUtils.getWeekNumber(cal, settings.getWeekStartDay()));
		} else {
			weekStr = "";
		}
		
		// Day start and end hours are re-read from settings each time a date is set, so setting
		// changes apply on the next draw.
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();
		
		// saturday or sunday
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && settings.getMonthSaturdayColor() != 0) {
			this.is_saturday = true; 
		} else {
			this.is_saturday = false;
		}
		
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && settings.getMonthSundayColor() != 0) {
			this.is_sunday = true; 
		} else {
			this.is_sunday = false;
		}
	}
	
	public int getDay(){
		return this.day;
	}
	
	/**
	 * Function to return the start of the day
	 * @return start of the day in milliseconds
	 */
	public long getTimeInMillis(){
		// Midnight of the cell's date; milliseconds are cleared separately because set(...) leaves
		// that field unchanged.
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/*
	 * Function to return the day as a date string
	 * */
	
	public String getDateString(){
		// Only date, year and weekday are formatted, so whatever time of day cal holds does not
		// affect the text.
		cal.set(year, month, day);
		return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
	}
	
	public void setDayColor(int color) {
		// paintNumber is null when the Context-only constructor was used, hence the check.
		if (paintNumber != null) paintNumber.setColor(color);
	}	
	
	public void setDefaultDayColor() {
		if (paintNumber != null) paintNumber.setColor(this.defaultTextColor);
	}	
		
	/**
	 * Events logic
	 * */
	
	public void setCalendarData(ArrayList entries, MonthLayout parentLayout, long[] allDaySpaces, int mode, boolean isFirstDayView){
		// Stored by reference; text mode writes into the parent's maps and reads allDaySpaces by
		// index.
		this.entries = entries;
		this.parentLayout = parentLayout;
		this.allDaySpaces = allDaySpaces;
		this.isFirstDayView = isFirstDayView;
		this.mode = mode;
	}
	
	public void setActualAllDayLines(int lines){
		this.actual_all_day_lines = lines;
		// v_space_top_balken depends on # of all-day lines
		this.v_space_top_balken = this.v_space_top_allday + (this.height_allday + this.v_space_between_allday) * lines + this.v_space_between_allday;
		// Must come after storing the line count, because setMode reads actual_all_day_lines.
		setMode(this.mode); // by resetting the mode, v_space_number is set, depending on # of all-day lines
		this.invalidate();
	}
	
	public ArrayList<Entry> getCalendarData(){
		return this.entries;
	}
	
	private void setMode(int mode){
		// In bars mode the number sits lower by half the extra font percentage, and each all-day
		// line beyond two adds one row; e.g. faktor 1, 100 percent and 4 lines give 27 + 2*6 = 39.
		if (mode == MonthActivity.MODE_SHOW_BARS) {
			this.v_space_number = Math.round(this.v_space_number_bars*this.faktor + this.v_space_number_bars*this.faktor*((float)settings.getFontMonthNumbers()/100 - 1)/2);
			if (this.actual_all_day_lines > 2) v_space_number += (actual_all_day_lines - 2)*(height_allday+v_space_between_allday);
		} else {
			// Text mode uses the smaller base offset and adds the extra font size divided by 1.5
			// instead of 2.
			this.v_space_number = Math.round(this.v_space_number_text*this.faktor + this.v_space_number_text*this.faktor*((float)settings.getFontMonthNumbers()/100 - 1)/1.5f);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until setActualAllDayLines has run.
		if (this.actual_all_day_lines == -1) return;

		this.height = this.getHeight();
		this.width = this.getWidth();
		
		// calculate the amount of pixels per hour
		float heightPerHour = (float) (height - (v_space_top_balken + v_space_bottom_balken)) / (dayEndsAt - dayStartsAt);
		
		cal.set(year, month, day, 0, 0);
		// A hidden Saturday or Sunday stays blank, without number or divider lines.
		if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !settings.getMonthShowSaturday()) || (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !settings.getMonthShowSunday())) {
			// do nothing for hidden saturdays or sundays
		} else {
			// Offset at midnight is compared with the offset at the end hour; a difference marks a
			// daylight-saving switch within the visible span.
			int tmpDstOffset = cal.get(Calendar.DST_OFFSET);
			cal.set(Calendar.HOUR_OF_DAY, dayStartsAt);
			long timeStartDay = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, dayEndsAt);
			long timeEndDay = cal.getTimeInMillis();
			boolean dstChanged = cal.get(Calendar.DST_OFFSET) != tmpDstOffset;
	
			// add a background if day is marked
			if (this.marked) {
				this.setBackgroundColor(background_color);
				paintRect.setColor(Color.parseColor("#4033b5e5"));
				canvas.drawRect(1, 1, width-2, height-2, this.paintRect);
			} else if (this.today && !this.selected) {
				paintRect.setColor(settings.getWeekTodayColor());
				canvas.drawRect(1, 1, this.width-2, height-2, this.paintRect);
			} else if (this.is_saturday && !this.selected && settings.getMonthSaturdayColor() != 0) {
				paintRect.setColor(settings.getMonthSaturdayColor());
				canvas.drawRect(0.25f, 0.25f, this.width-1, height-1, this.paintRect);
			} else if (this.is_sunday && !this.selected) {
				paintRect.setColor(settings.getMonthSundayColor());
				canvas.drawRect(0.25f, 0.25f, this.width-1, height-1, this.paintRect);
			}
	
			// add background if day falls in previous or next month
			if (this.last_or_next_month && !this.marked && !this.today && !this.selected && settings.getMonthLastNextColor() != 0 && this.is_saturday && settings.getMonthSaturdayColor() != 0) {
				paintRect.setColor(colorMixer(settings.getMonthLastNextColor(),settings.getMonthSaturdayColor()));
				canvas.drawRect(0.25f, 0.25f, this.width-1, height-1, this.paintRect);
			} else if (this.last_or_next_month && !this.marked && !this.today && !this.selected && settings.getMonthLastNextColor() != 0 && this.is_sunday && settings.getMonthSundayColor() != 0) {
				paintRect.setColor(colorMixer(settings.getMonthLastNextColor(),settings.getMonthSundayColor()));
				canvas.drawRect(0.25f, 0.25f, this.width-1, height-1, this.paintRect);
			} else if (this.last_or_next_month && !this.marked && !this.today && !this.selected && settings.getMonthLastNextColor() != 0) {
				paintRect.setColor(settings.getMonthLastNextColor());
				canvas.drawRect(0.25f, 0.25f, this.width-1, height-1, this.paintRect);
			}
			
			// calculate slot_spacing
			float bar_width = (this.width - this.h_space_left_balken - this.h_space_right_balken)/1.75f;
			slot_spacing = (this.width - this.h_space_left_balken - this.h_space_right_balken - bar_width)/3;
			
			// draw the day number
			canvas.drawText(this.dayStr, this.h_space_number, this.v_space_number, this.paintNumber);
	
			// draw the week number if needed
			if (settings.getShowWeekNumbers() && weekStr.length() > 0){
				// Bars mode puts the week number at the bottom-left; text mode puts it at the
				// top-right on the day-number baseline.
				if (this.mode == MonthActivity.MODE_SHOW_BARS) {
					canvas.drawText(weekStr, this.h_space_week_number, this.height - this.v_space_bottom_week_number, this.paintWeekText);
				} else {
					canvas.drawText(weekStr, this.width - h_space_week_number, this.v_space_number, this.paintWeekText);
				}
			}
			
			
			// draw line at the bottom
			canvas.drawLine(0, this.height - 1, this.width, this.height - 1, this.paintLine);
			// draw line at the right
			canvas.drawLine(this.width - 1, 0, this.width - 1, this.height, this.paintLine);
			
			// From here cal holds 23:00 of this day: all-day comparisons use its DAY_OF_YEAR, and
			// entries ending before 03:00 next day count as ending today.
			cal.setTimeInMillis(timeStartDay);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			if (this.mode == MonthActivity.MODE_SHOW_BARS) {
				boolean end_arrow = false;
				boolean start_arrow = false;
				for (Iterator itEntries = entries.iterator(); itEntries.hasNext();) {
					Entry entry = (Entry) itEntries.next();		
					// Event IDs must be numeric strings, since Long.parseLong throws otherwise.
					long eventID = Long.parseLong(entry.getEventId());		
					// setColor sets the full colour including alpha, so the outside-month alpha
					// from the previous entry does not carry over.
					paintRect.setColor(entry.getColor());
					if (this.last_or_next_month){
						paintRect.setAlpha(this.alpha_value);
					}
					if (entry.isAllDay(year, month, day)){
						// draw all-day-bar
						int line_height = -1;
						// Only the first actual_all_day_lines rows are searched; an all-day event
						// not found there is not drawn.
						for (int i = 0; line_height == -1 && i < this.actual_all_day_lines; i++){							
							if (eventID == this.allDaySpaces[i]) line_height = i;
						}
						if (line_height != -1){
							int top = this.v_space_top_allday + line_height*(this.height_allday + this.v_space_between_allday);
						    Calendar calTempEntry = Calendar.getInstance();
						    calTempEntry.setTimeInMillis(entry.getBegin());
							boolean startToday = (calTempEntry.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
							boolean endToday = (entry.getEnd() < cal.getTimeInMillis() + 4 * millisPerHour);
							// On the first or last day the strip is rounded and inset on that
							// side; on a middle day it is a flat strip across the whole width.
							if (startToday || endToday) {
								int left = startToday ? allday_spacing_first_last : 0;
								int right = this.width;
								if (endToday) right -= allday_spacing_first_last;
								RectF draw_all_day = new RectF(left, top, right, top + this.height_allday);
								canvas.drawRoundRect(draw_all_day, 2, 2, paintRect);
								// A two-pixel square patch over the rounded corner makes the strip
								// meet the next cell; background goes first on outside-month days
								// because the entry colour is translucent there.
								if (!endToday) {
									// do indicate that entry continues on next day,
									// and there's no gap between neighbouring days
									if (this.last_or_next_month){
										canvas.drawRect(draw_all_day.right-2, draw_all_day.top, draw_all_day.right, draw_all_day.bottom, paintRectBG);
									}
									canvas.drawRect(draw_all_day.right-2, draw_all_day.top, draw_all_day.right, draw_all_day.bottom, paintRect);
								}
								if (!startToday) {
									// do indicate that entry continues from the previous day,
									// and there's no gap between neighbouring days
									if (this.last_or_next_month){
										canvas.drawRect(draw_all_day.left, draw_all_day.top, draw_all_day.left+2, draw_all_day.bottom, paintRectBG);
									}
									canvas.drawRect(draw_all_day.left, draw_all_day.top, draw_all_day.left+2, draw_all_day.bottom, paintRect);
								}
							} else {
								canvas.drawRect(0, top, this.width, top + this.height_allday, paintRect);
							}
						}
					} else {
						// The entry is clamped to the visible hours; e.g. 06:00 to 07:00 with a
						// window from 08:00 gives start 08:00 after end 07:00, so no bar is drawn
						// and the up arrow is set.
						long startShown, endShown;
						if (entry.getBegin() < timeStartDay) {
							startShown = timeStartDay;
						} else {
							startShown = entry.getBegin();
						}
						if (entry.getEnd() > timeEndDay) {
							endShown = timeEndDay;
						} else {
							endShown = entry.getEnd();
						}
						float eventTop, eventHeight;
						// On a switch day with a start hour before 3, positions are corrected by
						// the change in offset so bars follow wall-clock hours; this local cal
						// shadows the field.
						if (dstChanged && dayStartsAt < 3) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(startShown);
							if (startShown == timeStartDay){
								// event starts at the start of the shown day: move to the start hour
								cal.set(Calendar.HOUR_OF_DAY, dayStartsAt);
								// If setting the hour lands on a different hour, the calendar is
								// moved to hour 0 or 23 instead.
								if (cal.get(Calendar.HOUR_OF_DAY) != dayStartsAt) {
									if (cal.get(Calendar.HOUR_OF_DAY) > dayStartsAt) {
										cal.set(Calendar.HOUR_OF_DAY, 0);
									} else {
										cal.set(Calendar.HOUR_OF_DAY, 23);
									}
								}
							}
							int tmpOffset = cal.get(Calendar.DST_OFFSET);
							cal.set(Calendar.HOUR_OF_DAY, dayStartsAt);
							if (cal.get(Calendar.HOUR_OF_DAY) != dayStartsAt) {
								if (cal.get(Calendar.HOUR_OF_DAY) > dayStartsAt) {
									cal.set(Calendar.HOUR_OF_DAY, 0);
								} else {
									cal.set(Calendar.HOUR_OF_DAY, 23);
								}
							}
							int dstOff = 0;
							// e.g. start hour 0, clocks jump forward one hour at 02:00, event at
							// 03:00: elapsed millis are two hours, the offset difference adds one,
							// and the bar starts at the 3 o'clock position.
							if (tmpOffset != cal.get(Calendar.DST_OFFSET)){
								dstOff = tmpOffset - cal.get(Calendar.DST_OFFSET);
							}
							eventTop = v_space_top_balken + ((float)(startShown - timeStartDay + dstOff)/millisPerHour)*heightPerHour;
							// Height is corrected by the offset change between start and end only
							// when the top was not corrected; an event from 01:00 to 04:00 across
							// a forward jump gets three hours of height, not two.
							if (dstOff == 0){
								cal.setTimeInMillis(endShown);
								if (tmpOffset != cal.get(Calendar.DST_OFFSET)){
									dstOff = cal.get(Calendar.DST_OFFSET) - tmpOffset;
								}
							} else {
								dstOff = 0;
							}
							eventHeight = ((float)(endShown - startShown + dstOff)/millisPerHour)*heightPerHour; 
						} else {
							eventTop = v_space_top_balken + ((float)(startShown - timeStartDay)/millisPerHour)*heightPerHour;
							eventHeight = ((float)(endShown - startShown)/millisPerHour)*heightPerHour; 
						}
						if (startShown <= endShown){
							// Very short events still get at least four pixels.
							if (eventHeight < 4) eventHeight = 4; // give very short events a fixed height
								RectF rect = new RectF(this.width-bar_width-this.h_space_right_balken-(slot_spacing * (entry.getSlotInWeekView() -1)), eventTop, this.width-bar_width-this.h_space_right_balken-(slot_spacing * (entry.getSlotInWeekView() -1)) + bar_width, eventHeight+eventTop);		    	 
			    	 			// Overlapping outside-month bars get a background fill first so
			    	 			// the translucent colour does not show the bar beneath.
			    	 			if (this.last_or_next_month && entry.getOverlap()){
									canvas.drawRect(rect, paintRectBG);
			    	 			}
			    	 			canvas.drawRect(rect, paintRect);
			    	 			canvas.drawRect(rect, paintRectBorder);
						} else if (endShown < timeStartDay) {
							start_arrow = true;
						} else if (startShown > timeEndDay) {
							end_arrow = true;
						}
					}
				}
				// Arrows beside the day number show entries before or after the visible hours.
				if (start_arrow && this.arrow_up != null) {
					canvas.drawBitmap(arrow_up, this.h_space_number + this.h_space_bitmap, v_space_top_balken + 1, null);
				}
				if (end_arrow && this.arrow_down != null) {
					canvas.drawBitmap(arrow_down, this.h_space_number + this.h_space_bitmap, this.height - this.v_space_bottom_balken - arrow_down.getHeight(), null);				
				}
				if (this.today) {
					// Today's pointer is placed by hours elapsed since the start hour; e.g. 14:30
					// with start 8 gives 6.5 hours times heightPerHour below the bar top, and
					// nothing outside the window.
					long millisecondsDayElapsed = Calendar.getInstance().getTimeInMillis() - timeStartDay;
					if (millisecondsDayElapsed > 0){
						float pointer_y_offset = (float) millisecondsDayElapsed/millisPerHour;
						if (pointer_y_offset < dayEndsAt - dayStartsAt){
							pointer_y_offset = v_space_top_balken + pointer_y_offset*heightPerHour; 
							if (pointer != null){
								canvas.drawBitmap(pointer, this.width-5, pointer_y_offset-3, null);
							}
						}
					}
				}
			} else { // End mode = bars, mode = text if drawn below			
				// Normally the drawn titles are rebuilt and joined with "!#!"; while the parent
				// shows a popup the saved pieces are replayed by row instead of consuming the
				// shared leftover map again.
				if (!this.parentLayout.getPopupToShow()) this.allDayString = "";
				// line is the row-table index, realLine counts drawn all-day titles and maxLine is
				// one past the highest row used.
				int line = 0;
				int realLine = 0;
				int maxLine = 0;
	
				for (Iterator itEntries = entries.iterator(); itEntries.hasNext();) {
					Entry entry = (Entry) itEntries.next();
					long eventID = Long.parseLong(entry.getEventId()); 
					if (entry.isAllDay(year, month, day)){
						paintRect.setColor(entry.getColor());
					    Calendar calTempEntry = Calendar.getInstance();
					    calTempEntry.setTimeInMillis(entry.getBegin());
						// beginsToday controls the bar's inset; startToday may move to the next
						// visible day, e.g. with both weekend days hidden a Saturday start counts
						// as starting on Monday.
						boolean beginsToday = (calTempEntry.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
						boolean startToday = beginsToday;
						// with hidden weekend days the entry is first shown on the next visible day:
						if (!(settings.getMonthShowSaturday() && settings.getMonthShowSunday())) {
							int increase = 0;
							if (calTempEntry.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !settings.getMonthShowSaturday()) {
								if (!settings.getMonthShowSunday()) { // sat and sun hidden
									increase = 2;
								} else {
									increase = 1;
								}
							} else if (calTempEntry.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !settings.getMonthShowSunday()) {
								increase = 1;
							}
							calTempEntry.add(Calendar.DAY_OF_YEAR, increase);
							startToday = calTempEntry.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
						}
						boolean endToday = (entry.getEnd() < cal.getTimeInMillis() + 4* millisPerHour);
	
						for (line=0; line < 10 && (eventID != this.allDaySpaces[line]); line++){							
						}
						if (line != 10 && line+1 > maxLine){
							maxLine = line+1;
						}
						if (line != 10){ // then we have line found, so draw on this line
							paintTitle.setColor(Color.WHITE);
							// Baseline of the row; e.g. faktor 1, number height 12 and spacing 19
							// put row 2 at 16 + 12 + 6 + 38 = 72.
							float top = this.v_space_number_text*this.faktor + this.number_height + 6*this.faktor + paintTitle.getFontSpacing() * line;
							if (settings.getFontMonthText() != 100) {
								top += (((float)settings.getFontMonthText()/100)-1)*paintTitle.getFontSpacing()/2;
							}
							// Half the gap between font spacing and letter height pads the bar
							// above and below the text.
							float factor = (paintTitle.getFontSpacing() - this.title_height) / 2;							
							// draw the all-day bar behind the title
							canvas.drawRect(new RectF(beginsToday ? 1 : 0, top - this.title_height - factor + 1, endToday ? this.width-1 : this.width, top+factor), this.paintRect);
							// draw the text now
							String tmpTitleToDraw;
							int top_str;
							// check if we need to draw a text till end of window
							int startOfString = this.h_space_text;
							
							// On the first day of the entry, or the first cell of the view, the
							// title starts with padding; for multi-day entries the part that does
							// not fit is saved in the parent map for the following cell.
							if (startToday || this.isFirstDayView) {
								int sizeRightText = this.width - this.h_space_text;
								if (entry instanceof TaskEntry) {
									sizeRightText -= square_size + h_space_text;
								}
								top_str = paintTitle.breakText(entry.getTitle(), true, sizeRightText, null);
								if (top_str > entry.getTitle().length()) top_str = entry.getTitle().length();
								tmpTitleToDraw = entry.getTitle().substring(0, top_str);
								if (entry.getAllDayDrawDays() > 1 && tmpTitleToDraw.length() < entry.getTitle().length()){
									this.parentLayout.getTitleToDraw().put(eventID, entry.getTitle().substring(tmpTitleToDraw.length()));
								}
							} else {
								// draw text till end or till next block
								String titleToDraw = (String) this.parentLayout.getTitleToDraw().get(eventID);
								if (titleToDraw != null){
									top_str = paintTitle.breakText(titleToDraw, true, this.width, null);
									if (top_str > titleToDraw.length()) top_str = titleToDraw.length();
									tmpTitleToDraw = titleToDraw.substring(0, top_str);
									if (!endToday && tmpTitleToDraw.length() < titleToDraw.length()){
										this.parentLayout.getTitleToDraw().put(eventID, titleToDraw.substring(tmpTitleToDraw.length()));
									} else if (!endToday){
										this.parentLayout.getTitleToDraw().put(eventID, "");
									}
									startOfString = 0;
								} else {
									top_str = paintTitle.breakText(entry.getTitle(), true, this.width-this.h_space_text, null);
									if (top_str > entry.getTitle().length()) top_str = entry.getTitle().length();
									tmpTitleToDraw = entry.getTitle().substring(0, top_str);
									if (entry.getAllDayDrawDays() > 1 && tmpTitleToDraw.length() < entry.getTitle().length()){
										this.parentLayout.getTitleToDraw().put(eventID, entry.getTitle().substring(tmpTitleToDraw.length()));
									}
								}
							}
							if (!this.parentLayout.getPopupToShow()){
								this.allDayString = this.allDayString + tmpTitleToDraw + "!#!";
							} else {
								String parts[] = this.allDayString.split("!#!");
								if (realLine < parts.length){
									tmpTitleToDraw = parts[realLine];
								}
							}

							// Tasks get a white check-box outline, a cross and struck-through text
							// when done, and the title after the box; a start of 0 puts the text
							// right after the box.
							if (entry instanceof TaskEntry) {
								paintRect.setColor(Color.WHITE);
								paintRect.setStyle(Paint.Style.STROKE);
								paintRect.setStrokeWidth(square_stroke_width);
								canvas.drawRect(startOfString, top + square_spacing_top, startOfString+square_size, top + square_spacing_top +square_size, paintRect);
								if (((TaskEntry) entry).getIsDone()) {
									paintTitle.setStrikeThruText(true);
									// draw stripes
									paintRect.setStrokeWidth(square_stroke_width);
									canvas.drawLine(startOfString, top+square_spacing_top, startOfString +square_size,  top+square_spacing_top+square_size, paintRect);
									canvas.drawLine(startOfString, top+square_spacing_top+square_size, startOfString+square_size, top +square_spacing_top, paintRect);
								}
								// Style and strike-through are restored because the same paints
								// serve the following entries.
								paintRect.setStyle(Paint.Style.FILL);
								canvas.drawText(tmpTitleToDraw, startOfString+square_size+startOfString, top, this.paintTitle);
								paintTitle.setStrikeThruText(false);
							} else {
								canvas.drawText(tmpTitleToDraw, startOfString, top, this.paintTitle);
							}							
							realLine++;
						}
					}
				}
				// Timed entries fill rows whose table slot is 0 up to maxLine, then further rows
				// in order; e.g. table [5,0,7] gives rows 1 and 3.
				realLine = 0;
				for (Iterator itEntries = entries.iterator(); itEntries.hasNext();) {
					Entry entry = (Entry) itEntries.next();			
					if (!entry.isAllDay(year, month, day)){						
						// find empty realLine
						while (realLine < maxLine && this.allDaySpaces[realLine] != 0){
							realLine++;
						}
						// Timed titles use the entry colour on the cell background, while all-day
						// titles are white on their bar.
						paintTitle.setColor(entry.getColor());
						int top_str = paintTitle.breakText(entry.getTitle(), true, this.width-this.h_space_text, null);
						if (top_str > entry.getTitle().length()) top_str = entry.getTitle().length();
						String tmpTitleToDraw = entry.getTitle().substring(0, top_str);
						float top = this.v_space_number_text*this.faktor + this.number_height + 6*this.faktor + paintTitle.getFontSpacing() * realLine ;
						if (settings.getFontMonthText() != 100) {
							top += (((float)settings.getFontMonthText()/100)-1)*paintTitle.getFontSpacing()/2;
						}

						if (entry instanceof TaskEntry) {
							paintRect.setColor(entry.getColor());
							paintRect.setStyle(Paint.Style.STROKE);
							paintRect.setStrokeWidth(square_stroke_width);
							canvas.drawRect(this.h_space_text, top+square_spacing_top, this.h_space_text+square_size, top+square_spacing_top+square_size, paintRect);
							if (((TaskEntry) entry).getIsDone()) {
								paintTitle.setStrikeThruText(true);
								// draw stripes
								paintRect.setStrokeWidth(square_stroke_width);
								canvas.drawLine(this.h_space_text, top+square_spacing_top, this.h_space_text+square_size,  top+square_spacing_top+square_size, paintRect);
								canvas.drawLine(this.h_space_text, top+square_spacing_top+square_size, this.h_space_text+square_size, top +square_spacing_top, paintRect);
							}
							paintRect.setStyle(Paint.Style.FILL);
							canvas.drawText(tmpTitleToDraw, this.h_space_text + square_size + this.h_space_text, top, this.paintTitle);
							paintTitle.setStrikeThruText(false);
						} else {
							canvas.drawText(tmpTitleToDraw, this.h_space_text, top, this.paintTitle);
						}
						realLine++;
					}
				}
			}
		}
	}
	
	
	/******
	 * Functions to mix two colors and to change color if user selected a day
	 */
	private int colorMixer(int color1,int color2){
		// Averages each channel and returns an opaque colour; e.g. (200,0,0) and (100,50,0) give
		// (150,25,0).
		return Color.rgb((int)((Color.red(color1)+Color.red(color2))/2f),(int)((Color.green(color1)+Color.green(color2))/2f),(int)((Color.blue(color1)+Color.blue(color2))/2f));
	}
	/**
	 * Tells the month day if it's today or not.
	 * @param today
	 */
	public void setToday(boolean today){
		// No redraw is requested here; the flag affects the next onDraw and the number colour set
		// by setSelected.
		this.today = today;
	}
	
	@Override
	public void setSelected(boolean selected){
		// While selected, onDraw skips the today, weekend and outside-month tints; the number
		// colour comes from the theme or, for today when deselected, a fixed colour.
		this.selected = selected;
		if (selected) {
			this.setBackgroundColor(selected_color);
			if (rtheme.resolveAttribute(R.attr.text_color_monthday_popup, styleID, true)) {
				this.setDayColor(styleID.data);
			}
		} else {
			this.setBackgroundColor(background_color);
			if (this.today) {
				this.setDayColor(Color.parseColor("#007FFF"));
			} else {
				this.setDefaultDayColor();
			}
		}
	}
	
	public boolean getSelected(){
		return this.selected;
	}
	
	/**
	 * Does not request a redraw; the value applies on the next onDraw.
	 */
	public void setLastOrNextMonth(boolean last_or_next_month){
		this.last_or_next_month = last_or_next_month;
	}
	
	/**
	 * Function to mark days in the month view
	 * @param marked
	 */
	public void setMarked(boolean marked){
		this.marked = marked;
		this.invalidate();
	}

	/****
	 * Touch listener stuff
	 */
	
	public boolean onDown(MotionEvent e) {
		// Every press opens the parent's popup for this cell; returning true consumes the down
		// event.
		this.parentLayout.makePopup(this);
		return true;
	}
	/**
	 * The remaining gestures are ignored.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	public void onShowPress(MotionEvent e) {
	}
	
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}	
	
	/**
	 * Feeds each touch to the detector and returns false so the view's own touch handling still
	 * runs.
	 */
	private OnTouchListener monthDayOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};
}

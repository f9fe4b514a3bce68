/*
 * Draws a grid of month calendars and tints each day cell by how busy it is, using calendar
 * entries loaded for the shown range, then turns touches into actions on that grid. init must run
 * before the first draw: it reads theme colours, builds the paints and loads entries through
 * updateData. Each onDraw recomputes the layout fields (month and day cell sizes, grid rows and
 * columns), and markDay, markDayHeader and onLongPress reuse them to map a touch point back to a
 * month and day. Touches pass from onTouch through a GestureDetector: a down may highlight a month
 * header, a single tap marks a day or asks the parent to open the month, a long press asks the
 * parent for a context menu, and a vertical fling asks the parent to scroll by the number of
 * months shown. The marked day and month_to_open are state shared between the touch handlers and
 * drawing.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class YearView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private YearActivity parent;
	private Context context;
	/**
	 * start_month is a zero-based Calendar month index, since it is passed straight to
	 * Calendar.set.
	 */
	private int number_months, start_month, start_year;
	/**
	 * max_xx and max_yy are the columns and rows of the month grid; onDraw sets them and the touch
	 * handlers read them for hit-testing.
	 */
	private int number_color_levels, max_xx, max_yy, all_day_events_treatment; 
	/**
	 * Starts at 100 and is replaced in init by half the screen dpi; the same number serves as the
	 * minimum pixel distance and the minimum velocity of a fling.
	 */
	private int swipe_y_min_distance_and_velocity = 100;
	private float h_space, v_space, border_top_bottom, color_levels_faktor;
	private float width_month, height_month, width_day, height_day, number_height, number_width;
	private int color_numbers, layoutStartY;
	private int color_day_names, color_lines, color_bg, color_marked_day, color_border, color_theme_bg;
	private int color_month_name, color_current_month, actual_year, actual_month, actual_day;
    /**
     * -1 means no day is marked. Only the month index is kept, not the year, and drawMonth
     * compares the index alone.
     */
    private int marked_month = -1, marked_day = -1;
    /**
     * Midnight of the marked day in milliseconds, or -1; read from outside through
     * getMarkedDayStartTime.
     */
    private long marked_day_start_time = -1;
	private int start_color, end_color;
	private Paint paintMonthName ,paintDayName, paintNumber, paintLine, paintFill;
	private DayDetailsPopup popup = null;
	private GestureDetector gestureDetector;
	private Settings settings;
    private int core_hours_minutes;
    /**
     * Month index whose header is drawn highlighted while pressed, or -1. reset_month_to_open is
     * set on ACTION_UP so that the next drawMonth call clears it.
     */
    private int month_to_open = -1;
    private boolean reset_month_to_open = false;
	private int color_header;
	
	/**
	 * Paints are still null after construction, so init has to be called before the view is first
	 * drawn.
	 */
	public YearView(Context context) {
		super(context);
		this.context = context;
		setOnTouchListener(this);
        gestureDetector = new GestureDetector(this);
		settings = Settings.getInstance(context);
    }
	
	/**
	 * Resets any marked day and header highlight, so a re-init never carries a selection over to a
	 * new range.
	 */
	public void init(int start_year, int start_month, int number_months, YearActivity parent) {
		this.start_year = start_year; 
		this.start_month = start_month;
		this.number_months = number_months;
		this.parent = parent;
        marked_month = -1;
        marked_day = -1;
        marked_day_start_time = -1;
        month_to_open = - 1;
		
		Resources.Theme theme = context.getTheme();
		TypedValue typedvalue = new TypedValue();
        // Each theme colour is overwritten only when the attribute resolves; otherwise the field
        // keeps its previous value, or 0 on the first call.
        if(theme.resolveAttribute(R.attr.color_background, typedvalue, true))
        {
            color_theme_bg = typedvalue.data;
        }
        if(theme.resolveAttribute(R.attr.color_highlight_monthview, typedvalue, true))
        {
            color_marked_day = typedvalue.data;
        }
        if(theme.resolveAttribute(R.attr.color_highlight_on_bg, typedvalue, true))
        {
            color_current_month = typedvalue.data;
        }
        if(theme.resolveAttribute(R.attr.divider_color, typedvalue, true))
        {
            color_lines = typedvalue.data;
        }
        if(theme.resolveAttribute(R.attr.color_background_dialog, typedvalue, true))
        {
            color_header = typedvalue.data;
        }

        // The cell background is fixed to white; when the theme background is white as well, the
        // border takes the header colour, otherwise the divider colour.
        color_bg = Color.WHITE;
		color_numbers = Color.BLACK;
		color_day_names = context.getResources().getColor(R.color.grey_light);
        color_month_name = Color.WHITE;
        if (color_bg == color_theme_bg) {
            color_border = color_header;
        } else {
            color_border = color_lines;
        }

        paintMonthName = new Paint();
        paintMonthName.setColor(color_month_name);
        paintMonthName.setStyle(Paint.Style.FILL);
        paintMonthName.setAntiAlias(true);
        paintMonthName.setFakeBoldText(true);
        paintMonthName.setTextAlign(Paint.Align.LEFT);

		paintDayName = new Paint();
		paintDayName.setColor(color_day_names);
		paintDayName.setStyle(Paint.Style.FILL);
        paintDayName.setAntiAlias(true);
        paintDayName.setTypeface(null);
		paintDayName.setTextAlign(Paint.Align.CENTER);
		    		    
		paintNumber = new Paint();
		paintNumber.setColor(color_numbers);
		paintNumber.setStyle(Paint.Style.FILL_AND_STROKE);
        paintNumber.setAntiAlias(true);
        paintNumber.setTypeface(null);
		paintNumber.setTextAlign(Paint.Align.CENTER);
		
		paintLine = new Paint();
		paintLine.setColor(color_lines);
		paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(false);
        paintLine.setStrokeWidth(0);
        paintLine.setTypeface(null);
		
		paintFill = new Paint();
		paintFill.setColor(color_header);
		
		// Both strings are parsed as base-16 integers with no alpha byte; getHeatViewColor
		// interpolates numerically between these two ints.
		start_color = Integer.parseInt("FFF181", 16);
		end_color = Integer.parseInt("FF7979", 16);
		
		// updateData calls parent.getApplicationContext, so parent has to be assigned above before
		// this call.
		updateData();
		
		gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);
        
        // Scales the fling threshold with screen density; for example a densityDpi of 320 gives
        // 160.
        swipe_y_min_distance_and_velocity = getResources().getDisplayMetrics().densityDpi / 2;
	}

	/**
	 * Moves the shown range to a new start month and reloads entries for it.
	 */
	public void updateData(int start_year, int start_month) {
		this.start_year = start_year;
		this.start_month = start_month;
		updateData();
	}
	
	/**
	 * Rereads the colour settings and today's date, then loads entries from the first of the start
	 * month up to the first of the month after the range, and works out the busy minutes per
	 * colour level.
	 */
	private void updateData() {
		number_color_levels = settings.getYearViewColorLevels();
		all_day_events_treatment = settings.getYearViewAllDayEventsTreamtment();
		Calendar cal = Calendar.getInstance();
		actual_year = cal.get(Calendar.YEAR);
		actual_month = cal.get(Calendar.MONTH);
		actual_day = cal.get(Calendar.DAY_OF_MONTH);
        
		cal.set(start_year, start_month, 1,0,0,0);
		// Calendar.set leaves the milliseconds of the current time in place, so they are zeroed to
		// make the range start exactly at midnight.
		cal.set(Calendar.MILLISECOND, 0);
		long from = cal.getTimeInMillis();
		
		// Calendar rolls the year over; starting in month index 10 with 4 months, to is the first
		// of month index 2 in the following year.
		cal.add(Calendar.MONTH, number_months);
		long to = cal.getTimeInMillis();
		
		entries = new CalendarEntries(from, to, parent.getApplicationContext());
		core_hours_minutes = (settings.getDayEndsAt() - settings.getDayStartsAt()) * 60;
		if (number_color_levels == 1){
			color_levels_faktor = 1;					// every event is the most busy day event of the day
		} else {
			// For example, a day from 8 to 18 gives 600 core minutes, and 5 levels give 600 / 4 =
			// 150 busy minutes per level.
			color_levels_faktor = (float) core_hours_minutes / (number_color_levels - 1);   	// busy minutes per color level
		}
		invalidate();
	}

	public void closePopup() {
		if (popup != null) {
			popup.dismiss();
			popup = null;			
		}
	}
	
	/**
	 * Replaced on every updateData; queried per day for the heat colour and for the popup
	 * contents.
	 */
	private CalendarEntries entries;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// All layout fields are recomputed from the current view size on every draw, so rotation
		// or resizing needs no extra handling.
		int canvas_height = getHeight();
		int canvas_width = getWidth();
		
		h_space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()); // horizontal space between months
		v_space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()); // vertical space between months
		
		border_top_bottom = v_space / 2;
        max_yy = 0;
        max_xx = 0;
        
		// months per year row & column
		if (number_months == 12) {
			// Twelve months make 4 rows of 3; any count other than 12, 6 or 4 falls to 2 rows of
			// 1.
			max_yy = 4;
			max_xx = 3;
		} else if (number_months == 6) {
			max_yy = 3;
			max_xx = 2;
		} else if (number_months == 4) {
			max_yy = 2;
			max_xx = 2;
		} else {
			max_yy = 2;
			max_xx = 1;				
		}
		
		// In landscape the grid is transposed, so 12 months become 3 rows of 4.
		if (canvas_height < canvas_width) {
			// change row and column on landscape orientation
			int switcher = max_yy;
			max_yy = max_xx;
			max_xx = switcher; 
		}
		
		width_month = (float) canvas_width / max_xx;
		height_month = (canvas_height - border_top_bottom * 2) / max_yy;
		
		width_day = (width_month - h_space) / 7;
		// Eight rows per month leave space for the title, the weekday names and up to six weeks.
		height_day = (height_month - v_space) / 8;
		
		// The text size comes from the tighter cell side; for example width_day 40 and height_day
		// 30 give 30 / 1.5 = 20.
		float text_size = width_day < height_day ? width_day / 2 : height_day / 1.5f;
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, (float) 2.5, getResources().getDisplayMetrics());
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, (float) 1.3, getResources().getDisplayMetrics());
		
        boolean month_title_on_own_row = false;
	    
		// Tested before clamping: an unclamped size above twice the 2.5 mm cap enlarges the month
		// name font by 1.4 below.
		if (max < text_size / 2) {
			month_title_on_own_row = true;
		}
		
		if (text_size > max) {
			text_size = max;
		}
		// A size under 1.3 mm is enlarged by 15 percent instead of being raised to the minimum;
		// 1.0 mm becomes 1.15 mm.
		if (text_size < min) {
			text_size = text_size * 1.15f;
		}
		paintNumber.setTextSize(text_size);
		paintDayName.setTextSize(text_size);
		paintMonthName.setTextSize(text_size);
		if (month_title_on_own_row) {				
			paintMonthName.setTextSize(text_size * 1.4f);
		} else if (number_months == 4) {
			paintMonthName.setTextSize(text_size * 1.1f);
		}
		Rect bounds = new Rect();		
		// The bounds of the two-digit string "22" are used to center every day number vertically
		// and horizontally in its cell.
		paintNumber.getTextBounds("22", 0, 2, bounds);
		number_height = bounds.height();
		number_width = bounds.width();
		
		Calendar cal = Calendar.getInstance();
		cal.set(start_year, start_month, 1);
		float xx, yy;
		int month, year;
		// Months fill the grid row by row, so the grid cell (x, y) holds month offset y * max_xx +
		// x, the same formula the touch handlers use.
		for (int y = 0; y < max_yy; y++) {
			for (int x = 0; x < max_xx; x++) {
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
				xx = x * width_month + h_space / 2;
				yy = y * height_month + v_space / 2;
				
				// xx is shifted by half the text size; drawMonth subtracts it again for cell edges
				// and keeps it for text positions.
				drawMonth(month, year, xx + paintNumber.getTextSize() / 2, yy + border_top_bottom, canvas);
				
				cal.add(Calendar.MONTH, 1);
			}
		}
	}

	private void drawMonth(int month, int year, float xx, float yy, Canvas canvas) {
		float start_x = xx - (paintNumber.getTextSize() / 2);
		// number_center is the vertical offset that puts a digit in the middle of a cell; start_y
		// is the baseline of the first week row, below the title and weekday rows.
		float number_center = height_day / 2 - number_height / 2;
		float number_right_border = (width_day - number_width) / 2;
        float start_y = yy + height_day * 2 + paintNumber.getFontSpacing();
        if (color_header != color_theme_bg) {
            RectF rect = new RectF(start_x, yy, start_x + width_day * 7, yy + height_day);
            paintFill.setColor(color_header);
            canvas.drawRect(rect, paintFill);
        }
        // The header of a pressed month is filled with the current-month highlight colour.
        if (month == month_to_open) {
            paintFill.setColor(color_current_month);
            RectF rect = new RectF(start_x, yy, start_x + width_day * 7, yy + height_day);
            canvas.drawRect(rect, paintFill);
        }

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);

        // The current month's name is not drawn in the highlight colour while its own header is
        // filled with that same colour.
        if (month == actual_month && year == actual_year && month_to_open != actual_month) {
            paintMonthName.setColor(color_current_month);
        } else {
            paintMonthName.setColor(color_month_name);
        }
        String month_name = DateUtils.getMonthString(month, DateUtils.LENGTH_LONG);
        if (year != actual_year) {
            month_name += " " + year;
        }
		canvas.drawText(month_name, xx, yy + height_day / 2 + number_height / 2, paintMonthName);
		
        // Runs in the first drawMonth call of a pass after ACTION_UP, so every month drawn after
        // it in that pass sees -1.
        if (reset_month_to_open) {
            month_to_open = -1;
            reset_month_to_open = false;
        }

		int start_day = settings.getWeekStartDay() - 2; // offset for the week day names
		// Column of the first day of the month; for example with week start 2 (Calendar.MONDAY)
		// and a month starting on day 1 (Sunday), 1 - 2 = -1, then +7 gives column 6.
		int actual_week_day = cal.get(Calendar.DAY_OF_WEEK) - settings.getWeekStartDay();
		if (actual_week_day < 0) {
			actual_week_day = actual_week_day + 7; // column of the first day of the month
		}
		int week = actual_week_day;
		
		float paintLiney = start_y + number_center;
		// Line above the first week row.
		canvas.drawLine(start_x, paintLiney - height_day, start_x + width_day * 7, paintLiney - height_day, paintLine);
		for (int day = 1; day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			if (day == marked_day && month == marked_month) {
				paintFill.setColor(color_marked_day);
				RectF rec = new RectF(start_x + (week * width_day) + 1, start_y + number_center - height_day + 1, start_x + ((week + 1) * width_day) - 1, start_y + number_center - 1);  
				canvas.drawRect(rec, paintFill);
			}else{
				int color = getHeatViewColor(day, month, year);
                // The fill is skipped only when the cell would get the plain background and that
                // background matches the theme background anyway.
                if (color != color_bg || color_bg != color_theme_bg) {
                    paintFill.setColor(color);
                    RectF rec = new RectF(start_x + (week * width_day) + 1, start_y + number_center - height_day + 1, start_x + ((week + 1) * width_day) - 1, start_y + number_center - 1);
                    canvas.drawRect(rec, paintFill);
                }
			}
			// The number of the marked day is drawn in the month-name colour over the highlight,
			// and today's number is drawn bold.
			if (day == marked_day && month == marked_month) {
				paintNumber.setColor(color_month_name);
				canvas.drawText(String.valueOf(day), xx + (week * width_day) + number_right_border, start_y, paintNumber);
				paintNumber.setColor(color_numbers);				
			}else{
                if (day == actual_day && month == actual_month && year == actual_year) {
                    paintNumber.setFakeBoldText(true);
                    canvas.drawText(String.valueOf(day), xx + (week * width_day) + number_right_border, start_y, paintNumber);
                    paintNumber.setFakeBoldText(false);
                } else {
                    canvas.drawText(String.valueOf(day), xx + (week * width_day) + number_right_border, start_y, paintNumber);
				}
			}

			canvas.drawLine(start_x, start_y + number_center, start_x + width_day * 7, start_y + number_center, paintLine);
			week++;
			// Wraps to a new row only if more days follow, so start_y ends on the last row used
			// and the bottom border lands under it.
			if (week == 7 && day + 1 <= cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				week = 0;
				start_y += height_day;
			}
		}
		// The bottom border and the two outer verticals use paintFill in the border colour; inner
		// verticals use the divider paint.
		paintFill.setColor(color_border);
		canvas.drawLine(start_x, start_y + number_center, start_x + width_day * 7, start_y + number_center, paintFill);

		// week day marker
		for (int d = 0; d < 8; d++) {
			if (d < 7) {
				// With week start 2, start_day is 0, so column 0 gets ((0+1+0)%7)+1 = 2 (Monday)
				// and column 6 gets (7%7)+1 = 1 (Sunday).
				canvas.drawText(DateUtils.getDayOfWeekString(((d + 1 + start_day) % 7) + 1, DateUtils.LENGTH_SHORTEST), xx + (d * width_day) + number_right_border, yy + height_day + paintNumber.getFontSpacing(), paintDayName);	
			}			
			if (d == 0 || d == 7) {
				// The outer verticals are moved half a pixel inward so they sit fully inside the
				// month's area.
				float shift = d == 0 ? (float) 0.5 : (float) -0.5;
				canvas.drawLine(start_x + (d * width_day) + shift, yy + height_day - 1, start_x + (d * width_day) + shift, start_y + number_center, paintFill);					
			}else{
				canvas.drawLine(start_x + (d * width_day), yy + height_day + paintNumber.getFontSpacing() + number_center, start_x + (d * width_day), start_y + number_center - 1, paintLine);
			}
		}
	}
	
	/**
	 * Returns the background colour for a day with no entries. Otherwise it scales a factor from 0
	 * to 1 either by busy minutes within the configured day hours or by the number of entries, and
	 * interpolates from start_color to end_color. With a single colour level the factor stays 1,
	 * so any day with entries gets end_color.
	 */
	private int getHeatViewColor(int day, int month, int year) { 
		int color = color_bg; 
		float color_faktor = 1;
		ArrayList<Entry> entries_of_day = entries.getDayEntries(year, month, day);
		int all_day_count = 0;			// number of all-day events
		
		if (entries_of_day.size() > 0) {
			if (settings.getYearViewColorBasedOnEventLength()) {
				long display_day_start, display_day_end, entries_start;
				int event_minutes_of_day = 0, event_count = 0;
				if (number_color_levels != 1) {
					Calendar cal = Calendar.getInstance();
					// The day window runs from the configured start hour to the configured end
					// hour of that day.
					cal.set(year, month, day, settings.getDayStartsAt(), 0, 0);
					cal.set(Calendar.MILLISECOND, 0);
					display_day_start = cal.getTimeInMillis();
					cal.set(Calendar.HOUR_OF_DAY, settings.getDayEndsAt());
					display_day_end = cal.getTimeInMillis();
					entries_start = display_day_start;
					for (Entry entry : entries_of_day) {
						// sum all allDay events as hours and give them as addition minutes to the event_minutes_of_day var
						if (entry.getAllDayFlag()) {
							all_day_count ++;
							// Treatment 1 makes any all-day entry return the busiest colour at
							// once; a value above 1 adds 60 * 2^(t-2) minutes, so 2 adds 60, 3
							// adds 120 and 4 adds 240; 0 ignores all-day entries.
							if (all_day_events_treatment == 1) {
								// an allDay event gives the day the busiest color
								return Color.parseColor("#" + Integer.toHexString(end_color));
							} else if (all_day_events_treatment > 1) {
								event_minutes_of_day += 60 * Math.pow(2, all_day_events_treatment - 2);	//	the greater the number, the greater the color_faktor
							}
							continue;
						}
						// Counts only entries that overlap both the day window and the part of it
						// not yet counted; entries_start moves to each counted entry's end so that
						// overlapping time is not summed twice.
						if (entry.getEnd() >= entries_start && entry.getBegin() <= display_day_end
								&& entry.getEnd() >= display_day_start && entries_start <= display_day_end) {
							if (entry.getBegin() > entries_start) {
								entries_start = entry.getBegin();
							}
							long end = entry.getEnd() < display_day_end ? entry.getEnd() : display_day_end;
							event_minutes_of_day += Math.round((end - entries_start) / (float) 60000);
							entries_start = entry.getEnd();
							event_count++;	
						}
						if (event_minutes_of_day > core_hours_minutes) {
							// 	to prevent from making too much loops if event_minutes_of_day is far above the maximum of color_faktor
							break;
						}
					}
					// A day whose only entries are all-day ones with treatment 0 gets the plain
					// background.
					if (event_count == 0 && !(all_day_count > 0 && all_day_events_treatment != 0)) {		//	neither normal events nor allDay events 
						return color_bg;
					}
					// For example, 240 busy minutes at 150 per level give round(1.6) = 2, and 2 /
					// (5 - 1) = 0.5, halfway between the two colours.
					color_faktor = Math.round(event_minutes_of_day / color_levels_faktor) / (float) (number_color_levels - 1);
					if (color_faktor > 1) {
						color_faktor = 1;
					}
				}					
			} else {
				if (number_color_levels != 1) {
					int color_step = entries_of_day.size() - 1;
					// Counting mode: one entry gives 0, so a single entry already gets
					// start_color; with 5 levels, 3 entries give 2 / 4 = 0.5.
					color_faktor = color_step / (float) (number_color_levels - 1);
					if (color_faktor > 1) {
						color_faktor = 1;
					}
				}				
			}
			// The two colours are interpolated as whole integers, not channel by channel.
			int color_value = Math.round(start_color + (end_color - start_color) * color_faktor);
			String hexCode = "#" + Integer.toHexString(color_value);
			try {
				// If the hex string does not parse, the day keeps the background colour.
				color = Color.parseColor(hexCode);
			} catch (Exception e) {}
		}
		return color;		
	}

	/**
	 * Hit-testing reverses the drawing layout: it finds the month cell first, then the day column
	 * and the week row, where a row of 0 is the first week.
	 */
	private void markDay(MotionEvent e) {
		closePopup();
		float offset_x = h_space / 2;
		float offset_y = border_top_bottom + v_space / 2;
		float event_x = e.getX() - offset_x + 1;
		float event_y = e.getY() - offset_y + 1;
		int position_x = (int) Math.floor(event_x / width_month);
		int position_y = (int) Math.floor(event_y / height_month);
		event_x -= position_x * width_month;
		event_y -= position_y * height_month;
		int day_x = ((int) Math.floor(event_x / width_day));
		int day_y = ((int) Math.floor((event_y - height_day - paintNumber.getFontSpacing() - (height_day / 2 - number_height / 2)) / height_day));
		if (position_x >= 0 && position_x < max_xx && position_y >= 0 && position_y < max_yy) {
			Calendar cal = Calendar.getInstance();
			cal.set(start_year, start_month, 1,0,0,0);
			cal.set(Calendar.MILLISECOND, 0);
			int month = position_y * max_xx + position_x;
			cal.add(Calendar.MONTH, month);
			
			// A day_y of -2 is taken as the title row; when more months are shown than the
			// configured limit, a tap anywhere in a month opens it.
			if (day_y == -2 || (settings.getYearViewNumberMonths() > settings.getYearViewDayCanBeTappedMonthNumber())) {
                // month title was tapped here
                parent.startMonthActivity(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            } else if (day_x >= 0 && day_x < 7 && day_y >= 0 && day_y < 6) {
				// actual_week_day is the column of the first day of the month
				int start_day = settings.getWeekStartDay();
				int actual_week_day = cal.get(Calendar.DAY_OF_WEEK) - start_day;
				if (actual_week_day < 0) {
					actual_week_day = actual_week_day + 7;
				}
				int week_day = actual_week_day;
				// Zero-based day offset; for example, with the first day in column 3, tapping
				// column 1 of row 1 gives 1 + 7 - 3 = 5, the sixth day. Blank cells before or
				// after the month fall outside the check below.
				int curent_mark = day_x + (day_y * 7) - week_day;
				if (curent_mark < cal.getActualMaximum(Calendar.DAY_OF_MONTH) && curent_mark >= 0) {
					cal.add(Calendar.DATE, curent_mark);
                    // Tapping the marked day again clears the mark, so the same tap toggles it.
                    if (cal.get(Calendar.MONTH) == marked_month && cal.get(Calendar.DAY_OF_MONTH) == marked_day) {
                        marked_month = -1;
                        marked_day = -1;
                        marked_day_start_time = -1;
                    } else {
                        marked_month = cal.get(Calendar.MONTH);
                        marked_day = cal.get(Calendar.DAY_OF_MONTH);
                        marked_day_start_time = cal.getTimeInMillis();
                        ArrayList<Entry> de = entries.getDayEntries(cal.get(Calendar.YEAR), marked_month, marked_day);
                        if (de.size() > 0) {
                            float popup_x = offset_x + position_x * width_month + (day_x * width_day);
                            // The popup goes just below the tapped cell; day_y + 2 skips the title
                            // and weekday rows, and layoutStartY turns view coordinates into
                            // screen coordinates.
                            float popup_y = layoutStartY + offset_y + (position_y * height_month) + (day_y + 2) * height_day + 1;
                            popup = new DayDetailsPopup(parent, marked_day_start_time, de, layoutStartY, height_day);
                            popup.showInYearView(this, Math.round(popup_x), Math.round(popup_y), (int) Math.round(width_day), (int) Math.round(height_day), layoutStartY);
                        }
                        // The hint about tapping the month header is shown once, then the setting
                        // is turned off.
                        if (settings.getYearViewShowHintTapMonthHeader()) {
                            Toast.makeText(context, context.getString(R.string.hint_year_tap_month_header), Toast.LENGTH_LONG);
                            Toast.makeText(context, context.getString(R.string.hint_year_tap_month_header), Toast.LENGTH_LONG).show();
                            settings.setYearViewShowHintTapMonthHeader(false);
                        }
                    }
                    invalidate();
                }
			}
		}
	}

    /**
     * Runs on a down that the gesture detector did not handle. It sets the highlighted month and
     * redraws only after 50 ms, and only if month_to_open is still set, so a scroll or fling that
     * resets it in the meantime never shows the highlight.
     */
    private void markDayHeader(MotionEvent e) {
        float offset_x = h_space / 2;
        float offset_y = border_top_bottom + v_space / 2;
        float event_x = e.getX() - offset_x + 1;
        float event_y = e.getY() - offset_y + 1;
        int position_x = (int) Math.floor(event_x / width_month);
        int position_y = (int) Math.floor(event_y / height_month);

        if (position_x >= 0 && position_x < max_xx && position_y >= 0 && position_y < max_yy) {
            Calendar cal = Calendar.getInstance();
            cal.set(start_year, start_month, 1,0,0,0);
            int month = max_xx * position_y + position_x;
            cal.add(Calendar.MONTH, month);
            event_y = event_y - position_y * height_month;
            int day_y = ((int) Math.floor((event_y - height_day - paintNumber.getFontSpacing() - (height_day / 2 - number_height / 2)) / height_day));
            if (day_y == -2 || (settings.getYearViewNumberMonths() > settings.getYearViewDayCanBeTappedMonthNumber())) {
                // month title was tapped here
                month_to_open = cal.get(Calendar.MONTH);
                // briefly highlight the month header; scrolling or flinging cancels it
                Handler h = new Handler();
                // new Handler() binds to the looper of the calling thread, here the thread that
                // delivers touch events.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (month_to_open != -1) {
                            invalidate();
                        }
                    }
                }, 50);
            }
        }
    }

    public long getMarkedDayStartTime() {
        return marked_day_start_time;
    }

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// onDown returns false, so for a down the detector usually reports unhandled and
		// markDayHeader runs.
		boolean result = gestureDetector.onTouchEvent(e);
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!result) {
                markDayHeader(e);
            }
			break;
		case MotionEvent.ACTION_UP:
            // clear the month header highlight on the next draw
            reset_month_to_open = true;
            invalidate();
			break;
		}			
		// Every event is consumed, so the view keeps receiving the rest of each gesture.
		return true;			
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        month_to_open = -1;
		try {
		    // An upward swipe past the threshold in both distance and speed moves forward by the
		    // number of months shown, and a downward swipe moves back; with a threshold of 160, a
		    // 200 px upward move at 500 px/s moves forward.
		    if (e1.getY() - e2.getY() > swipe_y_min_distance_and_velocity && Math.abs (velocityY) > swipe_y_min_distance_and_velocity) {
		        closePopup();
		    	parent.scrollYearView(number_months, true);
		    }  else if (e2.getY() - e1.getY() > swipe_y_min_distance_and_velocity && Math.abs (velocityY) > swipe_y_min_distance_and_velocity) {
		        closePopup();
		    	parent.scrollYearView(-number_months, true);
		    }	    		    
		} catch (Exception e) {}		 
		return true;		             
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Uses the same hit-test as markDay but accepts only day cells, and passes midnight of the
		// pressed day to the parent's context menu.
		float offset_x = h_space / 2;
		float offset_y = border_top_bottom + v_space / 2;
		float event_x = e.getX() - offset_x + 1;
		float event_y = e.getY() - offset_y + 1;
		int position_x = (int) Math.floor(event_x / width_month);
		int position_y = (int) Math.floor(event_y / height_month);
		event_x -= position_x * width_month;
		event_y -= position_y * height_month;
		int day_x = ((int) Math.floor(event_x / width_day));
		int day_y = ((int) Math.floor((event_y - height_day - paintNumber.getFontSpacing() - (height_day / 2 - number_height / 2)) / height_day));

		if (position_x >= 0 && position_x < max_xx && position_y >= 0 && position_y < max_yy && day_x>=0 && day_x<7 && day_y>=0 && day_y<6) {
			Calendar cal = Calendar.getInstance();
			cal.set(start_year, start_month, 1,0,0,0);
			cal.set(Calendar.MILLISECOND, 0);
			int month = position_y * max_xx + position_x;
			cal.add(Calendar.MONTH, month);

			int start_day = settings.getWeekStartDay();
			int actual_week_day = cal.get(Calendar.DAY_OF_WEEK) - start_day;
			if (actual_week_day < 0) {
				actual_week_day = actual_week_day + 7;
			}
			int week_day = actual_week_day;
			int curent_mark = day_x + (day_y * 7) - week_day;
			if (curent_mark < cal.getActualMaximum(Calendar.DAY_OF_MONTH) && curent_mark >= 0) {
				cal.add(Calendar.DATE, curent_mark);
				parent.showYearViewContextMenu(cal.getTimeInMillis());
			}
		} 
	}

	/**
	 * Any scroll cancels a header highlight still waiting in markDayHeader.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        month_to_open = -1;
        return false;
	}
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A day is marked on tap-up, so a scroll or long press does not also mark it.
        markDay(e);
        return false;
    }

	@Override
	public void onShowPress(MotionEvent e) {}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		super.onLayout(changed, l, t, r, b);
		int[] loc = new int[2];
	    getLocationOnScreen(loc);
	    // The view's top edge on screen; markDay adds it to place the popup in screen coordinates.
	    layoutStartY = loc[1];
	}
}

/*
 * Draws the row of day labels above the week view onto a canvas. init sizes the text and measures
 * how wide a label must be at each abbreviation level. setWeekStartTime and setDaysToShow decide
 * which days exist, and setMatrixValues supplies the current horizontal scale and offset. onDraw
 * then picks the days inside the visible width, chooses the longest label form that fits one day
 * column, and draws each label centred in its column. The height and the measured label widths are
 * set only by init.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;

/**
 * Widget to show the dates of the week in the week view. Updating the weekStartTime requires the application code to call setWeekStartTime().
 */
public class WeekViewTop extends View {
    private int height;
    private Rect bounds = new Rect();; // Bounding rectangle.
    private Calendar cal = Calendar.getInstance();
    /**
     * Horizontal zoom factor; at 1, exactly daysToShow columns fill the view width.
     */
    private float scaleX = 1f;
    /**
     * Horizontal offset of day 0 in pixels; more negative values scroll later days into view.
     */
    private float transX = 0f;
    private int dayOfMonth;
    private String dayOfWeekStr;
    private float width_per_day;
    private float width_for_long_days; // width for long day names and day number
    private float width_short_date; // width for 3 letter day name and day number
    private float width_shortest_date; // width for 1 letter day name and day number
    /**
     * Padding added to each measured label width; the constructor rescales it to the text size.
     */
    private int spacing_x = 10;
    private int abbrev;
    private Paint paintTextHeader;
    private int text_color;
    private Settings settings;
    private String longestDay;
    private int view_start_x;
    private long week_start_time;
    /**
     * Length of the scrollable strip, kept at three times daysToShow so there is one page on each
     * side of the visible one.
     */
    private int daysToLoad = 21;
    private int daysToShow = 7;
    /**
     * Set by setWeekStartTime and consumed by the next onDraw, which then resets the scroll offset
     * and zoom.
     */
    private boolean newWeekStartTime;

    public WeekViewTop(Context context, AttributeSet attrs) {

        super(context, attrs);
        settings = Settings.getInstance(context);
        longestDay = settings.getLongestDay();

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        // get text color from theme
        if (theme.resolveAttribute(R.attr.text_color, typedValue, true)) {
            text_color = typedValue.data;
        }

        paintTextHeader = new Paint();
        paintTextHeader.setColor(text_color);
        paintTextHeader.setStyle(Paint.Style.FILL);
        paintTextHeader.setAntiAlias(true);
        paintTextHeader.setTypeface(null);
        paintTextHeader.setTextAlign(Paint.Align.CENTER);
        // Scales the padding with 21 as the reference text size: a standard size of 42 gives 20
        // pixels.
        spacing_x = Math.round(spacing_x * (settings.getStandardTextSize() / 21f));

    }

    public void init(int h, int max_x, long weekStartTime, int days_to_show) {
        this.height = h;
        daysToShow = days_to_show;
        daysToLoad = daysToShow * 3;
        this.view_start_x = max_x;
        view_start_x = 0;
        // Label text takes 60 percent of the row height; this must happen before the getTextBounds
        // calls so the measured widths match the drawn text.
        paintTextHeader.setTextSize(h * 0.6f);
        setWeekStartTime(weekStartTime, true);
        // The length argument is the day name plus three characters for the space and two digits,
        // so the whole string is measured; a 9-letter name gives 12 characters.
        paintTextHeader.getTextBounds(longestDay + " " + "31", 0, longestDay.length() + 3, bounds);
        width_for_long_days = bounds.width() + spacing_x; // width for long day names and day number

        // Day 1 is Calendar.SUNDAY; its abbreviated name plus a two-digit date gives the widths
        // for the short and shortest label forms.
        String shortestDay = DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_SHORT);
        String dateToMeasure = shortestDay + " " + "31";
        paintTextHeader.getTextBounds(dateToMeasure, 0, dateToMeasure.length(), bounds);
        width_short_date = bounds.width() + spacing_x; // width for 3 letter day name and day number

        shortestDay = DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_SHORTEST);
        dateToMeasure = shortestDay + " " + "31";
        paintTextHeader.getTextBounds(dateToMeasure, 0, dateToMeasure.length(), bounds);
        width_shortest_date = bounds.width() + spacing_x; // width for 1 letter day name
        // and day number
    }

    public void setWeekStartTime(long startTime, boolean new_week_start_time) {
        cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        // Moves the stored start back by daysToShow days so the given week becomes the middle page
        // of the strip; with 7 days and a Monday start, week_start_time is the Monday before.
        cal.add(Calendar.DAY_OF_YEAR, -daysToShow);
        week_start_time = cal.getTimeInMillis();
        newWeekStartTime = new_week_start_time;
        invalidate();
    }

    /**
     * Changes the visible column count and the strip length; the next onDraw recomputes the column
     * widths from it.
     */
    public void setDaysToShow(int number_of_days) {
        daysToShow = number_of_days;
        daysToLoad = daysToShow * 3;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (newWeekStartTime) {
            // Scrolls one full view width so the middle page shows. With transX at minus the width
            // and width_per_day at width over daysToShow, start_day rounds to daysToShow.
            transX = -getWidth();
            scaleX = 1f;
            newWeekStartTime = false;
        }
        width_per_day = getWidth() / (float) daysToShow * scaleX;
        // Index of the column at the left edge of the view; end_day adds one page plus one column
        // so a partly visible column on the right is also drawn.
        int start_day = Math.round(-transX / width_per_day);
        int end_day = start_day + daysToShow + 1;
        // Widens the range by one column on the left and clamps it to the strip. For start 7 with
        // 7 days, columns 6 through 14 are drawn, since end 15 is exclusive.
        start_day = start_day > 0 ? start_day - 1 : 0;
        end_day = end_day > daysToLoad ? daysToLoad : end_day;

        // Picks the longest label that fits one column: the full name, three letters, one letter,
        // or only the date number (abbrev -1) when even the one-letter form is too wide.
        if (width_per_day < width_for_long_days && width_per_day >= width_short_date) {
            abbrev = DateUtils.LENGTH_SHORT;
        } else if (width_per_day < width_short_date && width_per_day >= width_shortest_date) {
            abbrev = DateUtils.LENGTH_SHORTEST;
        } else if (width_per_day < width_shortest_date) {
            abbrev = -1;
        } else {
            abbrev = DateUtils.LENGTH_LONG;
        }

        cal.setTimeInMillis(week_start_time);
        // cal now holds the midnight of the first drawn column.
        cal.add(Calendar.DAY_OF_YEAR, start_day);

        for (int i = start_day; i < end_day; i++) {

            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            dayOfWeekStr = abbrev >= 0 ? DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), abbrev) + " " + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);

            // x is the centre of column i, because the paint centres text, shifted by the scroll
            // offset; with view_start_x at 0 the first two terms cancel. The baseline sits one
            // font line below the top.
            canvas.drawText(dayOfWeekStr, view_start_x * scaleX - view_start_x + width_per_day / 2 + i * width_per_day + transX, paintTextHeader.getFontSpacing(), paintTextHeader);

            // adding a day across a daylight saving time change shifts the hour by one; move back to midnight
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // Hour 23 means the date has fallen back to the evening of the day before the intended
            // one, so another day is added before resetting to midnight; at hour 1 the date is
            // already correct.
            if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
            } else if (cal.get(Calendar.HOUR_OF_DAY) == 1) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
        }
    }

    /**
     * Sets the horizontal scale and translation used to draw the week days
     *
     * @param scaleX
     * @param transX
     */
    public void setMatrixValues(float scaleX,
                                float transX) {
        this.scaleX = scaleX;
        this.transX = transX;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the value passed to init whatever the parent offers; width is the size carried
        // in the measure spec.
        int height = measureHeight(heightMeasureSpec);
        int width = measurewidth(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int measureSpec) {
        int result = height;
        return result;
    }

    private int measurewidth(int measureSpec) {
        int mySpecSize = MeasureSpec.getSize(measureSpec);
        int result = mySpecSize;
        return result;
    }

}

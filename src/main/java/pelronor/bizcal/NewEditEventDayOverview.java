package pelronor.bizcal;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

import pelronor.bizcal.WidgetStyle.WidgetStyleStaticHandler;

/**
 * Timeline of the day of the event being edited: the day's entries as the week view draws them
 * (by WidgetWeekView, for one day), with the edited event on top in its colour. Dragging the event
 * moves its start (NewEditEventActivity.setTime), dragging its lower edge changes its duration
 * (NewEditEventActivity.changeDuration), a tap on a free time sets the start there.
 */
public class NewEditEventDayOverview extends View {

    private static final int DEFAULT_HEIGHT_DP = 200;
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_RESIZE = 2;
    private static final int MODE_TAP = 3;

    private final Settings settings;
    private final Paint paintEvent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float edgeSize;
    private final float touchSlop;

    private NewEditEventActivity activity;
    private long begin;
    private long end;
    private int eventColor;
    private boolean allDay;
    private int allDayHeightDefault;

    // the day's entries, drawn for the day shown
    private Bitmap picture;
    private long pictureDay = -1;
    private int allDayHeight;
    private float vSpaceTop;
    private float vSpaceBottom;

    // touch
    private int mode = MODE_NONE;
    private float downY;
    private float startHourAtDown;
    private float lastStartHour;
    private int appliedMinutes;

    public NewEditEventDayOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = Settings.getInstance(context);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        edgeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    /**
     * Shows the event from begin to end in eventColor. layoutChanged draws the day's entries anew,
     * as does a change of the day.
     */
    public void init(long begin, long end, int eventColor, boolean allDay, boolean layoutChanged, int allDayHeight, NewEditEventActivity activity) {
        this.begin = begin;
        this.end = end;
        this.eventColor = eventColor;
        this.allDay = allDay;
        this.allDayHeightDefault = allDayHeight;
        this.activity = activity;
        if (layoutChanged || CalendarUtils.getStartOfDay(begin) != pictureDay) {
            picture = null;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int h = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP, getResources().getDisplayMetrics()));
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        picture = null;
    }

    private void render() {
        if (getWidth() <= 0 || getHeight() <= 0 || activity == null) {
            return;
        }
        pictureDay = CalendarUtils.getStartOfDay(begin);
        picture = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        WidgetWeekView renderer = new WidgetWeekView(settings.getFontWeekTitle(), settings.getFontWeekTime(), settings.getFontWeekLocation(),
                getContext(), WidgetStyleStaticHandler.getStyleForID(0));
        renderer.init(pictureDay, 1, allDayHeightDefault, true, AppWidgetManager.INVALID_APPWIDGET_ID);
        renderer.setUseDesignHighlighting(false);
        renderer.draw(new Canvas(picture));
        allDayHeight = renderer.getAllDayHeight();
        vSpaceTop = renderer.getVSpaceTop();
        vSpaceBottom = renderer.getVSpaceBottom();
    }

    private float getPixelPerHour() {
        return (getHeight() - (allDayHeight + vSpaceTop + vSpaceBottom)) / (settings.getDayEndsAt() - settings.getDayStartsAt());
    }

    /** y of an hour of the day shown. */
    float getY(float hour) {
        return allDayHeight + vSpaceTop + (hour - settings.getDayStartsAt()) * getPixelPerHour();
    }

    /** Hour of the day (with fraction) at y. */
    float getHourAt(float y) {
        return settings.getDayStartsAt() + (y - allDayHeight - vSpaceTop) / getPixelPerHour();
    }

    /** Hours from the start of the day shown to time (beyond 24 for a later day). */
    private float hoursOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        long days = Math.round((CalendarUtils.getStartOfDay(time) - pictureDay) / 86400000.0);
        return days * 24 + cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f;
    }

    private RectF getEventRect() {
        if (allDay) {
            return new RectF(0, 0, getWidth(), allDayHeightDefault / 2f);
        }
        float top = Math.max(getY(hoursOfDay(begin)), allDayHeight + vSpaceTop);
        float bottom = Math.min(getY(hoursOfDay(end)), getHeight() - vSpaceBottom);
        // at least the edge that changes the duration stays visible
        return new RectF(0, top, getWidth(), Math.max(bottom, top + edgeSize));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture == null) {
            render();
        }
        if (picture == null) {
            return;
        }
        canvas.drawBitmap(picture, 0, 0, null);
        RectF rect = getEventRect();
        paintEvent.setColor(eventColor);
        paintEvent.setAlpha(170);
        canvas.drawRect(rect, paintEvent);
        paintBorder.setColor(eventColor);
        canvas.drawRect(rect, paintBorder);
        if (!allDay) {
            // the handle for the duration
            canvas.drawLine(rect.centerX() - edgeSize, rect.bottom - edgeSize / 2, rect.centerX() + edgeSize, rect.bottom - edgeSize / 2, paintBorder);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the geometry comes with the picture
        if (picture == null) {
            render();
        }
        if (activity == null || picture == null || allDay) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            RectF rect = getEventRect();
            downY = y;
            // the lower edge: the last third of a short event, and a strip below it
            if (y > rect.bottom - Math.min(edgeSize, rect.height() / 3) && y <= rect.bottom + edgeSize) {
                mode = MODE_RESIZE;
                appliedMinutes = 0;
            } else if (rect.contains(event.getX(), y)) {
                mode = MODE_MOVE;
                startHourAtDown = hoursOfDay(begin);
                lastStartHour = startHourAtDown;
            } else {
                mode = MODE_TAP;
            }
            // the form around must not scroll while the event is dragged
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(mode != MODE_TAP);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            float hours = (y - downY) / getPixelPerHour();
            if (mode == MODE_MOVE) {
                // setTime takes half hours
                float newStart = Math.round((startHourAtDown + hours) * 2f) / 2f;
                newStart = Math.max(0f, Math.min(23.5f, newStart));
                if (newStart != lastStartHour) {
                    lastStartHour = newStart;
                    activity.setTime(newStart);
                }
            } else if (mode == MODE_RESIZE) {
                // changeDuration takes steps of 15 minutes, counted from the end it has now
                int step = Math.round((hours * 60f - appliedMinutes) / 15f) * 15;
                if (step != 0 && hoursOfDay(end) * 60 + step > hoursOfDay(begin) * 60) {
                    appliedMinutes += step;
                    activity.changeDuration(step);
                }
            } else if (mode == MODE_TAP && Math.abs(y - downY) > touchSlop) {
                mode = MODE_NONE;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (mode == MODE_TAP && y > allDayHeight + vSpaceTop) {
                activity.setTime(Math.max(0f, Math.min(23.5f, getHourAt(y))));
            }
            mode = MODE_NONE;
            return true;
        case MotionEvent.ACTION_CANCEL:
            mode = MODE_NONE;
            return true;
        }
        return false;
    }
}

/*
 * Draws the hour labels down the left edge of the week view, plus an expand or collapse arrow in
 * its header, and turns taps on that header into calls on the parent WeekActivity. The constructor
 * loads the theme text color, the arrows and the day's start and end hours from Settings. init
 * must then supply the header sizes, width and parent before drawing, since onDraw uses them and
 * calls the parent. Labels follow the scale and offset passed in through setMatrixValues, so they
 * stay lined up with the zoomed and scrolled grid.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class WeekViewLeft extends View implements View.OnTouchListener {
	
	/**
	 * Top header plus all-day area; init and updateAllDayHeight keep it equal to that sum, and it
	 * sets the arrow position and the tap zone.
	 */
	private int header_height = 0;
	private int height_week_view_top = 0;
	private int all_day_height = 0;
	private int width = 0;
	private float v_space_top = 0;
	private float v_space_bottom = 0;
	private Paint paintNumbers;
	private float textHeight;
	private Settings settings;
	private int dayStartsAt;
	private int dayEndsAt;
	/**
	 * Vertical zoom and offset from setMatrixValues; 1 and 0 mean no zoom and no scroll.
	 */
	private float scaleY;
	private float transY;
	private boolean drawEverySecondNumber;
	private Drawable collapse;
	private Drawable expand;
	private boolean showExpand = false;
	private boolean showCollapse = false;

	private WeekActivity parentActivity;
	
	public WeekViewLeft(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleY = 1f;
		transY = 0f;
		drawEverySecondNumber = false;
		settings = Settings.getInstance(context);
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();

		Resources.Theme theme = context.getTheme();
		TypedValue styled_attr = new TypedValue();
		// Arrows load only if the theme defines the attribute, otherwise they stay null and onDraw
		// skips them; theme 0 takes the white arrows and any other theme the dark ones.
		if(theme.resolveAttribute(R.attr.icon_collapse, styled_attr, true)) {
			if(settings.current_theme_name == 0) {
				collapse = context.getResources().getDrawable(R.drawable.arrow_small_up_white);
			} else {
				collapse = context.getResources().getDrawable(R.drawable.arrow_small_up_dark);
			}
		}
		if(theme.resolveAttribute(R.attr.icon_expand, styled_attr, true)) {
			if(settings.current_theme_name == 0) {
				expand = context.getResources().getDrawable(R.drawable.arrow_small_down_white);
			} else {
				expand = context.getResources().getDrawable(R.drawable.arrow_small_down_dark);
			}
		}

		paintNumbers = new Paint();
		if(theme.resolveAttribute(R.attr.text_color, styled_attr, true) == true) {
			paintNumbers.setColor(styled_attr.data);
		}
		paintNumbers.setStyle(Paint.Style.FILL);
		paintNumbers.setAntiAlias(true);
		paintNumbers.setTypeface(null);
		
		setOnTouchListener(this);
	}

	public void init(int header_height_top, int header_height_all_day, int width, float v_space_top, float v_space_bottom, WeekActivity parentActivity) {
		this.header_height = header_height_top + header_height_all_day;
		this.height_week_view_top = header_height_top;
		this.all_day_height = header_height_all_day;
		this.width = width;
		this.v_space_top = v_space_top;
		this.v_space_bottom = v_space_bottom;
		this.parentActivity = parentActivity;

		// Text size scales with the column width, e.g. 28 px wide gives 18 px text; the height of
		// "1" then feeds the crowding test in onDraw.
		paintNumbers.setTextSize(width * 0.64285713f);
		Rect boundsResize = new Rect();
		paintNumbers.getTextBounds("1", 0, "1".length(), boundsResize);
		textHeight = boundsResize.height();
	}
	
	/**
	 * Only re-reads the hour range; the caller must trigger a redraw.
	 */
	public void updateView() {
		dayStartsAt = settings.getDayStartsAt();
		dayEndsAt = settings.getDayEndsAt();
	}
	
	protected void onDraw(Canvas canvas) {
		try {
			int dayHeight = getHeight();

			// Height left after the header and padding, split over the hours shown, then zoomed.
			// For example, 1000 px tall, 100 px header, 20 + 20 px padding, 8 to 20 h gives 860 /
			// 12 ≈ 71.7, and at zoom 2 about 143.3.
			float hourHeight = (dayHeight - (header_height + v_space_top + v_space_bottom)) / (dayEndsAt - dayStartsAt);
			hourHeight = hourHeight * scaleY; // when zoomed
			
			// If an hour row is shorter than 1.5 times the digit height, only even hours get
			// labels.
			if(textHeight * 1.5 > hourHeight) {
				drawEverySecondNumber = true;
			} else {
				drawEverySecondNumber = false;
			}

			parentActivity.getTitleFrameHeight();
			// The top header stays fixed, while the all-day area and top padding scale with zoom,
			// and the scroll offset is added last.
			float newTransYHeader = height_week_view_top + (all_day_height + v_space_top) * scaleY + transY;
			String text;
			for (int i = dayStartsAt; i <= dayEndsAt; i++) {
				// 12-hour labels map 0 to 12 and 13..24 to 1..12, e.g. 15 gives "3"; single digits
				// then get a leading zero, giving "03".
				if(!settings.getTimeFormat()) {
					if(i == 0) {
						text = "12";
					} else if (i > 12) {
						text = String.valueOf(i - 12);
					} else {
						text = String.valueOf(i);
					}
				} else {
					text = String.valueOf(i);
				}
				if(text.length() == 1) {
					text = "0" + String.valueOf(text);
				}

				if(!drawEverySecondNumber || i % 2 == 0) {
					// The baseline sits a third of the font spacing below the hour line.
					canvas.drawText(text, 2, newTransYHeader + paintNumbers.getFontSpacing() / 3f, paintNumbers);
				}

				newTransYHeader += hourHeight;
			}
			// Each arrow is drawn at its minimum size at the left edge, with its top halfway down
			// the header.
			if(showExpand && expand != null) {
				Rect bounds = new Rect();
				bounds.set(0, header_height / 2, expand.getMinimumWidth(), header_height / 2 + expand.getMinimumHeight());
				expand.setBounds(bounds);
				expand.draw(canvas);
			} else if(showCollapse && collapse != null) {
				Rect bounds = new Rect();
				bounds.set(0, header_height / 2, collapse.getMinimumWidth(), header_height / 2 + collapse.getMinimumHeight());
				collapse.setBounds(bounds);
				collapse.draw(canvas);
			}
		} catch(Exception e) {
		}
	}
	
	// draw expand icon
	public void setShowExpand(boolean show) {
		// Clears the other flag so that at most one arrow shows, then redraws.
		showExpand = show;
		showCollapse = false;
		invalidate();
	}
	
	// draw collapse icon
	public void setShowCollapse(boolean show) {
		showCollapse = show;
		showExpand = false;
		invalidate();
	}

	/**
	 * Redraws so the labels follow the grid's new zoom and scroll.
	 */
	public void setMatrixValues(float scaleY, float yTrans) {
		this.scaleY = scaleY;
		this.transY = yTrans;
		invalidate();
	}

	/**
	 * Width is fixed by init whatever the spec says; height takes the spec size as given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measurewidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		result = specSize;
		return result;
	}

	private int measurewidth(int measureSpec) {
		return width;
	}

	/**
	 * Keeps header_height equal to the top header plus the new all-day height.
	 */
	public void updateAllDayHeight(int allDayHeight) {
		all_day_height = allDayHeight;
		header_height = height_week_view_top + allDayHeight;
		invalidate();
	}
	
	// check for touch on expand or collapse icon
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(showExpand) {
			if(event.getY() < header_height) {
				showExpand = false;
				showCollapse = true;
				parentActivity.expandAllDayEvents();
			}
		} else if(showCollapse) {
			if(event.getY() < header_height) {
				showExpand = true;
				showCollapse = false;
				parentActivity.collapseAllDayEvents();
			}
		}
		return false;
	}

}

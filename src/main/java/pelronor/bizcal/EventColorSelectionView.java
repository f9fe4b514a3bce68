/*
 * Draws a grid of event colors, five per row, with the default color in the first cell and the
 * provider's event colors after it, and sends the touched cell back to the activity. init has to
 * run before layout or drawing: it loads colors from CalendarContract.Colors into colorMap (color
 * key to color) and computes the cell sizes and the view's fixed width and height. onDraw and
 * onTouch both place cells in colorMap's key iteration order, so touch positions match what was
 * drawn.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventColorSelectionView extends View implements View.OnTouchListener {

	/**
	 * Maps each color key to its color value; stays null until init, and onDraw draws nothing
	 * while it is null.
	 */
	private Map colorMap;
	private Paint paint;
	private EventColorSelectionActivity activity;
	private Context context;
	private float roundings;
	private int width;
	private int height;
	private int default_color, selected_color_key;
	private static int COLORS_PER_ROW = 5;
	private int width_color, height_color, spacing;
	
	public EventColorSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);		
	}

	public void init(int defaultColor, int selectedColorKey, String accountType, boolean localCalendar, EventColorSelectionActivity activity) {
		default_color = defaultColor;
		selected_color_key = selectedColorKey;
		this.activity = activity;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts dp to pixels; at density 2 the corner radius is 8 px, spacing 24 px and each
		// square cell 96 px.
		roundings = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
		spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm));
		height_color = width_color = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm));
		colorMap = new HashMap();
		CalendarContract.Colors.CONTENT_URI.buildUpon();
		Cursor cursor = getEventColorCursor(activity, accountType, localCalendar);
		while (cursor.moveToNext()) {
			int color = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR));
			int colorIndex = cursor.getInt(cursor.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
			// A repeated color key overwrites the earlier color.
			colorMap.put(colorIndex, color);
		}
		cursor.close();
		// Integer division, then one extra row for the default cell: 12 colors give rows = 2, so
		// three rows hold the 13 cells; 10 colors give three rows for 11 cells.
		int rows = colorMap.size() / COLORS_PER_ROW;
		// Five cells plus six gaps; with 96 px cells and 24 px spacing that is 624 px.
		width = width_color * COLORS_PER_ROW + (COLORS_PER_ROW + 1) * spacing;
		height = height_color * (rows + 1) + (rows + 2) * spacing;
		this.setOnTouchListener(this);
		invalidate();
	}
	
	public static Cursor getEventColorCursor(Activity activity, String accountType, boolean localCalendar) {
		// Only colors of the event type are listed.
		String where = CalendarContract.Colors.COLOR_TYPE + "=" + CalendarContract.Colors.TYPE_EVENT;
		String whereArgs[] = null;
		// Colors are filtered by account type unless the calendar is local or no account type was
		// given.
		if (!localCalendar && accountType != null) {
			where += " AND " + CalendarContract.CalendarEntity.ACCOUNT_TYPE + "=?";
			whereArgs = new String[] {accountType};
		}
		return activity.getContentResolver().query(CalendarContract.Colors.CONTENT_URI, null, where, whereArgs, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (colorMap == null)
			return;
		// the first slot holds the default color
		RectF rectF = new RectF(spacing, spacing, spacing + width_color, spacing + height_color);
		paint.setColor(default_color);
		paint.setAlpha(0xff);
		canvas.drawRoundRect(rectF, roundings, roundings, paint);
		// -1 means the default is selected, marked by a white dot whose radius is twice the corner
		// radius.
		if (selected_color_key == -1) {
			paint.setColor(0xffffffff);
			canvas.drawCircle(spacing + width_color / 2, spacing + height_color / 2, roundings * 2, paint);
		}
		// Starts at column 1 because row 0, column 0 holds the default color.
		int row = 0, col = 1;
		for (Iterator iter = colorMap.keySet().iterator(); iter.hasNext();) {
			Integer colorKey = (Integer) iter.next();
			// E.g. column 2 with 96 px cells and 24 px spacing gives x = 192 + 72 = 264.
			int x = col * width_color + (col + 1) * spacing;
			int y = row * height_color + (row + 1) * spacing;
			rectF = new RectF(x, y, x + width_color, y + height_color);
			// Each stored color goes through CalendarClass.repairIndividualColor and is drawn
			// fully opaque.
			paint.setColor(CalendarClass.repairIndividualColor((Integer)colorMap.get(colorKey)));
			paint.setAlpha(0xff);
			canvas.drawRoundRect(rectF, roundings, roundings, paint);
			if (colorKey == selected_color_key) {
				paint.setColor(0xffffffff);
				canvas.drawCircle(x + width_color / 2, y + height_color / 2, roundings * 2, paint);
			}
			col++;
			// After the fifth column the next color starts a new row at column 0.
			if (col == COLORS_PER_ROW) {
				col = 0;
				row++;
			}			
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measurewidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);	
		setMeasuredDimension(width, height);
	}

	private int measureHeight(int measureSpec) {
		return height;
	}

	private int measurewidth(int measureSpec) {
		return width;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Integer[] keys = (Integer[]) colorMap.keySet().toArray(new Integer[colorMap.size()]);
		// Each cell pitch is cell size plus spacing, so the leading gap counts toward the cell
		// after it; at 120 px pitch, x = 130 is column 1.
		int col = (int) Math.floor(event.getX() / (width_color + spacing));
		int row = (int) Math.floor(event.getY() / (height_color + spacing));
		int index = row * COLORS_PER_ROW + col;
		// Index 0 is the default cell and index n picks the (n-1)th key; an index past the last
		// key keeps the previous selection.
		if (index <= 0)
			selected_color_key = -1;
		else if (index - 1 < keys.length)
			selected_color_key = keys[index - 1];
		invalidate();
		int color;
		if (selected_color_key != -1) {
			color = (Integer) colorMap.get(selected_color_key);
		}
		else 
			color = default_color;
		// Passing the color through the paint forces alpha 0xff, so the returned color is fully
		// opaque.
		paint.setColor(color);
		paint.setAlpha(0xff);
		// Any touch event, including the first press, returns the choice and closes the activity.
		activity.saveAndFinish(selected_color_key, paint.getColor());
		return true;
	}
}

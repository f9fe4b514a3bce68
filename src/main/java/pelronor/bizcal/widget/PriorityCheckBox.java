/*
 * A checkbox that paints a task-priority badge over its normal check mark, picking light or dark
 * drawables by the theme setting. init loads the theme-matched check drawable and a very-high
 * badge as the default, and setTaskPriority swaps the badge and forces a redraw. onDraw then
 * places the badge using the check drawable's intrinsic size.
 */
package pelronor.bizcal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

public class PriorityCheckBox extends CheckBox{

	/**
	 * Only its intrinsic size is used, to place the badge in onDraw.
	 */
	private Drawable mBackgroundDrawable;
	private Paint mPaint = new Paint();
	/**
	 * Null means no badge is drawn.
	 */
	private Bitmap mPriorityBitmap;
	private Context mContext;
	private Settings settings;
	
	public PriorityCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		mContext = context;
		settings = Settings.getInstance(context);
		// theme 10 uses the light drawables
		if(settings.getTheme() == 10){
			mBackgroundDrawable = getResources().getDrawable(R.drawable.btn_check_holo_light);
		}else{
			mBackgroundDrawable = getResources().getDrawable(R.drawable.btn_check_holo_dark);
		}
		mPriorityBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_priority_veryhigh);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
	}

	
	/**
	 * Values other than -1 to 3 keep the current badge but still redraw.
	 */
	public void setTaskPriority(int priority){
		if(priority == -1){
			if(settings.getTheme() == 10){
				mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_verylow_light);
			}else{
				mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_verylow_dark);
			}
		}else if(priority == 0){
			if(settings.getTheme() == 10){
				mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_low_light);
			}else{
				mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_low_dark);
			}
		}else if(priority == 1){
			// Priority 1 shows no badge at all.
			mPriorityBitmap = null;
		}else if(priority == 2){
			mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_high);
		}else if(priority == 3){
			mPriorityBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_priority_veryhigh);
		}
			
		// Without this, onDraw would not run again to show the new badge.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackgroundDrawable != null && mPriorityBitmap != null) {
			int height = mBackgroundDrawable.getIntrinsicHeight();
			int width = mBackgroundDrawable.getIntrinsicWidth();
			int totalHeight = getHeight();
			int topPadding = 0;			
			// For example, a width of 32 gives a left offset of 8.
			int leftPadding = (int) (width / 4f);
			// The badge is only moved down when the view is taller than 1.5 times the drawable;
			// for example, height 32 and totalHeight 64 give (64-32)/2 - 8 = 8.
			if(totalHeight > height * 1.5F){
				topPadding = (int) ((totalHeight - height)/2f - (height/4f));
			}
			canvas.drawBitmap(mPriorityBitmap, leftPadding, topPadding, mPaint);
		}

	}
	
}

package pelronor.bizcal.themes.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

/**
 * All preview views are built eagerly in the constructor, and getView hands back those same
 * instances.
 */
public class PreviewAdapter extends BaseAdapter {

   private Context context;
   private Settings settings;
   /**
    * Theme ids in gallery order, so position i shows availableThemes[i]. Every id listed here
    * needs a non-null preview from ThemeHandler.getPreviewForTheme.
    */
   private int[] availableThemes = {10, 0 };
   private ArrayList views;

   public PreviewAdapter(ThemeActivity context, int gallery_type) {
      super();
      this.context = context;
      this.settings = Settings.getInstance(context);
      
      views = new ArrayList();
      
      for (int i = 0; i < getCount(); i++) {
    	  View child = new View(this.context);
    	  child = View.inflate(this.context, R.layout.theme_preview, null);
    	  
    	  ThemePreview themePreview = ThemeHandler.getPreviewForTheme(availableThemes[i]);
    	  // Below the SDK level needed for an action bar, every preview gets the simple dark
    	  // background whatever the theme.
    	  if (!GeneralActionbar.hasSDKVersionforActionbar()) {
				(((LinearLayout) child.findViewById(R.id.actionbar_preview))).setBackgroundResource(R.drawable.actionbar_background_simple_dark);
    	  }else{
    		  (((LinearLayout) child.findViewById(R.id.actionbar_preview))).setBackgroundResource(themePreview.actionbarBackground);
    	  }
    	  Spinner navigation = (((Spinner) child.findViewById(R.id.navigation)));
    	  // The spinner is for looks only and is made non-clickable.
    	  navigation.setAdapter(new CalendarNavigationAdapter(context, 0));
    	  navigation.setClickable(false);
    	  
    	       	  
    	  (((ImageView) child.findViewById(R.id.button1))).setImageResource(themePreview.button1);
    	  (((ImageView) child.findViewById(R.id.button2))).setImageResource(themePreview.button2);
    	  
    	  (((LinearLayout) child.findViewById(R.id.weekdays))).setBackgroundResource(themePreview.foreground);
    	  
    	  //set weekday strings
    	  (((TextView) child.findViewById(R.id.day1))).setText(DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_SHORT));	//Calendar day constants, the week starts on Monday
    	  (((TextView) child.findViewById(R.id.day2))).setText(DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_SHORT));
    	  (((TextView) child.findViewById(R.id.day3))).setText(DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_SHORT));
    	  (((TextView) child.findViewById(R.id.day4))).setText(DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_SHORT));
    	  (((TextView) child.findViewById(R.id.day5))).setText(DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_SHORT));
    	  (((TextView) child.findViewById(R.id.day6))).setText(DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_SHORT));
    	  (((TextView) child.findViewById(R.id.day7))).setText(DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_SHORT));
    	  ImageView image = (ImageView) child.findViewById(R.id.image);
    	  image.setImageBitmap(paintMonthViewBitmap(themePreview, availableThemes[i]));
    	  image.setBackgroundResource(themePreview.background);

    	  // Inserting at index i keeps list positions equal to adapter positions.
    	  views.add(i, child);
    	  
   		  View shadow = child.findViewById(R.id.theme_shadow);
   		  // Shadow alpha is 0.2 for the first preview and 0.5 for the second. Later positions keep
   		  // the layout default.
   		  if (i == 0) {
   			  shadow.setAlpha(0.2f);
   		  }else if (i == 1) {
   			  shadow.setAlpha(0.5f);
   		  }
    	  
      }
   }

   @Override
   public int getCount() {
	  return availableThemes.length;
   }

   @Override
   public Object getItem(int position) {
      // Returns the position itself; use getThemeAtPosition to get the theme id.
      return position;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }
   
   /**
    * Returns an integer with associated theme index for the current position.
    * @param position the position in the gallery for which we want to get the theme
    * @return an integer that can be used as the theme parameter of funktions of {@link ThemeHandler}
    */
   public int getThemeAtPosition(int position) {
	   // A position outside 0 to getCount()-1 throws ArrayIndexOutOfBoundsException.
	   return availableThemes[position];
   }
   
   /**
    * Returns the position in the gallery array where the given theme as specified by an ID is located
    * @param theme the ID of the theme for which to find the position in the gallery
    * @return a valid position of the given theme in the Gallery data structure or -1 if the theme ID doesnt exist
    */
   public int findThemePosition(int theme) {
	   // Linear scan. Returns -1 when the id is not offered, for example any stored id other than
	   // 10 or 0.
	   for (int i = 0; i < getCount(); i++) {
		   if (availableThemes[i] == theme) {
			   return i;
		   }
	   }
	   return -1;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // Always the same prebuilt view for a position; convertView is not used.
      return (View) views.get(position);
   }
   
   /**
 * Paints a monthview preview bitmap of the given theme. The size of the bitmap depends on the available display size.
 * 
 * @param preview the resource ids of the theme preview
 * @param theme the id of the theme
 * @return a bitmap of the given theme with a size fitting the current device
 */
private Bitmap paintMonthViewBitmap(ThemePreview preview, int theme) {
	   // Size example: 1080x1920 px at density 3 gives width 648, which is over 400 so it becomes
	   // 870, and height 576, which is over 300 so it becomes 630. A 480x800 display gives
	   // 288x240, both kept.
	   DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	   int displayHeight = metrics.heightPixels;
	   int displayWidth = metrics.widthPixels;
	   int bitmap_width = Double.valueOf(displayWidth * 0.6).intValue();
	   int bitmap_height = Double.valueOf(displayHeight * 0.3).intValue();
	   if (bitmap_width > 400) {
		   bitmap_width = (int) (290 * metrics.density);//adapt for high resolution displays
	   }
	   if (bitmap_height > 300) {
		   bitmap_height = (int) (210 * metrics.density);
	   }
	   // The grid is 6 rows by 7 columns. At 870x630 a cell is about 124.3 by 105 px.
	   float rowHeight = bitmap_height / 6f;
	   float columnWidth = bitmap_width / 7f;
	   
	   Bitmap bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
	   Canvas canvas = new Canvas(bitmap);
	   Paint defaultPaint = new Paint();
	   defaultPaint.setStyle(Paint.Style.FILL);
	   
	   
	   //mark current day
	   int todayColor = settings.getThemeWeekTodayColor(theme);
	   // A color of 0 means no marking. Today is always the cell in zero-based column 3, row 3.
	   if (todayColor != 0) {
		   defaultPaint.setColor(todayColor);
		   // The alpha is set after setColor because setColor also replaces the alpha.
		   defaultPaint.setAlpha(90);
		   canvas.drawRect((columnWidth * 3), (rowHeight * 3), columnWidth * 4, (rowHeight * 4), defaultPaint);
	   }
	   
	   //mark Saturday
	   int saturdayColor = settings.getThemeMonthSaturdayColor(theme);
	   if (saturdayColor != 0) {
		   defaultPaint.setColor(saturdayColor);
		   defaultPaint.setAlpha(32);
		   // Columns 5 and 6 are Saturday and Sunday because the week starts on Monday.
		   canvas.drawRect((columnWidth * 5), 0, (columnWidth * 6), bitmap_height, defaultPaint);
	   }
	   //mark Sunday
	   int sundayColor = settings.getThemeMonthSundayColor(theme);
	   if (sundayColor != 0) {
		   defaultPaint.setColor(sundayColor);
		   defaultPaint.setAlpha(90);
		   canvas.drawRect((columnWidth * 6), 0, (columnWidth * 7), bitmap_height, defaultPaint);
	   }
	   
	   //draw rows
	   Paint rowPaint = new Paint();
	   rowPaint.setColor(context.getResources().getColor(preview.divider));
	   rowPaint.setStyle(Paint.Style.STROKE);
	   rowPaint.setStrokeWidth(1);
	   float yValue = rowHeight;
       // Five horizontal lines at 1 to 5 row heights and six vertical lines at 1 to 6 column
       // widths; the outer edges get no line.
       for (int i2 = 0; i2 <= 4; i2++) {
    	   	canvas.drawLine(0, yValue, bitmap_width * 3, yValue, rowPaint);
       		yValue = yValue + rowHeight;
       }
       float xValue = columnWidth;//the first column line is drawn one column width from the left
       for (int i3 = 0; i3 <= 5; i3++) {
    	   	canvas.drawLine(xValue, 0, xValue, bitmap_height, rowPaint);
       		xValue = xValue + columnWidth;
       }
       	   
	   //draw numbers
	   if (context.getResources().getDisplayMetrics().densityDpi != 120) {//no numbers are drawn on low density screens
		   Paint numberPaint = new Paint();
		   numberPaint.setColor(context.getResources().getColor(preview.numberColor));
		   // 15 px, not scaled by density.
		   numberPaint.setTextSize(15);
		   // The 42 cells hold 28 to 31, then 1 to 30, then 1 to 8. previous_month is false for
		   // the leading and trailing runs, which use numberColorPrevious, and true for the 30
		   // days between.
		   int counter = 28;
		   boolean previous_month = false;
		   for (int number = 0; number < 6; number++) {
			   for (int number2 = 0; number2 < 7; number2++) {
				   if (previous_month) {
					   numberPaint.setColor(context.getResources().getColor(preview.numberColor));
				   }else{
					   numberPaint.setColor(context.getResources().getColor(preview.numberColorPrevious));
				   }
				   // x is the column's left edge plus 5 and y is the text baseline, the row's top
				   // plus 15.
				   canvas.drawText(""+counter, (number2 * columnWidth) + 5 /* little offset from the left */, ((number) * rowHeight) + 15/* little offset from the top */, numberPaint);
				   counter++;
				   if (counter > 30 + (previous_month ? 0 : 1)) {
					   counter = 1;
					   previous_month = !previous_month;
				   }
			   }
		   }
	   }
	   return bitmap;
}
}

/*
 * Builds one preview view per style in the shared WidgetStyleHandler and hands them to a Gallery
 * by position. The constructor builds every view up front for the chosen widget type and stores
 * each one in its style entry's view field; getView and the setters read it back from there. Month
 * and week previews are painted grid bitmaps with today and weekend highlighting. Agenda and day
 * previews are filled with sample entries. The apply and visibility setters change the stored
 * views in place, so they assume the layout that matches the widget type.
 */
package pelronor.bizcal.WidgetDesignConfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.WidgetStyle.WidgetStyle;
import pelronor.bizcal.WidgetStyle.WidgetStyleHandler;

public class PreviewAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Shared style list. Its size is the adapter's count, and each entry's view field holds the
	 * built preview for that style.
	 */
	WidgetStyleHandler styleHandler;
	/**
	 * Read only by createAgendaDummyEntry when it formats sample times; false turns "13:37" into
	 * "01:37 pm".
	 */
	boolean is24HourMode;
	/**
	 * Header state at build time. setVisibilityOfAllIcons updates it; setVisibilityOfAllHeader
	 * leaves it unchanged.
	 */
	boolean isHeaderVisible;
	/**
	 * Pixel size used for layout params and bitmaps. Month views use 0.8 of it as their height and
	 * week layouts use 0.7.
	 */
	int height;
	int width;

	/**
	 * When true, the style's own highlight colors are drawn with fixed alphas; when false, colors
	 * from Settings are drawn with the alpha field.
	 */
	boolean useDesignHighlighting;

	/**
	 * 0 is agenda, 1 week, 2 month, 3 day; refreshPreview repaints only types 1 and 2.
	 */
	int widgetType;

	/**
	 * Alpha from 0 to 255 for Settings highlight colors; 255 leaves each color's own alpha in
	 * place.
	 */
	int alpha;

	/**
	 * Settings singleton that supplies the highlight colors when design highlighting is off.
	 */
	Settings s;

	public PreviewAdapter(Context c, int widgetType, int height, int width, WidgetStyleHandler styleHandler, boolean isHeaderVisible, boolean is24HourMode, boolean useDesignHighlighting, int alpha) {
		super();
		this.context = c;

		this.styleHandler = styleHandler;
		this.is24HourMode = is24HourMode;
		this.isHeaderVisible = isHeaderVisible;
		this.height = height;
		// the preview is square, so the width follows the height
		this.width = height;

		this.useDesignHighlighting = useDesignHighlighting;
		this.widgetType = widgetType;

		this.alpha = alpha;

		s = Settings.getInstance(c);

		// Any other type builds nothing, so each style's view field keeps whatever it held before
		// and getView returns that.
		switch (widgetType) {
		case 0: // agenda
			loadAgendaDesigns();
			break;
		case 1: // week
			loadWeekDesigns();
			break;
		case 2: // month
			loadMonthDesigns();
			break;
		case 3: // day
			loadDayDesigns();
			break;
		}
	}

	/**
	 * Sets the background, header and footer images; the inflated layout must contain all three
	 * ImageView ids, as the month and week layouts do.
	 */
	private void applyWidgetDesign(View v, WidgetStyle wStyle) {
		ImageView widgetHeader = (ImageView)v.findViewById(R.id.widgetBackground);
		widgetHeader.setImageResource(wStyle.getBGRessource());

		widgetHeader = (ImageView)v.findViewById(R.id.widget_header);
		widgetHeader.setImageResource(wStyle.getHeaderRessource());

		widgetHeader = (ImageView)v.findViewById(R.id.widget_footer);
		widgetHeader.setImageResource(wStyle.getFooterRessource());
	}

	private void loadMonthDesigns() {
		for (int settingsPos = 0; settingsPos < styleHandler.size(); settingsPos++) {

			LayoutParams lparams;

			View v = new View(context);
			v = View.inflate(context, R.layout.widget_month_layout, null);

			
			// The grid's children are removed because the month body is drawn as one bitmap in
			// monthViewImage instead.
			ViewGroup parent = (ViewGroup)v.findViewById(R.id.widget_grid);

			parent.removeAllViews();

			WidgetStyle wStyle = styleHandler.getStyleAt(settingsPos).widgetStyle;
			applyWidgetDesign(v, wStyle);

			// Header shows the current month name and year. The weekday labels below run Monday to
			// Sunday: DateUtils days 2 to 7, then 1, which is Calendar.SUNDAY.
			Calendar c = Calendar.getInstance();
			((TextView) v.findViewById(R.id.date)).setText(DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + c.get(Calendar.YEAR));
			((TextView) v.findViewById(R.id.date)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));

			((TextView) v.findViewById(R.id.day1)).setText(DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day2)).setText(DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day3)).setText(DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day4)).setText(DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day5)).setText(DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day6)).setText(DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_SHORT));
			((TextView) v.findViewById(R.id.day7)).setText(DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_SHORT));

			((TextView) v.findViewById(R.id.day1)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day2)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day3)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day4)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day5)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day6)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			((TextView) v.findViewById(R.id.day7)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));

			// Both branches show the prev/next buttons; they differ only in the dark or light icon
			// set.
			if (wStyle.useDarkIconsOnHeader()) {
				((ImageButton) v.findViewById(R.id.widget_button_left)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_left)).setImageResource(R.drawable.prev_dark);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setImageResource(R.drawable.next_dark);
				((ImageButton) v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh_dark);
				((ImageButton) v.findViewById(R.id.widget_config)).setImageResource(R.drawable.widget_config_dark);
				((ImageButton) v.findViewById(R.id.widget_add_event)).setImageResource(R.drawable.widget_add_dark);
			} else {
				((ImageButton) v.findViewById(R.id.widget_button_left)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_left)).setImageResource(R.drawable.prev);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setImageResource(R.drawable.next);
				((ImageButton) v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh);
				((ImageButton) v.findViewById(R.id.widget_config)).setImageResource(R.drawable.widget_config);
				((ImageButton) v.findViewById(R.id.widget_add_event)).setImageResource(R.drawable.widget_add);
			}

			// Painted with the current useDesignHighlighting and alpha; refreshPreview repaints it
			// when these change.
			Bitmap result = paintMonthViewBitmap(wStyle);

			ImageView content = (ImageView) v.findViewById(R.id.monthViewImage);
			content.setImageBitmap(result);

			// 0.8 of the height, the same height as the bitmap from paintMonthViewBitmap.
			lparams = new Gallery.LayoutParams(width, (int)(height*0.8));
			v.setLayoutParams(lparams);

			// Stored on the style entry so getView and refreshPreview can find it later.
			styleHandler.getStyleAt(settingsPos).view = v;			
		}


	}

	/**
	 * Six rows of height/6 and seven columns of width/7 on a bitmap 0.8 of the height high. With
	 * height 300, hh is 50, ww is about 42.9 and the bitmap is 300 by 240.
	 */
	private Bitmap paintMonthViewBitmap(WidgetStyle wStyle) {
		Bitmap result;

		final float hh = height / 6f;
		final float ww = width / 7f;

		result = Bitmap.createBitmap(width, (int)(height * 0.8), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);

		// Color Today
		int todayColor;
		// Design colors are resource ids resolved through Resources; Settings returns ARGB ints
		// directly.
		if (useDesignHighlighting)
			todayColor = context.getResources().getColor(wStyle.getTodayHighlightingColor());
		else 
			todayColor = s.getWeekTodayColor();		
		// A color of 0 skips the fill. setColor also resets the alpha from the color, so an alpha
		// set by an earlier section never carries over.
		if (todayColor != 0) {
			paint.setColor(todayColor);
			if (useDesignHighlighting)
				paint.setAlpha(90);
			else if (alpha != 255)
				paint.setAlpha(alpha);
			// Fourth column of the fourth row. With height 300 this spans x 128.6 to 171.4 and y
			// 150 to 200, the cell that holds the number 21 below.
			canvas.drawRect(ww * 3, hh * 3, ww * 4, hh * 4, paint);
		}

		// Color Saturday
		int saturdayColor;
		if (useDesignHighlighting)
			saturdayColor = context.getResources().getColor(wStyle.getSaturdayHighlightingColor());
		else 
			saturdayColor = s.getMonthSaturdayColor();		
		// Saturday fills the sixth column over the full height; design highlighting uses alpha 32
		// here, lighter than the 90 used for today and Sunday.
		if (saturdayColor != 0) {
			paint.setColor(saturdayColor);
			if (useDesignHighlighting)
				paint.setAlpha(32);
			else if (alpha != 255)
				paint.setAlpha(alpha);

			canvas.drawRect(ww * 5, 0, ww * 6, height, paint);
		}

		// Color Sunday
		int sundayColor;
		if (useDesignHighlighting)
			sundayColor = context.getResources().getColor(wStyle.getSundayHighlightingColor());
		else 
			sundayColor = s.getMonthSundayColor();		
		if (sundayColor != 0) {
			paint.setColor(sundayColor);
			if (useDesignHighlighting)
				paint.setAlpha(90);
			else if (alpha != 255)
				paint.setAlpha(alpha);

			// Sunday is the seventh and last column.
			canvas.drawRect(ww * 6, 0, ww * 7, height, paint);
		}

		// Lines Rows
		Paint p = new Paint();
		p.setColor(context.getResources().getColor(wStyle.getLineColor()));
		p.setStyle(Paint.Style.STROKE);
		// One stroke Paint serves both row and column lines.
		p.setStrokeWidth(2);

		float h=hh;
		// Five lines at hh to 5hh. Anything past the bitmap is clipped by the canvas: x up to
		// width*3, or with height 300 the line at y 250 on a 240-high bitmap.
		for(int i=0; i<=4; i++){
			canvas.drawLine(0, h, width*3, h, p);
			h += hh;
		}

		// Lines Columns
		float w=ww;
		// Six vertical lines separate the seven columns.
		for(int i=0; i<=5; i++){
			canvas.drawLine(w, 0, w, height, p);
			w += ww;
		}

		// Number
		DisplayMetrics dm= context.getResources().getDisplayMetrics();
		// Day numbers are left out on low-density screens; elsewhere the text size is a fixed 15
		// px.
		if (dm.densityDpi != DisplayMetrics.DENSITY_LOW) {

			Paint tp = new Paint();
			tp.setColor(context.getResources().getColor(wStyle.getGeneralTextColor()));

			tp.setTextSize(15);
			// Starts at 28 so the first row opens with four leading days (28 to 31) before day 1.
			// Index 24, row 3 column 3, then holds 21.
			int zahl=28;
			boolean last = false;
			for (int zeile=0; zeile<6; zeile++) {
				for (int spalte=0; spalte<7; spalte++) {
					// Leading and trailing days use the general text color and the 30 middle days
					// use H2, because last flips before each new run begins.
					if (last)
						tp.setColor(context.getResources().getColor(wStyle.getH2TextColor()));
					else
						tp.setColor(context.getResources().getColor(wStyle.getGeneralTextColor()));
					// Cell 21 is forced back to the general color even though it lies in the H2
					// run.
					if (zahl == 21) { // the highlighted today cell
						tp.setColor(context.getResources().getColor(wStyle.getGeneralTextColor()));
					}
					// Baseline sits 15 px below the cell top and 5 px in from its left edge.
					canvas.drawText("" + zahl, spalte * ww + 5, zeile * hh + 15, tp);
					zahl++;
					// Wraps after 31 while last is false and after 30 while it is true, giving 28
					// to 31, then 1 to 30, then 1 to 8: 42 cells in all.
					if (zahl > 30 + (last?0:1)) {
						last = !last;
						zahl = 1;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Each preview is a fixed 100dp-high strip with three sample lines; the height is converted to
	 * pixels through the display metrics.
	 */
	private void loadDayDesigns() {
		String[] sampleEntries = {"11:00 Meeting", "13:37 Tennis", "17:00 Dinner"};

		for (int settings_pos = 0; settings_pos < styleHandler.size(); settings_pos++) {

			View v = new View(context);
			v = View.inflate(context, R.layout.bizcal_appwidget, null);

			LayoutParams lparams = new Gallery.LayoutParams(width, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics())));
			v.setLayoutParams(lparams);

			WidgetStyle wStyle = styleHandler.getStyleAt(settings_pos).widgetStyle;

			((ImageView) v.findViewById(R.id.imageView)).setImageResource(wStyle.getBGRessource());

			// Icons matching the background
			if (wStyle.useDarkIconsOnGeneralBackground()) {
				((ImageButton)v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh_dark);
				((ImageButton)v.findViewById(R.id.widget_button_next)).setImageResource(R.drawable.calendar_down_big_dark);
			} else {
				((ImageButton)v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh);
				((ImageButton)v.findViewById(R.id.widget_button_next)).setImageResource(R.drawable.calendar_down_big);
			}
			// The same swap setVisibilityOfAllIcons applies later: hide widget_graphic and show
			// the left margin.
			if (!isHeaderVisible) {						
				v.findViewById(R.id.widget_graphic).setVisibility(View.GONE);
				v.findViewById(R.id.margin_left).setVisibility(View.VISIBLE);
			}


			// The cast needs widget_day_text to be a LinearLayout in bizcal_appwidget.
			ViewGroup dayLayout = (LinearLayout) v.findViewById(R.id.widget_day_text);

			for (int index = 0; index < sampleEntries.length; index++) {
				TextView t = new TextView(context);
				t.setText(sampleEntries[index]);
				// setTextSize(float) takes scaled pixels (sp).
				t.setTextSize(11f);
				t.setTextColor(context.getResources().getColor(wStyle.getH2TextColor()));

				dayLayout.addView(t);
			}

			styleHandler.getStyleAt(settings_pos).view = v;
		}
	}

	/**
	 * Inflates the week layout per style, 0.7 of the height high, and adds the seven weekday
	 * header cells at run time.
	 */
	private void loadWeekDesigns() {

		for (int settingsPos = 0; settingsPos < styleHandler.size(); settingsPos++) {

			LayoutParams lparams;

			View v = new View(context);
			v = View.inflate(context, R.layout.widget_week_layout, null);
			lparams = new Gallery.LayoutParams(width, (int) (height * 0.7));
			v.setLayoutParams(lparams);

			WidgetStyle wStyle = styleHandler.getStyleAt(settingsPos).widgetStyle;

			applyWidgetDesign(v, wStyle);
			
			if (wStyle.useDarkIconsOnHeader()) {
				((ImageButton) v.findViewById(R.id.widget_config)).setImageResource(R.drawable.widget_config_dark);
				((ImageButton) v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh_dark);
				((ImageButton) v.findViewById(R.id.widget_add_event)).setImageResource(R.drawable.widget_add_dark);

				((ImageButton) v.findViewById(R.id.widget_button_left)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setVisibility(View.VISIBLE);

				((ImageButton) v.findViewById(R.id.widget_button_left)).setImageResource(R.drawable.prev_dark);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setImageResource(R.drawable.next_dark);
			} else {
				((ImageButton) v.findViewById(R.id.widget_config)).setImageResource(R.drawable.widget_config);
				((ImageButton) v.findViewById(R.id.widget_refresh)).setImageResource(R.drawable.refresh);
				((ImageButton) v.findViewById(R.id.widget_add_event)).setImageResource(R.drawable.widget_add);

				((ImageButton) v.findViewById(R.id.widget_button_left)).setVisibility(View.VISIBLE);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setVisibility(View.VISIBLE);

				((ImageButton) v.findViewById(R.id.widget_button_left)).setImageResource(R.drawable.prev);
				((ImageButton) v.findViewById(R.id.widget_button_right)).setImageResource(R.drawable.next);
			}


			// Week grid bitmap; refreshPreview replaces it when highlighting or alpha changes.
			Bitmap result = paintWeekViewBitmap(wStyle);

			ImageView content = (ImageView) v.findViewById(R.id.widget_week_content);
			content.setImageBitmap(result);


			// Stored before setup finishes; the later changes still show because the same view
			// object is kept.
			styleHandler.getStyleAt(settingsPos).view = v;



			((TextView) v.findViewById(R.id.date)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));


			Calendar c = Calendar.getInstance();
			((TextView) v.findViewById(R.id.date)).setText(DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + c.get(Calendar.YEAR));

			ViewGroup header_layout = (ViewGroup) v.findViewById(R.id.weekViewTopButtonLayout);

			// 4 px horizontal padding in raw pixels, not dp.
			header_layout.setPadding(4, 0, 4, 0);

			View b;

			// i runs 2 to 8 and 8 maps to 1, so the cells read Monday to Sunday.
			for (int i = 2; i <= 8; i++) {

				b = View.inflate(context, R.layout.widget_week_top_button, null);
				int dpInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
				// Zero width with weight 1 gives each of the seven cells an equal share of the
				// row; each is 14dp high.
				lparams = new LinearLayout.LayoutParams(0, dpInPX, 1f);
				b.setLayoutParams(lparams);
				((TextView)b.findViewById(R.id.widget_week_header_item_text)).setText(DateUtils.getDayOfWeekString(i==8?1:i, DateUtils.LENGTH_SHORT));

				((TextView)b.findViewById(R.id.widget_week_header_item_text)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
				
				header_layout.addView(b);
			}
		}
	}

	/**
	 * Seven rows of height/7. The top row is the all-day band, so the day highlights start at hh.
	 * With height 280, hh and ww are 40 and today spans x 120 to 160, y 40 to 280.
	 */
	private Bitmap paintWeekViewBitmap(WidgetStyle wStyle) {
		Bitmap result;

		final float hh = height / 7f;
		final float ww = width / 7f;

		result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);

		// Color Today
		int todayColor;
		if (useDesignHighlighting)
			todayColor = context.getResources().getColor(wStyle.getTodayHighlightingColor());
		else 
			todayColor = s.getWeekTodayColor();		
		if (todayColor != 0) {
			paint.setColor(todayColor);
			if (useDesignHighlighting)
				paint.setAlpha(90);
			else if (alpha != 255)
				paint.setAlpha(alpha);
			canvas.drawRect(ww * 3, hh, ww * 4, height, paint);
		}

		// Color Saturday
		int saturdayColor;
		if (useDesignHighlighting)
			saturdayColor = context.getResources().getColor(wStyle.getSaturdayHighlightingColor());
		else 
			saturdayColor = s.getWeekSaturdayColor();		
		if (saturdayColor != 0) {
			paint.setColor(saturdayColor);
			if (useDesignHighlighting)
				paint.setAlpha(32);
			else if (alpha != 255)
				paint.setAlpha(alpha);

			canvas.drawRect(ww * 5, hh, ww * 6, height, paint);
		}

		// Color Sunday
		int sundayColor;
		if (useDesignHighlighting)
			sundayColor = context.getResources().getColor(wStyle.getSundayHighlightingColor());
		else 
			sundayColor = s.getWeekSundayColor();		
		if (sundayColor != 0) {
			paint.setColor(sundayColor);
			if (useDesignHighlighting)
				paint.setAlpha(90);
			else if (alpha != 255)
				paint.setAlpha(alpha);

			canvas.drawRect(ww * 6, hh, ww * 7, height, paint);
		}

		// Color AllDay
		paint.setColor(context.getResources().getColor(wStyle.getAllDayHighlightingColor()));
		// The all-day band always uses the style color at alpha 90, whatever useDesignHighlighting
		// and alpha are.
		paint.setAlpha(90);
		canvas.drawRect(0, 0, ww * 7, hh, paint);

		// Lines Rows
		Paint p = new Paint();
		p.setColor(context.getResources().getColor(wStyle.getLineColor()));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3.2f);

		float h=hh;
		// Seven lines at hh to 7hh; the last falls on the bitmap's bottom edge.
		for(int i=0; i<=6; i++){
			canvas.drawLine(0, h, width*3, h, p);
			h += hh;
		}

		// Lines Columns
		float w=ww;
		for(int i=0; i<=5; i++){
			canvas.drawLine(w, 0, w, height, p);
			w += ww;
		}

		return result;
	}

	/**
	 * Every stored view must contain the agenda header ids, as views from loadAgendaDesigns do;
	 * otherwise findViewById returns null. The isHeaderVisible field is not updated here.
	 */
	public void setVisibilityOfAllHeader(boolean isHeaderVisible) {
		View v;
		for (int settings_pos = 0; settings_pos < styleHandler.size(); settings_pos++) {
			v = styleHandler.getStyleAt(settings_pos).view;
			setVisibilityOfHeader(v, isHeaderVisible);
		}
	}

	/**
	 * Header, header image and button-bar placeholder show together, and the content placeholder
	 * does the opposite, so exactly one of the two occupies the top.
	 */
	private void setVisibilityOfHeader(View v, boolean showHeader) {
		if (showHeader) {
			v.findViewById(R.id.widget_agenda_layout_header).setVisibility(View.VISIBLE);
			v.findViewById(R.id.widget_header).setVisibility(View.VISIBLE);
			v.findViewById(R.id.buttomHeader_placeHolder).setVisibility(View.VISIBLE);
			v.findViewById(R.id.widget_content_placeholder).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.widget_agenda_layout_header).setVisibility(View.GONE);
			v.findViewById(R.id.widget_header).setVisibility(View.GONE);
			v.findViewById(R.id.buttomHeader_placeHolder).setVisibility(View.GONE);
			v.findViewById(R.id.widget_content_placeholder).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each agenda preview gets a static button bar, hidden arrows and footer, and three sample
	 * days of entries.
	 */
	private void loadAgendaDesigns() {
		for (int settings_pos = 0; settings_pos < styleHandler.size(); settings_pos++) {

			View v = new View(context);

			WidgetStyle wStyle = styleHandler.getStyleAt(settings_pos).widgetStyle;

			v = View.inflate(context, R.layout.widget_agenda_layout, null);

			// Header
			((ImageView) v.findViewById(WidgetStyle.RESSOURCE_HEADER)).setImageResource(wStyle.getHeaderRessource());

			// BackGround
			((ImageView) v.findViewById(WidgetStyle.RESSOURCE_BG)).setImageResource(wStyle.getBGRessource());

			// Footer
			((ImageView) v.findViewById(WidgetStyle.RESSOURCE_FOOTER)).setImageResource(wStyle.getFooterRessource());

			// Stored early; the rest of the loop changes the same object.
			styleHandler.getStyleAt(settings_pos).view = v;

			// Header text colors are set only when the header is visible at build time; toggling
			// the header later does not recolor these views.
			if (isHeaderVisible) {
				// Day of Week
				((TextView) v.findViewById(R.id.widget_textview_weekday)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
				// Day
				((TextView) v.findViewById(R.id.widget_textview_day)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
				// Month
				((TextView) v.findViewById(R.id.widget_textview_month)).setTextColor(context.getResources().getColor(wStyle.getH1TextColor()));
			}

			ViewGroup buttonBar = (ViewGroup) v.findViewById(R.id.buttomHeader);

			// Setup Button Bar
			buttonBar.findViewById(R.id.toggle_visibility).setVisibility(View.GONE);
			// The layout's own buttons are hidden and plain ImageViews are appended to the bar in
			// their place.
			buttonBar.findViewById(R.id.widget_refresh).setVisibility(View.GONE);
			buttonBar.findViewById(R.id.widget_config).setVisibility(View.GONE);
			buttonBar.findViewById(R.id.widget_add_event).setVisibility(View.GONE);

			// && binds tighter than ||: dark icons are used if the header is shown and wants dark
			// icons, or if it is hidden and the general background wants them.
			if (isHeaderVisible && wStyle.useDarkIconsOnHeader() || !isHeaderVisible && wStyle.useDarkIconsOnGeneralBackground()) {
				buttonBar.addView(createImageView(R.drawable.refresh_dark));
				buttonBar.addView(createImageView(R.drawable.widget_config_dark));
				buttonBar.addView(createImageView(R.drawable.widget_add_dark));
			} else {
				buttonBar.addView(createImageView(R.drawable.refresh));
				buttonBar.addView(createImageView(R.drawable.widget_config));
				buttonBar.addView(createImageView(R.drawable.widget_add));
			}



			// up/down arrow
			if (wStyle.useDarkIconsOnHeader()) {
				((ImageButton) v.findViewById(R.id.widget_button_down)).setImageResource(R.drawable.calendar_down_big_dark);
				((ImageButton) v.findViewById(R.id.widget_button_up)).setImageResource(R.drawable.calendar_up_big_dark);
			} else {
				((ImageButton) v.findViewById(R.id.widget_button_down)).setImageResource(R.drawable.calendar_down_big);
				((ImageButton) v.findViewById(R.id.widget_button_up)).setImageResource(R.drawable.calendar_up_big);
			}
			((ImageButton) v.findViewById(R.id.widget_button_down)).setVisibility(View.GONE);
			((ImageButton) v.findViewById(R.id.widget_button_up)).setVisibility(View.GONE);

			// The footer is hidden for every agenda preview.
			v.findViewById(R.id.widget_footer).setVisibility(View.GONE);

			ViewGroup entryLayout = (LinearLayout) v.findViewById(R.id.agenda_layout);

			// Sample data: today's entries carry a red stripe and later ones a blue stripe; an
			// empty time hides the time field.
			entryLayout.addView(createAgendaDummyDayHeader(context.getString(R.string.menu_today), wStyle));
			entryLayout.addView(createAgendaDummyEntry("11:00", "Meeting Berlin", Color.RED, wStyle));
			entryLayout.addView(createAgendaDummyEntry("17:00", "Tennis Training", Color.RED, wStyle));

			entryLayout.addView(createAgendaDummyDayHeader(context.getString(R.string.tomorrow), wStyle));
			entryLayout.addView(createAgendaDummyEntry("", "Home Office", Color.BLUE, wStyle));
			entryLayout.addView(createAgendaDummyEntry("13:37", "Meeting Mr. Black", Color.BLUE, wStyle));

			entryLayout.addView(createAgendaDummyDayHeader(DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_MEDIUM) + ", 9. November", wStyle));
			entryLayout.addView(createAgendaDummyEntry("", "Trip to Barcelona", Color.BLUE, wStyle));
			entryLayout.addView(createAgendaDummyEntry("12:00", "Lunch with Monika", Color.BLUE, wStyle));
			entryLayout.addView(createAgendaDummyEntry("15:00", "Conference Workshop", Color.BLUE, wStyle));


			// resize
			Gallery.LayoutParams lparams = new Gallery.LayoutParams(width, height);
			// Agenda previews take the full width by height size.
			v.setLayoutParams(lparams);
		}
	}

	/**
	 * Zero width with weight 1 spreads the added icons evenly across the bar, each centred in its
	 * share.
	 */
	private ImageView createImageView(int res) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
		ImageView b = new ImageView(context);
		layoutParams.weight = 1f;
		layoutParams.gravity = Gravity.CENTER;
		b.setLayoutParams(layoutParams);
		b.setImageResource(res);
		return b;
	}

	/**
	 * Inflated with no parent, so the caller has to add the returned view to a layout.
	 */
	public View createAgendaDummyDayHeader(String text, WidgetStyle wStyle) {
		LayoutInflater li = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		View dayHeader = li.inflate(R.layout.widget_agenda_day_header, null);

		TextView t = (TextView) dayHeader
				.findViewById(R.id.dateTextView);

		t.setTextColor(context.getResources().getColor(wStyle.getH2TextColor()));

		t.setText(text);
		return dayHeader;
	}

	/**
	 * time is expected as "HH:MM" with a two-digit hour, or empty.
	 */
	private View createAgendaDummyEntry(String time, String text, int color, WidgetStyle wStyle) {
		LayoutInflater li = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		View entry = li.inflate(R.layout.widget_agenda_one_event, null);

		// == compares references, so only the literal "" the callers pass matches; a computed
		// empty string would go on to parsing.
		if (time == "") {
			entry.findViewById(R.id.entryTime).setVisibility(View.GONE);
		} else {

			// "13:37" becomes "01:37 pm", "12:00" stays as "12:00 pm", and "11:00" gives "11:00
			// am". The am branch adds no leading zero, so "09:00" gives "9:00 am".
			if (is24HourMode == false) {
				// 12 Hour mode
				int iHour = Integer.parseInt(time.substring(0, 2));
				String ampm = "";
				if (iHour >= 12) {
					if (iHour > 12)
						iHour = iHour - 12;
					ampm = "pm";
					time = "" + ((iHour < 10) ? "0" : "") + iHour + ":" + time.substring(3, 5) + " " + ampm;
				} else {
					ampm = "am";
					time = "" + iHour + ":" + time.substring(3, 5) + " " + ampm;
				}
			}

			TextView t = (TextView) entry
					.findViewById(R.id.entryTime);
			t.setText(time);
			t.setTextColor(context.getResources().getColor(wStyle.getGeneralTextColor()));
		}
		TextView t = (TextView) entry
				.findViewById(R.id.entryTitle);

		// Titles are held to one line.
		t.setLines(1);
		t.setTextColor(context.getResources().getColor(wStyle.getGeneralTextColor()));

		t.setText(text);

		View colorStripe = entry.findViewById(R.id.entryColorView);
		colorStripe.setBackgroundColor(color);

		return entry;
	}

	@Override
	public int getCount() {
		// One item per style, whatever the widget type.
		return styleHandler.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not a style object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each position always returns its prebuilt view.
		return styleHandler.getStyleAt(position).view;
	}

	/**
	 * Stores the flag, then repaints month or week bitmaps; agenda and day previews are not
	 * changed.
	 */
	public void applyHighlights(boolean useDesignHighlighting) {
		this.useDesignHighlighting = useDesignHighlighting;
		refreshPreview();
	}

	/**
	 * Takes effect only on Settings colors and only when it is not 255.
	 */
	public void applyAlpha(int alpha) {
		this.alpha = alpha;
		refreshPreview();
	}

	/**
	 * Must run after the constructor has built the views; it reuses the stored views and swaps
	 * only their bitmap.
	 */
	private void refreshPreview() {
		View v;
		for (int settings_pos = 0; settings_pos < styleHandler.size(); settings_pos++) {
			v = styleHandler.getStyleAt(settings_pos).view;
			switch (widgetType) {
			case 2: // month
				Bitmap result = paintMonthViewBitmap(styleHandler.getStyleAt(settings_pos).widgetStyle);
				ImageView content = (ImageView) v.findViewById(R.id.monthViewImage);
				content.setImageBitmap(result);
				break;
			case 1: // week
				result = paintWeekViewBitmap(styleHandler.getStyleAt(settings_pos).widgetStyle);
				content = (ImageView) v.findViewById(R.id.widget_week_content);
				content.setImageBitmap(result);
				break;
			}
		}		
	}

	/**
	 * Toggles widget_graphic and margin_left, ids from the day layout, so every stored view must
	 * contain both.
	 */
	public void setVisibilityOfAllIcons(boolean isHeaderVisible) {
		this.isHeaderVisible = isHeaderVisible;
		View v;
		for (int settings_pos = 0; settings_pos < styleHandler.size(); settings_pos++) {
			v = styleHandler.getStyleAt(settings_pos).view;
			if (!this.isHeaderVisible) {						
				v.findViewById(R.id.widget_graphic).setVisibility(View.GONE);
				v.findViewById(R.id.margin_left).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.widget_graphic).setVisibility(View.VISIBLE);
				v.findViewById(R.id.margin_left).setVisibility(View.GONE);
			}
		}
	}
}

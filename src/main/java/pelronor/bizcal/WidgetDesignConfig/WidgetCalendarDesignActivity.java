/*
 * Lets the user choose a visual style and background transparency for one home-screen widget
 * instance, previewing every style in a cover-flow gallery. Settings come from intent extras and
 * from a preferences file named "Widget" plus the widget id. The style handler, the gallery
 * adapter, the seek bar and the type-specific controls are built in that order, because each later
 * step uses the earlier objects. saveAndFinish writes the chosen values back to the same file, and
 * finish returns the style name as the result.
 */
package pelronor.bizcal.WidgetDesignConfig;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import pelronor.bizcal.ColorAdapter;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.WidgetStyle.WidgetStyle;
import pelronor.bizcal.WidgetStyle.WidgetStyleHandler;
import pelronor.bizcal.themes.ThemeActivity;

public class WidgetCalendarDesignActivity extends ThemeActivity {
	

	
	private Gallery gallery;	
	private PreviewAdapter galleryAdapter;
	protected int appWidgetId;
	protected int widgetType;
	/**
	 * Per-widget preferences file, opened with mode 0 (private), holding every saved design option
	 * for this appWidgetId.
	 */
	protected SharedPreferences shaPref;
	boolean is24HourMode;
	boolean isHighResolution;
	/**
	 * Last alpha passed to applyAlpha (0 is transparent, 255 is opaque); saveAndFinish stores this
	 * value.
	 */
	int alpha;	
	
	private CheckBox showCalendarIconCheckbox;
	private Spinner plusDaysColorSpinner;
	private CheckBox showWhiteBackgroundCheckbox;
	private WidgetStyleHandler styleHandler;
	boolean isHeaderVisible;	
	CheckBox showHeaderCheckBox;
	/**
	 * Stays empty until saveAndFinish succeeds; finish reports RESULT_OK only when it is
	 * non-empty.
	 */
	private String finalStyle = "";
	
	Button showHighlightsButton;
	
	private boolean useDesignHighlighting = true; 
	
	/**
	 * Gallery position last handled by the selection listener, so a callback for an unchanged
	 * position can be told apart from a real change.
	 */
	private int shownStylePosition;
	
	SeekBar seekbar;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		super.onCreate(savedInstanceState, R.layout.widget_calendar_design_activity, 0);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		initSaveCancelButtons();
		
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		widgetType = getIntent().getIntExtra("widget_type", 0);		
		
		shaPref = context.getSharedPreferences("Widget" + appWidgetId, 0);
		
		is24HourMode = getIntent().getBooleanExtra("is24HourMode", true);
		isHighResolution = getIntent().getBooleanExtra("isHighResolution", false);
		
		int rowCount = getIntent().getIntExtra("rows", 3);
		int colCount = getIntent().getIntExtra("cols", 5);
		
		// With no saved style, the type default is used; types 1 and 2 start at style ID 10, the
		// rest at 0.
		int style = shaPref.getInt("style", getPredefinedStyle(widgetType));
		
		
		alpha = shaPref.getInt("alpha", getPredefinedAlpha(widgetType));
		
		
		/*
		 * Determine "showHeader".
		 */
		if (widgetType == 0) {
			// For type 0 a saved choice wins; otherwise the header shows only with more than two
			// rows, so rows=3 gives true and rows=2 gives false. Type 3 ignores saved values and
			// uses the column count instead; other types leave the header hidden.
			if (shaPref.contains("showHeader"))
				isHeaderVisible = shaPref.getBoolean("showHeader", false);		
			else if (rowCount > 2)
				isHeaderVisible = true;
			else
				isHeaderVisible = false;			
			
		} else if (widgetType == 3) {
			if (colCount > 2)
				isHeaderVisible = true;
			else
				isHeaderVisible = false;
		}
		
		
				
			// Loaded for every type, but only types 1 and 2 show the toggle or save it.
			useDesignHighlighting = shaPref.getBoolean("useDesignHighlighting", true);
		
		
		
		// Must exist before initGallery, which passes it to the PreviewAdapter along with the
		// header, highlighting and alpha values read above.
		styleHandler = new WidgetStyleHandler(widgetType);			

		
		initGallery(style);
		
		
		seekbar = (SeekBar) findViewById(R.id.transparancy_bar);
		// A maximum of 255 matches the range that ImageView.setAlpha(int) accepts.
		seekbar.setMax(255);
		seekbar.setProgress(alpha);
		
		// Applies the stored alpha to the saved style's preview and fills in the percentage label
		// before any user input.
		applyAlpha(styleHandler.getViewForID(style), alpha, styleHandler.getStyleAt(gallery.getSelectedItemPosition()).widgetStyle);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// After a drag ends, hands the final alpha to the adapter so previews it creates
				// later use it too; onProgressChanged has already updated the alpha field.
				if (galleryAdapter != null)
					galleryAdapter.applyAlpha(alpha);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Redraws every style's preview while dragging; each call also overwrites
				// this.alpha and the label.
				for (int i=0;i<styleHandler.size();i++) {
					applyAlpha(styleHandler.getStyleAt(i).view, progress, styleHandler.getStyleAt(gallery.getSelectedItemPosition()).widgetStyle);
				}				
				
				
			}
		});
		
		
		
		/*
		 * Set up the right views and functions for different widgets
		 */
		switch (widgetType) {
		case 0:			
			showHeaderCheckBox = (CheckBox) findViewById(R.id.show_date_checkbox); 
			findViewById(R.id.show_date_layout).setVisibility(View.VISIBLE);			
			
			showHeaderCheckBox.setChecked(isHeaderVisible);
			galleryAdapter.setVisibilityOfAllHeader(isHeaderVisible);
			
			showHeaderCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean state) {
					galleryAdapter.setVisibilityOfAllHeader(state);
					
				}
			});
			
			break;
		case 3:
			findViewById(R.id.show_calendar_icon_layout).setVisibility(View.VISIBLE);
			showCalendarIconCheckbox = (CheckBox) findViewById(R.id.show_calendar_icon_checkbox);
			// With no saved value, the icon is shown when there are more than two columns, the
			// same rule used for the header.
			showCalendarIconCheckbox.setChecked(shaPref.getBoolean("show_calendar_icon", colCount > 2));
			galleryAdapter.setVisibilityOfAllIcons(showCalendarIconCheckbox.isChecked());
			showCalendarIconCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					galleryAdapter.setVisibilityOfAllIcons(checked);
				}
			});
			
			findViewById(R.id.plus_days_color_layout).setVisibility(View.VISIBLE);
			plusDaysColorSpinner = (Spinner) findViewById(R.id.plus_days_color_spinner);
			ColorAdapter cAdapter = new ColorAdapter(this, 3,true);
			plusDaysColorSpinner.setAdapter(cAdapter);			
			// getPos maps the saved or default colour to its spinner position.
			plusDaysColorSpinner.setSelection(cAdapter.getPos(shaPref.getInt("plus_days_color", Color.parseColor("#31b9f1"))));			
			
			break;
		case 2:
			findViewById(R.id.show_white_background_layout).setVisibility(View.VISIBLE);
			showWhiteBackgroundCheckbox = (CheckBox) findViewById(R.id.show_white_background_checkbox);
			// With no saved value, the checkbox follows the saved style's own white-background
			// setting.
			showWhiteBackgroundCheckbox.setChecked(shaPref.getBoolean("show_white_background", styleHandler.getStyleForID(style).isWhiteBackgroundEnabled()));
			// fall through: this widget also offers the highlighting option
		case 1:
			// Types 2 and 1 both reach this point, so both offer the highlighting toggle.
			findViewById(R.id.widget_highlighting_layout).setVisibility(View.VISIBLE);
			showHighlightsButton = (Button) findViewById(R.id.highlightButton);
			displayHighlightOption();			
			
			showHighlightsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					useDesignHighlighting = !useDesignHighlighting;
					displayHighlightOption();					
				}
			});
			
			break;	
		
		}
		
		

		// Records the start position so the first selection callback for the preselected style
		// keeps the checkbox value loaded from preferences.
		shownStylePosition = gallery.getSelectedItemPosition();
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				WidgetStyle style = styleHandler.getStyleAt(gallery.getSelectedItemPosition()).widgetStyle;				
				TextView designLabel = (TextView) findViewById(R.id.widget_design_label);				
				
				/*
				 * Show the name of the current style and if needed the notice that the full version is required.
				 * 
				 */
				if (arg2 > 2 && Settings.getAdMode()) {
					designLabel.setTextColor(Color.parseColor("#FF0000"));
										
					designLabel.setText(context.getString(R.string.only_full_version) + ": "+ style.getName() );
					saveButton.setEnabled(false);
					saveButton.setTextColor(Color.GRAY);
				} else {
					designLabel.setTextColor(Color.BLACK);
					designLabel.setText(style.getName());					
					saveButton.setEnabled(true);
					saveButton.setTextColor(Color.WHITE);
				}
				// Only a move to a different style resets the checkbox to that style's default, so
				// user edits survive repeated callbacks.
				if (widgetType == 2 && arg2 != shownStylePosition) {					
					showWhiteBackgroundCheckbox.setChecked(style.isWhiteBackgroundEnabled());
				}
				shownStylePosition = arg2;
				
			}
			
		});	
		

	}
	
	/**
	 * Keeps the button text and the highlighting in all previews in step.
	 */
	private void displayHighlightOption() {
		if (useDesignHighlighting)
			showHighlightsButton.setText(R.string.widget_design_highlighting);
		else
			showHighlightsButton.setText(R.string.widget_same_highlighting_as_app);
		galleryAdapter.applyHighlights(useDesignHighlighting);
	}

	private void initGallery(int styleToSelect) {
		FrameLayout galleryContainer = (FrameLayout) findViewById(R.id.widget_preview_gallery);
		
		gallery = new CoverFlow(this);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		// The preview box is 60% of the screen width and 30% of its height. A result over 400 or
		// 300 pixels is replaced by 290 or 210 dp converted to pixels; for example, an
		// 800-pixel-wide screen gives 480, which becomes 580 at density 2.
		int maxWidth = Double.valueOf(width*0.6).intValue();		
		int maxHeight = Double.valueOf(height*0.3).intValue();
		
		if (maxWidth > 400)
			maxWidth = (int) (metrics.density * 290.0F);
		if (maxHeight > 300)
			maxHeight = (int) (metrics.density * 210.0F);
		
		// Negative spacing of a third of the width makes neighbouring previews overlap; a width of
		// 480 gives -160.
		gallery.setSpacing(-maxWidth/3);
		gallery.setCallbackDuringFling(false);
		
		galleryAdapter = new PreviewAdapter(this, widgetType, maxWidth , maxHeight, styleHandler, isHeaderVisible, is24HourMode, useDesignHighlighting, alpha);

		gallery.setAdapter(galleryAdapter);
		
		// Only types 0 to 3 preselect the saved style; any other type keeps the gallery's default
		// selection.
		switch (widgetType) {
		
		case 1:
		case 0:
		case 2:
		case 3:
			gallery.setSelection(styleHandler.getPositionOfStyle(styleToSelect));
		
		}
		
				
		
		galleryContainer.addView(gallery);
		
	}

	@Override
	public void saveAndFinish() {
		
		/*
		 * Check if the advertising mode is activated and if the style has to be bought for the full version to see it.
		 */
		if (!(gallery.getSelectedItemPosition() > 2 && Settings.getAdMode())) {
			SharedPreferences shaPref = context.getSharedPreferences("Widget" + appWidgetId, 0);
			Editor editor = shaPref.edit();
			editor.putInt("alpha", alpha);
			
			WidgetStyleHandler.Style selectedStyle = styleHandler.getStyleAt(gallery.getSelectedItemPosition());
			finalStyle = selectedStyle.widgetStyle.getName();
			
			editor.putInt("style", selectedStyle.styleID);	
			
		
			
			// Each type stores only the options it showed; types 1 and 2 both store highlighting
			// because both show its button.
			switch (widgetType) {
			case 3:
				
				editor.putBoolean("show_calendar_icon", showCalendarIconCheckbox.isChecked());
				// The spinner's items are colour values, so the selected item is cast to Integer.
				editor.putInt("plus_days_color", (Integer) plusDaysColorSpinner.getSelectedItem());
				
				break;
				

			case 2:
				editor.putBoolean("show_white_background", showWhiteBackgroundCheckbox.isChecked());
				editor.putBoolean("useDesignHighlighting", useDesignHighlighting);
				break;
				
			case 0:				
				editor.putBoolean("showHeader", showHeaderCheckBox.isChecked());
				break;
				
			case 1:
				editor.putBoolean("useDesignHighlighting", useDesignHighlighting);				
				break;
			}
			
			// commit writes synchronously, so the values are stored before the activity closes.
			editor.commit();
			
			finish();

		}
	}

	/**
	 * Records the alpha, shows it as a truncated percentage (178 gives 17800/255 = 69 %), and sets
	 * it on the image views that the widget type's preview layout uses. For type 3 that is one
	 * image; the other types set header, background and footer.
	 */
	public View applyAlpha(View view, int alpha, WidgetStyle widgetStyle) {
		this.alpha = alpha;
		TextView alphaLabel = (TextView) findViewById(R.id.value_transparancy_bar);
		
		alphaLabel.setText((alpha*100/255) + " %");
		
		switch (widgetType) {
		
		case 3:
			ImageView iv = (ImageView) view.findViewById(R.id.imageView);		
			iv.setAlpha(alpha);		
			break;
			
		case 1:
		case 2:
			iv = (ImageView) view.findViewById(R.id.widget_header);
			iv.setAlpha(alpha);
			iv = (ImageView) view.findViewById(R.id.widgetBackground);
			iv.setAlpha(alpha);
			iv = (ImageView) view.findViewById(R.id.widget_footer);
			iv.setAlpha(alpha);
			break;
			
		case 0:
			iv = (ImageView) view.findViewById(WidgetStyle.RESSOURCE_HEADER);
			iv.setAlpha(alpha);
			iv = (ImageView) view.findViewById(WidgetStyle.RESSOURCE_BG);
			iv.setAlpha(alpha);
			iv = (ImageView) view.findViewById(WidgetStyle.RESSOURCE_FOOTER);
			iv.setAlpha(alpha);
			break;	
			
		}
		// Forces the preview to redraw with the new alpha.
		view.invalidate();
		return view;
	}
	
	

	
	@Override
	public void finish() {
		Intent intent = new Intent();		
		// Only saveAndFinish fills finalStyle, so leaving any other way sets no result here.
		if (finalStyle.length() > 0) {			
			intent.putExtra("styleString", finalStyle);
		
			setResult(RESULT_OK, intent);
		}
		super.finish();

	}

	@Override
	public String getActivityName() {
		return "WidgetCalendarDesignActivity";
	}

	
	
	@Override
	public int getInitialIconForActionButton(int id) {
		
		// Only the help action gets an icon; any other id returns -1.
		if (id == R.id.menu_help)
			return R.attr.icon_action_help;
		else
			return -1;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public boolean onMenuOptionSelected(int item) {
		// no menu
		return false;
	}
	/**
	 * Types 1 and 2 start fully opaque; every other type starts at 178, shown as 69 %.
	 */
	private static int getPredefinedAlpha(int widgetType) {
		switch (widgetType) {		
		
		case 2:
		case 1:
			return 255;
		default:
			return 178;
		}
	}
	public static int getPredefinedStyle(int widgetType) {
		switch (widgetType) {
		
		
		case 2:
		case 1:
			return 10;
		}
		return 0;
	}


}

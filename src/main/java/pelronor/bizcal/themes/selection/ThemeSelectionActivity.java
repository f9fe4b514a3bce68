/*
 * Shows a swipeable gallery of theme previews and saves the one the user settles on. onCreate
 * prepares the window, lets ThemeActivity apply language, style and layout, then builds the
 * gallery from PreviewAdapter, starting at the stored theme. Selecting a preview updates the name
 * label and the two position points. Tapping a preview, the home button or the back key all go
 * through saveAndFinish, which writes the theme only if it differs from the one stored at start.
 */
package pelronor.bizcal.themes.selection;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.WidgetDesignConfig.CoverFlow;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

public class ThemeSelectionActivity extends ThemeActivity {

	/**
	 * Theme id stored when the screen opened, compared in saveAndFinish so an unchanged choice is
	 * not written again.
	 */
	private int initValue;
	private PreviewAdapter galleryAdapter;
	private CoverFlow gallery;
	private ActionbarHandler actionbar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, because applyTheme there already calls setContentView.
		GeneralActionbar.prepareWindowFeatures(this);
		// Style index 1 makes ThemeHandler.changeToCurrentTheme apply entry 4 of the current
		// theme's row.
		super.onCreate(savedInstanceState, R.layout.theme_selection_activity, 1);
        
		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.theme_selection);

        // Must follow super.onCreate, since initGallery looks up views in the layout set there.
        initGallery(ThemeHandler.getCurrentThemeName(this));
    } 
	
	  @Override 
	  public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_settings, menu);
	    return true;
	  }
	 
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // Menu items and action bar buttons share this one handler.
		  return onMenuOptionSelected(item.getItemId());	    
	  }
	  
	  @Override
	public boolean onMenuOptionSelected(int itemId) {		
			if (itemId == R.id.menu_help) {
				showHelp();
			    return true;
			}else if (  itemId == android.R.id.home) {
				// Home saves the current selection the same way the back key does.
				saveAndFinish();
			    finish();//go back
			    return true;
			}
		return false;
	}

	@Override
	   public int getInitialIconForActionButton (int buttonID) {
        if (buttonID == R.id.menu_help) {
	       return R.attr.icon_action_help;
        }
        return -1;
    }

    /**
     * 
     * @return "ThemeSelectionActivity" used to identify this activity for the help
     */
    @Override
    public String getActivityName() {
    	return "ThemeSelectionActivity";
    }

    private void initGallery(int current_theme_name) {
    	final FrameLayout gallery_frame = (FrameLayout) findViewById(R.id.preview_gallery);
        gallery = new CoverFlow(this);
        
        final ImageView theme_point_0 = (ImageView) findViewById(R.id.theme_point_0);
        final ImageView theme_point_1 = (ImageView) findViewById(R.id.theme_point_1);
        //width of a preview bitmap, calculated as in PreviewAdapter
  	   DisplayMetrics metrics = this.getResources().getDisplayMetrics();
  	   int displayHeight = metrics.heightPixels;
  	   int displayWidth = metrics.widthPixels;
  	   // Mirrors PreviewAdapter.paintMonthViewBitmap, e.g. a 720 px wide display gives 432, which
  	   // exceeds 400 and becomes 290 * density.
  	   int bitmap_width = Double.valueOf(displayWidth * 0.6).intValue();
  	   int bitmap_height = Double.valueOf(displayHeight * 0.3).intValue();
  	   if (bitmap_width > 400) {
  		   bitmap_width = (int) (290 * metrics.density);//adapt for high resolution displays
  	   }
  	   
          // With a 580 px preview (density 2.0) the spacing is -145, so neighbours overlap by a
          // quarter of a preview.
          gallery.setSpacing(-(bitmap_width)/4);//negative spacing lets neighbouring previews overlap

          
        gallery.setCallbackDuringFling(false);
        galleryAdapter = new PreviewAdapter(this, 1);
        gallery.setAdapter(galleryAdapter);
        // Maps the stored id to its slot: id 10 is position 0, id 0 is position 1.
        int selectThisTheme = galleryAdapter.findThemePosition(current_theme_name);
        gallery.setSelection(selectThisTheme);
        initValue = current_theme_name;
        
        //-----theme point bitmaps
        
        Bitmap selected_theme = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        Bitmap other_theme = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        
        //get the text color of the current theme
        Resources.Theme selected_theme2 = this.getTheme();
 	   	TypedValue text_color_selected = new TypedValue();
        selected_theme2.resolveAttribute(R.attr.text_color, text_color_selected, true);
        
        Paint selected_theme_paint = new Paint();
        selected_theme_paint.setColor(text_color_selected.data);
        Canvas selected_theme_canvas = new Canvas(selected_theme);
        selected_theme_canvas.drawCircle(3, 3, 3, selected_theme_paint);
        
        selected_theme_paint.setAlpha(50);
        Canvas other_theme_canvas = new Canvas(other_theme);
        other_theme_canvas.drawCircle(3, 3, 3, selected_theme_paint);

        //-----
        
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	   @Override
        	   public void onItemSelected(AdapterView parent, View v, int position, long id) {
        	        TextView label = (TextView) findViewById(R.id.widget_design_label);
        	        int number_of_theme = galleryAdapter.getThemeAtPosition(position);
        			// Shows the name resource from entry 0 of that theme's row in
        			// ThemeHandler.themes.
        			label.setText(ThemeHandler.getNameForTheme(number_of_theme));
        		      
        	        // Only positions 0 and 1 exist; the selected point is shown fully and the
        	        // other is dimmed to 0.2.
        	        if (position == 0) {
        	        	theme_point_0.setAlpha(1f);
        	        	theme_point_1.setAlpha(0.2f);
        	        }else if (position == 1) {
        	        	theme_point_0.setAlpha(0.2f);
        	        	theme_point_1.setAlpha(1f);
        	        }
        	   }

        	   @Override
        	   public void onNothingSelected(AdapterView parent) {
        		   // With no selection both points are dimmed.
        		   theme_point_0.setAlpha(0.2f);
        		   theme_point_1.setAlpha(0.2f);
        	   }
        	});
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Selecting first makes getSelectedItemPosition in saveAndFinish return the tapped
				// preview.
				gallery.setSelection(position);
				saveAndFinish();
				finish();
			}
        });
        
        gallery_frame.addView(gallery);
	}
    
    /**
     * Saves the selected theme if it was changed and finishes the activity.
     */
  @Override
  public void saveAndFinish() {
    // Converts the gallery position back to a theme id through the adapter's table.
    int selected_theme = galleryAdapter.getThemeAtPosition((int) gallery.getSelectedItemPosition());
    if (selected_theme != initValue) {
    	settings.saveTheme(selected_theme);
    }
    // Set whether or not the theme changed.
    Settings.FORCE_CALENDAR_LOAD = true;
    finish();
  }
    
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back press saves; held-key repeats go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	      saveAndFinish();
	      return true;
	    }

	    return super.onKeyDown(keyCode, event);
	  }
	  
	  @Override
	  public void onStart() {
		  super.onStart();
	  }
	  
	  @Override
	  public void onStop() {
		  super.onStop();
	  }
}

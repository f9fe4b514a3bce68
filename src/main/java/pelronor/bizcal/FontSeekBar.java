/*
 * A labelled slider for one font size as a percentage. While the user drags, a popup above the bar
 * shows sample text at the chosen size. Slider steps are 10% apart, with step 5 at 100%. init must
 * run first, because it supplies the base size, the starting percentage and the popup's size.
 * changeProzent moves the value from outside the slider and keeps it between 50 and 200%.
 */
package pelronor.bizcal;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSeekBar extends LinearLayout{
	/**
	 * Standard text size divided by 21. With the default of 21, base sizes are used unchanged.
	 */
	private Float faktor;
	private SeekBar font_seek_bar;
	private TextView prozent_text_view;
	private TextView font_label;
	private TextView font_example;
	private int prozent;
	private int standard_size;
	private PopupWindow popup;
	private int width_popup;
	private int height_popup;
	
	public FontSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);	
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View seekBarLayout = li.inflate(R.layout.font_seek_bar, null, false);
		addView(seekBarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Settings settings = Settings.getInstance(context);
		faktor = settings.getStandardTextSize()/21f;
		
		popup = new PopupWindow(this);
		View popup_layout = li.inflate(R.layout.font_popup, null, false);
		font_example = (TextView) popup_layout.findViewById(R.id.font_example);
		popup.setContentView(popup_layout);
		popup.setFocusable(false);
		
		font_seek_bar = (SeekBar) seekBarLayout.findViewById(R.id.font_seek_bar);
		prozent_text_view = (TextView) seekBarLayout.findViewById(R.id.value_text_view);
		font_label = (TextView) seekBarLayout.findViewById(R.id.font_label);
		font_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				popup.dismiss();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// showAsDropDown places the popup below the bar. The y offset lifts it by the
				// bar's height plus its own height, and the x offset centres it over the bar.
				popup.showAsDropDown(seekBar, (seekBar.getWidth()/2 - width_popup/2), -height_popup-seekBar.getHeight());
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps a step to a factor. Step 5 gives 1.0 (100%), step 0 gives 0.5 (50%) and
				// step 8 gives 1.3 (130%).
				Float changeFaktor = 1f + (progress-5)*0.1f;
				font_example.setTextSize(standard_size*faktor*changeFaktor);
				prozent = Math.round(changeFaktor*100);
				prozent_text_view.setText(String.valueOf(prozent) +"%");

			}
		});
		
		
	}
	
	
	public void init(String label, int prozent, String example, int standard_size) {
		this.prozent = prozent;
		// standard_size is set before setProgress because a change of progress calls
		// onProgressChanged, and that sizes the sample text from standard_size.
		this.standard_size = standard_size;
		font_label.setText(label);
		// Inverse of the step formula: 130% gives 5 + round(3), which is step 8.
		font_seek_bar.setProgress(5 + Math.round(((prozent/100f)-1f)*10));
		font_example.setText(example);
		prozent_text_view.setText(String.valueOf(prozent) +"%");
		Paint textPaint = new Paint();
		textPaint.setTextSize(2*standard_size*faktor);
		// The popup is six base sizes wide. It is two lines high, measured at twice the base size.
		width_popup = Math.round(6*standard_size*faktor);
		height_popup = Math.round(2*textPaint.getFontSpacing());
		popup.setWidth(width_popup);
		popup.setHeight(height_popup);
		
	}

	public int getProzent() {
		return prozent;
	}
	
	public void setEnabled(boolean enabled){
		font_seek_bar.setEnabled(enabled);
	}


	public void changeProzent(int value) {
		prozent += value;
		// Example: 195 + 10 gives 205, which is held at 200 (step 15). 55 - 10 gives 45, which is
		// raised to 50 (step 0).
		if (prozent > 200)
			prozent = 200;
		else if (prozent < 50)
			prozent = 50;
		font_seek_bar.setProgress(5 + Math.round(((prozent/100f)-1f)*10));
		prozent_text_view.setText(String.valueOf(prozent) +"%");
		font_example.setTextSize(standard_size*faktor*(prozent/(float)100));
	}
	
	
}

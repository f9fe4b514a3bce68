/*
 * Stores a single ARGB color as a persisted int preference and shows it as a swatch in the row. A
 * click opens a ColorPickerDialog seeded with the current color; the dialog's color and
 * transparency are merged back into one ARGB value and passed to setColorValue. setColorValue asks
 * the change listener, persists the value and calls notifyChanged, which rebinds the row.
 * onBindView then keeps the row view, and setColorView draws a 32dp swatch over a checkerboard in
 * the widget frame and shows or hides the full-version notice according to mProVersion. Two static
 * helpers tint a drawable into a bitmap and scale a color's alpha.
 */
package pelronor.bizcal.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pelronor.bizcal.R;
import pelronor.bizcal.colorpicker.AlphaPatternDrawable;
import pelronor.bizcal.colorpicker.ColorPickerDialog;
import pelronor.bizcal.colorpicker.OnColorSetListener;

/**
 * A preference type that allows a user to choose a color
 */
public class ColorPickerPreference extends Preference implements
		Preference.OnPreferenceClickListener {
	
	/**
	 * Opaque black by default; onSetInitialValue also uses it as the fallback when nothing has
	 * been persisted yet.
	 */
	protected int mColor = 0xff000000;
	protected Context mContext;
    protected ColorPickerDialog mColorPickerDialog;
    
    private View mColorView;
    private float mDensity;

    /**
     * Read from the isProVersion resource and replaceable through setIsOnlyProVersionEnabled; it
     * is checked each time the row is bound.
     */
    private boolean mProVersion;
    private String mOnlyProVersoin;
    
    public ColorPickerPreference(Context context) {
    	super(context);
    	init(context, null);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    	mContext = context;
    	setOnPreferenceClickListener(this);
    	Resources resources = context.getResources();
    	mDensity = resources.getDisplayMetrics().density;
        mProVersion = resources.getBoolean(R.bool.isProVersion);
        mOnlyProVersoin = resources.getString(R.string.only_full_version);
    }
    
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	// Runs after super so the standard row views, including widget_frame and summary, already
    	// exist when setColorView looks them up.
    	mColorView = view;
    	setColorView();
    }
    
    public boolean onPreferenceClick(Preference preference) {
        showColorPickerDialog(null);
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the dialog is shown.
        return false;
    }
    
    /**
     * savedInstanceState is not used here; each call creates a new dialog and replaces
     * mColorPickerDialog.
     */
    protected void showColorPickerDialog(Bundle savedInstanceState) {
        mColorPickerDialog = new ColorPickerDialog(mContext, mColor,
				new OnColorSetListener() {
					@Override
					public void onColorSet(int color, int transparency) {
						// The dialog reports RGB and alpha separately; for example, color 0x3366FF
						// with transparency 128 becomes 0x803366FF, and any alpha bits in color
						// are dropped.
						int argb_color = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
						setColorValue(argb_color);
					}
				}, ColorPickerDialog.LAYOUT_TRANSPARENCY_INCLUDING, getTitle().toString());
        mColorPickerDialog.show();
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	// Falls back to opaque black when the XML default attribute is missing.
    	int color = a.getColor(index, 0xff000000);
        return color;
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, it reads the persisted int with mColor as the fallback; otherwise it
        // uses the XML default, which must be an Integer. Both paths go through setColorValue, so
        // the change listener can reject the value.
        setColorValue(restoreValue ? getPersistedInt(mColor)
        		: (Integer) defaultValue);
    }
    
    public void setColorValue(int color) {
        // When the listener rejects the color, nothing is stored, persisted or redrawn.
        if (callChangeListener(color)) {
        	mColor = color;
	        persistInt(mColor);
	        notifyChanged();
        }
    }

    /**
     * Same effect as setColorValue, but the change listener is never consulted.
     */
    public void setColorValueWithoutListener(int color) {
        mColor = color;
        persistInt(mColor);
        notifyChanged();
    }

    public void setIsOnlyProVersionEnabled(boolean proVersion) {
        // Takes effect only at the next bind, because nothing here triggers a redraw.
        mProVersion = proVersion;
    }

    private void setColorView() {
    	// Does nothing until the row has been bound at least once.
    	if(mColorView != null) {
    		ImageView preview_image = new ImageView(mContext);
    		LinearLayout widgetFrameView = ((LinearLayout)mColorView.findViewById(android.R.id.widget_frame));
    		if(widgetFrameView != null) {
	            widgetFrameView.setVisibility(View.VISIBLE);
	            // Cleared first so that repeated binds replace the swatch instead of adding more.
	            widgetFrameView.removeAllViews();
	            // converting 32dp to pixel
	    		int image_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics());
	            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(image_size, image_size);
	            // A checkerboard sits behind the swatch so that partly transparent colors stay
	            // visible; the squares are 5dp converted to pixels.
	            preview_image.setBackground(new AlphaPatternDrawable(mContext, (int) (5 * mDensity)));
	            preview_image.setLayoutParams(params);
	            preview_image.setImageBitmap(AlphaPatternDrawable.getPreviewBitmap(image_size, mColor));
	            widgetFrameView.addView(preview_image);
                TextView summary = ((TextView) mColorView
                        .findViewById(android.R.id.summary));
                if(summary != null) {
                    if(!mProVersion) {
                        summary.setVisibility(View.VISIBLE);
                        summary.setTextColor(Color.RED);
                        summary.setText(mOnlyProVersoin);
                    } else {
                        summary.setVisibility(View.GONE);     
                    }
                }
	        }
    	}
    }

	/**
	 * Draws icon into a new ARGB bitmap using SRC_IN, so every visible pixel takes on color while
	 * keeping the icon's own alpha. A width or height of zero or less falls back to the intrinsic
	 * size, and a null icon returns null. The filter and callback are cleared afterwards so the
	 * drawable is not left tinted.
	 */
	public static Bitmap flattenExtensionIcon(
			Drawable icon, int color, int iconWidth, int iconHeight) {
		if (icon == null) {
			return null;
		}

		if (iconWidth <= 0) {
			iconWidth = icon.getIntrinsicWidth();
		}

        if (iconHeight <= 0) {
			iconHeight = icon.getIntrinsicHeight();
		}

		Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, iconWidth, iconHeight);
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		icon.draw(canvas);
		icon.setColorFilter(null);
		icon.setCallback(null);

		return bitmap;
	}

    public static int reduceAlphaOfColor(int color, float reductionFactor) {
        // Scales only the alpha and truncates; for example, alpha 200 with a factor of 0.5 gives
        // 100, while the RGB channels are kept unchanged.
        int a = (int)(Color.alpha(color) * reductionFactor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }
    
}

/*
 * Lets the user pick a color for each of six day categories listed in a spinner, using an HSV
 * picker view, a hex code field, six palette swatches and a clear button. Each input path ends by
 * writing a "#RRGGBB" string into the code field, and that field's text watcher parses it into
 * currentColor and stores it in the spinner adapter row and palette slot of the selected row. It
 * also repaints the matching swatch and moves the picker. A color of 0 means the row has no custom
 * color and is drawn as the theme background with the "perhaps" icon. initializePalette copies the
 * adapter colors into palette and into origPalette, the undo snapshot, and back or home saves them
 * through settings before finishing.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.colorpicker.ColorCodeEditText;
import pelronor.bizcal.colorpicker.ColorPicker;
import pelronor.bizcal.colorpicker.OnColorPickListener;
import pelronor.bizcal.colorpicker.OnColorPickerCrosslineListener;
import pelronor.bizcal.themes.ThemeActivity;

public class ColorPickerActivity extends ThemeActivity {

	private ActionbarHandler actionbar;
	private ColorPicker colorPicker;
	private ImageButton currentButton;
	/**
	 * Set by setActiveButton so the next call can reset that layout's background to the theme
	 * background.
	 */
	private int currentButtonId = 0; // id of LinearLayout parent of currentButton
	private String package_name;
	private Spinner day_spinner;
	private Resources.Theme theme;
	
	public static String[] DAY_SPINNER_TEXT;
	private ColorAdapter day_spinner_adapter;
	public static int[] TEXT_COLOR = new int[6];

	private ColorCodeEditText etxt_color_code;
	private int currentColor = 0;
	/**
	 * Needed because any parsed "#RRGGBB" has alpha 0xFF, so "#000000" becomes opaque black
	 * (0xFF000000) and never 0; only this flag lets the watcher store 0.
	 */
	private boolean set_current_color_to_0 = false; // makes the next text change set the current color to 0
	private ImageButton btn_delete_color_palette;
	private ImageButton btn_theme_palette_1;
	private ImageButton btn_theme_palette_2;
	private ImageButton btn_theme_palette_3;
	private ImageButton btn_theme_palette_4;
	private ImageButton btn_theme_palette_5;
	private ImageButton btn_theme_palette_6;
	
	/**
	 * Undo snapshot: a separate array filled by initializePalette, so later writes to palette do
	 * not change it.
	 */
	private int[] origPalette = new int[6];
	/**
	 * One color per spinner row, indexed by spinner position; 0 means no custom color.
	 */
	private int[] palette = new int[6];
	
	/**
	 * Set by the picker's listener so the text change it causes does not push the same color back
	 * into the picker.
	 */
	boolean on_colorpicker_clicked = false;

	private Drawable drawable_perhaps = null;
	private Drawable drawable_empty = null;
	/**
	 * Scratch value reused by every resolveAttribute call in this class; read it only right after
	 * a call.
	 */
	private TypedValue styleID = new TypedValue();
	
	   @Override
		protected void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  outState.putInt("currentColor", currentColor);
		  
		  // The palette and its undo snapshot are saved slot by slot under fixed keys;
		  // onRestoreInstanceState reads the same keys back.
		  outState.putInt("p_1", palette[0]);
		  outState.putInt("p_2", palette[1]);
		  outState.putInt("p_3", palette[2]);
		  outState.putInt("p_4", palette[3]);
		  outState.putInt("p_5", palette[4]);
		  outState.putInt("p_6", palette[5]);

		  outState.putInt("op_1", origPalette[0]);
		  outState.putInt("op_2", origPalette[1]);
		  outState.putInt("op_3", origPalette[2]);
		  outState.putInt("op_4", origPalette[3]);
		  outState.putInt("op_5", origPalette[4]);
		  outState.putInt("op_6", origPalette[5]);
		}

	   
	   @Override
	   protected void onRestoreInstanceState(Bundle savedInstanceState) {
	      super.onRestoreInstanceState(savedInstanceState);
	      currentColor =savedInstanceState.getInt("currentColor");
	      set_current_color_to_0 = false;
	      String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
			// setText runs the text watcher, which writes the parsed color into the selected row;
			// the adapter writes below run afterwards, so the saved palette overrides it.
			etxt_color_code.setText(color_code);
			
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_1"), 0);
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_2"), 1);
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_3"), 2);
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_4"), 3);
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_5"), 4);
			day_spinner_adapter.setColor(savedInstanceState.getInt("p_6"), 5);
		    
		    
			// Rebuilds palette and swatches from the restored adapter colors, but also overwrites
			// origPalette with them, so the saved snapshot has to be restored after this call.
			initializePalette();

			origPalette[0] = savedInstanceState.getInt("op_1");
			origPalette[1] = savedInstanceState.getInt("op_2");
			origPalette[2] = savedInstanceState.getInt("op_3");
			origPalette[3] = savedInstanceState.getInt("op_4");
			origPalette[4] = savedInstanceState.getInt("op_5");
			origPalette[5] = savedInstanceState.getInt("op_6");
	   }
	   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.color_picker_activity, 1);
        
		// setup actionbar
		actionbar = new ActionbarHandler(this,
				10, false);
		actionbar.setTitle(R.string.color_picker_activity);

        package_name = getPackageName();
	    theme = getTheme();
    
		initiateDrawables();

        // Color Picker view
    
        colorPicker = (ColorPicker) findViewById(R.id.color_picker);
        
        // Attach this ColorPicker to its picker bar
        View vColorPickerParent = findViewById(R.id.color_picker_parent);
        // Links the picker to its parent view; the picker listeners below depend on it.
        colorPicker.activatePickerBar(vColorPickerParent, this);

        
        colorPicker.setOnColorPickListener(new OnColorPickListener() {

            @Override
            public void onColorPickEvent(float[] hsv) {
            	// Raised before setText so the watcher skips colorPicker.setColor for this change
            	// and then clears the flag.
            	on_colorpicker_clicked = true;
            	
            	// HSVToColor always yields alpha 0xFF, so a picked color is never 0 and never
            	// clears a row.
            	currentColor = Color.HSVToColor(hsv);

            	colorPicker.setColor(hsv);
            	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
    			etxt_color_code.setText(color_code);
    			
   				if (day_spinner_adapter != null) {
    				// Writes to the row currently chosen in the spinner, so the picker always
    				// edits that row.
    				day_spinner_adapter.setColor(currentColor, day_spinner.getSelectedItemPosition());
    				day_spinner_adapter.notifyDataSetChanged();
   				}
   				
            }

        });
        
        colorPicker.setOnColorPickerCrosslineListener(new OnColorPickerCrosslineListener() {

        	@Override
            public void onCrosslineColorChangeEvent(int newColor) {
            	int selected = day_spinner.getSelectedItemPosition();
            	
            	// Rows without a custom color keep the theme's text color; the others take the
            	// color passed in by the picker.
            	if (palette[selected] == 0) {
            		if (theme.resolveAttribute(R.attr.text_color, styleID, true)) {
            			TEXT_COLOR[selected] = styleID.data;
            		}
            	} else {
            		TEXT_COLOR[selected] = newColor;
            	}
            }
        });
        
        
    	
    	 // Spinner
    	 
		DAY_SPINNER_TEXT = new String [] {
			    getString(R.string.cp_mon_sat),
			    getString(R.string.cp_mon_sun),
			    getString(R.string.cp_mon_lastnext),
			    getString(R.string.cp_week_sat),
			    getString(R.string.cp_week_sun),
			    getString(R.string.cp_today),
				};
	    
		// The adapter holds the six row colors and is the source that initializePalette and
		// saveAndFinish read.
		day_spinner_adapter = new ColorAdapter(this, 5, false);
		
	    day_spinner = (Spinner) findViewById(R.id.day_spinner);
	    day_spinner.setAdapter(day_spinner_adapter);
	   	
		day_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		        @Override
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
		                long id) {
		           
		            // Highlights the swatch whose number is the spinner position plus one.
		            setActiveButton();  // active button 
			    	currentColor = day_spinner_adapter.getColor(position);

			    	// A color of 0 is flagged so the text watcher keeps it at 0
			    	if(currentColor==0)
			    		set_current_color_to_0 = true;
	            	// Masking keeps only RGB, so 0 is shown as "#000000"; the flag set just above
	            	// stops the watcher from turning that into black.
	            	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
	    			
	    			etxt_color_code.setText(color_code);
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		    });
		
		// intents
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// Row index to preselect, 0 to 5, taken from the launching intent; it defaults to 0.
	    	int row = intent.getIntExtra("on.which.day.the.spinner.has.to.be.set.on.start", 0);
	    	
	    	day_spinner.setSelection(row); // row = 5 -> Today
	    	
	    	int color = intent.getIntExtra("which.color.did.the.clicked.spinner.have", 0);
	    	// Only a starting value; once the spinner row is selected, its listener replaces it
	    	// with the adapter's color for that row.
	    	currentColor = color;
	    }
		
		btn_theme_palette_1 = (ImageButton) findViewById(R.id.btn_theme_palette_1);
		btn_theme_palette_2 = (ImageButton) findViewById(R.id.btn_theme_palette_2);
		btn_theme_palette_3 = (ImageButton) findViewById(R.id.btn_theme_palette_3);
		btn_theme_palette_4 = (ImageButton) findViewById(R.id.btn_theme_palette_4);
		btn_theme_palette_5 = (ImageButton) findViewById(R.id.btn_theme_palette_5);
		btn_theme_palette_6 = (ImageButton) findViewById(R.id.btn_theme_palette_6);

		btn_theme_palette_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swatch numbers are 1-based; activateButton subtracts one to index palette.
				activateButton(1);
			}
		});
		btn_theme_palette_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateButton(2);
			}
		});
		btn_theme_palette_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateButton(3);
			}
		});
		btn_theme_palette_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateButton(4);
			}
		});
		btn_theme_palette_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateButton(5);
			}
		});
		btn_theme_palette_6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateButton(6);
			}
		});

		// Runs after the swatch buttons are looked up, because it paints each of them.
		initializePalette();
 
		// delete button for color palette 
		btn_delete_color_palette = (ImageButton) findViewById(R.id.btn_delete_color_palette);

		btn_delete_color_palette.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Clearing the color needs the flag too, because "#000000" alone would be parsed
	    		// as opaque black.
	    		currentColor = 0;
	    		set_current_color_to_0 = true;
	        	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
				etxt_color_code.setText(color_code);
	    		} 
	    	}); 
		
		// color code edit text
		etxt_color_code = (ColorCodeEditText) findViewById(R.id.etxt_color_code);
		// Turns off suggestions for the field; digits and letters are both needed for hex codes.
		etxt_color_code.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		
		
		etxt_color_code.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            	// Puts back a removed "#" and places the cursor just after it; setText runs this
            	// watcher once more with the fixed text.
            	if (!s.toString().startsWith("#")) {
            		etxt_color_code.setText("#"+s.toString());
            		etxt_color_code.setSelection(1); 
            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            	// Reads the field rather than s and normalizes it to exactly seven characters, "#"
            	// and six hex digits; for example "#1A" becomes "#1A0000" and then 0xFF1A0000.
            	String color_code = etxt_color_code.getText().toString();
            	if (!color_code.startsWith("#"))
            		color_code = "#"+color_code;
            	
            	// Pads with trailing zeros, so a partly typed code already previews a color.
            	while (color_code.length() < 7) {
            		if (color_code.length() == 0)
            			color_code = "#";
            		else 
            			color_code = color_code+"0";
            	}
            	
            	// Extra characters past six digits are dropped, so "#1234567" is read as
            	// "#123456".
            	if (color_code.length() > 7)
            		color_code = color_code.substring(0, 7);
            	
            	// If parseColor throws on a non-hex digit, currentColor keeps its previous value
            	// and that value is stored below.
            	try {
            		
            		if(set_current_color_to_0) {
						currentColor = 0;
						set_current_color_to_0 = false;
					}
					else
						currentColor = Color.parseColor(color_code);

            	} catch (Exception e) {
            		
            	}
   				// The selected row and its palette slot take the parsed color on each keystroke,
   				// whether it came from typing or from another input path.
   				if (currentColor == 0)
   					day_spinner_adapter.setColor(0, day_spinner.getSelectedItemPosition());
   				else 
   					day_spinner_adapter.setColor(currentColor, day_spinner.getSelectedItemPosition());
   				day_spinner_adapter.notifyDataSetChanged();
            	
   				setButtonColor();
   				// Moving the picker while the user is dragging it, or right after a pick, would
   				// fight the touch, so those cases are skipped.
   				if (!colorPicker.ongoing_touch && !on_colorpicker_clicked) {
   					colorPicker.setColor(currentColor);
   				}
   				on_colorpicker_clicked = false;
            }
        }); 

		getWindow().setSoftInputMode (
		  	WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		);
		
		// set TEXT_COLOR;
		initSpinnerTextColors();
    }

	/**
	 * Fills TEXT_COLOR from the current palette: custom colors are mapped by the picker, empty
	 * slots use the theme's text color.
	 */
	private void initSpinnerTextColors() {
	    for (int i = 0; i < TEXT_COLOR.length; i++) {
	    	if(palette[i]!=0){
	    		TEXT_COLOR[i] = colorPicker.getTextColorFromPaletteColor(palette[i]);
	    	} else {
	    		// If the attribute does not resolve, the previous TEXT_COLOR entry stays.
	    		if (theme.resolveAttribute(R.attr.text_color, styleID, true))
	    			TEXT_COLOR[i] = styleID.data;
	    	}
	    }
	    
	}

	
	/**
	 * Set the active button and activate it: give the LinearLayout around the ImageButton the theme's picker background
	 */
	private void setActiveButton() {
		
	    // Fallback used when the theme has no color_background attribute.
	    int backgroundColor= Color.BLACK;

		if (theme.resolveAttribute(R.attr.color_background, styleID, true))
			backgroundColor = styleID.data;
		
		// make the currently active button inactive: 
		if (currentButton != null && currentButtonId!=0) {
			((LinearLayout) findViewById(currentButtonId)).setBackgroundColor(backgroundColor);
		}

		// set the new current button
		currentButton = (ImageButton) findViewById(getResources().getIdentifier("btn_theme_palette_"+Integer.toString(day_spinner.getSelectedItemPosition()+1), "id", package_name));

		// Ids are looked up by name from the spinner position; position 2 gives
		// "btn_theme_palette_3" and "view_theme_palette_3".
		currentButtonId= getResources().getIdentifier("view_theme_palette_"+Integer.toString(day_spinner.getSelectedItemPosition()+1), "id", package_name);

		LinearLayout v_currentButton= (LinearLayout)findViewById(currentButtonId);
		
		// The highlight is the theme's picker background drawable, or no background if the theme
		// lacks that attribute.
		if (theme.resolveAttribute(R.attr.btn_colorpicker_background, styleID, true)) {
			v_currentButton.setBackground(getResources().getDrawable(styleID.resourceId));
		} else { 
			v_currentButton.setBackground(null);
		}
		
	}

	/**
	 * Copies the color of swatch which (1 to 6) into the code field; the text watcher then stores
	 * it in the selected row. An empty swatch, color 0, does nothing.
	 */
	private void activateButton(int which){
		int color = palette[which-1];
		
		if (color != 0) {
			currentColor = color;
			
	    	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
			etxt_color_code.setText(color_code);
		}	
	}
	
	private void initiateDrawables() {

	    // The icon shown on swatches that have no custom color.
	    theme.resolveAttribute(R.attr.icon_perhaps, styleID, true);
		drawable_perhaps = getResources().getDrawable(styleID.resourceId);
		
		Bitmap perhaps_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.perhaps_light, null);
		// A new ARGB_8888 bitmap starts fully transparent; sized like the perhaps icon, it keeps
		// colored swatches the same size while their background color shows through.
		Bitmap b = Bitmap.createBitmap(perhaps_bitmap.getWidth(), perhaps_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		drawable_empty = new BitmapDrawable(getResources(), b);
	}

	/**
	 * set the color of a custom color button
	 */
	private void setButtonColor() {
		// Paints the active swatch for currentColor and records the color in palette at the
		// selected position.
		if (currentColor==0){

		    // Resolved here so styleID holds the theme background color for the empty swatch.
		    theme.resolveAttribute(R.attr.color_background, styleID, true);
			if (currentButton != null) {
				currentButton.setBackgroundColor(styleID.data);
				currentButton.setImageDrawable(drawable_perhaps);	
			}

			palette[day_spinner.getSelectedItemPosition()] = 0;
			
		} else {
			if (currentButton != null) {
				currentButton.setImageDrawable(drawable_empty);
				currentButton.setBackgroundColor(currentColor);
			}
			palette[day_spinner.getSelectedItemPosition()] = currentColor;
		}
	}

	/**
	 * Loads the six row colors from the adapter into a new palette, paints each swatch from them,
	 * and takes a fresh undo snapshot.
	 */
	private void initializePalette() {
	    int[] p = new int[6];
	    
	    p[0] = day_spinner_adapter.getColor(0);
	    p[1] = day_spinner_adapter.getColor(1);
	    p[2] = day_spinner_adapter.getColor(2);
	    p[3] = day_spinner_adapter.getColor(3);
	    p[4] = day_spinner_adapter.getColor(4);
	    p[5] = day_spinner_adapter.getColor(5);

	    // Resolved once before the six checks, since each empty swatch uses styleID.data as its
	    // background.
	    theme.resolveAttribute(R.attr.color_background, styleID, true);
	    
		if (p[0]!=0) {
			btn_theme_palette_1.setBackgroundColor(p[0]);			
			btn_theme_palette_1.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_1.setBackgroundColor(styleID.data);
			btn_theme_palette_1.setImageDrawable(drawable_perhaps);
		}	
		if (p[1]!=0) {
			btn_theme_palette_2.setBackgroundColor(p[1]);			
			btn_theme_palette_2.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_2.setBackgroundColor(styleID.data);
			btn_theme_palette_2.setImageDrawable(drawable_perhaps);
		}	
		if (p[2]!=0) {
			btn_theme_palette_3.setBackgroundColor(p[2]);			
			btn_theme_palette_3.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_3.setBackgroundColor(styleID.data);
			btn_theme_palette_3.setImageDrawable(drawable_perhaps);
		}	
		if (p[3]!=0) {
			btn_theme_palette_4.setBackgroundColor(p[3]);			
			btn_theme_palette_4.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_4.setBackgroundColor(styleID.data);
			btn_theme_palette_4.setImageDrawable(drawable_perhaps);
		}	
		if (p[4]!=0) {
			btn_theme_palette_5.setBackgroundColor(p[4]);			
			btn_theme_palette_5.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_5.setBackgroundColor(styleID.data);
			btn_theme_palette_5.setImageDrawable(drawable_perhaps);
		}	
		if (p[5]!=0) {
			btn_theme_palette_6.setBackgroundColor(p[5]);			
			btn_theme_palette_6.setImageDrawable(drawable_empty);
		} else { 
			btn_theme_palette_6.setBackgroundColor(styleID.data);
			btn_theme_palette_6.setImageDrawable(drawable_perhaps);
		}	
		
		// The old palette array is replaced rather than filled, and origPalette gets its own copy.
		this.palette = p;
		
		this.origPalette = new int[6];
		this.origPalette[0] = p[0];
		this.origPalette[1] = p[1];
		this.origPalette[2] = p[2];
		this.origPalette[3] = p[3];
		this.origPalette[4] = p[4];
		this.origPalette[5] = p[5];
	}
	
	@Override
	public void saveAndFinish() {
		// Saves the palette slots and the adapter's row colors; getItem returns Object, so each is
		// cast to Integer.
		settings.savePickedCustomColors(
				palette[0], 
				palette[1], 
				palette[2], 
				palette[3], 
				palette[4], 
				palette[5],
				(Integer)day_spinner_adapter.getItem(0),
				(Integer)day_spinner_adapter.getItem(1),
				(Integer)day_spinner_adapter.getItem(2),
				(Integer)day_spinner_adapter.getItem(3),
				(Integer)day_spinner_adapter.getItem(4),
				(Integer)day_spinner_adapter.getItem(5)
				);

		finishColorPickerActivity();
	}
	
	private void finishColorPickerActivity(){
		// Sets a fixed result code before finishing.
		setResult(862311);
		finish();
	}

	

	@Override
	public String getActivityName() {
		return "ColorPickerActivity";
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings_colorpicker, menu);
		
		actionbar.filterMenu(menu);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}
	
	@Override
	public boolean onMenuOptionSelected(int menuItemId) {
	    
		  // Help shows help, undo reverts to the snapshot, and home saves and exits; other ids
		  // return false so callers can handle them.
		  switch (menuItemId) {
		    case R.id.menu_help:
				showHelp();
				return true;
		    case R.id.menu_undo:
		    	
		    	
		    	// Puts the snapshot back into the adapter; initializePalette then rebuilds palette
		    	// and swatches from it and takes the same values as a new snapshot.
		    	day_spinner_adapter.setColor(origPalette[0], 0);
		    	day_spinner_adapter.setColor(origPalette[1], 1);
		    	day_spinner_adapter.setColor(origPalette[2], 2);
		    	day_spinner_adapter.setColor(origPalette[3], 3);
		    	day_spinner_adapter.setColor(origPalette[4], 4);
		    	day_spinner_adapter.setColor(origPalette[5], 5);
				
		    	day_spinner_adapter.notifyDataSetChanged();
		    	initializePalette();
		    			
    			currentColor = day_spinner_adapter.getColor(day_spinner.getSelectedItemPosition());

    			// If the restored row is empty, the flag makes the watcher store 0 rather than
    			// opaque black; otherwise any flag left from earlier is cleared.
    			if (currentColor == 0) {
    				set_current_color_to_0 = true;
                	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
        			etxt_color_code.setText(color_code);
    			} else {
    				set_current_color_to_0 = false;
                	String color_code = String.format("#%06X", 0xFFFFFF & currentColor);
        			etxt_color_code.setText(color_code);
    			}

    			// Text colors depend on palette, so they are recomputed after the undo.
    			initSpinnerTextColors();
    			
				return true;
			case android.R.id.home: // action bar home / up icon
				saveAndFinish();
				return true;

			}

			return false;

	}

	@Override
	public int getInitialIconForActionButton(int buttonID) {
		// Maps each action button to a theme attribute for its icon; -1 means no icon for that id.
		if (buttonID == R.id.menu_help) {
			return R.attr.icon_action_help;
		} else if (buttonID == R.id.menu_undo) {
			return R.attr.icon_action_undo;
		}
		return -1;
	}
	
	
	
	/** Called when the activity becomes visible. */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Only the first back press event saves and finishes; repeats while the key is held go
			// to the default handling.
			if (event.getRepeatCount() == 0) {
				saveAndFinish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

}

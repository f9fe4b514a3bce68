/*
 * Lets the user enter a time as four single digits (hour tens, hour ones, minute tens, minute
 * ones) and returns it as "hours" and "minutes" extras on a RESULT_OK intent. onCreate splits the
 * incoming hours into the two hour digits, plus an AM/PM flag in 12-hour mode, and splits the
 * minutes the same way. It then wires the keypad, the hour step buttons, the quarter-hour presets
 * and the save button. Each handler changes the digit fields and calls updateTime to redraw them,
 * and addNumber also moves the focus index, which updateFocus turns into view focus. saveAndFinish
 * joins the digits back into a 24-hour value.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import pelronor.bizcal.themes.ThemeActivity;

public class TimeSelectionActivity extends ThemeActivity {

	private FrameLayout hour_1_layout;
	private TextView hour_1_text;
	private FrameLayout hour_2_layout;
	private TextView hour_2_text;
	private FrameLayout minute_1_layout;
	private TextView minute_1_text;
	private FrameLayout minute_2_layout;
	private TextView minute_2_text;

	private Button am_pm_button;
	/**
	 * True for AM and false for PM; saveAndFinish reads it only in 12-hour mode.
	 */
	boolean am_selected = false;

	/**
	 * Tens and ones digit of the shown hour; in 12-hour mode together they hold 1..12, in 24-hour
	 * mode 0..23.
	 */
	private int hour_1 = 0;
	private int hour_2 = 0;
	private int minute_1 = 0;
	private int minute_2 = 0;

	/**
	 * Digit place the next keypad digit goes to: 1 hour tens, 2 hour ones, 3 minute tens, 4 minute
	 * ones.
	 */
	private int focus = 0;

	boolean time_24_hour;

	@Override
	public void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(bundle, R.layout.time_selection_activity, 0);

		Settings settings = Settings.getInstance(this);
		time_24_hour = settings.getTimeFormat();

		Intent intent = getIntent();

		// A missing extra counts as a start time.
		boolean is_start = intent.getBooleanExtra("is_start_time", true);
		if(is_start) {
			((TextView) findViewById(R.id.time_headline)).setText(R.string.start_time);
		} else {
			((TextView) findViewById(R.id.time_headline)).setText(R.string.end_time);
		}

		// Without extras the picker opens at 12:00.
		int hours = intent.getIntExtra("hours", 12);
		int minutes = intent.getIntExtra("minutes", 0);

		// Direct split, e.g. 17 gives hour_2 = 7 and hour_1 = (17 - 7) / 10 = 1.
		if(time_24_hour) {
			hour_2 = hours % 10;
			hour_1 = (hours - hour_2) / 10;
		} else {
			// 0 or 24 shows 12 AM, 1..11 stays as AM, 12 is 12 PM, and 13..23 drops 12 and is PM,
			// e.g. 15 becomes 3, giving digits 0 and 3 with PM.
			if(hours == 0 || hours == 24) {
				hour_1 = 1;
				hour_2 = 2;
				am_selected = true;
			} else if(hours < 12) {
				hour_2 = hours % 10;
				hour_1 = (hours - hour_2) / 10;
				am_selected = true;
			} else if(hours == 12) {
				hour_1 = 1;
				hour_2 = 2;
				am_selected = false;
			} else {
				hours -= 12;
				hour_2 = hours % 10;
				hour_1 = (hours - hour_2) / 10;
				am_selected = false;
			}

		}

		// For example 45 gives minute_2 = 5 and minute_1 = 4.
		minute_2 = minutes % 10;
		minute_1 = (minutes - minute_2) / 10;

		am_pm_button = (Button)findViewById(R.id.am_pm_button);
		if(time_24_hour) {
			am_pm_button.setVisibility(View.GONE);
		} else {
			am_pm_button.setVisibility(View.VISIBLE);
		}
		am_pm_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleAmPm();
			}
		});

		// The label must match the flag set above, because toggleAmPm only flips whatever state it
		// finds.
		if(am_selected) {
			am_pm_button.setText(R.string.am);
		} else {
			am_pm_button.setText(R.string.pm);
		}

		hour_1_layout = (FrameLayout)findViewById(R.id.hour_1_layout);
		hour_1_text = (TextView)findViewById(R.id.hour_1);
		hour_2_layout = (FrameLayout)findViewById(R.id.hour_2_layout);
		hour_2_text = (TextView)findViewById(R.id.hour_2);
		minute_1_layout = (FrameLayout)findViewById(R.id.minute_1_layout);
		minute_1_text = (TextView)findViewById(R.id.minute_1);
		minute_2_layout = (FrameLayout)findViewById(R.id.minute_2_layout);
		minute_2_text = (TextView)findViewById(R.id.minute_2);

		Button button = (Button) findViewById(R.id.button_minus_1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addHour(-1);
			}
		});
		button = (Button) findViewById(R.id.button_plus_1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addHour(1);
			}
		});

		// Presets overwrite both minute digits at once, e.g. button_45 sets 4 and 5, and leave the
		// focus place unchanged.
		Button.OnClickListener minute_button_listener = new Button.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if(id == R.id.button_15) {
					setMinutes(1, 5);
				} else if(id == R.id.button_30) {
					setMinutes(3, 0);
				} else if(id == R.id.button_45) {
					setMinutes(4, 5);
				} else if(id == R.id.button_00) {
					setMinutes(0, 0);
				}
			}
		};
		button = (Button)findViewById(R.id.button_15);
		button.setOnClickListener(minute_button_listener);
		button = (Button)findViewById(R.id.button_30);
		button.setOnClickListener(minute_button_listener);
		button = (Button)findViewById(R.id.button_45);
		button.setOnClickListener(minute_button_listener);
		button = (Button)findViewById(R.id.button_00);
		button.setOnClickListener(minute_button_listener);

		Button.OnClickListener number_button_listener = new Button.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if(id == R.id.button_1) {
					addNumber(1);
				} else if(id == R.id.button_2) {
					addNumber(2);
				} else if(id == R.id.button_3) {
					addNumber(3);
				} else if(id == R.id.button_4) {
					addNumber(4);
				} else if(id == R.id.button_5) {
					addNumber(5);
				} else if(id == R.id.button_6) {
					addNumber(6);
				} else if(id == R.id.button_7) {
					addNumber(7);
				} else if(id == R.id.button_8) {
					addNumber(8);
				} else if(id == R.id.button_9) {
					addNumber(9);
				} else if(id == R.id.button_0) {
					addNumber(0);
				}
			}
		};

		button = (Button)findViewById(R.id.button_1);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_2);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_3);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_4);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_5);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_6);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_7);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_8);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_9);
		button.setOnClickListener(number_button_listener);
		button = (Button)findViewById(R.id.button_0);
		button.setOnClickListener(number_button_listener);

		// Typing starts at the hour tens place.
		focus = 1;
		updateFocus();
		updateTime();

		Button save_button = (Button)findViewById(R.id.save_button);
		save_button.setText(R.string.ok);

		save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveAndFinish();
			}
		});
	}

	/**
	 * Flips the flag and relabels the button; also called by addHour when a step crosses between
	 * 11 and 12.
	 */
	private void toggleAmPm() {
		am_selected = !am_selected;
		if(am_selected) {
			am_pm_button.setText(R.string.am);
		} else {
			am_pm_button.setText(R.string.pm);
		}
	}

	/**
	 * No range check here; the only callers pass 00, 15, 30 or 45.
	 */
	private void setMinutes(int min1, int min2) {
		minute_1 = min1;
		minute_2 = min2;
		updateTime();
	}

	/**
	 * Steps the hour by i (+1 or -1) with wrap-around, then rewrites both hour digits; minutes and
	 * focus are untouched.
	 */
	private void addHour(int i) {
		int max = 0;
		if(time_24_hour) {
			max = 23;
		} else {
			max = 12;
		}
		int hour = hour_1 * 10 + hour_2;
		// The flag flips before stepping when 11 goes to 12 or 12 goes to 11, while the 12-to-1
		// and 1-to-12 wraps keep it, as on a clock.
		if(!time_24_hour) {
			if(i==-1 && hour == 12) {
				toggleAmPm();
			} else if(i==1 && hour == 11) {
				toggleAmPm();
			}
		}
		hour += i;
		// 24-hour: 23 + 1 becomes 0 and 0 - 1 becomes 23. 12-hour: 12 + 1 becomes 1 and 1 - 1
		// becomes 12.
		if(hour > max) {
			if(time_24_hour) {
				hour = 0;
			} else {
				hour = 1;
			}
		} else if(hour < 0 && time_24_hour) {
			hour = max;
		} else if(hour < 1 && !time_24_hour) {
			hour = max;
		}

		// Splits through the decimal string, so 9 gives digits 0 and 9, and 11 gives 1 and 1.
		String hour_string = String.valueOf(hour).trim();
		if(hour_string.length() == 1) {
			hour_1 = 0;
			hour_2 = Integer.valueOf(hour_string);
		} else {
			hour_1 = Integer.parseInt(hour_string.substring(0, 1));
			hour_2 = Integer.parseInt(hour_string.substring(1, 2));
		}
		updateTime();
	}

	/**
	 * Writes digit i into the focused place and advances focus only if the digit is accepted
	 * there; a refused digit changes nothing.
	 */
	private void addNumber(int i) {
		// A digit layout that holds view focus overrides the stored index, so a place the user
		// moved to receives the digit.
		if(hour_1_layout.hasFocus()) {
			focus = 1;
		} else if(hour_2_layout.hasFocus()) {
			focus = 2;
		} else if(minute_1_layout.hasFocus()) {
			focus = 3;
		} else if(minute_2_layout.hasFocus()) {
			focus = 4;
		}
		// a digit too large for the first hour place moves on to the second one if it fits there
		if(focus == 1) {
			if((time_24_hour && i > 2) || (!time_24_hour && i > 1)) {
				if(time_24_hour) {
					// Example in 24-hour mode: with hour_1 = 1, typing 7 moves on and gives 17,
					// but with hour_1 = 2 it stays and is refused below, since 27 is no hour. In
					// 12-hour mode, 0 followed by 5 gives 05, while 1 followed by 5 is refused.
					if(!(hour_1 >= 2 && i >= 4)) {
						focus++;
					}
				} else {
					if((hour_1 == 0 && i != 0) || (hour_1 == 1 && i < 3)) {
						focus++;
					}
				}
			}
		}
		switch (focus) {
		case 1:
			if(time_24_hour) {
				if(i < 3) {
					hour_1 = i;
					focus++;
				}
			} else {
				if(i < 2) {
					hour_1 = i;
					focus++;
				}
			}
			// A new tens digit resets a ones digit that would make a bad hour. For example 19 then
			// 2 gives 20, 09 then 1 gives 10, and 10 then 0 gives 01.
			if(time_24_hour) {
				if(i == 2 && hour_2 > 3) {
					hour_2 = 0;
				}
			} else {
				if(i == 1 && hour_2 > 2) {
					hour_2 = 0;
				} else if(i == 0 && hour_2 == 0) {
					hour_2 = 1;
				}
			}
			break;
		// Same validity rule as the redirect above: with tens 2, 24-hour mode refuses 4..9. In
		// 12-hour mode, tens 0 refuses 0 and tens 1 refuses 3..9.
		case 2:
			if(time_24_hour) {
				if(!(hour_1 >= 2 && i >= 4)) {
					hour_2 = i;
					focus++;
				}
			} else {
				if((hour_1 == 0 && i != 0) || (hour_1 == 1 && i < 3)) {
					hour_2 = i;
					focus++;
				}
			}
			break;
		case 3:
			// Minute tens accepts only 0..5.
			if(i < 6) {
				minute_1 = i;
				focus++;
			}
			break;
		// Any digit fits the minute ones place.
		case 4:
			minute_2 = i;
			focus++;
			break;
		}
		// After the last place, input wraps back to the hour tens.
		if(focus > 4) {
			focus = 1;
		}
		updateTime();
		updateFocus();
	}

	/**
	 * Copies the four digit fields to their text views; every path that changes a digit calls it.
	 */
	private void updateTime() {
		hour_1_text.setText(String.valueOf(hour_1));
		hour_2_text.setText(String.valueOf(hour_2));
		minute_1_text.setText(String.valueOf(minute_1));
		minute_2_text.setText(String.valueOf(minute_2));
	}

	private void updateFocus() {
		if(focus == 1) {
			findViewById(R.id.hour_1).requestFocus();
		} else if(focus == 2) {
			findViewById(R.id.hour_2).requestFocus();
		} else if(focus == 3) {
			findViewById(R.id.minute_1).requestFocus();
		} else if(focus == 4) {
			findViewById(R.id.minute_2).requestFocus();
		}
	}

	/**
	 * Converts back to 24-hour: 12 AM becomes 0, 1..11 PM gets 12 added, 12 PM stays 12, and AM
	 * 1..11 is unchanged, e.g. 03 PM gives 15. Minute digits 4 and 5 give 45.
	 */
	@Override
	public void saveAndFinish() {
		Intent intent = new Intent();
		int hours = hour_1 * 10 + hour_2;
		if(!time_24_hour) {
			if(hours == 12 && am_selected) {
				hours = 0;
			} else if(hours < 12 && !am_selected) {
				hours += 12;
			}
		}
		int minutes = minute_1 * 10 + minute_2;
		intent.putExtra("hours", hours);
		intent.putExtra("minutes", minutes);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public String getActivityName() {
		return "TimeSelectionActivity";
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
	public int getInitialIconForActionButton(int button) {
		return 0;
	}

	@Override
	public boolean onMenuOptionSelected(int item_id) {
		return false;
	}

}

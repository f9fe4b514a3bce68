/*
 * Supplies the six-entry navigation spinner of the calendar actionbar: month, week, day,
 * appointment list, year and upgrade, at positions 0 to 5. The owning activity calls setTime()
 * with the range it shows; that fills the start and end calendars, caches whether the start falls
 * in today's year and day of year, and refreshes the spinner. getView() renders the collapsed
 * title in the active view's format, and getDropDownView() renders each entry with a date hint,
 * both from those cached fields. navigate() opens the picked view after storing the date to show
 * in Settings.
 */
package pelronor.bizcal.actionbar.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.DayActivity;
import pelronor.bizcal.MenuActions;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.WeekActivity;
import pelronor.bizcal.YearActivity;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.useractivation.UserActivation;

public class CalendarNavigationAdapter extends BaseAdapter implements NavigationListener{
    private final LayoutInflater mInflater;
	// the unmodified start time passed to setTime(), used for the year range in the year view
	private long originalTimeForYearView;
	/**
	 * Position of the entry this activity shows; it greys that entry, skips navigating to it and
	 * stands in when position 5 is rendered as the title.
	 */
	private int activeView;
	Resources.Theme rtheme;
	TypedValue styleID;

	/**
	 * Labels by position, filled in the constructor; the array length fixes getCount() at six.
	 */
	String[]  entries = new String[]{"","","","","",""};
	Settings settings;
	
	int negative_padding_top;

	/**
	 * Start and end of the shown range, overwritten by setTime(); the same instances are reused
	 * across calls.
	 */
	final Calendar startCal = Calendar.getInstance();
	final Calendar endCal = Calendar.getInstance();

	StringBuilder mStringBuilder;

	/**
	 * Writes into mStringBuilder and is passed to formatDateRange() in buildWeekText().
	 */
	Formatter mFormatter;

	private ThemeActivity activity;
	int disabledTextColor;
	int bgColor;
	/**
	 * Both flags compare against the clock at the last setTime() call, not at render time.
	 */
	private boolean sameYearAsToday = false;
	private boolean sameDayOfYearAsToday = false;
	int spinner;

	public CalendarNavigationAdapter(ThemeActivity activity, final int activeView) {
		super();
		this.activity = activity;
		this.activeView = activeView;
		settings = Settings.getInstance(activity);
		
		mStringBuilder = new StringBuilder(30);
		mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// these are the fixed names in the spinner
		entries[2] = activity.getResources().getString(R.string.menu_day_view);
		entries[1] = activity.getResources().getString(R.string.menu_week_view);
		entries[0] = activity.getResources().getString(R.string.menu_month_view);
		entries[3] = activity.getResources().getString(R.string.menu_appointmentList);
		entries[4] = activity.getResources().getString(R.string.menu_year_view);
		entries[5] = activity.getResources().getString(R.string.menu_bc_pro);
		
		rtheme = activity.getTheme();
		styleID = new TypedValue();
		// Each theme attribute is copied only if it resolves, so an unresolved one leaves its
		// field at 0.
		if (rtheme.resolveAttribute(R.attr.color_highlight_on_bg, styleID, true)) {
			disabledTextColor = styleID.data;
		}
		if (rtheme.resolveAttribute(R.attr.color_background_dim, styleID, true)) {
			bgColor = styleID.data;
		}
		if (rtheme.resolveAttribute(R.attr.icon_spinner, styleID, true)) {
			// Takes resourceId rather than data, unlike the two colours above.
			spinner = styleID.resourceId;
		}

		// 2dp, used as negative top padding of the detail text in landscape
		negative_padding_top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()));
	}

	@Override
	public int getCount() {
		return entries.length;
	}

	@Override
	public Object getItem(int position) {
		return entries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This is the view that is shown in the actionbar

		LinearLayout rowview = (LinearLayout) mInflater.inflate(R.layout.actionbar_navigation_spinner, parent, false);
		TextView button_view = (TextView) rowview.findViewById(R.id.button_view);
		TextView detail = (TextView) rowview.findViewById(R.id.detail);

		// position picks the format of the title; date values come from startCal and endCal as set
		// by setTime().
		switch(position) {
		case 0:	// month view
			applyString(button_view, buildMonthYearDate(startCal.getTimeInMillis()));
			break;
		case 1: // week
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&  !settings.isHighResolutionTablet()) {
				detail.setPadding(0, -negative_padding_top, 0, 0);
			}
			
			// have to set length of string builder to 0 otherwise it will continue off here for every iteration
			mStringBuilder.setLength(0);
			applyString(button_view, buildWeekText());
			
			
			if (settings.getWeekShowWeekNumbers()) {
				detail.setVisibility(View.VISIBLE);
				
				// Week numbers come from the first instant and from one second before the end, so
				// a range ending exactly at midnight after seven days stays inside its week:
				// Monday 00:00 to the next Monday 00:00 checks Sunday 23:59:59 and shows a single
				// number.
				Calendar cals = Calendar.getInstance();
				cals.setTimeInMillis(startCal.getTimeInMillis());
				int weekNumberStart = CalendarUtils.getWeekNumber(cals, settings.getWeekStartDay());
				cals.setTimeInMillis(endCal.getTimeInMillis() - 1000);
				int weekNumberEnd = CalendarUtils.getWeekNumber(cals, settings.getWeekStartDay());
				
				String date = "(" + activity.getString(R.string.week_of_year) + " " + weekNumberStart;
				// A range spanning two weeks shows both numbers, such as week 12 and week 13
				// giving "12 - 13".
				if (weekNumberStart != weekNumberEnd) {
					date += " - " + weekNumberEnd;
				}
				applyString(detail, date + ") ");
			} else {
				detail.setVisibility(View.GONE);
			}
			
			break;
		case 2: // day
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !settings.isHighResolutionTablet()) {
				detail.setPadding(0, -negative_padding_top, 0, 0);
			}
			String text = buildDetailDayText();

			detail.setText(text);
			// With empty text (start in another year, or more than 14 days from today) the detail
			// keeps the visibility from the layout.
			if (text.length() > 0) {
				detail.setVisibility(View.VISIBLE);
			}
			
			int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
			// The year is added to the title only when the start lies outside the current year.
			if (!sameYearAsToday) {
				flags |= DateUtils.FORMAT_SHOW_YEAR;
			}
			applyString(button_view, DateUtils.formatDateTime(activity, startCal.getTimeInMillis(), flags));
			break;
		case 3: // appointment list
			applyString(button_view, entries[position]);
			break;
		case 4: // year view
			
			applyString(button_view, buildYearText());
			break;
		case 5: // app center
			// The upgrade entry never becomes the title; the active view's title is rendered in
			// its place.
			return getView(activeView, convertView, parent);
		}
		
		// The spinner icon is shown explicitly on SDKs without the actionbar.
		if (!GeneralActionbar.hasSDKVersionforActionbar()) {
			rowview.findViewById(R.id.spinner_icon).setVisibility(View.VISIBLE);
		}

		return rowview;
	}

	private void applyString(TextView button_view, String text) {
		button_view.setText(text);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowview;

		rowview = mInflater.inflate(R.layout.actionbar_navigation_item, parent, false);
		TextView button_view = (TextView) rowview.findViewById(R.id.button_view);
		// Read once here and used by the upgrade entry at position 5.
		boolean showSaleInApp = UserActivation.isSaleActive(activity);

		button_view.setText(entries[position]);
		TextView detail = (TextView) rowview.findViewById(R.id.button_date);
		// mark the current activity to be disabled
		if (position == activeView) {
			detail.setTextColor(disabledTextColor);
			button_view.setTextColor(disabledTextColor);
		}

		StringBuilder sb = null;

		switch(position) {
		case 0:	// month view
			detail.setText(buildMonthYearDate(startCal.getTimeInMillis()));
			break;
		case 1: // week
			detail.setText(buildWeekText());
			break;
		case 2: // day
			if(activeView == 0) {
				// coming from the month view
				detail.setText(""+buildSimpleDate(startCal.getTimeInMillis()));
			} else {
				sb = new StringBuilder();
				// Only when the start is today does the hint open with the today label and a dash
				// before the date.
				if (sameDayOfYearAsToday && sameYearAsToday) {
					sb.append(buildDetailDayText());
					sb.append(" - ");
				}
				sb.append(buildSimpleDate(startCal.getTimeInMillis()));

				detail.setText(sb.toString());

			}
			break;
		case 3: // appointment list
			// give info about today
			sb = new StringBuilder();
			sb.append(activity.getResources().getString(R.string.today));
			sb.append(" - ");
			sb.append(buildSimpleDate(Calendar.getInstance().getTimeInMillis()));

			detail.setText(sb.toString());
			break;
		case 4: // year view
			detail.setText(buildYearText());
			break;
		case 5:
			View divider = rowview.findViewById(R.id.divider);
			divider.setVisibility(View.VISIBLE);
			// During a sale the upgrade entry shows the sale text, with label and detail both
			// gold.
			if (showSaleInApp) {
				sb = new StringBuilder();
				sb.append(activity.getString(R.string.menu_upgrade_sale));
				detail.setText(sb.toString());
				button_view.setTextColor(activity.getResources().getColor(R.color.fullversion_banner_gold));
				detail.setTextColor(activity.getResources().getColor(R.color.fullversion_banner_gold));
			} else {
				detail.setText(
						activity.getString(R.string.menu_upgrade));
			}
		}

		return rowview;
	}

	private String buildMonthYearDate(long start) {

		// With equal start and end and NO_MONTH_DAY, the range renders as month and year only.
		int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateRange(activity, start, start, flags).toString();
	}

	private String buildSimpleDate(long start) {
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        
        // show year if year is different than now
        if (!sameYearAsToday) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        } else {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }

		String s_date = DateUtils.formatDateTime(activity, start, flags);

		return s_date;
	}

	private String buildDetailDayText() {
	    String dayStr = "";

        // in case you are in another year, you will not see passed and future day infos
        if (sameYearAsToday) {
            Calendar today = Calendar.getInstance();
            int startDay = startCal.get(Calendar.DAY_OF_YEAR);
            int todaysDay = today.get(Calendar.DAY_OF_YEAR);
            // sign is the day-of-year difference, positive for future days: start day 45 with
            // today 40 gives 5, formatted with the future plural for 5 days.
            int sign = startDay - todaysDay;

            if (sign == 0) {
                dayStr = activity.getResources().getString(R.string.today);
            } else {
                boolean signPlus = false;
                if (sign > 0) {
                    signPlus = true;
                }
                sign = Math.abs(sign);
                // Beyond 14 days in either direction the text stays empty.
                if (sign <= 14) {
                    if (signPlus) {
                        dayStr = activity.getResources().getQuantityString(R.plurals.time_span_future, sign, sign);
                    } else {
                        dayStr = activity.getResources().getQuantityString(R.plurals.time_span_past, sign, sign);
                    }
                }
            }
        }
		
		return dayStr;
	}


	private String buildWeekText() {

		// In the week view the start of the selected day is kept; other views shift it by the week
		// start setting.
		long start = getStartTimeForWeek(activeView == 1);
		// An end of exactly 0 counts as unset and becomes the start plus the configured number of
		// week view days; the result stays in endCal for later calls.
		if (endCal.getTimeInMillis() == 0) {
			endCal.setTimeInMillis(start);
			endCal.add(Calendar.DAY_OF_YEAR, settings.getWeekViewStartUpDays());
		}


		mStringBuilder.setLength(0);

		// Month and day are abbreviated and the year is left out.
		int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

		return DateUtils.formatDateRange(activity, mFormatter, start, endCal.getTimeInMillis(), flags, null).toString();
	}

	@SuppressLint("NewApi")
	public String buildYearText() {

		int monthsCount = settings.getYearViewNumberMonths();
		// -1 defers the month count to Settings.getSuitableMonthNumberForYearView().
		if (monthsCount == -1) {
			monthsCount = settings.getSuitableMonthNumberForYearView();
		}
		long start = 0;
		// Outside the year activity the range start is derived from startCal through
		// CalendarUtils; inside it, the unadjusted time saved by setTime() is used.
		if (!activity.getClass().getSimpleName().equals("YearActivity")) {
			start = CalendarUtils.getDateForYearView(startCal.getTimeInMillis(), settings.getYearViewOnlyShowUpcomingMonths(), monthsCount, false);
		} else {
			start = originalTimeForYearView;
		}

		Calendar cal = Calendar.getInstance();
		// Subtracting 1 ms before adding monthsCount months yields the last instant of the range:
		// a start on the first of January plus 12 months ends on 31 December of that same year, so
		// one year is shown.
		cal.setTimeInMillis(start-1);

		cal.add(Calendar.MONTH, monthsCount);
		String date = getYearString(startCal.get(Calendar.YEAR));
		// A range ending in a later year than startCal shows both years joined by a slash.
		if (startCal.get(Calendar.YEAR) != cal.get(Calendar.YEAR))
			date += " / " + getYearString(cal.get(Calendar.YEAR));

		return date;
	}
	
	public String getYearString(int year) {
		return String.format(activity.getString(R.string.formatted_year), year);
	}

	/**
	 * sets the time to show in the title
	 * @param start
	 * @param endTime
	 */
	public void setTime(long start, long endTime) {
		// Saved before the year-view adjustment below, so buildYearText() in the year activity can
		// still use it.
		originalTimeForYearView = start;
		
		
		if (activeView == 4) {
			// In the year view the start passes through CalendarUtils before it is stored.
			start = CalendarUtils.getCurrentMonthIfInStartOfCurrentYear(start);
		}
		
		startCal.setTimeInMillis(start);
		endCal.setTimeInMillis(endTime);
		
        Calendar today = Calendar.getInstance();
        int startYear = startCal.get(Calendar.YEAR);
        int startDay = startCal.get(Calendar.DAY_OF_YEAR);
        
        sameYearAsToday = false;
        if (today.get(Calendar.YEAR) == startYear) {
            sameYearAsToday = true;
        }
        sameDayOfYearAsToday = false;
        // The day-of-year match alone says nothing about the year; getDropDownView() pairs it with
        // sameYearAsToday.
        if (today.get(Calendar.DAY_OF_YEAR) == startDay) {
            sameDayOfYearAsToday = true;
        }
        
		// Makes the spinner rebuild its title and entries from the new times.
		this.notifyDataSetChanged();
	}

	private long getStartTimeForWeek(boolean alwaysStartOnWeekStart) {

		// Settings 1 to 3 move toward the configured week start day, 4 to 6 go back 1 to 3 days, 7
		// goes forward one day, and any other value leaves the start of the day unchanged.
		int startUpSetting = settings.getWeekViewStartsAt();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(CalendarUtils.getStartOfDay(startCal.getTimeInMillis()));

		// true keeps the start of the selected day unchanged
		if (!alwaysStartOnWeekStart) {
			if (startUpSetting == 1 || startUpSetting == 2 || startUpSetting == 3) {
				int weekstart = settings.getWeekStartDay();
				int otherDay = cal.get(Calendar.DAY_OF_WEEK);
				if (weekstart != otherDay) {
					// diff counts the days back to the week start: with Monday as week start, a
					// Wednesday gives 2, while a Sunday gives -1, which wraps to 6.
					int diff = otherDay-weekstart;
					if (diff < 0) {
						diff += 7;
					}
					// && binds tighter than ||, so setting 3 always, and setting 2 only on a
					// Saturday or Sunday, moves to the next week start instead: a Sunday's 6
					// becomes -1, one day forward to Monday.
					if (startUpSetting == 3
							|| startUpSetting == 2
							&& (otherDay == Calendar.SATURDAY
							|| otherDay == Calendar.SUNDAY)) {
						diff -= 7;
					}
					cal.add(Calendar.DAY_OF_YEAR, -diff);
				}

			} else if (startUpSetting == 4) {
				cal.add(Calendar.DAY_OF_YEAR, -1);
			} else if (startUpSetting == 5) {
				cal.add(Calendar.DAY_OF_YEAR, -2);
			} else if (startUpSetting == 6) {
				cal.add(Calendar.DAY_OF_YEAR, -3);
			} else if (startUpSetting == 7) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return cal.getTimeInMillis();
	}


	@Override
	public boolean navigate(int position) {
		boolean currentActivityIsAppointmentViewActivity = activity.getActivityName() == "AppointmentViewActivity" ? true : false;
		// Picking the entry already shown returns true without navigating, except in the
		// appointment view activity.
		if (position == activeView  && !currentActivityIsAppointmentViewActivity) {
			return true;
		}
		
		Intent intent;
		Settings.NAVIGATION_SPINNER_SELECTED = true;

		long dateToShow = -1;
		
		switch(position) {
		case 0: // month view
			dateToShow = startCal.getTimeInMillis();
			settings.setDateToShow(dateToShow);
			
			MenuActions.startMonthActivity(activity, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			return true;
			
		case 1: // week
			intent = new Intent(activity, WeekActivity.class);
			// The intent carries the start of the selected day, while Settings gets the start
			// shifted by the week start setting.
			dateToShow = getStartTimeForWeek(true);
			intent.putExtra("startTime", dateToShow);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			settings.setDateToShow(getStartTimeForWeek(false));
			
			activity.startActivity(intent);
		    return true;
		case 2: // day view
			long start = startCal.getTimeInMillis();
			intent = new Intent(activity, DayActivity.class);
			intent.putExtra("dayStartTime", start);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			settings.setDateToShow(start);
			activity.startActivity(intent);
			return true;
		case 3: // appointment list
			dateToShow = startCal.getTimeInMillis();
			settings.setDateToShow(dateToShow);
			MenuActions.startAppointmentListActivity(activity, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, null);
			return true;
		case 4: // year view:
			dateToShow = startCal.getTimeInMillis();
			settings.setDateToShow(dateToShow);

			intent = new Intent(activity, YearActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
			return true;
		case 5: // upgrade
			dateToShow = startCal.getTimeInMillis();
			settings.setDateToShow(dateToShow);
			
			if (UserActivation.isSaleActive(activity)) {
				MenuActions.showSalesMessage(activity);
			} else {
				MenuActions.showUpgradeMessageOld(activity);
			}
			
			// Upgrade is not a destination, so after the message the spinner goes back to the
			// active entry.
			activity.getActionBar().setSelectedNavigationItem(activeView);
			return true;
		}
		// Positions outside 0 to 5 return false, so the default action runs.
		return false;
	}
	
}

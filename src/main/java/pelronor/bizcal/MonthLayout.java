package pelronor.bizcal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Month grid of 42 MonthDay cells, six rows of seven, filled with dates and calendar entries for
 * the chosen month. It also tracks the selected cell and the day-details popup.
 */
public class MonthLayout extends LinearLayout {
   private Calendar tmp_cal1 = Calendar.getInstance();
   private Calendar tmp_cal2 = Calendar.getInstance();
   private MonthActivity parent;
   private View view;

   private Calendar cal;
   
   // info for the specific month
   private int year, month;
   private Settings settings;
   private ArrayList dayViews = new ArrayList();
   private DayDetailsPopup popup = null;

   private CalendarEntries entries;
   private long timeStart, timeEnd;
   
   /**
    * One row per grid cell and ten all-day slots per cell. A slot holds the event id of the
    * all-day entry drawn there, and 0 means free.
    */
   private long[][] allDaySpaces;
   
   private int actualDayOfYear;
   private int actualYear;

   private int all_day_lines;
   private int layoutStartY;

   private MonthDay selectedMonthDay;
   private MonthDay lastSelectedMonthDay;
   private boolean popupToShow;
   private boolean wantsToOpenPopup = false;
   
   private Hashtable titleToDraw;

   public MonthLayout(MonthActivity parent) {
      super(parent.getApplicationContext());

      this.parent = parent;

      settings = Settings.getInstance(parent);

      LayoutInflater inflater = (LayoutInflater) (parent)
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with this layout as the root and then added as a child, so findViewById below
      // searches it.
      view = inflater.inflate(R.layout.month_layout, null, true);
      addView(view);

      // Placeholder so the first makePopup call has a non-null previous selection to compare
      // against.
      selectedMonthDay = new MonthDay(parent);

      // add all 42 views:
      dayViews.add((MonthDay) findViewById(R.id.monthDay1));
      dayViews.add((MonthDay) findViewById(R.id.monthDay2));
      dayViews.add((MonthDay) findViewById(R.id.monthDay3));
      dayViews.add((MonthDay) findViewById(R.id.monthDay4));
      dayViews.add((MonthDay) findViewById(R.id.monthDay5));
      dayViews.add((MonthDay) findViewById(R.id.monthDay6));
      dayViews.add((MonthDay) findViewById(R.id.monthDay7));
      dayViews.add((MonthDay) findViewById(R.id.monthDay8));
      dayViews.add((MonthDay) findViewById(R.id.monthDay9));
      dayViews.add((MonthDay) findViewById(R.id.monthDay10));
      dayViews.add((MonthDay) findViewById(R.id.monthDay11));
      dayViews.add((MonthDay) findViewById(R.id.monthDay12));
      dayViews.add((MonthDay) findViewById(R.id.monthDay13));
      dayViews.add((MonthDay) findViewById(R.id.monthDay14));
      dayViews.add((MonthDay) findViewById(R.id.monthDay15));
      dayViews.add((MonthDay) findViewById(R.id.monthDay16));
      dayViews.add((MonthDay) findViewById(R.id.monthDay17));
      dayViews.add((MonthDay) findViewById(R.id.monthDay18));
      dayViews.add((MonthDay) findViewById(R.id.monthDay19));
      dayViews.add((MonthDay) findViewById(R.id.monthDay20));
      dayViews.add((MonthDay) findViewById(R.id.monthDay21));
      dayViews.add((MonthDay) findViewById(R.id.monthDay22));
      dayViews.add((MonthDay) findViewById(R.id.monthDay23));
      dayViews.add((MonthDay) findViewById(R.id.monthDay24));
      dayViews.add((MonthDay) findViewById(R.id.monthDay25));
      dayViews.add((MonthDay) findViewById(R.id.monthDay26));
      dayViews.add((MonthDay) findViewById(R.id.monthDay27));
      dayViews.add((MonthDay) findViewById(R.id.monthDay28));
      dayViews.add((MonthDay) findViewById(R.id.monthDay29));
      dayViews.add((MonthDay) findViewById(R.id.monthDay30));
      dayViews.add((MonthDay) findViewById(R.id.monthDay31));
      dayViews.add((MonthDay) findViewById(R.id.monthDay32));
      dayViews.add((MonthDay) findViewById(R.id.monthDay33));
      dayViews.add((MonthDay) findViewById(R.id.monthDay34));
      dayViews.add((MonthDay) findViewById(R.id.monthDay35));
      dayViews.add((MonthDay) findViewById(R.id.monthDay36));
      dayViews.add((MonthDay) findViewById(R.id.monthDay37));
      dayViews.add((MonthDay) findViewById(R.id.monthDay38));
      dayViews.add((MonthDay) findViewById(R.id.monthDay39));
      dayViews.add((MonthDay) findViewById(R.id.monthDay40));
      dayViews.add((MonthDay) findViewById(R.id.monthDay41));
      dayViews.add((MonthDay) findViewById(R.id.monthDay42));
   }

   /**
    * Get origin
    */
   @Override
   protected void onLayout(boolean changed, int left, int top, int right,
         int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      int[] my_loc = new int[2];
      this.getLocationOnScreen(my_loc);

      // Screen Y of this layout, passed to the popup as its anchor offset.
      layoutStartY = my_loc[1];
   }

   /**
    * Go through all cells and assign it proper date and data.
    */
   private void setDaysAndData() {
      all_day_lines = settings.getMonthViewAllDayLines();
      int day_of_week;
      cal = Calendar.getInstance();
      actualYear = cal.get(Calendar.YEAR);
      actualDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

      // change the counterview to a date when day of month is 1
      cal.set(year, month, 1, 0, 0);

      // calculate number of days back based on Start Day of the Week option
      if ((day_of_week = (cal.get(Calendar.DAY_OF_WEEK) - parent.getStartDay())) <= 0)
         day_of_week += 7;

      // we do cal.add() because it will take care of month and even year
      // change:
      cal.add(Calendar.DAY_OF_YEAR, -day_of_week);
      // set(year, month, 1, 0, 0) leaves seconds and milliseconds from the current time, so they
      // are cleared here to make timeStart an exact midnight.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      timeStart = cal.getTimeInMillis();

      // The entry query covers exactly the 42 days shown.
      cal.add(Calendar.DAY_OF_YEAR, 42);
      timeEnd = cal.getTimeInMillis();

      entries = new CalendarEntries(timeStart, timeEnd,
            parent.getApplicationContext());

      long cur_date = timeStart;
      cal.setTimeInMillis(cur_date);

      // Rebuilt on every refresh so slot ids from a previous month never carry over.
      allDaySpaces = new long[42][10];

      titleToDraw = new Hashtable();
      popupToShow = false;
      // At least two all-day lines are reserved, before the settings limit below.
      int max = 2;
      int daysPasses = 0;
      for (Iterator iter = dayViews.iterator(); iter.hasNext();) {
         MonthDay monthDay = (MonthDay) iter.next();
         monthDay.setDate(cal.get(Calendar.DAY_OF_MONTH),
               cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
         
         ArrayList dayEntries = CalendarEntries.addSlotNumbersAndSortEntries(entries.getDayEntries(
               cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
               cal.get(Calendar.DAY_OF_MONTH)), cal.getTimeInMillis());
         for(Iterator it=dayEntries.iterator(); it.hasNext();) {
            Entry entry = (Entry) it.next();
            int drawDays;
            // A multi-day entry is placed only on the first cell that sees it. Later cells find it
            // already marked through their prefilled allDaySpaces row.
            if(entry.isAllDay(cal.getTimeInMillis()) && entry.getAllDayDrawDays() == 0) {
               //put it in a slot where it will fit:
               drawDays = getAllDayCount(entry, cal.getTimeInMillis());
               if(drawDays>42)
                  drawDays = 42;
               int i;
               // Take the first free slot in this cell. The entry keeps the same slot index in
               // each following cell it spans.
               for(i=0;i<10;i++) {
                  if(allDaySpaces[daysPasses][i]==0) {
                     for(int j=0; j<drawDays;j++) {
                        if((daysPasses+j) < 42) //so that there is no Exception 
                           allDaySpaces[daysPasses+j][i] = Long.parseLong(entry.getEventId());
                     }
                     entry.setAllDayDrawDays(drawDays);
                     break;//we've found free slot, we can continue
                  }
               }
               // number of lines used so far:
               i++;
               if(i>max)
                  max = i;
            }
         }
         // The last argument is true only for the first cell of the grid.
         monthDay.setCalendarData(dayEntries,  this, allDaySpaces[daysPasses], parent.getMode(), (cal.getTimeInMillis() == timeStart));
         // check if we should hide Saturday and Sunday:
         if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !settings.getMonthShowSaturday())
               || (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !settings
                     .getMonthShowSunday()))
            monthDay.setVisibility(GONE);
         else
            monthDay.setVisibility(VISIBLE);

         // Incremented only after setCalendarData, so allDaySpaces[daysPasses] above refers to the
         // current cell.
         daysPasses++;
         // highlight the days of last/next month:
         if (cal.get(Calendar.MONTH) != month) {
            monthDay.setDayColor(Color.GRAY);
            monthDay.setLastOrNextMonth(true);
         } else {
            // if the view is reused (e.g. after clicking to next month)
            // sometimes
            // the color was not changed:
            monthDay.setDefaultDayColor();
            monthDay.setLastOrNextMonth(false);
         }

         // today's day in different color:
         if (cal.get(Calendar.DAY_OF_YEAR) == actualDayOfYear
               && cal.get(Calendar.YEAR) == actualYear) {
            monthDay.setDayColor(Color.parseColor("#007FFF"));
            monthDay.setToday(true);
         } else
            monthDay.setToday(false);

         cal.add(Calendar.DAY_OF_YEAR, 1);

         // if this day is last day of DST change (it has 25 hours),
         // then the next day will have 23 and we will have a problem.
         // To fix it, add 1 more day (it is ok for first day of change
         // - 24 and 22) and reset hour to 0:
         if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
         } else if (cal.get(Calendar.HOUR_OF_DAY) == 1) // DST shifted the other way
            cal.set(Calendar.HOUR_OF_DAY, 0);
      }
      
      max = Math.min(max, all_day_lines);//MAY TRIM THE DATA TO DRAW
      for (Iterator iter = dayViews.iterator(); iter.hasNext();) {
         MonthDay monthDay = (MonthDay) iter.next();
         // Every cell gets the same count so all-day rows line up across the grid.
         monthDay.setActualAllDayLines(max);
      }
   }

   /*
    * Returns the number of days the all-day entry spans from the given day
   */
  private int getAllDayCount(Entry entry, long firstDay) {
     // Number of calendar days from firstDay to the entry's end. Dec 30 (day 364 of 365) to Jan 2
     // (day 2) gives 365 - 364 + 2 = 3. Mar 1 to Mar 3 gives 2.
     long end;
     if (entry.getAllDayFlag())
        end = entry.getEnd();
     else
        end = (Long) entry.getAllDayBeginEnd().get(1);

     // Shared instance calendars; their contents are overwritten on each call.
     tmp_cal1.setTimeInMillis(firstDay);
     tmp_cal2.setTimeInMillis(end);

     // if it ends on next year:
     long realEnd;
     if (tmp_cal2.get(Calendar.YEAR) != tmp_cal1.get(Calendar.YEAR))
        realEnd = tmp_cal1.getActualMaximum(Calendar.DAY_OF_YEAR)
              - tmp_cal1.get(Calendar.DAY_OF_YEAR)
              + tmp_cal2.get(Calendar.DAY_OF_YEAR);
     else
        realEnd = tmp_cal2.get(Calendar.DAY_OF_YEAR)
              - tmp_cal1.get(Calendar.DAY_OF_YEAR);

     return (int) realEnd;
  }

   /*
    * PUBLIC METHODS:
    */

   /**
    * Refresh all data (can be used after preferences are changed)
    */
   public void refreshData() {
      setDaysAndData(); // will reset data on cell
      this.invalidate();
   }

   /**
    * Set Month and Year that is to be displayed.
    * 
    * @param new_month
    *           new month
    * @param new_year
    *           new year
    */
   public void setMonthYear(int new_month, int new_year) {
      // Only -1 and 12 roll over into the neighbouring year: -1 with year Y becomes December of Y
      // - 1. Other values are stored as given.
      month = new_month;
      year = new_year;

      if (month == -1) {
         month = Calendar.DECEMBER;
         year--;
      }

      if (month == Calendar.JANUARY + 12) {
         month = Calendar.JANUARY;
         year++;
      }

      setDaysAndData();
      // The parent receives the normalized month and year.
      parent.updateMonthYear(month, year);
   }

   public int getMonth() {
      return month;
   }

   public int getYear() {
      return year;
   }

   /**
    * Create Day Details popup window for the given day
    * 
    * @param monthDay
    */
   public void makePopup(MonthDay monthDay) {
      if (lastSelectedMonthDay != null)
         lastSelectedMonthDay.setSelected(false);

      lastSelectedMonthDay = selectedMonthDay;// saving the info about the last selected day
      selectedMonthDay = monthDay;

      // first of all, check if it is same day that pupup is showing for (if so, close it!)
      if (lastSelectedMonthDay == selectedMonthDay
            && popup != null) {
         closePopup();
         clearSelectedDay();
         return;
      }

      closePopup(); // we close popup if will open new one
      // the popup is shown later by showPopup()

      popup = new DayDetailsPopup(parent, selectedMonthDay);

      wantsToOpenPopup = true;

   }

   public void resume() {
      //just to make sure all is closed/unselected:
      closePopup();
      clearSelectedDay();
   }

   /**
    * Close the popup window
    */
   public void closePopup() {
      if (popup != null) {
         popup.dismiss();
         popup = null;
      }
      // Cleared even when no popup was open.
      wantsToOpenPopup = false;
   }

   /*
    * Clear the selected day, so that it is not colored
    */
   public void clearSelectedDay() {
      if (lastSelectedMonthDay != null)
         lastSelectedMonthDay.setSelected(false);
      if (selectedMonthDay != null)
         selectedMonthDay.setSelected(false);
   }

   /*
    * Returns if the popup should be shown
    */
   public boolean getPopupToShow() {
      return popupToShow;
   }

   /*
    * Show Popup
    */
   public void showPopup() {
      // Set here and reset only by setDaysAndData.
      popupToShow = true;
      // A day without entries gets a selection highlight but no popup.
      if (selectedMonthDay.getCalendarData().size() > 0 && popup != null)
         popup.show(this, layoutStartY);

      if (lastSelectedMonthDay != null)
         lastSelectedMonthDay.setSelected(false);
      if (selectedMonthDay != null)
         selectedMonthDay.setSelected(true);
      wantsToOpenPopup = false;
   }

   /*
    * Returns if popup wants to show
    */
   public boolean getWantsToOpenPopup() {
      return wantsToOpenPopup;
   }

   /**
    * Leave view (e.g.to another): - close popup - unselect last selected cell
    */
   public void leaveView() {
      closePopup();
      if (lastSelectedMonthDay != null)
         lastSelectedMonthDay.setSelected(false);
      if (selectedMonthDay != null)
         selectedMonthDay.setSelected(false);
   }

   public MonthDay getSeletedMonthDay() {
      return selectedMonthDay;
   }

   public MonthDay getMonthDay(int i) {
      // Index 0..41, row by row from the first grid cell.
      return (MonthDay) dayViews.get(i);
   }

   public void markDay(int day, boolean marked) {
      // An index outside 0..41 is ignored.
      try {
         ((MonthDay) dayViews.get(day)).setMarked(marked);
      } catch (Exception e) {
      }
   }

   public MonthActivity getParentActivity() {
      return parent;
   }
   
   public Hashtable<Long, String> getTitleToDraw() {
      return titleToDraw;
   }
}

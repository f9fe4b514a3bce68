/*
 * Fills reminder list items from an alerts cursor, building a time range string, the title, the
 * location and a colour strip for each row. The colour comes from the user's saved calendar
 * colour, or else from the provider colour, and an event's own colour overrides either. Maps,
 * navigation and email buttons appear only when ReminderReceiver reports they apply. Each button
 * sends a PendingIntent that ReminderReceiver builds.
 */
package pelronor.bizcal.alerts;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import pelronor.bizcal.Birthday;
import pelronor.bizcal.CalendarClass;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

public class ReminderAdapter extends ResourceCursorAdapter {
	
	/**
	 * Loaded once in the constructor, so colour changes saved later are not seen by this adapter.
	 * Values are cast to Integer when read.
	 */
	private Map<String, ?> calendarColors;
	
	public ReminderAdapter(Context context) {
		// Starts without a cursor, so rows appear only once one is supplied to the adapter.
		super(context, R.layout.reminder_listitem, null);
		calendarColors = context.getSharedPreferences("calColors", Context.MODE_PRIVATE).getAll();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		TextView time = (TextView)view.findViewById(R.id.entryTime);
		
		// Read the event details from the cursor
		final String eventId = cursor.getString(cursor.getColumnIndex(CalendarContract.CalendarAlerts.EVENT_ID));
		// Columns are read by fixed position, so the supplying query's projection must keep begin
		// at 1, end at 2, title at 3, location at 4, all-day at 5, calendar colour at 7, calendar
		// id at 12 and event colour at 13.
		long start = cursor.getLong(1);
		long end = cursor.getLong(2);
		boolean allDay = cursor.getInt(5) != 0;
        String title = cursor.getString(3);
        String location = cursor.getString(4);
        final String calendarID = cursor.getString(12);
        int calendarColor;
        // A user-chosen colour for the calendar wins over the provider's colour. The provider's
        // colour is darkened only on API 16 and above.
        if(calendarColors.containsKey(calendarID)){
        	calendarColor = (Integer)calendarColors.get(calendarID);
        }else{
        	calendarColor = cursor.getInt(7);
        	if(Build.VERSION.SDK_INT >= 16) calendarColor = CalendarClass.darkenColor(calendarColor);
        }
        if(Build.VERSION.SDK_INT >= 16){
            int indevidualColor = 0;
            // A failed read leaves 0, and 0 means the event has no colour of its own, so the
            // calendar colour is kept.
            try{
                indevidualColor = cursor.getInt(13);
            }catch(Exception e){}
            if(indevidualColor != 0) calendarColor = CalendarClass.repairIndividualColor(indevidualColor);
        }
        
        String timeString = "";

        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        
        if(allDay){
        	// All-day events are stored at UTC midnight, and subtracting the local offset moves
        	// them to local midnight so the day checks below match. Example: at UTC+2 the offset
        	// is 7,200,000 ms, so 00:00 UTC becomes 22:00 UTC, which is 00:00 local time.
        	start -= Calendar.getInstance().getTimeZone().getOffset(start);
        	end -= Calendar.getInstance().getTimeZone().getOffset(end);
        }

        // Same-day events get a date prefix unless they fall today. After that comes either a
        // start-end time such as 14:30-15:00 in 24-hour form, or the lower-cased all-day label.
        if(CalendarUtils.isSameDay(start, end)){
	        if(!CalendarUtils.isSameDay(start, System.currentTimeMillis())) timeString += CalendarUtils.getDateAsString(start, 1, context) + ", ";
	        
	        if(!allDay){
	    		Time time2 = new Time();
	    		
	    		time2.set(start);
	    		if(is24HourFormat) timeString += time2.format("%H:%M");
				else timeString += time2.format("%I:%M%P");
	    		timeString += "-";
	    		time2.set(end);
	    		if(is24HourFormat) timeString += time2.format("%H:%M");
				else timeString += time2.format("%I:%M%P");
	
	    		
	        }else timeString += context.getString(R.string.alldayCheckBox).toLowerCase();
        }else{
        	if(allDay){
        		// All-day spans shorter than 26 hours (93,600,000 ms) show as a single day, with
        		// no date when that day is today.
        		if(end - start < 24 * 1000 * 60 * 60 + 2 * 1000 * 60 * 60){
        			if(!CalendarUtils.isSameDay(start, System.currentTimeMillis())) timeString = CalendarUtils.getDateAsString(start, 1, context) + ", ";
        			else timeString = "";
        		}else{
        			String startString = CalendarUtils.getDateAsString(start, 1, context);
            		Calendar tempCal = Calendar.getInstance();
            		tempCal.setTimeInMillis(end);
            		// The end is the exclusive midnight after the last day, so one day is taken
            		// off. An event from Monday 00:00 to Wednesday 00:00 therefore reads Monday -
            		// Tuesday.
            		tempCal.add(Calendar.DAY_OF_YEAR, -1);
            		String endString = CalendarUtils.getDateAsString(tempCal.getTimeInMillis(), 1, context) + ", ";
            		timeString = startString + " - " + endString;
        		}
        		timeString += context.getString(R.string.alldayCheckBox).toLowerCase();
        	}else{
        		
        		Time time2 = new Time();
        		// Timed events that cross days show each end as the today label or a date,
        		// followed by its time.
        		if(CalendarUtils.isSameDay(start, System.currentTimeMillis())) timeString += context.getString(R.string.menu_today);
        		else timeString += CalendarUtils.getDateAsString(start, 1, context);
        		timeString += ", ";
        		time2.set(start);
        		if(is24HourFormat) timeString += time2.format("%H:%M");
        		else timeString += time2.format("%I:%M%P");
        		timeString += " - ";
        		
        		if(CalendarUtils.isSameDay(end, System.currentTimeMillis())) timeString += context.getString(R.string.menu_today);
        		else timeString += CalendarUtils.getDateAsString(end, 1, context);
        		timeString += ", ";
        		time2.set(end);
        		if(is24HourFormat) timeString += time2.format("%H:%M");
        		else timeString += time2.format("%I:%M%P");
        	}
        }

		time.setText(timeString);
		
		// Birthday calendar entries get their title rebuilt from the event id, which must parse as
		// a long.
		if(calendarID.equals(String.valueOf(Settings.getInstance(context).getBirthdayCalID()))){
            title = Birthday.getNotificationTitle(context, Long.parseLong(eventId), title);
        }
		
		//Title
		TextView title2 = (TextView)view.findViewById(R.id.entryTitle);
		title2.setText(title);

		//Location
		TextView location2 = (TextView) view.findViewById(R.id.entryLocation);
		// Visibility is set in both branches because item views are recycled and may carry state
		// from an earlier row.
		if(location != null && location.length() > 0){
			location2.setVisibility(View.VISIBLE);
			location2.setText(location);
		}else{
			location2.setVisibility(View.GONE);
		}
		
		View marginBottom = view.findViewById(R.id.marginBottomView);
		// The bottom margin view takes the place of the location row when that row is hidden.
		if(location == null || location.length() == 0) marginBottom.setVisibility(View.VISIBLE);
		else marginBottom.setVisibility(View.GONE);
        
		//Calendar Color
		view.findViewById(R.id.entryColor).setBackgroundColor(calendarColor);
		
		//Icons
		ImageButton mapsButton = (ImageButton)view.findViewById(R.id.icon_maps);
		ImageButton navButton = (ImageButton)view.findViewById(R.id.icon_nav);
		ImageButton emailButton = (ImageButton)view.findViewById(R.id.icon_email);
		// Theme 0 uses the regular icons, and any other theme value uses the light variants.
		int current_theme_name = Settings.getInstance(context).current_theme_name;
		
		
		if(location != null && location.length() > 0){
			mapsButton.setVisibility(View.VISIBLE);
			final String mapLocation = location;
			mapsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps and navigation clicks cancel repeating alarms before sending their
					// PendingIntent, but the email click does not.
					ReminderActivity.cancelRepeatingAlarms(context.getApplicationContext());
					try {
						ReminderReceiver.getMapsIntent(context, mapLocation).send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			});
			if(current_theme_name == 0) mapsButton.setImageResource(R.drawable.ic_action_location_place);
			else mapsButton.setImageResource(R.drawable.ic_action_location_place_light);
		}else mapsButton.setVisibility(View.GONE);
		
		// Navigation also needs ReminderReceiver.isNavigationAvailable to accept the location.
		if(location != null && location.length() > 0 && ReminderReceiver.isNavigationAvailable(context, location)){
			navButton.setVisibility(View.VISIBLE);
			final String navLocation = location;
			navButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReminderActivity.cancelRepeatingAlarms(context.getApplicationContext());
					try {
						ReminderReceiver.getNaviIntent(context, navLocation).send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			});
			if(current_theme_name == 0) navButton.setImageResource(R.drawable.ic_action_location_directions);
			else navButton.setImageResource(R.drawable.ic_action_location_directions_light);

		}else navButton.setVisibility(View.GONE);
		
		if(ReminderReceiver.reallyHasAttendees(context, eventId)){
			emailButton.setVisibility(View.VISIBLE);
			// For all-day events these are the offset-shifted times computed above, not the raw
			// cursor values.
			final long beginEvent = start;
			final long endEvent = end;
			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ReminderReceiver.getEmailIntent(context, eventId, beginEvent, endEvent).send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			});
			if(current_theme_name == 0) emailButton.setImageResource(R.drawable.ic_action_content_new_email);
			else emailButton.setImageResource(R.drawable.ic_action_content_new_email_light);
		}else emailButton.setVisibility(View.GONE);
	}
}

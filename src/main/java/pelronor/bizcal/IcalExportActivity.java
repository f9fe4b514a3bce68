/*
 * Exports the device's calendars to iCalendar (.ics) files, writing one file per selected calendar
 * either to a public folder on external storage or to the app's external files folder for sharing.
 * A button in onCreate offers the two targets, and each target runs an AsyncTask whose background
 * step calls export, which loads every entry of each selected calendar and streams it through
 * saveToIcal. saveToIcal and its callers share the written and error fields: the first event
 * written to a stream adds the VCALENDAR header, and the caller then closes the calendar or
 * deletes an empty file. exportEvent reuses the same writer to produce a file for a single entry.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class IcalExportActivity extends ThemeActivity {
	/**
	 * Action bar with help and home handling; it is created in onCreate and used by the menu
	 * methods, so onCreate must run before them.
	 */
	ActionbarHandler actionbar;
	/**
	 * Lists the calendars and remembers which ones the user ticked; export reads the selection
	 * from it.
	 */
	CalendarBaseAdapter adapterCal;
	/**
	 * Set by saveToIcal once the VCALENDAR header has gone into the current stream, so later
	 * events add only a VEVENT. export and exportEvent read it to decide between closing or
	 * deleting the file, then reset it to false for the next file.
	 */
	boolean written = false;
	File file;
	/**
	 * Stream of the file export is writing now; it is replaced for each calendar.
	 */
	OutputStream out;
	/**
	 * Set by any I/O failure during a run; cleared in onPreExecute and read and reset in
	 * onPostExecute to choose the toast.
	 */
	boolean error = false;
	/**
	 * Files that export finished with END:VCALENDAR; sendEmail attaches exactly these.
	 */
	private ArrayList fileList;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.import_export_choose, 1);
        actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.ical_export);
		
		TextView labelExplanation = ((TextView) findViewById(R.id.explanation));
		labelExplanation.setText(R.string.explanation_export);
		adapterCal = new CalendarBaseAdapter(this, true);
		
	    LinearLayout cbLayout = (LinearLayout) findViewById(R.id.cbGuestsLayout);  
	    cbLayout.setVisibility(LinearLayout.VISIBLE);	    
	    final CheckBox guests = (CheckBox) findViewById(R.id.cbGuests);    	    
	    guests.setVisibility(CheckBox.VISIBLE);
			
	    ListView view = ((ListView) findViewById(R.id.calendarListView));
	    view.setAdapter(adapterCal);
	    view.setScrollbarFadingEnabled(false);		
	    
		final Button acceptExport = ((Button) findViewById(R.id.import_export_button));
		acceptExport.setText(R.string.accept_export);		
		// An empty selection only shows a toast. Otherwise the button is disabled while the dialog
		// is built and re-enabled once it is shown, and either target needs mounted external
		// storage.
		acceptExport.setOnClickListener(new View.OnClickListener()  {
			@Override
		    public void onClick(View v)  {
				if (adapterCal.getSelectedCalendars().isEmpty()) {
					String text = getString(R.string.no_calendars);
		            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				} else {
		        acceptExport.setEnabled(false);
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(IcalExportActivity.this);
					builder.setTitle(getString(R.string.accept_export));
					builder.setCancelable(true);
					builder.setItems(new CharSequence[] {
							getString(R.string.export_save_to_sd),
							getString(R.string.export_send_as_email) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Item 0 writes to the public folder, item 1 writes to app
									// storage and then shares; the guests checkbox state goes to
									// the task as its only argument.
									switch (which) {
									case 0:
										new SdExport().execute(guests.isChecked());
										break;
									case 1:
										EmailExport exporter = new EmailExport();
										exporter.execute(guests.isChecked());
										break;
									}
								}
							});
		
					AlertDialog alert = builder.create();
					alert.show();
					acceptExport.setEnabled(true);			
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(
					IcalExportActivity.this).create();
					alertDialog.setTitle(getString(R.string.accept_export));
					alertDialog.setCancelable(true);
					alertDialog.setMessage(getString(R.string.sdcard_not_available));
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.cancel();
								}
						});
					alertDialog.show();
					acceptExport.setEnabled(true);				
					}			
				} 
	
            }
		});		
	}
		
	/**
	 * Attaches every file from the last export run as a file Uri to one multi-item share intent of
	 * type text/calendar, so the user picks the mail app in a chooser. It relies on export having
	 * filled fileList first.
	 */
	private void sendEmail(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Iterator it = fileList.iterator();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		while(it.hasNext()) {			
	        Uri uri = Uri.fromFile((File) it.next());
	        uris.add(uri);
		}
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("text/calendar");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_email)));			
	}
		
	/**
	 * Runs export with toSd true off the UI thread and finishes the activity once it is done,
	 * showing either the error toast or the target folder.
	 */
	private class SdExport extends AsyncTask<Boolean, Void, Boolean> {
		ProgressDialog dialog = new ProgressDialog(IcalExportActivity.this, R.style.ProgressDialogTheme);
		
	    @Override
	    protected void onPreExecute() {
			error = false;
			super.onPreExecute();
	        this.dialog.setMessage(getString(R.string.creating_export));
	        this.dialog.show();
	    }
	    
		@Override
		protected Boolean doInBackground(Boolean... guests) {
			export(true, guests);			
			return true;
		}

	    protected void onPostExecute(Boolean param) {	    	
	        try {
	            // Dismissing can throw once the activity window is gone, so the failure is
	            // swallowed and the toast still appears.
	            this.dialog.dismiss();
	        } catch (Exception e){
	        	// ignore if the dialog can no longer be dismissed
	        }
	        if (error){	
	            Toast.makeText(getApplicationContext(), getString(R.string.export_error), Toast.LENGTH_LONG).show();
	            error=false;
	        }  else {
	        	String text = getString(R.string.export_done) + " " + Environment.getExternalStorageDirectory().toString()+"/BusinessCalendar/";
	            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();           
	        }
	        finish();
		}
	}

	/**
	 * Same flow as SdExport, but the files go to app storage and are shared afterwards.
	 */
	private class EmailExport extends AsyncTask<Boolean, Void, Boolean> {
		ProgressDialog dialog = new ProgressDialog(IcalExportActivity.this, R.style.ProgressDialogTheme);
		
	    @Override
	    protected void onPreExecute() {
			error = false;
			super.onPreExecute();
	        this.dialog.setMessage(getString(R.string.creating_export));
	        this.dialog.show();
	    }
	    
		@Override
		protected Boolean doInBackground(Boolean... guests) {
			export(false, guests);
			return true;
		}

	    protected void onPostExecute(Boolean param) {
	        try {
	            this.dialog.dismiss();
	        } catch (Exception e){
	        	// ignore if the dialog can no longer be dismissed
	        }
	        if (error){	
	            Toast.makeText(getApplicationContext(), getString(R.string.export_error), Toast.LENGTH_LONG).show();
	            error=false;
	        }	        
	        // Shares whatever files made it into fileList even after an error, so a partial export
	        // can still be sent.
	        sendEmail();
	        finish();
		}
	}
	
	/**
	 * For each selected calendar: load all entries over the full long time range, open a file
	 * named after the calendar plus the current time, stream each kept event through saveToIcal,
	 * then close the calendar or delete the file. The guests array carries one flag, taken from
	 * guests[0].
	 */
	private void export(Boolean toSd, Boolean[] guests) {
		ArrayList selectedCalendars = adapterCal.getSelectedCalendars();
		fileList = new ArrayList<File>();
		Iterator it = selectedCalendars.iterator();
		while (it.hasNext()) {
			CalendarClass cal = (CalendarClass) it.next();
			String calendarId = cal.getID();
			String sourceId = calendarId;
			CalendarEntries calendarEntries = new CalendarEntries(Long.MIN_VALUE,
					Long.MAX_VALUE, this, calendarId);
			ArrayList<CalendarEntry> calendarEvents = new ArrayList<CalendarEntry>();
			calendarEvents = calendarEntries.getAllCalendarEntries();
			
			String calendarName = cal.getName();
			// A "/" in a calendar name would act as a folder separator, so "Work/Home" becomes the
			// file "Work_Home_20240101_09-30-00.ics".
			calendarName = calendarName.replace("/", "_");
			File sdCard;
			if (toSd) {
				sdCard = new File(Environment.getExternalStorageDirectory().toString()+"/BusinessCalendar/");
			} else {
				sdCard = new File(context.getExternalFilesDir(null).toString());
			}
			sdCard.mkdirs();
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH-mm-ss");		
			file = new File(sdCard, calendarName+"_"+formatter.format(new Date())+".ics");
			out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				error = true;
			}

			Iterator eventIt = calendarEvents.iterator();
			String calTimezoneLoc = cal.getTimezone();
			String syncAccountType = cal.getSyncAccountType();
			while (eventIt.hasNext()) {
				CalendarEntry calEntry = (CalendarEntry) eventIt.next();
				// Cancelled events are skipped unless they have an original sync id; a cancelled
				// exception of a recurring series is kept so it marks that one instance as
				// cancelled.
				if (!(calEntry.getEventStatus() == CalendarContract.Events.STATUS_CANCELED && calEntry.getOriginalSyncId() == null)) { 
					saveToIcal(calEntry, out, calendarName, calTimezoneLoc, sourceId, guests[0], syncAccountType);
				}
			}
			
			try {					
				out.flush();				
			} catch (Exception e2) {
				error = true;
			}
			
			// When no event reached saveToIcal, the header was never written, so the empty file is
			// deleted and left out of fileList.
			if (written) 
				try {
					out.write("END:VCALENDAR".getBytes());
					fileList.add(file);
				} catch (Exception e) {
					error = true;
				}
			else file.delete();
			
			try {
				out.flush();
			} catch (Exception e) {
				error = true;
			}
			try {
				out.close();
			} catch (Exception e) {
				error = true;
			}	
			// Reset so the next calendar's file gets its own VCALENDAR header.
			written = false;
		}		
	}

    /* Export the entry */
    public File exportEvent(CalendarEntry item, Context context){ 
		// Writes one entry to a new file in the app's external files folder, using the same naming
		// and filtering as export but never including guests. The file is returned even when the
		// entry was skipped and the file deleted.
		File sdCard = new File(context.getExternalFilesDir(null).toString());
		sdCard.mkdirs();
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH-mm-ss");		
		File file = new File(sdCard, item.getCalendarName().replace("/", "_")+"_"+formatter.format(new Date())+".ics");
		BufferedOutputStream out2 = null;
		try {
			out2 = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			error = true;
		}
		
		String timezoneTmp="", syncAccountTmp = "";
		// Scans all calendars for the entry's calendar id to get its time zone and account type;
		// if none matches, both stay empty strings.
		Cursor calCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalendarContract.Calendars.ACCOUNT_TYPE}, null, null, null);
		while (calCursor.moveToNext()) {
			if (item.getCalendarId().equalsIgnoreCase(calCursor.getString(0))) {
				timezoneTmp = calCursor.getString(1);
				syncAccountTmp = calCursor.getString(2);
				break;
			}					
		}
		calCursor.close();
	    
	    if (!(item.getEventStatus() == CalendarContract.Events.STATUS_CANCELED && item.getOriginalSyncId() == null)) {     
	    	saveToIcal(item, out2, item.getCalendarName(), timezoneTmp, item.getCalendarId(), false, syncAccountTmp);
		}
	    
		if (written) {
			try {
				out2.write("END:VCALENDAR".getBytes());
			} catch (Exception e) {
				error = true;
            }
		} else { 
			file.delete();
		}
		
	    try {
	    	out2.flush();
	    	out2.close();
		} catch (Exception e) {
			error = true;
		}
			
		// Reset so the next export or single-event call starts a new header.
		written = false;
		return file;
    }
    
	/**
	 * Builds one VEVENT as a string and writes it in a single call, prefixed by the VCALENDAR
	 * header when this is the first event of the stream. Lines end in CRLF; timed values use the
	 * event's zone with a TZID when its raw offset is nonzero, else UTC with a Z suffix, while
	 * all-day values are bare dates in the device zone.
	 */
	public void saveToIcal(CalendarEntry calEntry,  OutputStream out, String owner, String calTimezoneLoc, String sourceId, Boolean exportGuests, String eventSyncAccountType){ 
		SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		String cal = "";
		
		if (!written) {			
						
			cal = "BEGIN:VCALENDAR\r\n"
				 +"PRODID:-//BUSINESS-CALENDAR//WELMEREL-SOFTWARE//\r\n"
				 +"VERSION:2.0\r\n"
				 +"CALSCALE:GREGORIAN\r\n"
				 +"METHOD:PUBLISH\r\n"
				 +"X-WR-CALNAME:"+owner+"\r\n"
				 +"X-WR-TIMEZONE:"+calTimezoneLoc+"\r\n";
			written = true;			
		}

		cal += "BEGIN:VEVENT\r\nSUMMARY:"
		 +calEntry.getTitle()+"\r\n";
		
		// get organizer
		if (calEntry.hasAttendeeData() && calEntry.getOrganizer() != null) {
			Pattern emailPattern = Pattern.compile("([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE);			
			Matcher matcher = emailPattern.matcher(calEntry.getOrganizer());
			// An organizer that matches the address pattern gets a mailto value with the calendar
			// name as CN; any other value writes only the CN.
			if (matcher.matches()) {
				cal += "ORGANIZER;CN="+owner+":mailto:"+calEntry.getOrganizer()+"\r\n";
			}
			else {
				cal += "ORGANIZER:CN="+owner+"\r\n";
			}
		} 		
		
		String syncId = null;
		
		// For entries in a "local" account, the UID comes from the original sync id; otherwise
		// getUid derives it from the event's own sync id. When neither applies, the UID step
		// further down falls back to the original sync id or a generated value.
		if (eventSyncAccountType.equalsIgnoreCase("local") && calEntry.getOriginalSyncId() != null) {
			// derive the uid from the original sync id
			syncId = calEntry.getOriginalSyncId() + "@google.com";
		} else if (calEntry.getSyncId() != null) {
			syncId = getUid(calEntry.getSyncId());
		}		
		
		//DTSTART Calculation		
		if (!calEntry.getAllDayFlag()) {
			// not all day
			if (TimeZone.getTimeZone(calEntry.getEventTimezoneNotNull()).getRawOffset()!=0) {
				// only set TZID parameter if the timezone has an offset
				String timeZone = calEntry.getEventTimezoneNotNull();
				localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
				cal += "DTSTART;TZID="+timeZone+":"+localDateFormat.format(new Date(calEntry.getBegin()))+"\r\n";				
			} else {
				utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal += "DTSTART:"+utcDateFormat.format(new Date(calEntry.getBegin()))+"\r\n";				
			}			
		} else {
			cal += "DTSTART;VALUE=DATE:"+android.text.format.DateFormat.format("yyyyMMdd",calEntry.getBegin())+"\r\n";
		}
		
		// DTEND Calculation
		if ((calEntry.getDTEnd()!=0) && (calEntry.getDuration() == null)) {
			//Event has end calculate it			
			if (!calEntry.getAllDayFlag()){
				// not all day
				if (TimeZone.getTimeZone(calEntry.getEventTimezoneNotNull()).getRawOffset()!=0) {
					// only set TZID parameter if the timezone has an offset
					String timeZone = calEntry.getEventTimezoneNotNull();
					localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					cal += "DTEND;TZID="+timeZone+":"+localDateFormat.format(new Date(calEntry.getEnd()))+"\r\n";				
				} else {
					utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					cal += "DTEND:"+utcDateFormat.format(new Date(calEntry.getEnd()))+"\r\n";
				}
			}
			else {				
				cal += "DTEND;VALUE=DATE:"+android.text.format.DateFormat.format("yyyyMMdd",calEntry.getEnd())+"\r\n";
			}
		} else if (calEntry.getDuration() != null) {
			// no end time given. check if there is a duration given that we could calculate an end time
			//DTEND Calculation
		    if (!calEntry.getAllDayFlag()){
					// not all day
			    	if (TimeZone.getTimeZone(calEntry.getEventTimezoneNotNull()).getRawOffset()!=0) {
					// only set TZID parameter if the timezone has an offset
					String timeZone = calEntry.getEventTimezoneNotNull();
					localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					cal += "DTEND;TZID="+timeZone+":"+localDateFormat.format(new Date(calEntry.getBegin()+durationToMilli(calEntry.getDuration())))+"\r\n";				
				} else {
					utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					cal += "DTEND:"+utcDateFormat.format(new Date(calEntry.getBegin()+durationToMilli(calEntry.getDuration())))+"\r\n";
				}
			}
			else {				
				cal += "DTEND;VALUE=DATE:"+android.text.format.DateFormat.format("yyyyMMdd",calEntry.getBegin()+durationToMilli(calEntry.getDuration()))+"\r\n";
			}
		}
		
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal += "DTSTAMP:"+utcDateFormat.format(new Date())+"\r\n";

		if (syncId != null) {
			cal += "UID:"+syncId+"\r\n";
		} else {	
			if (calEntry.getOriginalSyncId() != null) {
				cal += "UID:"+getUid(calEntry.getOriginalSyncId())+"\r\n";
			} else{
				cal += "UID:"+generateUid()+"\r\n";
			}				
		}
		
		// Exceptions to a series get a RECURRENCE-ID at the original instance time and SEQUENCE 1;
		// all other events get SEQUENCE 0.
		if (calEntry.getOriginalSyncId() != null) {	// only for exceptions of recurring events
			if (calEntry.getOriginalAllDay() == 0) {
				// not all day
				if (TimeZone.getTimeZone(calEntry.getEventTimezoneNotNull()).getRawOffset()!=0) {
					// only set TZID parameter if the timezone has an offset
					String timeZone = calEntry.getEventTimezoneNotNull();
					localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					cal += "RECURRENCE-ID;TZID="+calEntry.getEventTimezoneNotNull()+":"+localDateFormat.format(new Date(calEntry.getOriginalInstanceTime()))+"\r\n";				
				} else {
					// The exception has a zero-offset zone here, so the series master's zone is
					// looked up; a nonzero master zone gives a TZID value, otherwise the time is
					// written in UTC.
					String timeZone = getOriginalTimeZone(sourceId, calEntry.getOriginalSyncId()); // use timezone of original entry to match to the series master
					if (TimeZone.getTimeZone(timeZone).getRawOffset() != 0) {
						localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
						cal += "RECURRENCE-ID;TZID="+timeZone+":"+localDateFormat.format(new Date(calEntry.getOriginalInstanceTime()))+"\r\n";
					}	else {
						utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						cal += "RECURRENCE-ID:"+utcDateFormat.format(new Date(calEntry.getOriginalInstanceTime()))+"\r\n";
					}
				}							
			} else {
				cal += "RECURRENCE-ID;VALUE=DATE:"+android.text.format.DateFormat.format("yyyyMMdd", calEntry.getOriginalInstanceTime())+"\r\n";
			}
			cal += "SEQUENCE:1\r\n";
		} else {
			cal += "SEQUENCE:0\r\n";
		}
					
		//CLASS
		if (calEntry.getVisibility() > 0){									
			if (calEntry.getVisibility() == 1)
				cal += "CLASS:CONFIDENTIAL\r\n";			
		}
		if (calEntry.getVisibility() == 2) 
			cal += "CLASS:PRIVATE\r\n";			
		if (calEntry.getVisibility() == 3) 
			cal += "CLASS:PUBLIC\r\n";			
		
		// The local formatter is switched to UTC and a literal Z is appended, so CREATED and
		// LAST-MODIFIED are both the export time in UTC.
		localDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal += "CREATED:"+localDateFormat.format(new Date())+"Z\r\n";
		
		if (calEntry.getDescription() != null)
			cal += "DESCRIPTION:"+calEntry.getDescription()+"\r\n";
		if (calEntry.getExdate() != null)			
			cal += "EXDATE:"+calEntry.getExdate()+"\r\n";
		if (calEntry.getExrule() != null){ 
			cal += "EXRULE:"+calEntry.getExrule()+"\r\n";				
		}
		
		cal += "LAST-MODIFIED:"+localDateFormat.format(new Date())+"Z\r\n";

		if (calEntry.getLocation() != null)
			cal += "LOCATION:"+calEntry.getLocation()+"\r\n";		
		if (calEntry.getRrule() != null)
			cal += "RRULE:"+calEntry.getRrule()+"\r\n";
		if (calEntry.getRdate() != null)
			cal += "RDATE:"+calEntry.getRdate()+"\r\n";
		// Status codes 0, 1 and 2 are the CalendarContract tentative, confirmed and cancelled
		// values; any other code writes no STATUS line.
		if (calEntry.getEventStatus() == 0){ 
			cal += "STATUS:TENTATIVE\r\n";
		} else if (calEntry.getEventStatus() == 1) {
			cal += "STATUS:CONFIRMED\r\n";
		} else if (calEntry.getEventStatus() == 2) {
			cal += "STATUS:CANCELLED\r\n";
		} 		
		if (calEntry.getTransparency() == 0){
			cal += "TRANSP:OPAQUE\r\n";
		} else {
			cal += "TRANSP:TRANSPARENT\r\n";
		}
		
	//alarm
	if (calEntry.hasAlarm())
		{				
		ArrayList<ReminderEntry> reminders = calEntry.getAlarmMinutes();			
		for (ReminderEntry reminder : reminders) {
			int minutes = reminder.getMinutes();			
			cal += "BEGIN:VALARM\r\n";				
			cal += "DESCRIPTION:This is an event reminder\r\n";
			cal += "ACTION:DISPLAY\r\n";
	        cal += "TRIGGER:-P";						    
	        // The reminder becomes a negative duration in days plus hours, minutes and seconds.
	        // For example, 90 minutes gives days 0, and the remainder 90 gives
	        // "TRIGGER:-P0DT1H30M0S"; 1440 minutes gives "TRIGGER:-P1D" with no time part.
	        int days = (int)minutes/(24*60);	  
	        if ( days > 0) {
	        	cal += String.valueOf(days)+"D";	        	
	        } else { cal += "0D"; }
	        if (minutes % (24*60) != 0){ // has time information
	        	cal += "T"+((int)(minutes % (24*60))/60)+"H";
	        	cal += String.valueOf((int)minutes % 60)+"M";	        		
	        	cal += "0S";
	        }	        
	        cal += "\r\n";        	
			cal += "END:VALARM\r\n";
		}
	}
	//attendees		
	if (exportGuests){
		if (calEntry.hasAttendeeData()) {											
			ArrayList<Attendee> attendees = calEntry.getAttendees();				
			if (attendees.size() >0)
			{						
				for (Attendee attendee : attendees) {
					cal += "ATTENDEE;TYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;";
					// Attendee status 1, 2, 3 and 4 map to ACCEPTED, DECLINED, NEEDS-ACTION and
					// TENTATIVE; any other value leaves PARTSTAT out.
					if (attendee.getStatus() == 3)
						cal += "PARTSTAT=NEEDS-ACTION;";
					else if (attendee.getStatus()	== 1)
						cal += "PARTSTAT=ACCEPTED;";			
					else if (attendee.getStatus()	== 2)
						cal += "PARTSTAT=DECLINED;";
					else if (attendee.getStatus()	== 4)
						cal += "PARTSTAT=TENTATIVE;";				
					cal += "CN="+attendee.getName()+":MAILTO:"+attendee.getEmail() + "\r\n";    	
				}						
			}   			    		    		    		
		}
	}
		      
    cal += "END:VEVENT\r\n";
    
    try {
    	out.flush();
		out.write(cal.getBytes());		
	} catch (Exception e) {
		// Any write failure only sets error, so the export continues with the next event.
		error = true;
	}
	
	}
	
	/**
	 * Scans the events of the given calendar for the series master whose sync id matches and
	 * returns its time zone. If no row matches or its zone is null, the device's default zone id
	 * is returned.
	 */
	private String getOriginalTimeZone(String calendarId, String originalSyncId) {		
		ContentResolver cr = context.getContentResolver();
		String where = "calendar_id=" + calendarId;	
		String timezone = null;
		Uri eventsUri = Uri.parse("content://" + CalendarEntries.getCalendarContentProvider() + "/events");
		Uri uri = eventsUri.buildUpon().build(); 
        Cursor cur = cr.query(uri, new String[] { CalendarContract.Events._SYNC_ID, CalendarContract.Events.EVENT_TIMEZONE }, where, null, null);
        	
		while (cur.moveToNext()) {
            if (originalSyncId.equals(cur.getString(0))) {                	
            	timezone = cur.getString(1);
            	break;
            }
		}
		cur.close();
		
		if (timezone == null) {
			return Calendar.getInstance().getTimeZone().getID();
		} else
			return timezone;
	}

	/**
	 * Parses an ISO 8601-style duration into milliseconds by cutting the leading "P" and reading
	 * the numbers before D, H, M and S in order. "P1DT2H" becomes "1DT2H", giving 86400000 for "1"
	 * before D plus 7200000 for "2" between T and H, 93600000 in all. "PT30M" gives 1800000, and
	 * "P3600S" gives 3600000. Any parse failure returns 0, and so does an empty string.
	 */
	public static long durationToMilli(String duration)
	{
		int idx1, idx2;
		long milli = 0;
		idx1 = idx2 =0;
		if (duration.length() == 0)
			return 0;
		duration = duration.substring(1);
		try {
			if ((idx1 = duration.lastIndexOf('D')) != -1)
				milli = Long.parseLong(duration.substring(0, idx1)) * 1000 * 3600 * 24;
			if ((idx2 = duration.lastIndexOf('T')) == -1)
				idx2 = idx1;
			if ((idx1 = duration.lastIndexOf('H')) != -1) {
				milli += Long.parseLong(duration.substring(idx2 + 1, idx1)) * 1000 * 3600;			
				idx2 = idx1;
			}		
			if ((idx1 = duration.lastIndexOf('M')) != -1) {
				String time = duration.substring(idx2+1, idx1);
				// When neither D nor H was found, the slice before M still starts with the T, so
				// the T is dropped here.
				if (time.startsWith("T"))
					time = time.substring(1);
				milli += Long.parseLong(time) * 1000 * 60;
				idx2 = idx1;
			}
			if ((idx1 = duration.lastIndexOf('S')) != -1) {
				String time = duration.substring(idx2+1, idx1);
				if (time.startsWith("T"))
					time = time.substring(1);
				milli += Long.parseLong(time) * 1000;				
			}
		} catch (Exception e) {
			milli = 0;
		}
		return milli;
	}

	/**
	 * Builds a fallback UID from the current time and a random number from 0 to 999 with a fixed
	 * domain suffix. Two calls in the same second can repeat a value.
	 */
	private String generateUid() {	
		SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");				
		return utcDateFormat.format(new Date())+"-"+((int)(Math.random()*1000))+"@welmerel-software.com";    	
	}
	
	/**
	 * Takes the text after the last "/" (all of it when there is none), keeps the part before the
	 * last underscore when the greedy match succeeds, and appends the fixed domain. For example,
	 * "x/abc_20200101T100000Z" gives "abc" plus the suffix, and a value with no underscore keeps
	 * the whole text.
	 */
	private String getUid(String syncId) {
		String uid = syncId.substring(syncId.lastIndexOf("/", syncId.length())+1);		
		// use the prefix before the first underscore as google uid if present
		Pattern googlePattern = Pattern.compile("(\\w+)_.*", Pattern.CASE_INSENSITIVE); //1_etc --> add @google.com			
		Matcher matcher = googlePattern.matcher(uid);
		if (matcher.matches()) {				
			uid = matcher.group(1)+"@google.com";
		} else {
			uid += "@google.com";
		}
		return uid;
	}
	
	@Override
	public String getActivityName() {
		return "IcalExportActivity";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the settings menu, then lets the action bar filter which items show.
		inflater.inflate(R.menu.menu_settings, menu);	    	
		actionbar.filterMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}
	
	/**
	 * Help opens the help screen and the home button closes the activity; every other id is
	 * reported as not handled.
	 */
	@Override
	public boolean onMenuOptionSelected(int id) {		
		if (id == R.id.menu_help) {
			showHelp();
			return true;
		}
		if (id == android.R.id.home) {
			finish();
			return true;
		}		
		return false;
	}
	
	@Override
	public int getInitialIconForActionButton(int id) {
		// Only the help item has an action icon; -1 means no icon for the other ids.
		if (id == R.id.menu_help) {
			return R.attr.icon_action_help;
		}
		return -1;
	}
	
	@Override
    public void saveAndFinish() {
		super.saveAndFinish();
        finish();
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

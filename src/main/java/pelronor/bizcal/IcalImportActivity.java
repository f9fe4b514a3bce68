package pelronor.bizcal;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Activity whose whole import state lives in fields that the UI thread and the background tasks
 * read and write in turn. The click handler resets the counters and flags, and icalImport resets
 * the lists, so a second run starts clean.
 */
public class IcalImportActivity extends ThemeActivity {
	
	/**
	 * Raw list of File objects. Indexes returned by adapter.getCheckedFiles() point into it, so it
	 * must be the list the current adapter was built from. CalendarFinder replaces it on each
	 * search.
	 */
	private List calendarFiles;
	private Spinner calendarSpinner;
	private Button icalImport;
	/**
	 * Null until onCreate (for an intent file) or CalendarFinder builds it; the import click
	 * handler treats null as no selection.
	 */
	private FileBaseAdapter adapter;
	ActionbarHandler actionbar;
	/**
	 * Progress dialog created in SdImport.onPreExecute. icalImport and SdImport.doInBackground
	 * advance it, so icalImport must only run after that step.
	 */
	ProgressDialog dialog;
	/**
	 * One entry per overridden instance (RECURRENCE-ID) or excluded date (EXDATE), keyed by UID
	 * and instance time. executeSuccess fills in the provider row ID of the matching series, and
	 * eventsToDelete writes out the entries that have one.
	 */
	private ArrayList<recurringEventData> recEventData;
	/**
	 * Entries for events whose RECURRENCE-ID carries a RANGE parameter. executeSuccess uses the
	 * ones flagged THISANDFUTURE to end the matching series before the split.
	 */
	private ArrayList<recurringEventData> recRangeEventData;
	/**
	 * Zones built from the VTIMEZONE blocks read so far, looked up by TZID whenever a TZID is not
	 * a platform zone ID. Lookups happen while events are parsed, so a VTIMEZONE placed after the
	 * events that name it is not found for them.
	 */
	private ArrayList<SimpleTimeZone> timeZones;
	/**
	 * True between onResume and onPause. onPostExecute shows its result dialog only while this is
	 * true and otherwise falls back to a toast.
	 */
	private boolean isStillRunning;
	/**
	 * Assigned at the start of icalImport. buildEvent, parseTime, getAlarm and saveEvent all read
	 * its ID, color or timezone, so none of them may run before it is set.
	 */
	private CalendarClass selectedCalendar;
	
	/**
	 * 3,600,000 ms; addTimezone uses it to turn offset hours into milliseconds.
	 */
	final int millisPerHour = 60*60*1000;
	
	/**
	 * Index of the line buildEvent is handling within the current VEVENT list. getMultipleLineText
	 * reads the line at counter+1 and advances counter together with the iterator, so the two stay
	 * in step.
	 */
	int counter;
	/**
	 * error marks any skipped or unparsed item. criterror marks a file without BEGIN:VCALENDAR, or
	 * with an unterminated VTIMEZONE or VEVENT, and selects the failure dialog.
	 */
	boolean error = false;
	boolean criterror = false;
	
	/**
	 * importedEventCounter counts the entries buildEvent produced, cancelled ones included even
	 * though they are not saved. eventCounter counts VEVENT blocks closed by END:VEVENT. The
	 * summary shows them as imported/total, for example 5/7.
	 */
	int importedEventCounter;
	int eventCounter;
	
	/**
	 * Property names that start a new content line. getMultipleLineText stops joining continuation
	 * text at a line whose name is one of these (ignoring case) or begins with x-.
	 */
	String[] icalContents = {"DTSTAMP","DTSTART","ORGANIZER", "SUMMARY", "UID", 
			"RECURRENCE-ID", "SEQUENCE", "ATTACH",
			"CATEGORIES", "CLASS", "COMMENT", "CONTACT", "CREATED", "DESCRIPTION",
			"DTEND", "DURATION", "EXDATE", "EXRULE",
			"GEO", "LAST-MODIFIED", "LOCATION",
			"PRIORITY", "RDATE", "RELATED-TO", "RESOURCES", "RRULE", "STATUS", "TRANSP",
			"URL", "ATTENDEE", "REQUEST-STATUS","END","BEGIN"};
	
	/**
	 * Builds the import screen and chooses the file source. A data URI in the launching intent
	 * becomes the only listed file and the button is enabled at once; otherwise CalendarFinder
	 * searches external storage. When storage is not mounted, the button becomes a refresh button
	 * wired to retryOnClickListener instead of the import listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);

	    super.onCreate(savedInstanceState, R.layout.import_export_choose, 1);
	    
		actionbar = new ActionbarHandler(this,7,false);
	    actionbar.setTitle(R.string.ical_import);
	    
	    TextView explanation = (TextView) findViewById(R.id.explanation);

		TextView header = (TextView) findViewById(R.id.import_export_header);
		header.setText(R.string.ical_import_header);
	    
	    calendarFiles = new ArrayList();
	    
		explanation.setText(R.string.explanation_import);
		
        findViewById(R.id.spCalendarListTag).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.spCalendarList)).setVisibility(View.VISIBLE);
	      
	    calendarSpinner = (Spinner) findViewById(R.id.spCalendar_choose);
	    calendarSpinner.setContentDescription(getString(R.string.calendar));
		ArrayList calList = CalendarEntries.loadCalendar(this, false, false, true);
	    CalendarSpinnerAdapter calAdapter = new CalendarSpinnerAdapter(calList, IcalImportActivity.this, true);
	      icalImport = (Button) findViewById(R.id.import_export_button);
	      calendarSpinner.setAdapter(calAdapter);

		// A file handed in by the intent skips the storage search; its path is taken from the URI
		// as a plain file path.
		if(getIntent().getData() != null){
       		ListView lv = (ListView) findViewById(R.id.calendarListView);
       		calendarFiles.add(new File(getIntent().getData().getPath()));
       		adapter = new FileBaseAdapter(this, calendarFiles);
       		adapter.checkFirst();
       		lv.setAdapter(adapter);
       		lv.setScrollbarFadingEnabled(false);
       		icalImport.setEnabled(true);
	        } 
	        else if(getIntent().getData() == null) {
	        new CalendarFinder().execute();
	        }
        
        icalImport.setText(getString(R.string.accept_import));
	      
	      View.OnClickListener saveOnClickListener  = new View.OnClickListener() 
	      {

      	    // The import refuses to start when no file is checked or the calendar list is empty,
      	    // showing a toast for the first failing check. Only after both checks is external
      	    // storage tested.
      	    public void onClick(View v) {
      	    	
      	    	if(adapter == null || adapter.getCheckedFiles().size() == 0){
      	    	      String toastMsg = getString(R.string.no_files_selected); 
      	    	      Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
      	    	}else if (calendarSpinner.getAdapter().getCount() == 0) {
        	        String toastMsg = getString(R.string.no_calendars); 
    	    	    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
      	    	}else{
      	          // The button is disabled only during start-up. searchForAttendees.execute
      	          // returns at once, so the line after this branch enables the button again while
      	          // the background work is still running.
      	          icalImport.setEnabled(false);
      	          if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		  			{ 
      	        	  // These counters and flags are fields that outlive a run, so they are reset
      	        	  // before each import.
      	        	  importedEventCounter = 0;
      	        	  error = false;
      	        	  criterror = false;
      	        	  counter = 0;
      	        	  eventCounter = 0;

	        	// Starts the chain searchForAttendees, then SdImport; the selected calendar is
	        	// read later, in SdImport.doInBackground.
	        	new searchForAttendees().execute();
		  				} 
		  		        else 
		  		        {
		  		      
		  		          // Storage became unavailable after the screen was built; the user only
		  		          // gets a dismissible notice.
		  		          final AlertDialog alert = new AlertDialog.Builder(IcalImportActivity.this).create();
		  		          alert.setTitle(getString(R.string.accept_import));
		  		          alert.setCancelable(true);
		  		          alert.setMessage(getString(R.string.sdcard_not_available));
		  		          alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
		  		                       new android.content.DialogInterface.OnClickListener(){
		  		            @Override
		  		            public void onClick(DialogInterface dialog, int which) {
		  		              alert.cancel();
		  		            }});
		  		          alert.show();
		  		        }

      	          icalImport.setEnabled(true);
      	    	}
      	    }
      	};
      	
      	View.OnClickListener retryOnClickListener  = new View.OnClickListener() 
      	{

          	    // Retry restores the import listener and reruns the search only once storage is
          	    // mounted; while storage is still missing, a tap does nothing.
          	    public void onClick(View v) {
          	        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
          	        	{
          	        		icalImport.setText(R.string.accept_import);
          	        		icalImport.setOnClickListener(saveOnClickListener);
          		    	    new CalendarFinder().execute();
          	        	}
          	        
          	    }
		};
      	    
		// When storage is missing at start, the button offers a refresh instead of an import until
		// retryOnClickListener succeeds.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			final AlertDialog alert = new AlertDialog.Builder(IcalImportActivity.this).create();
			alert.setTitle(getString(R.string.accept_import));
			alert.setCancelable(true);
			alert.setMessage(getString(R.string.sdcard_not_available));
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
					     new android.content.DialogInterface.OnClickListener(){
        @Override
			public void onClick(DialogInterface dialog, int which) {
		      	alert.cancel();
			}});
			alert.show();
			icalImport.setText(R.string.refresh);
			icalImport.setEnabled(true);
			icalImport.setOnClickListener(retryOnClickListener );
		}
		else {
			icalImport.setOnClickListener(saveOnClickListener);
		}
	}
	
	/**
	 * Every OK button of the result dialogs calls this, so acknowledging the summary closes the
	 * activity.
	 */
	private void cancelImport(){
		finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Paired with onPause, so isStillRunning tells whether a dialog can still be shown to the
		// user.
		isStillRunning = true;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		isStillRunning = false;
	}
	
	/**
	 * Recursive depth-first search below path that collects files whose full path string ends with
	 * any of the given suffixes. The test has no dot, so "ics" also matches a name like "topics".
	 */
	private List searchFiles(File path, String ...fileEnds) {
        List results = new ArrayList();

        searchFiles(path, results, fileEnds);

        return results;
    }
    /**
     * Helper that appends to the shared results list. The walk ends at files, and listFiles
     * returns null for unreadable directories, which are skipped.
     */
    private void searchFiles(File path, List results, String ...fileEnds) {
        if (path.isFile()) {
        	for (String string: fileEnds) {
        		if(path.toString().endsWith(string)){
        	            results.add(path);
        		}
        	}
        }
        else {
            File[] files = path.listFiles();
            if(files != null) {
	            for (File f: files) {
	                    searchFiles(f, results, fileEnds);
	            }
            }
        }
    }
    
    /**
     * Imports every checked file into calendar c. First, if c's provider row has SYNC_EVENTS or
     * VISIBLE equal to 0, the calendar is marked selected, saved in Settings and switched to
     * synced and visible so imported events appear; any failure there is ignored. Each file is
     * then scanned from BEGIN:VCALENDAR: VTIMEZONE blocks go to addTimezone and VEVENT blocks to
     * buildEvent. Non-recurring events are saved at once. Recurring ones are collected and saved
     * by executeSuccess at END:VCALENDAR, by which point every exception in the file has been
     * parsed and recorded.
     */
    private void icalImport(CalendarClass c, Boolean hasGuests) { 
    	if(c != null) {
	        try {
	        	
	        	// A non-numeric calendar ID throws here and lands in the empty catch, leaving the
	        	// calendar flags untouched.
	        	Uri calUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Long.parseLong(c.getID()));
	
	   				Cursor cursor = context.getContentResolver().query(calUri, 
	   								new String[] {
	   										CalendarContract.Calendars.SYNC_EVENTS,
	   										CalendarContract.Calendars.VISIBLE
	   								},
	   								null, null, null);
	   				// Column 0 is SYNC_EVENTS and column 1 is VISIBLE, in the order of the
	   				// projection.
	   				if(cursor.moveToFirst()){
	   					if(cursor.getInt(0) == 0 || cursor.getInt(1) == 0){
	   		        	
	   		            c.setSelected(true);
	   		            Settings.getInstance(context).saveSelectedState(c);
	   		
	   		            CalendarEntries.enableSyncAndVisibility(c, context);
	   					}
	   				}
	   				cursor.close();
	        	} 
	        	catch (Exception e) {
		
	        	} 
    	}
    	// Positions into calendarFiles, as returned by the adapter.
    	ArrayList<Integer> toImport = adapter.getCheckedFiles();
    	// Fresh lists for each run. buildEvent and addTimezone append to them, and executeSuccess
    	// and SdImport read them.
    	recEventData = new ArrayList<recurringEventData>();
    	recRangeEventData = new ArrayList<recurringEventData>();
    	timeZones = new ArrayList<SimpleTimeZone>();
    	selectedCalendar = c;
    	// Counts VTIMEZONE and VEVENT blocks met so far across all files. The VEVENT branch passes
    	// it to the dialog before incrementing, so the progress shown counts earlier blocks of
    	// both kinds.
    	int progressCount = 0;
    	
    	for (int i : toImport) {
    		String line;
    		BufferedReader b;
    		LinkedList<CalendarEntry> iEntries = new LinkedList<CalendarEntry>();
    		try {
    			b = new BufferedReader(new FileReader((File) calendarFiles.get(i)));
    			line = b.readLine();
    			
        	    
        			// Everything before BEGIN:VCALENDAR is skipped. If the header never appears,
        			// the file is flagged critical and the main loop below does not run, because
        			// line is null.
        			while(line != null && !line.equalsIgnoreCase("BEGIN:VCALENDAR")){
        				line = b.readLine();
        			}
        			if(line == null){
        				criterror = true;
        			}
        			else{
        				line = b.readLine();
        			}
        			

        			// Top-level loop in which each pass looks at one line. Block handlers leave
        			// line on their END line, which the non-BEGIN branch then steps over.
        			while(line!= null){
        				// For "BEGIN:VEVENT" this yields ["BEGIN", "VEVENT"]; only the first two
        				// parts are used.
        				String[] received = line.split(":");
        				if(received[0].equalsIgnoreCase("BEGIN")){
        					if(received[1].equalsIgnoreCase("VTIMEZONE")){
        						line = b.readLine();
                    			progressCount ++;
        						
        						LinkedList vTimezoneList = new LinkedList();
        						// Collects the lines between BEGIN:VTIMEZONE and END:VTIMEZONE,
        						// including neither.
        						while(line != null && !line.equalsIgnoreCase("END:VTIMEZONE")){
        							vTimezoneList.add(line);
        							line = b.readLine();
        						}
        						// The file ended inside the block, so the zone is dropped and the
        						// file counts as critically failed.
        						if(line == null){
        							criterror = true;
        							error = true;
        						}
        						else{
        							addTimezone(vTimezoneList);
        						}
        							
        					}
        					else if(received[1].equalsIgnoreCase("VEVENT")){
	    						line = b.readLine();

	    	    	    		// Called on the background thread; the dialog was created in
	    	    	    		// onPreExecute.
	    	    	    		dialog.setProgress(progressCount++);
        						
	    						boolean isRecurring = false;
    	    	    	    		ArrayList vEvent = new ArrayList();
	    						
	    						// Gathers the event's lines up to END:VEVENT, which is not added.
	    						// Any line starting with rrule, ignoring case, marks the event as
	    						// recurring.
	    						while (line != null) {
	    	    	    			if(!line.equalsIgnoreCase("END:VEVENT")){
	    	    	    				vEvent.add(line);
	    	    	    				if(line.toLowerCase().startsWith("rrule".toLowerCase())){
	    	    	    					isRecurring = true;
	    	    	    				}
	    	    	        			line = b.readLine();
	    	    	    			}
	    	    	    			else{
	    	    	    				// Only blocks closed by END:VEVENT are counted as events.
	    	    	    				eventCounter++;
	    	    	    				break;
	    	    	    			}
	    	    	    		}
	    						// Here line is either END:VEVENT or null. Null means the file
	    						// ended mid-event, and the event is dropped.
	    						if(line == null){
	    	        				criterror = true;
	    	        				error = true;
	    						}
	    	    	    		else if(isRecurring){
	    							CalendarEntry t = null;
	    							
	    							try{
	    								t = buildEvent(vEvent,hasGuests);
	    							} catch(Exception e){
	    								// Any runtime failure in buildEvent, such as a date string
	    								// too short for parseTime, drops only this event and marks
	    								// error.
	    								error = true;			
	    							}
	    							if(t != null){
	        							iEntries.add(t);	
	        						}
	    						}
	    						else{
	    							CalendarEntry calEntry = null;
	    							
	    							try{
	    								calEntry = buildEvent(vEvent,hasGuests);
	    							} catch(Exception e){
	    								error = true;			
	    							}
	    							// A non-recurring entry counts as imported even when its
	    							// STATUS is cancelled; cancelled entries are simply not
	    							// written.
	    							if(calEntry != null){
	        							importedEventCounter++;
	        							
	        							if(calEntry.getEventStatus() != CalendarContract.Events.STATUS_CANCELED){
	        								saveEvent(calEntry);
	        							}
	        						}
	    						}
        					}
	    					else{
	    						// BEGIN of another component, for example VTODO. Only the BEGIN
	    						// line is skipped here; its inner lines then pass through the
	    						// non-BEGIN branch one at a time.
	    						line = b.readLine();
	    						// Null ends the loop. A file that ends without END:VCALENDAR never
	    						// reaches executeSuccess, so its deferred recurring entries are
	    						// not saved.
	    						if(line == null){
	    	        				error = true;
	    						}
	    						else if(line.equalsIgnoreCase("END:VCALENDAR")){
		        					executeSuccess(iEntries);
		        					break;
	    						}
	    					}
        				}
        				else{
        					// Steps over any other line, including the END line left by a block
        					// just handled. END:VCALENDAR saves the deferred entries and finishes
        					// this file.
        					line = b.readLine();
    						if(line == null){
        						error = true;
    						}
    						else if(line.equalsIgnoreCase("END:VCALENDAR")){
	        					executeSuccess(iEntries);
	        					break;
    						}
        					
        				}
        			}
        			// Close failures are ignored; read errors jump to the outer catch and the next
        			// file.
        			try {
        				b.close();
        			} catch (IOException e) {

        			}
    			
    		} catch (IOException e) {
    			//Do nothing
    		}
    	}
    }
    
    /**
     * Counts END:VEVENT lines in all checked files to size the progress bar, reading every file
     * once more on the calling thread (SdImport.onPreExecute). A file that fails partway adds
     * whatever was counted before the failure.
     */
    private int getNumberOfEvents(){
    	int result = 0;
    	
    	ArrayList<Integer> toImport = adapter.getCheckedFiles();
    	
    	for (int i : toImport) {
    		String line;
    		BufferedReader b;
    		
    		try {
    			b = new BufferedReader(new FileReader((File) calendarFiles.get(i)));
    			line = b.readLine();
    				
   					while (line != null) {	    						
   		    			if(line.equalsIgnoreCase("END:VEVENT")){
   		    	    		result++;
   		    			}
   						line = b.readLine();
   	    	    	}
   					
    				b.close();
    			
    		} catch (IOException e) {
    		}
    	}
    	return result;
    }
    
	/**
	 * Saves the deferred recurring entries of one file. For each saved entry, any range record
	 * with the same UID and the THISANDFUTURE flag rewrites the new series so it ends one second
	 * before the split instance. Then every recorded exception or excluded date with that UID and
	 * no ID yet receives the new row ID. Cancelled entries are counted but neither saved nor
	 * matched.
	 */
	private void executeSuccess(LinkedList<CalendarEntry> iEntries) {
		for (CalendarEntry e : iEntries) {
			importedEventCounter++;
			
			if(e.getEventStatus() != CalendarContract.Events.STATUS_CANCELED){
				// saveEvent returns null when the insert fails or no calendar is selected; nothing
				// more is done for that entry then.
				Uri myuri = saveEvent(e);
				if(myuri != null){
					// Provider row ID of the inserted series, taken from the last path segment of
					// the content URI.
					String id = myuri.getLastPathSegment();
					for(recurringEventData s : recRangeEventData){
						if(s.getUid().equals(e.getSyncId())){
							// getRange is true only for THISANDFUTURE; THISANDPRIOR records leave
							// the series unchanged.
							if(s.getRange()){
								// The rule is passed through NewEditEventActivity.deleteKey with
								// the UNTIL key before a new UNTIL is appended below.
								String eRRule = NewEditEventActivity.deleteKey(e.getRrule(), "UNTIL");
								Time t = new Time();
								boolean get = true;
								// Case-insensitive search of the platform zone IDs; when the
								// event's zone is one of them, its offset is taken from the
								// platform zone.
								for(String myTZ : TimeZone.getAvailableIDs()){
									if(myTZ.equalsIgnoreCase(e.getEventTimezoneNotNull())){
										final TimeZone timeZone = TimeZone.getTimeZone(e.getEventTimezoneNotNull());
										
										// With an offset of 3,600,000 ms at the event start, the
										// value set below lies 3,601,000 ms before the recorded
										// instance time.
										final Calendar cal = Calendar.getInstance(timeZone);
										cal.setTimeInMillis(s.getOriginalInstanceTimeAsLong());
										// The series ends one second before the instance the range starts at
										t.set(cal.getTimeInMillis() - timeZone.getOffset(e.getBegin())-1000);

										get = false;
										break;
									}
								}
								// The zone is unknown to the platform, so a SimpleTimeZone parsed
								// from the file's VTIMEZONE with that ID is used, or UTC when none
								// matches.
								if(get){
									TimeZone timeZone = TimeZone.getTimeZone("UTC");
									for(SimpleTimeZone tz : timeZones ){
										if(tz.getID().equalsIgnoreCase(e.getEventTimezoneNotNull())){
											timeZone = tz; 
											break;
										}
									}
									final Calendar cal = Calendar.getInstance(timeZone);
									cal.setTimeInMillis(s.getOriginalInstanceTimeAsLong());
									t.set(cal.getTimeInMillis() - timeZone.getOffset(e.getBegin())-1000);
								}
								// COUNT is removed as well, because the rule now ends by date and
								// iCalendar does not allow COUNT and UNTIL together in one rule.
								eRRule = NewEditEventActivity.deleteKey(eRRule, "COUNT") + ";UNTIL=" + t.format2445() + "Z";
								ContentValues values = new ContentValues();
								// DTSTART and a DURATION in seconds are written along with the
								// rule; for example, a 90-minute event gives P5400S.
								values.put(Events.DTSTART, e.getBegin());
								values.put(Events.DURATION, "P" + String.valueOf((e.getEnd()-e.getBegin())/1000)+"S");
								values.put(Events.RRULE, eRRule);
								Uri updateUri = null;
				    			updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
				    			context.getContentResolver().update(updateUri, values, null, null);
							}
						}
					}
					// Links recorded exceptions and excluded dates to this series; an entry that
					// already holds an ID keeps it.
					for(recurringEventData s : recEventData){
						if(s.getUid().equals(e.getSyncId())){
							if(s.getId() == null){
								s.setId(id);
							}
						}
					}
				}
			}
		}
		// Called once after all deferred entries of the file, so widgets are refreshed once per
		// file.
		MenuActions.updateWidgets(this, 0);
	}
    
    /**
     * Turns the raw lines of one VEVENT into a CalendarEntry, or returns null when a required date
     * value fails its pattern (stillGo false). Lines inside VALARM are set aside for getAlarm;
     * every other line is tried first as NAME:value, then as NAME;parameters:value. Times without
     * Z or TZID are read in the selected calendar's zone. As side effects, exceptions, excluded
     * dates and RANGE records are appended to recEventData and recRangeEventData for
     * executeSuccess.
     */
    private CalendarEntry buildEvent(ArrayList vEvent, Boolean hasGuests) {
    	
    	ArrayList alarms = new ArrayList();
    	LinkedList alarmLists = new LinkedList ();
    	
    	String title = "";
    	String description = "";
    	String location = "";
    	
    	// Every imported event takes the selected calendar's color.
    	int eventColor = selectedCalendar.getColor();
    	
    	boolean allDay = false;
    	
    	long start = 0;
    	
    	long end = 0;
    	
    	String duration = null;
    	
    	// Stays UTC for Z times and all-day dates. Floating times switch it to the calendar's
    	// zone, and a TZID switches it to the named zone.
    	String timezone = "UTC";
    	
    	// 0 is Events.AVAILABILITY_BUSY; only TRANSP:TRANSPARENT changes it to free.
    	int availability = 0;
    	
    	String organizer = "";     	
    	String syncId = null;     	
    	
    	String rrule = null;
    	
    	String rdate = null;
    	
    	ArrayList exDate = new ArrayList();
    	
    	int visibility = Events.ACCESS_DEFAULT;
    	
    	// Events without a STATUS line are stored as tentative.
    	int status = Events.STATUS_TENTATIVE;
    	
    	long originalInstanceTime = 0;
    	
    	// set when a RECURRENCE-ID was read
    	boolean isException = false;
    	
    	// set when a RECURRENCE-ID carries a RANGE parameter
    	boolean hasRange = false;
    	
    	// True only for RANGE=THISANDFUTURE; it is stored in the range record for executeSuccess.
    	boolean futureEvent = false;
    	
    	ArrayList attendees = new ArrayList();
    	
    	ArrayList rawAlarms = new ArrayList();
    	
    	CalendarEntry e = null;
    	
    	// Instants from the first RDATE line that has parameters; later parametered RDATE lines
    	// are ignored once this list holds data.
    	ArrayList rdateData = new ArrayList();
    	
    	// realNators is true while inside a VALARM block. realDates records that RDATE values were
    	// plain dates. stillGo turns false when a date value is rejected, which makes the method
    	// return null.
    	boolean realNators = false;
    	boolean realDates = false;
    	boolean stillGo = true;
    	
    	Matcher time;
    	
    	Iterator iter = vEvent.iterator();
    	
    	// Reset so that counter is the index of the line just taken from iter.
    	counter = 0;
    	
    	while(iter.hasNext()){
    		String eC = ((String) iter.next());
    		
    		// BEGIN:VALARM opens a new raw list and, since the flag is set first, is itself added.
    		// END:VALARM is not added, because the flag is cleared before the add test.
    		if(eC.equalsIgnoreCase("BEGIN:VALARM")){
    			rawAlarms = new ArrayList();
    			realNators = true;
    		}
    		else if(eC.equalsIgnoreCase("END:VALARM")){
    			alarmLists.add(rawAlarms);
    			realNators = false;
    		}
    		
    		if(realNators){
    			rawAlarms.add(eC);
    		}
    		else{
				// Matches properties without parameters: the name is letters, digits, underscores
				// and hyphens followed directly by a colon. "SUMMARY:Team call" gives SUMMARY and
				// "Team call"; a line with parameters hits a semicolon first and falls through to
				// the second pattern.
				Pattern pattern = Pattern.compile("([\\w-]+):(.*)",Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(eC);
				boolean matchFound = false;
				if(matcher.matches()){
		    		if(matcher.group(1).equalsIgnoreCase("summary")){
		    			// Continuation lines are joined through getMultipleLineText, which also
		    			// moves iter and counter past them.
		    			title = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("dtstart")){
		    			// A plain DTSTART must be a date-time; a date-only value without
		    			// VALUE=DATE is rejected and the event dropped.
		    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
		    			String rString = matcher.group(2);
		    			time = pattern.matcher(rString);
		    			if(time.matches()){
		    		    	// A trailing Z means UTC and leaves timezone as UTC. Otherwise the
		    		    	// time is floating, and both the instant and the stored zone follow
		    		    	// the selected calendar.
		    		    	if(rString.toLowerCase().endsWith("z")){
		    		    		start = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
		    		    	}
		    		    	else{
		    		    		start = parseTime(rString,null,false);
		    		    		timezone = selectedCalendar.getTimezone();
		    		    	}
		    			}
		    			else{
		    				error = true;
		    				stillGo = false;
		    			}
		    			matchFound = true;
		    			
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("dtend")){
		    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
		    			String rString = matcher.group(2);
		    			time = pattern.matcher(rString);
		    			if(time.matches()){
		    		    	if(rString.toLowerCase().endsWith("z")){
		    		    		end = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
		    		    	}
		    		    	else{
		    		    		// A floating DTEND is read in the calendar's zone too; the zone
		    		    		// field is set only by DTSTART.
		    		    		end = parseTime(rString,null,false);
		    		    	}
		    			}
		    			else{
		    				error = true;
		    				stillGo = false;
		    			}
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("UID")){
		    			syncId = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("organizer")){
		    			String organizerString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			// The whole value must be mailto: followed by an address, ignoring case;
		    			// group 1 is that address. A value of any other form leaves organizer
		    			// unchanged.
		    			Pattern p = Pattern.compile( "mailto:([a-z0-9!#$%&\'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&\'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(organizerString);
		    			if(m.matches()){
		    				organizer = m.group(1);
		    			}
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("description")){
		    			description = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("location")){
		    			location = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("attendee")){
		    			String attendeeString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			// getAttendee returns null for non-participants and for values without a
		    			// recognizable mailto address; those guests are dropped.
		    			Attendee s = getAttendee(attendeeString);
		    			if(s != null){
		    				attendees.add(s);
		    			}
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("transp")){
		    			if(matcher.group(2).equalsIgnoreCase("transparent")){
		    				availability = Events.AVAILABILITY_FREE;
		    			}
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("duration")){
		    			// Kept as raw text, for example PT1H; saveEvent converts it when no DTEND
		    			// was given.
		    			duration = matcher.group(2);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("rrule")){
		    			rrule = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("exdate")){
		    	    	// Comma-separated values, each classified on its own: a Z suffix means
		    	    	// UTC, a T means a floating date-time in the calendar zone, and anything
		    	    	// else is a date at UTC midnight. Each value ends up in recEventData
		    	    	// below.
		    	    	String[] seperateDates = matcher.group(2).split(",");
		    	    	for(int n= 0; n < seperateDates.length; n++){
		    	    		if(seperateDates[n].toLowerCase().endsWith("z")){
			    				exDate.add(parseTime(seperateDates[n],TimeZone.getTimeZone("UTC"),false));
		    	    		}
		    	    		else if(seperateDates[n].toLowerCase().contains("t")){
		    	    			exDate.add(parseTime(seperateDates[n],null,false));		    				
		    	    		}
		    	    		else{
			    				exDate.add(parseTime(seperateDates[n],null,true));		    	    			
		    	    		}
		    	    	}
		    	    	matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("rdate")){
		    	    	rdate = getMultipleLineText(vEvent,iter,matcher.group(2),stillGo);
		    	    	matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("class")){
		    			// Only these three CLASS values change the access level; anything else
		    			// keeps ACCESS_DEFAULT.
		    			String visString = matcher.group(2);
		    			if(visString.equalsIgnoreCase("confidential")){
		    				visibility =  Events.ACCESS_CONFIDENTIAL;
		    			}
		    			if(visString.equalsIgnoreCase("private")){
		    				visibility =  Events.ACCESS_PRIVATE;
		    			}
		    			if(visString.equalsIgnoreCase("public")){
		    				visibility =  Events.ACCESS_PUBLIC;
		    			}
		    			
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("status")){
		    			String stringStatus = matcher.group(2);
		    			// CANCELLED and CONFIRMED are mapped; other values keep the tentative
		    			// default.
		    			if(stringStatus.equalsIgnoreCase("cancelled")){
		    				status = Events.STATUS_CANCELED;
		    			}
		    			if(stringStatus.equalsIgnoreCase("confirmed")){
		    				status = Events.STATUS_CONFIRMED;
		    			}
		    			
		    			matchFound = true;
		    		}
		    		else if(matcher.group(1).equalsIgnoreCase("RECURRENCE-ID")){
		    			String orTime = matcher.group(2);
		    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
		    			time = pattern.matcher(orTime);
		    			// Only a date-time value is accepted here; a date-only RECURRENCE-ID
		    			// without VALUE=DATE drops the event.
		    			if(time.matches()){
			    	    	if(orTime.toLowerCase().endsWith("z")){
			    	    		originalInstanceTime = parseTime(orTime,TimeZone.getTimeZone("UTC"),false);
			    	    	}
			    	    	else{
			    	    		originalInstanceTime = parseTime(orTime,null,false);
			    	    	}
			    	    	isException = true;
		    			}
		    			else{
		    				error = true;
		    				stillGo = false;
		    			}
		    			matchFound = true;
		    		}
				}
				
				// Second form: a name followed by a semicolon and parameters. matchFound keeps a
				// line already handled above from being handled again.
				pattern = Pattern.compile("([\\w-]+);(.*)",Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(eC);
				if(matcher.matches() && !matchFound){
					String orTime = matcher.group(1);
					// canResume is true only for DTSTART, which has its own handling; the other
					// names go through the chain that begins with DTEND.
					boolean canResume = orTime.equalsIgnoreCase("dtstart");
					if(canResume){
						// Group 1 is the first parameter name, group 2 runs greedily to the last
						// colon, and group 3 is the value. Only one parameter is understood: with
						// two, group 2 holds both, so a VALUE test fails and a TZID lookup falls
						// back to UTC.
						pattern = Pattern.compile("dtstart;(\\w+)=(.*):(.*)",Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(eC);
						if(matcher.matches()){
					    	if(matcher.group(1).equalsIgnoreCase("TZID")){
					    		String[] timezoneNames = TimeZone.getAvailableIDs();
					    		String minimalGroupTwo = matcher.group(2);
					    		// Quoted TZID values have their quotes stripped before the lookup.
					    		if(minimalGroupTwo.startsWith("\"") && minimalGroupTwo.endsWith("\"")){
					    			minimalGroupTwo = minimalGroupTwo.substring(1, minimalGroupTwo.length()-1);
					    		}
					    		// Linear, case-insensitive search of the platform IDs. A hit
					    		// parses the time in that zone and stores the TZID text as the
					    		// event zone.
					    		for(int n = 0;n<timezoneNames.length;n++){
					    	    	if(timezoneNames[n].equalsIgnoreCase(minimalGroupTwo)){
					    	    		start = parseTime(matcher.group(3),TimeZone.getTimeZone(minimalGroupTwo),false);
					    	    		timezone = minimalGroupTwo;
					    	    		break;
					    	    	}
					    	    	// Reached on the last ID without a match. The file's own
					    	    	// VTIMEZONE with that ID is used, or UTC if there is none, and
					    	    	// the zone's display name becomes the stored event zone.
					    	    	if(n+1 == timezoneNames.length){
					    	    		TimeZone timeZone = TimeZone.getTimeZone("UTC");
					    	    		for(SimpleTimeZone tz : timeZones ){
					    					if(tz.getID().equalsIgnoreCase(minimalGroupTwo)){
					    						timeZone = tz; 
					    						break;
					    					}
					    				}
					    	    		timezone = timeZone.getDisplayName();
					    	    		start = parseTime(matcher.group(3),timeZone,false);
					    	    	}
					    		}
					    	}
					    	else if(matcher.group(1).equalsIgnoreCase("VALUE")){
					    		// VALUE=DATE marks the event all-day, with the start at UTC
					    		// midnight of that date.
					    		if(matcher.group(2).equalsIgnoreCase("DATE")){
						    		allDay = true;
						    		start = parseTime(matcher.group(3),null,true);
					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("DATE-TIME")){
					    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
					    			String rString = matcher.group(3);
					    			time = pattern.matcher(rString);
					    			if(time.matches()){				    		    	
						    	    	if(rString.toLowerCase().endsWith("z")){
						    	    		// The UTC instant is reinterpreted: t.set fills
						    	    		// wall-clock fields in the device zone, and normalize,
						    	    		// after t.timezone is switched, reads those fields in
						    	    		// the calendar zone. Start therefore moves by the
						    	    		// difference between the two offsets, which is nothing
						    	    		// when the zones agree. timezone stays UTC.
						    	    		start = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
						    	    		
						    	    		Time t = new Time();
						    	    		t.set(start);
						    	    		t.timezone = selectedCalendar.getTimezone();
						    	    		start = t.normalize(true);
						    	    		
						    	    	}
						    	    	else{
						    	    		start = parseTime(rString,null,false);
						    	    		timezone = selectedCalendar.getTimezone();
						    	    	} 
					    			}
					    			else{
					    				error = true;
					    				stillGo = false;
					    			}
					    		}
					    		else{
					    			error = true;
			    					stillGo = false;
					    		}
					    	}
						}
						else{
		    				error = true;
		    				stillGo = false;
		    			}
					}
					if(orTime.equalsIgnoreCase("dtend")){
						pattern = Pattern.compile("dtend;(\\w+)=(.*):(.*)",Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(eC);
						if(matcher.matches()){
					    	if(matcher.group(1).equalsIgnoreCase("TZID")){
					    		String[] timezoneNames = TimeZone.getAvailableIDs();
					    		String minimalGroupTwo = matcher.group(2);
					    		if(minimalGroupTwo.startsWith("\"") && minimalGroupTwo.endsWith("\"")){
					    			minimalGroupTwo = minimalGroupTwo.substring(1, minimalGroupTwo.length()-1);
					    		}
					    		for(int n = 0;n<timezoneNames.length;n++){
					    	    	if(timezoneNames[n].equalsIgnoreCase(minimalGroupTwo)){
					    	    		end = parseTime(matcher.group(3),TimeZone.getTimeZone(minimalGroupTwo),false);
					    	    		break;
					    	    	}
					    	    	if(n+1 == timezoneNames.length){
					    	    		TimeZone timeZone = TimeZone.getTimeZone("UTC");
					    	    		for(SimpleTimeZone tz : timeZones ){
					    					if(tz.getID().equalsIgnoreCase(minimalGroupTwo)){
					    						timeZone = tz; 
					    						break;
					    					}
					    				}
					    	    		end = parseTime(matcher.group(3),timeZone,false);
					    	    	}
					    		}
					    	}
					    	else if(matcher.group(1).equalsIgnoreCase("VALUE")){
					    		if(matcher.group(2).equalsIgnoreCase("DATE")){
						    		// A date DTEND becomes UTC midnight of that date. In iCalendar
						    		// that date is exclusive, so a one-day event ends at the
						    		// midnight after it. DTEND alone does not set allDay.
						    		end = parseTime(matcher.group(3),null,true);

									SimpleDateFormat FOMATTERUTC = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
									FOMATTERUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("DATE-TIME")){
					    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
					    			String rString = matcher.group(3);
					    			time = pattern.matcher(rString);
					    			if(time.matches()){				    		    	
						    	    	if(rString.toLowerCase().endsWith("z")){
						    	    		end = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
						    	    		
						    	    		Time t = new Time();
						    	    		t.set(end);
						    	    		t.timezone = selectedCalendar.getTimezone();
						    	    		end = t.normalize(true);
						    	    		
						    	    	}
						    	    	else{
						    	    		end = parseTime(rString,null,false);
						    	    	} 
					    			}
					    			else{
					    				error = true;
					    				stillGo = false;
					    			}
					    		}
					    		else{
					    			error = true;
			    					stillGo = false;
					    		}
					    	}
						}
						else{
		    				error = true;
		    				stillGo = false;
		    			}
					}
					else if(orTime.equalsIgnoreCase("summary")){
		    			// The lazy pattern takes the text after the first colon, so
		    			// "LANGUAGE=en:Talk: part 2" gives "Talk: part 2".
		    			String summary = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			Pattern p = Pattern.compile( ".*?:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(summary);
		    			if(m.matches()){
		    				title = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("organizer")){
		    			String organizerString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			Pattern p = Pattern.compile( ".*:mailto:([a-z0-9!#$%&\'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&\'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(organizerString);
		    			if(m.matches()){
		    				organizer = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("UID")){
		    			String uIDString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			// The greedy pattern takes the text after the last colon as the UID, or
		    			// the whole joined value when there is no colon.
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(uIDString);
		    			if(m.matches()){
		    				syncId = m.group(1);
		    			}
		    			else{
		    				syncId = uIDString;
		    			}
					}
					else if(orTime.equalsIgnoreCase("description")){
		    			String desString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			// Same greedy form as UID, so description, location and the fields below
		    			// take the text after the last colon; a value with no colon leaves the
		    			// field unchanged.
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(desString);
		    			if(m.matches()){
		    				description = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("location")){
		    			String locString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(locString);
		    			if(m.matches()){
		    				location = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("attendee")){
		    			String attendeeString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			Attendee s = getAttendee(attendeeString);
		    			if(s != null){
		    				attendees.add(s);
		    			}
					}
					else if(orTime.equalsIgnoreCase("transp")){
		    			// TRANSP, DURATION, CLASS and STATUS are read from the line itself,
		    			// without joining continuation lines.
		    			String transpString = matcher.group(2);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(transpString);
		    			if(m.matches()){
			    			String string = m.group(1);
			    			if(string.equalsIgnoreCase("transparent")){
			    				availability = Events.AVAILABILITY_FREE;
			    			}
		    			}
					}
					else if(orTime.equalsIgnoreCase("duration")){
		    			String durationString = matcher.group(2);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(durationString);
		    			if(m.matches()){
		    				duration = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("rrule")){
		    			String rruleString = getMultipleLineText(vEvent, iter, matcher.group(2),stillGo);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(rruleString);
		    			if(m.matches()){
		    				rrule = m.group(1);
		    			}
					}
					else if(orTime.equalsIgnoreCase("class")){
		    			String classString = matcher.group(2);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(classString);
		    			if(m.matches()){
		    				String visString = m.group(1);
			    			if(visString.equalsIgnoreCase("confidential")){
			    				visibility =  Events.ACCESS_CONFIDENTIAL;
			    			}
			    			if(visString.equalsIgnoreCase("private")){
			    				visibility =  Events.ACCESS_PRIVATE;
			    			}
			    			if(visString.equalsIgnoreCase("public")){
			    				visibility =  Events.ACCESS_PUBLIC;
			    			}
		    			}
					}
					else if(orTime.equalsIgnoreCase("status")){
		    			String stringStatus = matcher.group(2);
		    			Pattern p = Pattern.compile( ".*:(.*)", Pattern.CASE_INSENSITIVE);
		    			Matcher m = p.matcher(stringStatus);
		    			if(m.matches()){
		    				String parse = m.group(1);
			    			if(parse.equalsIgnoreCase("cancelled")){
			    				status = Events.STATUS_CANCELED;
			    			}
			    			if(parse.equalsIgnoreCase("confirmed")){
			    				status = Events.STATUS_CONFIRMED;
			    			}
		    			}
					}
					else if(orTime.equalsIgnoreCase("RECURRENCE-ID")){
						// Same three-group form as DTSTART. TZID and VALUE set isException, while
						// RANGE records a range instead.
						pattern = Pattern.compile("RECURRENCE-ID;(\\w+)=(.*):(.*)",Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(eC);
						if(matcher.matches()){
					    	if(matcher.group(1).equalsIgnoreCase("TZID")){
					    		String[] timezoneNames = TimeZone.getAvailableIDs();
					    		String minimalGroupTwo = matcher.group(2);
					    		if(minimalGroupTwo.startsWith("\"") && minimalGroupTwo.endsWith("\"")){
					    			minimalGroupTwo = minimalGroupTwo.substring(1, minimalGroupTwo.length()-1);
					    		}
					    		for(int n = 0;n<timezoneNames.length;n++){
					    	    	if(timezoneNames[n].equalsIgnoreCase(minimalGroupTwo)){
					    	    		originalInstanceTime = parseTime(matcher.group(3),TimeZone.getTimeZone(minimalGroupTwo),false);
					    	    		break;
					    	    	}
					    	    	if(n+1 == timezoneNames.length){
					    	    		TimeZone timeZone = TimeZone.getTimeZone("UTC");
					    	    		for(SimpleTimeZone tz : timeZones ){
					    					if(tz.getID().equalsIgnoreCase(minimalGroupTwo)){
					    						timeZone = tz; 
					    						break;
					    					}
					    				}
					    	    		originalInstanceTime = parseTime(matcher.group(3),timeZone,false);
					    	    	}
					    		}
				    			// Set even when the zone lookup fell back to UTC.
				    			isException = true;
					    		
					    	}
					    	else if(matcher.group(1).equalsIgnoreCase("VALUE")){
					    		if(matcher.group(2).equalsIgnoreCase("DATE")){
						    		originalInstanceTime = parseTime(matcher.group(3),null,true);
						    		isException = true;
					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("DATE-TIME")){
					    			pattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*",Pattern.CASE_INSENSITIVE);
					    			String rString = matcher.group(3);
					    			time = pattern.matcher(rString);
					    			if(time.matches()){				    		    	
						    	    	if(rString.toLowerCase().endsWith("z")){
						    	    		originalInstanceTime = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
						    	    	}
						    	    	else{
						    	    		originalInstanceTime = parseTime(rString,null,false);
						    	    	} 
						    	    	isException = true;
					    			}
					    			else{
					    				error = true;
					    				stillGo = false;
					    			}
					    	    	
					    		}
					    		else{
					    			error = true;
			    					stillGo = false;
					    		}
					    	}
					    	else if(matcher.group(1).equalsIgnoreCase("RANGE")){
					    		// THISANDFUTURE requires a UTC date-time; the instance time then
					    		// marks where executeSuccess ends the series.
					    		if(matcher.group(2).equalsIgnoreCase("THISANDFUTURE")){
					    			String rString = matcher.group(3);
					    			time = Pattern.compile("[\\d]{8}T[\\d]{6}Z",Pattern.CASE_INSENSITIVE).matcher(rString);
					    			if(time.matches()){
								    			originalInstanceTime = parseTime(rString,TimeZone.getTimeZone("UTC"),false);
					    			}
					    			else{
					    				error = true;
					    				stillGo = false;
					    			}
					    			futureEvent = true;
					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("THISANDPRIOR")){
					    			futureEvent = false;
					    		}
					    		else{
					    			error = true;
			    					stillGo = false;
					    		}
					    		// RANGE lines never set isException, so they add nothing to
					    		// recEventData.
					    		hasRange = true;
					    	}
						}
						else{
		    				error = true;
		    				stillGo = false;
		    			}
					}
					// Only the first RDATE line with parameters is read. Its values become
					// instants here and are formatted back to text after the loop.
					if(orTime.equalsIgnoreCase("RDATE") && rdateData.size() == 0){
						pattern = Pattern.compile("RDATE;(\\w+)=(.*):(.*)",Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(eC);
						if(matcher.matches()){
							if(matcher.group(1).equalsIgnoreCase("TZID")){
								String dData = getMultipleLineText(vEvent, iter, matcher.group(3),stillGo);
								String[] seperated = dData.split(",");
								for(int n=0; n< seperated.length; n++){
						    		String[] timezoneNames = TimeZone.getAvailableIDs();
						    		for(int p = 0;p<timezoneNames.length;p++){
						    	    	// Unlike DTSTART, the TZID value is used as written,
						    	    	// quotes included, for every date on the line.
						    	    	if(timezoneNames[p].equalsIgnoreCase(matcher.group(2))){
											rdateData.add(parseTime(seperated[n],TimeZone.getTimeZone(matcher.group(2)),false));
						    	    		break;
						    	    	}
						    	    	// No platform zone matched, so the file's VTIMEZONE or UTC
						    	    	// is used, and the break leaves the ID loop for the next
						    	    	// date.
						    	    	if(p+1 == timezoneNames.length){
						    	    		TimeZone timeZone = TimeZone.getTimeZone("UTC");
						    	    		for(SimpleTimeZone tz : timeZones ){
						    					if(tz.getID().equalsIgnoreCase(matcher.group(2))){
						    						timeZone = tz; 
						    						break;
						    					}
						    				}
											rdateData.add(parseTime(seperated[n],timeZone,false));
						    	    		break;
						    	    	}
						    		}
								}
							}
							else if(matcher.group(1).equalsIgnoreCase("VALUE")){
					    		if(matcher.group(2).equalsIgnoreCase("DATE")){
									String seperator = getMultipleLineText(vEvent, iter, matcher.group(3),stillGo);
									String[] seperated = seperator.split(",");
									for(int n=0; n< seperated.length; n++){
										rdateData.add(parseTime(seperated[n],null,true));
									}
									// These dates are later formatted without a time part.
									realDates = true;
					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("DATE-TIME")){
					    	    	String rString = matcher.group(3);
					    	    	// The Z test looks only at the first value; the whole joined
					    	    	// list is then read either as UTC or as floating times in the
					    	    	// calendar zone.
					    	    	if(rString.toLowerCase().endsWith("z")){
										String seperator = getMultipleLineText(vEvent, iter, rString,stillGo);
										String[] seperated = seperator.split(",");
										for(int n=0; n<seperated.length; n++){
											rdateData.add(parseTime(seperated[n],TimeZone.getTimeZone("UTC"),false));
										}
					    	    	}
					    	    	else{
										String seperator = getMultipleLineText(vEvent, iter, rString,stillGo);
										String[] seperated = seperator.split(",");
										for(int n=0; n<seperated.length; n++){
											rdateData.add(parseTime(seperated[n],null,false));
										}
					    	    	} 
					    		}
					    		else{
			    					error = true;
			    					stillGo = false;
					    		}
					    	}
							else{
								error = true;
		    					stillGo = false;
							}
						}
					}
					// Every EXDATE line with parameters is read, appending to the same list as
					// plain EXDATE lines.
					if(orTime.equalsIgnoreCase("EXDATE")){
						pattern = Pattern.compile("EXDATE;(\\w+)=(.*):(.*)",Pattern.CASE_INSENSITIVE);
						matcher = pattern.matcher(eC);
						if(matcher.matches()){
					    	if(matcher.group(1).equalsIgnoreCase("TZID")){
					    		String dData = getMultipleLineText(vEvent, iter, matcher.group(3),stillGo);
								String[] seperated = dData.split(",");
								for(int n=0; n< seperated.length; n++){
						    		String[] timezoneNames = TimeZone.getAvailableIDs();
						    		for(int p = 0;p<timezoneNames.length;p++){
						    	    	if(timezoneNames[p].equalsIgnoreCase(matcher.group(2))){
						    	    		exDate.add(parseTime(seperated[n],TimeZone.getTimeZone(matcher.group(2)),false));
						    	    		break;
						    	    	}
						    	    	if(p+1 == timezoneNames.length){
						    	    		TimeZone timeZone = TimeZone.getTimeZone("UTC");
						    	    		for(SimpleTimeZone tz : timeZones ){
						    					if(tz.getID().equalsIgnoreCase(matcher.group(2))){
						    						timeZone = tz; 
						    						break;
						    					}
						    				}
						    	    		exDate.add(parseTime(seperated[n],timeZone,false));
						    	    		break;
						    	    	}
						    		}
								}
							}
					    	else if(matcher.group(1).equalsIgnoreCase("VALUE")){
					    		if(matcher.group(2).equalsIgnoreCase("DATE")){
									String d = getMultipleLineText(vEvent, iter, matcher.group(3),stillGo);
									String[] seperated = d.split(",");
									for(int n=0; n<seperated.length; n++){
										exDate.add(parseTime(seperated[n],null,true));
									}
					    		}
					    		else if(matcher.group(2).equalsIgnoreCase("DATE-TIME")){
					    	    	String rString = matcher.group(3);
					    	    	if(rString.toLowerCase().endsWith("z")){
										String d = getMultipleLineText(vEvent, iter, rString,stillGo);
										String[] seperated = d.split(",");
										for(int n=0; n<seperated.length; n++){
											exDate.add(parseTime(seperated[n],TimeZone.getTimeZone("UTC"),false));
										}
					    	    	}
					    	    	else{
										String seperator = getMultipleLineText(vEvent, iter, rString,stillGo);
										String[] seperated = seperator.split(",");
										for(int n=0; n<seperated.length; n++){
											exDate.add(parseTime(seperated[n],null,false));
										}
					    	    	} 
					    		}
					    		else{
			    					error = true;
			    					stillGo = false;
					    		}
					    	}
							else{
								error = true;
		    					stillGo = false;
							}
						}
					}
				}
    		}
			// Moves counter to the index of the line the next pass will take.
			counter ++;
		}
    	
    	Iterator it2 = alarmLists.iterator();
    	  
		// Start time used for the absolute-trigger arithmetic in getAlarm.
		long offsetStart = start;
    	
    	// Nothing below runs for a rejected event, so a dropped event leaves no exception, alarm
    	// or range data behind.
    	if(stillGo){
    		
    		// An overriding instance is recorded by UID and original instance time; executeSuccess
    		// later attaches the series' row ID.
    		if(isException){
    			recEventData.add(new recurringEventData(syncId, originalInstanceTime));
    		}
    		
    		// Excluded dates are recorded the same way as overridden instances rather than stored
    		// in an EXDATE column; saveEvent clears that column.
    		if(exDate.size() > 0){
    			Iterator irEDate = exDate.iterator();
    			  
    	    	while(irEDate.hasNext()){
    	    		long date = (Long) irEDate.next();
    	    		recEventData.add(new recurringEventData(syncId, date));
    	    	}
    		}
    		
    		// One value per VALARM: minutes before start for display alarms, -1 for any other
    		// kind.
    		while(it2.hasNext()){
    			ArrayList a = (ArrayList) it2.next();
    			alarms.add(getAlarm(a,offsetStart));
    		}
    		
    		// hasAlarm is true whenever a VALARM block exists, even if its value is -1.
    		boolean hasAlarm = false;
    		
    		if(alarms.size()>0){
    			hasAlarm = true;
    		}
    		
    		
    		// Turns the collected instants into RDATE text: date-times become comma-separated UTC
    		// values in yyyyMMdd'T'HHmmss'Z' form, and dates become yyyyMMdd in the calendar's
    		// zone. This replaces any RDATE text read from a line without parameters.
    		if (rdateData.size() > 0) {
    			rdate = "";
    			Iterator rDate = rdateData.iterator();
    			while (rDate.hasNext()) {
    				long date = (Long) rDate.next();
    				if (!realDates) {
    					SimpleDateFormat FOMATTERUTC = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    					FOMATTERUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    					if (rdate.length() != 0) {
    						rdate += ",";
    					}
    					rdate += FOMATTERUTC.format(new Date(date));
    				} else {

    					SimpleDateFormat FOMATTERUTC = new SimpleDateFormat("yyyyMMdd");
    					FOMATTERUTC.setTimeZone(TimeZone.getTimeZone(selectedCalendar.getTimezone()));
    					if (rdate.length() != 0) {
    						rdate += ",";
    					}
    					rdate += FOMATTERUTC.format(new Date(date));
    				}
    			}
    		}
    		
    		// Without attendees, no organizer is passed on.
    		if(attendees.size() == 0){
    			organizer = "";
    		}
    		e = new CalendarEntry(context,"",title,location,description,offsetStart,end,allDay,eventColor,hasAlarm,selectedCalendar.getName(),selectedCalendar.getAccountName(),rrule,selectedCalendar.getID(),false);
			e.addDetails(context,organizer,true,rdate,duration,0L,0L,status,1,timezone,visibility,availability,null, null, null, null, 0L, 0, 0L, 0,0,0,0,syncId,null, 0);
    		
			Iterator itt = alarms.iterator();
    		
    		// Every alarm value, -1 included, is added with method 1, which is
    		// Reminders.METHOD_ALERT in the provider; saveEvent skips the -1 values when inserting
    		// reminders.
    		while(itt.hasNext()){
    			int minutes = (Integer) itt.next();
    			e.addAlarm(minutes, 1);
    		}
    		
    		// Attendees are kept only when the user agreed and the organizer's address belongs to
    		// a calendar whose account name equals the selected calendar's sync account.
    		// getAccountNameFromOrganizer returns an empty string when no calendar matches.
    		if(hasGuests && getAccountNameFromOrganizer(organizer).equalsIgnoreCase(selectedCalendar.getSyncAccount())){ 
	    		Iterator itR = attendees.iterator();
    			
    			while(itR.hasNext()){
    				Attendee a = (Attendee) itR.next();
    					e.addAttendee(context,"",a.getName(),a.getEmail(),a.getStatus());
    			}
    			
    		}
    		
    		// Recorded only for accepted events, together with the flag that executeSuccess
    		// checks.
    		if(hasRange){
    			recRangeEventData.add(new recurringEventData(syncId, originalInstanceTime, futureEvent));
    		}
    	}
		return e;
    }
    
	/**
	 * Looks up the calendar whose OWNER_ACCOUNT equals the address, ignoring case, and returns its
	 * ACCOUNT_NAME. The first match wins, an empty string means no calendar belongs to that
	 * address, and the cursor is closed on both exits.
	 */
	private String getAccountNameFromOrganizer(String or) {
		Cursor calendars = null;

		calendars = context.getContentResolver().query(
		CalendarContract.Calendars.CONTENT_URI, new String[] {
		CalendarContract.Calendars.OWNER_ACCOUNT,
		CalendarContract.Calendars.ACCOUNT_NAME, }, null,
				null, null);
		while (calendars.moveToNext()) {
			if (or.equalsIgnoreCase(calendars.getString(0))){
				or = calendars.getString(1);
				calendars.close();
				return or;
			}	
		}
		calendars.close();
		return "";
	}

	/**
	 * Unfolds a value spread over several lines. It looks at the line after the current one
	 * (counter+1), drops one leading space, and stops when that line starts a known property.
	 * Otherwise the line is appended and both iter and counter step past it, so buildEvent does
	 * not read it again. For example, "DESCRIPTION:Line o" followed by " ne" yields "Line one".
	 */
	private String getMultipleLineText(ArrayList vEvent, Iterator iter, String rText, boolean startPress) {
    	while(iter.hasNext()){
    		// This index is valid while iter has a next element, because counter is the index of
    		// the element iter returned last.
    		String nextL = (String) vEvent.get(counter+1);
    		if(nextL.startsWith(" ")){
    			nextL = nextL.substring(1);
    		}
    		// A property start is a name of at least three word or hyphen characters followed by a
    		// colon or semicolon. Names not in icalContents, such as TRIGGER, are treated as text
    		// and joined.
    		Pattern regExp = Pattern.compile("(^[\\w-]{3,})[:;].*", Pattern.CASE_INSENSITIVE);
    		Matcher m = regExp.matcher(nextL);
    		if(m.matches()){
    			if(isIcalProperty(m.group(1))){break;}
    		}
    		rText += nextL;
    		iter.next();
			counter ++;
    	}
    	return rText;
	}
	/**
	 * True for any name in icalContents, compared without case, and for any name starting with x-.
	 */
	private boolean isIcalProperty(String s){
		for(String t : icalContents){
			if(s.equalsIgnoreCase(t) || s.toLowerCase().startsWith("x-")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an Attendee from an ATTENDEE value. A quoted address is first rewritten to plain
	 * form; then the email, CN name, role and PARTSTAT are each read by a separate pattern. It
	 * returns null, dropping the guest, when no address is found (which also sets error when the
	 * pattern fails) or when ROLE=NON-PARTICIPANT.
	 */
	private Attendee getAttendee(String s){
		String attendee = s;
			
		// "...:mailto:'x@y'" becomes ":mailto:x@y". The parameters before it are discarded along
		// with the quotes, so CN and PARTSTAT are not found afterwards.
		Pattern p = Pattern.compile( "^.*:mailto:'(.*)'", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(attendee);
		if(m.matches()){
			attendee = ":mailto:"+m.group(1);
		}

		// Group 1 is the address after the last ":mailto:". The optional group lets a bare mailto:
		// match with no address, which then counts as not found in the final check.
		p = Pattern.compile( ".*:mailto:([a-z0-9!#$%&\'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&\'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE);
		m = p.matcher(attendee);
		String email = null;
		if(m.matches()){
				email = m.group(1);
		}
		else{
			error = true;
		}

		String name = email;
		// CN must consist of letters, digits, underscores and spaces and be followed by a colon,
		// semicolon or | and more text; otherwise the address is used as the name.
		p = Pattern.compile( ".*;CN=([\\w\\d\\s]+)[:|;]{1}.+", Pattern.CASE_INSENSITIVE);
		m = p.matcher(attendee);
		if(m.matches()){
			String group = m.group(1);
			name = group.replace("\"","");
		}
		
		int type = Attendees.TYPE_NONE;
		// Non-participants get TYPE_OPTIONAL only as a marker; the check before the return then
		// rejects them.
		p = Pattern.compile( ".*;ROLE=NON-PARTICIPANT[:|;]{1}.+", Pattern.CASE_INSENSITIVE);
		m = p.matcher(attendee);
		if(m.matches()){
			type = Attendees.TYPE_OPTIONAL;
		}
		
		int status = Attendees.ATTENDEE_STATUS_NONE;
		// NEEDS-ACTION maps to invited, and ACCEPTED, DECLINED and TENTATIVE map to their own
		// states; any other value, or none, leaves STATUS_NONE.
		p = Pattern.compile( ".*;PARTSTAT=([\\w-]+)[:|;]{1}.+", Pattern.CASE_INSENSITIVE);
		m = p.matcher(attendee);
		if(m.matches()){
			String group = m.group(1);
			if(group.equalsIgnoreCase("NEEDS-ACTION")){
				status = Attendees.ATTENDEE_STATUS_INVITED;
			}
			else if(group.equalsIgnoreCase("ACCEPTED")){
				status = Attendees.ATTENDEE_STATUS_ACCEPTED;
				
			}
			else if(group.equalsIgnoreCase("DECLINED")){
				status = Attendees.ATTENDEE_STATUS_DECLINED;
				
			}
			else if(group.equalsIgnoreCase("TENTATIVE")){
				status = Attendees.ATTENDEE_STATUS_TENTATIVE;
			}
			else{
				status = Attendees.ATTENDEE_STATUS_NONE;
			}
		}
		if(type == Attendees.TYPE_NONE && email != null){
			return new Attendee(context,"",name,email,status);
		}
		return null;
	}
    
    /**
     * Reads one VALARM's lines and returns minutes before start for a DISPLAY alarm, or -1 for any
     * other action. A relative TRIGGER such as -PT15M gives 15, and PT5M gives -5, meaning after
     * the start. An absolute UTC trigger gives (start - trigger - calendar offset at start) /
     * 60000, so a trigger 1,800,000 ms before start in a zone with offset 0 gives 30. An
     * unreadable trigger sets error and returns -1.
     */
    private Integer getAlarm(ArrayList list, long start){
    	int millisPerMinute = 60000;
    	boolean isDisplayAlarm = false;
    	int time = 0;
    	Iterator it = list.iterator();
    	while(it.hasNext()){
    		String stri = (String) it.next();
    		// Only an exact ACTION:DISPLAY line, ignoring case, makes the alarm usable.
    		if(stri.equalsIgnoreCase("action:display")){
    			isDisplayAlarm = true;
    		}
    		// Matches TRIGGER with or without parameters; group 1 is the text after the last
    		// colon.
    		Pattern regExp = Pattern
    				.compile("TRIGGER.*:(.*)", Pattern.CASE_INSENSITIVE);
    		Matcher m = regExp.matcher(stri);
    		if (m.matches()) {
    			String rString = m.group(1);
    			regExp = Pattern
    					.compile("([-]?)P(.*)", Pattern.CASE_INSENSITIVE);
    			m = regExp.matcher(rString);
    			if (m.matches()) {
    				if (m.group(1).equalsIgnoreCase("-")) {
    					time = durationToMin(m.group(2));
    				} else {
    					time = durationToMin(m.group(2)) * -1;
    				}
    			} else {
    				regExp = Pattern
    						.compile("[\\d]{8}T[\\d]{6}Z",Pattern.CASE_INSENSITIVE);
    				m = regExp.matcher(rString);
    				if (m.matches()) {
    					Time t = new Time();
    					t.set(start - TimeZone.getDefault().getOffset(start));
    					t.set(parseTime(rString,TimeZone.getTimeZone("UTC"),false) - TimeZone.getDefault().getOffset(start));
    		
    					time = (int) ((start - parseTime(rString,TimeZone.getTimeZone("UTC"),false) - TimeZone.getTimeZone(selectedCalendar.getTimezone()).getOffset(start))/ millisPerMinute);
    				} else {
    					error = true;
    					isDisplayAlarm = false;
    				}
    			}
    		}
    	}
    	if(isDisplayAlarm){
    		return time;
    	}
    	else{
    		return -1;
    	}
    }
    
    /**
     * Converts the part of an iCalendar duration after P into minutes. The number before D counts
     * as days, the one between T (or D) and H as hours, and the one before M as minutes; seconds
     * are ignored. "T15M" gives 15, and "1DT2H30M" gives 1440 + 120 + 30 = 1590.
     */
    private Integer durationToMin(String string){
    	int min = 0;
    	
    	int dHelp = string.lastIndexOf("D");
    	if(dHelp != -1){
    		min += 1440 * Integer.parseInt(string.substring(0, dHelp));
    	}
    	// Hours start after T, or after D when there is no T.
    	dHelp = string.lastIndexOf("T");
    	if(dHelp == -1){
    		dHelp = string.lastIndexOf("D");
    	}
    	int hHelp = string.lastIndexOf("H");
    	if(hHelp != -1){
    		min += 60 * Integer.parseInt(string.substring(dHelp +1, hHelp));
    		dHelp = hHelp;
    	}
    	int mHelp = string.lastIndexOf("M");
    	if(mHelp != -1){
    		// dHelp now points at H when hours were present, so the minutes start right after it.
    		min += Integer.parseInt(string.substring(dHelp +1, mHelp));
    	}
    	
    	return min;
    }
    
    /**
     * Converts a basic-format iCalendar date or date-time to epoch milliseconds by fixed
     * positions: YYYYMMDD at 0-7 and HHMMSS at 9-14, so anything after position 14, such as Z, is
     * ignored. allDay values become UTC midnight whatever timeZone is, and a null timeZone means
     * the selected calendar's zone. Strings shorter than needed throw, which icalImport catches
     * per event.
     */
    private long parseTime(String t, TimeZone timeZone, boolean allDay){
    	Calendar calendar;
    	Integer year;
    	Integer month;
    	Integer day;
    	Integer hour;
    	Integer minute;
    	Integer second;
    	if(allDay){
        	year = Integer.parseInt(t.substring(0, 4));
        	// Calendar months are zero-based, so 01 becomes 0.
        	month = Integer.parseInt(t.substring(4,6))-1;
        	day = Integer.parseInt(t.substring(6, 8));
        	calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        	calendar.set(year, month, day,0,0,0);
        	// getInstance starts from the current time, so clearing the milliseconds keeps the
        	// current instant's millis out of the result.
        	calendar.set(Calendar.MILLISECOND, 0);
    	}
    	else{
    		if(timeZone != null){
            	year = Integer.parseInt(t.substring(0, 4));
            	month = Integer.parseInt(t.substring(4,6))-1;
            	day = Integer.parseInt(t.substring(6, 8));
            	hour = Integer.parseInt(t.substring(9,11));
            	minute = Integer.parseInt(t.substring(11,13));
            	second = Integer.parseInt(t.substring(13,15));
            	calendar = Calendar.getInstance(timeZone);
				calendar.set(year, month, day, hour, minute, second);
				calendar.set(Calendar.MILLISECOND, 0);
    		}
    		else{
            	year = Integer.parseInt(t.substring(0, 4));
            	month = Integer.parseInt(t.substring(4,6))-1;
            	day = Integer.parseInt(t.substring(6, 8));
            	hour = Integer.parseInt(t.substring(9,11));
            	minute = Integer.parseInt(t.substring(11,13));
            	second = Integer.parseInt(t.substring(13,15));

            	calendar = Calendar.getInstance(TimeZone.getTimeZone(selectedCalendar.getTimezone()));
				calendar.set(year, month, day, hour, minute, second);
				calendar.set(Calendar.MILLISECOND, 0);
    		}
    	}
    	long myReturn = calendar.getTimeInMillis();
    	
		return myReturn;
    }
    
/**
 * Builds a SimpleTimeZone from the lines between BEGIN:VTIMEZONE and END:VTIMEZONE and adds it to
 * timeZones under its TZID. A STANDARD section supplies the standard offset (TZOFFSETTO) and the
 * rule for leaving daylight time; a DAYLIGHT section supplies the rule for entering it. Each RRULE
 * must name BYMONTH and BYDAY and each DTSTART must give a local time, or the zone is dropped and
 * error is set. When there are several sections of one kind, the last one's values win.
 */
@SuppressWarnings("deprecation")
		private void addTimezone(LinkedList vTimezoneList){
    	
    	int millisPerMinute = 60000;
    	
    	Iterator it = vTimezoneList.iterator();
    	
    	String timeZoneID = null;
    	
    	boolean hasDaylightSaving = false;
    	
    	// Default saving of one hour, replaced by the offset difference of each section.
    	int dlSavings = 60*60*1000;
    	
    	int rawOffset = 0;
    	
    	int startMonth = 0;
    	int day = 0;
    	int startDayOfWeek = 0;
    	int startTime = 0;
    	
    	int endMonth = 0;
    	int endDay = 0;
    	int endDayOfWeek = 0;
    	int endTime = 0;
    	
    	boolean recognized = true;
    	
    	int offset = rawOffset;
    	
    	while(it.hasNext()){

    		String eC = ((String) it.next());
    		
			Pattern pattern = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(eC);

	    	if(matcher.matches()){
	    		
	    		// TZID line; a TZID with parameters does not match this pattern.
	    		if(matcher.group(1).equalsIgnoreCase("TZID")){
	    			timeZoneID = matcher.group(2);
	    		}
	
	    		if(matcher.group(1).equalsIgnoreCase("BEGIN")){
	    			if(matcher.group(2).equalsIgnoreCase("STANDARD")){
	    				offset = 0;
	        	    	while(it.hasNext()){
	        	    	
	        	    		pattern = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
	        	    		eC = ((String) it.next());
	        	    		
	        	    		if(eC.equalsIgnoreCase("END:STANDARD")){
	        	    			break;
	        	    		}
	        	    		matcher = pattern.matcher(eC);

	        		    	if(matcher.matches()){
	        		    	if(matcher.group(1).equalsIgnoreCase("TZOFFSETFROM")){
	        		    		String codd = matcher.group(2).substring(1);
	        		        	// Offsets such as +0130 are read as hours and minutes with the
	        		        	// sign applied: 1 h + 30 min gives 5,400,000 ms, and -0500 gives
	        		        	// -18,000,000 ms.
	        		        	offset = ((Integer.parseInt(codd.substring(0,2))*millisPerHour) + (Integer.parseInt(codd.substring(2).trim())*millisPerMinute)) * (matcher.group(2).startsWith("-") ? -1 : 1);
	        		    	}
	        		    	else if(matcher.group(1).equalsIgnoreCase("TZOFFSETTO")){
	        		        	String codd = matcher.group(2).substring(1);
	        		        	rawOffset = ((Integer.parseInt(codd.substring(0,2))*millisPerHour) + (Integer.parseInt(codd.substring(2).trim())*millisPerMinute)) * (matcher.group(2).startsWith("-") ? -1 : 1);
	        		    	}
	        		    	else if(matcher.group(1).equalsIgnoreCase("RRULE")){
	        		        	String codd = matcher.group(2);
	        		    		pattern = Pattern.compile(".*BYMONTH=([\\d]+).*", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		if(matcher.matches()){
	        		    		 	// Zero-based month, as SimpleTimeZone expects; BYMONTH=10
	        		    		 	// gives 9.
	        		    		 	endMonth = Integer.parseInt(matcher.group(1))-1;
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}

	        		    		// One signed digit and a two-letter day: -1SU is the last Sunday
	        		    		// and 2MO the second Monday.
	        		    		pattern = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		
	        		    		if(matcher.matches()){
	        		    			endDay = Integer.parseInt(matcher.group(1));
	        		    			String dayBU = matcher.group(2);
	        		    			// These numbers match Calendar.SUNDAY (1) through
	        		    			// Calendar.SATURDAY (7), the day constants SimpleTimeZone
	        		    			// takes.
	        		    			if(dayBU.equalsIgnoreCase("SU")){
	        		    				endDayOfWeek = 1;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("MO")){
	        		    				endDayOfWeek = 2;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("TU")){
	        		    				endDayOfWeek = 3;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("WE")){
	        		    				endDayOfWeek = 4;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("TH")){
	        		    				endDayOfWeek = 5;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("FR")){
	        		    				endDayOfWeek = 6;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("SA")){
	        		    				endDayOfWeek = 7;
	        		    			}
	
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}
	        		    	}
	        		    	else if(matcher.group(1).equalsIgnoreCase("DTSTART")){
	        		        	String codd = matcher.group(2);
	        		    		pattern = Pattern.compile("[\\d]{8}T([\\d]{6})", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		if(matcher.matches()){
	        		    			String tR = matcher.group(1);
	        		    			// Only the hours and minutes of the section's DTSTART are
	        		    			// kept, as milliseconds after local midnight; 020000 gives
	        		    			// 7,200,000.
	        		    			endTime = (Integer.parseInt(tR.substring(0, 2))*millisPerHour)+(Integer.parseInt(tR.substring(2,4))*millisPerMinute);
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}
	        		    	}
	        	    	}
	        	    	}
	        			// For example, TZOFFSETFROM +0200 and TZOFFSETTO +0100 give |3,600,000 -
	        			// 7,200,000| = 3,600,000.
	        			dlSavings = Math.abs(rawOffset-offset);
	        		}
	    			else if(matcher.group(2).equalsIgnoreCase("DAYLIGHT")){
	    				offset = 0;
	        	    	while(it.hasNext()){
	        	    		pattern = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
	        	    		eC = ((String) it.next());
	        	    		
	        	    		if(eC.equalsIgnoreCase("END:DAYLIGHT")){
	        	    			break;
	        	    		}
	        	    		matcher = pattern.matcher(eC);
	        		    	if(matcher.matches()){
	        		    	// In a DAYLIGHT section, FROM is the standard offset, so it becomes
	        		    	// rawOffset, and TO is the daylight offset.
	        		    	if(matcher.group(1).equalsIgnoreCase("TZOFFSETFROM")){
	        		    		String codd = matcher.group(2).substring(1);
	        		        	rawOffset = ((Integer.parseInt(codd.substring(0,2))*millisPerHour) + (Integer.parseInt(codd.substring(2).trim())*millisPerMinute)) * (matcher.group(2).startsWith("-") ? -1 : 1);
	        		    	}
	        		    	else if(matcher.group(1).equalsIgnoreCase("TZOFFSETTO")){
	        		        	String codd = matcher.group(2).substring(1);
	        		        	offset = ((Integer.parseInt(codd.substring(0,2))*millisPerHour) + (Integer.parseInt(codd.substring(2).trim())*millisPerMinute)) * (matcher.group(2).startsWith("-") ? -1 : 1);
	        		    	}

	        		    	else if(matcher.group(1).equalsIgnoreCase("RRULE")){
	        		        	String codd = matcher.group(2);
	        		    		pattern = Pattern.compile(".*BYMONTH=([\\d]+).*", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		if(matcher.matches()){
	        		    			startMonth = Integer.parseInt(matcher.group(1))-1;
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}

	        		    		pattern = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		
	        		    		if(matcher.matches()){
	        		    			day = Integer.parseInt(matcher.group(1));
	        		    			String dayBU = matcher.group(2);
	        		    			if(dayBU.equalsIgnoreCase("SU")){
	        		    				startDayOfWeek = 1;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("MO")){
	        		    				startDayOfWeek = 2;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("TU")){
	        		    				startDayOfWeek = 3;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("WE")){
	        		    				startDayOfWeek = 4;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("TH")){
	        		    				startDayOfWeek = 5;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("FR")){
	        		    				startDayOfWeek = 6;
	        		    			}
	        		    			else if(dayBU.equalsIgnoreCase("SA")){
	        		    				startDayOfWeek = 7;
	        		    			}
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}
	        		    	}
	        		    	else if(matcher.group(1).equalsIgnoreCase("DTSTART")){
	        		        	String codd = matcher.group(2);
	        		    		pattern = Pattern.compile("[\\d]{8}T([\\d]{6})", Pattern.CASE_INSENSITIVE);
	        		    		matcher = pattern.matcher(codd);
	        		    		if(matcher.matches()){
	        		    			String tR = matcher.group(1);
	        		    			startTime = (Integer.parseInt(tR.substring(0, 2))*millisPerHour)+(Integer.parseInt(tR.substring(2,4))*millisPerMinute);
	        		    		}
	        		    		else{
	        		    			recognized = false;
	        		    		}
	        		    	}
	        		    	}
	        	    	}
        	    		dlSavings = Math.abs(rawOffset-offset);
        	    		hasDaylightSaving = true;
	        		}
	    		}
	    	}
    	}
    	// A daylight section without an offset change still gets a one hour saving
    	if(hasDaylightSaving){
    		if(dlSavings == 0){
    			dlSavings = millisPerHour;
    		}
    	}
    	// A zone is registered only when every RRULE and DTSTART matched; otherwise events naming
    	// this TZID fall back to UTC in the lookups.
    	if(hasDaylightSaving && recognized){
    		// Arguments: raw offset, ID, start month/ordinal/day-of-week/time, end
    		// month/ordinal/day-of-week/time, saving. The times are wall-clock ms after midnight.
    		timeZones.add(new SimpleTimeZone(rawOffset, timeZoneID, startMonth, day, startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime, dlSavings));
    	}
    	else if(recognized){
			// Without a DAYLIGHT section the zone has a fixed rawOffset, which is 0 when no
			// STANDARD TZOFFSETTO was read.
			timeZones.add(new SimpleTimeZone(rawOffset, timeZoneID));
    	}
    	else{
    		error = true;
    	}
    }

	/**
	 * Inserts one entry as an Events row, plus its reminders and attendees, and returns the row
	 * URI. It returns null when nothing is selected in the spinner or when the insert, or anything
	 * before it, throws. A non-recurring event gets DTEND and no DURATION, and a recurring one
	 * gets a DURATION and no DTEND, as the provider expects for each kind. Errors while adding
	 * reminders or attendees are swallowed row by row, so the event can remain with some of them
	 * missing.
	 */
	private Uri saveEvent(CalendarEntry entry) {
		try {
			if (calendarSpinner.getSelectedItemPosition() != -1) {
				ArrayList alarmMinutes = entry.getAlarmMinutes();
				ArrayList attendees = entry.getAttendees();
				String rrule;
				if (entry.getRrule() != null) {
					rrule = entry.getRrule();
				} else {
					rrule = "";
				}
				String selfAttendeeId = "";

				ContentValues values = new ContentValues();
				values.put(Events.CALENDAR_ID, selectedCalendar.getID());
				values.put(Events.TITLE, entry.getTitle());
				values.put(Events.DTSTART, Long.valueOf(entry.getBegin()));
				values.put(Events.EVENT_TIMEZONE, entry.getEventTimezone());
				if (rrule.length() == 0) {
					long end = entry.getEnd();
					if (end == 0 && entry.getDuration() != null) {
						// With no DTEND but a DURATION, the end is derived from the duration;
						// PT1H30M gives 90 minutes, so begin + 5,400,000 ms.
						end = entry.getBegin() + durationToMin(entry.getDuration().substring(entry.getDuration().indexOf("P") + 1)) * 60000L;
					}
					values.put(Events.DTEND, Long.valueOf(end));
					values.putNull(Events.DURATION);
				} else {
					String duration = entry.getDuration();
					if (duration == null) {
						if (entry.getAllDayFlag()) {
							// An all-day span is given in whole days, so events two days apart
							// give P2D; a timed span is given in seconds, so 90 minutes gives
							// P5400S.
							duration = "P" + (entry.getEnd() - entry.getBegin()) / 86400000L + "D";
						} else {
							duration = "P" + (entry.getEnd() - entry.getBegin()) / 1000L + "S";
						}
					}
					values.put(Events.DURATION, duration);
					values.putNull(Events.DTEND);
				}
				if (entry.getAllDayFlag()) {
					values.put(Events.ALL_DAY, Integer.valueOf(1));
				} else {
					values.put(Events.ALL_DAY, Integer.valueOf(0));
				}
				values.put(Events.EVENT_LOCATION, entry.getLocation());
				values.put(Events.DESCRIPTION, entry.getDescription());
				values.put(Events.ACCESS_LEVEL, Integer.valueOf(entry.getVisibility()));
				if (alarmMinutes.size() > 0) {
					values.put(Events.HAS_ALARM, Integer.valueOf(1));
				} else {
					values.put(Events.HAS_ALARM, Integer.valueOf(0));
				}
				values.put(Events.HAS_ATTENDEE_DATA, Integer.valueOf(1));
				try {
					// For account types containing the two listed substrings, the self attendee
					// status is set to 1, the provider's accepted state. A null account type
					// throws here and is ignored.
					if (selectedCalendar.getSyncAccountType().contains("eas")
							|| selectedCalendar.getSyncAccountType().contains("exchange")) {
						values.put(Events.SELF_ATTENDEE_STATUS, Integer.valueOf(1));
					}
				} catch (Exception e) {
				}
				// RDATE is stored only together with an RRULE. EXDATE and EXRULE are cleared,
				// because excluded dates travel through recEventData instead.
				if (rrule.length() > 0) {
					values.put(Events.RRULE, rrule);
					if (entry.getRdate() != null) {
						values.put(Events.RDATE, entry.getRdate());
					} else {
						values.putNull(Events.RDATE);
					}
					values.putNull(Events.EXRULE);
					values.putNull(Events.EXDATE);
				} else {
					values.putNull(Events.RRULE);
				}
				values.put(Events.AVAILABILITY, Integer.valueOf(entry.getTransparency()));
				values.put(Events.ORIGINAL_INSTANCE_TIME, Long.valueOf(entry.getOriginalInstanceTime()));
				values.put(Events.ORIGINAL_ALL_DAY, Integer.valueOf(entry.getOriginalAllDay()));
				values.put(Events.STATUS, Integer.valueOf(entry.getEventStatus()));

				ContentResolver contentResolver = context.getContentResolver();
				Uri uri = null;
				try {
					uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
				} catch (Exception e) {
				}
				if (uri != null) {
					// The new event's row ID, needed for the reminder and attendee rows.
					long eventId = Long.parseLong(uri.getLastPathSegment());
					Iterator it = alarmMinutes.iterator();
					while (it.hasNext()) {
						ReminderEntry reminder = (ReminderEntry) it.next();
						try {
							int minutes = reminder.getMinutes();
							// -1 marks alarms that are not display alarms.
							if (minutes != -1) {
								ContentValues reminderValues = new ContentValues();
								reminderValues.put(CalendarContract.Reminders.EVENT_ID, Long.valueOf(eventId));
								reminderValues.put(CalendarContract.Reminders.METHOD, Integer.valueOf(reminder.getMethod()));
								reminderValues.put(CalendarContract.Reminders.MINUTES, Integer.valueOf(minutes));
								contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
							}
						} catch (Exception e) {
						}
					}
					// Exchange accounts add the account owner as attendee; mark that entry as organizer
					try {
						if (selectedCalendar.getSyncAccountType().contains("eas")
								|| selectedCalendar.getSyncAccountType().contains("exchange")) {
							Cursor cursor = context.getContentResolver().query(Attendees.CONTENT_URI.buildUpon().build(),
									new String[] { Attendees._ID, Attendees.EVENT_ID, Attendees.ATTENDEE_NAME,
											Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_EMAIL },
									Attendees.EVENT_ID + "=" + eventId, null, null);
							// Searches the event's attendee rows for one with no name, not already
							// organizer, and with the account's address; if several match, the
							// last one is kept.
							while (cursor.moveToNext()) {
								if (cursor.getString(2) == null && cursor.getInt(3) != Attendees.RELATIONSHIP_ORGANIZER
										&& cursor.getString(4).equals(selectedCalendar.getAccountName())) {
									selfAttendeeId = cursor.getString(0);
								}
							}
							// Only a row that was found is updated to organizer; nothing is
							// inserted otherwise.
							if (selfAttendeeId.length() > 0) {
								ContentValues selfValues = new ContentValues();
								selfValues.put(Attendees.EVENT_ID, Long.valueOf(eventId));
								selfValues.putNull(Attendees.ATTENDEE_NAME);
								selfValues.put(Attendees.ATTENDEE_EMAIL, selectedCalendar.getAccountName());
								selfValues.put(Attendees.ATTENDEE_STATUS, Integer.valueOf(Attendees.ATTENDEE_STATUS_NONE));
								selfValues.put(Attendees.ATTENDEE_RELATIONSHIP, Integer.valueOf(Attendees.RELATIONSHIP_ORGANIZER));
								try {
									Uri selfUri = ContentUris.withAppendedId(Attendees.CONTENT_URI, Long.parseLong(selfAttendeeId));
									context.getContentResolver().update(selfUri, selfValues, null, null);
								} catch (Exception e) {
								}
							}
							cursor.close();
						}
					} catch (Exception e) {
					}
					// Every attendee from the file becomes a row; the one whose address equals the
					// account name is stored as organizer.
					Iterator itA = attendees.iterator();
					while (itA.hasNext()) {
						Attendee attendee = (Attendee) itA.next();
						ContentValues attendeeValues = new ContentValues();
						attendeeValues.put(Attendees.EVENT_ID, Long.valueOf(eventId));
						attendeeValues.put(Attendees.ATTENDEE_NAME, attendee.getName());
						attendeeValues.put(Attendees.ATTENDEE_EMAIL, attendee.getEmail());
						attendeeValues.put(Attendees.ATTENDEE_STATUS, Integer.valueOf(attendee.getStatus()));
						attendeeValues.put(Attendees.ATTENDEE_TYPE, Integer.valueOf(Attendees.TYPE_NONE));
						try {
							try {
								// A null account name throws here, and the row is then inserted
								// without a relationship.
								if (selectedCalendar.getAccountName().equals(attendee.getEmail())) {
									attendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Integer.valueOf(Attendees.RELATIONSHIP_ORGANIZER));
								} else {
									attendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Integer.valueOf(Attendees.RELATIONSHIP_ATTENDEE));
								}
							} catch (Exception e) {
							}
							contentResolver.insert(Attendees.CONTENT_URI, attendeeValues);
						} catch (Exception e) {
						}
					}
				}
				return uri;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Arms a one-shot broadcast 20,000 ms from now carrying the calendar ID. With request code 0
	 * and the same action each time, a later call gets an equal pending intent, and
	 * AlarmManager.set replaces the earlier alarm.
	 */
	private void scheduleRefresher(String calendarId) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("android.intent.action.EXCEPTION_REMINDER");
		intent.putExtra("timeStamp", System.currentTimeMillis());
		// These extra keys must match what the receiver reads; SdImport uses the same keys when it
		// calls ExceptionEventReceiver directly.
		intent.putExtra("immidiate", false);
		intent.putExtra("calendar_id", calendarId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000L, pendingIntent);
	}
    
    /**
     * Links an instance-level change to its series: the UID from the file, the instance time in
     * epoch ms, the RANGE flag, and the provider row ID once known. Entries read back from the XML
     * file carry no UID.
     */
    private class recurringEventData{
    	String uid;
    	long originalInstanceTime;
    	boolean future;
    	String id = null;
    	/**
    	 * Used for RECURRENCE-ID and EXDATE records; future stays false.
    	 */
    	private recurringEventData(String uid, long originalInstanceTime){
    		this.uid = uid;
    		this.originalInstanceTime = originalInstanceTime;
    	}
    	/**
    	 * Used for RANGE records; future is true only for THISANDFUTURE.
    	 */
    	public recurringEventData(String uid, long originalInstanceTime, boolean future){
    		this.uid = uid;
    		this.originalInstanceTime = originalInstanceTime;
    		this.future = future;
    	}
    	private void setId(String s){
    		id = s;
    	}
    	private String getId(){
    		return id;
    	}
    	private String getUid(){
    		return uid;
    	}
    	private long getOriginalInstanceTimeAsLong(){
    		return originalInstanceTime;
    	}
    	/**
    	 * Decimal string form, used for the XML attribute.
    	 */
    	private String getoriginalInstanceTime(){
    		return Long.toString(originalInstanceTime);
    	}
    	private boolean getRange(){
    		return future;
    	}
    }
    
    /**
     * Scans the checked files in the background for any line starting with attendee, ignoring
     * case. The result decides whether the user is asked about importing guests before SdImport
     * starts.
     */
    private class searchForAttendees extends AsyncTask<Integer, Boolean, Boolean>{
    	Boolean hasAttendees = false;
    	
    	@Override
		protected Boolean doInBackground(Integer... params) {
	    	ArrayList<Integer> toImport = adapter.getCheckedFiles();
	    	
	    	for (int i : toImport) {
	    		String line;
	    		BufferedReader b;
	    		try {
	    			b = new BufferedReader(new FileReader((File) calendarFiles.get(i)));
	    			line = b.readLine();
	    				
	   					while (line != null) {
	   						if(line.toLowerCase().startsWith("attendee")) {
	   							// Closes the reader early; the second close after the loop has no
	   							// effect on an already closed BufferedReader.
	   							b.close();
	   							hasAttendees = true;
			    				break;
	   						}
	   						line = b.readLine();
	   	    	    	}
	    				
	    				b.close();
	    			
	    		} catch (IOException e) {
	    		}
	    	}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			SdImport task = new SdImport();
			if(hasAttendees){
    	      final android.app.AlertDialog alert = new AlertDialog.Builder(IcalImportActivity.this).create();

    			android.content.DialogInterface.OnClickListener yesListener = 
    			          new android.content.DialogInterface.OnClickListener(){
    			            @Override
    			            public void onClick(DialogInterface dialog, int which) {
    			              // true lets buildEvent add guests.
    			              task.execute(true);
    			              alert.cancel();
    			            }
    			          };

        		android.content.DialogInterface.OnClickListener noListener = 
    			          new android.content.DialogInterface.OnClickListener(){
    			            @Override
    			            public void onClick(DialogInterface dialog, int which) {
    			              task.execute(false);
    			              alert.cancel();
    			            }
    			          };

    	      alert.setTitle(getString(R.string.accept_import));
    	      alert.setCancelable(true);
    	      alert.setMessage(getString(R.string.chooseGuestImport));
    	      alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), yesListener);
    	      alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), noListener);
    	      alert.show();
			}
			else{
			    // No file has guests, so the import starts at once without asking.
			    task.execute(false);
			}
		    
		}	
    }
    
    /**
     * Runs the import behind a progress dialog. onPreExecute sizes the bar; doInBackground parses
     * and saves, records instance exceptions and triggers their follow-up; onPostExecute shows the
     * summary.
     */
    private class SdImport extends AsyncTask<Boolean, Boolean, Boolean> {
    	
	 @Override
	      protected void onPreExecute() 
	      {
	        super.onPreExecute();
	        dialog = new ProgressDialog(IcalImportActivity.this, R.style.ProgressDialogTheme);
	        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialog.setProgress(0);
	        // getNumberOfEvents reads all checked files on the UI thread before the dialog
	        // appears.
	        dialog.setMax(getNumberOfEvents());
	        dialog.setMessage(getString(R.string.importing));
	        dialog.show();
	      }
     
	 @Override
	      protected Boolean doInBackground(Boolean... params) 
	      {
	        Boolean hasGuests = params[0];
	        // The spinner's selection becomes selectedCalendar inside icalImport.
	        icalImport((CalendarClass) calendarSpinner.getSelectedItem(), hasGuests);
		      // The exception follow-up runs only when some exceptions were recorded, the
		      // account-type test holds, and eventsToDelete wrote at least one item. Because
		      // eventsToDelete is the last operand of &&, it runs, and writes its file, only when
		      // the first two conditions hold.
		      if(recEventData.size() > 0 && (!selectedCalendar.getSyncAccountType().equalsIgnoreCase("com.htc.pcsp") || selectedCalendar.getSyncAccountType().equalsIgnoreCase("com.motorola.calendar") || selectedCalendar.getSyncAccountType().equalsIgnoreCase("localhost")) && eventsToDelete()){
		        	// Non-local calendars get the delayed broadcast. A local calendar's exceptions
		        	// are handled at once by calling the receiver directly with immidiate set to
		        	// true.
		        	if (!(selectedCalendar.getSyncAccountType().equalsIgnoreCase("local"))) {
		        		scheduleRefresher(selectedCalendar.getID());
		        	}
		        	else{
		        		Intent i = new Intent();
		        		i.putExtra("timeStamp", System.currentTimeMillis());
		        		i.putExtra("immidiate", true);
		        		i.putExtra("calendar_id", selectedCalendar.getID());
        				ExceptionEventReceiver e = new ExceptionEventReceiver();
        				e.onReceive(context, i);
		        	}
		        }
		        // Fills the bar completely, whatever number of blocks was counted.
		        dialog.setProgress(dialog.getMax());
		        
	        return true;
	      }

		/**
		 * Merges items saved by earlier runs from eventsToDelete.xml, in the app's external files
		 * directory, into recEventData. It then rewrites the file with every entry that has an ID,
		 * each as an item element such as <item EventID="42" originalInstanceTime="..."/> under
		 * <root>. It returns whether any item was written, and deletes the file when none was.
		 * Read-back items carry IDs, so they are written again and stay in the file across runs.
		 */
		private boolean eventsToDelete() {
			String fileName = context.getExternalFilesDir(null).toString()+"/eventsToDelete.xml"; 
			File file = new File(fileName);
			FileOutputStream fout = null;
			
			
	    	XmlSerializer serializer = Xml.newSerializer();
	    	
			if(file.exists()){    
				try
				{
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{ 
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();

						FileReader reader = new FileReader (fileName);
						try {
						xpp.setInput( reader);
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
						 if(eventType == XmlPullParser.START_DOCUMENT) {
						 } else if(eventType == XmlPullParser.END_DOCUMENT) {
						 } else if(eventType == XmlPullParser.START_TAG) {
						     if(xpp.getName().equalsIgnoreCase("item")){
						    	 // Items read back have no UID; they take part only in the rewrite
						    	 // below.
						    	 recurringEventData r = new recurringEventData(null, Long.parseLong(xpp.getAttributeValue("", "originalInstanceTime")));
						    	 r.setId(xpp.getAttributeValue("","EventID"));
						    	 recEventData.add(r);
						     }
						 }
						 eventType = xpp.next();
						}
						} finally {
							reader.close();
						}
					}
				} catch (XmlPullParserException e2) {
				} catch (IOException e2) {
				}
			}
			try
	    	{
	    		// Opening with append false truncates the old file, which was read in full above.
	    		fout = new FileOutputStream(file, false);
	    	}
	    	catch (FileNotFoundException e1)
	    	{
	    	}
			
			Boolean ItemWritten = false;
			
			try
	    	{
	    		serializer.setOutput(fout, "UTF-8");
	    		serializer.startDocument(null, Boolean.valueOf(true));
	    		serializer.startTag(null, "root");
	    		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	    		Iterator xRange = recEventData.iterator();
	      		while(xRange.hasNext()){
	      			recurringEventData item = (recurringEventData) xRange.next();
    				// Entries without an ID, meaning no matching series was saved, are left out.
    				if(item.getId() != null){

		    			ItemWritten = true;
	    				
		    			serializer.startTag(null, "item");
		    			serializer.attribute(null, "EventID", item.getId());
		    			serializer.attribute(null, "originalInstanceTime", item.getoriginalInstanceTime());
		    			serializer.endTag(null, "item");
		    			
    				}
	      		}
	    		serializer.endTag(null, "root");
	    		serializer.endDocument();
	    		serializer.flush();
	    		fout.close();
	    	}
	    	catch (Exception e)
	    	{
	    	}
			
			if(!ItemWritten){
				file.delete();
			}
			return ItemWritten;
		}
	    	
	    
		/**
		 * Chooses one of three outcomes: a critical file error; exception-aware counts, when
		 * exceptions were recorded and the account type is outside the four listed; or plain
		 * counts. Each dialog's OK button closes the activity. If the activity was paused, a long
		 * toast with the same text appears instead and the activity stays open.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
	    {
			dialog.dismiss();
			
			final android.app.AlertDialog alert = new AlertDialog.Builder(IcalImportActivity.this).create();
            alert.setCancelable(true);
            String m = "";
            if(criterror){
              final String toastMsg = getString(R.string.import_failed); 

				alert.setTitle(getString(R.string.import_fail));
                alert.setMessage(getString(R.string.import_failed));
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
                        new android.content.DialogInterface.OnClickListener(){
						            	
						            	public void onClick(DialogInterface dialog, int which) {
						              cancelImport();
						              alert.cancel();
						            }});
						            if(isStillRunning){
						              alert.show();
						            }else{
						              Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
						            }
            }else{

            	if(recEventData.size() != 0 && !selectedCalendar.getSyncAccountType().equalsIgnoreCase("com.htc.pcsc") && !selectedCalendar.getSyncAccountType().equalsIgnoreCase("com.motorola.calendar") && !selectedCalendar.getSyncAccountType().equalsIgnoreCase("localhost") && !selectedCalendar.getSyncAccountType().equalsIgnoreCase("local")){
	                alert.setTitle(getString(R.string.import_done_title));
	                
		            	// Errors with no event imported are reported as a complete failure rather
		            	// than as counts.
		            	if(error && importedEventCounter == 0) {
		            		final String toastMsg = getString(R.string.import_failed_zero_import); 
		    				alert.setTitle(getString(R.string.import_fail));
		    				alert.setMessage(getString(R.string.import_failed_zero_import));
		    				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
		    						new android.content.DialogInterface.OnClickListener(){
		    							public void onClick(DialogInterface dialog, int which) {
		    								cancelImport();
		    								alert.cancel();
		    								}});
		    						if(isStillRunning){
		    							alert.show();
		    						}
		    						else{
		    							Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
		    						}
		    					}
		    					else{
		            if(!error){
		            	// For example "5/7 " followed by the localized text.
		            	m = importedEventCounter+"/"+eventCounter+" "+getString(R.string.import_done_with_exceptions);
		            }else{
		            			m = importedEventCounter+"/"+eventCounter+" "+getString(R.string.import_done_with_exceptions_and_errors);
		            }
        	            
		                alert.setMessage(m);
		            	alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
		            				new android.content.DialogInterface.OnClickListener(){
		            		
		            		public void onClick(DialogInterface dialog, int which) {
		            			  cancelImport();
		            			  alert.cancel();
		            			}});
		            			if(isStillRunning){
		            			  alert.show();
		            			}else{
		            			  Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
		            			}
		    					}
            	}
            	else{

	                alert.setTitle(getString(R.string.import_done_title));
	                
		            if(!error){
		            	m = importedEventCounter+"/"+eventCounter+" "+getString(R.string.import_done);
		            
		            }else{
		            	m = importedEventCounter+"/"+eventCounter+" "+getString(R.string.import_done_with_errors);
            	
            }
	            alert.setMessage(m);
	        	alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), 
	                    new android.content.DialogInterface.OnClickListener(){
	            	
	            	public void onClick(DialogInterface dialog, int which) {
	            	  cancelImport();
	            	  alert.cancel();
	            	}});
            	if(isStillRunning){
              		alert.show();
            	}else{
            		Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
		          }
            	}
            }
		}
    }
    
    /**
     * Searches external storage in the background and fills the list with the calendar files it
     * finds, newest first. Its own dialog field is separate from the activity's progress dialog.
     */
    private class CalendarFinder extends AsyncTask<Integer, Integer, Boolean>{
    	ProgressDialog dialog;
    	
    	@Override
    	protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(IcalImportActivity.this, R.style.ProgressDialogTheme);
    		dialog.setMessage(getString(R.string.creating_import));
    		dialog.show();
    	}
    	
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Replaces the file list. Indexes from an older adapter no longer fit after this,
			// which is why onPostExecute builds a new adapter.
			calendarFiles = searchFiles(Environment.getExternalStorageDirectory(), "ics","ical","icalendar","icl");
			return true;
		}
		
	    @Override
	      protected void onPostExecute(Boolean result) {
	    	dialog.dismiss();
	    	ListView lv = (ListView) findViewById(R.id.calendarListView);
    		Collections.sort(calendarFiles, new Comparator() {
    			
    			@Override
    			public int compare(Object object1, Object object2) {
    		        return compare((File) object1, (File) object2);
    		    }

    		    public int compare(File file1, File file2) {
    		        // Returns 1 when file2 is newer, which places newer files first.
    		        if (file2.lastModified() > file1.lastModified()) {
    		            return 1;
    		        } else if (file2.lastModified() < file1
    		                .lastModified()) {
    		            return -1;
    		        } else {
    		            return 0;
    		        }
    		    }
    		});
    		
    		adapter = new FileBaseAdapter(IcalImportActivity.this, calendarFiles);
    		lv.setAdapter(adapter);
    		lv.setScrollbarFadingEnabled(false);

    		// With no files found, the empty label is shown and the import button is disabled, but
    		// only when storage is mounted; otherwise the button keeps its refresh role.
    		if(calendarFiles.size() == 0) {
    			((TextView) findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					icalImport.setEnabled(false);
				}
    		}
    		else{
    			icalImport.setEnabled(true);
    		}
	    }
    }

	@Override
	public String getActivityName() {
		return "IcalImportActivity";
	}

	/**
	 * Inflates the settings menu and lets the action bar filter its items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		actionbar.filterMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}
	
	/**
	 * Handles help and the home arrow; returning false lets the caller deal with other IDs.
	 */
	public boolean onMenuOptionSelected(int id){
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
	
	/**
	 * Help gets its theme icon attribute; any other ID gets -1.
	 */
	@Override
	public int getInitialIconForActionButton(int id){
		if(id == R.id.menu_help){
			return R.attr.icon_action_help;
		}
		return -1;
	}

	/**
	 * Nothing is pending on this screen, so saving just finishes the activity.
	 */
	@Override
	public void saveAndFinish() {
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

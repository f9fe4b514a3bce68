/*
 * Works through a queue of calendar event instances to delete, kept as an XML file in the app's
 * external files directory. Each broadcast parses the file into records of event ID plus original
 * instance time, looks the IDs up in the calendar provider with getEventSyncId, and deletes every
 * listed instance of an event that has a sync ID. Handled records are dropped, the file is
 * rewritten with what is left, and scheduleRefresher sets an alarm for the next attempt. The first
 * run's time travels in the alarm extras, so retries stop and the file is deleted once a week has
 * passed.
 */
package pelronor.bizcal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ExceptionEventReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive so runIt, also when it runs on the background task, can reach the
	 * broadcast's context and extras.
	 */
	private Context context;
	private Intent intent;
	/**
	 * Static so the static scheduleRefresher can copy it into the next alarm's intent; each
	 * broadcast overwrites it, with null if the extra is absent.
	 */
	private static String calendar_id;

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// The extra spelled "immidiate" chooses between running runIt on the calling thread or
		// handing it to an AsyncTask; alarms set by scheduleRefresher always pass false.
		boolean immidiate = intent.getBooleanExtra("immidiate", false);
		calendar_id = intent.getStringExtra("calendar_id");
		
		if (immidiate) {
			runIt();
		} else {
			receiveTask task = new receiveTask();
			task.execute(0);
		}
	}
	
	/**
	 * Runs runIt off the main thread; the Boolean result is not used, so it returns null.
	 */
	private class receiveTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
    		runIt();
            return null;
        }
    }
	
	
	/**
	 * One queued instance: the event's ID and the original start time of the occurrence to delete.
	 * It does not override equals, so list lookups on it match only the same object.
	 */
	private class recurringEventData {
		String eventId;
		long originalInstanceTime;

		private recurringEventData (String id, long orgins) {
			eventId = id;
			originalInstanceTime = orgins;
		}
		private String getEventId() {return eventId;}
		private long getOriginalInstanceTime() {return originalInstanceTime;}
	}
	
	/**
	 * Queries the events table for all given IDs in one call, with a selection of the form "_id=?
	 * or _id=?" holding one placeholder per ID. Returns one row of sync ID, ID and duration per
	 * event found, placed by cursor position, or null when the query throws or yields no cursor;
	 * IDs the provider does not know produce no row.
	 */
	private String[][] getEventSyncId(LinkedList eventIds) {
		ContentResolver content = context.getContentResolver();
		
		StringBuilder selectionBuilder = new StringBuilder();
		String[] selectionArgs = new String[eventIds.size()];
		int argIndex = 0;
		Iterator i = eventIds.iterator();  // Get an iterator
	    while (i.hasNext()) {
	    	if (argIndex > 0) {
	    		selectionBuilder.append(" or ");
	    	}
	    	selectionBuilder.append("_id=?");
	    	selectionArgs[argIndex++] = String.valueOf(i.next());
	    }
	    String selection = selectionBuilder.toString();

		String[] projection = {
				"_sync_id",
				"_id",
				"duration"
		};
		
		String content_string = "content://" + CalendarEntries.getCalendarContentProvider() + "/events";
		Uri.Builder eventsUriBuilder = Uri.parse(content_string).buildUpon();
		Cursor cursor = null;
		try {
			cursor = content.query(eventsUriBuilder.build(), projection, selection, selectionArgs, null);
		} catch (Exception e) {}

		String EventInfo[][] = null;
		if (cursor != null) { 
			// Sized to the cursor's count, so each slot is filled by the loop below.
			EventInfo = new String[cursor.getCount()][3];
			while (cursor.moveToNext()) {
				String[] single = new String[]{
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2)};
				EventInfo[cursor.getPosition()] = single;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return EventInfo;
	}

	/**
	 * The queue file sits in the app-specific external files directory, which is why reading and
	 * writing it first check that external storage is mounted.
	 */
	private static String getExternalFilenameForXML(Context context) {
		return context.getExternalFilesDir(null).toString() + "/eventsToDelete.xml";
	}

	/**
	 * Schedules the next broadcast after milli milliseconds, judged against timestamp, the time of
	 * the first attempt. Past one week the queue file is deleted and nothing is scheduled; past 24
	 * hours the wait is fixed at one hour; otherwise it is capped at ten minutes. For example a
	 * wait of 40000 ms inside the first day stays 40000, while 1200000 drops to 600000.
	 */
	private static void scheduleRefresher(long milli, Context context, long timestamp) {
		Intent service_intent = new Intent("android.intent.action.EXCEPTION_REMINDER");
		long limit_milli = 604800000;  //1 Week

		if (System.currentTimeMillis()-timestamp > limit_milli) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File eventsToDeleteFile = new File(getExternalFilenameForXML(context));
				eventsToDeleteFile.delete();				
			}
			return;
		}
		
		long milli_normal = 86400000; // 24 hours
		if (System.currentTimeMillis()-timestamp > milli_normal) {
			milli = 3600000; // 1 hour
		} else {
			if (milli > 600000) {
				milli = 600000; // 10 minutes
			}
		}
		// The chosen wait is passed on so the next run can double it again, and the unchanged
		// timestamp keeps the one-week limit tied to the first attempt.
		service_intent.putExtra("alarmTime", milli);
		service_intent.putExtra("timeStamp", timestamp);
		service_intent.putExtra("immidiate", false);
		
		if (calendar_id != null) {
			service_intent.putExtra("calendar_id", calendar_id);
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The current time, cast to int, serves as request code, so successive alarms normally get
        // separate PendingIntents instead of updating one.
        PendingIntent pending = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), service_intent, PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+milli, pending);
	}
	
	private void runIt() {
		// Every queued item becomes one record here, while eventIds keeps each ID once for the
		// provider query.
		LinkedList<recurringEventData> recurringEvents = new LinkedList();
		LinkedList<String> eventIds = new LinkedList<String>();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    FileReader fileReader = null;
		    try {
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();
	
		        String xml_file = getExternalFilenameForXML(context);
		        // A missing file ends in a caught IOException, leaving both lists empty, so
		        // nothing is deleted or rescheduled.
		        fileReader = new FileReader(xml_file);
		        xpp.setInput(new BufferedReader(fileReader));
	
		        int eventType = xpp.getEventType();
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		        	if(eventType == XmlPullParser.START_TAG) {
		            	if (xpp.getName().equalsIgnoreCase("item")) {
		            		// Both branches add the record; only the first occurrence of an ID
		            		// also adds it to eventIds, so an event with several queued instances
		            		// is queried once.
		            		if (eventIds.contains(xpp.getAttributeValue("", "EventID"))) {
		            			String event_id = xpp.getAttributeValue("", "EventID");
		            			long original_instance_time = Long.parseLong(xpp.getAttributeValue("", "originalInstanceTime"));
		            			recurringEvents.add(new recurringEventData(event_id, original_instance_time));
		            		} else {
		            			eventIds.add(xpp.getAttributeValue("", "EventID"));
		            			String event_id = xpp.getAttributeValue("", "EventID");
		            			long original_instance_time = Long.parseLong(xpp.getAttributeValue("", "originalInstanceTime"));
		            			recurringEvents.add(new recurringEventData(event_id, original_instance_time));
		            		}
		            	}
		            }
		            eventType = xpp.next();
		        }
		      } catch (XmlPullParserException e) {
		      	
		      } catch (IOException e) {
		      } finally {
		      	if (fileReader != null) {
		      		try {
		      			fileReader.close();
		      		} catch (IOException e) {}
		      	}
		      }
		} else {
			// media not mounted. Retry in a few minutes.
			long milli = intent.getLongExtra("alarmTime", 20000);
			// Without a timeStamp extra this is the first attempt, and the current time starts the
			// one-week window; the alarmTime default is 20 seconds.
			long timestamp = intent.getLongExtra("timeStamp", System.currentTimeMillis());
			scheduleRefresher(milli, context, timestamp);
			return;
		}
		
		
        boolean additionalEventNeeded = false;
        
        ArrayList<recurringEventData> recurringEventsToRemove = new ArrayList(); 
		if (eventIds.size()>0) {
			String EventInfo[][] = getEventSyncId(eventIds);
			if (EventInfo != null) {
				// Only events whose sync ID is set are processed; for each, every queued instance
				// with that ID, compared ignoring case, is deleted using the stored original
				// instance time as start and start plus the event's duration in milliseconds as
				// end.
				for (int i=0; i<EventInfo.length; i++) {
					if (EventInfo[i][0] != null) {
						Iterator<recurringEventData> it1 = recurringEvents.iterator();
						while (it1.hasNext()) {
							recurringEventData eventData = it1.next();
							if (EventInfo[i][1].equalsIgnoreCase(eventData.getEventId())) {
					    		try {
					    			CalendarEntries.deleteEvent(CalendarEntries.loadCompleteEntry(EventInfo[i][1], eventData.getOriginalInstanceTime(), eventData.getOriginalInstanceTime()+IcalExportActivity.durationToMilli(EventInfo[i][2]), context), context, 1, true);
					    		} catch (NullPointerException e) {} 
					    		// Collected rather than removed here, because it1 is still
					    		// iterating recurringEvents.
					    		recurringEventsToRemove.add(eventData);
					    		additionalEventNeeded = true;
								
							}
						}
					}
				}
			}
			if (EventInfo != null) {
				// Removes each ID the provider returned, with or without a sync ID, so eventIds is
				// left holding only IDs of events that no longer exist.
				Iterator i = eventIds.iterator();  // Get an iterator
			    while (i.hasNext()) {
			    	String id = (String)i.next();
			    	for (int a=0; a<EventInfo.length; a++) {
			    		if (id.equalsIgnoreCase(EventInfo[a][1])) {
			    			i.remove();
					    	break;
			    		}
			    	}
			    }
			}
			// Drops the instances just deleted; contains and remove work here because the very
			// same objects were collected.
			for (recurringEventData eventData : recurringEventsToRemove) {
				if (recurringEvents.contains(eventData)) {
					recurringEvents.remove(eventData);				
				}
			}
			// Also drops queued instances of events that no longer exist; what stays are instances
			// of events still without a sync ID, waiting for a later attempt.
			Iterator i2 = recurringEvents.iterator();  // Get an iterator
		    while (i2.hasNext()) {
		    	recurringEventData s = (recurringEventData)i2.next();
		    	Iterator it = eventIds.iterator();
		    	while (it.hasNext()) {
		    		String cs = (String) it.next();
		    		if (cs.equals(s.getEventId())) {
		    			i2.remove();
		    		}
		    	}
		    }
		}
		
		// After any deletion the widgets are refreshed and the queue file is replaced; an empty
		// queue leaves no file and schedules no further alarm.
		if (additionalEventNeeded) {
			MenuActions.updateWidgets(context, 0);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String xml_file = getExternalFilenameForXML(context);
			
				File eventsToDeleteFile = new File(xml_file);

				eventsToDeleteFile.delete();
				
		        
		        if (recurringEvents.size()>0) {
		            FileOutputStream fileos = null;
		            try {
						eventsToDeleteFile = new File(xml_file);
				        fileos= new FileOutputStream(eventsToDeleteFile,false);
		
				        XmlSerializer serializer = Xml.newSerializer();
				        serializer.setOutput(fileos, "UTF-8");
				        serializer.startDocument(null, Boolean.valueOf(true));
				        serializer.startTag(null, "root");
				        //set indentation option
				        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

						// Writes each remaining instance back in the same item format the parser
						// above reads.
						for (recurringEventData event_data : recurringEvents) {
					        serializer.startTag(null, "item");
				        	serializer.attribute(null, "EventID", event_data.getEventId());
				        	serializer.attribute(null, "originalInstanceTime", String.valueOf(event_data.getOriginalInstanceTime()));
					        serializer.endTag(null, "item");
						}
				        
				        serializer.endTag(null, "root");
				        serializer.endDocument();
				        //write xml data into the FileOutputStream
				        serializer.flush();
				        //finally we close the file stream
				        fileos.close();
				    } catch (Exception e) {
				    	
				    } finally {
				    	if (fileos != null) {
				    		try {
				    			fileos.close();
				    		} catch (IOException e) {}
				    	}
				    }
				    
					long milli = intent.getLongExtra("alarmTime", 20000);
					long timestamp = intent.getLongExtra("timeStamp", System.currentTimeMillis());
					// Progress was made, so the next attempt keeps the current wait instead of
					// doubling it.
					scheduleRefresher(milli, context, timestamp);
		        }
			}			
		} else {
			if (recurringEvents.size()>0) {
				long milli = intent.getLongExtra("alarmTime", 20000);
				long timestamp = intent.getLongExtra("timeStamp", System.currentTimeMillis());
				// Nothing could be deleted yet, so the wait doubles: from the 20-second default
				// the next waits are 40, 80 and 160 seconds, and so on up to the ten-minute cap
				// during the first day.
				scheduleRefresher(milli*2, context, timestamp);
			}
		}
	}
}

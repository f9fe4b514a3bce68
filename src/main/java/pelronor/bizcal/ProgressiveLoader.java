package pelronor.bizcal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class is used to load calendar events step by step from the calendar provider.
 *
 */
public class ProgressiveLoader extends AsyncTask<DayEntriesListAdapter, Integer, ArrayList> {
	
	/**
	 * Example: a 1280 px display gives round(1280/80)-1 = 15 entries. A 200 px display gives
	 * round(2.5)-1 = 2, which is raised to 3.
	 */
	private final int min_space_entry = 80; //Height of a calendar entry in pixel
	private final int min_entries_to_load = 3; //Minimum of entries to load per loading step;
	private int daysToLoadProgressive = 14;
	private int entries_to_load;
	private long start_time;
	private long end_time;
	private boolean addBefore; //Load entries before the current range instead of after it
	private boolean first_load;
	private DayEntriesListAdapter parent;
	private long min_start_time;
	private long max_end_time;
	private AppointmentListActivity parentActivity;
	private ProgressDialog dialog;
	private ArrayList daysForEntries;
	private String filterText;
	private Context context;
	
	public ProgressiveLoader(long start_time, long end_time, boolean addBefore, boolean first_load,
			DayEntriesListAdapter parent, AppointmentListActivity parentActivity,
			long min_start_time, long max_end_time, String filterText, Context context){
		this.start_time=start_time;
		this.end_time=end_time;
		this.addBefore=addBefore;
		this.first_load=first_load;
		this.parent=parent;
		this.parentActivity=parentActivity;
		this.min_start_time=min_start_time;
		this.max_end_time=max_end_time;
		this.filterText=filterText;
		this.context=context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//Show dialog only on the first load with an active filter
		if(first_load && filterText.length()>0){
			dialog = new ProgressDialog(parentActivity, R.style.ProgressDialogTheme);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(parentActivity.getString(R.string.searching_for_events));
			dialog.show();
		}
	}
	
	protected ArrayList doInBackground(DayEntriesListAdapter... parameters){
		ArrayList entries = new ArrayList();
		daysForEntries=new ArrayList();
		// A value of 0 means no count is set, so one is derived from the display height.
		this.entries_to_load=parentActivity.getEntriesToLoad();
		if(this.entries_to_load==0){
			//Calculate the default entries to load to fill the display
			DisplayMetrics metrics = new DisplayMetrics();
			parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			this.entries_to_load = Math.round((metrics.heightPixels/(float)min_space_entry))-1;
			if(this.entries_to_load<min_entries_to_load){
				this.entries_to_load=min_entries_to_load;
			}
		}
		// The starting range is kept so the final range covers it plus every window loaded after
		// it.
		long org_start_time = start_time;
		long org_end_time = end_time;
		//Get calendar entries until enough calendar entries have been loaded or the limits are reached
		boolean finished = false;
		do{
			//Calendar entries of the current range
			CalendarEntries dayEntries = new CalendarEntries(start_time, end_time, context);
			// Walks the range one day at a time, with the end time excluded. The fields below come
			// from this day and are what getDayEntries looks up.
			Calendar day_time =Calendar.getInstance();
			day_time.setTimeInMillis(start_time);
			int year = day_time.get(Calendar.YEAR);
			int month = day_time.get(Calendar.MONTH);
			int day = day_time.get(Calendar.DAY_OF_MONTH);
			ArrayList dayEntriesToInsert=null;
			int insertPos = addBefore ? 0 : entries.size();
			while(day_time.getTimeInMillis()<end_time){
				dayEntriesToInsert=dayEntries.getDayEntries(year, month, day);
				//Add the entries of the day only if there is an calendar entry
				if(dayEntriesToInsert.size()>0){
					if(filterText.length()==0){
						entries.addAll(insertPos, dayEntriesToInsert);
						for(int i=0;i<dayEntriesToInsert.size();i++){
							// daysForEntries runs parallel to entries, holding the start of the
							// entry's day at the same index.
							daysForEntries.add(insertPos++, CalendarUtils.getStartOfDay(day_time.getTimeInMillis()));
						}
					}else{//Nur hinzufuegen, wenn Suchstring im Titel, Ort oder Beschreibung vorkommt
						// Case-insensitive substring match on title, location or description.
						// Location and description may be null; title is not checked for null.
						String textToFind = filterText.toLowerCase();
						for(int i=0;i<dayEntriesToInsert.size();i++){
							boolean locationContains = false;
							boolean descriptionContains = false;
							if(((Entry)dayEntriesToInsert.get(i)).getLocation()!=null){
								locationContains=((Entry)dayEntriesToInsert.get(i)).getLocation().toLowerCase().contains(textToFind);
							} 
							if(((Entry) dayEntriesToInsert.get(i)).getDescription()!=null){
								descriptionContains=((Entry) dayEntriesToInsert.get(i)).getDescription().toLowerCase().contains(textToFind);
							}
							if(((Entry)dayEntriesToInsert.get(i)).getTitle().toLowerCase().contains(textToFind) ||
									locationContains || descriptionContains){
								entries.add(insertPos, (Entry)dayEntriesToInsert.get(i));
								daysForEntries.add(insertPos++, CalendarUtils.getStartOfDay(day_time.getTimeInMillis()));	
							} 
						}
					}
				}
				day_time.add(Calendar.DAY_OF_YEAR, 1);
				//Correct the hour after a daylight saving time change
				if(day_time.get(Calendar.HOUR_OF_DAY)==23){
					day_time.add(Calendar.DAY_OF_YEAR, 1);
					day_time.set(Calendar.HOUR_OF_DAY, 0);
				}else if(day_time.get(Calendar.HOUR_OF_DAY)==1){
					day_time.set(Calendar.HOUR_OF_DAY, 0);
				}
				year = day_time.get(Calendar.YEAR);
				month = day_time.get(Calendar.MONTH);
				day = day_time.get(Calendar.DAY_OF_MONTH);
			}
			// A later load stops at the first hit. The first load needs at least entries_to_load
			// hits.
			if((!first_load && entries.size()>0) || entries.size()>=entries_to_load) {
				//Kalenderdaten wurden gefunden oder Abbruchbedingungen sind erfuellt
				finished=true;	
			}
			if(!finished && ((addBefore && start_time<=min_start_time) ||
					(!addBefore && end_time>=max_end_time && (!first_load || entries.size()>0)))){
				finished=true;
			}
			// A first load that reaches max_end_time empty-handed turns round and searches
			// backwards. org_end_time is set so the end already searched is kept.
			if(!finished && !addBefore && end_time>=max_end_time && first_load){
				addBefore=true;
				org_end_time=end_time;
			}
			if(!finished){
				//Zeiten anpassen
				if(addBefore){
					end_time = start_time-1;
					day_time.setTimeInMillis(start_time);
					// The window doubles each step (14, 28, 56 days...) in either direction. It is
					// clamped to min_start_time or max_end_time.
					day_time.add(Calendar.DAY_OF_YEAR, (-1*daysToLoadProgressive));
					daysToLoadProgressive=daysToLoadProgressive*2;
					start_time=day_time.getTimeInMillis();
					if(start_time<min_start_time){
						start_time=min_start_time;
					}
				}else{
					start_time = end_time+1;
					day_time.setTimeInMillis(end_time);
					day_time.add(Calendar.DAY_OF_YEAR, daysToLoadProgressive);
					daysToLoadProgressive=daysToLoadProgressive*2;
					end_time=day_time.getTimeInMillis();
					if(end_time>max_end_time){
						end_time=max_end_time;
					}
				}
			}
		}while(!finished);
		start_time=Math.min(start_time, org_start_time);
		end_time=Math.max(end_time, org_end_time);
		return entries;
	}
	
	protected void onPostExecute(ArrayList result) {
		// addBefore may have changed in doInBackground. The adapter receives the final direction
		// and the combined range, unless a newer load has taken this one's place.
		if(parent.loader==this) parent.addEntries(result, daysForEntries, addBefore, start_time, end_time, first_load);
		if(dialog!=null){
			// The dialog is dismissed only after the entries are handed over. Any exception from
			// dismissing is ignored.
			try{
				dialog.dismiss();
			}catch(Exception ex){}
		}
	}
	
}

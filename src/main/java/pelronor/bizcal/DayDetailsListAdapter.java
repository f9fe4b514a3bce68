/*
 * Supplies one list row per Entry for the day given as time, each with a colour bar, a title and,
 * where it applies, a time string or a task square. getView casts each element of the raw entries
 * list to Entry and inflates a fresh day_details_listitem row each time, without reusing
 * convertView. Text sizes are scaled by the popup font percentage from Settings. The width of a
 * sample time string is measured once and cached in time_width, and that width is given to rows
 * whose time string begins or ends with " ... ".
 */
package pelronor.bizcal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DayDetailsListAdapter extends BaseAdapter {
    
	private Context context;
	/**
	 * Raw list; each element must be an Entry or getView throws ClassCastException.
	 */
	private ArrayList entries;
	/**
	 * Cached width of the sample time string; 0 until the first getView call measures it.
	 */
	private int time_width = 0;
	/**
	 * The day being listed, passed to isAllDay and getTimeString.
	 */
	private long time;
	private String entryTimeStr;
	
    public DayDetailsListAdapter(Context context, ArrayList _entries, long _time ) {
        this.context = context;
        entries = _entries;
        time = _time;
    }
    
    public int getCount() {
        return entries.size();
    }
    
    public Object getItem(int position) {
        // Returns the position itself, not the entry.
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	Entry current = (Entry)entries.get(position);    	
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.day_details_listitem, null);
        
        TextView text = (TextView)view.findViewById(R.id.entryTitle);
        // adjust font size
        text.getPaint().setTextSize( text.getPaint().getTextSize()*Settings.getInstance(context).getFontMonthPopup()/100f );	    
        text.setText( current.getTitle() );
        
        TextView timeTextView = (TextView)view.findViewById(R.id.entryTime);
        // adjust font size
        timeTextView.getPaint().setTextSize( timeTextView.getPaint().getTextSize()*Settings.getInstance(context).getFontMonthPopup()/100f );
        
        // get width of time string to allocate space
        if( time_width == 0 ){
        	Rect bounds = new Rect();
        	String textSample;
        	if( Settings.getInstance(context).getTimeFormat() )
        		textSample = "00:00-00:00";
        	else
        		textSample = "00:00am-00:00am";
        	timeTextView.getPaint().getTextBounds(textSample, 0, textSample.length(), bounds);        	
        	time_width = bounds.width();
        }
        
        ImageView squareImage = (ImageView)view.findViewById(R.id.task_square);
        squareImage.setVisibility(View.GONE);
        
        // Timed entries that are not tasks show time string variant 1 for this day.
        if( !current.isAllDay(time) && !(current instanceof TaskEntry) ){
        	entryTimeStr = current.getTimeString( 1, time, Settings.getInstance(context).getTimeFormat());
        	timeTextView.setText(entryTimeStr);
        	if(entryTimeStr.startsWith(" ... ") || entryTimeStr.endsWith(" ... ")){
             	timeTextView.setWidth(time_width); // otherwise not all may be visible, for example '11pm-2am' ...
        	}
        } else {
        	// for this kind of entries don't show the actual time
        	if( current instanceof CalendarEntry ){
        		timeTextView.setVisibility(View.GONE);
        	} else if( current instanceof TaskEntry ){
        		// Tasks show a square, filled and with the title struck through when done; theme 0
        		// picks the dark drawables and any other theme the light ones.
        		if( ((TaskEntry)current).getIsDone() ){
        			if( Settings.getInstance(context).current_theme_name == 0 )
        				squareImage.setImageDrawable(context.getResources().getDrawable(R.drawable.task_square_filled_dark));
        			else
        				squareImage.setImageDrawable(context.getResources().getDrawable(R.drawable.task_square_filled_light));
        			text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
        		} else {        			
        			if( Settings.getInstance(context).current_theme_name == 0 )
        				squareImage.setImageDrawable(context.getResources().getDrawable(R.drawable.task_square_unfilled_dark));
        			else
        				squareImage.setImageDrawable(context.getResources().getDrawable(R.drawable.task_square_unfilled_light));
        		}
        		squareImage.setVisibility(View.VISIBLE);        		        		
        		
        		// Timed tasks show time string variant 0 with the title's left padding, so the
        		// time lines up under the title; all-day tasks hide the time.
        		if( !current.getAllDayFlag()){
	        		entryTimeStr = current.getTimeString( 0, time, Settings.getInstance(context).getTimeFormat());
	            	timeTextView.setText(entryTimeStr);
	            	timeTextView.setPadding(text.getPaddingLeft(), timeTextView.getPaddingTop(), timeTextView.getPaddingRight(), timeTextView.getPaddingBottom());
        		} else {
        			timeTextView.setVisibility(View.GONE);
        		}
        	}
        }
        // Colour strip for the entry, set for every row type.
        view.findViewById(R.id.entryColor).setBackgroundColor(current.getColor());
        
        return view;
    }  
    
}

/*
 * Custom LinearLayout that builds the bar of favorite calendars, and of favorite task lists when
 * task support is on. init picks the height and row count, from Settings or from the caller, loads
 * and orders the entries, then hands them to createFavoriteBar, which splits them over rows of
 * FavoriteCalendarView items. init must run before createFavoriteBar, since it sets the parent
 * activity used for inflating.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class FavoriteCalendarLayout extends LinearLayout {
	private Activity parent;
	private Context context;
	private boolean from_calendar_selection;
	
	private Settings settings;
	
	private int height_dip;
	private int rows;


	public FavoriteCalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * A newHeight of -1 means use the saved height and rows; any other value uses newHeight and
	 * newRows as given, which is how the setup screen previews unsaved choices.
	 */
	public void init(Activity parent, int newHeight, int newRows, boolean from_calendar_selection) {
		this.parent = parent;
		this.from_calendar_selection = from_calendar_selection;
		
		settings = Settings.getInstance(parent);
		if (newHeight == -1) {
			height_dip = settings.getFavoriteBarHeight();
			rows = settings.getFavoriteBarRows();
		} else {
			height_dip = newHeight;
			rows = newRows;
		}
		
		ArrayList<CalendarClass> Calendars = CalendarEntries.loadCalendar(context,false,true,false);
		ArrayList<DisplayList> CalListSorted = new ArrayList<DisplayList>();
		if (settings.getTasksSupportEnabled()) {
			ArrayList<Integer> CalListSortedPosition = new ArrayList<Integer>();
			
			// Sort calendars by favorite position
			Iterator<CalendarClass> itr = Calendars.iterator();
			// Calendars keep their load order; their favorite positions are recorded alongside so
			// task lists can be placed among them.
			while (itr.hasNext()) {
				DisplayList m = itr.next();

				CalListSorted.add(m);
				if (settings.getTasksSupportEnabled()) {
					int position = settings.getCalendarFavoritePosition(m.getID());
					CalListSortedPosition.add(position);
				}
    		}
    		
    		if (settings.getTasksSupportEnabled()) {
    			ArrayList<DisplayList> taskLists = CalendarEntries.getAllFavoriteTasklists(context);
    			Iterator<DisplayList> itr_tl = taskLists.iterator();
    			while (itr_tl.hasNext()) {
        			TaskListClass m = (TaskListClass) itr_tl.next();
	        		int position = settings.getCalendarFavoritePosition(m.getID());
	        		
	        		// Each task list goes before the first entry with a greater position, so after
	        		// any with an equal one: with positions [1,3,5], a task list at 3 lands at
	        		// index 2.
	        		int f = 0;
	        		while (f < CalListSortedPosition.size()) {
	        			if (CalListSortedPosition.get(f) <= position) {
	        				f++;
	        			} else {
	            			break;
	            		}
	        		}
	        		CalListSortedPosition.add(f, position);
	        		CalListSorted.add(f, m);
	            }
    		}
    	} else {
    		CalListSorted.addAll(Calendars);
    	}

		createFavoriteBar(CalListSorted);
	}
	
	/**
	 * Clears earlier content first, so repeated calls from a preview replace the bar instead of
	 * stacking it. rows must be at least 1, or the division below throws.
	 */
	public void createFavoriteBar(ArrayList<DisplayList> Calendars) {
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View favCalView = inflater.inflate(R.layout.favorite_calendar, null);
		
		LinearLayout favCalRoot = (LinearLayout) favCalView.findViewById(R.id.favCalRoot);
		LinearLayout layout = (LinearLayout) favCalView.findViewById(R.id.favCalLayout);
		FavoriteCalendarView fcv = (FavoriteCalendarView) favCalView.findViewById(R.id.favCalView);
		
		
		int[] calendars_per_row = new int[rows];
		int c = Calendars.size() / rows;
		int r = Calendars.size() % rows;
		// Each row gets size / rows entries and the remainder goes one each to the last rows: 7
		// entries in 3 rows give 2, 2 and 3.
		for (int a=rows-1; a>=0; a--) {
			calendars_per_row[a] = c;
			if ((rows - 1 - a) < r) {
				calendars_per_row[a]++;
			}
		}
		
        final Resources resources = getResources();
		int height_pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_dip, resources.getDisplayMetrics()));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()));

        // Zero width with weight 1 shares a row's width equally among its entries; every added
        // view copies these parameters.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, height_pixels, 1.0f);
        llp.setMargins(padding, padding, padding, 0); // left, top, right, bottom
        fcv.setLayoutParams(llp);
        
		if (Calendars.size() > 0) {
			LinearLayout active_row_layout = layout;
			int active_row = 0;
			int active_row_position = 0;
			for (int i = 0; i < Calendars.size(); i++) {
				active_row_position++;
				// The first entry fills the view that comes with the inflated layout; later ones
				// get new views, and a new row starts when the current one is full, except that
				// the last row takes any overflow.
				if (i > 0) {										
					if ((active_row_position > calendars_per_row[active_row]) && (active_row + 1 < rows)) {
						active_row++;
						active_row_position = 1;
				        active_row_layout = new LinearLayout(context);
				        active_row_layout.setLayoutParams(layout.getLayoutParams());
				        favCalRoot.addView(active_row_layout);
					}
					FavoriteCalendarView fcview = new FavoriteCalendarView(context);
					fcview.setLayoutParams(fcv.getLayoutParams());
					fcview.init(Calendars.get(i), parent, from_calendar_selection);
					active_row_layout.addView(fcview);
				} else {
					fcv.init(Calendars.get(i), parent, from_calendar_selection);
				}
			}
			addView(favCalView);
			setVisibility(VISIBLE);
		} else {
			// An empty list hides the bar.
			setVisibility(GONE);
		}
	}
}

/*
 * Builds a view-based action bar inside the activity's ViewSwitcher placeForActionbar. The
 * constructor inflates the bar layout and adds one image button for each id in the ACTIONS_TO_SHOW
 * row chosen by activeView. filterMenu then hides those ids from the options menu, so those
 * actions show only as buttons. The switcher's second child is the search view added by
 * initSearch. Navigation uses a Spinner in the inflated layout, and its listener handles the first
 * callback and item 5 the same way the platform variant does.
 */
package pelronor.bizcal.actionbar;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import pelronor.bizcal.R;
import pelronor.bizcal.actionbar.calendar.search.SearchHandler;
import pelronor.bizcal.actionbar.navigation.NavigationListener;
import pelronor.bizcal.themes.ThemeActivity;

public class Actionbar_v8 extends GeneralActionbar {

    private ViewSwitcher actionbarSwitcher;
    private SearchHandler searchHandler;
    private ViewGroup actionbarForOldAndroid;
    private Spinner navigation;
    /**
     * Row index into ACTIONS_TO_SHOW, shared by the constructor and filterMenu so both work on the
     * same button set.
     */
    private int activeView;

    public Actionbar_v8(ThemeActivity com, int activeView) {
		super(com);
        this.activeView = activeView;
		
        actionbarSwitcher  = (ViewSwitcher) activity.findViewById(R.id.placeForActionbar);

        // Inflated without attaching so the switcher's layout params apply; the view is added
        // explicitly below once the buttons are in.
        actionbarForOldAndroid = (ViewGroup) mInflater.inflate(R.layout.actionbar, actionbarSwitcher, false);
        ViewGroup buttonBar = (ViewGroup)actionbarForOldAndroid.findViewById(R.id.buttons);
        
        // activeView must be a valid row (0 to 11); row 8 is empty and yields a bar with no
        // buttons.
        for (int i = 0; i < ACTIONS_TO_SHOW[activeView].length; i++) {
            addActionBtn(ACTIONS_TO_SHOW[activeView][i], buttonBar);
		}
        
        actionbarSwitcher.addView(actionbarForOldAndroid);
        actionbarSwitcher.setVisibility(View.VISIBLE);
    }
	
	
    @Override
    public void initSearch() {
        searchHandler = new SearchHandler(activity, actionbarSwitcher);
        // The guard stops repeated initSearch calls from adding another view. The switcher then
        // holds the bar at index 0 and the search view at index 1. A new SearchHandler is still
        // created on each call.
        if (actionbarSwitcher.getChildCount() < 2)
            actionbarSwitcher.addView(searchHandler.getSearchView());
    }

	@Override
	public void initNavigation(BaseAdapter navigationAdapter, NavigationListener navigationListener, int navigationItem, boolean isDayView) {
		super.initNavigation(navigationAdapter, navigationListener, navigationItem, isDayView);
        if (actionbarForOldAndroid != null) {
			navigation = (Spinner) actionbarForOldAndroid.findViewById(R.id.navigation);
			navigation.setVisibility(View.VISIBLE);
			navigation.setAdapter(navigationAdapter);
			navigation.setSelection(initialNavigationItem);
			// The listener ignores the first callback the spinner delivers, so the initial
			// selection does not navigate.
			navigation.setOnItemSelectedListener(new OnNavigationListenerForOldAndroid());
			// Day view shows an extra spacer next to the settings area.
			if (isDayView)
				actionbarForOldAndroid.findViewById(R.id.margin_for_settings).setVisibility(View.VISIBLE);
			
			fixBackgroundRepeat((LinearLayout)actionbarForOldAndroid.findViewById(R.id.actionbar));
		}
	}
	

    private class OnNavigationListenerForOldAndroid implements AdapterView.OnItemSelectedListener {
		/**
		 * True at start so the spinner's first selection event does not navigate.
		 */
		private boolean runningOnCreate = true;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (runningOnCreate) {
				runningOnCreate = false;
				return;
			}
			
			navigationListener.navigate(position);
			// Same reset as the platform variant: after navigating to item 5 with a
			// CalendarNavigationAdapter listener, the flag is re-armed and the spinner snaps back
			// to the initial item without a second navigate. The return value of navigate is not
			// used here.
			if ((position == 5)
            && (navigationListener.getClass().getSimpleName().equals("CalendarNavigationAdapter"))) {
                runningOnCreate = true;
                navigation.setSelection(initialNavigationItem);
            }

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    }


	public static void fixBackgroundRepeat(View view) {
	}


	@Override
    public void resumeNavigation() {
	// Requires initNavigation to have run, since navigation is assigned only there.
	navigation.setSelection(initialNavigationItem);
    }

    @Override
    public void filterMenu(Menu menu) {
        // Hides menu entries that already appear as bar buttons; ids missing from the menu are
        // skipped.
        for (int i = 0; i < ACTIONS_TO_SHOW[activeView].length; i++) {
        	MenuItem item = menu.findItem(ACTIONS_TO_SHOW[activeView][i]);
        	if (item != null)
        		item.setVisible(false);
		}
        // Then strips every remaining menu icon, so the options menu shows text only.
        for (int i = 0; i < menu.size(); i++) {
        	menu.getItem(i).setIcon(null);
		}
    }


    @Override
    public void changeActionButton(int id, MenuItem item, int newTitle, int newIcon) {
        // An unresolved attribute yields icon 0, and setImageResource(0) then clears the button
        // image.
        int icon = ((theme.resolveAttribute(newIcon, styleID, true)) ? styleID.resourceId : 0);

        if (item != null) {
            item.setIcon(icon);
            item.setTitle(newTitle);
        }
        // id must be one of the buttons added in the constructor; any other id gets null from the
        // map.
        ImageButton btn = getActionButton(id);
        btn.setImageResource(icon);
    }

    @Override
    public SearchHandler getSearchHandler() {
        return searchHandler;
    }

    @Override
    public void setTitle(int resid) {
        // -1 leaves the title as it is, but the home-as-up indicator is shown in every case.
        if (resid != -1) {
            TextView title = (TextView)actionbarForOldAndroid.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            title.setText(resid);
        }
        showHomeAsUpIndicator();
    }

    @Override
    public void setTitle(String title) {
        // Unlike the platform variant, an empty string leaves the current title visibility
        // unchanged instead of hiding it.
        if (!"".equals(title)) {
            actionbarForOldAndroid.findViewById(R.id.home_button_and_title_layout).setVisibility(View.VISIBLE);
            TextView textView = (TextView)actionbarForOldAndroid.findViewById(R.id.title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
        }
    }

    @Override
    public void showHomeAsUpIndicator() {
        actionbarForOldAndroid.findViewById(R.id.home_button_view).setVisibility(View.VISIBLE);
        LinearLayout homeButtonAndTitle = (LinearLayout)actionbarForOldAndroid.findViewById(R.id.home_button_and_title_layout);
        homeButtonAndTitle.setVisibility(View.VISIBLE);
        // Tapping the home-and-title area calls saveAndFinish on the activity.
        homeButtonAndTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveAndFinish();
            }
        });
    }
}

/*
 * Drives the platform ActionBar through the shared action bar contract. The constructor shows the
 * bar with the home icon hidden. initNavigation switches the bar to list navigation backed by the
 * caller's adapter, and a private listener forwards selections to the stored NavigationListener.
 * The title is shown or hidden depending on a sentinel value: -1 for the resource overload, an
 * empty string for the text overload. filterMenu leaves the menu untouched here.
 */
package pelronor.bizcal.actionbar;

import android.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import pelronor.bizcal.actionbar.calendar.search.SearchHandler;
import pelronor.bizcal.actionbar.navigation.NavigationListener;
import pelronor.bizcal.themes.ThemeActivity;

public class Actionbar_v11 extends GeneralActionbar {

	ActionBar actionbar;
    SearchHandler searchHandler;  
	
    public Actionbar_v11(ThemeActivity com, int activeView) {
		super(com);
        actionbar = activity.getActionBar();
        // every display option except the home icon
        actionbar.setDisplayOptions(~ActionBar.DISPLAY_SHOW_HOME);
        actionbar.show();
	}
	
    @Override
    public void initSearch() {
        // No container view is passed here, where the view-based variant passes its switcher.
        searchHandler = new SearchHandler(activity, null);        
    }

    @Override
	public void initNavigation(BaseAdapter navigationAdapter, NavigationListener navigationListener, int navigationItem, boolean isDayView) {
		super.initNavigation(navigationAdapter, navigationListener, navigationItem, isDayView);
        ActionBar actionBar = activity.getActionBar();
        // Hides the title while list navigation is active; setTitle can switch it back on.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(navigationAdapter, new OnNavigationListener());
		// initialNavigationItem was stored by super.initNavigation just above, so that call must
		// come first.
		actionBar.setSelectedNavigationItem(initialNavigationItem);
	}

	private class OnNavigationListener implements ActionBar.OnNavigationListener {
	  /**
	   * Starts true so the first selection callback after setup is ignored and reported as
	   * handled, without navigating.
	   */
	  private boolean runningOnCreate = true;
		@Override
		public boolean onNavigationItemSelected(int position, long itemId) {
			if (runningOnCreate) {
				runningOnCreate = false;
				return true;
			}
			boolean retVal = navigationListener.navigate(position);

			// For a listener whose class simple name is CalendarNavigationAdapter, item 5 does not
			// stay selected. The flag is re-armed, so the programmatic reselection of
			// initialNavigationItem is swallowed instead of navigating again. For example, picking
			// item 5 navigates once, then the list quietly snaps back to the initial item.
			if ((position == 5)
            && (navigationListener.getClass().getSimpleName().equals("CalendarNavigationAdapter"))) {
			  runningOnCreate = true;
			  activity.getActionBar().setSelectedNavigationItem(initialNavigationItem);
			}
			
			return retVal;
		}
	}

    @Override
    public void resumeNavigation() {
        activity.getActionBar().setSelectedNavigationItem(initialNavigationItem);
    }

    @Override
    public void filterMenu(Menu menu) {
    }
    
    @Override
    public void changeActionButton(int id, MenuItem item, int newTitle, int newIcon) {
        // Resolves newIcon as a theme attribute into the shared styleID. If the theme does not
        // define it, icon is 0, which clears the item's icon.
        int icon = ((theme.resolveAttribute(newIcon, styleID, true)) ? styleID.resourceId : 0);
        if (item != null) {
            item.setIcon(icon);
            item.setTitle(newTitle);
        }
    }
    
    @Override
    public SearchHandler getSearchHandler() {
        return searchHandler;
    }

    @Override
    public void setTitle(int resid) {
        // -1 means no title: title display is switched off instead of text being set.
        if (resid != -1) {
            actionbar.setTitle(resid);
            actionbar.setDisplayShowTitleEnabled(true);
        }
        else {
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void setTitle(String title) {
        // An empty string hides the title; null is not equal to "", so null takes the first
        // branch.
        if (!"".equals(title)) {
            actionbar.setTitle(title);
            actionbar.setDisplayShowTitleEnabled(true);
        }
        else {
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void showHomeAsUpIndicator() {
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

}

/*
 * Drives the platform SearchView held as a menu item's action view. init() has to run before the
 * other methods, since it stores the menu item and the view and wires the listeners. Submitting a
 * query calls search() on the listener, and every collapse of the item calls clearSearch(). Losing
 * focus with an empty query collapses the item, unless closeKeyboard() has just cleared focus on
 * purpose.
 */
package pelronor.bizcal.actionbar.calendar.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import pelronor.bizcal.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SearchView_v11 implements BizCalSearchView {
	Activity activity;
	SearchListener searchListener;
	MenuItem menuItem;
	android.widget.SearchView searchView;
	/**
	 * When false, the next focus change skips the collapse check and resets this to true;
	 * closeKeyboard() sets it false just before clearing focus.
	 */
	boolean collapseViewAfterFocusChange;
    
	
    public SearchView_v11(Activity activity, SearchListener searchListener) {
		this.activity = activity;
		this.searchListener = searchListener;
        collapseViewAfterFocusChange = true;
	}
	
    @Override
    public void init(MenuItem menuItem) {
    	this.menuItem = menuItem;
    	
    	// The collapse flag lets the item expand into the search field and collapse back, which
    	// drives the expand listener set below.
    	menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	// The menu item's action view has to be an android.widget.SearchView, or this cast throws.
    	searchView = (android.widget.SearchView) menuItem.getActionView();
        
        searchView.setQueryHint(
                activity.getResources().getString(R.string.search_hint));
        
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // collapse the search when it loses focus with an empty query,
                // unless closeKeyboard() just cleared the focus
                if (collapseViewAfterFocusChange && !hasFocus) {
                    if ((searchView).getQuery().length() == 0) {
                        SearchView_v11.this.menuItem.collapseActionView();
                    }
                } else {
                	collapseViewAfterFocusChange = true;
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String searchValue) {
				searchListener.search(searchValue);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String searchValue) {
				// Returning false keeps the default handling; searches run only on submit, not
				// while typing.
				return false;
			}
		});

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse proceed after the search is cleared.
                searchListener.clearSearch();
                return true;
            }
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }
    
    @Override
    public void showSearch(String defaultSearchValue) {
    	menuItem.expandActionView();
    	// The item is expanded first so the field exists on screen; false sets the text without
    	// submitting it.
    	searchView.setQuery(defaultSearchValue, false);
    }
    @Override
    public void closeSearch() {
    	menuItem.collapseActionView();
    }
    @Override
    public void closeKeyboard() {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    	collapseViewAfterFocusChange = false;
    	searchView.clearFocus();
    }
	@Override
	public View getView() {
		// The field lives inside the menu item, so no separate view is handed out.
		return null;
	}
}

/*
 * Chooses one of two search-field implementations by an SDK check and registers itself as their
 * listener, so submitted queries come back here. A submitted query either filters the open
 * appointment list and hides the keyboard, or starts the list activity carrying the query and
 * collapses the field. The remaining methods forward to the chosen field.
 */
package pelronor.bizcal.actionbar.calendar.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewSwitcher;

import pelronor.bizcal.AppointmentListActivity;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class SearchHandler implements SearchListener {
	BizCalSearchView searchView;
	Activity activity;
	
	@SuppressLint("NewApi")
	public SearchHandler(Activity activity, ViewSwitcher ab_searchSwitcher) {
		this.activity = activity;
		if (GeneralActionbar.hasSDKVersionforActionbar()) {
			searchView = new SearchView_v11(activity, this);
		} else {
			searchView = new SearchView_v8(activity, ab_searchSwitcher, this);
		}
	}

	
	@Override
	public void search(String searchValue) {
		if (((ThemeActivity) activity).getActivityName() == "AppointmentListActivity") {
			((AppointmentListActivity) activity).filterList(searchValue);
			searchView.closeKeyboard();
		} else {
			// The query travels under the "searchValue" extra, and the field is closed because
			// this activity stays behind the new one.
			Intent intent = new Intent(activity, AppointmentListActivity.class);
			intent.putExtra("searchValue", searchValue);
			activity.startActivity(intent);
			searchView.closeSearch();
		}
	}
	
	@Override
	public void clearSearch() {
		if (((ThemeActivity) activity).getActivityName() == "AppointmentListActivity") {
			((AppointmentListActivity) activity).clearSearch();
		}
	}
	
	public View getSearchView() {
		return searchView.getView();
	}
	
	public void showSearch(String defaultSearchValue) {
		searchView.showSearch(defaultSearchValue);
	}
	
	/**
	 * Only the actionbar implementation uses the menu item; the other already got its container
	 * from the ViewSwitcher given to the constructor.
	 */
	public void initSearchView(MenuItem menuItem){
		if (GeneralActionbar.hasSDKVersionforActionbar()) {
			searchView.init(menuItem);
		}
	}
	
	public void closeKeyboard() {
		searchView.closeKeyboard();
	}
}

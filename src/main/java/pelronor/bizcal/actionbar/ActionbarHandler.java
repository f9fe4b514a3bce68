/*
 * Picks one action bar variant when constructed and forwards every call to it, so callers never
 * deal with which variant is active. With useOldActionbar set, it builds the view-based
 * Actionbar_v8. Otherwise it takes Actionbar_v11 when hasSDKVersionforActionbar reports true.
 * Search calls need initSearch first, because the search handler is only created there.
 */
package pelronor.bizcal.actionbar;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import pelronor.bizcal.actionbar.navigation.NavigationListener;
import pelronor.bizcal.themes.ThemeActivity;

public class ActionbarHandler {

  ThemeActivity activity;
  GeneralActionbar actionbar;

  /**
   * hasSDKVersionforActionbar returns true, so without useOldActionbar the platform variant is
   * chosen.
   */
  public ActionbarHandler(ThemeActivity activity, int activeView, boolean useOldActionbar) {
        this.activity = activity;
        if (useOldActionbar)
            actionbar = new Actionbar_v8(activity, activeView);
        else 
            if (GeneralActionbar.hasSDKVersionforActionbar())
                actionbar = new Actionbar_v11(this.activity, activeView);
            else
                actionbar = new Actionbar_v8(this.activity, activeView);
    }
  
  public void filterMenu(Menu menu) {
      actionbar.filterMenu(menu);
  }

  public void setTitle(int resid) {
      actionbar.setTitle(resid);
  }

  public void setTitle(String title) {
      actionbar.setTitle(title);
  }

  public void changeActionButton(int id, MenuItem item, int newTitle, int newIcon) {
      actionbar.changeActionButton(id, item, newTitle, newIcon);
  }

  /**
   * Creates the variant's search handler before handing it the menu item; showSearch and
   * closeKeyboard reach a null handler if this has not run.
   */
  public void initSearch(MenuItem item) {
      actionbar.initSearch();
      actionbar.getSearchHandler().initSearchView(item);
  }

  public void showSearch(String calendarId) {
      actionbar.getSearchHandler().showSearch(calendarId);
  }

  public void closeKeyboard() {
      actionbar.getSearchHandler().closeKeyboard();
  }

  /**
   * Stores the adapter, listener and starting item in the bar; resumeNavigation later reselects
   * that same item.
   */
  public void initNavigation(BaseAdapter navigationAdapter, NavigationListener navigationListener, int navigationItem, boolean isDayView) {
	  actionbar.initNavigation(navigationAdapter, navigationListener, navigationItem, isDayView);
  }

  public void resumeNavigation() {
	  actionbar.resumeNavigation();
  }

  public BaseAdapter getNavigationAdapter() {
	return actionbar.getNavigationAdapter();
  }

  public void showHomeAsUpIndicator() {
	actionbar.showHomeAsUpIndicator();
  }
}

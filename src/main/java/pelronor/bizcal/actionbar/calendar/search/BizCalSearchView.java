/*
 * Interface for a search field that opens with a preset query, closes, hides the keyboard and
 * exposes its view.
 */
package pelronor.bizcal.actionbar.calendar.search;

import android.view.MenuItem;
import android.view.View;

public interface BizCalSearchView {
	
    void init(MenuItem menuItem);
    
    void showSearch(String searchValue);
    
    void closeSearch();
    void closeKeyboard();
    
    View getView();
}

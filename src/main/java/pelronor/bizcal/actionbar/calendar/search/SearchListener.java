/*
 * Callback through which a search field reports a submitted query or a cleared search.
 */
package pelronor.bizcal.actionbar.calendar.search;

public interface SearchListener {
	
	void search(String searchValue);

	void clearSearch();
}

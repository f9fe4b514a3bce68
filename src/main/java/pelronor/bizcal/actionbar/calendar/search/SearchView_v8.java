/*
 * Builds an inflated search bar that is shown by flipping a ViewSwitcher. The cancel button closes
 * it, while the keyboard's search action, the enter key and the search icon each pass the trimmed
 * text to the SearchListener. showSearch() flips to the bar, focuses the text field, asks for the
 * soft keyboard and fills in the preset query; closeSearch() hides the keyboard, clears the search
 * and flips back.
 */
package pelronor.bizcal.actionbar.calendar.search;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import pelronor.bizcal.R;
import pelronor.bizcal.actionbar.Actionbar_v8;

public class SearchView_v8 implements BizCalSearchView {
	Activity activity;
	SearchListener searchListener;
	ViewGroup searchView;
	LayoutInflater mInflater;
	EditText searchEditText;
	ViewSwitcher parent;
	boolean hasOpenSearch = false;
	
	public SearchView_v8(Activity activity, ViewSwitcher parent, SearchListener searchListener) {
		this.activity = activity;
		this.searchListener = searchListener;
		this.parent = parent;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching it to the switcher; callers obtain it through getView().
		searchView = (ViewGroup) mInflater.inflate(R.layout.actionbar_search, parent, false);

		searchView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});

		Actionbar_v8.fixBackgroundRepeat((RelativeLayout) searchView.findViewById(R.id.searchView));

		searchEditText = (EditText) searchView.findViewById(R.id.editText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action submits, and returning true consumes it; other
				// actions fall through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchListener.search(searchEditText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		// the enter key also starts the search
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting on key down only means one press searches once; returning false lets the
				// key event continue to other handlers.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					searchListener.search(searchEditText.getText().toString().trim());
				}
				return false;
			}
		});

		ImageView icon_search = (ImageView) searchView.findViewById(R.id.iconSearch);
		icon_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length check uses the untrimmed text, so input of two spaces passes it and
				// searches with the trimmed, empty string.
				if (searchEditText.getText().toString().length() != 0) {
					searchListener.search(searchEditText.getText().toString().trim());
				}
			}
		});
	}


	@Override
	public void init(MenuItem menuItem) {
		// in old actionbar not needed	
	}


	@Override
	public void showSearch(String defaultSearchValue) {
		// closeSearch() flips back with showPrevious(), so the two calls pair up.
		parent.showNext();
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		hasOpenSearch = true;
		if (defaultSearchValue.length() > 0) {
			searchEditText.setText(defaultSearchValue);
		} else {
			searchEditText.setText("");
		}
	};
	
	@Override
	public void closeSearch() {
		// Keyboard first, then the listener clears the filter, then the switcher returns to its
		// previous child.
		closeKeyboard();
		searchListener.clearSearch();
		parent.showPrevious();
		hasOpenSearch = false;
	}
	
	@Override
	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}


	@Override
	public View getView() {
		return searchView;
	}
}

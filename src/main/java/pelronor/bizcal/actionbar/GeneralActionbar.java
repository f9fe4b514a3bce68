/*
 * Shared base for both action bar variants. It holds the activity, its theme, a layout inflater,
 * and the navigation state that initNavigation stores for subclasses to reuse in resumeNavigation
 * and their listeners. Subclasses supply title, search, menu and button behaviour. addActionBtn
 * builds view-based buttons whose icons come from theme attributes and whose clicks go back to the
 * activity. It records each button in a map for lookup by id. The static helpers choose which
 * window feature to request.
 */
package pelronor.bizcal.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.util.HashMap;

import pelronor.bizcal.R;
import pelronor.bizcal.actionbar.calendar.search.SearchHandler;
import pelronor.bizcal.actionbar.navigation.NavigationListener;
import pelronor.bizcal.themes.ThemeActivity;

public abstract class GeneralActionbar {

    protected BaseAdapter navigationAdapter;
    protected NavigationListener navigationListener;
    protected int initialNavigationItem;
    protected ThemeActivity activity;
    /**
     * Scratch value reused by every theme attribute lookup; each resolveAttribute call overwrites
     * it, so resourceId must be read immediately.
     */
    protected TypedValue styleID = new TypedValue();
    /**
     * Maps button id to its ImageButton; filled only by addActionBtn.
     */
    HashMap actionButtons;

    public GeneralActionbar(ThemeActivity c) {
        activity = c;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        theme = activity.getTheme();
        actionButtons = new HashMap();
	}

    public abstract void initSearch();

    public void initNavigation(BaseAdapter navigationAdapter, NavigationListener navigationListener, int navigationItem, boolean isDayView) {
		this.navigationAdapter = navigationAdapter;
		this.navigationListener = navigationListener;
		this.initialNavigationItem = navigationItem;
	}

    public abstract void resumeNavigation();

    public abstract void filterMenu(Menu menu);

    public abstract void setTitle(int resid);

    public abstract void setTitle(String title);

    public abstract void changeActionButton(int id, MenuItem item, int newTitle, int newIcon);

    public abstract SearchHandler getSearchHandler();

    public abstract void showHomeAsUpIndicator();

    protected LayoutInflater mInflater;
    protected Resources.Theme theme;

	/**
	 * One row per active view index, listing the menu ids shown as bar buttons. Callers index it
	 * with activeView, so row order must match those indexes.
	 */
	protected int[][] ACTIONS_TO_SHOW = {
            {R.id.menu_add_event, R.id.menu_search},
            {R.id.menu_add_event, R.id.menu_search},
            {R.id.menu_add_event, R.id.menu_toggle_bars_text},
            {R.id.menu_add_event, R.id.menu_search},
            {R.id.menu_edit, R.id.menu_copy, R.id.menu_share, R.id.menu_delete},
            {R.id.menu_help},
            {R.id.menu_help},
            {R.id.menu_help},
            {},
            {R.id.menu_add_event, R.id.menu_number_months},
            {R.id.menu_undo, R.id.menu_help},
            {R.id.menu_add_quick_response, R.id.menu_help}
    };
    
    protected void addActionBtn(final int id, ViewGroup parent) {
        ImageButton btn = (ImageButton) mInflater.inflate(R.layout.action_button,
                parent, false);
        // The activity supplies an attribute for the id; if the theme lacks it, the button keeps
        // the image from its layout.
        if (theme.resolveAttribute(activity.getInitialIconForActionButton(id), styleID, true)) {
            btn.setImageResource(styleID.resourceId);
        }

        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMenuOptionSelected(id);
                }
            });
        }
        // A duplicate id replaces the earlier map entry, though both buttons remain in the parent.
        actionButtons.put(id, btn);
        parent.addView(btn);
    }

    public ImageButton getActionButton(int id) {
        return (ImageButton)actionButtons.get(id);
    }

    public BaseAdapter getNavigationAdapter() {
        return navigationAdapter;
    }

    public static boolean hasSDKVersionforActionbar() {
        // Always true, so prepareWindowFeatures always requests the action bar feature.
        return true;
    }

    /**
     * requestWindowFeature must run before the activity sets its content view.
     */
    public static void prepareWindowFeatures(Activity activity) {
        if (hasSDKVersionforActionbar())
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        else
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

}

package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import pelronor.bizcal.R;

/**
 * Shared state of the holo list factories. Subclasses fill mEntryList in onDataSetChanged and
 * build one row per item in getViewAt.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BaseWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    protected Context mContext;
    protected int mAppWidgetId;
    protected Resources mResources;
    protected boolean mUseSingleLineLayout;
    /**
     * The list rows; null until onDataSetChanged has run.
     */
    protected ArrayList mEntryList;
    /**
     * Side length in pixels of the colour square of a row.
     */
    protected int mColorSize;

    public BaseWidgetFactory(Context context, int appWidgetId) {
        mContext = context;
        mAppWidgetId = appWidgetId;
        mResources = context.getResources();
    }

    /**
     * Reads the widget's preferences into the factory's fields.
     */
    public abstract void loadSettings();

    /**
     * Switches between the one-line and two-line rows; the colour square follows the text size
     * of the chosen layout.
     */
    public void useSingleLineLayout(boolean useSingleLineLayout) {
        mUseSingleLineLayout = useSingleLineLayout;
        if (useSingleLineLayout) {
            mColorSize = (int) mResources.getDimension(R.dimen.holo_widget_textsize_small_oneline);
        } else {
            mColorSize = (int) mResources.getDimension(R.dimen.holo_widget_textsize_small);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int getCount() {
        // Stays 0 until onDataSetChanged has filled the list.
        return mEntryList == null ? 0 : mEntryList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are list positions, which shift whenever the list is reloaded.
        return false;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Marks a day header row in mEntryList; only its position counts.
     */
    public static class DayHeaderClass {
        public DayHeaderClass() {
        }
    }
}

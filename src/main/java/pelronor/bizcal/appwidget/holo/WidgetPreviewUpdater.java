/*
 * Draws a live preview of an agenda, day or month widget inside an ordinary ViewGroup by building
 * the same RemoteViews the providers build and applying them locally. When a list view id is
 * given, PreviewFactoryListAdapter backs the list inside the preview. That adapter wraps the
 * agenda or day factory that WidgetService also serves, reloads its settings on a single
 * background thread and then notifies the list on the main thread. The constructor draws the
 * preview once; call updatePreview again after a setting changes to rebuild the whole preview.
 */
package pelronor.bizcal.appwidget.holo;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.appwidget.holo.agenda.AgendaWidgetFactory;
import pelronor.bizcal.appwidget.holo.day.DayWidgetFactory;

public class WidgetPreviewUpdater {
    private Context mContext;
    private WidgetType mWidgetType;
    private ViewGroup mRootView;
    private int mAppWidgetId;
    private int mListViewid = 0;
    private ListView mListView;
    private boolean mUseSingleLineLayout;
    private AppWidgetManager mAppWidgetManager;
    private RemoteViews mRemoteViews;
    public PreviewFactoryListAdapter mListAdapter;
    private boolean mTasksSupported;

    /**
     * Built only for DAY, before updatePreview first runs, and applied to every day preview view
     * it creates.
     */
    private LinearLayout.LayoutParams mDayWidgetHeight;

    public enum WidgetType {
        AGENDA,
        DAY,
        MONTH,
    }

    public WidgetPreviewUpdater(Context context, WidgetType widgetType, ViewGroup rootView, int appWidgetId, int listviewId) {
        mContext = context;
        mWidgetType = widgetType;
        if (mWidgetType == WidgetType.DAY) {
            // Two and a half times the big cell text size, truncated to whole pixels, so a 20.5 px
            // dimension gives 51.
            int height = (int) (mContext.getResources()
                    .getDimension(R.dimen.holo_widget_cell_textsize_big) * 2.5f);
            mDayWidgetHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        }
        mRootView = rootView;
        mAppWidgetId = appWidgetId;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mListViewid = listviewId;
        // The adapter must exist before updatePreview, which attaches it to the list. With id 0 no
        // adapter is made and the list step is skipped.
        if (listviewId != 0) {
            mListAdapter = new PreviewFactoryListAdapter();
        }
        mTasksSupported = Settings.getInstance(mContext)
                .getTasksSupportEnabled();
        updatePreview();
    }

    public void updatePreview() {
        BaseWidgetProviderMethods.RemoteViewsData remoteViewsData = null;
        if (mWidgetType != null) {
            switch (mWidgetType) {
                case AGENDA:
                    // The preview always uses request code 0 and passes the opposite flag values
                    // from the providers' own calls to these same builders.
                    remoteViewsData = BaseWidgetProviderMethods.updateAgendaWidgetProvider(mAppWidgetManager, mContext, mAppWidgetId, 0,
                            mTasksSupported, false);
                    break;
                case DAY:
                    remoteViewsData = BaseWidgetProviderMethods.updateDayWidgetProvider(mAppWidgetManager, mContext, mAppWidgetId, 0, false);
                    break;
                case MONTH:
                    remoteViewsData = BaseWidgetProviderMethods.updateMonthWidgetProvider(mAppWidgetManager, mContext, mAppWidgetId, 0, -666,
                            mTasksSupported, false, true);
                    break;
                default:
                    break;
            }
        }
        if (remoteViewsData != null) {
            mRemoteViews = remoteViewsData.getViews();
            // Inflates the RemoteViews, using mRootView only for layout parameters. The old
            // preview is removed just after, so repeated calls replace the preview instead of
            // stacking copies.
            final View view = mRemoteViews.apply(mContext, mRootView);
            if (mWidgetType == WidgetType.DAY) {
                // set a specific day widget height.
                view.setLayoutParams(mDayWidgetHeight);
            }
            mRootView.removeAllViews();
            mRootView.addView(view);
            if (mListViewid != 0) {
                mListView = (ListView) view.findViewById(mListViewid);
                mListView.setAdapter(mListAdapter);
                // Schedules a background reload; until that reload posts its message, the list
                // shows the data loaded in the adapter's constructor.
                mListAdapter.notifyFactoryDataChanged();
            }
        }
    }

    private void setUseSingleLineLayout() {
        // A stored value of "0" selects the single-line layout, while the default "1" and any
        // other value leave the flag false.
        mUseSingleLineLayout = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_list_layout",
                mAppWidgetId, "1").equals("0");
    }

    /**
     * Exposes a BaseWidgetFactory's rows to a ListView. For MONTH or a null type no factory is
     * made, so the count stays 0 and no rows are built.
     */
    public class PreviewFactoryListAdapter extends ArrayAdapter<Object> {
        public BaseWidgetFactory widgetFactory;

        public Executor singleThreadExecutor;
        public Handler uiHandler;

        public PreviewFactoryListAdapter() {
            super(mContext, 0);
            // create the widgetFactory member
            if (mWidgetType != null) {
                // set mUseSingleLineLayout
                setUseSingleLineLayout();
                switch (mWidgetType) {
                    case AGENDA:
                        widgetFactory = new AgendaWidgetFactory(mContext, mAppWidgetId, mUseSingleLineLayout, false);
                        break;
                    case DAY:
                        widgetFactory = new DayWidgetFactory(mContext, mAppWidgetId, mUseSingleLineLayout, CalendarUtils.getStartOfToday());
                        break;
                    case MONTH:
                    default:
                        break;
                }
                if (widgetFactory != null) {
                    // Loads the data once, synchronously on the calling thread, so the first
                    // getCount already has rows.
                    widgetFactory.onDataSetChanged();
                }
            }
            // create an Executor that reloads the factory off the UI thread, one task at a time
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // The core thread may time out, so the one worker ends after a second idle. Queued
            // reloads still run one at a time, in the order they were submitted.
            executor.allowCoreThreadTimeOut(true);
            singleThreadExecutor = executor;
            // create an Handler to get a message in UI thread.
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // Only the code sent by notifyFactoryDataChanged triggers a refresh. By the
                    // time it arrives the constructor has returned, so mListAdapter refers to this
                    // adapter.
                    if (message != null && message.what == 45722242) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            };
        }

        @Override
        public int getCount() {
            return widgetFactory == null ? 0 : widgetFactory.getCount();
        }

        public void notifyFactoryDataChanged() {
            if (widgetFactory != null) {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // set mUseSingleLineLayout
                        setUseSingleLineLayout();
                        widgetFactory.useSingleLineLayout(mUseSingleLineLayout);
                        widgetFactory.loadSettings();
                        uiHandler.sendEmptyMessage(45722242);
                    }
                });
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every row is built afresh by applying the factory's
            // RemoteViews.
            return widgetFactory.getViewAt(position)
                    .apply(mContext, parent);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}

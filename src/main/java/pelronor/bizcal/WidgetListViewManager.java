/*
 * Drives a launcher's scrollable-widget protocol, in which a broadcast tells the launcher which
 * list view to fill, which provider URI and projection to query, and how cursor columns map onto
 * item views. onAppWidgetReady checks the incoming intent, settles the protocol level, builds the
 * start intent and lets putProvider and putMapping add their extras before sending it. The static
 * api_version it sets is read by both helpers, so they must run after it; before it is first set
 * it is 0, and they take the non-1 branch.
 */
package pelronor.bizcal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.intuitit.android.widget.BoundRemoteViews;
import pelronor.bizcal.WidgetAgendaAlternativeDataProvider.DataProviderColumns;
import pelronor.bizcal.WidgetAgendaAlternativeDataProvider.DataProviderColumns_API_1;

public abstract class WidgetListViewManager {
	/**
	 * Shared by all calls and all widgets; each onAppWidgetReady call overwrites it.
	 */
	private static int api_version; 
	
	/**
	 * Initialize alternative widget by asking the launcher to start the scrollable list.
	 */
	public static void onAppWidgetReady(Context context, Intent intent) {
		if (intent == null) return;
		Bundle extras = intent.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Negative ids end the call before anything is sent.
		if (appWidgetId < 0) return;

		// A missing level extra counts as 1, and a 1 is then replaced by what
		// WidgetProvider.getAlternativeLauncherApiLevel returns, so the final level may differ
		// from what the launcher sent.
		api_version = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 1);
		if (api_version == 1) api_version = WidgetProvider.getAlternativeLauncherApiLevel(context);

		Intent startIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
		startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// tell Launcher Pro to populate the ListView identified by viewId with content from a DataProvider
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msgs_layout);
		
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);
		
		// Only level 1 sends the item and list layouts and clickable children as separate extras;
		// other levels get the item layout as RemoteViews in putMapping.
		if (api_version == 1) {

			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_launcherpro_agenda_one_event);
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_dummy_listview);
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);
		}
		// Appending the widget id gives each widget its own data URI; for example, id 7 becomes
		// CONTENT_URI_MESSAGES followed by /7, so the provider can serve that widget's rows.
		putProvider(startIntent, WidgetAgendaAlternativeDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString());
		putMapping(startIntent, appWidgetId, context);
		context.sendBroadcast(startIntent);
	}
	
	/**
	 * The projection is chosen by api_version and must match the column enum whose ordinals
	 * putMapping uses, or views would read the wrong columns; selection, arguments and sort order
	 * are sent as null.
	 */
	public static void putProvider(Intent startIntent, String contentUri) {
		if (startIntent == null) return;
		// tells Launcher Pro which ContentProvider is going to serve the populate request
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", contentUri);

		// projections have to be the same as the defined in the ContentProvider
		if (api_version == 1)
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", WidgetAgendaAlternativeDataProvider.PROJECTION_APPWIDGETS_API_1);
		else 
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", WidgetAgendaAlternativeDataProvider.PROJECTION_APPWIDGETS);

		// optional selection/selection arguments/sort order passed to the dataprovider query 
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String)null);
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", (String[])null);
		startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", (String)null);
	}

	public static void putMapping(Intent startIntent, int appWidgetId, Context context) {
		if (startIntent == null) return;
		// Used only in the non-1 branch.
		int layout = R.layout.widget_alternative_agenda_one_event;
        
		// extras that map the columns from the Cursor with items in the ListView

          // ordered mapping
		if (api_version == 1) {
			// Index k of the four arrays describes one view: type 100, the view id, the column
			// ordinal from DataProviderColumns_API_1 and whether it is clickable, so the arrays
			// must keep the same length and order.
			int size = 3;
			int[] viewTypes = new int[size];
			int[] viewIds = new int[size];
			int[] cursorIndices = new int[size];
			boolean[] viewClickable = new boolean[size];

			viewTypes[0] = 100;
			viewIds[0] = R.id.launcherProDate;
			cursorIndices[0] = DataProviderColumns_API_1.date.ordinal();
			viewClickable[0] = true;

			viewTypes[1] = 100;
			viewIds[1] = R.id.entryTime;
			cursorIndices[1] = DataProviderColumns_API_1.time.ordinal();
			viewClickable[1] = true;

			viewTypes[2] = 100;
			viewIds[2] = R.id.entryTitle;
			cursorIndices[2] = DataProviderColumns_API_1.title.ordinal();
			viewClickable[2] = true;

			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);

		}
		else {
	        BoundRemoteViews rv = new BoundRemoteViews(layout);
	        
			// Opens main with a marker extra; FLAG_ACTIVITY_NEW_TASK is needed because the start
			// comes from outside an activity.
			Intent i = new Intent(context, main.class);
			i.setPackage(context.getPackageName());
			
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pelronor.bizcal.start_from_alternative_widget", true);
			
			// The request code comes from the widget id; for example, id 7 gives (210 % 10000) + 5
			// = 215, so different widgets usually get separate PendingIntents, and FLAG_MUTABLE
			// lets extras be filled in on click.
			PendingIntent pi = PendingIntent.getActivity(context, ((appWidgetId*30) % 10000) + 5, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
			// The row and its date frame fire the same PendingIntent, carrying the row's
			// intentExtra column under the key alternativeLauncherExtra.
			rv.SetBoundOnClickIntent(R.id.one_event_layout, pi, "alternativeLauncherExtra", DataProviderColumns.intentExtra.ordinal());
			rv.SetBoundOnClickIntent(R.id.dateFrameLayout, pi, "alternativeLauncherExtra", DataProviderColumns.intentExtra.ordinal());

			// Each bound call pairs a view and a setter name with the column ordinal that supplies
			// its argument, and the bound type (int, CharSequence or float) must match that
			// setter.
			rv.setBoundInt(R.id.entryColorView, "setBackgroundColor", DataProviderColumns.color.ordinal());
			rv.setBoundCharSequence(R.id.entryTime, "setText", DataProviderColumns.time.ordinal(), 0);
			rv.setBoundInt(R.id.entryTime, "setVisibility", DataProviderColumns.timeVisibility.ordinal());

			rv.setBoundCharSequence(R.id.entryTitle, "setText", DataProviderColumns.title.ordinal(), 0);
			rv.setBoundCharSequence(R.id.dateTextView, "setText", DataProviderColumns.date.ordinal(), 0);
			rv.setBoundInt(R.id.dateFrameLayout, "setVisibility", DataProviderColumns.dateFrameVisibility.ordinal());

			rv.setBoundInt(R.id.one_event_layout, "setVisibility", DataProviderColumns.eventVisibility.ordinal());

			rv.setBoundFloat(R.id.dateTextView, "setTextSize", DataProviderColumns.fontDate.ordinal());
			rv.setBoundFloat(R.id.entryTime, "setTextSize", DataProviderColumns.fontTime.ordinal());
			rv.setBoundFloat(R.id.entryTitle, "setTextSize", DataProviderColumns.fontTitle.ordinal());
			
			rv.setBoundInt(R.id.dateTextView, "setTextColor", DataProviderColumns.colorDate.ordinal());
			rv.setBoundInt(R.id.entryTime, "setTextColor", DataProviderColumns.colorText.ordinal());
			rv.setBoundInt(R.id.entryTitle, "setTextColor", DataProviderColumns.colorText.ordinal());

		           // pass the packed RemoteViews, used by the launcher
		           // to layout the items of the ListView
			startIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS", rv);
		}

	}
	
}

/*
 * Lists stored title or location history entries and returns the one the user taps to the calling
 * activity. The request_code extra picks the table: 5 for history_title, 6 for history_location.
 * fillData reloads a cursor from HistoryManager in the sort order saved in Settings, and the
 * spinner, delete, clear and auto-fill actions change data and then call fillData again. While
 * HistoryManager's static auto-fill flag for this table is set, a Handler refreshes the list until
 * the background fill ends. onPause stops that polling and, when the activity is finishing,
 * releases the cursor and database.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import pelronor.bizcal.themes.ThemeActivity;

public class HistoryListActivity extends ListActivity {

	private HistoryManager manager;
	private Cursor cursor;
	private String table;
	private int requestCode;
	private int sortOrder;
	private Runnable runnableRefresh;
	private Handler handlerRefresh;
	private ImageButton btn_settings;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The layout goes to ThemeActivity.applyTheme because this class extends ListActivity
		// rather than ThemeActivity.
		ThemeActivity.applyTheme(this, R.layout.history_list_activity, 0);
		
		requestCode = getIntent().getIntExtra("request_code", 5);
		
		sortOrder = Settings.getInstance(this).getHistorySortOrder();
		
		btn_settings = (ImageButton) findViewById(R.id.button_settings);
		btn_settings.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				// Item order matters: the click handler below maps index 0 to clearing and index 1
				// to auto-fill.
				CharSequence[] items = new CharSequence[] { getApplicationContext().getResources().getString(R.string.menu_clear_history),
															 getApplicationContext().getResources().getString(R.string.menu_auto_fill_history) };
				
				AlertDialog.Builder builder = new AlertDialog.Builder(HistoryListActivity.this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) 
				    {
				    	if (item == 0)
				    		clearHistory();
				    	else if (item == 1)
				    		autoFillHistory();
				    }
				});
				builder.create().show();
			}});
		
		// Any request code other than 5 or 6 leaves the table name empty.
		table="";
		if (requestCode == 5)
			table = "history_title";
		else if (requestCode == 6)
			table = "history_location";
		
		Spinner sp_order = (Spinner) findViewById(R.id.history_sort_order_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.history_sort_order_array, R.layout.simple_spinner_on_foreground);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		sp_order.setAdapter(adapter);
		sp_order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				sortOrderChanged(position);				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		// If this fires onItemSelected, sortOrderChanged ignores a position equal to sortOrder, so
		// restoring the saved selection does not write the setting again.
		sp_order.setSelection(sortOrder);
		
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The list reloads on every resume, so entries added or removed by other screens appear.
		fillData();
		
		if ((HistoryManager.auto_fill_running_title && requestCode == 5) || 
			(HistoryManager.auto_fill_running_location && requestCode == 6))
		{
			this.findViewById(R.id.history_list_still_changing_layout).setVisibility(View.VISIBLE);
			handlerRefresh = new Handler();
			// Polls while the fill runs: first after 2 s, then every 6 s. Once the flag clears, it
			// hides the notice and stops reposting; a fill ending at 9 s is noticed on the run at
			// 14 s.
			runnableRefresh = new Runnable() 
			{
				public void run() 
				{
					runOnUiThread(new Runnable() {
					    public void run() {
					    	fillData();
					    }
					});
					// refresh again while auto fill is still running
					if ((HistoryManager.auto_fill_running_title && requestCode == 5) || 
						(HistoryManager.auto_fill_running_location && requestCode == 6))
						handlerRefresh.postDelayed(this, 6000);
					else
						findViewById(R.id.history_list_still_changing_layout).setVisibility(View.GONE);
				}
			};
			handlerRefresh.postDelayed(runnableRefresh, 2000);
		}
	}

	private void fillData() 
	{
		if (manager == null)
			manager = new HistoryManager(this);
		// initDB creates the helper only if none exists; getAllHistoryItems needs it.
		manager.initDB();
		
		// A null cursor from a failed query leaves the current adapter and list unchanged.
		cursor = manager.getAllHistoryItems(table, sortOrder, null);
		if (cursor != null){
			startManagingCursor(cursor);

			// Now create an array adapter and set it to display using our row
			String[] from = new String[]{"content"};
			int[] to = new int[]{ R.id.history_item_text_view};
			ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.history_list_item, cursor, from, to);
			setListAdapter(adapter);
		}
	}
	
	private void sortOrderChanged(int sort_order)
	{
		if (sortOrder != sort_order)
		{
			sortOrder = sort_order;
			Settings.getInstance(this).setHistorySortOrder(sortOrder);
			fillData();
		}
	}

	private void deleteItem(int id) {
        // id is the list position from the context menu. The row's content, not its _id, selects
        // what is deleted, so every row with that text goes.
        Cursor c = (Cursor) getListAdapter().getItem(id);
	    String content = c.getString(c.getColumnIndex("content"));
		
	    if (manager != null)
		{
	    	manager.initDB();
	    	manager.clear(table, content);
	    	fillData();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Polling stops whenever the screen is left; onResume starts it again if the fill is still
		// running.
		if (handlerRefresh != null && runnableRefresh != null)
		{
			handlerRefresh.removeCallbacks(runnableRefresh);
			findViewById(R.id.history_list_still_changing_layout).setVisibility(View.GONE);
		}
		
		if (isFinishing())
		{
			if (cursor != null)
				try 
				{
					stopManagingCursor(cursor);
					cursor.close();
				} 
				catch (Exception e) {}
			if (manager != null)
				manager.closeDB();
		}
	}

	private void clearHistory()
	{
		// Blocked while either table is being auto-filled, not only this screen's table.
		if (!HistoryManager.auto_fill_running_title && !HistoryManager.auto_fill_running_location){
			if (manager != null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(this.getString(R.string.confirm_clear_history));
			    builder.setCancelable(true);
			    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   manager.initDB();
			        	   // Deletes every row of this screen's table and then reloads the now
			        	   // empty list.
			        	   manager.clearAll(table);
			        	   fillData();
			           }
			       });
			    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
		else
			showBusyMessage();
	}
	
	private void autoFillHistory()
	{
		if (!HistoryManager.auto_fill_running_title && !HistoryManager.auto_fill_running_location){
			Intent intent = new Intent(this, HistoryAutoFillActivity.class);
			intent.putExtra("request_code", requestCode);
			startActivity(intent);
		}
		else
			showBusyMessage();
	}
	
	private void showBusyMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(this.getString(R.string.auto_fill_active));
	    builder.setCancelable(true);
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
	       });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,long id) 
	{
		super.onListItemClick(l, v, position, id);
        // The adapter's item at a position is the cursor moved to that row.
        Cursor c = (Cursor) getListAdapter().getItem(position);
	    String content = c.getString(c.getColumnIndex("content"));
	    
	    Intent intent = new Intent();
	    // The caller reads the chosen text from the history_item extra with RESULT_OK; leaving any
	    // other way gives the platform's default RESULT_CANCELED.
	    intent.putExtra("history_item", content);
		setResult(Activity.RESULT_OK, intent);
	    finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		menu.setHeaderTitle(R.string.choose_action);
		// Item id 0 means delete; Cancel (id 1) falls to the default branch in
		// onContextItemSelected and does nothing.
		menu.add(0, 0, 0, getString(R.string.delete_item));
		menu.add(0, 1, 0, getString(R.string.cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	int selectedId = item.getItemId();
	        switch (selectedId) {
	        case 0: deleteItem(info.position); break;
	        default: break;
	        }
	        return true;
	    }

	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
}

/*
 * Feeds a filtering dropdown with history entries from one table: request code 5 selects titles
 * and any other value selects locations. The adapter owns a HistoryManager, and closeDB releases
 * that manager's database.
 */
package pelronor.bizcal;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public class HistoryListAdapter extends ResourceCursorAdapter
{
		private String table;
		private HistoryManager manager;
		private Context context;

		public HistoryListAdapter(int request_code, Context context) 
		{
			super(context, android.R.layout.simple_dropdown_item_1line, null);
			this.context = context;
			if (request_code == 5)
				this.table = "history_title";
			else
				this.table = "history_location";
			
			manager = new HistoryManager(context);
			manager.initDB();
		}
		
		private String getString(Cursor c)
		{
			if (c == null)
				return "";
			// Column 1 is content, since every projection in getAllHistoryItems starts with _id,
			// content.
			return c.getString(1);
		}
		
	    @Override
	    public final void bindView(View view, Context context, Cursor cursor) 
	    {
            TextView tv = (TextView) view;
            tv.setText(getString(cursor));
	     }

	    @Override
	    public final String convertToString(Cursor cursor) {
	        return getString(cursor);
	    }
	    
	    @Override
	    public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
	    {
            String filter = constraint != null ? constraint.toString() : "";
	    	
			// The typed text is a prefix filter that excludes an exact match: typing Meet offers
			// Meeting but not Meet itself. An empty constraint lists every entry.
			return manager.getAllHistoryItems(table, Settings.getInstance(context).getHistorySortOrder(), filter);
	    }

	    public void closeDB(){
	    	manager.closeDB();
	    }
}

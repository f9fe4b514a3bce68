/*
 * Fills each template row with the template name and shows the default marker only on the row
 * whose _id matches the default template stored in Settings.
 */
package pelronor.bizcal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class TemplatesListAdapter extends SimpleCursorAdapter{
	private int layout;
	
	public TemplatesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// Kept so newView can inflate the same row layout itself.
		this.layout=layout;
	}

	@Override
	public View newView(Context context, Cursor curs, ViewGroup parent){
		Cursor cursor=getCursor();
	    LayoutInflater inflater=LayoutInflater.from(context);
	    View templateListItem=inflater.inflate(layout, parent, false);

	    if (cursor.getInt(cursor.getColumnIndex("_id"))==Settings.getInstance(context).getDefaultTemplate())
	    	((View) templateListItem.findViewById(R.id.default_template_text_view)).setVisibility(View.VISIBLE);
	    else ((View) templateListItem.findViewById(R.id.default_template_text_view)).setVisibility(View.GONE);
	    
	    ((TextView) templateListItem.findViewById(R.id.templates_item_text_view)).setText(cursor.getString(cursor.getColumnIndex("template_name")));
	    
	    return templateListItem;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor){
		if (cursor.getInt(cursor.getColumnIndex("_id"))==Settings.getInstance(context).getDefaultTemplate())
			((View) v.findViewById(R.id.default_template_text_view)).setVisibility(View.VISIBLE);
		else ((View) v.findViewById(R.id.default_template_text_view)).setVisibility(View.GONE);
		
	    ((TextView) v.findViewById(R.id.templates_item_text_view)).setText(cursor.getString(cursor.getColumnIndex("template_name")));
	}
}

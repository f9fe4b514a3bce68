package pelronor.bizcal;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the stored quick responses; getItem returns the cursor on that row.
 */
public class EmailAnswersListAdapter extends SimpleCursorAdapter {

	public EmailAnswersListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}

/*
 * Shows the stored quick email responses in a list and opens EmailAnswersEditActivity to edit a
 * tapped response or add a new one. The list is rebuilt in onResume through fillData, so changes
 * made in the editor appear on return. The cursor and the database manager are released in
 * onPause, but only when the activity is finishing. Options-menu picks and action-bar buttons both
 * go through onMenuOptionSelected.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class EmailAnswersActivity extends ThemeActivity {

	private EmailAnswersManager manager;
	private Cursor cursor;
	private ListView listView;
	private ActionbarHandler actionbarHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState,R.layout.email_answers_activity, 1);
		actionbarHandler = new ActionbarHandler(this, 11, false);
		actionbarHandler.setTitle(R.string.quick_responses);
		listView = (ListView) findViewById(R.id.quick_responses_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent,
					View view,
					int position,
					long id) {
				// The position is the adapter index; editResponse reads the row data back from the
				// adapter's cursor.
				editResponse(position);				
			}
		});
	}

	@Override
	public void saveAndFinish() {
		finish();
	}
	
	private void editResponse(int position) {
		Intent intent = new Intent(this, EmailAnswersEditActivity.class);
		// The adapter item is cast to a Cursor standing on the tapped row, so its columns are read
		// directly from it.
		Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
		String answer = cursor.getString(cursor.getColumnIndex("email_answer"));
		// Double quotes are turned into single quotes before the text reaches the editor, matching
		// getAllEmailAnswers, so a save from the editor stores the replaced text.
		answer = answer.replace("\"", "'");
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		intent.putExtra("email_answer", answer);
		// The row id lets the editor update this row; the editor uses -1 when no id is passed.
		intent.putExtra("id", id);
		startActivity(intent);
	}
	
	private void addResponse() {
		Intent intent = new Intent(this, EmailAnswersEditActivity.class);
		// No extras are passed, so the editor sees a null answer and id -1, and a save inserts a
		// new row.
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume so rows the editor inserted, changed or deleted are
		// shown.
		fillData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resources are kept while the activity is only paused, because the list still reads from
		// the cursor.
		if (isFinishing()) {
			if (cursor != null)
				try {
					// The cursor stops being managed before it is closed, so the activity no
					// longer handles a cursor that is already closed.
					stopManagingCursor(cursor);
					cursor.close();
				}
				catch (Exception e) {
				}
			if (manager != null)
				manager.closeDB();
		}
	}

	private void fillData() {
		if (manager == null)
			manager = new EmailAnswersManager(this);
		// initDB only creates the helper when none exists, so repeated resumes reuse the same
		// manager.
		manager.initDB();
		cursor = manager.getAllEmailAnswersCursor();
		// The manager returns null on any query failure; the list then keeps whatever adapter it
		// had.
		if (cursor != null) {
			startManagingCursor(cursor);
			String[] from = new String[] {"email_answer" };
			int[] to = new int[] { R.id.email_answer_text_view };
			EmailAnswersListAdapter emailAnswersListAdapter = new EmailAnswersListAdapter(this, 
					R.layout.email_answers_list_item, 
					cursor, 
					from, 
					to);
			listView.setAdapter(emailAnswersListAdapter);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_email_answers_activity, menu);
		actionbarHandler.filterMenu(menu);
		return true;
	}
	
	@Override
	public boolean onMenuOptionSelected(int itemId){
		if (itemId == R.id.menu_add_quick_response) {
			addResponse();
			return true;
		}
		else if (itemId == R.id.menu_help) {
			MenuActions.showHelp("EmailAnswersActivity", this, false, false);
			return true;
		}
		else if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return onMenuOptionSelected(menuItem.getItemId());
	}

	@Override
	public int getInitialIconForActionButton(int buttonId) {
		// Returns theme attribute ids for the help and add buttons, and 0 for any other id.
		if (buttonId == R.id.menu_help)
			return R.attr.icon_action_help;
		else if (buttonId == R.id.menu_add_quick_response)
			return R.attr.icon_action_add;
		else
			return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) finishes the activity; auto-repeats go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getActivityName() {
		return "EmailAnswersActivity";
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}

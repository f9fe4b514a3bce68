/*
 * Shows the saved event templates in a sortable list and either returns the tapped template to the
 * caller or, in manage mode, opens it for editing. On each resume, fillData asks TemplatesManager
 * for a cursor in the current sort order and wraps it in a TemplatesListAdapter. Row actions then
 * read the tapped row back through the adapter's cursor. Sort order and the default template live
 * in Settings, so changes survive restarts. The cursor and database are closed only when the
 * activity is finishing.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import pelronor.bizcal.themes.ThemeActivity;

public class TemplatesListActivity extends ListActivity {

	/**
	 * Spinner position, passed straight to getAllTemplateItems: 0 is last used, 1 is most used,
	 * and any other value sorts by name.
	 */
	private int sortOrder;
	private Cursor cursor;
	/**
	 * True when opened only to edit templates; false when a caller expects one template back as
	 * the result.
	 */
	private boolean manageTemplates;
	private TemplatesManager manager;
	private boolean useDefaultTemplateSet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        ThemeActivity.applyTheme(this, R.layout.templates_list_activity, 0);
		Intent intent = getIntent();
		// Both flags default to false when the caller leaves them out.
		manageTemplates = intent.getBooleanExtra("manage_templates",  false);
		useDefaultTemplateSet = intent.getBooleanExtra("use_default_template_set", false);
		if (!useDefaultTemplateSet) {
			// A "when adding new event" setting of 2 also counts as using the default template, so
			// the warning in setAsDefaultTemplate stays silent.
			useDefaultTemplateSet = Settings
					.getInstance(TemplatesListActivity.this)
					.getWhenAddingNewEvent() == 2;
		}
		sortOrder = Settings.getInstance(TemplatesListActivity.this).getTemplatesSortOrder();

		Spinner sortOrderSpinner = (Spinner) findViewById(R.id.templates_sort_order_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.templates_sort_order_array, R.layout.simple_spinner_on_foreground);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		sortOrderSpinner.setAdapter(adapter);
		sortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView adapterView, View view,
					int position, long id) {
				sortOrderChanged(position);
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {}
			
		});
		// Selecting the saved position may fire onItemSelected, but sortOrderChanged ignores a
		// position equal to sortOrder, so this causes no second query.
		sortOrderSpinner.setSelection(sortOrder);
		
		Button cancel = (Button) findViewById(R.id.cancel_button);
        if (manageTemplates) cancel.setText(R.string.close);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		}); 
		
		Button save = (Button) findViewById(R.id.save_button);
		save.setText(R.string.create_template);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createNewTemplate();
			}
		});
		
		// The long-press menu built in onCreateContextMenu attaches to the list through this call.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refilling on every resume shows templates created, edited or deleted in
		// NewEditEventActivity after returning from it.
		fillData();
		// The explanation panels appear only in manage mode with a non-empty list; a null cursor
		// in manage mode still shows them.
		if (!manageTemplates || (cursor != null && cursor.getCount() == 0)) {
			findViewById(R.id.explanation_use_template_layout).setVisibility(View.GONE);
			findViewById(R.id.available_templates_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.explanation_use_template_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.available_templates_layout).setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	// Cleanup runs only on a real finish, not when another activity covers this one.
    	if (isFinishing()) {
    		if (cursor != null) {
    			try {
    				stopManagingCursor(cursor);
    				cursor.close();
    			} catch (Exception e) {}
    		}
    		if(manager!=null) manager.closeDB();
    	}
    }
	
	private void fillData() {
		// The manager is created once and reused; initDB only builds the helper if it is missing,
		// so repeated calls are cheap.
		if(manager == null) manager = new TemplatesManager(this);
		manager.initDB();
		cursor = manager.getAllTemplateItems(sortOrder);
		if(cursor != null){
	        // Ties the cursor to the activity lifecycle, so the framework deactivates and
	        // requeries it with the activity.
	        startManagingCursor(cursor);
	        //init array of columns to include in query
	        String[] from = new String[]{"template_name"}; //connects to column in DB
	        int[] to = new int[]{R.id.templates_item_text_view}; //connects to resource in layout
	
	        TemplatesListAdapter templateList = new TemplatesListAdapter(this, R.layout.templates_list_item, cursor, from, to);
	
	        setListAdapter(templateList);
		}
	}

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	super.onListItemClick(listView, view, position, id);
    	if (manageTemplates) {
    		editItem(position);
    	} else {
    		// For a cursor adapter, getItem moves the shared cursor to this row and returns it, so
    		// the extras below come from the tapped template.
    		Cursor cursor = (Cursor) getListAdapter().getItem(position);
    		Intent intent = TemplatesManager.putTemplateExtras(new Intent(), cursor);
    		if(manager!=null) {
    			manager.initDB();
    			// Bumps the usage count and timestamp that sort orders 0 and 1 rely on, so a
    			// picked template rises in those orders.
    			manager.updateStats(intent.getIntExtra("template_id", -1));
    		}
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    }

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		Cursor cursor = (Cursor) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(R.string.choose_action);
		// item ids: 0 edit, 1 delete, 2 set as default, 3 clear default, 4 cancel
		if (!manageTemplates) menu.add(0, 0, 0, getString(R.string.edit_template));
		menu.add(0, 1, 0, getString(R.string.delete_template));
		// Exactly one of "clear default" or "set as default" is shown, depending on whether this
		// row's _id equals the stored default.
		if (cursor.getInt(cursor.getColumnIndex("_id")) == Settings.getInstance(TemplatesListActivity.this).getDefaultTemplate()) {
			menu.add(0, 3, 0, getString(R.string.clear_default_template));
		} else {
			menu.add(0, 2, 0, getString(R.string.set_as_default_template));
		}
		menu.add(0, 4, 0, getString(R.string.cancel));
	}

	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

		switch (aItem.getItemId()) {
		case 0:
			editItem(info.position);
			return true;
		case 1:
			deleteItem(info.position);
			return true;
		case 2:
			setAsDefaultTemplate(info.position);
			return true;
		case 3:
			clearDefaultTemplate(info.position);
			return true;
		// Item 4 (cancel) lands here and is consumed without any action.
		default:
			// if none of the above cases apply
			return true;
		}
	}
	
	private void editItem(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent intent = new Intent(TemplatesListActivity.this, NewEditEventActivity.class);
		intent.putExtra("startTime", System.currentTimeMillis());
		intent.putExtra("edit_template", true);
		// Passes the current time as the start and every template column as extras; the
		// edit_template flag tells the editor to save back into the template.
		startActivity(TemplatesManager.putTemplateExtras(intent, cursor));
	}
	
	private void setAsDefaultTemplate(int position) {
    	if (!useDefaultTemplateSet) {
			for (int repeatDialog=0; repeatDialog<2; repeatDialog++)
			Toast.makeText(this, getString(R.string.option_use_default_template_not_set), Toast.LENGTH_LONG).show();
    	}
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		int templateId = cursor.getInt(cursor.getColumnIndex("_id"));
		// fillData afterwards rebuilds the adapter so the default marker moves to this row.
		Settings.getInstance(TemplatesListActivity.this).setDefaultTemplate(templateId);
		fillData();
	}

	private void clearDefaultTemplate(int position) {
		// Stores -1 as "no default"; the position argument is not used.
		Settings.getInstance(TemplatesListActivity.this).setDefaultTemplate(-1);
		fillData();
	}

	private void sortOrderChanged(int position) {
		if (sortOrder != position) {
			sortOrder = position;
			Settings.getInstance(TemplatesListActivity.this).setTemplatesSortOrder(sortOrder);
			fillData();
		}
	}

	/**
	 * position is final so the dialog's click listener can use it after this method returns.
	 */
	private void deleteItem(final int position) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_delete_template));
	    builder.setCancelable(true);
	    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   deleteSingleTemplate(position);
	               }
	           });
	    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    builder.create().show();
	}

	private void deleteSingleTemplate(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		int templateId = cursor.getInt(cursor.getColumnIndex("_id"));
		if(manager!=null) {
			manager.initDB();
			// Deletes by _id rather than by position, then refills so the list and the empty-state
			// panels stay in sync.
			manager.clear("templates", templateId);
			fillData();
		}
	}
	
	private void createNewTemplate() {
		Intent intent = new Intent(TemplatesListActivity.this, NewEditEventActivity.class);
		intent.putExtra("startTime", System.currentTimeMillis());
		intent.putExtra("create_template", true);
		startActivity(intent);
	}

	/**
	 * Tells a caller waiting for a template that none was chosen.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
        super.onStop();
	}

}

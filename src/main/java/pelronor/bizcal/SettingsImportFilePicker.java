/*
 * Lets the user pick a settings backup file from external storage and returns its contents to the
 * calling screen. On creation a background task looks for files ending in .bcs, first inside the
 * BusinessCalendar folder and its subfolders, then across the whole storage, and feeds each hit to
 * the list adapter on the UI thread. Tapping an entry reads the file through loadFromFile: a
 * readable map is returned as the loadedSettings extra with RESULT_OK, while a failed read shows a
 * message and keeps the list open. Leaving the screen cancels the search.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pelronor.bizcal.themes.ThemeActivity;

public class SettingsImportFilePicker extends ThemeActivity {

	private FileBaseAdapter adapter;
	private SearchSdCard search;

	public SettingsImportFilePicker() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android accepts window features only before content is added, so this call comes before
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.import_settings_picker_activity, 0);

		initSaveCancelButtons();

		if (Build.VERSION.SDK_INT < 14) {
			((TextView) findViewById(R.id.import_picker_text_view)).setTextColor(Color.LTGRAY);
		}

		((LinearLayout) findViewById(R.id.save_button_layout)).setVisibility(View.GONE);

		ListView lv = (ListView) findViewById(R.id.listViewImportFile);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				// adapter is assigned further down in onCreate, but clicks can arrive only once
				// the list has its adapter, so it is set by then.
				HashMap result = loadFromFile(adapter.getFilePath(pos));

				if (result == null) {
					Toast.makeText(SettingsImportFilePicker.this, getString(
							R.string.import_settings_failed), Toast.LENGTH_LONG).show();
				} else {
					Intent data = new Intent(SettingsImportFilePicker.this,
							SettingsImportExport.class);
					data.putExtra("loadedSettings", result);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		adapter = new FileBaseAdapter(this, -1, true);
		lv.setAdapter(adapter);
		lv.setScrollbarFadingEnabled(false);

		// Read-only storage is enough because files are only read here; with no storage at all the
		// screen closes at once.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			search = new SearchSdCard();
			search.execute(null, null, null);
		} else {
			Toast.makeText(this, getString(R.string.sdcard_not_available),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The recursive scan checks isCancelled on every call, so cancelling here stops it at the
		// next file or folder.
		if (search != null) {
			search.cancel(true);
		}
	}

	private class SearchSdCard extends AsyncTask<Void, File, Boolean> {

		private final String BIZCAL_FOLDER_PATH = Environment.getExternalStorageDirectory()
				+ "/BusinessCalendar";

		private boolean filesFound = false;

		@Override
		protected Boolean doInBackground(Void... v) {

			final File file = new File(BIZCAL_FOLDER_PATH);

			// Files at the top level of the folder are published first and its subfolders are
			// searched afterwards.
			if (file.isDirectory()) {
				List<File> folders = new ArrayList<>();
				File[] filesInDir = file.listFiles();

				if (filesInDir != null) {
					for (File inDir : filesInDir) {
						if (inDir.isDirectory()) {
							folders.add(inDir);
						} else if (inDir.toString().endsWith(".bcs")) {
							publishProgress(inDir);
						}
					}
				}

				for (File folder : folders) {
					searchFiles(folder);
				}
			}

			// The full scan skips every directory named BusinessCalendar, so files found above are
			// not listed twice.
			searchFiles(Environment.getExternalStorageDirectory());
			return true;
		}

		@Override
		protected void onProgressUpdate(File... file) {
			// Runs on the UI thread, so the adapter and filesFound are touched only there, and
			// onPostExecute reads the flag on that same thread.
			adapter.addItem(file[0]);
			adapter.notifyDataSetChanged();
			filesFound = true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!filesFound) {
				((TextView) findViewById(R.id.import_picker_text_view)).setText(
						context.getString(R.string.import_no_files));
			}
		}

		/**
		 * A file is published only if its path ends in .bcs; each child of a directory is searched
		 * recursively, and a directory whose listFiles returns null is skipped.
		 */
		private void searchFiles(File folder) {
			if (!isCancelled()) {
				if (folder.isFile()) {
					if (folder.toString().endsWith(".bcs")) {
						publishProgress(folder);
					}
				} else {
					File[] files = folder.listFiles();
					if (files != null) {
						for (File file : files) {
							// folders named BusinessCalendar are skipped
							if (!file.isDirectory() || !file.getName().equals("BusinessCalendar")) {
								searchFiles(file);
							}
						}
					}
				}
			}
		}
	}

	/** The types a settings backup is written with: collections of strings, numbers and booleans. */
	private static final List<String> BACKUP_CLASSES = Arrays.asList("java.util.HashMap", "java.util.ArrayList",
			"java.util.HashSet", "java.util.TreeSet", "[Ljava.lang.String;", "java.lang.Boolean", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Number");

	/**
	 * Returns the map stored in the backup, or null on any failure, such as a missing file, bad
	 * data, a refused class or a top-level object that is not a HashMap.
	 */
	public static HashMap<String, ?> loadFromFile(String filePath) {
		ObjectInputStream input = null;
		FileInputStream fileInput = null;
		HashMap<String, ?> result;
		try {
			fileInput = new FileInputStream(new File(filePath));
			input = new ObjectInputStream(fileInput) {
				// Strings are written without a class descriptor and never pass through here; a
				// type newly stored in backups must be added to BACKUP_CLASSES, or every file
				// holding it loads as null.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// any other type is refused before it is created
					if (!BACKUP_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not in a settings backup");
					return super.resolveClass(desc);
				}
			};
			result = (HashMap<String, ?>) input.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so the file
				// stream is closed directly only when the object stream was never built.
				if (input != null) {
					input.close();
				} else if (fileInput != null) {
					fileInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public String getActivityName() {
		return "Settings Import File Picker";
	}

	@Override
	public int getInitialIconForActionButton(int pos) {
		return 0;
	}

	@Override
	public boolean onMenuOptionSelected(int optionIndex) {
		return false;
	}
}

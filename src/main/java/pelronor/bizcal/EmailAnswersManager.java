/*
 * Wraps SQLite access to the "email_answers" table through an OpenDBHelper: insert or update, read
 * as a list or a cursor, and delete one or all rows. initDB creates the helper lazily and later
 * calls reuse it. deleteAnswer and deleteAllAnswers use the helper without creating it, so initDB
 * has to run first. SQL errors in the write methods are caught and dropped, so a failed write
 * looks the same as a successful one.
 */
package pelronor.bizcal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EmailAnswersManager {
	private Context context;
	private OpenDBHelper dbHelper;

	public EmailAnswersManager(Context context) {
		this.context = context;
	}

	public void initDB() {
		if (dbHelper == null) {
			dbHelper = new OpenDBHelper(context);
		}
	}

	public void closeDB() {
		try {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		catch (Exception e) {
		}
	}
	
	public void addOrEditAnswer(String answer, int id) {
		// Makes the method usable without an earlier initDB call.
		initDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put("email_answer", answer);
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// -1 means a new row; any other value updates the row whose _id equals it.
			if (id == -1)
				database.insert("email_answers", null, contentValues);
			else {
				contentValues.put("_id",  id);
				// The id is an int, so it is written straight into the where clause without
				// selection arguments.
				database.update("email_answers", contentValues, "_id="+id, null);
			}
			database.close();
		}
		catch (SQLException e) {
		}
		// The helper is closed after every write; a later call on this manager opens the database
		// again through getWritableDatabase.
		closeDB();

	}
	
	public ArrayList getAllEmailAnswers() {
		ArrayList array = new ArrayList();
		try {
			initDB();
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			String[] columns = {"email_answer"};
			Cursor cursor = database.query("email_answers", columns, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					String answer = cursor.getString(0);
					// Applies the same double-to-single quote replacement as
					// EmailAnswersActivity.editResponse.
					answer = answer.replace("\"", "'");
					array.add(answer);
				}
			}
			finally {
				cursor.close();
			}
		}
		catch (Exception e) {
			// Any failure returns null rather than a partly filled list.
			return null;
		}
		return array;
	}
	
	public Cursor getAllEmailAnswersCursor() {
		try {
			initDB();
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			String[] columns = {"_id", "email_answer"};
			// The cursor stays open and belongs to the caller; the database is not closed here
			// because that would make the cursor unusable.
			Cursor cursor = database.query("email_answers", columns, null, null, null, null, null);
			return cursor;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public void deleteAnswer(int id) {
		try {
			// dbHelper must already exist from initDB, as for deleteAllAnswers.
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.delete("email_answers", "_id=" + id, null);
			database.close();
		}
		catch (SQLException e) {
		}
	}

	/**
	 * initDB must have been called first, as for deleteAnswer.
	 */
	public void deleteAllAnswers() {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.delete("email_answers", null, null);
			database.close();
		}
		catch (SQLException e) {
		}
	}
}

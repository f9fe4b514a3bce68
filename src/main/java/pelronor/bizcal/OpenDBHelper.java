/*
 * Builds and migrates the app's SQLite schema at version 4, with tables for title and location
 * history, event templates, e-mail reply texts and durations of recurring all-day events. onCreate
 * creates every table on a fresh install, while onUpgrade creates only the tables an older version
 * lacks. Both paths fill email_answers from a string-array resource through
 * addDefaultEmailAnswers, which reads it via the stored context.
 */
package pelronor.bizcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Diese Klasse übernimmt den Zugriff auf die SQLite-Datenbank und deren Erzeugung. 
 *
 */
public class OpenDBHelper extends SQLiteOpenHelper{

	/**
	 * Kept from the constructor so addDefaultEmailAnswers can read resources during onCreate or
	 * onUpgrade.
	 */
	private Context context;
	
	public OpenDBHelper(Context context) {
		// Schema version 4; an installed database with a lower version is passed to onUpgrade with
		// that number as oldVersion.
		super(context, "bizcal_db", null, 4);
		this.context=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table history_title (_id integer primary key autoincrement, content text not null, timestamp integer not null, count integer not null default 0);");
		db.execSQL("create table history_location (_id integer primary key autoincrement, content text not null, timestamp integer not null, count integer not null default 0);");
		db.execSQL("create table templates (_id integer primary key autoincrement, template_name text, calendar_name_and_account text, title text, start_time integer, end_time integer, duration_days integer, all_day integer, location text, description text, reminder text, guests text, show_me_as integer, privacy integer, rrule text, timestamp integer not null, count integer not null default 0);");
		db.execSQL("create table email_answers (_id integer primary key autoincrement, email_answer text)");
		db.execSQL("create table recurrent_all_day_events_duration (_id integer primary key autoincrement, event_id text not null, duration_millis integer not null);");
		
		//Standard-Antworten einfuegen
		addDefaultEmailAnswers(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 lacks templates and email_answers, and version 2 lacks only email_answers.
		// Control then reaches the separate check below, so oldVersion 2 creates and seeds
		// email_answers and then adds the duration table.
		if(oldVersion==1){
			db.execSQL("create table templates (_id integer primary key autoincrement, template_name text, calendar_name_and_account text, title text, start_time integer, end_time integer, duration_days integer, all_day integer, location text, description text, reminder text, guests text, show_me_as integer, privacy integer, rrule text, timestamp integer not null, count integer not null default 0);");
			db.execSQL("create table email_answers (_id integer primary key autoincrement, email_answer text)");
			//Standard-Antworten einfuegen
			addDefaultEmailAnswers(db);
		}else if(oldVersion==2){
			db.execSQL("create table email_answers (_id integer primary key autoincrement, email_answer text)");
			//Standard-Antworten einfuegen
			addDefaultEmailAnswers(db);
		}
		// Separate from the branches above, so versions 1, 2 and 3 all gain this table.
		if(oldVersion<4){
			db.execSQL("create table recurrent_all_day_events_duration (_id integer primary key autoincrement, event_id text not null, duration_millis integer not null);");
		}
	}
	
	/**
	 * Fuegt Antwortenvorlagen fuer E-Mails hinzu
	 */
	private void addDefaultEmailAnswers(SQLiteDatabase db){
		String[] answers = context.getResources().getStringArray(R.array.email_answers_default);
		for(int i=0; i<answers.length;i++){
			// Each text is placed inside a single-quoted SQL literal, so an apostrophe is swapped
			// for a double quote that cannot end the literal early.
			String content = answers[i].replace("'", "\"");
			String sql="INSERT INTO email_answers (email_answer) VALUES ('"+content+"');";
			db.execSQL(sql);
		}
	}

}

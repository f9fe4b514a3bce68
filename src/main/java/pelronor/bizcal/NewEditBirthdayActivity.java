/*
 * Lets the user create or edit a birthday with a name, a date picker and a checkbox saying whether
 * the year is known. When the launching intent carries an "eventId" extra, onCreate fills the form
 * from the stored contact, and saveAndFinish later updates that record; otherwise it inserts a new
 * one. An unknown year is stored as 1920. When an edit changes anything, the old values are first
 * written to the calendar provider as a cancelled event, and only then is the stored birthday
 * updated.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Calendar;

import pelronor.bizcal.themes.ThemeActivity;

public class NewEditBirthdayActivity extends ThemeActivity {
   private DatePicker picker;
   private EditText nameEdit;
   /**
    * Tracks the checkbox; when false, saving stores year 1920 instead of the picker's year.
    */
   private boolean yearCheckboxChecked = true;
   private boolean newEntry = true;
   private Calendar initCal;
   private String initName;
   /**
    * Null or empty means a new entry; otherwise it is parsed as a numeric id.
    */
   private String eventID;
   /**
    * Checkbox state at load time, compared at save to detect a change of the year-known flag.
    */
   private boolean initCheckBoxChecked;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before content is set, so this precedes applyTheme.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      applyTheme(this, R.layout.birthday_new_entry, 0);

      initSaveCancelButtons();

      picker = (DatePicker) findViewById(R.id.picker_birthday);
      CheckBox chbox = (CheckBox) findViewById(R.id.checkBox_birthday);
      chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            yearCheckboxChecked = isChecked;
            // Checked shows the picker's year column, unchecked hides it.
            if(isChecked)
               showHideYear(picker, false);
            else
               showHideYear(picker, true);
         }
      });
      // The check drawable is looked up by name in the platform's resources at runtime.
      chbox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android"));
      nameEdit = (EditText) findViewById(R.id.name_birthday);
      nameEdit.setTextColor(Color.WHITE);
      nameEdit.requestFocus();

      birthday = Birthday.getInstance(this);

      eventID = getIntent().getStringExtra("eventId");
      if (eventID != null && !eventID.equals("")) {
         newEntry = false;
         // Integer.parseInt throws NumberFormatException if the extra is not numeric.
         BirthdayContact cont = birthday.getContact(Integer.parseInt(eventID));
         initCal = Calendar.getInstance();
         initCal.set(cont.year, cont.month, cont.day);
         picker.updateDate(initCal.get(Calendar.YEAR), initCal.get(Calendar.MONTH),
               initCal.get(Calendar.DAY_OF_MONTH));
         nameEdit.setText(cont.name, TextView.BufferType.EDITABLE);
         initName = cont.name;
         
         // Year 1920 marks an unknown year. setChecked(false) fires the listener above, which
         // hides the year column and clears yearCheckboxChecked. The picker then shows the current
         // year so 1920 is never displayed.
         if(cont.year==1920) {
            initCheckBoxChecked = false;
            chbox.setChecked(false);
            Calendar now = Calendar.getInstance();
            picker.updateDate(now.get(Calendar.YEAR), initCal.get(Calendar.MONTH),
                  initCal.get(Calendar.DAY_OF_MONTH));
         }
         else
            initCheckBoxChecked = true;
         
         TextView headline = (TextView) findViewById(R.id.headline);
         headline.setText(getString(R.string.birthday_edit_entry_headline));
      }
   }

   private void showHideYear(View datePicker, boolean hidden) {
      try {
         // getDeclaredFields sees only fields declared on the picker's own class, not its
         // superclasses; the year column may be held in a field named either way, so both names
         // are matched. Any reflection failure is only logged.
         Field f[] = datePicker.getClass().getDeclaredFields();

         for (Field field : f) {
            if (field.getName().equals("mYearPicker")
                  || field.getName().equals("mYearSpinner")) {
               field.setAccessible(true);
               Object yearPicker = field.get(datePicker);
               if (hidden)
                  ((View) yearPicker).setVisibility(View.GONE);
               else
                  ((View) yearPicker).setVisibility(View.VISIBLE);
            }
         }
      } catch (Exception e) {
         Log.e("NewEditBirthdayActivity", e.getMessage());
      }
   }

 
   /*
    * ACTION HANDLING:
    */

   @Override
   public void saveAndFinish() {
      // make sure that name is not empty:
      String name = nameEdit.getText().toString();
      // An empty name shows a toast and keeps the activity open without saving.
      if (name.equals("")) {
         Toast.makeText(this, getString(R.string.no_birthday_name),
               Toast.LENGTH_SHORT).show();
         return;
      }

      if (newEntry) {
         if (yearCheckboxChecked) // we insert the year:
            birthday.insertNewBirthday(name, picker.getYear(), picker.getMonth(),
                  picker.getDayOfMonth());
         else
            // year is imaginary one:
            birthday.insertNewBirthday(name, 1920, picker.getMonth(),
                  picker.getDayOfMonth());
      } else {
         int year = initCal.get(Calendar.YEAR);
         int month = initCal.get(Calendar.MONTH);
         int day = initCal.get(Calendar.DAY_OF_MONTH);
         // Writes happen only if the name, the year-known flag or any date part differs from what
         // was loaded; otherwise the activity just finishes.
         if(!initName.equals(name) || (initCheckBoxChecked!=yearCheckboxChecked) || (year!=picker.getYear())||(month!=picker.getMonth())||(day!=picker.getDayOfMonth())) {
            // Old name and date go in as a cancelled event before the birthday is rewritten with
            // the new values.
            insertCancelledEvent(initName, year, month, day);
         
            if (yearCheckboxChecked) // we insert the year:
               birthday.updateBirthday(name, picker.getYear(), picker.getMonth(),
                     picker.getDayOfMonth(), Long.parseLong(eventID));
            else
               // year is imaginary one:
               birthday.updateBirthday(name, 1920, picker.getMonth(),
                     picker.getDayOfMonth(), Long.parseLong(eventID));
         }
      }
      
      setResult(Activity.RESULT_OK, new Intent());
      finish();
   }

   private void insertCancelledEvent(String name, int year, int month, int day) {
      ContentValues v = birthday.createCV(name, year, month, day);
      v.put(Events.STATUS, Events.STATUS_CANCELED);
      try {
         // Build.MANUFACTURER picks the account type passed with the insert.
         String accountType = Build.MANUFACTURER.contains("HTC") ? "com.htc.pcsc"
               : CalendarContract.ACCOUNT_TYPE_LOCAL;
         // The sync id is the current time in milliseconds.
         v.put(Events._SYNC_ID, System.currentTimeMillis());
         Uri.Builder builder = Events.CONTENT_URI.buildUpon();
         // Flagging the call as a sync adapter with account name and type lets the provider accept
         // sync-only columns such as _SYNC_ID. Any failure of the insert is silently ignored.
         builder.appendQueryParameter(
               CalendarContract.CALLER_IS_SYNCADAPTER, "true");
         builder.appendQueryParameter(Calendars.ACCOUNT_NAME,
               getString(R.string.local_account_name));
         builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType);
         Uri uri = builder.build();
         getContentResolver().insert(uri, v);
      } catch (Exception e) {
      }
      
   }

   @Override
   public void onPause() {
      super.onPause();
      // Records this activity's name in Settings each time it is paused.
      Settings.getInstance(this).setLastActivity("NewEditBirthdayActivity");
   }

   @Override
   public boolean onMenuOptionSelected(int which) {
      // Returns false for every menu option, so no option is handled here.
      return false;
   }

   @Override
   public int getInitialIconForActionButton(int i) {
      return 0;
   }

   @Override
   public String getActivityName() {
      return null;
   }
   
}

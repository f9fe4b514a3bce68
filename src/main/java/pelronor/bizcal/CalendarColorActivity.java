/*
 * Shows each device calendar from the Android calendar provider as a list row with a color
 * spinner, and saves the chosen colors when the user leaves. CalendarAdapter reads the provider
 * once in its constructor, overlays any stored custom colors, and keeps the resulting
 * CalendarClass objects in memory. Each row's spinner listener edits those objects directly.
 * saveAndFinish is reached from the back key or the home button, and hands the same list to
 * settings only if loading did not fail. Rows at odd positions take a theme-dependent background
 * chosen by getThemeBackgroundColor.
 */
package pelronor.bizcal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

public class CalendarColorActivity extends ThemeActivity {

    /**
     * Created in onCreate and read in saveAndFinish; its list is the only copy of the edited
     * colors until they are saved.
     */
    private CalendarAdapter adapter;
    /**
     * Stays white unless the theme code is 0 or 10; getView reads it for every second row.
     */
    private int styleBackgroundColor = Color.WHITE;
    private ActionbarHandler actionbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before the superclass receives the layout.
        GeneralActionbar.prepareWindowFeatures(this);

        super.onCreate(savedInstanceState, R.layout.calendar_color_activity, 1);

        actionbar = new ActionbarHandler(this, 7, false);
        actionbar.setTitle(R.string.change_calendar_colors);

        getThemeBackgroundColor();

        final ListView calendarList = (ListView) findViewById(R.id.calendarListView);
        adapter = new CalendarAdapter(this);
        calendarList.setAdapter(adapter);

        calendarList.setScrollbarFadingEnabled(false);

    }

    @Override
    public void saveAndFinish(){
        super.saveAndFinish();
        // A failed load may leave the list empty or partial, so saving is skipped and the stored
        // colors are not replaced with it.
        if (!adapter.loadFailed) {
            settings.saveCalendarColors(adapter.getCalendarList());
        }
        finish();
    }

    // Every second list row gets a theme-dependent background color
    private void getThemeBackgroundColor(){

        // Theme 0 selects the dark grey and theme 10 the light grey; any other value leaves the
        // default white.
        int currentTheme = ThemeHandler.getCurrentThemeName(this);
        if (currentTheme==0){
            styleBackgroundColor = getResources().getColor(R.color.grey_absolute_dark);
        } else if (currentTheme==10){
            styleBackgroundColor = getResources().getColor(R.color.grey_absolute_light);
        }
    }

    @Override
    public String getActivityName(){
        return "CalendarColorActivity";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        actionbar.filterMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }

    @Override
    public boolean onMenuOptionSelected(int item_id) {
        // Help is handled here and home saves and closes; any other id returns false so the caller
        // can handle it.
        if (item_id == R.id.menu_help) {
            showHelp();
            return true;
        } else if (item_id==android.R.id.home){
            saveAndFinish();
            finish();
            return true;
        }else {
            return false;
        }
    }

    @Override
    public int getInitialIconForActionButton(int itemId){
        if (itemId == R.id.menu_help) {
            return R.attr.icon_action_help;
        } else {
            // Any item other than help gets -1.
            return -1;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled here; repeats from a held key, with a repeat count above
        // 0, go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private class CalendarAdapter extends BaseAdapter {
        /**
         * Raw list of CalendarClass objects, one per cursor row in provider order; saveAndFinish
         * gets the same list through getCalendarList.
         */
        private ArrayList calendarList;
        private CalendarColorActivity parent;
        /**
         * Set only by the constructor's catch block; saveAndFinish checks it.
         */
        private boolean loadFailed = false;

        public CalendarAdapter(CalendarColorActivity myparent) {
            parent=myparent;
            calendarList=new ArrayList();
            // Any exception while querying or reading marks the list as not to be saved. The list then keeps only the
            // calendars added before it, which may be none.
            try {
                ContentResolver myCR = context.getContentResolver();
                // The column order fixes the cursor indexes read below: 0 id, 1 display name, 2
                // visible, 3 color, 4 owner account, 5 account name, 6 account type, 7 time zone.
                // The visible column is never read.
                String[] projection = new String[] { "_id", Calendars.CALENDAR_DISPLAY_NAME,"visible", Calendars.CALENDAR_COLOR, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_TIME_ZONE };
                Cursor cursor = myCR.query(Calendars.CONTENT_URI, projection, null, null, null);

                while (cursor.moveToNext()) {
                    String calendarName = cursor.getString(1);
                    // accountName holds the owner account (index 4) and calendarSyncAccount holds
                    // the account name (index 5); the fallback below prefers the latter when the
                    // display name is null.
                    String accountName = cursor.getString(4);
                    String calendarSyncAccount = cursor.getString(5);
                    String calendarSyncAccountType = cursor.getString(6);
                    String timeZone = cursor.getString(7);

                    // Fall back to the account names when the calendar has no display name
                    if (calendarName==null && calendarSyncAccount!=null){
                        calendarName = calendarSyncAccount;
                    } else if (calendarName==null && accountName!=null){
                        calendarName = accountName;
                    }
                    String id = cursor.getString(0);
                    int color = cursor.getInt(3);
                    // Selection state comes from stored settings, keyed by the provider's id
                    // string.
                    boolean selected = settings.isCalendarSelected(id);

                    CalendarClass calendar = new CalendarClass(context, calendarName, accountName, id, color, selected, calendarSyncAccount, calendarSyncAccountType, timeZone, 700);
                    // A stored custom color replaces the provider color; calendars without one
                    // keep the provider color and no custom flag.
                    if (settings.hasCustomColor(id)){
                        calendar.setCustomColor(true);
                        calendar.setColor(settings.getCustomColor(id));
                    }
                    calendarList.add(calendar);
                }

                cursor.close();


            }catch(Exception e) {
                loadFailed = true;

            }

        }

        @Override
        public int getCount() {
            return calendarList.size();
        }

        @Override
        public Object getItem(int position) {
            return calendarList.get(position);
        }

        public ArrayList getCalendarList(){
            return calendarList;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CalendarClass calendar=(CalendarClass)calendarList.get(position);

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.calendar_color_list_item, null);

            // Tints every second row: position 1 gives (1+1)%2==0 and is tinted, while position 0
            // gives 1 and is not.
            if ((position+1)%2==0){
                row.setBackgroundColor(styleBackgroundColor);
            }

            ((TextView)row.findViewById(R.id.calName)).setText(calendar.getName());
            ((TextView)row.findViewById(R.id.calEmail)).setText(calendar.getSyncAccount());

            final Spinner colorSpinner = (Spinner) row.findViewById(R.id.calendarColorSpinner);
            final ColorAdapter colorAdapter = new ColorAdapter (CalendarColorActivity.this, 2, true);
            // The spinner's first entry is the calendar's default color for the current theme,
            // which onItemSelected treats as having no custom color.
            colorAdapter.setFirstValue(calendar.getThemedDefaultColor(CalendarColorActivity.this));
            colorSpinner.setAdapter(colorAdapter);
            // Without a custom color the spinner stays on its first entry, the default.
            if (calendar.hasCustomColor()){
                colorSpinner.setSelection(colorAdapter.getPos(calendar.getColor()));
            }

            colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView av, View v, int pos, long id) {
                    // The first entry stands for the calendar's default color
                    if (pos==0){
                        calendar.setCustomColor(false);
                        // Resolves the default color again through the parent activity, so the
                        // kept color matches the current theme.
                        calendar.setColor(calendar.getThemedDefaultColor(CalendarAdapter.this.parent));
                    } else {
                        calendar.setCustomColor(true);
                        // Entries after the first are color ints taken from the color adapter.
                        calendar.setColor((Integer) colorAdapter.getItem(pos));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView arg0) {
                }
            });


            return row;
        }



    }//CalendarAdapter



}

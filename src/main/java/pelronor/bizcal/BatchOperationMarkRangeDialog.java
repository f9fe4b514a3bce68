/*
 * Lets the user pick a from and an until date, both starting at today, and returns them as year,
 * month and day extras. Each button opens DateSelectionActivity with both current dates, using
 * request code 0 for from and 1 for until. Whichever button was used, the result overwrites both
 * dates, and until is pulled back to from if it falls earlier. Months are kept zero-based, as
 * Calendar.MONTH gives them.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import pelronor.bizcal.themes.ThemeActivity;

/**
 * Dialog for selecting a date range (from / until).
 */
public class BatchOperationMarkRangeDialog extends pelronor.bizcal.themes.ThemeActivity {
    
    private int from_year, from_month, from_day;
    private int to_year, to_month, to_day;
    private Button button_from, button_until;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.batch_operation_mark_range_dialog, 0);
        initSaveCancelButtons();
        
        //set width in portrait orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float percentage = 0.9f;
            int px = Math.round(metrics.widthPixels * percentage);
            getWindow().getAttributes().width = px;
        }
        
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(R.string.mark_range);
        tv = (TextView) findViewById(R.id.explanation);
        tv.setText(R.string.mark_range_hint);
        
        button_from = (Button) findViewById(R.id.button_range_from);
        button_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateSelection(0);
            }
        });
        
        button_until = (Button) findViewById(R.id.button_range_until);
        button_until.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateSelection(1);
            }
        });
        
        button_until = (Button) findViewById(R.id.button_range_until);
        
        // Both dates start as today, so an unchanged dialog returns a one-day range.
        Calendar calendar = Calendar.getInstance();
        from_year = calendar.get(Calendar.YEAR);
        from_month = calendar.get(Calendar.MONTH);
        from_day = calendar.get(Calendar.DAY_OF_MONTH);
        to_year = from_year;
        to_month = from_month;
        to_day = from_day;
        updateButtons();
    }
    
    private void openDateSelection(int request_code) {
        
        Intent intent = new Intent(this, DateSelectionActivity.class);
        
        intent.putExtra("fromYear", from_year);
        intent.putExtra("fromMonth", from_month);
        intent.putExtra("fromDay", from_day);
        
        // The request code travels in the extras too, which tells the date screen which of the two
        // dates is being edited.
        intent.putExtra("request_code", request_code);
        
        intent.putExtra("toYear", to_year);
        intent.putExtra("toMonth", to_month);
        intent.putExtra("toDay", to_day);
        
        intent.putExtra("dateSelectionForMultiSelect", true);
        
        startActivityForResult(intent, request_code);
        
    }
    
    private void updateButtons() {
        Calendar calendar = Calendar.getInstance();
        
        // Only the date is set, so the time of day stays as now; the label formats only the date.
        calendar.set(from_year, from_month, from_day);
        button_from.setText(CalendarUtils.getDateAsString(calendar.getTimeInMillis(), 1, context));
        
        calendar.set(to_year, to_month, to_day);
        button_until.setText(CalendarUtils.getDateAsString(calendar.getTimeInMillis(), 1, context));
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0 || requestCode == 1) {
                // Each value falls back to its current one when the result lacks that extra, so a
                // partial result changes only what it carries.
                from_year = data.getIntExtra("fromYear", from_year);
                from_month = data.getIntExtra("fromMonth", from_month);
                from_day = data.getIntExtra("fromDay", from_day);
                
                to_year = data.getIntExtra("toYear", to_year);
                to_month = data.getIntExtra("toMonth", to_month);
                to_day = data.getIntExtra("toDay", to_day);
                
                Calendar from_cal = Calendar.getInstance();
                from_cal.set(from_year, from_month, from_day);
                Calendar to_cal = Calendar.getInstance();
                to_cal.set(to_year, to_month, to_day);
                
                // Example: from moved to the 10th while until is still the 5th, so until becomes
                // the 10th as well.
                if (to_cal.before(from_cal)) {
                    to_year = from_year;
                    to_month = from_month;
                    to_day = from_day;
                }
                
            }
            
            updateButtons();
        }
        
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        // Stores this dialog's name as the last activity in the shared settings each time it is
        // paused.
        settings.setLastActivity("BatchOperationMarkRangeDialog");
    }
    
    @Override
    public void saveAndFinish() {
        Calendar from_cal = Calendar.getInstance();
        // Both dates are compared at midnight with zero milliseconds, so a range that starts and
        // ends on the same day passes. Only an until day earlier than from shows the error toast
        // and keeps the dialog open.
        from_cal.set(from_year, from_month, from_day, 0, 0, 0);
        from_cal.set(Calendar.MILLISECOND, 0);
        Calendar to_cal = Calendar.getInstance();
        to_cal.set(to_year, to_month, to_day, 0, 0, 0);
        to_cal.set(Calendar.MILLISECOND, 0);
        
        if (to_cal.before(from_cal)) {
            Toast.makeText(this, getString(R.string.end_date_before_start_date), Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent();
            
            intent.putExtra("fromYear", from_year);
            intent.putExtra("fromMonth", from_month);
            intent.putExtra("fromDay", from_day);
            
            intent.putExtra("toYear", to_year);
            intent.putExtra("toMonth", to_month);
            intent.putExtra("toDay", to_day);
            
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    public String getActivityName() {
        return "BatchOperationMarkRangeDialog";
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public int getInitialIconForActionButton(int whichButton) {
        // No action button icons and no menu items are handled in this dialog.
        return 0;
    }
    
    @Override
    public boolean onMenuOptionSelected(int menuItem) {
        return false;
    }
}

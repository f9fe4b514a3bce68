/*
 * Asks how a batch operation should treat its recurrent events and returns the choice to the
 * caller. It reads the number of recurrent events and an action mode from the intent, and relabels
 * the title and radio buttons when the mode is 0 (delete). Saving returns recurrent_event_mode as
 * 1 for instances, 0 for all and 2 for this and future. If always ask or nothing is checked, it
 * returns -1, which BatchOperationManager's delete path treats as asking for each event.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

public class BatchOperationReccurentEventsDialog extends pelronor.bizcal.themes.ThemeActivity {
    
    private RadioButton radio_instances;
    private RadioButton radio_all;
    private RadioButton radio_this_and_future;
    private RadioButton radio_alway_ask;
    private int action_mode;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.batch_operation_recurrent_events_dialog, 0);
        initSaveCancelButtons();
        
        Intent intent = getIntent();
        // Without the extras, the count shows as -1 and the mode defaults to 3, which keeps the
        // layout's own texts.
        int recurrent_events_count = intent.getIntExtra("recurrent_events_count", -1);
        action_mode = intent.getIntExtra("mode", 3);
        
        radio_instances = (RadioButton) findViewById(R.id.radio_instances);
        radio_all = (RadioButton) findViewById(R.id.radio_all);
        radio_this_and_future = (RadioButton) findViewById(R.id.radio_this_and_future);
        radio_alway_ask = (RadioButton) findViewById(R.id.radio_always_ask);
        
        String text = String.format(getString(R.string.batch_operation_action_for_recurrent_events), recurrent_events_count);
        TextView tv = (TextView) findViewById(R.id.explanation);
        tv.setText(text);
        
        // mode 0 = delete
        if (action_mode == 0) {
            // Only mode 0 changes the title and the button texts here.
            tv = (TextView) findViewById(R.id.title);
            tv.setText(R.string.delete_recurrent_events);
            
            radio_instances.setText(getString(R.string.batch_operation_delete_instances));
            radio_all.setText(getString(R.string.batch_operation_delete_all));
            radio_this_and_future.setText(getString(R.string.batch_operation_delete_this_and_future));
            radio_alway_ask.setText(getString(R.string.batch_operation_always_ask));
        }
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        settings.setLastActivity("BatchOperationRecurrentEventsDialog");
    }
    
    @Override
    public void saveAndFinish() {
        Intent intent = new Intent();
        
        // The radio buttons are checked in order, so the first one checked decides. If none is
        // checked, -1 is returned.
        int recurrent_event_mode = -1;
        if (radio_instances.isChecked())
            recurrent_event_mode = 1;
        else if (radio_all.isChecked())
            recurrent_event_mode = 0;
        else if (radio_this_and_future.isChecked())
            recurrent_event_mode = 2;
        
        intent.putExtra("recurrent_event_mode", recurrent_event_mode);
        // The action mode is echoed back so the caller can tell which operation the choice belongs
        // to.
        intent.putExtra("action_mode", action_mode);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public String getActivityName() {
        return "BatchOperationRecurrentEventsDialog";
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
        return 0;
    }
    
    @Override
    public boolean onMenuOptionSelected(int menuItem) {
        return false;
    }
    
}

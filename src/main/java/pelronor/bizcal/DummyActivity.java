/*
 * Invisible activity that opens the BizTasks create-task screen in a new task. It finishes on the
 * next resume, after that screen returns, once it has rechecked task support and updated the
 * widgets.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.welmerel.biztasks.plugin.BizTasksUtil;

public class DummyActivity extends Activity {

    /**
     * Lets onResume skip the resume that directly follows onCreate, so the work runs only after
     * the task screen returns.
     */
    boolean justCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVisible(false);
        justCreated = true;

        Intent i = BizTasksUtil.getCreateTaskIntent(Long.MAX_VALUE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(!justCreated) {
            Settings.WAIT_SOME_TIME_BEFORE_RESUME = true;
            Settings.getInstance(this).checkTasksSupport(false);
            MenuActions.updateWidgets(this, 0);
            finish();
        }
        justCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }
    
}

/*
 * Shows a no-title dialog with two buttons: download starts the premium content store download
 * through MenuActions and closes, while not now only closes. Callers build the launch intent with
 * getIntent.
 */
package pelronor.bizcal.useractivation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import pelronor.bizcal.MenuActions;
import pelronor.bizcal.R;

public class ContentStoreDialogActivity extends FragmentActivity implements View.OnClickListener{
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, ContentStoreDialogActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, so this runs
        // ahead of setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentstore_dialog_activity);
        ((Button)findViewById(R.id.button_download)).setOnClickListener(this);
        ((Button)findViewById(R.id.button_not_now)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_download) {
            MenuActions.downloadPremiumContentStore(this);
            finish();
        } else if (id == R.id.button_not_now) {
            finish();
        }
    }
}

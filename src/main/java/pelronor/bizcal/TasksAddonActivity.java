/*
 * Prompts the user to get a tasks add-on and opens a store page for it. onCreate repurposes the
 * shared button pair: the cancel button becomes the download action and the save button closes the
 * screen. Settings.VERSION picks both the intro texts and, in downloadAddon, which store link is
 * opened. The screen closes only once an app accepts the link.
 */
package pelronor.bizcal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pelronor.bizcal.themes.ThemeActivity;

public class TasksAddonActivity extends ThemeActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.tasks_addon_activity, 0);
		// The listeners set below replace any click listener already on these buttons, since a
		// View holds only one.
		initSaveCancelButtons();
		
		Button btn = (Button) findViewById(R.id.cancel_button);
		btn.setText(R.string.download_addon);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadAddon();
			}
		});
		btn = (Button) findViewById(R.id.save_button);
		btn.setText(R.string.cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Version 1 swaps both texts for that store's wording, version 2 replaces only the
		// introduction, and any other value keeps the layout's texts.
		if (Settings.VERSION == 1) {
			TextView introductionTextView = (TextView) findViewById(R.id.tasks_addon_introduction);
			TextView downloadTextView = (TextView) findViewById(R.id.tasks_addon_download);
			introductionTextView.setText(R.string.tasks_addon_introduction_only_amazon);
			downloadTextView.setText(R.string.tasks_addon_download_only_amazon);
		} else if (Settings.VERSION == 2) {
			TextView introductionTextView = (TextView) findViewById(R.id.tasks_addon_introduction);
			introductionTextView.setText(R.string.tasks_addon_introduction_only_samsungapps);
		}
	}
	
	private void downloadAddon() {
		Intent marketIntent = new Intent();
		marketIntent.setAction(Intent.ACTION_VIEW);
		// Each branch chooses a different store URI scheme that points at the same package.
		if (Settings.VERSION == 0) {
			marketIntent.setData(Uri.parse("market://details?id=com.example.tasksaddon&referrer=utm_source%3DBusiness%2520Calendar%2520Pro%26utm_medium%3Dapp%26utm_campaign%3DPro%2520Version"));
		} else if (Settings.VERSION == 1) {
			marketIntent.setData(Uri.parse("amzn://apps/android?p=com.example.tasksaddon&referrer=utm_source%3DBusiness%2520Calendar%2520Pro%26utm_medium%3Dapp%26utm_campaign%3DAmazon"));
		} else if (Settings.VERSION == 2) {
			marketIntent.setData(Uri.parse("samsungapps://ProductDetail/com.example.tasksaddon"));
		}
		// finish runs only when startActivity returns without throwing.
		try {
			startActivity(marketIntent);
			finish();
		} catch (ActivityNotFoundException e) {
			// No app can open the store link; the prompt stays open.
		}
	}
	
	@Override
	public boolean onMenuOptionSelected(int menuItem) {
		// nothing here atm.
		return false;
	}
	
	@Override
	public String getActivityName() {
		return "TasksAddonActivity";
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
	public int getInitialIconForActionButton(int position) {
		return 0;
	}
}

/*
 * Lets the user pick calendars whose entries seed the title or location history. The request_code
 * extra (5 for titles, any other value for locations, 5 when absent) chooses the explanation text.
 * It is later passed, with the calendars checked in CalendarBaseAdapter, to
 * HistoryManager.autoFillHistory.
 */
package pelronor.bizcal;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import pelronor.bizcal.themes.ThemeActivity;

public class HistoryAutoFillActivity extends ThemeActivity{
	
	private CalendarBaseAdapter adapterCal;
	private int request_code;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.history_auto_fill_activity, 0);
		
		TextView tv = (TextView)findViewById(R.id.explanation);
		request_code = getIntent().getIntExtra("request_code", 5);
		if (request_code == 5)
			tv.setText(R.string.explanation_auto_fill_titles);
		else
			tv.setText(R.string.explanation_auto_fill_locations);
		
		ListView cal_list = (ListView) findViewById(R.id.calendarListView);
		adapterCal = new CalendarBaseAdapter(this, true);
		cal_list.setAdapter(adapterCal);
		// The scrollbar stays visible, so a long calendar list shows that it can scroll.
		cal_list.setScrollbarFadingEnabled(false);	
		
		Button b = (Button)findViewById(R.id.save_button);
		b.setText(R.string.fill_history);
		b.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				fillHistory();
			}});
		
		Button cb = (Button)findViewById(R.id.cancel_button);
		cb.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				cancel();
			}});
	}
	
	public void fillHistory()
	{
		HistoryManager hm = new HistoryManager(context);
		// autoFillHistory only starts a background task, so finish runs at once while the fill
		// continues; HistoryListActivity watches HistoryManager's running flags to show that
		// progress.
		hm.autoFillHistory(request_code, adapterCal.getSelectedCalendars());
		finish();
	}
	
	@Override
	public boolean onMenuOptionSelected(int action) 
	{
		return false;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public int getInitialIconForActionButton(int action) {
		return 0;
	}

	@Override
	public String getActivityName() {
		return "HistoryAutoFillActivity";
	}

}

/*
 * Builds the month widget's advanced settings page. It loads preferences from XML, binds list and
 * checkbox options to their keys with defaults, and places the task button according to the user's
 * settings. Its view holds a live month widget preview.
 */
package pelronor.bizcal.appwidget.holo.month;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class MonthWidgetConfigureAdvancedFragment extends BaseWidgetConfigureFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pref_widget_holo_month_advanced);
		
		// The start-time checkbox is created first, as an argument, and then handed to the list
		// preference bound to the layout key with default "1".
		addPreference_List("holo_widget_list_layout", "1", 
						addSimplePreference_CheckBox("holo_widget_show_start_time", false) );
		addSimplePreference_CheckBox("holo_widget_month_widget_show_saturday", true);
		addSimplePreference_CheckBox("holo_widget_month_widget_show_sunday", true);
		addSimplePreference_CheckBox("holo_widget_month_widget_show_prevnext_icons", true);
		addSimplePreference_CheckBox("holo_widget_month_widget_show_weekdaybar", true);
		
		//Add Buttons Category
		CheckBoxPreference tasksBtn = addSimplePreference_CheckBox("holo_widget_agenda_widget_button_task", false);
		// If this lookup returns null, the add-or-remove step below is skipped for the tasks
		// button.
		PreferenceGroup preferenceCategory = addPreferenceCategory("holo_widget_month_pref_category_advanced");
		if (preferenceCategory!=null){
			//Hide "Create Task" button if tasks support is not enabled
			if (Settings.getInstance(mActivity).getTasksSupportEnabled()){
				preferenceCategory.addPreference(tasksBtn);
			} else {
				preferenceCategory.removePreference(tasksBtn);
			}
		}
		addSimplePreference_CheckBox("holo_widget_agenda_widget_button_event", true);
		addSimplePreference_CheckBox("holo_widget_agenda_widget_button_config", true);
		addSimplePreference_CheckBox("holo_widget_agenda_widget_show_date", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself; the preview is then set up as a month widget.
		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.MONTH, 0);
		
		return v;
	}
}

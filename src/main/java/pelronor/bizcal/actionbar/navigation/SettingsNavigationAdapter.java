/*
 * Supplies the items of a spinner used to pick a settings section. The closed spinner always shows
 * one cached "please choose" view with the theme's spinner icon, and the dropdown shows the
 * section titles. The title list is built once in the constructor and depends on
 * Settings.getAdMode(). getCount can hide the last title depending on task support. A position is
 * an index into that list, so the order of the titles fixes which section each position means.
 */
package pelronor.bizcal.actionbar.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

/**
 * Adapter for the settings spinner
 *
 */
public class SettingsNavigationAdapter extends BaseAdapter {
    Context context;
    /**
     * Built on the first getView call and returned for every later call, whatever the position.
     */
    View headerView;
    LayoutInflater mInflater;
    String[] entries;
    /**
     * Resource id of the drawable that the theme's icon_spinner attribute resolves to. It stays 0
     * if the attribute does not resolve, and 0 passed as a compound drawable means no icon.
     */
    int spinner;

    public SettingsNavigationAdapter(Context context) {
        this.context = context;
        // Without ad mode there are 15 titles, and the tasks entry must stay last because getCount
        // drops the last one. The ad-mode list has 11 titles and leaves out reminder settings,
        // font sizes, import/export and tasks.
        if (!Settings.getAdMode()) {
            entries = new String[]{
                    this.context.getString(R.string.reminder_settings_headline),
                    this.context.getString(R.string.quick_access_core_hours),
                    this.context.getString(R.string.menu_month_view),
                    this.context.getString(R.string.menu_week_view),
                    this.context.getString(R.string.agenda_and_day_view),
                    this.context.getString(R.string.event_details_view),
                    this.context.getString(R.string.settings_new_event),
                    this.context.getString(R.string.menu_year_view),
                    this.context.getString(R.string.settings_general),
                    this.context.getString(R.string.calendar_colors),
                    this.context.getString(R.string.font_sizes),
                    this.context.getString(R.string.available_widgets),
                    this.context.getString(R.string.birthday),
                    this.context.getString(R.string.menu_import_export),
                    this.context.getString(R.string.tasks_settings)
            };
        } else {
            entries = new String[]{
                    this.context.getString(R.string.quick_access_core_hours),
                    this.context.getString(R.string.menu_month_view),
                    this.context.getString(R.string.menu_week_view),
                    this.context.getString(R.string.agenda_and_day_view),
                    this.context.getString(R.string.event_details_view),
                    this.context.getString(R.string.settings_new_event),
                    this.context.getString(R.string.menu_year_view),
                    this.context.getString(R.string.settings_general),
                    this.context.getString(R.string.calendar_colors),
                    this.context.getString(R.string.available_widgets),
                    this.context.getString(R.string.birthday)
            };
        }
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources.Theme theme = this.context.getTheme();

        TypedValue tv = new TypedValue();

        // With resolveRefs set to true, resourceId holds the final drawable id rather than a
        // reference to another attribute.
        if (theme.resolveAttribute(R.attr.icon_spinner, tv, true)) {
            spinner = tv.resourceId;
        }
    }

    @Override
    public int getCount() {
        // The count is read again on every call, so changing task support takes effect without
        // rebuilding the adapter. Example: without ad mode and with tasks off, the count is 15 - 1
        // = 14 and the tasks title is never shown. In ad mode all 11 titles count.
        if (Settings.getAdMode() || Settings.getInstance(context).getTasksSupportEnabled()) {
            return entries.length;
        } else {
            return entries.length - 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // The position must be below entries.length; positions come from getCount, which never
        // exceeds that length.
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position and convertView are ignored, so the closed spinner never shows the chosen
        // title.
        if (headerView == null) {
            headerView = mInflater.inflate(R.layout.actionbar_navigation_spinner, parent, false);

            TextView tv = (TextView) headerView.findViewById(R.id.button_view);
            tv.setText(R.string.please_choose);

            // The arguments are left, top, right and bottom, so the icon goes to the right of the
            // text.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, spinner, 0);
        }

        return headerView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call because convertView is not reused.
        View view = mInflater.inflate(
                R.layout.actionbar_navigation_item_small,
                parent, false);

        TextView tv = (TextView) view.findViewById(R.id.button_view);
        tv.setText(entries[position]);

        return view;
    }

}

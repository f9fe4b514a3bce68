/*
 * Adapts a list of CalendarClass objects for a spinner, drawing each entry as a color swatch
 * beside the calendar name. Text colors are read once from theme attributes in the constructor.
 * getView and getDropDownView both build rows through getCalendarView, and the two kinds of row
 * differ only in name color and swatch height.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList calendarList;
    private Activity parent;
    boolean onGeneralBackground=false; //if true, the item is located on the general background and not on a tinted background
    
    /**
     * Stays 0 if the theme does not resolve the attribute; the same holds for the dropdown color
     * below.
     */
    int textColor_on_spinner;
    int text_color_spinner_dropdown;

    public CalendarSpinnerAdapter(ArrayList mycalendarList, Activity myparent, boolean onGeneralBackground) {
        calendarList=mycalendarList;
        parent=myparent;
        this.onGeneralBackground=onGeneralBackground;


        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = myparent.getTheme();
        // Resolves with references followed, so data holds the final color value.
        if (theme.resolveAttribute(R.attr.text_color_spinner, typedValue, true)) {
            textColor_on_spinner = typedValue.data;
        }
        if (theme.resolveAttribute(R.attr.text_color_spinner_dropdown, typedValue, true)) {
            text_color_spinner_dropdown = typedValue.data;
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



    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCalendarView(position,true);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCalendarView(position,false);
    }

    private View getCalendarView(int position, boolean isDropDown){
        CalendarClass calendar=(CalendarClass)calendarList.get(position);

        // Uses the activity field, not the ViewGroup parameters of the same name.
        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.calendar_spinner_item, null);
        View colorView = row.findViewById(R.id.calColor);
        colorView.setBackgroundColor(calendar.getColor());
        TextView nameView = (TextView)row.findViewById(R.id.calName);
        nameView.setText(calendar.getName());
        nameView.setTextColor(text_color_spinner_dropdown);
        // The dropdown color is the default; only the closed spinner on the general background
        // switches to the spinner text color.
        if (onGeneralBackground && !isDropDown){
            nameView.setTextColor(textColor_on_spinner);
        }

        
        // The calendar-color-view is taller in dropdown items than within the spinner box.
        if (!isDropDown){
            // Example: a 40 px text size gives a minimum swatch height of 80 px here and 96 px in
            // the dropdown.
            colorView.setMinimumHeight(Math.round(nameView.getTextSize()*2));
        } else {
            colorView.setMinimumHeight(Math.round(nameView.getTextSize()*2.4f));
        }
        
        return row;
    }

}

package pelronor.bizcal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pelronor.bizcal.themes.ThemeHandler;

/**
 * Spinner adapter of colour swatches; its items are Integer colours. The mode picks the list:
 * <ul>
 * <li>0 weekend days, 1 today, 4 days of the last and next month: the predefined background
 * colours of that kind of day for the current theme (0 is "no colour"), then, under the header
 * item CUSTOM_HEADER, the user's colours from the colour picker's palette.</li>
 * <li>2 calendar colours: row 0 is the calendar's default colour (setFirstValue), then the
 * calendar colours.</li>
 * <li>3 widget colours: the calendar colours.</li>
 * <li>5 the six day kinds of ColorPickerActivity, labelled with its DAY_SPINNER_TEXT and
 * TEXT_COLOR, holding the colours stored in Settings; setColor edits them.</li>
 * </ul>
 * With opaqueColors, colours are shown and matched as opaque (a calendar colour stored without
 * alpha is found all the same).
 */
public class ColorAdapter extends BaseAdapter {

    /** Item value of the non-selectable header above the custom colours. */
    public static final int CUSTOM_HEADER = 99669942;

    private static final int[] CALENDAR_COLORS = { 0xff31b9f1, 0xff1f753c, 0xff4986e7, 0xff16a765, 0xffa47ae2, 0xffcd74e6,
            0xfff691b2, 0xfffa573c, 0xffff7537, 0xffffad46, 0xfffad165, 0xff9fc6e7, 0xff92e1c0, 0xffac725e, 0xff8f8f8f, 0xff000000 };
    private static final int[] LIGHT_WEEKEND = { 0, 0xffeff7fa, 0xfff2f2f2, 0xffe8f0fe, 0xffeef8ee, 0xfffdf0f5 };
    private static final int[] LIGHT_TODAY = { 0, 0xfffff8d8, 0xffffeccc, 0xffe3f6e3, 0xffdcefff, 0xfff7e1f7 };
    private static final int[] LIGHT_OTHER_MONTH = { 0, 0xfff4f4f4, 0xffe9e9e9, 0xffdddddd, 0xffeef3f7 };
    private static final int[] DARK_WEEKEND = { 0, 0xff303030, 0xff404040, 0xff07072c, 0xff090939, 0xff1c2b1c };
    private static final int[] DARK_TODAY = { 0, 0xff0a3646, 0xff372645, 0xff3a3a10, 0xff143a14 };
    private static final int[] DARK_OTHER_MONTH = { 0, 0xff141414, 0xff202020, 0xff2a2a2a };

    private final Context context;
    private final int mode;
    private final boolean opaqueColors;
    private final List<Integer> colors = new ArrayList<Integer>();

    public ColorAdapter(Context context, int mode, boolean opaqueColors) {
        this.context = context;
        this.mode = mode;
        this.opaqueColors = opaqueColors;
        Settings settings = Settings.getInstance(context);
        boolean dark = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(context)) == R.string.theme_name_dark;
        switch (mode) {
        case 0:
        case 1:
        case 4:
            int[] predefined = mode == 0 ? (dark ? DARK_WEEKEND : LIGHT_WEEKEND)
                    : mode == 1 ? (dark ? DARK_TODAY : LIGHT_TODAY) : (dark ? DARK_OTHER_MONTH : LIGHT_OTHER_MONTH);
            for (int c : predefined) {
                colors.add(c);
            }
            int[] palette = { settings.getPalette_1(), settings.getPalette_2(), settings.getPalette_3(),
                    settings.getPalette_4(), settings.getPalette_5(), settings.getPalette_6() };
            for (int c : palette) {
                if (c != 0 && indexOf(c) < 0) {
                    addCustomColor(c);
                }
            }
            break;
        case 2:
            colors.add(0xff000000);
            // fall through: the calendar colours follow the default colour
        case 3:
            for (int c : CALENDAR_COLORS) {
                colors.add(c);
            }
            break;
        case 5:
            colors.add(settings.getMonthSaturdayColor());
            colors.add(settings.getMonthSundayColor());
            colors.add(settings.getMonthLastNextColor());
            colors.add(settings.getWeekSaturdayColor());
            colors.add(settings.getWeekSundayColor());
            colors.add(settings.getWeekTodayColor());
            break;
        }
    }

    private int normalize(int color) {
        return opaqueColors ? color | 0xff000000 : color;
    }

    private int indexOf(int color) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i) != CUSTOM_HEADER && normalize(colors.get(i)) == normalize(color)) {
                return i;
            }
        }
        return -1;
    }

    private int addCustomColor(int color) {
        if (!colors.contains(CUSTOM_HEADER)) {
            colors.add(CUSTOM_HEADER);
        }
        colors.add(color);
        return colors.size() - 1;
    }

    /**
     * Position of a colour. A colour that the list does not offer yet is added at its end (in the
     * day modes as a custom colour), so that a colour stored earlier stays selected.
     */
    public int getPos(int color) {
        int pos = indexOf(color);
        if (pos < 0 && mode != 5) {
            if (mode == 2 || mode == 3) {
                colors.add(color);
                pos = colors.size() - 1;
            } else {
                pos = addCustomColor(color);
            }
            notifyDataSetChanged();
        }
        return pos < 0 ? 0 : pos;
    }

    public int getColor(int pos) {
        return colors.get(pos);
    }

    public void setColor(int color, int pos) {
        colors.set(pos, color);
    }

    /** Sets the calendar's default colour shown in row 0. */
    public void setFirstValue(int color) {
        colors.set(0, color);
        notifyDataSetChanged();
    }

    public int getCount() {
        return colors.size();
    }

    public Object getItem(int position) {
        return colors.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return colors.get(position) != CUSTOM_HEADER;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setMinHeight(pad * 5);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int color = colors.get(position);
        String text = "";
        int textColor = Color.BLACK;
        if (color == CUSTOM_HEADER) {
            text = context.getString(R.string.color_picker_custom);
            color = 0;
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.text_color, tv, true)) {
                textColor = tv.data;
            }
        } else if (mode == 5 && ColorPickerActivity.DAY_SPINNER_TEXT != null && position < ColorPickerActivity.DAY_SPINNER_TEXT.length) {
            text = ColorPickerActivity.DAY_SPINNER_TEXT[position];
            textColor = ColorPickerActivity.TEXT_COLOR[position];
        } else if (mode == 2 && position == 0) {
            text = context.getString(R.string.default_color);
            int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            textColor = brightness >= 128 ? Color.BLACK : Color.WHITE;
        }
        row.setText(text);
        row.setTextColor(textColor);
        row.setBackgroundColor(color == 0 ? 0 : normalize(color));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}

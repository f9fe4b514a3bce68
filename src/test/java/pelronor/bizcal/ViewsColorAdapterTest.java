package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour lists that the colour spinners of the settings, calendars and colour picker show. */
@RunWith(RobolectricTestRunner.class)
public class ViewsColorAdapterTest {

    private Context context;

    @Before
    public void setUp() {
        TestHost.newSettings();
        context = RuntimeEnvironment.getApplication();
    }

    /** Day colours: no colour, the predefined ones, the picker's palette under the custom header, stored colours kept. */
    @Test
    public void dayColoursOfferPaletteAndKeepStoredColour() {
        context.getSharedPreferences("Preferences", 0).edit().putInt("palette_2", 0xff123456).putInt("palette_5", 0xff654321).commit();
        ColorAdapter adapter = new ColorAdapter(context, 0, false);

        assertEquals(0, adapter.getItem(0));
        assertEquals(0xffeff7fa, (int) (Integer) adapter.getItem(adapter.getPos(0xffeff7fa)));
        int header = adapter.getPos(0xff123456) - 1;
        assertEquals(ColorAdapter.CUSTOM_HEADER, adapter.getItem(header));
        assertFalse(adapter.isEnabled(header));
        assertEquals(header + 2, adapter.getPos(0xff654321));

        // a stored colour the list lacks is added once, so the spinner can show it selected
        int count = adapter.getCount();
        assertEquals(count, adapter.getPos(0xffabcdef));
        assertEquals(count, adapter.getPos(0xffabcdef));
        assertEquals(count + 1, adapter.getCount());
    }

    /** Calendar colours: row 0 is the default colour; colours match without regard to alpha. */
    @Test
    public void calendarColoursMatchDefaultAndOpaque() {
        ColorAdapter adapter = new ColorAdapter(context, 2, true);
        adapter.setFirstValue(0xff1f753c);
        assertEquals(0, adapter.getPos(0xff1f753c));
        int pos = adapter.getPos(0x31b9f1);
        assertEquals(0xff31b9f1, (int) (Integer) adapter.getItem(pos));
        int count = adapter.getCount();
        assertEquals(count, adapter.getPos(0xff102030));
    }

    /** The six rows of the colour picker hold the stored day colours and take edits. */
    @Test
    public void pickerRowsHoldDayColours() {
        Settings settings = Settings.getInstance(context);
        ColorAdapter adapter = new ColorAdapter(context, 5, false);
        assertEquals(6, adapter.getCount());
        assertEquals(settings.getMonthSundayColor(), adapter.getColor(1));
        assertEquals(settings.getWeekTodayColor(), adapter.getColor(5));
        adapter.setColor(0xff3366cc, 2);
        assertEquals(0xff3366cc, adapter.getColor(2));
        assertEquals(0xff3366cc, (int) (Integer) adapter.getItem(2));
    }
}

package pelronor.bizcal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.provider.CalendarContract;

/**
 * One calendar of the calendar provider. The colour given to the constructor is the calendar's
 * default colour; setColor changes only the colour shown, which is a custom colour when
 * hasCustomColor is set.
 */
public class CalendarClass extends DisplayList {

	private String sync_account_type;
	private String timezone;
	private int access_level;
	private int default_color;
	private boolean custom_color;
	private String original_name;

	public CalendarClass(Context context, String name, String account_name, String id, int color, boolean selected,
			String sync_account, String sync_account_type, String timezone, int access_level) {
		this.name = name;
		this.account_name = account_name;
		this.id = id;
		this.color = color;
		this.selected = selected;
		this.sync_account = sync_account;
		this.sync_account_type = sync_account_type;
		this.timezone = timezone;
		this.access_level = access_level;
		this.default_color = color;
		this.original_name = name;
	}

	public String getSyncAccountType() {
		return sync_account_type;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * A CalendarContract.Calendars.CAL_ACCESS_* value; 200 (CAL_ACCESS_READ) and below is read-only.
	 */
	public int getAccessLevel() {
		return access_level;
	}

	public int getDefaultColor() {
		return default_color;
	}

	/**
	 * The default colour as the app shows provider colours: darkened from API 16 on.
	 */
	public int getThemedDefaultColor(Context context) {
		if (Build.VERSION.SDK_INT >= 16) return darkenColor(default_color);
		return default_color;
	}

	public boolean hasCustomColor() {
		return custom_color;
	}

	public void setCustomColor(boolean customColor) {
		this.custom_color = customColor;
	}

	public String getOriginalName() {
		return original_name;
	}

	public void setOriginalName(String originalName) {
		this.original_name = originalName;
	}

	/**
	 * Event colours of the provider may come without alpha (0x00RRGGBB); they are shown opaque.
	 */
	public static int repairIndividualColor(int color) {
		return color | 0xff000000;
	}

	/**
	 * Calendar colours from API 16 on are stored light: saturation is raised by 30 % (at most 1)
	 * and brightness lowered to 80 %.
	 */
	public static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
		hsv[2] = hsv[2] * 0.8f;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/**
	 * Local calendars store an event colour without its key. This finds the key of the event colour
	 * with exactly this colour value, or -1 when there is none.
	 */
	public static int getColorKeyAlthoughNotSaved(int color, Context context) {
		int key = -1;
		try {
			Cursor cursor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI,
					new String[] {CalendarContract.Colors.COLOR_KEY, CalendarContract.Colors.COLOR},
					CalendarContract.Colors.COLOR_TYPE + "=?", new String[] {String.valueOf(CalendarContract.Colors.TYPE_EVENT)}, null);
			try {
				while (key == -1 && cursor.moveToNext()) {
					if (cursor.getInt(1) == color) key = Integer.parseInt(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ignore) { }
		return key;
	}
}

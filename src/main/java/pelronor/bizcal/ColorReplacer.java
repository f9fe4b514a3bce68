/*
 * Rewrites up to twelve saved weekday highlight colors in the "Preferences" store, six under plain
 * keys and six under the same names with a _dark suffix. Each stored value is looked up in one of
 * two static tables that pair a translucent ARGB int with an opaque replacement: the plain keys
 * use cA_light and the _dark keys use cA_dark. Each result is written back under its own key. It
 * is also pushed into Settings, but only when the matching theme is current: old school for the
 * plain keys, dark for the _dark keys. The tables are filled at the start of ConvertColors, before
 * any lookup, and all preference writes are committed together at the end.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashMap;

import pelronor.bizcal.themes.ThemeHandler;

/**
 * Declares only static members, so callers use ColorReplacer.ConvertColors(context) without an
 * instance.
 */
public abstract class ColorReplacer implements ColorCodes {

	/**
	 * Raw map from a translucent dark-theme color int, boxed as an Integer key, to its opaque
	 * Integer replacement. It is public and static, so one copy is shared by every caller for the
	 * life of the process; get returns null for a color with no entry.
	 */
	public static HashMap cA_dark = new HashMap<>();
	/**
	 * Light-theme counterpart of cA_dark, filled by putLightColors and read only for the plain
	 * (unsuffixed) preference keys.
	 */
	public static HashMap cA_light = new HashMap<>();

	/**
	 * Converts the stored translucent weekday colors into their opaque
	 * replacements and applies them when the matching theme is current.
	 * Colors without a replacement are stored as 0.
	 * 
	 * @param context
	 */
	public static void ConvertColors(Context context) {

		// Receives replacement colors live, but only for the theme currently in use; the other
		// theme's converted colors go only to the preference store.
		Settings ss = Settings.getInstance(context);
		// The same "Preferences" file is read and rewritten. Every put goes through the one editor
		// and takes effect only at commit() at the end, so each read below sees the value stored
		// before this call.
		SharedPreferences sharedPreference = context.getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = sharedPreference.edit();

		/** create the lookup maps */
		ColorReplacer.putDarkColors();
		// Together with the call above, this refills both tables on every call. Keys and values
		// are fixed, so a repeat call overwrites identical entries and the maps do not grow; all
		// lookups below depend on this running first.
		ColorReplacer.putLightColors();

		// get theme preference
		int currentThemeNameId = ThemeHandler
				.getNameForTheme(ThemeHandler.getCurrentThemeName(context));

		/** all LIGHT THEME related colors */

		int ms = sharedPreference.getInt("month_saturday_color", 0);
		// 0 is both the getInt default and the marker for "no color saved", so a key that is
		// missing or holds 0 is neither looked up nor rewritten.
		if (ms != 0) {

			// Left at 0 when the lookup fails, which is how a color without a replacement ends up
			// stored as 0.
			int mapColor = 0;

			try {
				// For a color with no entry, get returns null. Casting null to Integer succeeds,
				// but unboxing it to int throws a NullPointerException, which the empty catch
				// absorbs. Example: a stored 0x32FFD6D6 becomes the opaque value of #fff7f7, while
				// an opaque 0xFFFF0000 matches no key and becomes 0.
				mapColor = (Integer) cA_light.get(ms);
			} catch (Exception e) {

			}

			// Written back under the same key whether or not the theme is active, so the
			// translucent value is replaced in the store either way.
			sharedPrefEditor.putInt("month_saturday_color", mapColor);

			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				// The converted color reaches Settings only when the current theme id is old
				// school; for any other theme it is only saved.
				ss.setMonthSaturdayColor(mapColor);
			}

		}

		// Same lookup, write-back and theme check as for the Saturday color, including the
		// fallback to 0.
		int msu = sharedPreference.getInt("month_sunday_color", 0);
		if (msu != 0) {

			int mapColor = 0;

			try {
				mapColor = (Integer) cA_light.get(msu);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("month_sunday_color", mapColor);

			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				ss.setMonthSundayColor(mapColor);
			}

		}

		int mln = sharedPreference.getInt("month_last_next_color", 0);
		if (mln != 0) {

			int mapColor = 0;

			try {
				mapColor = (Integer) cA_light.get(mln);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("month_last_next_color", mapColor);

			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				ss.setMonthLastNextColor(mapColor);
			}

		}

		// Week-view colors follow the month-view pattern, again only from the light table.
		int wss = sharedPreference.getInt("week_saturday_color", 0);
		if (wss != 0) {

			int mapColor = 0;

			try {
				mapColor = (Integer) cA_light.get(wss);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("week_saturday_color", mapColor);


			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				ss.setWeekSaturdayColor(mapColor);
			}
		}

		int wsu = sharedPreference.getInt("week_sunday_color", 0);
		if (wsu != 0) {

			int mapColor = 0;

			try {
				mapColor = (Integer) cA_light.get(wsu);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("week_sunday_color", mapColor);

			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				ss.setWeekSundayColor(mapColor);
			}

		}

		// The today color is handled like the others; an unmatched value is stored as 0 and, under
		// the old school theme, also set as 0.
		int wt = sharedPreference.getInt("week_today_color", 0);
		if (wt != 0) {
			
			int mapColor = 0;

			try {
				mapColor = (Integer) cA_light.get(wt);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("week_today_color", mapColor);

			// apply when the old school theme is current
			if (currentThemeNameId == R.string.theme_name_old_school) {
				ss.setWeekTodayColor(mapColor);
			}

		}

		/**
		 * NOW THE DARK THEME
		 */

		int msd = sharedPreference.getInt("month_saturday_color_dark",
				0);
		// From here on, lookups use only cA_dark, and Settings is updated only when the dark theme
		// is current.
		if (msd != 0) {

			int mapColor = 0;

			try {
				// cA_dark keys carry alphas from 0x25 to 0xCC; the same null-unboxing fallback to
				// 0 applies.
				mapColor = (Integer) cA_dark.get(msd);
			} catch (Exception e) {

			}

			sharedPrefEditor
					.putInt("month_saturday_color_dark", mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				// Uses the same Settings setter as the light branch. Because the two branches are
				// gated on different themes, at most one of them sets each Settings color per
				// call.
				ss.setMonthSaturdayColor(mapColor);
			}

		}

		int msud = sharedPreference
				.getInt("month_sunday_color_dark", 0);
		if (msud != 0) {

			int mapColor = 0;

			try {
				mapColor = (Integer) cA_dark.get(msud);
			} catch (Exception e) {

			}

			sharedPrefEditor.putInt("month_sunday_color_dark", mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				ss.setMonthSundayColor(mapColor);
			}

		}

		int mlnd = sharedPreference.getInt(
				"month_last_next_color_dark", 0);
		if (mlnd != 0) {

			int mapColor = 0;
			try {
				mapColor = (Integer) cA_dark.get(mlnd);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("month_last_next_color_dark",
					mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				// Only the dark theme id lets this value into Settings; otherwise it is just
				// saved.
				ss.setMonthLastNextColor(mapColor);
			}
		}

		int wssd = sharedPreference.getInt("week_saturday_color_dark",
				0);
		if (wssd != 0) {

			int mapColor = 0;
			try {
				mapColor = (Integer) cA_dark.get(wssd);
			} catch (Exception e) {

			}

			sharedPrefEditor
					.putInt("week_saturday_color_dark", mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				ss.setWeekSaturdayColor(mapColor);
			}
		}

		int wsud = sharedPreference
				.getInt("week_sunday_color_dark", 0);
		if (wsud != 0) {

			int mapColor = 0;
			try {
				mapColor = (Integer) cA_dark.get(wsud);
			} catch (Exception e) {

			}
			sharedPrefEditor.putInt("week_sunday_color_dark", mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				// Same pattern as the other _dark keys.
				ss.setWeekSundayColor(mapColor);
			}
		}

		int wtd = sharedPreference.getInt("week_today_color_dark", 0);

		if (wtd != 0) {

			int mapColor = 0;
			
			try {
				mapColor = (Integer) cA_dark.get(wtd);
			} catch (Exception e) {

			}
			sharedPrefEditor
					.putInt("week_today_color_dark", mapColor);

			// apply when the dark theme is current
			if (currentThemeNameId == R.string.theme_name_dark) {
				ss.setWeekTodayColor(mapColor);
			}
		}

		// commit() writes all batched puts synchronously on the calling thread, after the Settings
		// setters above have already run.
		sharedPrefEditor.commit();

	}

	/**
	 * Lookup of the translucent light theme colors to their opaque
	 * replacements
	 */
	private static void putLightColors() {
		// Keys written as 8-digit strings carry their alpha in the first byte, here 0x32;
		// replacements are 6-digit strings, which parseColor returns with alpha 0xFF, so each
		// replacement is opaque.
		ColorReplacer.cA_light.put(Color.parseColor("#32FFD6D6"),
				Color.parseColor("#fff7f7")); // 1
		ColorReplacer.cA_light.put(Color.parseColor("#32FFA3A3"),
				Color.parseColor("#ffeded")); // 1

		ColorReplacer.cA_light.put(Color.parseColor("#32e9967a"),
				Color.parseColor("#fbeae4")); // 2
		ColorReplacer.cA_light.put(Color.parseColor("#32fa8072"),
				Color.parseColor("#fee6e3")); // 2
		ColorReplacer.cA_light.put(Color.parseColor("#32ff7f50"),
				Color.parseColor("#ffe5dc")); // 2
		ColorReplacer.cA_light.put(Color.parseColor("#32f08080"),
				Color.parseColor("#fce6e6")); // 2
		ColorReplacer.cA_light.put(Color.parseColor("#32ff6347"),
				Color.parseColor("#ffe0da")); // 2

		ColorReplacer.cA_light.put(Color.parseColor("#32ff0000"),
				Color.parseColor("#ffcccc")); // 3

		ColorReplacer.cA_light.put(Color.parseColor("#326a5acd"),
				Color.parseColor("#e1def5")); // 4
		ColorReplacer.cA_light.put(Color.parseColor("#32000080"),
				Color.parseColor("#cccce6")); // 4
		ColorReplacer.cA_light.put(Color.parseColor("#326495ed"),
				Color.parseColor("#e0eafb")); // 4

		// Masking a parsed 6-digit color keeps its RGB bytes and swaps its alpha for the mask's
		// top byte. Example: parseColor("#8470ff") is 0xFF8470FF, and 0xFF8470FF & 0x32FFFFFF =
		// 0x328470FF, the key that a stored color must equal exactly.
		ColorReplacer.cA_light.put(Color.parseColor("#8470ff") & 0x32FFFFFF,
				Color.parseColor("#e6e2ff")); // 4
		ColorReplacer.cA_light.put(Color.parseColor("#4169e1") & 0x32FFFFFF,
				Color.parseColor("#d9e1f9")); // 4

		ColorReplacer.cA_light.put(Color.parseColor("#b0c4de") & 0x32FFFFFF,
				Color.parseColor("#eff3f8")); // 4
		ColorReplacer.cA_light.put(Color.parseColor("#add8e6") & 0x32FFFFFF,
				Color.parseColor("#eff7fa")); // 4
		ColorReplacer.cA_light.put(Color.parseColor("#5f9ea0") & 0x32FFFFFF,
				Color.parseColor("#dfecec")); // 4

		// The 0x55FFFFFF mask yields keys with alpha 0x55, so a color saved at that alpha is
		// matched only by these entries.
		ColorReplacer.cA_light.put(Color.parseColor("#FFFFCC") & 0x55FFFFFF,
				Color.parseColor("#ffffee")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#FFD800") & 0x32FFFFFF,
				Color.parseColor("#fff7cc")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#FFDE3D") & 0x32FFFFFF,
				Color.parseColor("#fff8d8")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#e1da29") & 0x55FFFFFF,
				Color.parseColor("#f5f3b9")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#FFA366") & 0x32FFFFFF,
				Color.parseColor("#ffede0")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#FF3E38") & 0x32FFFFFF,
				Color.parseColor("#ffd8d7")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#B51F12") & 0x32FFFFFF,
				Color.parseColor("#f0d2d0")); // 5

		ColorReplacer.cA_light.put(Color.parseColor("#d61507") & 0x55FFFFFF,
				Color.parseColor("#f1b2ad")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#AADBFF") & 0x32FFFFFF,
				Color.parseColor("#eef8ff")); // 5
		ColorReplacer.cA_light.put(Color.parseColor("#7785D8") & 0x32FFFFFF,
				Color.parseColor("#e4e7f7")); // 5

		ColorReplacer.cA_light.put(Color.parseColor("#396b3e") & 0x55FFFFFF,
				Color.parseColor("#becebf")); // 6
		ColorReplacer.cA_light.put(Color.parseColor("#517c3f") & 0x55FFFFFF,
				Color.parseColor("#c6d4c0")); // 6
		ColorReplacer.cA_light.put(Color.parseColor("#65396b") & 0x55FFFFFF,
				Color.parseColor("#ccbece")); // 6
		ColorReplacer.cA_light.put(Color.parseColor("#762282") & 0x55FFFFFF,
				Color.parseColor("#d2b6d6")); // 6
		ColorReplacer.cA_light.put(Color.parseColor("#2e3898") & 0x55FFFFFF,
				Color.parseColor("#babddd")); // 6

		ColorReplacer.cA_light.put(Color.parseColor("#c0c0c0") & 0x32FFFFFF,
				Color.parseColor("#f2f2f2")); // 7

		// Same RGB as the entry above but with a different alpha, so it is a separate key with its
		// own replacement rather than an overwrite.
		ColorReplacer.cA_light.put(Color.parseColor("#c0c0c0") & 0x55FFFFFF,
				Color.parseColor("#eaeaea")); // 7

		ColorReplacer.cA_light.put(Color.parseColor("#9d9d9d") & 0x55FFFFFF,
				Color.parseColor("#dfdfdf")); // 7
		ColorReplacer.cA_light.put(Color.parseColor("#808080") & 0x55FFFFFF,
				Color.parseColor("#d5d5d5")); // 7
	}

	/**
	 * Lookup of the translucent dark theme colors to their opaque
	 * replacements
	 */
	private static void putDarkColors() {
		// Nine base colors are each entered at seven alphas (0x40, 0x55, 0x70, 0x60, 0x80, 0xCC,
		// 0x30), plus one extra white entry, giving 64 keys. Each (RGB, alpha) pair is distinct,
		// so no put replaces another. Group order does not matter.
		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x40FFFFFF,
				Color.parseColor("#2c0c0e"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x40FFFFFF,
				Color.parseColor("#3b251a"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x40FFFFFF,
				Color.parseColor("#3a3016"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x40FFFFFF,
				Color.parseColor("#233019"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x40FFFFFF,
				Color.parseColor("#1b1322"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x40FFFFFF,
				Color.parseColor("#07072c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x40FFFFFF,
				Color.parseColor("#07242e"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x40FFFFFF,
				Color.parseColor("#1b1b1b"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x40FFFFFF,
				Color.parseColor("#404040"));

		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x55FFFFFF,
				Color.parseColor("#3a0f12"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x55FFFFFF,
				Color.parseColor("#4d3122"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x55FFFFFF,
				Color.parseColor("#4c3f1d"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x55FFFFFF,
				Color.parseColor("#2d3f21"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x55FFFFFF,
				Color.parseColor("#24192d"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x55FFFFFF,
				Color.parseColor("#090939"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x55FFFFFF,
				Color.parseColor("#092f3c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x55FFFFFF,
				Color.parseColor("#242424"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x55FFFFFF,
				Color.parseColor("#545454"));

		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x70FFFFFF,
				Color.parseColor("#4d1518"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x70FFFFFF,
				Color.parseColor("#67412d"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x70FFFFFF,
				Color.parseColor("#655426"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x70FFFFFF,
				Color.parseColor("#3d532c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x70FFFFFF,
				Color.parseColor("#30213c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x70FFFFFF,
				Color.parseColor("#0b0b4c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x70FFFFFF,
				Color.parseColor("#0b3f50"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x70FFFFFF,
				Color.parseColor("#2f2f2f"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x70FFFFFF,
				Color.parseColor("#707070"));

		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x60FFFFFF,
				Color.parseColor("#431215"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x60FFFFFF,
				Color.parseColor("#593927"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x60FFFFFF,
				Color.parseColor("#574921"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x60FFFFFF,
				Color.parseColor("#344826"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x60FFFFFF,
				Color.parseColor("#291d34"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x60FFFFFF,
				Color.parseColor("#0a0a42"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x60FFFFFF,
				Color.parseColor("#0a3646"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x60FFFFFF,
				Color.parseColor("#292929"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x60FFFFFF,
				Color.parseColor("#616161"));

		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x80FFFFFF,
				Color.parseColor("#58181c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x80FFFFFF,
				Color.parseColor("#764b33"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x80FFFFFF,
				Color.parseColor("#73602c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x80FFFFFF,
				Color.parseColor("#455f32"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x80FFFFFF,
				Color.parseColor("#372645"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x80FFFFFF,
				Color.parseColor("#0d0d57"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x80FFFFFF,
				Color.parseColor("#0d485c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x80FFFFFF,
				Color.parseColor("#363636"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x80FFFFFF,
				Color.parseColor("#808080"));

		// 0xCCFFFFFF is negative as an int literal, but the bitwise AND still works: 0xFFB02F37 &
		// 0xCCFFFFFF = 0xCCB02F37.
		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0xCCFFFFFF,
				Color.parseColor("#8d262c"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0xCCFFFFFF,
				Color.parseColor("#bc7752"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0xCCFFFFFF,
				Color.parseColor("#b89a46"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0xCCFFFFFF,
				Color.parseColor("#6e9850"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0xCCFFFFFF,
				Color.parseColor("#573c6e"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0xCCFFFFFF,
				Color.parseColor("#15158b"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0xCCFFFFFF,
				Color.parseColor("#157292"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0xCCFFFFFF,
				Color.parseColor("#565656"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0xCCFFFFFF,
				Color.parseColor("#cccccc"));

		ColorReplacer.cA_dark.put(Color.parseColor("#b02f37") & 0x30FFFFFF,
				Color.parseColor("#21090a"));
		ColorReplacer.cA_dark.put(Color.parseColor("#eb9566") & 0x30FFFFFF,
				Color.parseColor("#2c1c13"));
		ColorReplacer.cA_dark.put(Color.parseColor("#e6c057") & 0x30FFFFFF,
				Color.parseColor("#2b2410"));
		ColorReplacer.cA_dark.put(Color.parseColor("#8abe64") & 0x30FFFFFF,
				Color.parseColor("#1a2413"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6d4b89") & 0x30FFFFFF,
				Color.parseColor("#150e1a"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a1aae") & 0x30FFFFFF,
				Color.parseColor("#050521"));
		ColorReplacer.cA_dark.put(Color.parseColor("#1a8fb7") & 0x30FFFFFF,
				Color.parseColor("#051b22"));
		ColorReplacer.cA_dark.put(Color.parseColor("#6c6c6c") & 0x30FFFFFF,
				Color.parseColor("#141414"));
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x30FFFFFF,
				Color.parseColor("#303030"));

		// The only 0x25 entry. It is a different key from the 0x30 white above but has the same
		// replacement, so two stored colors convert to one value.
		ColorReplacer.cA_dark.put(Color.parseColor("#ffffff") & 0x25FFFFFF,
				Color.parseColor("#303030"));
	}
}

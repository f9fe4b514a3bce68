/*
 * Converts calendar, history and event template settings to and from plain maps so they can be
 * written to a settings backup and read back. Each of the three inner classes wraps one map under
 * fixed string keys, and its getters and setters read and write that map directly. The factory
 * methods build wrappers from loose values, while the get...Items methods wrap lists of maps read
 * back from a backup. The inner classes are not static, so every wrapper needs an enclosing
 * SettingsExportData instance, which is also what lets a template rebuild its calendar wrapper.
 */
package pelronor.bizcal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsExportData {

	public SettingsExportData() {
	}

	/**
	 * Only the name is set, so hasAccount stays false and sameCalendar compares this calendar by
	 * name alone.
	 */
	public ExportCalendar newCalendar(String name) {
		ExportCalendar x = new ExportCalendar();
		x.setName(name);
		return x;
	}

	/**
	 * Both account keys are set together, which is what hasAccount needs before sameCalendar also
	 * compares account and type.
	 */
	public ExportCalendar newCalendar(String name, String account, String accountType) {
		ExportCalendar x = new ExportCalendar();
		x.setName(name);
		x.setAccount(account, accountType);
		return x;
	}

	public ExportHistoryItem newHistoryItem(String id, String content, String timestamp,
			String count) {
		ExportHistoryItem x = new ExportHistoryItem();
		x.init(id, content, timestamp, count);
		return x;
	}

	/**
	 * All fields go into one map; the int arguments are stored boxed, and the calendar, when
	 * given, is stored as its own map rather than as the wrapper.
	 */
	public ExportTemplateItem newTemplateItem(String name, ExportCalendar calendar,
			String customColorKey,
			String eventTitle,
			String time,
			String location,
			String description,
			String rrule,
			String reminder,
			String guests,
			int customColor,
			int duration,
			int showAs,
			int privacy,
			String[] linkedContact) {
		ExportTemplateItem x = new ExportTemplateItem();
		x.init(name, calendar, customColorKey, eventTitle, time, location, description, rrule,
				reminder, guests, customColor, duration, showAs, privacy, linkedContact);
		return x;
	}

	/**
	 * A null list gives an empty list, never null; each map is adopted as it is rather than
	 * copied, so changes made through a wrapper show up in the caller's map.
	 */
	public List<ExportCalendar> getExportCalendarItems(List<Map> calendarList) {
		List<ExportCalendar> result = new ArrayList<>();
		if (calendarList != null) {
			for (Map item : calendarList) {
				ExportCalendar newItem = new ExportCalendar();
				newItem.setExportCalendar(item);
				result.add(newItem);
			}
		}
		return result;
	}

	public ExportCalendar getExportCalendar(Map map) {
		ExportCalendar newCal = new ExportCalendar();
		newCal.setExportCalendar(map);
		return newCal;
	}

	/**
	 * Keeps the nesting of the input, with one list of wrappers per inner list in the same order.
	 * For example, [[a, b], null] gives an array of length 2 holding a list of two items and an
	 * empty list, and a null input gives an array of length 0.
	 */
	public List<ExportHistoryItem>[] getHistoryItems(List<List<Map>> historyItems) {
		// Java cannot create arrays of a generic type, so a raw ArrayList array is allocated and
		// used as an array of typed lists.
		List<ExportHistoryItem>[] result = new ArrayList[historyItems != null ? historyItems.size() : 0];
		if (historyItems != null) {
			for (int i = 0; i < historyItems.size(); i++) {
				result[i] = new ArrayList<>();

				if (historyItems.get(i) != null) {
					for (Map map : historyItems.get(i)) {
						ExportHistoryItem newItem = new ExportHistoryItem();
						newItem.setExportHistoryItem(map);
						result[i].add(newItem);
					}
				}
			}
		}

		return result;
	}

	public List<ExportTemplateItem> getTemplateItems(List<Map> templateItems) {
		List<ExportTemplateItem> result = new ArrayList<>();
		if (templateItems != null) {
			for (Map map : templateItems) {
				ExportTemplateItem newItem = new ExportTemplateItem();
				newItem.setExportTemplate(map);
				result.add(newItem);
			}
		}
		return result;
	}

	public class ExportTemplateItem {

		/**
		 * These keys are what the backup holds; renaming one means backups written with the old
		 * key no longer yield that value.
		 */
		private Map template = new HashMap();

		public ExportTemplateItem() {
		}

		/**
		 * The showAs argument is stored under showMeAs, the key that getShowMeAs reads.
		 */
		private void init(String name, ExportCalendar calendar,
				String customColorKey, String eventTitle, String time,
				String location, String description, String rrule, String reminder,
				String guests, int customColor, int duration,
				int showAs, int privacy, String[] linkedContact) {
			template.put("name", name);
			template.put("customColor", customColor);
			template.put("customColorKey", customColorKey);
			template.put("eventTitle", eventTitle);
			template.put("time", time);
			template.put("location", location);
			template.put("description", description);
			template.put("rrule", rrule);
			template.put("reminder", reminder);
			template.put("guests", guests);
			template.put("duration", duration);
			template.put("showMeAs", showAs);
			template.put("privacy", privacy);
			template.put("linkedContact", linkedContact);

			// With no calendar the key is left out entirely, so getCalendar returns null instead
			// of wrapping a null map.
			if (calendar != null) {
				template.put("calendar", calendar.getExportCalendar());
			}
		}

		/**
		 * Builds a fresh wrapper on each call; it shares the stored map, so setters on it change
		 * the template too.
		 */
		public ExportCalendar getCalendar() {
			if (template.containsKey("calendar")) {
				return getExportCalendar((Map) template.get("calendar"));
			} else {
				return null;
			}
		}

		public String getDescription() {
			return template.containsKey("description") ? (String) template.get("description") : null;
		}

		public String getEventTitle() {
			return (String) template.get("eventTitle");
		}

		/**
		 * Returns the live template map, not a copy; a present, non-null calendar entry is passed
		 * through getCalendar and stored back as that wrapper's map.
		 */
		public Map getExportTemplate() {
			if (template.containsKey("calendar") && template.get("calendar") != null) {
				template.put("calendar", getCalendar().getExportCalendar());
			}
			return template;
		}

		public String[] getLinkedContact() {
			if (template.containsKey("linkedContact")) {
				String[] result = (String[]) template.get("linkedContact");
				return result != null ? result : null;
			} else {
				return null;
			}
		}

		public String getGuests() {
			return template.containsKey("guests") ? (String) template.get("guests") : null;
		}

		public String getLocation() {
			return template.containsKey("location") ? (String) template.get("location") : null;
		}

		public String getName() {
			return template.containsKey("name") ? (String) template.get("name") : null;
		}

		/**
		 * An absent key gives -1 here and in the other int getters below, so -1 marks a value that
		 * was never set.
		 */
		public int getPrivacy() {
			return template.containsKey("privacy") ? (int) template.get("privacy") : -1;
		}

		public String getReminder() {
			return template.containsKey("reminder") ? (String) template.get("reminder") : null;
		}

		public String getRrule() {
			return template.containsKey("rrule") ? (String) template.get("rrule") : null;
		}

		public int getShowMeAs() {
			return template.containsKey("showMeAs") ? (int) template.get("showMeAs") : -1;
		}

		/**
		 * The _old keys are written only by setOldValues; templates built by init lack them, so
		 * these four getters return -1 for such templates.
		 */
		public int getStartTime() {
			return template.containsKey("start_time_old") ? (int) template
					.get("start_time_old") : -1;
		}

		public int getEndTime() {
			return template.containsKey("end_time_old") ? (int) template.get("end_time_old") : -1;
		}

		public int getDurationDays() {
			return template.containsKey("duration_old") ? (int) template.get("duration_old") : -1;
		}

		public int getAllDay() {
			return template.containsKey("all_day_old") ? (int) template.get("all_day_old") : -1;
		}

		public boolean isDefault() {
			return template.containsKey("is_default") ? (boolean) template.get("is_default")
					: false;
		}

		public void setCalendar(ExportCalendar item) {
			template.put("calendar", item.getExportCalendar());
		}

		public void setDefault() {
			template.put("is_default", true);
		}

		/**
		 * The given map replaces everything set before and becomes the backing store, so later
		 * puts write into the caller's map.
		 */
		public void setExportTemplate(Map item) {
			template = item;
		}

		/**
		 * Stores the four values under the _old keys that getAllDay, getStartTime, getEndTime and
		 * getDurationDays read.
		 */
		public void setOldValues(int allDay, int startTime, int endTime, int durationDays) {
			template.put("all_day_old", allDay);
			template.put("start_time_old", startTime);
			template.put("end_time_old", endTime);
			template.put("duration_old", durationDays);
		}
	}

	/**
	 * Holds one history record whose four values are all strings, timestamp and count included.
	 */
	public class ExportHistoryItem {

		private Map<String, String> history = new HashMap<>();

		public ExportHistoryItem() {
		}

		private void init(String id, String content, String timestamp, String count) {
			history.put("id", id);
			history.put("content", content);
			history.put("timestamp", timestamp);
			history.put("count", count);
		}

		public String getId() {
			return history.get("id");
		}

		public String getContent() {
			return history.get("content");
		}

		public String getCount() {
			return history.get("count");
		}

		public Map getExportHistoryItem() {
			return history;
		}

		public String getTimestamp() {
			return history.get("timestamp");
		}

		public void setExportHistoryItem(Map<String, String> item) {
			history = item;
		}
	}

	/**
	 * The name is stored under calName; optional keys such as color, newName and ringtone are
	 * present only when set or read back from a backup, which the has... methods test.
	 */
	public class ExportCalendar {

		private Map calendar = new HashMap();
		public String id;

		public ExportCalendar() {
		}

		public boolean hasAccount() {
			return (calendar.containsKey("account") && calendar.containsKey("account_type"));
		}

		public boolean hasColor() {
			return calendar.containsKey("color");
		}

		public boolean hasNewName() {
			return calendar.containsKey("newName");
		}

		public boolean hasRingtone() {
			return calendar.containsKey("ringtone");
		}

		/**
		 * An absent key gives false, so a calendar is not a favourite until setFavourite(true) is
		 * called.
		 */
		public boolean isFavourite() {
			return calendar.containsKey("favourite") && (boolean) calendar.get("favourite");
		}

		public boolean isSelected() {
			return calendar.containsKey("selected") && (boolean) calendar.get("selected");
		}

		/**
		 * Account and type are compared only when both sides have them; otherwise the name alone
		 * decides. For example, "Work" with an account and "Work" without one match, while two
		 * "Work" calendars under different accounts do not. This calendar's name must be non-null.
		 */
		public boolean sameCalendar(ExportCalendar cal) {
			if (hasAccount() && cal.hasAccount()) {
				return (getName().equals(cal.getName()) && getAccount()
						.equals(cal.getAccount()) && getAccountType().equals(
						cal.getAccountType()));
			} else {
				return (getName().equals(cal.getName()));
			}
		}

		public String getAccount() {
			return (String) calendar.get("account");
		}

		public String getAccountType() {
			return (String) calendar.get("account_type");
		}

		/**
		 * Call only when hasColor is true, since the cast unboxes the stored value and fails when
		 * it is missing.
		 */
		public int getColor() {
			return (int) calendar.get("color");
		}

		public Map getExportCalendar() {
			return calendar;
		}

		public String getName() {
			return (String) calendar.get("calName");
		}

		public String getNewName() {
			return (String) calendar.get("newName");
		}

		public String getRingtone() {
			return (String) calendar.get("ringtone");
		}

		public void setAccount(String account, String accountType) {
			calendar.put("account", account);
			calendar.put("account_type", accountType);
		}

		public void setColor(int color) {
			calendar.put("color", color);
		}

		public void setExportCalendar(Map item) {
			calendar = item;
		}

		public void setFavourite(boolean z) {
			calendar.put("favourite", z);
		}

		public void setNewName(String name) {
			calendar.put("newName", name);
		}

		public void setSelected(boolean z) {
			calendar.put("selected", z);
		}

		public void setName(String name) {
			calendar.put("calName", name);
		}

		public void setRingtone(String ringtone) {
			calendar.put("ringtone", ringtone);
		}
	}
}

package pelronor.bizcal;

/**
 * One row of CalendarContract.Reminders: minutes before the start and the alert method.
 */
public class ReminderEntry {

	private int minutes;
	private int method;

	public ReminderEntry(int minutes, int method) {
		this.minutes = minutes;
		this.method = method;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getMethod() {
		return method;
	}
}

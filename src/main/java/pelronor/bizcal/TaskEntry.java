/*
 * Represents a task as a calendar entry so it can be listed with events. The constructor fills the
 * shared Entry fields and keeps task-only data: the source id, done flag, priority, parent list
 * and reminder lead in days. It starts with no location, always reports no repetition rule and is
 * never read-only. Its all-day state is the constructor flag, whatever day or time is asked about.
 */
package pelronor.bizcal;

public class TaskEntry extends Entry {

	private String originalTaskId;
	private boolean isDone;
	private int priority;
	private String parentListId;
	private int reminderDaysBefore;
	
	public TaskEntry(String originalTaskId, long formattedTaskid, String title,
			String description, long begin, long end, int color,
			boolean hasAlarm, String parentListId, boolean isDone, int priority, boolean allDay, int reminderDaysBefore) {
		this.originalTaskId = originalTaskId;
		// The numeric id is stored as text in the shared eventId field, while originalTaskId keeps
		// the source's own id string.
		eventId = String.valueOf(formattedTaskid);
		this.title = title;
		this.description = description;
		this.begin = begin;
		this.end = end;
		this.allDay = allDay;
		this.color = color;
		this.hasAlarm = hasAlarm;
		this.location = null;
		this.parentListId = parentListId;
		this.isDone = isDone;
		this.priority = priority;
		this.reminderDaysBefore = reminderDaysBefore;
	}

	@Override
	public boolean isAllDay(int julianDayDiff, int startDay, int endDay) {
		return allDay;
	}
	
	@Override
	public boolean isAllDay(long time){
		return allDay;
	}
	
	public String getOriginalTasksId() {
		return originalTaskId;
	}
	

	public boolean getIsDone() {
		return isDone;
	}
	
	public void setIsDone(boolean isDone) {
		this.isDone = isDone;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	public int getPriority() {
		return priority;
	}
	
	public int getReminderDaysBefore(){
		return reminderDaysBefore;
	}
	
	@Override
	public String getRrule() {
		return null;
	}
}

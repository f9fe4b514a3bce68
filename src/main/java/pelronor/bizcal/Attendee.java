package pelronor.bizcal;

import android.content.Context;

/**
 * One row of CalendarContract.Attendees. The status holds an ATTENDEE_STATUS_* value; it is the
 * only value that changes after loading.
 */
public class Attendee {

	private String attendeeId;
	private String name;
	private String email;
	private int status;

	public Attendee(Context context, String attendeeId, String name, String email, int status) {
		this.attendeeId = attendeeId;
		this.name = name;
		this.email = email;
		this.status = status;
	}

	public String getAttendeeID() {
		return attendeeId;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

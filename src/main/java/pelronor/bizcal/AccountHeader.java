package pelronor.bizcal;

/**
 * Header row above the calendars or task lists of one account. It is never selected. Type -1 is a
 * calendar account, otherwise one of the TasksAccount.TASK_LIST_TYPE_* values.
 */
public class AccountHeader extends TasksAccount {

	public AccountHeader(String name, int accountType, String id) {
		super(name, "", "", id, 0, false, accountType);
	}
}

/*
 * Holds one task list offered for display: the name, account, sync account, id, color and selected
 * flag it inherits, plus an integer list type that the constructor sets once and getTaskListType
 * returns.
 */
package pelronor.bizcal;

public class TasksAccount extends DisplayList {
	/**
	 * The three list types are plain int codes; the constructor stores whatever value it is given
	 * without checking it against them.
	 */
	public static final int TASK_LIST_TYPE_LOCAL = 0;
	public static final int TASK_LIST_TYPE_GOOGLE = 1;
	public static final int TASK_LIST_TYPE_TOODLEDO = 2;

	private int task_list_type;

	public TasksAccount(String name, String account_name, String sync_account, String id, int color, boolean selected,
						int task_list_type) {
		this.name = name;
		this.account_name = account_name;
		this.sync_account = sync_account;
		this.id = id;
		this.color = color;
		this.selected = selected;
		this.task_list_type = task_list_type;
	}

	public int getTaskListType() {
		return this.task_list_type;
	}
 
}

/*
 * Describes a task list for display by filling the inherited DisplayList fields from its
 * constructor, and also keeps a list type value privately.
 */
package pelronor.bizcal;

public class TaskListClass extends DisplayList {
	
	private int task_list_type;
	
	public TaskListClass(String name, String account_name, String sync_account, String id, int color, boolean selected, int task_list_type){
		this.name = name;
		this.account_name = account_name;
		this.sync_account = sync_account;
		this.id = id;
		this.color = color;
		this.selected = selected;
		this.task_list_type = task_list_type;
	}
}

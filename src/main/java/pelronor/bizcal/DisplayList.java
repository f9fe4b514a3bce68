package pelronor.bizcal;

/**
 * One row of the calendar and task list pickers and of the favourite bar: a calendar, a task
 * list or an account header. Subclasses fill the fields in their constructors.
 */
public abstract class DisplayList {

	protected String name;
	protected String account_name;
	protected String sync_account;
	protected String id;
	protected int color;
	protected boolean selected;
	protected boolean favorite;

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountName() {
		return account_name;
	}

	public String getSyncAccount() {
		return sync_account;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}

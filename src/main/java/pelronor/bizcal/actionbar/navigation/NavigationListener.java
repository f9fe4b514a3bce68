package pelronor.bizcal.actionbar.navigation;

/**
 * The listener for the actionbar navigation
 *
 */
public interface NavigationListener {

	/**
	 * Triggers the switch between the main activities 
	 * @param position the position of the selected item in the actionbar
	 * @return true if the action was performed or no default action is needed. False if the default action is needed
	 */
	boolean navigate(int position);
}

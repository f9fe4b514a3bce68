/*
 * Callbacks an action button owner answers: handle a selected option id and supply its starting
 * icon.
 */
package pelronor.bizcal.actionbar;

public interface ActionButtonListener {

	boolean onMenuOptionSelected(int id);

	int getInitialIconForActionButton(int id);

}

/*
 * Callback a reminder row uses to ask its owner to drop it.
 */
package pelronor.bizcal.Reminder.Edit;

public interface OnReminderEditRemoveListener
{
    public void remove(int id);
}

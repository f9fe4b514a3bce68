/*
 * Pairs a display label with a reminder offset in minutes; both are fixed at construction.
 */
package pelronor.bizcal.Reminder.Edit;

public class ReminderEditItem
{
    private String string;
    private int minutes;

    public ReminderEditItem(String string, int minutes)
    {
        this.string = string;
        this.minutes = minutes;
    }

    public String getString()
    {
        return string;
    }

    public int getInt()
    {
        return minutes;
    }
}

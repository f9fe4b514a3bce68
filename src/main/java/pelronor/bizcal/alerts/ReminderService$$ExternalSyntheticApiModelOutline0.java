/*
 * Declares an empty abstract class in the alerts package, with no members.
 */
package pelronor.bizcal.alerts;

public abstract class ReminderService$$ExternalSyntheticApiModelOutline0 {
}

/*
 * Declares an empty abstract class that holds no members at all.
 */
package pelronor.bizcal.util;

public abstract /* synthetic */ class NotificationChannelUtil$$ExternalSyntheticApiModelOutline1 {
}

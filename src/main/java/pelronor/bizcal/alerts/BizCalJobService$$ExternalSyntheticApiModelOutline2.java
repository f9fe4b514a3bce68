/*
 * Declares an empty abstract class in this package that has no members.
 */
package pelronor.bizcal.alerts;

public abstract /* synthetic */ class BizCalJobService$$ExternalSyntheticApiModelOutline2 {
}

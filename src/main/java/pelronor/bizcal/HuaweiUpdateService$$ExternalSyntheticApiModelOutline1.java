/*
 * Declares an empty abstract class with no fields or methods.
 */
package pelronor.bizcal;

public abstract class HuaweiUpdateService$$ExternalSyntheticApiModelOutline1 {
}

/*
 * Declares an abstract class in this package that has no members at all.
 */
package pelronor.bizcal;

public abstract class AppointmentViewActivity$$ExternalSyntheticApiModelOutline0 {

}

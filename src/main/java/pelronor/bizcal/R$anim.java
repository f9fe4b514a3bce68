/*
 * Maps animation resource names to the int IDs that calls such as AnimationUtils.loadAnimation or
 * Activity.overridePendingTransition take; every value here starts with 0x7f01, a prefix no
 * sibling resource class uses, so an ID from this class never equals one from another.
 */
package pelronor.bizcal;

/**
 * Animation resources
 */
public abstract class R$anim {
    /**
     * The fields are static but not final, so they are not constant expressions: javac does not
     * inline them, and they cannot label a switch case.
     */
    public static int left_to_right_in=0x7f010004;
    public static int left_to_right_out=0x7f010005;
    public static int right_to_left_in=0x7f010008;
    public static int right_to_left_out=0x7f010009;
    public static int slide_down_in=0x7f01000c;
    public static int slide_down_in_fast=0x7f01000d;
    public static int slide_down_out=0x7f01000e;
    public static int slide_down_out_fast=0x7f01000f;
    public static int slide_up_in=0x7f010010;
    public static int slide_up_in_fast=0x7f010011;
    public static int slide_up_out=0x7f010012;
    public static int slide_up_out_fast=0x7f010013;
}

/*
 * Holds one attribute-ID array and entries, its index 0 into that array.
 */
package pelronor.bizcal;

public abstract class R$styleable {
    public static int SeekBarDialogPreference_entries = 0;
    public static int[] SeekBarDialogPreference = {2130968620};
}

/*
 * Holds IDs for Resources.getQuantityString, whose quantity argument picks the plural form by the
 * locale's rules.
 */
package pelronor.bizcal;

public abstract class R$plurals {
    public static int birthday_acc_entry_count=0x7f0e0000;
    public static int time_span_future=0x7f0e0001;
    public static int time_span_past=0x7f0e0002;
}

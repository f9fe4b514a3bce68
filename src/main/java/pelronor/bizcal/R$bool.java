/*
 * Holds the ID of one boolean resource, read with Resources.getBoolean.
 */
package pelronor.bizcal;

public abstract class R$bool {
    public static int isProVersion=0x7f050002;
}

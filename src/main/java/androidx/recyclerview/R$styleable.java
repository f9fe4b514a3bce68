/*
 * Holds the attribute IDs of one styleable as an array, plus static indexes that pick entries from
 * it.
 */
package androidx.recyclerview;

public abstract class R$styleable
{
	public static int[] RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625, 2130968691, 2130968705, 2130968709, 2130968710 };
	/**
	 * Never assigned, so this index is 0, the first array entry.
	 */
	public static int RecyclerView_android_orientation;
	/**
	 * Index 9 selects the tenth entry; spanCount and stackFromEnd pick the eleventh and twelfth.
	 */
	public static int RecyclerView_reverseLayout = 9;
	public static int RecyclerView_spanCount = 10;
	public static int RecyclerView_stackFromEnd = 11;
}

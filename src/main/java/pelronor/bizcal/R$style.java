/*
 * Maps style and theme names to int resource IDs for Android theme and dialog calls; its values,
 * from 2131755009 up, lie above every ID in the string table.
 */
package pelronor.bizcal;

public abstract class R$style {
    public static int Animation_DropDownDown = 2131755009;
    public static int Animation_DropDownUp = 2131755010;
    /**
     * Dark_Dialog and Dark_Holo are adjacent (2131755027, 2131755028) only through name order.
     */
    public static int Dark_Dialog = 2131755027;
    public static int Dark_Holo = 2131755028;
    public static int OldSchool_Dialog = 2131755065;
    public static int OldSchool_Light = 2131755066;
    public static int ProgressDialogTheme = 2131755076;
    public static int Theme_Holo_Dialog_Dark = 2131755094;
    public static int Theme_Holo_Dialog_Light = 2131755095;
    public static int Theme_Holo_Transparent_Dark = 2131755098;
    public static int Theme_Holo_Transparent_Dark_CustomActionBar = 2131755099;
    public static int Theme_Holo_Transparent_Light = 2131755100;
    public static int Theme_Holo_Transparent_Light_CustomActionBar = 2131755101;
}

/*
 * Holds two static integer IDs for dimension resources; the class has no behaviour beyond these
 * fields.
 */
package androidx.browser;

public abstract class R$dimen
{
	public static int browser_actions_context_menu_max_width = 2131165192;
	public static int browser_actions_context_menu_min_padding = 2131165193;
	
	public R$dimen()
	{
	}
}

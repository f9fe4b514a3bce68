package pelronor.bizcal.themes.selection;

/**
 * Holder for the resource ids (drawables and colors) used to draw the preview of a theme.
 */
public class ThemePreview {

	/**
	 * All fields are resource ids, not resolved values. divider and the two number colors are
	 * color ids passed to getColor; the others are used as drawable or background resources.
	 */
	public int actionbarBackground;
	public int background;
	public int foreground;
	public int divider;
	public int numberColor;
	public int numberColorPrevious;
	public int button1;
	public int button2;

	public ThemePreview(int actionbarBackground, int background,
			int foreground, int button1, int button2, int divider, int numberColor, int numberColorPrevious) {
		this.actionbarBackground = actionbarBackground;
		this.background = background;
		this.foreground = foreground;
		
		this.button1 = button1;
		this.button2 = button2;
		this.divider = divider;
		this.numberColor = numberColor;
		this.numberColorPrevious = numberColorPrevious;
	}
	
}

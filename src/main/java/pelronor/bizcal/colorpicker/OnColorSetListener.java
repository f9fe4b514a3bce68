package pelronor.bizcal.colorpicker;

/**
 * Told by ColorPickerDialog when the user confirms: color is the RGB colour, transparency its
 * alpha (0..255).
 */
public interface OnColorSetListener {
    public abstract void onColorSet(int color, int transparency);
}

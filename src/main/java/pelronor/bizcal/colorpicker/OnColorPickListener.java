package pelronor.bizcal.colorpicker;

/**
 * Told by ColorPicker when the user picks a colour; hsv is the picked hue, saturation and value.
 */
public interface OnColorPickListener {
    public abstract void onColorPickEvent(float[] hsv);
}

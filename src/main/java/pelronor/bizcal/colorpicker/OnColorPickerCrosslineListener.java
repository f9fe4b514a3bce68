package pelronor.bizcal.colorpicker;

/**
 * Told by ColorPicker when its crossline switches between black and white, that is when the
 * colour that reads best on the picked colour changes.
 */
public interface OnColorPickerCrosslineListener {
    public abstract void onCrosslineColorChangeEvent(int newColor);
}

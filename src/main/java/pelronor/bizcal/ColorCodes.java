package pelronor.bizcal;

/**
 * Marks the classes that hold and convert the app's colour values (Settings, ColorReplacer).
 */
public interface ColorCodes {
}

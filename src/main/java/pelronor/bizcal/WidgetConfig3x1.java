/*
 * Sets 1 and 3 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig3x1 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(1, 3); // 3x1 widget
		super.onCreate(savedInstanceState);
	}
}

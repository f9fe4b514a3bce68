/*
 * Sets 1 and 4 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig4x1 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(1, 4); // 4x1 widget
		super.onCreate(savedInstanceState);
	}
}

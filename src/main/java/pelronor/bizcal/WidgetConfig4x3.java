/*
 * Sets 3 and 4 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig4x3 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(3, 4); // 4x3 widget
		super.onCreate(savedInstanceState);
	}
}

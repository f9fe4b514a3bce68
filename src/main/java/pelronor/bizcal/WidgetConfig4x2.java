/*
 * Sets 2 and 4 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig4x2 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(2, 4); // 4x2 widget
		super.onCreate(savedInstanceState);
	}
}

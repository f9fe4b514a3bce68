/*
 * Sets 4 and 4 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig4x4 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(4, 4); // 4x4 widget
		super.onCreate(savedInstanceState);
	}
}

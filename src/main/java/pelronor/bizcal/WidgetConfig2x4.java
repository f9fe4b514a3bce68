/*
 * Sets 4 and 2 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig2x4 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(4, 2); // 2x4 widget
		super.onCreate(savedInstanceState);
	}
}

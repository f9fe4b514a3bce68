/*
 * Sets 3 and 2 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig2x3 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(3, 2); // 2x3 widget
		super.onCreate(savedInstanceState);
	}
}

/*
 * Sets 2 and 2 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig2x2 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(2, 2); // 2x2 widget
		super.onCreate(savedInstanceState);
	}
}

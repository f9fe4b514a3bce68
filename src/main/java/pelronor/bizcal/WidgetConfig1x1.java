/*
 * Sets 1 and 2 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig1x1 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(1, 1); // 1x1 widget
		super.onCreate(savedInstanceState);
	}
}

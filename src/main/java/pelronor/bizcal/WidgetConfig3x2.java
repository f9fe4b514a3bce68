/*
 * Sets 2 and 3 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig3x2 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(2, 3); // 3x2 widget
		super.onCreate(savedInstanceState);
	}
}

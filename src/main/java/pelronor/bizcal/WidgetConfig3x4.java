/*
 * Sets 4 and 3 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig3x4 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(4, 3); // 3x4 widget
		super.onCreate(savedInstanceState);
	}
}

/*
 * Sets 3 and 3 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig3x3 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(3, 3); // 3x3 widget
		super.onCreate(savedInstanceState);
	}
}

/*
 * Sets 5 and 5 as widget info, then runs the inherited configuration onCreate.
 */
package pelronor.bizcal;

import android.os.Bundle;

public class WidgetConfig5x5 extends WidgetConfigurationActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.setWidgetInfo(5, 5); // 5x5 widget
		super.onCreate(savedInstanceState);
	}
}

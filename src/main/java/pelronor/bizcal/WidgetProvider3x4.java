package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;

public class WidgetProvider3x4 extends WidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before super, which needs it for the refresh-all actions.
		receiveClass = WidgetProvider3x4.class;
		super.onReceive(context, intent);
	}
}

package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;

public class WidgetProvider2x2 extends WidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before super, which needs it for the refresh-all actions.
		receiveClass = WidgetProvider2x2.class;
		super.onReceive(context, intent);
	}
}

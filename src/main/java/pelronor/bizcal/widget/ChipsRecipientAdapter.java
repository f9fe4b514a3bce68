/*
 * A checkbox adapter for recipient chips, passing fixed arguments to its base class.
 */
package pelronor.bizcal.widget;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;

public class ChipsRecipientAdapter extends BaseRecipientAdapter {
	
	public ChipsRecipientAdapter(Context context) {
		super(context, 10, 0);
	}
}

/*
 * Converts a pixel count to density-independent pixels by dividing by the display density and
 * truncating to int; for example 300 px at density 2.0 gives 150.
 */
package com.android.ex.chips;

import android.content.Context;
import android.util.TypedValue;

public abstract class DensityConverter
{
	public static int toDp(Context context, int px)
	{
		int unit = TypedValue.COMPLEX_UNIT_PX;
		return (int)(convert(context, px, unit) / context.getResources().getDisplayMetrics().density);
	}

	private static int convert(Context context, int px, int unit)
	{
		// Negative input is rejected before any conversion.
		if (px < 0)
			throw new IllegalArgumentException("px should not be less than zero");
		// With the pixel unit applyDimension returns the value unchanged, so this step mainly
		// applies the sign check and the int cast.
		float value = TypedValue.applyDimension(unit, px, context.getResources().getDisplayMetrics());
		return (int)value;
	}
}

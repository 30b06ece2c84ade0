/*
 * Scales dp by the display density factor. Example: 16 dp at density 2.0 gives 32 px.
 */
package com.melrato.keybutler.util.ui;

import android.content.Context;

public class Dimension {

	/** Density-independent pixels to screen pixels (negative values allowed). */
	public static float convertDpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}

/*
 * TextView that loads the Arial Rounded font from assets in all three constructors. It keeps the
 * platform default typeface in the layout editor preview.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	public MyTextView(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyTextView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// Skipped in the layout editor preview.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

/*
 * EditText that applies the bundled Arial Rounded typeface in every constructor, so fields built
 * in code and fields inflated from XML share one font.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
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

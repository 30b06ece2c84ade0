/*
 * EditText whose constructors each load fonts/estre.ttf from assets and set it as the typeface.
 * The asset load is skipped during layout editor preview.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditTextMB extends EditText {
	public MyEditTextMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyEditTextMB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyEditTextMB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// In the layout editor preview the default font is kept.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/estre.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

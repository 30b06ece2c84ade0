/*
 * CheckBox that applies the bundled Arial Rounded typeface in each constructor, so code-built and
 * XML-inflated checkboxes look the same.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox {
	public MyCheckBox(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyCheckBox (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// In the layout editor preview the asset load is skipped and the default typeface stays.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

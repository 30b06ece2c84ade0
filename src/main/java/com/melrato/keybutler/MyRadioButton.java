/*
 * RadioButton that applies the bundled Arial Rounded typeface from each of its three constructors.
 * This holds whether it is built in code or inflated from XML.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton {
	public MyRadioButton(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyRadioButton (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyRadioButton (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// The layout editor preview skips the asset load and keeps the default font.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

/*
 * RadioButton that sets fonts/estre.ttf as its typeface in every constructor. The asset load is
 * skipped when the view is drawn in the layout editor preview.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButtonMB extends RadioButton {
	public MyRadioButtonMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyRadioButtonMB (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyRadioButtonMB (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// A null typeface leaves the existing font unchanged.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),	"fonts/estre.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

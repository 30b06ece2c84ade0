/*
 * TextView whose constructors each apply fonts/estre.ttf from the app assets, except in the layout
 * editor preview, where the default typeface is used.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewMB extends TextView {
	public MyTextViewMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyTextViewMB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyTextViewMB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/estre.ttf");
			// A null typeface leaves the view's current font in place.
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

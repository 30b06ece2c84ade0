/*
 * Button whose three constructors all load fonts/estre.ttf from the app assets and apply it,
 * except when the view is shown in the layout editor preview.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButtonMB extends Button {
	public MyButtonMB(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyButtonMB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyButtonMB (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),	"fonts/estre.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

/*
 * Button that swaps its typeface to the bundled Arial Rounded asset from every constructor. This
 * covers both code and XML inflation.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
	public MyButton(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		// The asset load is skipped in the layout editor preview, so the button shows the default
		// font there.
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

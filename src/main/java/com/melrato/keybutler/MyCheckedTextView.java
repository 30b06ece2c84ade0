/*
 * CheckedTextView that loads the Arial Rounded font from assets in each of its three constructors.
 * In the layout editor preview it keeps the platform default typeface.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class MyCheckedTextView extends CheckedTextView {
	public MyCheckedTextView(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MyCheckedTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	/**
	 * A null typeface leaves the current font in place rather than clearing it.
	 */
	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

}

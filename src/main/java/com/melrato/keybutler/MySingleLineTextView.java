/*
 * TextView with the Arial Rounded asset font that shrinks its text size whenever the text would
 * not fit its width on one line. Resizing happens only during measurement, and only when the
 * parent gives an exact width.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MySingleLineTextView extends TextView {
	public MySingleLineTextView(Context context) {
		super(context);
		setupMyFont(context);
	}

	public MySingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMyFont(context);
	}

	public MySingleLineTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setupMyFont(context);
	}

	private void setupMyFont(Context context) {
		if (!isInEditMode()) {
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),
					"fonts/Arial Rounded MT Bold.ttf");
			if (myFont != null) {
				setTypeface(myFont);
			}
		}
	}

	/**
	 * The size check runs only for MeasureSpec.EXACTLY. With AT_MOST or UNSPECIFIED the view may
	 * simply grow to fit the text.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		/* get measure specs */
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int drawWidth = parentWidth - getPaddingLeft() - getPaddingRight();
			refineTextSize(drawWidth);
		}
	}

	// shrink the text so it fits on one line within the given width
	private void refineTextSize(float drawWidth) {
		Paint p = getPaint();
		float textWidth = p.measureText(getText().toString());
		if (textWidth > drawWidth) {
			// The size is scaled by the ratio of available width to text width. For example, 30px
			// text measuring 400px in a 300px area becomes 30 × 300 / 400 = 22.5px. The size only
			// ever shrinks and never grows back when the text gets shorter.
			float newTextSize = (p.getTextSize() * drawWidth / textWidth);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}
	}

}

// Host stand-in for android-viewbadger's BadgeView (an outside library that is not served here).
// It is a stand-in, not app code: a small working replacement written from the app's calls. The badge is a
// TextView placed over the top-right corner of its target; the target is wrapped in a FrameLayout that takes
// its place (same index, same layout params) in the target's parent.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int padH = (int) (5 * density), padV = (int) (1 * density);
		setPadding(padH, padV, padH, padV);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(12);
		setGravity(Gravity.CENTER);
		setBadgeBackgroundColor(DEFAULT_BADGE_COLOR);
		setVisibility(View.GONE);
		if (target != null)
			applyTo(target);
	}

	/**
	 * Unlike the library, this places the badge flush in the corner with no margin, and gives a
	 * target inside a TabWidget no special handling.
	 */
	private void applyTo(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, lp);
		container.addView(target);
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		parent.invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		shape.setColor(color);
		setBackground(shape);
	}
}

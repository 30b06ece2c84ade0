/*
 * Wraps a Dialog whose views are looked up once in the constructor and kept in fields; every
 * setter writes to those views directly. showImage hides an icon for a zero id or when it is asked
 * to. setPositiveButton always dismisses after calling its listener. The negative variants either
 * only dismiss or hand the click to a caller's listener, which must dismiss itself. CallThread
 * plays GlobalVar.Sound off the UI thread, once or twice.
 */
package com.melrato.keybutler;

import nfc.api.GlobalVar;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's message box: a caption (left icon, title, granted icon), a message (icon, text,
 * spinner) and up to two buttons. The content view is built here, so every setter works both
 * before and after show(). A touch outside closes it, since many messages have no button.
 */
public class CustomDialog extends Dialog {

	/**
	 * Called from the positive button; this class always passes false.
	 */
	public static interface onPositiveClickListener {
		void onClick(boolean noAskAgain);
	}

	/**
	 * Each view is bound to the single layout inflated in the constructor, so findViewById is
	 * never called again.
	 */
	private ImageView mIcon;
	private TextView mTitle;
	private ImageView mGrantedIcon;
	private ImageView mMessageIcon;
	private TextView mMessage;
	private ProgressBar mProgressBar;
	private Button mPositive;
	private Button mNegative;

	public CustomDialog(Context context) {
		super(context, R.style.custom_dialog);
		setContentView(R.layout.custom_dialog);
		// With no button shown, touching outside is the only way the user can close the dialog.
		setCanceledOnTouchOutside(true);
		mIcon = (ImageView) findViewById(R.id.dialog_icon);
		mTitle = (TextView) findViewById(R.id.dialog_title);
		mGrantedIcon = (ImageView) findViewById(R.id.dialog_granted_icon);
		mMessageIcon = (ImageView) findViewById(R.id.dialog_message_icon);
		mMessage = (TextView) findViewById(R.id.dialog_message);
		mProgressBar = (ProgressBar) findViewById(R.id.dialog_progress);
		mPositive = (Button) findViewById(R.id.dialog_positive);
		mNegative = (Button) findViewById(R.id.dialog_negative);
	}

	public void setTitleText(int resId) {
		mTitle.setText(resId);
	}

	public void setTitleText(String text) {
		mTitle.setText(text);
	}

	public void setMessageText(int resId) {
		mMessage.setText(resId);
	}

	public void setMessageText(String text) {
		mMessage.setText(text);
	}

	public void setMessageICon(int resId) {
		// A zero id hides the message icon, as for the other icons.
		showImage(mMessageIcon, resId, true);
	}

	/** The left caption icon; 0 (a drawable name that was not found) hides it. */
	public void setICon(int resId) {
		showImage(mIcon, resId, true);
	}

	public void setGrantedICon(int resId, boolean visible) {
		// The icon is hidden when visible is false or resId is 0, and shown with that image
		// otherwise.
		showImage(mGrantedIcon, resId, visible);
	}

	/** Leaves the whole caption width to a long title. */
	public void DisableLeftICon() {
		// GONE rather than INVISIBLE frees the space. A later setICon with a nonzero id shows the
		// icon again.
		mIcon.setVisibility(View.GONE);
	}

	public void setProgressBar(boolean visible) {
		mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The positive button calls the listener (no "ask again" box here, so false) and closes the dialog. */
	public void setPositiveButton(int textId, final onPositiveClickListener listener) {
		mPositive.setText(textId);
		mPositive.setVisibility(View.VISIBLE);
		mPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then only closes the dialog.
				if (listener != null)
					listener.onClick(false);
				// Dismissing after the listener runs means the listener still sees the dialog
				// showing.
				dismiss();
			}
		});
	}

	/** As above, plus a second button (negativeTextId) that only closes the dialog when showNegative. */
	public void setPositiveButton(int textId, onPositiveClickListener listener, boolean showNegative, int negativeTextId) {
		setPositiveButton(textId, listener);
		setNegativeButton(negativeTextId, showNegative);
	}

	public void setNegativeButton(int textId) {
		setNegativeButton(textId, true);
	}

	/** A button that only closes the dialog; hidden when visible is false. */
	public void setNegativeButton(int textId, boolean visible) {
		if (!visible) {
			// A hidden button keeps any earlier listener, but it cannot be clicked.
			mNegative.setVisibility(View.GONE);
			return;
		}
		setNegativeButton(textId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/** The listener decides itself whether the dialog closes. */
	public void setNegativeButton(int textId, View.OnClickListener listener) {
		mNegative.setText(textId);
		mNegative.setVisibility(View.VISIBLE);
		// Replaces any listener set earlier, including the one that only dismisses.
		mNegative.setOnClickListener(listener);
	}

	/** Plays the message sound on a helper thread before the dialog shows; a low battery beeps twice. */
	public void CallThread(final boolean lowBattery) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GlobalVar.Sound();
				// The pause is 200 ms between the two sounds; an interrupt during it skips the
				// second sound.
				if (lowBattery) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
					GlobalVar.Sound();
				}
			}
		}).start();
	}

	private static void showImage(ImageView view, int resId, boolean visible) {
		if (resId == 0 || !visible) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setImageResource(resId);
		view.setVisibility(View.VISIBLE);
	}
}

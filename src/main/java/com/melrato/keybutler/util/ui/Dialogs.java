/*
 * Every dialog is created, shown and then filled, so the setters run on a showing CustomDialog.
 * The retry, ghost and modify dialogs share showTwoButtonDialog for title, message and cancel,
 * then add a positive button and a warning icon. The info dialogs use showOneButtonDialog, which
 * puts its only button in the negative slot. dismissThen wraps those button listeners so the
 * dialog closes before the caller's listener runs.
 */
package com.melrato.keybutler.util.ui;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * The shared dialogs of the OTA screens, all built on CustomDialog and returned already shown.
 * A null View.OnClickListener makes its button just close the dialog.
 */
public class Dialogs {

	/** Spinner while talking to the server; cancel (button or back key) calls onCancel. */
	public static Dialog showConnectingDialog(Activity activity, final View.OnClickListener onCancel) {
		final CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setTitleText(R.string.connecting);
		dialog.setMessageText(R.string.please_wait);
		dialog.setProgressBar(true);
		// Touching outside no longer cancels. The back key still does, and that goes through the
		// OnCancelListener below.
		dialog.setCanceledOnTouchOutside(false);
		// The cancel button dismisses rather than cancels, so onCancel runs once through
		// dismissThen with the button's view, not through the OnCancelListener.
		dialog.setNegativeButton(R.string.cancel, dismissThen(dialog, onCancel));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// On the back-key path, onCancel receives a null view.
				if (onCancel != null)
					onCancel.onClick(null);
			}
		});
		return dialog;
	}

	/**
	 * The four retry dialogs differ only in text. Retry goes to onRetry as set by
	 * setPositiveButton, without the dismissThen wrapper, while cancel closes the dialog and then
	 * calls onCancel.
	 */
	public static Dialog showConnectionFailedDialog(Activity activity, CustomDialog.onPositiveClickListener onRetry, View.OnClickListener onCancel) {
		return showRetryDialog(activity, R.string.connection_failed, R.string.check_network_availability, onRetry, onCancel);
	}

	public static Dialog showServerCrashedDialog(Activity activity, CustomDialog.onPositiveClickListener onRetry, View.OnClickListener onCancel) {
		return showRetryDialog(activity, R.string.dialogs_server_crashed_title, R.string.dialogs_server_crashed_message, onRetry, onCancel);
	}

	public static Dialog showWritingFailedDialog(Activity activity, CustomDialog.onPositiveClickListener onRetry, View.OnClickListener onCancel) {
		return showRetryDialog(activity, R.string.dialogs_writing_failed_title, R.string.dialogs_writing_failed_message, onRetry, onCancel);
	}

	public static Dialog showFIDConflictDialog(Activity activity, CustomDialog.onPositiveClickListener onRetry, View.OnClickListener onCancel) {
		return showRetryDialog(activity, R.string.dialogs_fid_conflict_title, R.string.dialogs_fid_conflict_message, onRetry, onCancel);
	}

	/** Asks before validating an e-mail that another phone uses: yes goes on, cancel stops. */
	public static Dialog showBecomingGhostDialog(Activity activity, CustomDialog.onPositiveClickListener onConfirm, View.OnClickListener onCancel) {
		// onCancel runs after the dialog closes. onConfirm is handed to CustomDialog unwrapped.
		CustomDialog dialog = showTwoButtonDialog(activity, R.string.dialogs_becoming_ghost_title, R.string.dialogs_becoming_ghost_message, onCancel);
		dialog.setPositiveButton(R.string.yes, onConfirm);
		dialog.setMessageICon(R.drawable.message_warning);
		return dialog;
	}

	public static Dialog showGhostExplanationDialog(Activity activity, View.OnClickListener onConfirm) {
		return showOneButtonDialog(activity, activity.getString(R.string.dialogs_ghost_explanation_title),
				activity.getString(R.string.dialogs_ghost_explanation_message), onConfirm);
	}

	/** One confirm button that closes the dialog and then calls onConfirm. */
	public static Dialog showConfirmDialog(Activity activity, String title, String message, View.OnClickListener onConfirm) {
		return showOneButtonDialog(activity, title, message, onConfirm);
	}

	public static Dialog showAbortActionDialog(Activity activity, View.OnClickListener onConfirm) {
		return showOneButtonDialog(activity, activity.getString(R.string.dialogs_abort_action_title),
				activity.getString(R.string.dialogs_abort_action_message), onConfirm);
	}

	/** Unsaved edits would be lost: yes calls the listener, cancel keeps the edits. */
	public static Dialog showModifyWarningDialog(Activity activity, CustomDialog.onPositiveClickListener onYes) {
		// Cancel has no listener here, so it only closes the dialog.
		CustomDialog dialog = showTwoButtonDialog(activity, R.string.remind, R.string.dialogs_modify_warning_message, null);
		dialog.setPositiveButton(R.string.yes, onYes);
		dialog.setMessageICon(R.drawable.message_warning);
		return dialog;
	}

	private static Dialog showRetryDialog(Activity activity, int titleId, int messageId,
			CustomDialog.onPositiveClickListener onRetry, View.OnClickListener onCancel) {
		CustomDialog dialog = showTwoButtonDialog(activity, titleId, messageId, onCancel);
		dialog.setPositiveButton(R.string.dialogs_retry, onRetry);
		dialog.setMessageICon(R.drawable.message_warning);
		return dialog;
	}

	private static CustomDialog showTwoButtonDialog(Activity activity, int titleId, int messageId, View.OnClickListener onCancel) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setTitleText(titleId);
		dialog.setMessageText(messageId);
		dialog.setNegativeButton(R.string.cancel, dismissThen(dialog, onCancel));
		return dialog;
	}

	private static Dialog showOneButtonDialog(Activity activity, String title, String message, View.OnClickListener onConfirm) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setTitleText(title);
		dialog.setMessageText(message);
		// The single button sits in the negative slot with the confirm label, which gives it the
		// dismissThen wrapper.
		dialog.setNegativeButton(R.string.confirm, dismissThen(dialog, onConfirm));
		return dialog;
	}

	/**
	 * Dismissal comes before the listener, so a listener that opens another dialog does so after
	 * this one is gone. With a null listener, only the dismissal happens.
	 */
	private static View.OnClickListener dismissThen(final Dialog dialog, final View.OnClickListener listener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		};
	}
}

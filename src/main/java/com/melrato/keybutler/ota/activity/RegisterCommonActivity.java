/*
 * Base screen for registration that holds the shared task, dialog, stored-info and toast state,
 * plus a background check of whether this device is already registered. A subclass must call
 * initParams before anything reads mInfos, and must implement onConfirm, which the retry dialogs
 * also rerun, and onNoExistence. When CheckExistenceTask finishes, SUCCESS shows an "already
 * registered" dialog that leads to RegisterCompleteActivity, REQUEST_DATA_INVALID hands off to
 * onNoExistence, and any other result goes to showErrorDialog. mDialog tracks one dialog at a
 * time.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.api.RegisterApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

public abstract class RegisterCommonActivity extends Activity {
	/**
	 * The running background task; onCancel cancels it with interruption allowed.
	 */
	AsyncTask<Void, Long, Result> mTask;
	/**
	 * The latest dialog shown; each show method overwrites it, so dismissDialog closes only that
	 * one.
	 */
	Dialog mDialog;
	Infos mInfos;
	Toast mToast;

	OnClickListener onConfirmClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onConfirm();
		}
	};
	/**
	 * Retry reruns the subclass's whole confirm flow; noAskAgain is ignored.
	 */
	CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick(boolean noAskAgain) {
			onConfirm();
		}
	};
	OnClickListener onCancel = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mTask != null) {
				mTask.cancel(true);
			}
		}
	};
	private OnClickListener onAlreadyRegisteredConfirm = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog();
			goToRegisterCompleteActivity();
		}
	};

	void initParams() {
		mInfos = Infos.singleton(this);
	}

	void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	void showProgressDialog() {
		mDialog = Dialogs.showConnectingDialog(this, onCancel);
	}

	/**
	 * Only the three failures that have a retry dialog are accepted; any other Result throws
	 * IllegalArgumentException.
	 */
	void showErrorDialog(Result result) {
		dismissDialog();

		if (result == Result.CONNECTION_FAILED) {
			mDialog = Dialogs.showConnectionFailedDialog(this, onRetry, null);
		} else if (result == Result.SERVER_CRASHED) {
			mDialog = Dialogs.showServerCrashedDialog(this, onRetry, null);
		} else if (result == Result.WRITING_FAILED) {
			mDialog = Dialogs.showWritingFailedDialog(this, onRetry, null);
		} else {
			throw new IllegalArgumentException();
		}
	}

	void showAlreadyRegisteredDialog(String email) {
		dismissDialog();

		// The address is appended straight after the localized text, with no separator added.
		String message = getString(R.string.already_registered_message) + email;

		final CustomDialog dialog = new CustomDialog(this);
		dialog.show();
		dialog.setTitleText(R.string.already_registered_title);
		dialog.setMessageText(message);
		// This same dialog is mDialog, so the click dismisses it, opens RegisterCompleteActivity
		// and finishes this screen.
		dialog.setNegativeButton(R.string.confirm, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlreadyRegisteredConfirm.onClick(v);
				dialog.dismiss();
			}
		});

		mDialog = dialog;
	}

	void goToRegisterCompleteActivity() {
		Intent intent = new Intent(this, RegisterCompleteActivity.class);
		startActivity(intent);
		finish();
	}

	abstract void onConfirm();

	abstract void onNoExistence();

	/**
	 * Asks the server whether this device's fid is known; on success it copies the server's email,
	 * OTA username and a fresh token into mInfos.
	 */
	class CheckExistenceTask extends AsyncTask<Void, Long, Result> {
		/**
		 * Set to the previously stored email when the server reports a different one.
		 */
		String obsoleteEmail = null;

		@Override
		protected Result doInBackground(Void... params) {
			Result result;

			ResultWithData<RegisterApi.ExistenceData> existence = RegisterApi.checkExistence(mInfos.getFid(),
					mInfos.getPassword(), mInfos.getGcmRegistrationId());

			if (existence.result == Result.SUCCESS) {
				if (!existence.data.email.equals(mInfos.getEmail()))
					obsoleteEmail = mInfos.getEmail();

				// The token is requested with the username the server just returned, not a stored
				// one.
				ResultWithData<String> getToken = RegisterApi.getToken(existence.data.OTAUsername, mInfos.getFid(),
						mInfos.getPassword());

				if (getToken.result != Result.SUCCESS) {
					result = getToken.result;
				} else {
					// Stored info is written only after both calls succeed; if either fails, its
					// Result is returned and mInfos is left as it was.
					mInfos.setEmail(existence.data.email);
					mInfos.setOTAUserName(existence.data.OTAUsername);
					mInfos.setToken(getToken.data);
					mInfos.setRegistered();

					result = Result.SUCCESS;
				}
			} else {
				result = existence.result;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Runs on the UI thread, so dialogs and subclass callbacks can be started here.
			switch (result) {
			case SUCCESS:
				showAlreadyRegisteredDialog(mInfos.getEmail());
				break;
			case REQUEST_DATA_INVALID:
				onNoExistence();
				break;
			default:
				showErrorDialog(result);
				break;
			}
		}
	}
}

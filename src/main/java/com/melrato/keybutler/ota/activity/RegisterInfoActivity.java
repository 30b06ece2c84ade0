/*
 * Collects a name, an email or both, according to the PURPOSE extra, and drives the server
 * registration. On confirm, getWarning validates the input and any problem is shown in a toast.
 * For FIRST_TIME_USE, the name is saved first, and with OTA unchecked the flow goes straight to
 * MainActivity. Otherwise a progress dialog and CheckExistenceTask run. If the server doesn't know
 * the device, onNoExistence starts RegisterTask, which may fetch a GCM id, registers the email,
 * saves it and moves on according to mPurpose.
 */
package com.melrato.keybutler.ota.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.api.RegisterApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.ui.Dialogs;

public class RegisterInfoActivity extends RegisterCommonActivity {
	private TextView mMainTitle;
	private ImageButton mConfirm;
	private EditText mName;
	private EditText mEmail;
	private CheckBox mEnableOta;
	private TextView mEmailTitle;
	private TextView mEmailTitleColon;
	private ViewGroup mExplaination;

	/**
	 * Read from the "PURPOSE" extra; if the extra is missing this is null, and the switch in
	 * initCaptionBar throws NullPointerException.
	 */
	private Purpose mPurpose;

	private OnCheckedChangeListener onEnableOtaChange = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				enableOta();
			} else {
				disableOta();
			}
		}
	};

	public enum Purpose {
		FIRST_TIME_USE, FIRST_TIME_REGISTER, CHANGE_EMAIL
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ota_register_info);

		findViews();

		// Must run before the init calls below, which read mPurpose and mInfos.
		initParams();
		initCaptionBar();

		initNameSection();
		initOTASection();

		// Attached after setup, so the checkbox's initial state from the layout runs neither
		// enableOta nor disableOta; the email views change only when the user toggles the box.
		mEnableOta.setOnCheckedChangeListener(onEnableOtaChange);

		// True only when the "PassRegister" extra equals "Register".
		if (isGhost()) {
			showGhostDialog();
			cancelGhostNotification();
		}
	}

	private void findViews() {
		mMainTitle = (TextView) findViewById(R.id.titleText);
		mConfirm = (ImageButton) findViewById(R.id.rightMenuBtn);
		mName = (EditText) findViewById(R.id.name);
		mEmail = (EditText) findViewById(R.id.email);
		mEnableOta = (CheckBox) findViewById(R.id.enable_ota);
		mEmailTitle = (TextView) findViewById(R.id.emailTitle);
		mEmailTitleColon = (TextView) findViewById(R.id.emailTitleColon);
		mExplaination = (ViewGroup) findViewById(R.id.ota_explaination);
	}

	@Override
	void initParams() {
		super.initParams();

		Intent intent = getIntent();
		mPurpose = (Purpose) intent.getSerializableExtra("PURPOSE");
	}

	private void initCaptionBar() {
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);

		mConfirm.setImageResource(R.drawable.enter_btn_red);

		String title = "";
		switch (mPurpose) {
		case FIRST_TIME_USE:
			title = getString(R.string.user_info);
			break;
		case FIRST_TIME_REGISTER:
			title = getString(R.string.register);
			break;
		case CHANGE_EMAIL:
			title = getString(R.string.change_email);
			break;
		}
		mMainTitle.setText(title);

		mConfirm.setOnClickListener(onConfirmClick);
	}

	private void initNameSection() {
		if (mPurpose == Purpose.FIRST_TIME_USE) {
			findViewById(R.id.name_section).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.name_section).setVisibility(View.GONE);
		}
	}

	private void initOTASection() {
		if (mInfos.hasEmail()) {
			mEmail.setText(mInfos.getEmail());
		}

		if (mPurpose == Purpose.CHANGE_EMAIL) {
			mExplaination.setVisibility(View.GONE);
		}
	}

	private void enableOta() {
		mEmail.setFocusableInTouchMode(true);
		mEmailTitle.setTextColor(getResources().getColor(R.color.table_content_text_color));
		mEmailTitleColon.setTextColor(getResources().getColor(R.color.table_content_text_color));
		mEmail.setVisibility(View.VISIBLE);
		mEmailTitle.setVisibility(View.VISIBLE);
		mEmailTitleColon.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the email so that re-enabling starts empty; enableOta restores only focusability in
	 * touch mode.
	 */
	private void disableOta() {
		mEmail.setText("");
		mEmail.setFocusable(false);
		mEmailTitle.setTextColor(getResources().getColor(R.color.disabled_2));
		mEmailTitleColon.setTextColor(getResources().getColor(R.color.disabled_2));
		mEmail.setVisibility(View.INVISIBLE);
		mEmailTitle.setVisibility(View.INVISIBLE);
		mEmailTitleColon.setVisibility(View.INVISIBLE);
	}

	private String getWarning() {
		String warning = null;

		if (mPurpose == Purpose.FIRST_TIME_USE && mName.getText().toString().trim().isEmpty()) {
			warning = String.format(getString(R.string.please_input_xxx), getString(R.string.name));
		} else if (mEnableOta.isChecked()) {
			if (mEmail.getText().toString().trim().isEmpty()) {
				warning = String.format(getString(R.string.please_input_xxx), getString(R.string.email));
			} else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
				warning = String.format(getString(R.string.xxx_format_is_not_valid), getString(R.string.email));
			}
		}

		return warning;
	}

	private boolean saveUserInfo() {
		boolean success;

		String userName = mName.getText().toString().trim();
		success = mInfos.setUserName(userName);

		return success;
	}

	/**
	 * &= still runs all three setters after a failure and returns false if any of them failed.
	 */
	private boolean saveOtaInfo(String gcmRegId) {
		boolean success = true;

		int appVersion = AppInfos.getAppVersionCode(this);
		success &= mInfos.setEmail(mEmail.getText().toString().trim());
		success &= mInfos.setGcmRegistrationId(gcmRegId);
		success &= mInfos.setAppVersionWhileGcmRegistered(appVersion);

		return success;
	}

	/**
	 * FIRST_TIME_USE closes this screen and tells the validate screen to return to main.
	 * FIRST_TIME_REGISTER keeps this screen on the back stack. CHANGE_EMAIL only closes it.
	 */
	private void goToRegisterValidateActivity() {
		if (mPurpose == Purpose.FIRST_TIME_USE) {
			Intent intent = new Intent(this, RegisterValidateActivity.class);
			intent.putExtra("BACK_TO_MAIN_ACTIVITY", true);
			startActivity(intent);
			finish();
		} else if (mPurpose == Purpose.FIRST_TIME_REGISTER) {
			Intent intent = new Intent(this, RegisterValidateActivity.class);
			intent.putExtra("BACK_TO_MAIN_ACTIVITY", false);
			startActivity(intent);
		} else if (mPurpose == Purpose.CHANGE_EMAIL) {
			finish();
		}
	}

	private void goToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private boolean isGooglePlayServicesAvailable() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		return resultCode == ConnectionResult.SUCCESS;
	}

	private boolean isGhost() {
		String passRegister = getIntent().getStringExtra("PassRegister");
		return passRegister != null && passRegister.equals("Register");
	}

	private void showGhostDialog() {
		Dialogs.showGhostExplanationDialog(this, null);
	}

	private void cancelGhostNotification() {
	}

	@Override
	void onConfirm() {
		String warning = getWarning();

		if (warning != null) {
			// Cancelling the previous toast stops repeated taps from queueing messages.
			if (mToast != null) {
				mToast.cancel();
			}

			mToast = Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			// Other purposes always go through the existence check, even with OTA unchecked,
			// because getWarning then skips the email.
			if (mPurpose == Purpose.FIRST_TIME_USE) {
				boolean success = saveUserInfo();
				if (!success) {
					// Retry reruns onConfirm, which validates and saves the name again.
					mDialog = Dialogs.showWritingFailedDialog(this, onRetry, null);
					return;
				}

				if (!mEnableOta.isChecked()) {
					goToMainActivity();
					return;
				}
			}

			showProgressDialog();
			mTask = new CheckExistenceTask();
			mTask.execute();
		}
	}

	@Override
	void onNoExistence() {
		// The progress dialog from onConfirm is still open here, and RegisterTask.onPostExecute
		// dismisses it.
		mTask = new RegisterTask();
		mTask.execute();
	}

	private class RegisterTask extends AsyncTask<Void, Long, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			Result result;

			String email = mEmail.getText().toString().trim();
			// Without Play services the id stays empty and is saved that way.
			String gcmId = "";

			if (isGooglePlayServicesAvailable()) {
				ResultWithData<String> gcm = RegisterApi.getGcmRegistrationId(getApplicationContext());
				// Any GCM failure is reported as CONNECTION_FAILED, so the user sees the
				// connection retry dialog.
				if (gcm.result != Result.SUCCESS) {
					result = Result.CONNECTION_FAILED;
					return result;
				} else
					gcmId = gcm.data;
			}

			result = RegisterApi.register(email, mInfos.getFid());

			// Data is saved only after the server accepts; a failed save becomes WRITING_FAILED so
			// that retry repeats the whole flow.
			if (result == Result.SUCCESS) {
				boolean success = saveOtaInfo(gcmId);
				if (success) {
					result = Result.SUCCESS;
				} else {
					result = Result.WRITING_FAILED;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			dismissDialog();

			// ABORT_ACTION means an fid conflict; any Result other than these four throws
			// IllegalArgumentException.
			switch (result) {
			case SUCCESS:
				goToRegisterValidateActivity();
				break;
			case ABORT_ACTION:
				mDialog = Dialogs.showFIDConflictDialog(RegisterInfoActivity.this, onRetry, null);
				break;
			case CONNECTION_FAILED:
				mDialog = Dialogs.showConnectionFailedDialog(RegisterInfoActivity.this, onRetry, null);
				break;
			case WRITING_FAILED:
				mDialog = Dialogs.showWritingFailedDialog(RegisterInfoActivity.this, onRetry, null);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen without saving any input.
		finish();
	}
}

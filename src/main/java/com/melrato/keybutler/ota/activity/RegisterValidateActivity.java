/*
 * Drives the last step of account registration: the user types the validation code sent to their
 * email, and the server checks it before registration is finished. Confirming first runs the
 * inherited existence check. When that check reports no existence, CheckDuplicateEmailTask looks
 * up the email and asks the user to confirm if an account already holds it. ValidateTask then
 * submits the code, stores the returned user name and token in mInfos, and marks mInfos
 * registered. The progress dialog opened in onConfirm stays up through this chain until a task's
 * result handler closes it.
 */
package com.melrato.keybutler.ota.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.Setting;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.RegisterApi;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.ui.Dialogs;

public class RegisterValidateActivity extends RegisterCommonActivity
{
	private EditText mCode;
	private TextView mEmail;
	private ImageButton mConfirm;
	private TextView mMainTitle;

	/**
	 * Runs when the user accepts the duplicate-email warning. The progress dialog was dismissed
	 * before the warning appeared, so it is reopened before ValidateTask starts.
	 */
	private CustomDialog.onPositiveClickListener onEmailDuplicateConfirm = new CustomDialog.onPositiveClickListener()
	{
		@Override
		public void onClick(boolean noAskAgain)
		{
			RegisterValidateActivity.this.showProgressDialog();
			mTask = new ValidateTask();
			mTask.execute();
		}
	};

	// ///////////////////////////////////////////
	// Lifecycle
	// ///////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_register_validate);
		// findViews must run before initCaptionBar, because initCaptionBar sets the image, title
		// and click listener on mConfirm and mMainTitle.
		findViews();
		initParams();
		initCaptionBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reread on every resume rather than once in onCreate, so the text follows whatever mInfos
		// holds when the screen comes back to the front, for example after onChangeEmailClick.
		initEmail();
	}

	// ///////////////////////////////////////////
	// Initialization
	// ///////////////////////////////////////////
	private void findViews()
	{
		mCode = (EditText) findViewById(R.id.code);
		mEmail = (TextView) findViewById(R.id.email);
		mConfirm = (ImageButton) findViewById(R.id.rightMenuBtn);
		mMainTitle = (TextView) findViewById(R.id.titleText);
	}

	private void initCaptionBar()
	{
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);

		mConfirm.setImageResource(R.drawable.enter_btn_red);
		mMainTitle.setText(R.string.register);
		mConfirm.setOnClickListener(onConfirmClick);
	}

	// ///////////////////////////////////////////
	// Data Getter/Setter
	// ///////////////////////////////////////////
	private void initEmail()
	{
		mEmail.setText(mInfos.getEmail());
	}

	/**
	 * Leaves the registration flow. The BACK_TO_MAIN_ACTIVITY extra (false when absent) picks
	 * MainActivity; otherwise Setting is started with FLAG_ACTIVITY_CLEAR_TOP so activities above
	 * it are cleared. This screen is finished in both cases.
	 */
	private void back()
	{
		boolean backToMain = getIntent().getBooleanExtra("BACK_TO_MAIN_ACTIVITY", false);

		if(backToMain)
		{
			Intent i = new Intent(RegisterValidateActivity.this, MainActivity.class);
			startActivity(i);
		}
		else
		{
			Intent i = new Intent(RegisterValidateActivity.this, Setting.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		
		finish();
	}

	// ///////////////////////////////////////////
	// Override protected methods
	// ///////////////////////////////////////////
	@Override
	void onConfirm()
	{
		// A blank or whitespace-only code never reaches the server. Instead a toast names the
		// missing field, and any earlier toast is cancelled first so they don't queue up.
		if(mCode.getText().toString().trim().isEmpty())
		{
			String fieldName = getString(R.string.validation_code);
			String message = String.format(getString(R.string.please_input_xxx), fieldName);

			if(mToast != null)
				mToast.cancel();

			mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			mToast.show();
		}
		else
		{
			// The progress dialog opened here stays visible through CheckExistenceTask and, via
			// onNoExistence, through the tasks that follow.
			showProgressDialog();
			mTask = new CheckExistenceTask();
			mTask.execute();
		}
	}

	/**
	 * Hook from the base class's existence check. It continues the chain with the duplicate-email
	 * lookup without reopening the progress dialog, which is still shown.
	 */
	@Override
	void onNoExistence()
	{
		mTask = new CheckDuplicateEmailTask();
		mTask.execute();
	}

	// ///////////////////////////////////////////
	// Event Handlers
	// ///////////////////////////////////////////
	@Override
	public void onBackPressed()
	{
		back();
	}
	
	public void onLaterClick(View v)
	{
		back();
	}

	public void onResendCodeClick(View v)
	{
		showProgressDialog();
		mTask = new ResendTask();
		mTask.execute();
	}

	public void onChangeEmailClick(View v)
	{
		Intent i = new Intent(RegisterValidateActivity.this, RegisterInfoActivity.class);
		i.putExtra("PURPOSE", RegisterInfoActivity.Purpose.CHANGE_EMAIL);
		startActivity(i);
	}

	// ///////////////////////////////////////////
	// Async Tasks
	// ///////////////////////////////////////////
	private class CheckDuplicateEmailTask extends AsyncTask<Void, Long, Result>
	{
		@Override
		protected Result doInBackground(Void... params)
		{
			// Only the result code of the public-info lookup matters here; its data is dropped.
			ResultWithData<AccountPublicInfo> rd;
			rd = AccountApi.getPublicInfo(mInfos.getEmail());
			return rd.result;
		}

		@Override
		protected void onPostExecute(Result r)
		{
			switch(r)
			{
			// SUCCESS means an account with this email already exists. The progress dialog is
			// closed, and the user must accept the warning dialog, whose positive button runs
			// onEmailDuplicateConfirm.
			case SUCCESS:
				dismissDialog();
				mDialog = Dialogs.showBecomingGhostDialog(RegisterValidateActivity.this, onEmailDuplicateConfirm, null);
				break;
			// REQUEST_DATA_INVALID is read as no account holding the email, so validation starts
			// at once while the progress dialog is still shown.
			case REQUEST_DATA_INVALID: // no problem
				mTask = new ValidateTask();
				mTask.execute();
				break;
			default:
				showErrorDialog(r);
				break;
			}
		}
	}

	/**
	 * Asks the server to send a new code for the current email and fid, and reports the outcome in
	 * a toast after closing the progress dialog.
	 */
	private class ResendTask extends AsyncTask<Void, Long, Result>
	{
		@Override
		protected Result doInBackground(Void... params)
		{
			String email = mInfos.getEmail();
			String fid = mInfos.getFid();
			Result r = RegisterApi.resendValidationCode(email, fid);
			return r;
		}

		@Override
		protected void onPostExecute(Result r)
		{
			dismissDialog();

			if(mToast != null)
				mToast.cancel();

			switch(r)
			{
			case SUCCESS:
				mToast = Toast.makeText(getApplicationContext(), getString(R.string.validation_code_resend), Toast.LENGTH_LONG);
				break;
			case CONNECTION_FAILED:
				mToast = Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_LONG);
				break;
			case SERVER_CRASHED:
				mToast = Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_LONG);
				break;
			// Only SUCCESS, CONNECTION_FAILED and SERVER_CRASHED are mapped to a message; any
			// other result throws from onPostExecute on the main thread.
			default:
				throw new IllegalArgumentException();
			}

			mToast.show();
		}
	}

	/**
	 * Submits the code and, only if it is accepted, fetches a token using the OTA user name the
	 * server returned.
	 */
	private class ValidateTask extends AsyncTask<Void, Long, Result>
	{
		@Override
		protected Result doInBackground(Void... params)
		{
			Result result;

			String email = mInfos.getEmail();
			String fid = mInfos.getFid();
			String code = mCode.getText().toString();
			byte[] publicKey = mInfos.getPublicKey();
			String gcmRegId = mInfos.getGcmRegistrationId();
			String username = mInfos.getUserName();
			String password = mInfos.getPassword();
			ResultWithData<String> rd = RegisterApi.validate(email, fid, code, publicKey, gcmRegId, username, password);

			// A failing step's result is returned unchanged, so onPostExecute handles validate and
			// getToken failures alike. The OTA user name is saved before getToken runs, so it is
			// kept even if the token request fails.
			if(rd.result != Result.SUCCESS)
			{
				result = rd.result;
			}
			else
			{
				String otaUserName = rd.data;
				mInfos.setOTAUserName(otaUserName);
				ResultWithData<String> rdToken = RegisterApi.getToken(otaUserName, fid, mInfos.getPassword());
				if(rdToken.result != Result.SUCCESS)
				{
					result = rdToken.result;
				}
				else
				{
					// The token is stored before setRegistered, so mInfos is marked registered
					// only after both server calls succeed.
					mInfos.setToken(rdToken.data);
					mInfos.setRegistered();
					result = Result.SUCCESS;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Result r)
		{
			dismissDialog();

			switch (r) {
				case SUCCESS:
					goToRegisterCompleteActivity();
					break;
				// REQUEST_DATA_INVALID from either server call is reported as an incorrect
				// validation code.
				case REQUEST_DATA_INVALID:
					String fieldName = getString(R.string.validation_code);
					String message = String.format(getString(R.string.xxx_is_not_correct), fieldName);
					mDialog = Dialogs.showConfirmDialog(RegisterValidateActivity.this, getString(R.string.validation_result), message, null);
					break;
				default:
					showErrorDialog(r);
					break;
			}

		}
	}
}

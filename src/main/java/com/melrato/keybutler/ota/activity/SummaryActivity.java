/*
 * Shows a summary of an OTA credential about to be sent, and queues it when the user confirms. The
 * lock's DID, recipient account, access right, message, protocol version, sequence number,
 * unencrypted credential data and the recipient's AccountPublicInfo all come from the starting
 * intent; the lock name is looked up in Infos by DID. Pressing the caption bar's right button
 * calls prepareSend, which runs send. It then shows either a success dialog that leads back to
 * MainActivity or a writing-failed dialog whose retry calls prepareSend again.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_FirstCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

public class SummaryActivity extends Activity
{
	private TextView mClientEmail;
	private TextView mLockName;
	private TextView mAccessRight;
	private TextView mMessage;

	/**
	 * Both storage handles are shared singletons obtained in initData.
	 */
	private Infos mInfos;
	private CoreDB mCoreDB;

	// ///////////////////////////////////////////
	// Event Handlers
	// ///////////////////////////////////////////
	private View.OnClickListener onSendClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			prepareSend();
		}
	};

	private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener()
	{
		@Override
		public void onClick(boolean noAskAgain)
		{
			prepareSend();
		}
	};

	private View.OnClickListener onConfirm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			goToMainActivity();
		}
	};

	// ///////////////////////////////////////////
	// Lifecycle
	// ///////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_event);

		// initData runs before initViews because initViews reads the lock name from mInfos.
		initData();
		findViews();
		initViews();
	}

	// ///////////////////////////////////////////
	// Initialization
	// ///////////////////////////////////////////
	private void initData()
	{
		mCoreDB = CoreDB.singleton(this);
		mInfos = Infos.singleton(this);
	}

	private void findViews()
	{
		mClientEmail = (TextView) findViewById(R.id.clientEmail);
		mLockName = (TextView) findViewById(R.id.lockName);
		mAccessRight = (TextView) findViewById(R.id.accessRight);
		mMessage = (TextView) findViewById(R.id.message);
	}

	private void initViews()
	{
		String DID = getIntent().getStringExtra("DID");
		String lockName = mInfos.getLockNameByDID(DID);
		String accessRight = getIntent().getStringExtra("AccessRight");
		String email = getIntent().getStringExtra("Account");
		String message = getIntent().getStringExtra("MESSAGE");

		// A missing or empty access right is shown as the all-time string.
		if(accessRight == null || accessRight.isEmpty())
			accessRight = getString(R.string.all_time);

		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.titleText)).setText(R.string.UI_OTA_ReadySend);

		ImageButton confirm = ((ImageButton) findViewById(R.id.rightMenuBtn));
		confirm.setImageResource(R.drawable.enter_btn_red);
		confirm.setOnClickListener(onSendClick);

		findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
		findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
		findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);
		findViewById(R.id.messageSection).setVisibility(View.VISIBLE);

		mClientEmail.setText(email);
		mLockName.setText(lockName);
		mAccessRight.setText(accessRight);
		mMessage.setText(message);

		// Only the email row identifies the client on this screen; the client name row and its
		// title are hidden.
		findViewById(R.id.clientNameTitle).setVisibility(View.GONE);
		findViewById(R.id.clientName).setVisibility(View.GONE);
	}

	// ///////////////////////////////////////////
	// Task
	// ///////////////////////////////////////////
	private void goToMainActivity()
	{
		Intent i = new Intent(SummaryActivity.this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP clears activities stacked above an existing MainActivity, and
		// this screen is then finished.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(i);
		finish();
	}

	/**
	 * Picks the dialog from send's return value. The failure dialog's retry re-enters here,
	 * running send again with the same intent extras.
	 */
	private void prepareSend()
	{
		if(send())
		{
			Dialogs.showConfirmDialog(this, getString(R.string.success), getString(R.string.ota_send_success), onConfirm);
		}
		else
		{
			Dialogs.showWritingFailedDialog(this, onRetry, null);
		}
	}

	private boolean send()
	{
		String DID = getIntent().getStringExtra("DID");
		String email = getIntent().getStringExtra("Account");
		String message = getIntent().getStringExtra("MESSAGE");
		String version = getIntent().getStringExtra("ProtocolVer");
		byte[] unencryptedCredential = getIntent().getByteArrayExtra("UnCredentialData");
		// CommSN defaults to -1 when the extra is absent.
		int seqNumber = getIntent().getIntExtra("CommSN", -1);
		AccountPublicInfo account = (AccountPublicInfo) getIntent().getSerializableExtra("AccountPublicInfo");

		// Create tempClient
		mCoreDB.adminAddTempClient(account, account.email, unencryptedCredential);

		// The temp client is added to CoreDB before the request is queued. It is keyed by the
		// email inside AccountPublicInfo, while the request uses the Account extra.
		Request_FirstCredential req;
		req = new Request_FirstCredential(this, DID, email, unencryptedCredential, message, version, seqNumber);
		// The request is only handed to the shared PendingRequestMaker here. Returning true
		// reflects that it was queued; delivery is not awaited.
		PendingRequestMaker.singleton(getApplicationContext()).put(req);

		return true;
	}
}

/*
 * Final registration screen: it shows the stored user name under a "completed" title with the
 * caption-bar buttons hidden, and it calls ClaimLock.Prepare_ClaimLock. Both the back key and the
 * "using" button return to MainActivity.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.ota.ClaimLock;

public class RegisterCompleteActivity extends Activity {
	private TextView mMainTitle;
	private TextView mName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ota_register_complete);

		findViews();

		initCaptionBar();
		initName();
		
		// onCreate runs again when the activity is recreated, so this call repeats each time.
		ClaimLock.Prepare_ClaimLock(this,true);
	}

	private void findViews() {
		mName = (TextView) findViewById(R.id.name);
		mMainTitle = (TextView) findViewById(R.id.titleText);
	}

	private void initCaptionBar() {
		// INVISIBLE rather than GONE keeps the caption bar's layout spacing.
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

		mMainTitle.setText(R.string.register_completed);
	}

	private void initName() {
		String name = Infos.singleton(this).getUserName();
		mName.setText(name);
	}

	private void goToHomepage() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task and clears the screens above it;
		// finish then closes this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		goToHomepage();
	}

	public void onAppFreezingClick(View v) {

	}

	public void onUsingKeyButlerClick(View v) {
		goToHomepage();
	}
}

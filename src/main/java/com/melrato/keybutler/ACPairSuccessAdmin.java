/*
 * A single screen whose only action, from the left caption button or from a view calling onDone,
 * ends it with a result for the screen that started it.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nfc.api.API_AllActivity;

/**
 * The admin's page after a phone was added at the lock. Done (button or caption) returns
 * RESULT_OK with "return_home" so the screens below close too.
 */
public class ACPairSuccessAdmin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_pair_success_admin);
		((TextView) findViewById(R.id.titleText)).setText(R.string.title_ipa);
		// Hiding both the right button and its separator leaves only the left button in the
		// caption.
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDone(v);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new API_AllActivity is built with this activity on every resume; the object is not
		// kept.
		new API_AllActivity(this);
	}

	public void onDone(View v) {
		Intent result = new Intent();
		result.putExtra("return_home", true);
		setResult(RESULT_OK, result);
		finish();
	}
}

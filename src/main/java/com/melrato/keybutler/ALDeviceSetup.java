/*
 * Ties the add-lock screen to app-wide state in MyApp. onCreate exposes the DIN and name fields
 * through static references and starts the animation. onResume either finishes, when a pairing has
 * completed, or marks this page as current and arms pairing. onDestroy disarms pairing unless it
 * succeeded. The checks in onResume matter because the screen resumes again after waiting under
 * AppSetupActivity.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nfc.api.API_AllActivity;

/**
 * Add a lock: the DIN and the name typed here are read by AppSetupActivity when the lock is
 * tapped (MyApp.pairing_din / pairing_nm); while this screen is shown a tap pairs
 * (MyApp.StartPairing "Start"). After the pairing ("Stop") the screen tells so and closes; left
 * without one, it ends the pairing state.
 */
public class ALDeviceSetup extends Activity {

	/**
	 * Set only when onResume finds a completed pairing; onDestroy then leaves StartPairing alone.
	 */
	private boolean Paired = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.al_device_setup);
		((TextView) findViewById(R.id.titleText)).setText(R.string.title_add_lock);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		MyApp.pairing_din = (EditText) findViewById(R.id.al_din);
		MyApp.pairing_nm = (EditText) findViewById(R.id.al_lock_name);

		ImageView motion = (ImageView) findViewById(R.id.pair_motion);
		motion.setBackgroundResource(R.anim.anim_pairing);
		((AnimationDrawable) motion.getBackground()).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// paired while this screen waited under AppSetupActivity
		if ("Stop".equals(MyApp.StartPairing) || "OpenList".equals(MyApp.StartPairing) || "pair_done".equals(MyApp.ClosePage)) {
			Paired = true;
			MyApp.StartPairing = "";
			Toast.makeText(this, R.string.lk_pairing_ok_cont, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Reached only when no pairing has completed, so every return to this screen re-arms the
		// tap.
		MyApp.NowPage = "ALDeviceSetup";
		MyApp.StartPairing = "Start";
		new API_AllActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without a pairing, StartPairing is cleared so that a later tap elsewhere does not pair.
		if (!Paired)
			MyApp.StartPairing = "";
		// NowPage is cleared only if it still names this page, so a page that has set it since
		// keeps its value.
		if ("ALDeviceSetup".equals(MyApp.NowPage))
			MyApp.NowPage = "";
	}
}

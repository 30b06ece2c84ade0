/*
 * Lets the user type a message and forwards it to the summary screen. On confirm, it starts
 * SummaryActivity with all of its incoming extras plus the trimmed text under "MESSAGE". The back
 * key instead returns RESULT_OK with "BACK_PRESSED" set to this class's name, so the caller can
 * tell this screen was left with back.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrato.keybutler.R;

public class MessageActivity extends Activity {
	
	public static final String TAG = MessageActivity.class.getSimpleName();
	
	/**
	 * lifecycle
	 */
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_message);
        
        initCaptionBar();
    }
	
	@Override
	public void onBackPressed() {
		// Back finishes with an explicit OK result rather than the default cancel, carrying this
		// screen's tag.
		Intent i = new Intent();
		i.putExtra("BACK_PRESSED", MessageActivity.TAG);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	private void initCaptionBar() {
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.UI_OTA_SetMsg);
		
		ImageButton confirm = (ImageButton)findViewById(R.id.rightMenuBtn);
		confirm.setImageResource(R.drawable.enter_btn_red);
		confirm.setOnClickListener(onConfirmClick);
	}
	
	/**
	 * view event handler
	 */
	
	private View.OnClickListener onConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	goToNextPage();
        }
    };
    
    /**
     * helpers
     */
    
    private void goToNextPage() {
    	EditText message = (EditText)findViewById(R.id.message);
    	Intent oldIntent = getIntent();
    	// The incoming extras are reused so the next screen gets everything passed here as well.
    	Bundle bundle = oldIntent.getExtras();
    	Intent newIntent = new Intent(MessageActivity.this, SummaryActivity.class);
    	// Surrounding whitespace is trimmed, so a blank entry becomes an empty string.
    	bundle.putString("MESSAGE", message.getText().toString().trim());
		newIntent.putExtras(bundle);
		startActivity(newIntent);
    }
	
}

/*
 * Shows the details of one event, which it inflates from the "EVENT" string extra, and passes
 * itself to that event through setBriefing. The public setters each reveal one section and fill
 * it. Opening the screen cancels the event's notification, marks the event read in
 * VisibleEventKeeper and refreshes the badge counts. The accept and reject buttons run a
 * background Task that reports the answer and reacts to the returned Result. The firmware button
 * opens one of two screens, depending on the value stored for the event's model.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.OnlyListData;
import com.melrato.keybutler.OnlyTextMessage;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.model.event.Event_FirstCredential;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.NotificationSender;

import ralroRio.nfc.AppSetupActivity;

public class BriefingActivity extends Activity {
	
	/**
	 * constants
	 */
	
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	
	/**
	 * fields
	 */
	
	private Event mEvent;
	
	/**
	 * view event handler
	 */
	
	View.OnClickListener onAcceptClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Buttons are made unclickable before the task starts, so a second tap cannot send
        	// another report while the first is running.
        	disableAllButtons();
        	new Task(true).execute();
        }
    };
	
	View.OnClickListener onRejectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	disableAllButtons();
        	new Task(false).execute();
        }
    };
    
	View.OnClickListener onFirmwareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			String Model_ID = mEvent.modelName;
			String FW_Version = mEvent.version;
			// The lookup is keyed by the event's model name, and its result decides which screen
			// opens next.
			String get_DID_Str = Infos.singleton(BriefingActivity.this).get_OneFW_Lock(Model_ID);
			
			// When the lookup returns an empty string, the list screen opens in mode 5; otherwise
			// the text screen receives the stored DID and the event's firmware version.
			if(get_DID_Str.equals("")){	
				Intent i = new Intent(BriefingActivity.this, OnlyListData.class);
				i.putExtra("input_mode", 5);
				startActivity(i);		
			}else{
				Intent i = new Intent(BriefingActivity.this, OnlyTextMessage.class);
				i.putExtra("input_mode", 4);
				i.putExtra("DID", get_DID_Str);
				i.putExtra("getFW", FW_Version);
				startActivity(i);		
			}	
        }
    };
	
	/**
	 * Used as the retry action of the writing-failed dialog; it disables the buttons again and
	 * sends an accept report.
	 */
	private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		
		@Override
		public void onClick(boolean noAskAgain) {
			disableAllButtons();
			new Task(true).execute();
		}
	};
	
	/**
	 * Used by the abort dialog to close this screen.
	 */
	private View.OnClickListener finishActivity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_event);
		
		// initData must run first, because every later step reads mEvent.
		initData();
		initCaptionBar();
		cancelNotification();
		setReadOnApp();
		mEvent.setBriefing(this);
		
		// When MyApp.IsAppRun is false, the setup activity is started with NowState set to
		// "closeMain".
		if(!MyApp.IsAppRun){
			initVariable();
	    }
	}
	
	@Override
	public void onStop() {		
		super.onStop();		
		// Finishing on stop means this screen is never kept in the back stack once it is hidden.
		finish();
	}
	
	/**
	 * data collector
	 */
	
	public void setTopBar(String text) {
		((TextView)findViewById(R.id.titleText)).setText(text);
	}
	
	/**
	 * Each setter makes its section visible before writing to it, so a section appears only after
	 * its setter is called.
	 */
	public void setTime(String text) {
		findViewById(R.id.timeSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.time)).setText(text);
	}
	
	public void setAdmin(String email, String name) {
		findViewById(R.id.adminSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.adminEmail)).setText(email);
		((TextView)findViewById(R.id.adminName)).setText(name);
	}
	
	public void setClient(String email, String name) {
		findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.clientEmail)).setText(email);
		((TextView)findViewById(R.id.clientName)).setText(name);
	}
	
	public void setLock(String text) {
		findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.lockName)).setText(text);
	}
	
	public void setAccessRight(String text) {
		findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.accessRight)).setText(text);
	}
	
	public void setMessage(String text) {
		findViewById(R.id.messageSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.message)).setText(text);
	}
	
	/**
	 * The Task casts mEvent to Event_FirstCredential, so these buttons must only be shown for
	 * events of that type.
	 */
	public void showFirstCredentialButtons() {
		findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
		findViewById(R.id.rejectButton).setVisibility(View.VISIBLE);
		findViewById(R.id.acceptButton).setOnClickListener(onAcceptClick);
		findViewById(R.id.rejectButton).setOnClickListener(onRejectClick);
	}

	public void showFirmwareButton(){
		findViewById(R.id.firmwareButton).setVisibility(View.VISIBLE);
		findViewById(R.id.firmwareButton).setOnClickListener(onFirmwareClick);
	}
	
	public void setResult(String text) {
		findViewById(R.id.resultSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.result)).setText(text);
	}

	public void setDetails(String text) {
		findViewById(R.id.detailsSection).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.details)).setText(text);
	}
	
	/**
	 * initialize
	 */
	
	private void initData() {
		String eventString = getIntent().getStringExtra("EVENT");
		mEvent = EventInflater.inflateFromServer(this, eventString);
	}
	
	private void initCaptionBar() {
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	}
	
	private void initVariable() {
		Intent i = new Intent(BriefingActivity.this, AppSetupActivity.class);
		MyApp.NowState = "closeMain";
		startActivity(i);
	}		
	
	/**
	 * app logic
	 */
	
	// ------------------------------------------------------------------------
	// private class AsyncTask
	// ------------------------------------------------------------------------
	private class Task extends AsyncTask<Void, Long, Result> {
		
        private boolean mAccept;
		
		Task(boolean accept) {
			mAccept = accept;
		}
    	
		@Override
		protected Result doInBackground(Void... params) {
			// This cast throws ClassCastException if the event is of any other type.
			Event_FirstCredential event = (Event_FirstCredential)mEvent;
    		// reportResult runs on the background thread, and its Result is handed to
    		// onPostExecute on the UI thread.
    		Result r = event.reportResult(mAccept);
			return r;
		}

		@Override
		protected void onPostExecute(Result r) {
			// Any Result other than these three throws IllegalArgumentException on the UI thread.
			switch(r) {
			case SUCCESS:
				finish();
				break;
			case ABORT_ACTION:
				Dialogs.showAbortActionDialog(BriefingActivity.this, finishActivity);
				break;
			case WRITING_FAILED:
				// Buttons are re-enabled only after a failed write, so the user can try again;
				// success finishes the screen and abort leaves closing to the dialog.
				enableAllButtons();
				Dialogs.showWritingFailedDialog(BriefingActivity.this, onRetry, null);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		
    }
	
	private void cancelNotification() {
		// The notification id is the hashCode of the event id; EventListActivity cancels
		// notifications with the same key.
		NotificationSender.cancel(this, mEvent.id.hashCode());
	}
	
	private void setReadOnApp() {
		// The read flag is set on the object, saved through keeper.update, and then the badge
		// counts are recomputed.
		mEvent.isReadOnApp = true;
		VisibleEventKeeper keeper = VisibleEventKeeper.singleton(this);
		keeper.update(mEvent);
		Event.refreshUIForBadgeNumbers(this);
	}
	
	/**
	 * helpers
	 */
	private void disableAllButtons() {
		// This only blocks clicks; the buttons stay visible.
		findViewById(R.id.acceptButton).setClickable(false);
		findViewById(R.id.rejectButton).setClickable(false);
		findViewById(R.id.firmwareButton).setClickable(false);
	}
	
	private void enableAllButtons() {
		findViewById(R.id.acceptButton).setClickable(true);
		findViewById(R.id.rejectButton).setClickable(true);
		findViewById(R.id.firmwareButton).setClickable(true);
	}
	
	
}

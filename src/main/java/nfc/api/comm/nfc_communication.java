/*
 * Two shared-flag operations that open and close a window in which tag taps are ignored. GoRead
 * sets BlockSync and closes the shared card; the Runnable clears the flag.
 */
package nfc.api.comm;

import java.io.IOException;

import nfc.api.GlobalVar;

/**
 * End of a tag session. After a finished exchange the lock is usually still in the field, so the
 * tag is discovered again and again; GoRead ends the session and blocks tag handling
 * (AppSetupActivity ignores taps while BlockSync is set) until timerRun_Sync_Block, posted 5 s
 * later on GlobalVar.mHandlerTime_1, lets taps through again.
 */
public class nfc_communication {

	// re-enables tag handling; CloseTimer tells that the block time is over
	public static Runnable timerRun_Sync_Block = new Runnable() {
		public void run() {
			GlobalVar.BlockSync = false;
			GlobalVar.CloseTimer = true;
		}
	};

	// ends the current tag session: later taps are ignored until timerRun_Sync_Block runs
	public static void GoRead() throws IOException {
		GlobalVar.BlockSync = true;
		// The card is closed only when it exists and is connected.
		if (GlobalVar.myCard != null && GlobalVar.myCard.isConnected())
			GlobalVar.myCard.close();
	}
}

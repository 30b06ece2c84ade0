/*
 * Shows a status dialog for a message key. ShowInfo records the key in GlobalVar.ErrorStatus and
 * turns it into a title and body string using the two resource ids from NewShowUI.StateShowUI_New.
 * It hands both strings to ShowAlertDialogAnd3Button, which shows the given CustomDialog and picks
 * an icon from the device id. That method then reads the device's low-battery flag and nickname
 * from tbDeviceList and sets the title, message and granted mark according to GlobalVar.OK_icon.
 * Exceptions in either step are caught and dropped, so the caller never sees a failure.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.R;

import nfc.api.general_fun.String_Byte;

public class API_ShowMsg {

	public API_ShowMsg(Context mContext, CustomDialog dlg) {
	}

	public static void ShowInfo(String NowMsg, Context mContext, SQLiteDatabase W_db, boolean ShowProgress, byte[] DID_byte, CustomDialog dlg) {

		int[] GetID = new int[2];
		String GetTitle, GetCont1;
		String AllSubMsg;


		GlobalVar.ErrorStatus = NowMsg;
		// Entry 0 of the returned pair is used as the title string id and entry 1 as the body
		// string id.
		GetID = NewShowUI.StateShowUI_New(NowMsg);
		try {
			GetTitle = mContext.getString(GetID[0]);
			GetCont1 = mContext.getString(GetID[1]);
			AllSubMsg = "";
			try {
				ShowAlertDialogAnd3Button(GetTitle, GetCont1, AllSubMsg, NowMsg, mContext, W_db, ShowProgress,
						DID_byte, dlg);
			} catch (Exception e) {

			}

			// Reached only when both strings load; if getString throws, this reset is skipped.
			GlobalVar.ModalID_Str = "";
		} catch (Exception e) {}


	}

	private static void ShowAlertDialogAnd3Button(String Title,
			String Content, String SubMsg, String NowMsg, Context mContext,SQLiteDatabase W_db, boolean ShowProgress, byte[] DID_byte, CustomDialog dlg) {

		// The dialog is shown first and filled in afterwards.
		dlg.show();

		String DID_Str;
		// The device id comes from the passed bytes as hex, else from GlobalVar.DID_Get_Str, else
		// from the fixed zero string that routes to the app icon below.
		if (DID_byte != null) {
			DID_Str = String_Byte.bytArrayToHex(DID_byte);
		} else {
			if (GlobalVar.DID_Get_Str != null) {
				DID_Str = GlobalVar.DID_Get_Str;
			} else {
				DID_Str = "00000000000000000000000000000000";
			}
		}

		dlg.setProgressBar(ShowProgress);
		if (NowMsg.equals("ComError") || NowMsg.equals("") || DID_Str.equals("00000000000000000000000000000000")) {
			dlg.setICon(R.drawable.icon_home_app);
		} else {
			// The drawable name ends with the first four characters of the id, so an id starting
			// with 1A2B looks up icon_admin_lock_1A2B; getIdentifier returns 0 when no such
			// drawable exists.
			String image_str = "icon_admin_lock_" + DID_Str.substring(0, 4);
			int resID = mContext.getResources().getIdentifier(image_str , "drawable", "com.melrato.keybutler");
			dlg.setICon(resID);
		}

		/*
		 * If battery is low
		 */
		String LockNickNM = "";
		if (W_db.isOpen()) {

			Cursor cursor = W_db
					.rawQuery(
							"select LowBattery, Lock_TwoNM, DeviceNM from tbDeviceList where DID_Str=?",
							new String[] { DID_Str });
			cursor.moveToFirst(); // 記得把指標移到第一筆。

			// Only the first matching row is read. A LowBattery value of "1" replaces both title
			// and body with the battery text. The nickname is Lock_TwoNM unless that is empty, in
			// which case DeviceNM is used.
			if (cursor.getCount() > 0) {
				// Low Battery
				if (cursor.getString(0).equals("1")) {
					Content = mContext.getString(R.string.Tran_MesBox_cont_Battery);
					SubMsg += Content;
					Title = Content;
					
					
					dlg.setMessageICon(R.drawable.icon_low_battery);
				}
				
				if (!cursor.getString(1).equals("")) {
					LockNickNM = cursor.getString(1);
				} else {
					LockNickNM = cursor.getString(2);
				}
			}
			cursor.close();
		}


		// "false" selects the denied mark and "true" the granted mark; any other value passes the
		// granted mark with a false flag.
		if(GlobalVar.OK_icon.equals("false")){
			dlg.setGrantedICon(R.drawable.message_denied, true);
		}else if(GlobalVar.OK_icon.equals("true")){
			dlg.setGrantedICon(R.drawable.icon_granted, true);
		}else{
			dlg.setGrantedICon(R.drawable.icon_granted, false);
		}


		if(GlobalVar.OK_icon.equals("true")){
			// The length is measured before trim(), so surrounding spaces count toward the
			// 16-character limit that hides the left icon.
			if( LockNickNM.length()>16){
				dlg.DisableLeftICon();
			}
			dlg.setMessageText("\n" + Content + "\n");
			dlg.setTitleText(LockNickNM.trim());
		}else{
			dlg.setMessageText("\n" + Content);
			dlg.setTitleText(Title);
			if(Title.length()>16){
				dlg.DisableLeftICon();
			}
			
		}
	}

}

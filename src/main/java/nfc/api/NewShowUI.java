/*
 * Maps status strings and numeric lock-log event codes to Android string resources.
 * StateShowUI_New returns a pair of resource IDs, title then message, for the caller to show.
 * PrintEvent returns the finished text for one log row. An unknown status gives {0, 0}; an unknown
 * event gives a generic text carrying the event number.
 */
package nfc.api;

import android.content.Context;

import com.melrato.keybutler.R;

/**
 * Texts of the lock results (GlobalVar.ErrorStatus) and of the lock log events.
 */
public class NewShowUI {

	// {title, message} string resources of a status; 0 where there is nothing to show
	public static int[] StateShowUI_New(String NowMsg) {
		// null and unknown statuses both give {0, 0}, so callers need only one check for "nothing
		// to show".
		if (NowMsg == null)
			return new int[] { 0, 0 };
		// Both spellings map to the same texts; MainFlow turns the PRC CommError into ComError,
		// but other callers may pass either.
		if (NowMsg.equals("ComError") || NowMsg.equals("CommError"))
			return new int[] { R.string.lk_com_error_title, R.string.lk_com_error_cont };
		if (NowMsg.equals("NFC_Disabled"))
			return new int[] { R.string.lk_nfc_disabled_title, R.string.lk_nfc_disabled_cont };
		// StatIPA_OK from the finish call and IPA_OK set by MainFlow show the same texts.
		if (NowMsg.equals("IPA_OK") || NowMsg.equals("StatIPA_OK"))
			return new int[] { R.string.title_ipa, R.string.lk_ipa_ok_cont };
		if (NowMsg.equals("NO_TID"))
			return new int[] { R.string.lk_no_tid_title, R.string.lk_no_tid_cont };
		// All the IPA outcomes share the title_ipa title and differ only in the message.
		if (NowMsg.equals("IPA_Fail"))
			return new int[] { R.string.title_ipa, R.string.lk_ipa_fail_cont };
		if (NowMsg.equals("ErrorDevice"))
			return new int[] { R.string.lk_error_device_title, R.string.lk_error_device_cont };
		// Delete_Client reuses key_deleted, the same text PrintEvent gives for event 14.
		if (NowMsg.equals("Delete_Client"))
			return new int[] { R.string.key_deleted, R.string.lk_delete_client_cont };
		if (NowMsg.equals("AddNewClient"))
			return new int[] { R.string.lk_add_new_client_title, R.string.lk_add_new_client_cont };
		if (NowMsg.equals("Unlock_OK"))
			return new int[] { R.string.lk_unlock_ok_title, R.string.lk_unlock_ok_cont };
		if (NowMsg.equals("Unlock_Fail"))
			return new int[] { R.string.lk_unlock_fail_title, R.string.lk_unlock_fail_cont };
		// Pair_Fail, NoPairing and WrongDIN share the pairing_fail title and differ only in the
		// message.
		if (NowMsg.equals("Pair_Fail"))
			return new int[] { R.string.pairing_fail, R.string.lk_pair_fail_cont };
		if (NowMsg.equals("Pairing_OK"))
			return new int[] { R.string.title_add_lock, R.string.lk_pairing_ok_cont };
		if (NowMsg.equals("NoPairing"))
			return new int[] { R.string.pairing_fail, R.string.lk_no_pairing_cont };
		if (NowMsg.equals("WrongDIN"))
			return new int[] { R.string.pairing_fail, R.string.add_lock_din_failed };
		// Both firmware results use the UI_FW_Update title.
		if (NowMsg.equals("NotInFW"))
			return new int[] { R.string.UI_FW_Update, R.string.UI_Not_InFW_content_1 };
		if (NowMsg.equals("FW_Done"))
			return new int[] { R.string.UI_FW_Update, R.string.Tran_FW_Success };
		if (NowMsg.equals("IPA_ReAdd"))
			return new int[] { R.string.lk_ipa_readd_title, R.string.lk_ipa_readd_cont };
		if (NowMsg.equals("IPA_TooMany"))
			return new int[] { R.string.title_ipa, R.string.lk_ipa_toomany_cont };
		if (NowMsg.equals("IPA_Collision"))
			return new int[] { R.string.title_ipa, R.string.lk_ipa_collision_cont };
		if (NowMsg.equals("IPA_Finish"))
			return new int[] { R.string.title_ipa, R.string.lk_ipa_finish_cont };
		// The mode statuses take their titles from the parameter names Param2 and Param3.
		if (NowMsg.equals("DND_Mode"))
			return new int[] { R.string.Param2_NoDisturb, R.string.lk_dnd_mode_cont };
		if (NowMsg.equals("Channel_Mode"))
			return new int[] { R.string.Param3_ChannelMode, R.string.lk_channel_mode_cont };
		if (NowMsg.equals("ChangeNM_OK"))
			return new int[] { R.string.lk_change_nm_ok_title, R.string.lk_change_nm_ok_cont };
		if (NowMsg.equals("RemoveGIN_OK"))
			return new int[] { R.string.lk_remove_gin_ok_title, R.string.lk_remove_gin_ok_cont };
		if (NowMsg.equals("Bypass"))
			return new int[] { R.string.lk_bypass_title, R.string.lk_bypass_cont };
		// Sync_Data shows the please_wait title, a progress notice rather than a result.
		if (NowMsg.equals("Sync_Data"))
			return new int[] { R.string.please_wait, R.string.lk_sync_data_cont };
		if (NowMsg.equals("NoPermission"))
			return new int[] { R.string.lk_no_permission_title, R.string.lk_no_permission_cont };
		if (NowMsg.equals("NoFeedBack"))
			return new int[] { R.string.lk_no_feedback_title, R.string.lk_no_feedback_cont };
		if (NowMsg.equals("Admin_Removed"))
			return new int[] { R.string.lk_admin_removed_title, R.string.lk_admin_removed_cont };
		if (NowMsg.equals("PRC_Duplicate"))
			return new int[] { R.string.lk_prc_duplicate_title, R.string.lk_prc_duplicate_cont };
		if (NowMsg.equals("Register_Fail"))
			return new int[] { R.string.lk_register_fail_title, R.string.lk_register_fail_cont };
		// Any other status, including "", shows nothing.
		return new int[] { 0, 0 };
	}

	// text of a lock log event; "" hides the row (129: the lock restarted)
	public static String PrintEvent(int Event, Context mContext) {
		// Events 1 and 9 share the unlock text, and 66 and 67 share the user-deleted text.
		switch (Event) {
		case 1:
		case 9:
			return mContext.getString(R.string.lk_event_unlock);
		case 12:
			return mContext.getString(R.string.lk_event_key_added);
		case 14:
			return mContext.getString(R.string.key_deleted);
		case 22:
			return mContext.getString(R.string.lk_event_user_removed);
		case 24:
			return mContext.getString(R.string.lk_event_gin_fail);
		case 25:
			return mContext.getString(R.string.lk_event_gin_none);
		case 26:
			return mContext.getString(R.string.lk_event_unknown_card);
		case 29:
			return mContext.getString(R.string.Tran_log_DOUBLE_AUTH_1ST);
		case 32:
			return mContext.getString(R.string.lk_event_all_clients);
		case 66:
		case 67:
			return mContext.getString(R.string.lk_event_user_deleted);
		case 129:
			return "";
		default:
			// Event fills the resource's format argument: event 40 is shown with the number 40.
			return mContext.getString(R.string.lk_event_other, Event);
		}
	}
}

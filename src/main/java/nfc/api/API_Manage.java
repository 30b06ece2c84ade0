/*
 * Runs the authentication and abort exchanges with a lock over an IsoDep NFC tag. SendAuthenticate
 * returns the processed authentication reply, and AuthAbort reports its result through
 * GlobalVar.ErrorStatus.
 */
package nfc.api;

import android.content.Context;
import android.nfc.tech.IsoDep;

import com.melrato.keybutler.MyApp;

import java.util.Arrays;

public class API_Manage {
	
	public static String Reboot_State = "";
	
	/**
	 * Returns null, not an exception, when the authentication exchange fails.
	 */
	public static byte[] SendAuthenticate(IsoDep myCard, boolean IsFW_Update, byte[] DID_byte, Context mContext) throws Exception
	{
		byte[] Auth_In=null;
		try
		{
			Auth_In = IdoDep_Interface.Auth_Out(myCard, IsFW_Update, DID_byte, mContext);	//produce Auth_Out
			// Together the two masks keep only the low five bits of the status byte that follows
			// the MIME type; for example, 0xFF becomes 0x3F and then 0x1F.
			Auth_In[GlobalVar.MimeType.length() + 3] &= 0x3f;
			Auth_In[GlobalVar.MimeType.length() + 3] &= 0xdf;
		}catch(Exception e)
		{
			Auth_In = null;
		}//end of catch
		return Auth_In;
	}
	
	public static String API_Client_IPA(byte[] DID_byte, Context mContext) throws Exception
	{
		if (IPAProcess.Client_IPAPro(DID_byte, mContext).equals("OK"))
			return "IPA_Finish";
		else
			return GlobalVar.ErrorStatus;
	}
	public static String AuthAbort() throws Exception
	{
		try
		{
			byte Class[] = { 0x2, 0x5 };
			byte[] top_record = IdoDep_Interface.NoData_Combine(Class);
			byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
			// ISO 7816 success status word 90 00.
			byte ResultOK[] = { (byte) 0x90, (byte) 0x00 };
			byte[] GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine,"AuthAbort_Write", "write");
			// The record goes out in two writes, and only the reply to the second write is
			// checked.
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine,"AuthAbort_Write", "");
			GlobalVar.ErrorStatus = "";
			if (Arrays.equals(GetData, ResultOK)) {
				MyApp.NowState = "";
			} else {
				GlobalVar.ErrorStatus = "Unlock_Fail";
			}
			GlobalVar.myCard.close();
		}catch(Exception e){if (GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";}
		return GlobalVar.ErrorStatus;
	}
}

/*
 * Reads the lock's MIME-type string to decide the protocol level, the pool capability and the OTA
 * capability. It also keeps tbDeviceList in step with the SIM-derived storage key through the
 * SimKeyFlag column. CheckSimFlag reports whether a device row is already flagged, and it switches
 * GlobalVar.simNum to the default scrambled number when the row is not. ScreenSIM_Lock re-keys
 * every unflagged row so that its stored keys follow the current simNum.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.melrato.keybutler.R;

import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.Scramble_Fun;

import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

public class API_MimeTypeParse {

	public API_MimeTypeParse(Context mContext){
	}
	
	public static boolean ParseMimeType(String MimeType_Str, Context mContext)
	{
		boolean Mime_Pool=false;
		// A string longer than 19 characters is read as slash-separated fields after the first
		// '/': two values, a start version, an end version, then a capability text. For example,
		// "application/1/2/3/5/AB" gives start 3, end 5 and capability "AB".
		if(MimeType_Str.length()>19)
		{
			GlobalVar.Protocol_07 = true;
			
			int StartNO = MimeType_Str.indexOf("/");
			int NextNO = MimeType_Str.indexOf("/", StartNO+1);
			String MinVer = MimeType_Str.substring(StartNO+1, NextNO);
			StartNO = MimeType_Str.indexOf("/", NextNO+1);
			String MaxVer = MimeType_Str.substring(NextNO+1, StartNO);
			
			NextNO = MimeType_Str.indexOf("/", StartNO+1);
			String StarVer = MimeType_Str.substring(StartNO+1, NextNO);
			StartNO = MimeType_Str.indexOf("/", NextNO+1);
			String EndVer = MimeType_Str.substring(NextNO+1, StartNO);
			
			int int_EndVer = Integer.valueOf(EndVer);
			GlobalVar.DeviceProtocol = int_EndVer;
			
			// When the app protocol is at least the end version, the device's end version is
			// stored with 0x80 in front of it. Below the start version the app is reported as
			// obsolete, and between the two a newer app is suggested.
			if(GlobalVar.nowProtocol >= Integer.valueOf(EndVer)) GlobalVar.Protocol_Version = new byte[]{ (byte) 0x80, (byte)int_EndVer};
			else
			if(GlobalVar.nowProtocol<Integer.valueOf(StarVer))
				Toast.makeText(mContext, mContext.getResources().getString(R.string.UI_ObsoleteApp), Toast.LENGTH_LONG).show();
			else
			if(GlobalVar.nowProtocol<Integer.valueOf(EndVer))
				Toast.makeText(mContext, mContext.getResources().getString(R.string.UI_NewAppCheck), Toast.LENGTH_LONG).show();
			
			String Cap = MimeType_Str.substring(StartNO+1, MimeType_Str.length());
			int bitPM = 1;
			// The second capability byte carries the flags: bit 0 marks pool support and bit 1
			// marks OTA. In "AB", 'B' is 0x42, so pool is false and OTA is true.
			if(((Cap.getBytes()[1] & bitPM)==bitPM)) Mime_Pool = true;
			else Mime_Pool = false;
			
			bitPM = 2;
			if(((Cap.getBytes()[1] & bitPM)==bitPM)) GlobalVar.OTA_Enable = true;
			else GlobalVar.OTA_Enable = false;
		}
		else
		{
			GlobalVar.Protocol_07 = false;
			Mime_Pool = false;
			GlobalVar.OTA_Enable = false;
			// Among short strings, only the empty string counts as pool-capable.
			if(MimeType_Str.equals(""))
				Mime_Pool = true;
		}
		return Mime_Pool;
	}

	/**
	 * Returns true only when a matching row has SimKeyFlag "1". A matching unflagged row also
	 * makes GlobalVar.simNum the default scrambled number, and when no row matches, simNum is left
	 * as it was.
	 */
	public static boolean CheckSimFlag(String DID_Str, String FID_Str, SQLiteDatabase W_db)
	{
		String selectQuery = "select SimKeyFlag from tbDeviceList where DID_Str=? and FID_Str=? ";
		final Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
        boolean IsNew = false;
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			cursor.getString(0);
			if((cursor.getString(0)!=null)&&(cursor.getString(0).equals("1")))
			{
				IsNew = true;
			}
			else{
				GlobalVar.simNum = Scramble_Fun.Scramble_SIM("12345678901234567890");
				IsNew = false;
			}
        }
		cursor.close();
		if(IsNew==true) return true;
		else return false;
	}
	
	/**
	 * Each device row whose SimKeyFlag is not "1" has its keys moved from the key derived from the
	 * default scrambled SIM number to the key derived from GlobalVar.simNum, and the row is then
	 * flagged "1". An exception rolls back that row's updates and leaves the row unflagged.
	 */
	public static void ScreenSIM_Lock(SQLiteDatabase W_db)
	{
		String selectQuery = "select SimKeyFlag, DID_Str, FID_Str, DID_Key_RandomSimNO, SDID_FID_Key from tbDeviceList ";
		final Cursor cursor = W_db.rawQuery(selectQuery, null);
		String temp_simNum = Scramble_Fun.Scramble_SIM("12345678901234567890");

		if(cursor.getCount()>0){
			cursor.moveToFirst();
			for(int i=0; i<cursor.getCount();i++){
				if(((cursor.getString(0)==null)||(!cursor.getString(0).equals("1"))))
				{
					byte[] Pair_RandomSimNO = cursor.getBlob(3);			//DID_Key_RandomSimNO BLOB, 
					byte[] SDID_FID_Key = cursor.getBlob(4);					//SDID_FID_Key BLOB , 
					Cursor cursor_prc = null;
					W_db.beginTransaction();
					try
					{
						// Each key is the first 16 bytes of Call_SSL.GetSID applied to a SIM
						// number and the row's random value. The stored key is decrypted with the
						// key from the default number and then encrypted again with the key from
						// the current simNum.
						byte[] DID_FID_Key = NDKactivity.CallAesDecrypt(Arrays.copyOf(Call_SSL.GetSID(temp_simNum, Pair_RandomSimNO), 16), SDID_FID_Key);	
						byte[] Read_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO), 16);
						SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key, Read_RandomSimNO), 16);
						String DID_Str = cursor.getString(1);
						String FID_Str = cursor.getString(2);
						
						// The transfer keys of the same device are re-keyed too. Each one is
						// decrypted with the key from the default number, then encrypted with the
						// row's RandomKey blob used directly as the key.
						String SelectTID = "select SDID_TID_Key, RandomKey, SN_Str, FID_Str from tbPRC_TID where DID_Str= '"+DID_Str+"'";
				        cursor_prc = W_db.rawQuery(SelectTID, null);
				        cursor_prc.moveToFirst();
				        for(int j=0; j<cursor_prc.getCount(); j++)
				        {
					        byte[] PRC_RandomSimNO = cursor_prc.getBlob(1);
					        byte[] Tid_Key = cursor_prc.getBlob(0);
					        Tid_Key = NDKactivity.CallAesDecrypt(Arrays.copyOf(Call_SSL.GetSID(temp_simNum, PRC_RandomSimNO), 16), Tid_Key);
					        Tid_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(Tid_Key, PRC_RandomSimNO), 16);
					        ContentValues prc_client = new ContentValues();
				        	String SN_Str = cursor_prc.getString(2);
					        prc_client.clear();
					        prc_client.put("SDID_TID_Key", Tid_Key);
					        W_db.update("tbPRC_TID", prc_client, "DID_Str= ? and SN_Str= ?", new String[]{DID_Str, SN_Str} );
					        cursor_prc.moveToNext();
				        }
				        cursor_prc.close();
				        ContentValues data_client = new ContentValues();
						data_client.put("SimKeyFlag", "1");
						data_client.put("SDID_FID_Key", SDID_FID_Key);
						W_db.update("tbDeviceList", data_client, "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str});
						// This point is reached only when every update succeeded, so any exception
						// rolls back this row's transfer-key and device-key changes together.
						W_db.setTransactionSuccessful();
					}catch (Exception e){}
					finally
					{
						if(cursor_prc != null) cursor_prc.close();
						W_db.endTransaction();
					}
				}
				// The cursor advances for every row, flagged or not.
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
}

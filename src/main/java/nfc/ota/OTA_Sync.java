/*
 * Bridges the local SQLite lock and client tables with over-the-air requests. Static helpers read
 * a client's communication sequence number and a device's rolling number from tbClientList and
 * tbDeviceList, and encrypt the rolling number with a key unwrapped from the device row. They then
 * queue sync, confirm or delete requests on the shared PendingRequestMaker singleton. Replies come
 * back through OTA_DB_InheritResult, which writes them to tbClientList only when their rolling and
 * sequence numbers pass its checks. The class keeps no state of its own: every method works on the
 * caller's database handle and the Infos singleton.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ConfirmClient;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.model.request.Request_SyncClients;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class OTA_Sync {

	//OTA啟用時須已註冊，未啟用時一律視為true
	public static boolean InOTA_Device(String MimeType_Str,Context mContext){
		boolean Register_Check = true;
		if(GlobalVar.OTA_Enable){
			Infos mInfos=Infos.singleton(mContext);
			Register_Check = mInfos.isRegistered();
		}
		return Register_Check;
	}
	
	/**
	 * Queues a single client-list sync for one device; the request is only put on the pending
	 * queue here.
	 */
	public static void OTA_Sync_Client(Context mContext, String DID_Str){
    	Request_SyncClients request = new Request_SyncClients(mContext, DID_Str);
    	PendingRequestMaker.singleton(mContext).put(request);	
	}
	
	/**
	 * Queues one confirm request per FID that Infos reports for the device. Unlike
	 * OTA_Check_One_Inherit, any database or crypto exception propagates to the caller and stops
	 * the remaining FIDs.
	 */
	public static void OTA_Check_Inherit(Context mContext, String DID_Str, SQLiteDatabase W_db) throws Exception{
		Infos mInfos=Infos.singleton(mContext);
		String[] getFID = mInfos.getCheck_Inherit(DID_Str);
		for(int i=0;i<getFID.length;i++) {
			//SN
			String selectQuery = "Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
			Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str,getFID[i]});
			// Stays 0 when the client row is missing, so the request then carries sequence number
			// 0.
			int comm_SN = 0;
			if (Client_cursor.getCount() > 0) {
				Client_cursor.moveToFirst();
				comm_SN = Client_cursor.getInt(0);
			}
			Client_cursor.close();
			//Rolling
			selectQuery = "Select RollingNO, DID_Key_RandomSimNO, SDID_FID_Key FROM tbDeviceList where DID_Str= ?";
			Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			// With no device row both stay at their defaults, so the request carries rolling
			// number 0 and a null encrypted rolling value.
			int RollingNO =0 ;
			byte[] RollingNO_byte =null;
			if (Device_cursor.getCount() > 0) {
				Device_cursor.moveToFirst();
				RollingNO = Device_cursor.getInt(0);
				RollingNO_byte = String_Byte.IntToBytes(RollingNO);

				byte[] RandomKey = Device_cursor.getBlob(1);
				// This is the key chain. GetSID over the SIM number and the row's random blob, cut
				// or zero-padded to 16 bytes, decrypts the stored SDID_FID_Key into AdminKey. The
				// rolling bytes encrypted under AdminKey are then cut or padded to 16 bytes as
				// well.
				byte[] Pair_RandomSimNO =Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum,RandomKey),16);
				byte[] AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO,Device_cursor.getBlob(2));

				RollingNO_byte =Arrays.copyOf(AESencrypt.AES_encrypt(RollingNO_byte,AdminKey),16);
			}
			Device_cursor.close();
			// Both the plain and the encrypted rolling number travel in the request, matching the
			// two ways OTA_DB_InheritResult accepts a reply.
			Request_ConfirmClient request = new Request_ConfirmClient(mContext, DID_Str, getFID[i], comm_SN, RollingNO_byte, RollingNO);
			PendingRequestMaker.singleton(mContext).put(request);
		}
	}
	
	public static void OTA_Check_One_Inherit(Context mContext, String DID_Str, String FID_Str, SQLiteDatabase W_db){
		//SN
		String selectQuery = "Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
		Cursor Client_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str,FID_Str});
		int comm_SN = 0;
		if (Client_cursor.getCount() > 0) {
			Client_cursor.moveToFirst();
			comm_SN = Client_cursor.getInt(0);
		}
		Client_cursor.close();
		//Rolling
		selectQuery = "Select RollingNO, DID_Key_RandomSimNO, SDID_FID_Key FROM tbDeviceList where DID_Str= ? ";
		Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});

		// Each crypto step has its own catch that only prints the trace, so a failed step leaves
		// its value as it was and later steps still run. If the final encryption fails,
		// RollingNO_byte keeps the unencrypted bytes. Anything escaping reaches the empty outer
		// catch, and then no request is queued.
		try{
			int RollingNO =0;
			byte[] RollingNO_byte =null;
			if (Device_cursor.getCount() > 0) {
				Device_cursor.moveToFirst();
				RollingNO = Device_cursor.getInt(0);
				RollingNO_byte = String_Byte.IntToBytes(RollingNO);

				byte[] RandomKey = Device_cursor.getBlob(1);
				byte[] Pair_RandomSimNO = null;
				try {
					Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum,RandomKey),16);
				}catch(Exception e){
					e.printStackTrace();
				}

				byte[] AdminKey = null;
				try {
					AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO,Device_cursor.getBlob(2));
				}catch (Exception e){
					e.printStackTrace();
				}
				try {
					RollingNO_byte = Arrays.copyOf(AESencrypt.AES_encrypt(RollingNO_byte,AdminKey),16);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			Device_cursor.close();
			Request_ConfirmClient request = new Request_ConfirmClient(mContext, DID_Str, FID_Str, comm_SN, RollingNO_byte, RollingNO);
			PendingRequestMaker.singleton(mContext).put(request);

		}catch(Exception e){}
	}

	public static void OTA_ClientResponse(Context mContext, String DID_Str){
		Infos mInfos=Infos.singleton(mContext);
	}
	
	/**
	 * Queues a sync request for every DID that getAll_OTA_Lock lists; an empty list queues
	 * nothing.
	 */
	public static void OTA_Sync_Client_All_Lock(Context mContext){
		Infos mInfos=Infos.singleton(mContext);
		String[] getDID = mInfos.getAll_OTA_Lock();
		for(int i=0;i<getDID.length;i++) {
			Request_SyncClients request = new Request_SyncClients(mContext, getDID[i]);
			PendingRequestMaker.singleton(mContext).put(request);
		}
	}	
	
	/**
	 * Same queueing as OTA_Sync_Client_All_Lock: one sync request per listed DID.
	 */
	public static void OTA_PairingCheck(Context mContext){
		Infos mInfos=Infos.singleton(mContext);
		String[] getDID = mInfos.getAll_OTA_Lock();
		for(int i=0;i<getDID.length;i++) {
			Request_SyncClients request = new Request_SyncClients(mContext, getDID[i]);
			PendingRequestMaker.singleton(mContext).put(request);
			
		}
	}
	
	/**
	 * Marks one client for deletion rather than removing it. The row stays with DeleteCheck 1 and
	 * status E, and the owning device is flagged with NeedDel_Sync. FID is matched as its hex
	 * string in FID_Str.
	 */
	public static void OTA_DB_Delete(String DID_Str, byte[] FID, SQLiteDatabase W_db){
		ContentValues data_device =new ContentValues();
		String FID_Str = String_Byte.bytArrayToHex(FID);        	
		data_device.put("DeleteCheck", "1");
		data_device.put("ClientStatus", "E");
		W_db.update("tbClientList", data_device, "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str});
		
		// Cleared so the client columns are not also written into tbDeviceList, since both updates
		// share this ContentValues.
		data_device.clear();
		data_device.put("NeedDel_Sync", "1");
		W_db.update("tbDeviceList", data_device, "DID_Str=? ", new String[]{DID_Str});
	}
		
	//直接更新資料庫中Client的e-mail欄位，並將IsCard設為O
	public static void OTA_DB_InserEmail(String DID_Str, byte[] FID, String Email, SQLiteDatabase W_db){
		// A matching client row must exist, because the cursor is read right after moveToFirst
		// with no count check. IsCard becomes O in every case; only a row whose IsCard was Q also
		// gets ClientStatus 1.
		ContentValues data_device =new ContentValues();
		String FID_Str = String_Byte.bytArrayToHex(FID);
		
        String SQL_Str ="select IsCard from tbClientList where DID_Str= ? and FID_Str= ?";
        Cursor cursor = W_db.rawQuery(SQL_Str, new String[]{DID_Str,FID_Str});  
       
        cursor.moveToFirst(); 
        if(!cursor.getString(0).equals("Q"))	
        	data_device.put("IsCard", "O");
        else{
        	data_device.put("ClientStatus", "1");   
        	data_device.put("IsCard", "O");
        }
		data_device.put("Email", Email);

		W_db.update("tbClientList", data_device, "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str});
		cursor.close();
	}
	
	/**
	 * Applies a confirm-client reply and always returns true. The reply counts only if its
	 * sequence number is not below the stored CommSeq_SN. Its rolling number must also equal the
	 * admin rolling number from Infos, either after decrypting OTA_RollingNO_Encrypt with the
	 * device's DID_FID key or as the plain OTA_RollingNO.
	 */
	public static boolean  OTA_DB_InheritResult(ConfirmClientResult result ,String DID_Str, String FID_Str, byte[] OTA_RollingNO_Encrypt, int OTA_RollingNO, int OTA_seqNumber, SQLiteDatabase W_db, Context mContext){
		ContentValues data_client =new ContentValues();
		
		int OTA_Rolling_Int=0;
		Infos mInfos=Infos.singleton(mContext);
		int CurrentRolling = mInfos.getAdminRollingNO(DID_Str);
		// Without an encrypted value OTA_Rolling_Int stays 0, so the plain number decides unless
		// the current rolling number is 0.
		if (OTA_RollingNO_Encrypt!=null){
			byte[] AdminKey = null;
			try{
				AdminKey = mInfos.getDID_FID_Key(DID_Str);
			}catch (Exception e){

			}
			byte[] OTA_Rolling_byte = null;
			try {
				OTA_Rolling_byte = AESencrypt.AES_Decrypt(AdminKey, OTA_RollingNO_Encrypt);
			}catch (Exception e){

			}
			OTA_Rolling_Int =(int) String_Byte.BytesToInt(OTA_Rolling_byte);
		}
    	String SQL_Str ="select IsCard, CommSeq_SN, ClientStatus from tbClientList where DID_Str= ? and FID_Str= ?";
        Cursor cursor = W_db.rawQuery(SQL_Str, new String[]{DID_Str,FID_Str}); 
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
            int getSeq = cursor.getInt(1);	
            // Example: current rolling 5 and stored sequence 3. A reply with plain rolling 5 and
            // sequence 3 or 4 updates the row; one with sequence 2, or with rolling 4 and no
            // matching decrypted value, changes nothing.
            if((OTA_Rolling_Int==CurrentRolling||OTA_RollingNO==CurrentRolling)&&OTA_seqNumber>=getSeq){
		        switch (result) {
		        	case SERVER_REPLY_THAT_HE_IS_NOT_REGISTERED:
						data_client.put("IsCard", "M");
		        		W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str});
		        		break;
		        	case CLIENT_REPLY_THAT_HE_IS_CLIENT:
		        		data_client.put("IsCard", "O");
		        		W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str});
		        		break;
		        	case CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT:
		        		// A client already in status F is left untouched. Any other gets status G,
		        		// IsCard O and DeleteCheck 1, which is the state the DID and FID queries
		        		// of OTA_Screen_Clinet pick up.
		        		if (!cursor.getString(2).equals("F")){
			        		data_client.put("ClientStatus", "G");
			        		data_client.put("IsCard", "O");
			        		data_client.put("DeleteCheck", "1");
							W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str});
		        		}
		        		break;
		        	default:
		        		break;
		        }
        	}
        }
        cursor.close();
		return true;
    }
	
	//依照被刪除的Card紀錄，逐一送出刪除請求並刪除Client內Card紀錄
	//Type = All為全部裝置
	//Type = DID / FID為單一Device
	public static void OTA_Screen_Clinet(byte[] FID, String DID_Str, String Type, SQLiteDatabase W_db, Context mContext){
		
		String selectQuery ="";
		String[] selectArgs = null;
		Infos mInfos=Infos.singleton(mContext);
		
		// The All query keeps only deleted clients with IsCard O and Otp1 1, on devices whose
		// Mimetype characters 24 and 25, read as an integer, have bit 1 set. For 3, 3/2=1 and
		// 1%2=1 selects the device; for 4, 4/2=2 and 2%2=0 excludes it.
		if(Type.equals("All")) {        				
        	selectQuery = "Select DID_Str, FID, Email FROM tbClientList where (ClientStatus = 'D' or ClientStatus = 'E') and DeleteCheck='1' and IsCard='O' and  DID_Str in (select DID_Str from tbDeviceList where (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1) and Otp1='1'";
		}else if(Type.equals("DID")) {
        	// This query also accepts status G and ignores IsCard and Otp1, so it is limited to
        	// one device by DID_Str.
        	selectQuery = "Select DID_Str, FID, Email FROM tbClientList where (ClientStatus = 'D' or ClientStatus = 'E' or ClientStatus = 'G') and DeleteCheck='1' and DID_Str= ?";
        	selectArgs = new String[]{String.valueOf(DID_Str)};
        }else if(Type.equals("FID")) {
        	String_Byte.bytArrayToHex(FID);
        	selectQuery = "Select DID_Str, FID, Email FROM tbClientList where (ClientStatus = 'D' or ClientStatus = 'E' or ClientStatus = 'G') and DeleteCheck='1' and DID_Str= ?";
        	selectArgs = new String[]{String.valueOf(DID_Str)};
        }
        Cursor Client_cursor = W_db.rawQuery(selectQuery, selectArgs);
        if (Client_cursor.getCount() > 0) {
        	Client_cursor.moveToFirst();
        	String Email = Client_cursor.getString(2);
        	// Walks every selected row, and each one gets its own newly incremented sequence
        	// number.
        	for(int i=0;i<Client_cursor.getCount();i++) {
				String DID = Client_cursor.getString(0);
	        	//*** SN+1 *********************************************************************************   		
	        	int OTA_CommSN = mInfos.getAddCommSN(Client_cursor.getString(0),1);
	        	
	    		// The sequence number from getAddCommSN is fetched once per row so the queued
	    		// delete request and the local DeleteClientFromFID call use the same value.
	    		Request_DeleteClient request = new Request_DeleteClient(mContext, Client_cursor.getString(0), Client_cursor.getBlob(1), OTA_CommSN);
	    		PendingRequestMaker.singleton(mContext).put(request);
	    		
	    		// The local DeleteClientFromFID call runs right after queueing, not in response to
	    		// a reply.
	    		OTA_Data_Process.DeleteClientFromFID(Client_cursor.getString(0), Client_cursor.getBlob(1), W_db, mContext, OTA_CommSN, false, false);
	    		
				Client_cursor.moveToNext();
        	}        	
        }
        Client_cursor.close();
	}

}

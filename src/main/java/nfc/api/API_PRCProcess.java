/*
 * Runs an NFC key-exchange and registration protocol and stores its results in a local SQLite
 * database. It has two kinds of exchange. Peer-to-peer exchanges between an admin phone and a
 * client phone use byte frames that each start with a five-byte ASCII header: "start", "stat2",
 * "stat3", "stat4" and "stat5". Tag exchanges over IsoDep each write a record in parts, read a
 * one-byte length, read the data, and then branch on status bytes placed just after the MIME type.
 * Keys, the session key and the Context live in static fields shared by every call. The
 * constructor must therefore run before any database method, and each key-generating step must run
 * before the steps that use its keys.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.RSA_Encrypt;
import general.ssl.nfc.Scramble_Fun;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Every field and method is static, so all callers share one set of keys and one context.
 */
public class API_PRCProcess {
	/**
	 * Client RSA key pair, set by P2P_ClientRandom. P2P_AdminSendSession encrypts the admin
	 * session key with ClientPubKey.
	 */
	public static PublicKey ClientPubKey ;
	public static PrivateKey ClientPriKey ;
	/**
	 * Used by every method that opens API_DBHelper without its own Context argument. It stays null
	 * until an instance is constructed, and each later construction replaces it.
	 */
	private static Context mContext;
	public API_PRCProcess(Context context) {
		mContext = context;
	}

	
	//PRC
	public static byte[] AdminSessionKey = new byte[16];
	/**
	 * Admin RSA key pair, set by P2P_AdminSendSession together with the 16 random bytes of
	 * AdminSessionKey. AdminPriKey decrypts in P2P_Admin_CheckSessionKey, and AdminSessionKey is
	 * the AES key in P2P_AdminSendLast_PRC_TID.
	 */
	public static PublicKey AdminPubKey ;
	public static PrivateKey AdminPriKey ;
	
	//找到PRC_TID做更新，or 刪除 用
	public static void GetTID_Property(SQLiteDatabase W_db, ArrayList<byte[]> GetParam, String DID_Str){
		// Scans GetParam for the first entry whose first byte is 0x18 and treats the entry after
		// it as the TID serial. The serial is hex-encoded and looked up in tbPRC_TID for this DID.
		// If the 0x18 entry is the last one, get(k+1) throws.
		boolean GetDone = false;
		for(int k = 0 ;k< GetParam.size();k++){
			if(GetParam.get(k)[0] == new byte[]{0x18}[0]){
				String LastTID_NO = String_Byte.bytArrayToHex(GetParam.get(k+1));
				Cursor TID_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and SN_Str= ?", new String[]{DID_Str,LastTID_NO});
				if(TID_cursor.getCount()>0){
					GetDone = true;
				}
				TID_cursor.close();
				// Only the first 0x18 entry is considered.
				break;
			}
		}
		// When the serial was found, every row marked 'T' is confirmed by setting Admin_Client to
		// "0". Otherwise all such rows are deleted. Neither statement is limited to this DID, and
		// any exception is swallowed.
		try{
			if(GetDone){
				ContentValues data_log = new ContentValues(); 
				data_log.put("Admin_Client", "0"); 
				W_db.update("tbPRC_TID",data_log, "Admin_Client=?", new String[]{"T"});
			} else {
				String selectQuery = "Delete FROM tbPRC_TID where Admin_Client= 'T'"; 
				W_db.execSQL(selectQuery);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Fetches a TID from the tag: it writes the request built from Response1, reads the reply, and
	 * returns "GetAll" if the reply status is 0x01. Otherwise it sends the finish record 04 02,
	 * stores the reply through PRC_Response and returns "PRC_TID_OK". It returns "PRC_TID_Fail"
	 * only when an exception occurs.
	 */
	@SuppressLint("NewApi")
	public static String PRC_GetTID(byte[] Response1, String DID_Str,  IsoDep myCard,byte[] byte_DID) throws IOException{
		byte[] top_record;		//產生資料
		byte[] combine;
		byte[] Result;		//return資料
		byte[] GetLen;		//接收的nLen
		byte[] input_Len;	//要讀的資料長度
		byte[] GetData;		//接收的資料
		// 90 00 is the ISO 7816 success status word. It decides the flag passed to PRC_Response.
		byte[] ResultOK = new byte[]{(byte) 0x90, (byte) 0x00};
		String s="PRC_TID_Fail";
		try{
			top_record = IdoDep_Interface.IsoDep_PRC_TID(Response1);
			combine = IdoDep_Access.Wrap_NDEF(top_record);									//包Tnf, 7
			Result = IdoDep_Access.TransceiveTag(myCard,combine,"GetTID_Write","write");	//回res1
			
			// Sends the second part of the same record. Both writes are needed before the tag
			// reply can be read.
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			Result = IdoDep_Access.TransceiveTag(myCard,combine,"GetTID_Write","");	//回res1
			
			GetLen = IdoDep_Access.TransceiveTag(myCard,IdoDep_Access.Read_NDEF_Len(),"GetTID_Read","");	//回nLen,3
			// Only byte 1 of the length reply is used, so a single byte gives the number of bytes
			// to read.
			input_Len = new byte[]{GetLen[1]};
			GetData = IdoDep_Access.TransceiveTag(myCard,IdoDep_Access.Read_NDEF_Data(input_Len),"GetTID_Read","");		//回資料，7
			
			// The status byte sits three bytes after the MIME type. With a 10-character MimeType
			// it is GetData[13].
			if(GetData[GlobalVar.MimeType.length()+3] != 0x01){
				top_record = IdoDep_Interface.NoData_Combine(new byte[]{0x04,0x02});	//產生貼上資料	
				combine = IdoDep_Access.Wrap_NDEF(top_record);	//包Tnf, 7
				Result = IdoDep_Access.TransceiveTag(myCard,combine,"GetTID_Finish_Write","write");	//回res1

				combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
				Result = IdoDep_Access.TransceiveTag(myCard,combine,"GetTID_Finish_Write","");	//回res1
				
				// Both branches report success; they differ only in the flag telling PRC_Response
				// whether the finish write got 90 00.
				if(Arrays.equals(Result, ResultOK)){
					IdoDep_Interface.PRC_Response(GetData,true,byte_DID, mContext);	//存進DB並刪除 #P2P
					s="PRC_TID_OK";
				} else {
					IdoDep_Interface.PRC_Response(GetData,false,byte_DID, mContext);	//存進DB並刪除 #P2P
					s="PRC_TID_OK";
				}
			}else{
				s="GetAll";
			}
		} catch (Exception e){}
	 return s;
	}
	
	/**
	 * Builds the client's opening frame: "start" followed by a freshly generated 2048-bit RSA
	 * public key. RSA_Encrypt.generateKey publishes its result through the static fields public_k
	 * and private_k, so they are read immediately after the call.
	 */
	public static byte[] P2P_ClientRandom() throws Exception{
		byte[] start_byte;
		
		SecureRandom rnd = new SecureRandom();
		start_byte = "start".getBytes();
		RSA_Encrypt.generateKey(rnd, 2048);
		ClientPubKey = RSA_Encrypt.public_k;
		ClientPriKey = RSA_Encrypt.private_k;
		
		
		//Encode
		byte[] EncodeKey = RSA_Encrypt.ConvertPublicKeyToByte(ClientPubKey);
		// Header plus key. A key encoding of N bytes gives a frame of N+5 bytes.
		final int totoalLen = EncodeKey.length  + 5;
        byte[] combineCode = new byte[EncodeKey.length  + 5];	//pubkey + head 5
        
        // Indexes 0 to 4 take the header and every later index takes key byte i-5.
        for(int i= 0; i<totoalLen;i++){
        	if(i<5){
        		combineCode[i] = start_byte[i];
        	} else {
        		combineCode[i] = EncodeKey[i-5];
        	}  
        }
        
        return combineCode;
	}
	
	/**
	 * Admin reply to the client's key. It generates the admin RSA pair, fills AdminSessionKey in
	 * place with 16 random bytes, and encrypts that key with ClientPubKey. ClientPubKey must
	 * already hold the client's key.
	 */
	public static byte[] P2P_AdminSendSession() throws Exception{
		byte[] return_code;
		int total_len;
		byte[] start_byte;
		
		SecureRandom rnd = new SecureRandom();
		
		RSA_Encrypt.generateKey(rnd, 2048);
		
		rnd.nextBytes(AdminSessionKey);
		AdminPubKey = RSA_Encrypt.public_k;
		AdminPriKey = RSA_Encrypt.private_k;
		
		//encode Admin's PubKey
		byte[] AdminEncodePubKey = RSA_Encrypt.ConvertPublicKeyToByte(AdminPubKey);
		
		//encrypt AdminSessionKey with ClientPubKey
		byte[] EncryptAdminSessionKey = RSA_Encrypt.encrypt(AdminSessionKey, ClientPubKey);
		
		//Combine Start+encode public key+EncryptAdminSessionKey+Version
		byte[] Version = Integer.toString(GlobalVar.nowProtocol).getBytes();
		// Layout is "stat2", the encoded admin public key, the RSA-encrypted session key, then the
		// decimal text of GlobalVar.nowProtocol.
		start_byte = "stat2".getBytes();
		// Example: a P-byte key, a 256-byte ciphertext (one 2048-bit modulus) and version 12 as
		// two ASCII digits give P+263 bytes.
		total_len = AdminEncodePubKey.length + EncryptAdminSessionKey.length + Version.length + 5;
		return_code = new byte[total_len];	//Header + Key

		// Each index picks its source by range, and each source index is i minus the lengths of
		// the earlier parts.
		for(int i= 0; i<total_len;i++){
        	if(i<5){
        		return_code[i] = start_byte[i];
        	} else if(i <AdminEncodePubKey.length + 5){
        		return_code[i] = AdminEncodePubKey[i-5];
        	} else if(i<AdminEncodePubKey.length + 5 + EncryptAdminSessionKey.length){
        		return_code[i] = EncryptAdminSessionKey[i-AdminEncodePubKey.length-5];
        	} else{
        		return_code[i] = Version[i-AdminEncodePubKey.length-5-EncryptAdminSessionKey.length];
        	}
        }
		
		return return_code;
	}
	
	/**
	 * Client frame "stat3". It RSA-encrypts the given bytes with the AdminPubKey field, then
	 * appends this device's FID, a 16-byte user name and the extra text.
	 */
	public static byte[] P2P_ClientSendAddminSession(byte[] AdminPubKey_SesseionKey, String Extra_Str) throws Exception{	
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		byte[] start_byte = "stat3".getBytes();		
		byte[] EncryptSession = RSA_Encrypt.encrypt(AdminPubKey_SesseionKey, AdminPubKey);
		byte[] combineCode;
		
		
		Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity",null);
		// FID is column 1 of the first tbSecurity row. getBlob throws if the table is empty.
		Security_cursor.moveToFirst();
		byte[] FID = Security_cursor.getBlob(1);
		// OwnNM is copied into a zero-padded 16-byte field. A name longer than 16 bytes throws
		// ArrayIndexOutOfBoundsException.
		byte[] User_byte = new byte[16];
		for(int j=0;j<GlobalVar.OwnNM.getBytes().length;j++){
			User_byte[j] = GlobalVar.OwnNM.getBytes()[j];
		}
		
		// Size is 5 + ciphertext + FID + 16 + the character count of Extra_Str.
		combineCode = new byte[EncryptSession.length + 5 + FID.length + 16 + Extra_Str.length()];	//head + session + FID + user + extra
        
        int i;
        // This loop fills the header, ciphertext, FID and name. Its last range, the extra text,
        // matches no branch and is left to the next loop.
        for( i= 0; i<EncryptSession.length + 5 + FID.length + 16 + Extra_Str.length();i++){
        	if(i<5){
        		combineCode[i] = start_byte[i];
        	} else if(i<EncryptSession.length + 5){
        		combineCode[i] = EncryptSession[i-5];
        	} else if(i<EncryptSession.length + 5 + FID.length){
        		combineCode[i] = FID[i-5-EncryptSession.length];
        	} else if(i<EncryptSession.length + 5 + FID.length + 16){
        		combineCode[i] = User_byte[i-5-EncryptSession.length-FID.length];
        	}          	
        }
        
        // Copies the extra text bytes into the tail, offset by everything before it.
        for(i = EncryptSession.length + 5 + FID.length + 16; i<EncryptSession.length + 5 + FID.length + 16+Extra_Str.length();i++){
        	combineCode[i] = Extra_Str.getBytes()[i - 5-EncryptSession.length-FID.length-16];
        	
        }
        
        return combineCode;
	}
	
	//stat4 組PRC_TID
	public static byte[] P2P_AdminSendLast_PRC_TID() throws Exception{
		// Admin frame "stat4". It publishes PreparePRC_TID as the current PRC_TID and AES-encrypts
		// it through the native call with AdminSessionKey. P2P_AdminSendSession must have run
		// first, or the key is all zero.
		byte[] return_code;
		
		byte[] start_byte = "stat4".getBytes();
		//encrypt AES
		GlobalVar.PRC_TID = GlobalVar.PreparePRC_TID;
		byte[] Encode_PRC_AES = NDKactivity.CallAesEncrypt(GlobalVar.PRC_TID,AdminSessionKey);
		
		return_code = new byte[Encode_PRC_AES.length+5];	//Header + Key
		for(int i= 0; i<Encode_PRC_AES.length + 5;i++){
        	if(i<5){
        		return_code[i] = start_byte[i];
        	}  else {
        		return_code[i] = Encode_PRC_AES[i-5];
        	}
        }
		return return_code;
	}
	
	/**
	 * Decrypts the client's session key with AdminPriKey before anything else, so a decryption
	 * failure throws even for a known client.
	 */
	public static String P2P_Admin_CheckSessionKey(byte[] EncryptSessionKey, byte[] FID) throws Exception {
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		byte[] GetSessionKey = RSA_Encrypt.decrypt(EncryptSessionKey, AdminPriKey);	//decode
		String FID_Str = String_Byte.bytArrayToHex(FID);
		
		// Looks for an existing client of the current DID with this FID whose status is not D, E,
		// F or G.
		Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=? " +
				" and (ClientStatus<>'D' and ClientStatus<>'E' and ClientStatus<>'F' and ClientStatus<>'G')",new String[]{GlobalVar.DID_Get_Str,FID_Str});
		Client_cursor.moveToFirst();
		String s;
		//已經有存過 App
		if(Client_cursor.getCount()>0){
			// A matching client yields "PRC_Duplicate" without comparing keys. Otherwise the
			// decrypted key is compared byte for byte with AdminSessionKey and the result is
			// "valid" or "invalid".
			s = "PRC_Duplicate";
		}
		else{
			Client_cursor.close();
			if(Arrays.equals(GetSessionKey,AdminSessionKey))
			{
				s = "valid";
			}
			else{
				s = "invalid";
			}			
		}
			
		return s;
	}

	@SuppressLint("NewApi")
	public static String PRC_ClientRegister(byte[] Response1, String UserNM, String DID_Str, Context mContext) throws IOException{
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		byte[] top_record;		//產生資料
		byte[] combine;
		byte[] GetLen;		//接收的nLen
		byte[] input_Len;	//要讀的資料長度
		byte[] GetData;		//接收的資料
		String s = "CommError";
		try{
			top_record = IdoDep_Interface.IsoDep_PRC_ClientTap(Response1, UserNM,DID_Str, mContext);
			combine = IdoDep_Access.Wrap_NDEF(top_record);									//包Tnf, 7
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Write","write");	//回res1
			
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Write","");	//回res1
			
			// The second part is sent twice, so this record is written in three transceives where
			// the other exchanges use two.
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Write","");	//回res1
			
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(),"Register_Read","");	//回nLen,3
			input_Len = new byte[1];
			input_Len[0] = GetLen[1];
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(input_Len),"Register_Read","");		//回資料，7
			
			// 依回傳碼做處理
			if(GetData[GlobalVar.MimeType.length()+4] == 4 && GetData[GlobalVar.MimeType.length()+5] == 4){				
				if(GetData[GlobalVar.MimeType.length()+3] == new byte[]{0x0c}[0]){
					return "Register_Fail";
				}		
				if(GetData[GlobalVar.MimeType.length()+3] == new byte[]{0x0e}[0]){
					// APP clean the device & client
					W_db.execSQL("Delete FROM tbPRC_TID where DID_Str= ?", new Object[]{DID_Str});
					W_db.execSQL("Delete FROM tbClientList where DID_Str= ?", new Object[]{DID_Str});
					W_db.execSQL("Delete FROM tbDeviceList where DID_Str= ?", new Object[]{DID_Str});
			
					file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);
					return "Delete_Client";					
				}
				if (GetData !=null){
					IdoDep_Interface.PRC_Client_Response(GetData,true,mContext);
				}
			}

			//認證與註冊是都要給Finish才能結束。其中認證完成接收DeviceNM
			top_record = IdoDep_Interface.NoData_Combine(new byte[]{0x04,0x05});	//產生貼上資料
			// Both registration and authentication must send the finish record 04 05 before the
			// exchange ends.
			combine = IdoDep_Access.Wrap_NDEF(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Finish_Write","write");	//回res1
			
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Finish_Write","");	//回res1
			
			//等待回傳DeviceNM
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(),"Register_Finish_Read","");	//回資料LAN , 3
			input_Len = new byte[1];
			input_Len[0] = GetLen[1];
			byte[] GetData_finish = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(input_Len),"Register_Finish_Read","");		//回資料，7

			// A 4,5 pair marks the finish reply. Statuses 0x00 and 0x06 store the first reply, and
			// 0x0e wipes the device as above.
			if(GetData_finish[GlobalVar.MimeType.length()+4] == 4 && GetData_finish[GlobalVar.MimeType.length()+5] == 5){
				//after get the password and show in device
				if(GetData_finish [GlobalVar.MimeType.length()+3] == 0x00 || GetData_finish [GlobalVar.MimeType.length()+3] == 0x06){
					// Success Register(register, delete information)
					file_stream.writeText_continue("Info", "Input.txt", "Before PRC_Client_Response \n", true);
					try{
						// Passes the first reply GetData again, with the flag set to false. A
						// failure is only logged.
						IdoDep_Interface.PRC_Client_Response(GetData,false,mContext);
					} catch (Exception e){
						file_stream.writeText_continue("Info", "Input.txt", "Exception, After PRC_Client_Response \n", true);
					}
					file_stream.writeText_continue("Info", "Input.txt", "After PRC_Client_Response \n", true);
						
					//for alert for no right
					if (GetData_finish [GlobalVar.MimeType.length()+3] == 0x06){
						return "NoPermission";
					}

					// On status 0x00 it records the admin lock name from the finish reply and
					// clears Admin_Client on this DID's TID rows.
					API_General_Fun.GetAdminLockNM(GetData_finish,DID_Str,mContext,false,true,"",true);
					ContentValues data_Device = new ContentValues();
					data_Device.put("Admin_Client", "");
					W_db.update("tbPRC_TID",data_Device, "DID_Str=?",  new String[]{DID_Str});
					
					return "Unlock_OK";
				}
				if(GetData_finish [GlobalVar.MimeType.length()+3] == new byte[]{0x0e}[0]){
					
					// APP clean the device & client
					W_db.execSQL("Delete FROM tbPRC_TID where DID_Str= ?", new Object[]{DID_Str});
					W_db.execSQL("Delete FROM tbClientList where DID_Str= ?", new Object[]{DID_Str});
					W_db.execSQL("Delete FROM tbDeviceList where DID_Str= ?", new Object[]{DID_Str});
				
					file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);
					return "Delete_Client";				
				}
			}
			// Reached only when no branch returned, so early returns leave the card open.
			GlobalVar.myCard.close();  //release NFC
			s = "CommError";
		} catch (Exception e){}		
		return s;
	}
	
	/**
	 * Sends the update record in two parts and reads the reply. If bytes 4 and 5 after the MIME
	 * type are 4,6 and the status is 0x00 or 0x06, it records the admin lock name.
	 */
	public static String PRC_ClientUpdate(byte[] Response1, String DID_Str) throws IOException{		
		String s = "";
		byte[] top_record;		//產生資料
		byte[] combine;
		byte[] GetLen;		//接收的nLen
		byte[] input_Len;	//要讀的資料長度
		byte[] GetData;		//接收的資料
		
		try	{
			top_record = IdoDep_Interface.IsoDep_PRC_UpdateTap(Response1, DID_Str, mContext);
			combine = IdoDep_Access.Wrap_NDEF(top_record);									//包Tnf, 7
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Update_Write","write");	//回res1
			
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine,"Register_Update_Write","");	//回res1
			
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(),"Register_Update_Read","");	//回nLen,3
			input_Len = new byte[]{GetLen[1]};
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(input_Len),"Register_Update_Read","");		//回資料，7
			
			if(GetData[GlobalVar.MimeType.length()+4] == 4 && GetData[GlobalVar.MimeType.length()+5] == 6){
				//after get the password and show in device
				if(GetData[GlobalVar.MimeType.length()+3] == 0x00||GetData[GlobalVar.MimeType.length()+3] == 0x06){
					// Success Register
					API_General_Fun.GetAdminLockNM(GetData,DID_Str,mContext,false,true,"",true);
				}
			}
			
			// Set whenever no exception occurred, even if the reply did not match. It stays "" on
			// an exception.
			s = "Unlock_OK";
		}catch (Exception e){
			
		}
		return s;
	}
	
	
	/**
	 * Runs lookups on tbDeviceList and tbPRC_TID for the current DID without reading their rows or
	 * writing anything, and returns "PRC_Admin_OK".
	 */
	public static String PRC_Admin_AfterWrite(byte[] UserNM, byte[] FID){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ",new String[]{GlobalVar.DID_Get_Str});
		Device_cursor.moveToFirst();
		
		Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? ",new String[]{GlobalVar.DID_Get_Str});
		PRC_cursor.moveToFirst();
		PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID ",null);	//測試確認
		
		Device_cursor.close();
		PRC_cursor.close();
		return "PRC_Admin_OK";
	}
	
	/**
	 * Stores a newly written client on the admin side: it adds or replaces the client row, deletes
	 * the pending TID, appends a log entry and writes access rights. If the shared helper's
	 * database is closed, a new helper is opened.
	 */
	public static void SavePRC_DB(byte[] TID_SN, byte[] UserNM, byte[] FID) throws IOException{
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		if(!W_db.isOpen()){
			helper = new API_DBHelper(mContext);	
			W_db = helper.getWritableDatabase();
		}
		
		//查詢PRC_det 的 Device
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{GlobalVar.DID_Get_Str});
		// The device row for GlobalVar.DID_Get_Str must exist. Its column 5 is the DID blob and
		// column 2 the name.
		Device_cursor.moveToFirst();
		
		String FID_Str = String_Byte.bytArrayToHex(FID);
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);
		String DID_Str = String_Byte.bytArrayToHex(Device_cursor.getBlob(5));
		Infos mInfos = Infos.singleton(mContext);
		// The new client gets the stored comm serial plus one. For example, 7 becomes 8.
		int CommSN = mInfos.getCommSN(DID_Str)+1;     
		
		Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=?",new String[]{DID_Str,FID_Str});
		if(Client_cursor.getCount()==0){
			API_DBHelper.appendClientList(Device_cursor.getBlob(5), Device_cursor.getString(2), TID_SN, new String(UserNM), "N", "", System.currentTimeMillis(),
					"", "", "", "", "P", FID, FID_Str, "M", null, null, null, 0L, 0L, "", "", "", "1", CommSN, "1", "1", W_db , "tbClientList");
		} else {	//如果有APP，則刪除再重新
			//刪除APP
			Client_cursor.moveToFirst();
			String Email = "";
			// An existing client's email (column 25) is kept so the delete-and-reinsert below does
			// not lose it.
			if(Client_cursor.getString(25)!=null){
				Email = Client_cursor.getString(25);
			}
			
			String selectQuery = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "' and FID_Str= '" + FID_Str + "'";
			W_db.execSQL(selectQuery);
			//重新加入
			API_DBHelper.appendClientList(Device_cursor.getBlob(5), Device_cursor.getString(2), TID_SN, new String(UserNM), "N", "", System.currentTimeMillis(),"", "", "", "", "P", FID, FID_Str, "M", 
					null, null, null, 0L, 0L, "", "", Email, "1", CommSN, "1", "1", W_db , "tbClientList");	//取代原本FID
		}
		ContentValues data_client = new ContentValues();
		data_client.put("Unread","1");
		// Sets Unread on this device's rows with SN_Str '00'.
		W_db.update("tbClientList", data_client, "DID_Str= ? and SN_Str='00'", new String[]{DID_Str});	//Admin燈號
		Client_cursor.close();
		
		//刪除PRC
		Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where FID_Str=? and SN_Str= ?",new String[]{FID_Str,SN_Str});
		Client_cursor.moveToFirst();
		
		// The pending TID entry is removed once the client is stored.
		String selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "' and SN_Str= '" + String_Byte.bytArrayToHex(TID_SN) + "'";
		W_db.execSQL(selectQuery);
		
		// Each DID has its own log table. The newest row's column 7 seeds the next log entry, or 0
		// when the table is empty.
		Cursor Log_cursor = W_db.rawQuery("SELECT * FROM tbLog_"+DID_Str+" order by SN DESC limit 1",null);	//最後一筆log
		Log_cursor.moveToFirst();
		int nowLogSN = 0;
		if(Log_cursor.getCount()>0){
			nowLogSN = Log_cursor.getInt(7);
		}
		API_DBHelper.appendLog(System.currentTimeMillis(), new String(UserNM), 12, Device_cursor.getBlob(5),
				FID_Str, nowLogSN, "", "", "1", W_db, "tbLog");
		
		//access存入資料庫
		String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
		// Looks for a template row with empty DID and FID. With none, the standard access data is
		// written; otherwise InsertAccessDB is used.
		Cursor access_cursor = W_db.rawQuery(SQLStr, null);
		if(access_cursor.getCount()==0){
			AccessRight.temp_AccessData = AccessRight.Std_AccessData;
			AccessRight.ByteToDBAccess(AccessRight.temp_AccessData, new byte[]{}, DID_Str, FID_Str, TID_SN, "", W_db);
		} else {
			AccessRight.InsertAccessDB(DID_Str, FID_Str,TID_SN,mContext);
		}
		access_cursor.close();
		
		Infos.singleton(mContext);
		
		Log_cursor.close();
		Device_cursor.close();
		Client_cursor.close();
	}
	
	/**
	 * Parses an admin payload and, when allowed, replaces this device's records with it. It
	 * returns "DID" plus the DID bytes, "PRC_Duplicate", "Admin_Removed", or null for a payload
	 * that is too short or unmarked.
	 */
	public static String PRC_TID_Transfer(byte[] PRC_ReturnCode) throws IOException{	//回傳data後，把key拿出來
		// The payload must carry this byte at index 49.
		byte[] EndCode = new byte[]{(byte) 0xff};		//Admin Data 標記

		byte[] DID = new byte[16];
		byte[] S2  = new byte[16];
		byte[] RandomKey  = new byte[16];
		
		byte[] TID_SN = new byte[1];
		byte[] DN  = new byte[16];
		byte[] DIN  = new byte[16];
		byte[] ReturnFID  = new byte[16];			//FID
		byte[] Admin_Name  = new byte[16];			//getAdminNM
		byte[] AccessRightCode  = new byte[16];			//getAccess
		byte[] DeAccessCode  = new byte[16];			//getDefaultAccess
		// A fixed 16-byte pattern. When the payload's last block equals it, SIM key derivation is
		// skipped.
		byte[] LastEnd = new byte[16];
		LastEnd[0] = 0x01;
		LastEnd[1] = (byte) 0xFF;
		LastEnd[2] = 0x02;
		LastEnd[3] = (byte) 0xFF;
		LastEnd[4] = 0x01;
		LastEnd[5] = (byte) 0xFF;
		LastEnd[6] = 0x02;
		LastEnd[7] = (byte) 0xFF;
		LastEnd[8] = 0x01;
		LastEnd[9] = (byte) 0xFF;
		LastEnd[10] = 0x02;
		LastEnd[11] = (byte) 0xFF;
		LastEnd[12] = 0x01;
		LastEnd[13] = (byte) 0xFF;
		LastEnd[14] = 0x02;
		LastEnd[15] = (byte) 0xFF;

		byte[] GetLast = new byte[16];
		API_DBHelper helper = API_DBHelper.getInstance(mContext);	
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// Fixed prefix: DID at 0–15, S2 at 16–31, RandomKey at 32–47, TID serial at 48, marker at
		// 49, and the DN length at 50.
		if(PRC_ReturnCode.length > 51 && PRC_ReturnCode[49] == EndCode[0]){           //Admin Data
			int i;
			for( i=0;i<16;i++){
				DID[i] = PRC_ReturnCode[i];
			}
			for(i=0;i<16;i++){
				S2[i] = PRC_ReturnCode[i+16];
			}
			for(i=0;i<16;i++){
				RandomKey[i] = PRC_ReturnCode[i+32];
			}
			TID_SN[0] = PRC_ReturnCode[48];
			int DN_len = PRC_ReturnCode[50];
			// Lengths are signed bytes, so values of 0x80 and above are negative and rejected. The
			// length test also guarantees that the DIN length byte exists.
			if(DN_len < 0 || DN_len > DN.length || PRC_ReturnCode.length <= DN_len+51){
				return null;
			}
			for(i=0;i<DN_len;i++){
				DN[i] = PRC_ReturnCode[i+51];
			}

			int DIN_len = PRC_ReturnCode[DN_len+51];
			// Ensures the Admin length byte at DN_len+DIN_len+68 exists. Before it come DIN and a
			// 16-byte FID.
			if(DIN_len < 0 || DIN_len > DIN.length || PRC_ReturnCode.length <= DN_len+DIN_len+68){
				return null;
			}
			for(i=0;i<DIN_len;i++){
				DIN[i] = PRC_ReturnCode[i+DN_len+52];
			}
	  	//copy 出來
			for(i=0;i<16;i++){
				ReturnFID[i] = PRC_ReturnCode[i+DN_len+DIN_len+52];
			}

			int Admin_len = PRC_ReturnCode[DN_len+DIN_len+68];
			// After the name come the rolling number (4 bytes), access right (16), default access
			// (16), admin comm serial (4), admin FID (16) and the last block (16), ending at
			// DN+DIN+Admin+141. Payloads over 200 bytes must also hold a 48-byte credential.
			if(Admin_len < 0 || Admin_len > Admin_Name.length
					|| PRC_ReturnCode.length < DN_len+DIN_len+Admin_len+141
					|| (PRC_ReturnCode.length > 200 && PRC_ReturnCode.length < DN_len+DIN_len+Admin_len+141+48)){
				return null;
			}
			for(i=0;i<Admin_len;i++){
				Admin_Name[i] = PRC_ReturnCode[i+DN_len+DIN_len+69];
			}

			byte[] rolloing_byte = new byte[4];
			for(i=0;i<4;i++){
				rolloing_byte[i] = PRC_ReturnCode[i+DN_len+DIN_len+Admin_len+69];
			}
			// Example: DN 4, DIN 6 and name 5 bytes put the rolling number at 84–87 and the last
			// block at 140–155. A payload of at least 156 bytes is required, or 204 with the
			// credential.
			int RollingNO = (int) String_Byte.BytesToInt(rolloing_byte);

  	//AccessRight
			for(i=0;i<16;i++){
				AccessRightCode[i] = PRC_ReturnCode[i+3+DN_len+DIN_len+Admin_len+70];
			}

			//getDefaultAccess
			for(i=0;i<16;i++){
				DeAccessCode[i] = PRC_ReturnCode[i+3+DN_len+DIN_len+Admin_len+70+16];
			}

  	//Admin CommSN  ADD 4
			byte[] AdminCommSN_byte = new byte[4];
			for(i=0;i<4;i++){
				AdminCommSN_byte[i] = PRC_ReturnCode[i+3+DN_len+DIN_len+Admin_len+70+16+16];
			}
			int AdminCommSN = (int) String_Byte.BytesToInt(AdminCommSN_byte);

			//Admin FID  ADD 16
			byte[] AdminFID_byte = new byte[16];
			for(i=0;i<16;i++){
				AdminFID_byte[i] = PRC_ReturnCode[i+3+DN_len+DIN_len+Admin_len+70+16+16+4];
			}
			String AdminFID_Str = String_Byte.bytArrayToHex(AdminFID_byte);

			for(i=0;i<16;i++){
				GetLast[i] = PRC_ReturnCode[i+3+DN_len+DIN_len+Admin_len+70+16+16+4+16];
			}

			String TID = String_Byte.bytArrayToHex_Split(TID_SN);
			
			file_stream.writeText_continue("Info", "P2P.txt", "TID: "+TID+"\n", true);


			//Credential Data ADD 48
			byte[] CredentialData = new byte[48];
			// The credential follows the last block and is read only when the payload exceeds 200
			// bytes.
			if (PRC_ReturnCode.length>200){
				for(i=0;i<48;i++){
					CredentialData[i] = PRC_ReturnCode[i+DN_len+DIN_len+Admin_len+141];
				}
			}

			//讀取FID，純粹判斷要不要 ADD new或modify
			Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity",null);
			Security_cursor.moveToFirst();
			byte[] FID = new byte[]{};
			String FID_Str = "";
			String DID_Str = "";
			
			boolean AppendDB = false;
			boolean DeleteDB = false;
			// With no tbSecurity row, neither flag is set and the result is "PRC_Duplicate".
			if(Security_cursor.getCount()!=0){
				FID = Security_cursor.getBlob(1);
				FID_Str = String_Byte.bytArrayToHex(FID);
				DID_Str = String_Byte.bytArrayToHex(DID);
				Infos mInfos = Infos.singleton(mContext);
				int DeleteSN = mInfos.getDeleteSN(DID_Str);
				Cursor PRC_cursor = W_db.rawQuery("SELECT RollingNO FROM tbPRC_TID where DID_Str=? ",new String[]{DID_Str});
				PRC_cursor.moveToFirst();
				
				Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ",new String[]{DID_Str});
				
				Cursor Device_cursor = W_db.rawQuery("SELECT RollingNO FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str});
				Device_cursor.moveToFirst();
				// With no clients for this DID, the payload is accepted only if no TID row exists
				// either.
				if(Client_cursor.getCount() == 0){	//新ADD or Modify
					if (PRC_cursor.getCount() == 0){
						DeleteDB = true;
						AppendDB = true;
					}
				} else {
					// Needs a tbDeviceList row for the DID, since getInt reads its first row.
					int CurrenetRolling_fromAdmin = Device_cursor.getInt(0);
					//需要判斷上一次的RollingNO是否存在
					int CurrenetRolling_fromClient = 0;
					if(PRC_cursor.getCount()>0){
						CurrenetRolling_fromClient = PRC_cursor.getInt(0);
					}
					
					//防護 newAdmin fail，若新RollingNO 大於 current RollingNO 則ADD
					if(CurrenetRolling_fromAdmin>0){
						// Example: stored rolling 5, incoming 6 means a newer lock, so it is
						// accepted. With incoming 5, it is accepted only if AdminCommSN ≥
						// DeleteSN, such as 10 ≥ 8. With DeleteSN 12 the result is
						// "Admin_Removed".
						if(RollingNO>CurrenetRolling_fromAdmin){	//新鎖Data B > A
							DeleteDB = true;
							AppendDB = true;
						} else {
							if(RollingNO == CurrenetRolling_fromAdmin && AdminCommSN>=DeleteSN){	//同RollingNO，且Admin CommSN 未早於刪除
								DeleteDB = true;
								AppendDB = true;
							}
							else {
								return "Admin_Removed";
							}
						}
					} else {	//新鎖，因為RollingNO永遠是 >0
						// With no positive device rolling number, the incoming value is compared
						// against the TID row's value instead. A lower value counts as a
						// duplicate.
						if(RollingNO<CurrenetRolling_fromClient){
							return "PRC_Duplicate";
						}
						else{
							//只要比自己RollingNO大，就可以Open，鎖還沒被開過，ADD
							DeleteDB = true;
							AppendDB = true;
						}
						
					}	
				}		
				
				Security_cursor.close();
				Client_cursor.close();
				Device_cursor.close();
				PRC_cursor.close();
			}
				
			// Clears this DID from the device, client, TID and access tables before the payload is
			// reinserted.
			if(DeleteDB){	//新ADD or Modify
				//清除此鎖的Admin DB
				String selectQuery = "Delete FROM tbDeviceList where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				selectQuery = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				
				selectQuery = "Delete FROM tbAccessRight where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
			}
			
			//需要新增
			if(AppendDB){
				//ADD Admin Device Table
				API_DBHelper.appendDeviceList(new String(DN), new String(DIN), new String(Admin_Name), GlobalVar.simNum, DID, TID_SN, RandomKey, S2, "", "P",
					"", "", "", "","1",
					"", "", "", "", "", "", "", "", "", "", 0, FID_Str, "", "", "","",
					"", "", "", 0, GlobalVar.MimeType, "1", 0, AdminFID_Str, null, "", "","1",W_db,"tbDeviceList");
				
				//自動加入Admin
				API_DBHelper.appendClientList(DID, new String(DIN), TID_SN, GlobalVar.OwnNM, "N", "",
					System.currentTimeMillis(), "", "", "", "", "P", FID, FID_Str,"M", null, null, null, 0L, 0L, "", "", "", "1", AdminCommSN, "1", "1",W_db,"tbClientList");
				
				Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ",new String[]{DID_Str});
				Client_cursor.moveToFirst();
				
				//ADD PRC_TID
				API_DBHelper.appendPRC_TID(DID, S2, RandomKey, TID_SN, "C", FID, RollingNO,"",W_db,"tbPRC_TID");
				
				ContentValues data_client = new ContentValues(); 
				// Records the admin comm serial and rolling number for this DID in tbNewSeqNO.
				data_client.put("SeqNO",AdminCommSN);
				data_client.put("RollingNO", RollingNO);
				W_db.update("tbNewSeqNO",data_client, "DID_Str= ?", new String[]{DID_Str});
				if (PRC_ReturnCode.length>200){ //if exist credential data to storage
					ContentValues data = new ContentValues(); 
				    data.put("Credential",CredentialData);						
					W_db.update("tbPRC_TID",data, "DID_Str= ?", new String[]{DID_Str});
				}
				

				ContentValues data_client1 = new ContentValues(); 
				// The scrambled fixed string and RandomKey feed GetSID, and its first 16 bytes
				// become the key material below.
				String temp_simNum =  Scramble_Fun.Scramble_SIM("12345678901234567890");
				if(!Arrays.equals(LastEnd, GetLast)){
					byte[] PRC_RandomSimNO = RandomKey;
					byte[] S3 = S2;
					byte[] Read_RandomSimNO=null;

					try{
						Read_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(temp_simNum,PRC_RandomSimNO), 16);
					}catch (Exception e){
						
					}
					// Decrypts that material with S2, then re-encrypts the result with RandomKey.
					// The first 16 bytes are stored as the FID key on the device row and as the
					// TID key on the TID row.
					byte[] DID_FID_Key = NDKactivity.CallAesDecrypt(Read_RandomSimNO, S3);
					S3 =Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key,PRC_RandomSimNO), 16);
					data_client1.put("SDID_FID_Key", S3);
					data_client1.put("SimKeyFlag", "1");
					W_db.update("tbDeviceList",data_client1, "FID_Str=? and DID_Str= ?", new String[]{FID_Str,DID_Str});
					data_client1.clear();
					data_client1.put("SDID_TID_Key", S3);
					W_db.update("tbPRC_TID",data_client1, "DID_Str= ?", new String[]{DID_Str});
				}
				else{
					data_client1.put("SimKeyFlag", "1");
					W_db.update("tbDeviceList",data_client1, "FID_Str=? and DID_Str= ?", new String[]{FID_Str,DID_Str});
				}
				//AccessRight
				String selectQuery = "Delete from tbAccessRight where DID_Str='" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				
				//Admin's token 去那台開
				AccessRight.ByteToDBAccess(DeAccessCode,AccessRightCode, DID_Str,GlobalVar.FID_Get_Str,TID_SN, "",W_db);

				// The raw DID bytes are decoded with the platform default charset.
				return "DID"+new String(DID);
			} else {
				return "PRC_Duplicate";
			}
		} 
		else
			return null;
	} 
	
	
	
	
	//-----------------APP P2P協定--------------------------------
	public static byte[] ClientSendFinal(byte[] Result) throws Exception
	{
		// Client closing frame: "stat5" followed by the first 13 bytes of Result, 18 bytes in
		// total. A Result shorter than 13 bytes throws.
		byte[] return_code;
		byte[] start_byte = "stat5".getBytes();
		
		return_code = new byte[18];	//Header 5 + Result
		for(int i= 0; i<18;i++){
        	if(i<5){
        		return_code[i] = start_byte[i];
        	}  else {
        		return_code[i] = Result[i-5];
        	}
        }
		
		return return_code;
	}

}

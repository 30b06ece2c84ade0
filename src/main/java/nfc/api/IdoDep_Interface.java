/*
 * Builds the NDEF records a phone sends to a lock over IsoDep for the pairing, auth, IPA and PRC
 * exchanges, and parses the lock's replies into static fields and SQLite rows. Each request
 * builder puts a three-byte header (two command bytes and one length byte) in front of a payload
 * using IdoDep_Access.NDEF_data. It then puts a MIME-type record prefix from MimeTypeWrape in
 * front of both. Replies are read at fixed offsets shifted by GlobalVar.OffSet, and key derivation
 * and checks are handed to NDKactivity native calls. Many values pass between methods only through
 * static fields, so call order matters: a request builder stores the nonce, challenge or time that
 * the matching reply parser reads later.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * All members are static, so the class holds the state of one exchange at a time; starting a
 * second exchange before the first reply is parsed overwrites the shared arrays.
 */
public class IdoDep_Interface {
	/*Global*/
	public static int LogState;
	/**
	 * PairingIn draws a fresh random 16-byte value here and sends it in the pairing request.
	 * PairingRespose hands it to the native pairing check, so the two must run in that order.
	 */
	public static byte[] OriginalCode = new byte[16];
	/*IPA*/
	public static byte[] OriginalCode_IPA = new byte[16];
	/**
	 * Hex form of the DID from the last AuthRespose or AuthRespose2 call. PRC_Client_Response uses
	 * it to choose which device rows to change, so it must run after one of them.
	 */
	private static String Auth_DID_Str="";
	/**
	 * Challenge sent by the lock and read from its auth reply; AuthRespose2 signs it with the
	 * device key to form the answer it returns.
	 */
	private static byte[] Auth_Challenge1=new byte[16];

	/**
	 * IPARespose or IPARespose_SHA204 fill these from the lock's IPA reply. IPA_DID_FID_Key ends
	 * up holding the decrypted or natively derived key, not the bytes as received.
	 */
	public static byte[] IPA_DID = new byte[16];
	public static byte[] IPA_DID_FID_Key=new byte[16];
	public static byte[] IPA_DN = new byte[16];
	public static byte[] IPA_DID_FID_SN=new byte[1];
	/**
	 * The first 16 bytes of Call_SSL.GetSID over IPA_RandomKey, recomputed each time a fresh
	 * IPA_RandomKey is drawn.
	 */
	public static byte[] IPA_RandomSimNO=new byte[16];
	public static byte[] IPA_RandomKey=new byte[16];
	/*Pairing*/
	public static byte[] Pair_DID=new byte[16];
	public static byte[] Pair_DID_FID_Key=new byte[16];
	/**
	 * Pair_DID and this SN byte come from the native pairing result in PairingRespose.
	 */
	public static byte[] Pair_DID_FID_SN=new byte[1];
	/**
	 * The auth methods reload this from the device table. After an auth call it belongs to the
	 * authenticated device, not to the last pairing.
	 */
	public static byte[] Pair_RandomSimNO=new byte[16];
	public static byte[] Pair_RandomKey=new byte[16];
	/*PRC*/
	public static byte[] PRC_TID_SN=new byte[16];
	public static byte[] PRC_RandomSimNO=new byte[16];
	/**
	 * PRC_Client_Response draws a fresh random key here. The key itself is stored in the device
	 * tables, not the value derived from it.
	 */
	public static byte[] PRC_RandomKey=new byte[16];
	/**
	 * Device key encrypted under a derived SIM value. PairingRespose, PRC_Client_Response, the IPA
	 * parsers and the auth methods all write it, so it reflects whichever ran last.
	 */
	public static byte[] SDID_FID_Key=new byte[16];
	/*Auth*/
	public static byte[] Auth_Challenge2=new byte[16];

	/**
	 * AuthRespose copies all 16 bytes. PairingRespose copies only up to the first zero byte and
	 * leaves the later bytes as they were.
	 */
	public static byte[] FW_Version =new byte[16];
	/**
	 * Rolling counter taken from bytes 49 to 52 of the native pairing result through
	 * String_Byte.BytesToInt.
	 */
	public static int intRolling=0;
	/**
	 * Lock time in seconds from the pairing reply; LogTime holds the same value in milliseconds.
	 */
	public static byte[] Pair_response_time=new byte[4]; 
	/**
	 * Seconds since the epoch written into the last auth request. IPARespose_SHA204 passes it to
	 * the native IPA check, so an auth request must be built first.
	 */
	public static byte[] auth_time=new byte[4]; 
	public static long[] LogTime=new long[1];
	/**
	 * Device name bytes from offset 66 of an auth reply.
	 */
	public static byte[] DeviceNM=new byte[16];
	/**
	 * Single byte from offset 98 of an auth reply.
	 */
	public static byte[] PowerValue=new byte[1];
	
	/**
	 * Taken from offsets 83 to 98 of the SHA204 IPA reply and appended to that method's output.
	 */
	public static byte[] AccessCode =new byte[16];
	/**
	 * Taken from the tail of the pairing reply; where it starts depends on the reply length (see
	 * PairingRespose).
	 */
	public static byte[] SeqHashKey =new byte[16];
	/**
	 * Set only from a pairing reply longer than 147 bytes, as the four bytes before the last two;
	 * left unchanged otherwise.
	 */
	public static byte[] Seq_NO =new byte[4];
	
	/**
	 * Auth_Out sends the full-list auth request while this is true. Auth_Out clears it when the
	 * lock's status byte marks a repeat tap, and later calls then use the single-DID request.
	 */
	public static boolean FirstTime = false;
	public static boolean MoreDID = false;
	/**
	 * Builds the auth request that lists the known devices: FID, a fresh 16-byte challenge kept in
	 * Auth_Challenge2, and the current time kept in auth_time. Then come 17 bytes per device: a
	 * 16-byte DID from cursor column 5 and one SN byte from column 6. With TenDID the count is
	 * forced to 10, so only the first ten rows are sent. The second command byte comes from
	 * InComCode[0], and the cursor is closed here.
	 */
	public static byte[] SendAuth_Request(Cursor Device_cursor, boolean TenDID, byte[] InComCode, Context mContext) throws Exception 
	{
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		byte[] DID = new byte[16];
		DID[0]=(byte) 0xff;
		DID[1]=(byte) 0xff;
		byte[] DID_FID_SN = new byte[1];
		DID_FID_SN[0]=(byte) 0xff;
		int Device_count = Device_cursor.getCount();
		/*ComCode*/
		byte[] ComCode= new byte[2];
		ComCode[0]=2;
		ComCode[1]=InComCode[0];
		
		if(TenDID==true)
			Device_count =10;
		/*data Len: FID(16) + challenge(16) + auth_time(4) + 17 per DID + header(3)*/
		int data_Len =  Device_count*17+32+3 + 4;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		byte[] DataByte = new byte[data_Len-3] ;

		/*auth_time 4 byte*/
		int IntTime = (int) (System.currentTimeMillis() / 1000);
		auth_time=String_Byte.IntToBytes(IntTime);

		SecureRandom srANDOM = new SecureRandom();
		srANDOM.nextBytes(Auth_Challenge2);
		srANDOM.nextBytes(Auth_Challenge2);
		/*FID 16 byte*/
		for (int j = 0; j < 16; j++) { DataByte[j] = API_DB_Check_Write.FID[j]; } 
		/*Challenge 16 byte*/
		for (int j = 0; j < 16; j++) {
			DataByte[j+16] = Auth_Challenge2[j];
		}
		/*auth_time 4 byte*/
		for (int j = 0; j < 4; j++)
		{
			DataByte[j+32] = auth_time[j];
		}
		// DID + DID_FID_SN for each device
		int i;
		Device_cursor.moveToFirst();
		for(i=0;i<Device_count;i++){
			 DID = Device_cursor.getBlob(5);
			 DID_FID_SN = Device_cursor.getBlob(6);
			 // Device i fills payload bytes 36+17i to 52+17i; the last of these is its SN byte.
			 for (int j = 0; j < 16; j++)  {DataByte[i*17+36+j] = DID[j];}
			 DataByte[i*17+36+16]= DID_FID_SN[0];
			Device_cursor.moveToNext();
		}

		// Recomputed without the 3-byte header, giving the payload length that goes into the
		// length byte.
		data_Len =  Device_count*17+32+4;

		// With ten devices data_Len is 206, and toByteArray returns {0x00, (byte)0xCE}; the check
		// below takes index 1 in that case.
		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = new byte[3];

		/*BigInteger adds a leading sign byte above 127*/
		if(data_Len > 127)
			combineCode = new byte[]{ComCode[0],ComCode[1],data_lenCode[1]};
		else
			combineCode = new byte[]{ComCode[0],ComCode[1],data_lenCode[0]};
		// The 3-byte header goes in front of the payload first, then the MIME-type prefix goes in
		// front of both.
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		/*mimetype 加在前面*/
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		Device_cursor.close();
		return top_record;
	}

	/**
	 * Builds the short auth request for one DID: a fresh challenge in Auth_Challenge2, then the
	 * DID and SN byte from the first tbDeviceList row whose hex DID matches. With no matching row
	 * the defaults are sent: a DID beginning 0xff 0xff, and SN 0xff. The payload is a fixed 33
	 * bytes, so the header length is 36, the length byte is 33 and the second command byte is 6.
	 */
	public static byte[] SendAuth_Request_ManyDID(byte[] DID_byte, Context mContext) throws Exception 
	{
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		byte[] DID = new byte[16];
		DID[0]=(byte) 0xff;
		DID[1]=(byte) 0xff;
		byte[] DID_FID_SN = new byte[1];
		DID_FID_SN[0]=(byte) 0xff;
		
		String selectQuery = "SELECT * FROM tbDeviceList" + " where DID_Str='"+String_Byte.bytArrayToHex(DID_byte)+"'";
		Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
		

		int Device_count = Device_cursor.getCount();
		
		/*ComCode*/
		byte[] ComCode = new byte[2];
		ComCode[0]=2;
		ComCode[1]=6;
		
		/*data Len*/
		int data_Len = 36;
		
		BigInteger.valueOf(data_Len).toByteArray();
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		byte[] DataByte = new byte[data_Len-3] ;
		
		SecureRandom srANDOM = new SecureRandom();
		srANDOM.nextBytes(Auth_Challenge2);
		srANDOM.nextBytes(Auth_Challenge2);


		// DID
		int i;
		Device_cursor.moveToFirst();
		for(i=0;i<Device_count;i++){
			 DID = Device_cursor.getBlob(5);
			 DID_FID_SN = Device_cursor.getBlob(6);
		}
		
		for (int j = 0; j < 16; j++)  {DataByte[j] = Auth_Challenge2[j];}
		for (int j = 0; j < 16; j++)  {DataByte[j+16] = DID[j];}
		DataByte[32]= DID_FID_SN[0];
		
		data_Len= 33;
		
		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = new byte[3];

		
		combineCode = new byte[]{ComCode[0],ComCode[1],data_lenCode[0]};
		
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		/*mimetype 加在前面*/
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		Device_cursor.close();
		return top_record;
	}

	/**
	 * Sends an auth request to the card and returns the raw reply read back. On a first tap the
	 * full device list is sent, with command byte 9 or 8 for a firmware update (more than ten
	 * devices or not) and 7 or 1 otherwise. Later taps send the single-DID request for DID_byte.
	 * The record is written as two NDKactivity-wrapped commands, then the NDEF length is read and
	 * the data fetched. Exceptions are caught, and GetData is returned as it stands, empty if the
	 * read was not reached.
	 */
	@SuppressLint("NewApi")
	public static byte[] Auth_Out(IsoDep myCard, boolean IsFW_update, byte[] DID_byte, Context mContext) throws Exception {
		byte[] GetData = new byte[0];
		byte[] top_record = new byte[0];
		byte[] MisMatchedDID = new byte[1];
		MisMatchedDID[0]= (byte) 0x01;
		
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT * FROM tbDeviceList";
		Cursor Device_cursor = W_db.rawQuery(selectQuery,null);
		
		byte[] combine = null;
		if(IsFW_update)
			if(FirstTime)
			{
				myCard.connect();
				
				if(Device_cursor.getCount()>10)
					top_record = SendAuth_Request(Device_cursor, true, new byte[]{(byte) 9}, mContext);
				else
					top_record = SendAuth_Request(Device_cursor, false, new byte[]{(byte) 8}, mContext);
				
			}else
				top_record = SendAuth_Request_ManyDID(DID_byte, mContext);
		else
			if(FirstTime)
			{
				if(!myCard.isConnected())
					myCard.connect();
				
				if(Device_cursor.getCount()>10)
					top_record = SendAuth_Request(Device_cursor, true, new byte[]{(byte) 7}, mContext);
				else
					top_record = SendAuth_Request(Device_cursor, false, new byte[]{(byte) 1}, mContext);
				
			}else
				top_record = SendAuth_Request_ManyDID(DID_byte, mContext);
		
		combine = NDKactivity.byteWrapNDEF(top_record);
		
		
		try {
			/*WriteInstruction*/
			IdoDep_Access.TransceiveTag(myCard, combine, "Auth_Write","write");
			combine = NDKactivity.byteWrapNDEF2nd(top_record);
			IdoDep_Access.TransceiveTag(myCard, combine, "Auth_Write","");
		
			/*ReadInstruction*/
			if(!myCard.isConnected())
				myCard.connect();

			byte[] GetLen = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Auth_Read","");
			byte[] input_Len = new byte[] {GetLen[1]};
			
			GetData = myCard.transceive(IdoDep_Access.Read_NDEF_Data(input_Len));
			GetData = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Auth_Read","");
			
			// The byte after the three leading bytes and the MIME type is the lock's status. A
			// value of 0x01 makes later calls switch to the single-DID request.
			if(GetData[GlobalVar.MimeType.length()+3]==MisMatchedDID[0]){
				//Not First Tap
				FirstTime = false;
				
			}
			Device_cursor.close();
			
		} catch (Exception e) {
		}
		return GetData;
	}

	/**
	 * Builds the pairing request with command {1,1} and a 100-byte payload: device IN, device DN,
	 * FID, current time, user name, App_Key_Seed and a fresh OriginalCode. Each field is 16 bytes
	 * except the 4-byte time. The header length is 103 = 100 + 3, and each of the three inputs
	 * needs at least 16 bytes.
	 */
	public static byte[] PairingIn(byte[] DIN_byte, byte[] DN_byte, byte[] UserNM_byte) throws Exception
	{	

		int IntTime = (int) (System.currentTimeMillis() / 1000);
		byte[] newTime=String_Byte.IntToBytes(IntTime);

		/*No Data Size 3*/
		int data_Len =  16 + 16 + 16 + 16 + 4+16+16 + 3;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		
		/*Cmd*/
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(OriginalCode);

		byte[] DataByte = new byte[100];
		/*Device_IN*/
		for (int j = 0; j < 16; j++) { DataByte[j] = DIN_byte[j]; }
		/*Device_DN*/
		for (int j = 0; j < 16; j++) {DataByte[j+16] = DN_byte[j];}
		/*FID*/
		for (int j = 0; j < 16; j++) {DataByte[j+32] = API_DB_Check_Write.FID[j];} 
		/*currect_time*/
		for (int j = 0; j < 4; j++) { DataByte[j+48] = newTime[j]; } 
		/*UserName*/
		for (int j = 0; j < 16; j++) { DataByte[j+52] = UserNM_byte[j]; } 
		/*Key Seed*/
		for (int j = 0; j < 16; j++) { DataByte[j+68] = API_SHA204.App_Key_Seed[j]; } 
		/*Original Code*/
		for (int j = 0; j < 16; j++) { DataByte[j+84] = OriginalCode[j]; } 

		/*No Data Size 2*/
		data_Len = 100;
		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = new byte[3];
		combineCode = new byte[]{1,1,data_lenCode[0]};
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		return top_record;
	}

	/**
	 * Wraps a bare two-byte command with no payload in a MIME-type record. GlobalVar.UseNDK
	 * selects between building it in Java with header length 2 and NDKactivity.NoDataCombine.
	 */
	public static byte[] NoData_Combine(byte[] ComCode)
	{	
		byte[] top_record2;
		if(!GlobalVar.UseNDK){
			/*No Data Size 2*/
			int data_Len =  2;
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
			top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ComCode);
		}else
			top_record2 = NDKactivity.NoDataCombine(ComCode, GlobalVar.MimeType.getBytes());
		return top_record2;
	}

	/**
	 * Parses the lock's pairing reply and runs the native pairing check, which yields the device
	 * key, DID, SN and rolling number. Bytes 74, 75 to 78 and 79 onward (plus OffSet) give the log
	 * state, the lock time and the firmware version. A fresh Pair_RandomKey and its GetSID value
	 * go to the native call, together with the saved OriginalCode and API_Pairing.newTime. Returns
	 * the static Pair_DID array itself, so a later call changes what the caller holds, or null
	 * when the native call returns null.
	 */
	public static byte[] PairingRespose(byte[] Code, String DeviceNM,String DIN,String UserNM) throws Exception
	{	

		/*DID, DID FID Key, Random Key, Rolling*/
		byte[] Pair_Random_Key = new byte[16];
		byte[] All_NDK_Code;

		GlobalVar.Device_Response_LogSN=0;
		/*pair status, time, fw version*/

		byte[] LogEvent = new byte[4];

		// Only the last of the four bytes is set, so the log state is that single reply byte read
		// through BytesToInt.
		LogEvent[3]=Code[74+GlobalVar.OffSet];
		LogState=(int) String_Byte.BytesToInt(LogEvent);

		for (int i = 0; i < 4; i++) {
			Pair_response_time[i]=Code[75+i+GlobalVar.OffSet];
		}
		LogTime[0]=String_Byte.BytesToInt(Pair_response_time);
		// The multiply is done on the long element, so large second counts do not overflow int.
		LogTime[0]=LogTime[0]*1000;

		for (int i = 0; i < 16; i++) {
			if(Code[79+i+GlobalVar.OffSet]!=0x00)
				FW_Version[i]=Code[79+i+GlobalVar.OffSet];
			else
				break;
		}

		SecureRandom sr = new SecureRandom();
		sr.nextBytes(Pair_RandomKey);
		Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomKey), 16);

		// The last native argument is a variant byte: 0 for this one MIME type, 1 for all others.
		if(GlobalVar.MimeType.equals("melrato/odin/0000/00")){
			All_NDK_Code=NDKactivity.CallPairingResponse(Code, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(), API_Pairing.newTime, new byte[1]);
		}else{		
			All_NDK_Code=NDKactivity.CallPairingResponse(Code, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(), API_Pairing.newTime, new byte[]{1});
		}
		if(All_NDK_Code!=null){
			// Native result layout: bytes 0-15 device key, 16-31 DID, 32-47 a key kept only
			// locally, 48 the SN, 49-52 the rolling number.
			for (int i = 0; i < 16; i++) {SDID_FID_Key[i]=All_NDK_Code[i];}
			for (int i = 0; i < 16; i++) {Pair_DID[i]=All_NDK_Code[i+16];}
			/*KNF encrypt key*/
			for (int i = 0; i < 16; i++) {Pair_Random_Key[i]=All_NDK_Code[i+32];}
			/*Pair SN*/
			Pair_DID_FID_SN[0]=All_NDK_Code[48];
			/*Rolling*/
			byte[] RollingNO= new byte[4];
			for (int i = 0; i < 4; i++) {
				RollingNO[i]=All_NDK_Code[i+49];
			}
			intRolling = (int) String_Byte.BytesToInt(RollingNO);

			// By default SeqHashKey is the 16 bytes ending two before the end; a 140-byte reply
			// gives bytes 122 to 137.
			for (int i = 0; i < 16; i++) {
				SeqHashKey[i]=Code[Code.length-18+i];
			}
			/*longer response carries the sequence number*/
			if(Code.length>147){
				// A 150-byte reply gives SeqHashKey at 128 to 143 and Seq_NO at 144 to 147; the
				// last two bytes are skipped in both layouts.
				for (int i = 0; i < 16; i++) {
					SeqHashKey[i]=Code[Code.length-22+i];
				}

				for (int i = 0; i < 4; i++) {
					Seq_NO[i]=Code[Code.length-6+i];
				}
			}

		}else{
			return null;
		}
		return Pair_DID;
	}

	/**
	 * Builds an IPA request with command {3,1}: FID, then the first 16 bytes of the user name from
	 * the first tbParam row after String_Byte.GetByte(…,16). The payload size follows the name's
	 * byte length, so the name must give at least 16 bytes. With exactly 16, the length byte is 32
	 * and the header length 35.
	 */
	public static byte[] IsoDep_Client_IPA(Context mContext)
	{	
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT UseNM" + " FROM tbParam";
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		String UserNM = null;
		cursor.moveToFirst();
		UserNM = cursor.getString(0);
		
		UserNM = String_Byte.GetByte(UserNM,16);
		byte[] UserNM_byte = UserNM.getBytes();

		/*No Data Size 3*/
		int data_Len =  16 + UserNM_byte.length + 3;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		byte[] DataByte = new byte[data_Len-3] ;
		/*FID*/
		for (int j = 0; j < 16; j++) { DataByte[j] = API_DB_Check_Write.FID[j]; } 
		/*UserName*/
		for (int j = 0; j < 16; j++) { DataByte[j+16] = UserNM_byte[j]; } 

		/*No Data Size 2*/
		byte[] data_lenCode = BigInteger.valueOf((UserNM_byte.length+16)).toByteArray();
	
		byte[] combineCode = new byte[3];
		combineCode = new byte[] {3,1,data_lenCode[0]};
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		cursor.close();
		return top_record;
	}

	/**
	 * Like IsoDep_Client_IPA, but adds App_Key_Seed and a fresh OriginalCode_IPA for a fixed
	 * 64-byte payload: FID, name, seed and code at offsets 0, 16, 32 and 48. The header length is
	 * 67 and the length byte 64. OriginalCode_IPA is kept for IPARespose_SHA204.
	 */
	public static byte[] IsoDep_Client_IPA_SHA_204(Context mContext)
	{	
		byte[] UserNM_byte;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT UseNM" + " FROM tbParam";
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		String UserNM = null;
		cursor.moveToFirst();
		UserNM = cursor.getString(0);
		UserNM = String_Byte.GetByte(UserNM,16);
		
		UserNM_byte = new byte[16];
		for (int i = 0; i < 16; i++)
			UserNM_byte[i] = UserNM.getBytes()[i];
		
		/*No Data Size 3*/
		int data_Len =  16 + UserNM_byte.length + 3 + 32;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		
		/*Cmd*/
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(OriginalCode_IPA);

		byte[] DataByte = new byte[data_Len-3] ;
		/*FID*/
		for (int j = 0; j < 16; j++) { DataByte[j] = API_DB_Check_Write.FID[j]; } 
		/*UserName*/
		for (int j = 0; j < 16; j++) { DataByte[j+16] = UserNM_byte[j]; } 
		/*Key Seed*/
		for (int j = 0; j < 16; j++) { DataByte[j+32] = API_SHA204.App_Key_Seed[j]; } 
		/*OriginalCode*/
		for (int j = 0; j < 16; j++) { DataByte[j+48] = OriginalCode_IPA[j]; } 
		/*No Data Size 2*/
		byte[] data_lenCode = BigInteger.valueOf((UserNM_byte.length+16+32)).toByteArray();
	
		byte[] combineCode = new byte[3];
		combineCode = new byte[] {3,1,data_lenCode[0]};
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		cursor.close();
		return top_record;
	}
	/**
	 * Builds a PRC request with command {4,1}: 16 bytes of Responseble and a quantity byte of 5.
	 * This matches the five 17-byte entries PRC_Response can read back; the payload is 17 and the
	 * header length 20.
	 */
	public static byte[] IsoDep_PRC_TID(byte[] Responseble)
	{	
		/*No Data Size 3*/
		int data_Len =  17 + 3;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);

		/*TID Qty*/
		byte[] TID_Qty = new byte[1];
		TID_Qty[0] = 0x05;
		/*Cmd*/
		byte[] DataByte = new byte[17] ;
		/*Responseble*/
		for (int j = 0; j < 16; j++) { DataByte[j] = Responseble[j]; } 
		DataByte[16] = TID_Qty[0];

		/*No Data Size 2*/
		byte[] data_lenCode = BigInteger.valueOf(17).toByteArray();
		byte[] combineCode = new byte[3];
		combineCode = new byte[] {4,1,data_lenCode[0]};
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		return top_record;
	}

	/**
	 * Stores up to five tap IDs from a PRC reply into tbPRC_TID for byte_DID. The shared random
	 * key is at 18+OffSet, and entry j holds a 16-byte S2 at 34+17j+OffSet followed by one SN
	 * byte. An entry is appended only when the DID has a tbDeviceList row, and it copies that
	 * row's column 37 rolling number. Its status is "0" when validate is true and "T" otherwise;
	 * each SN and the running row count are written to text logs.
	 */
	public static void PRC_Response(byte[] Code, boolean validate, byte[] byte_DID,Context mContext) throws Exception
	{	
		int RollingNO;
		byte[] Temp_Random_Key = new byte[16];
		byte[] S2 = new byte[16];
		byte[] DID_TID_SN = new byte[1];

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		for (int i = 0; i < 16; i++) { Temp_Random_Key[i] = Code[i+18+GlobalVar.OffSet]; }
		/*17 byte 一個tap ID*/
		for(int j=0;j<5;j++){
			
			// With OffSet 0, entry 2 starts at 68 and its SN is at 84, so the loop stops once the
			// reply is shorter than 84 bytes.
			int nowLength = j*17+34+GlobalVar.OffSet+16;
			if(Code.length<nowLength)
				break;
			
			for (int k = 0; k < 16; k++) { S2[k] = Code[k+34+j*17+GlobalVar.OffSet]; } 
			DID_TID_SN[0]=Code[j*17+50+GlobalVar.OffSet];
			String DID_Str = String_Byte.bytArrayToHex(byte_DID);
			Cursor Device_cursor =W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ",new String[] {DID_Str });
			Device_cursor.moveToFirst();
			if(Device_cursor.getCount()>0){
				RollingNO=Device_cursor.getInt(37);
				if(validate){
					String SN_Str = String_Byte.bytArrayToHex(DID_TID_SN);
					
					file_stream.writeText_continue("Info", "GetTID.txt", SN_Str+"\n",true);
					
					API_DBHelper.appendPRC_TID(byte_DID, S2, Temp_Random_Key, DID_TID_SN, "0", new byte[0], RollingNO, "", W_db,"tbPRC_TID");
				}
				else{
					String SN_Str = String_Byte.bytArrayToHex(DID_TID_SN);
					file_stream.writeText_continue("Info", "GetTID.txt", SN_Str+"\n",true);
					
					API_DBHelper.appendPRC_TID(byte_DID, S2, Temp_Random_Key, DID_TID_SN, "T", new byte[0],RollingNO, "", W_db, "tbPRC_TID");
				}
				/*Get Total Qty (debug)*/
				Cursor PRC_cursor =W_db.rawQuery("SELECT count(*)" + " FROM tbPRC_TID"+ " where DID_Str=?",new String[] {DID_Str });
				PRC_cursor.moveToFirst();
				String getCount= Integer.toString(PRC_cursor.getInt(0));
				
				file_stream.writeText_continue("Info", "log.txt", "total qty: "+getCount+"\n", true);
				
				PRC_cursor.close();
			}
			Device_cursor.close();
		}
	}

	/**
	 * Builds the PRC client-tap request with command {4,4}. The access code comes from the newest
	 * tbAccessRight row for the DID (zeros if there is none). The newest tbPRC_TID row must exist;
	 * its column 3 key decrypts column 2 into the TID key. Below protocol 5 the payload is
	 * Responseble, the name, 16 bytes of AES_encrypt over the access code and TID key, and with
	 * OTA a 4-byte CommSN. Protocol 5 and above sends the 48-byte credential from column 12
	 * instead.
	 */
	public static byte[] IsoDep_PRC_ClientTap(byte[] Responseble, String UserNM, String DID_Str,Context mContext) {
		byte[] AccessCode_P2P = new byte[16];
	
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		UserNM= String_Byte.GetString(UserNM,16);
		/*Get Access*/
		Cursor Access_cursor =W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? ",new String[] {DID_Str });
        
        Access_cursor.moveToLast();

		file_stream.writeText_continue("Info", "log.txt", "Access_Qty,"+Integer.toString(Access_cursor.getCount())+"\n", true);

		if(Access_cursor.getCount()>0){
			byte[] GetAccessCode=Access_cursor.getBlob(19);
			for (int i = 0; i < 16; i++) {
				AccessCode_P2P[i] = GetAccessCode[i];
			}
		}
		Access_cursor.close();
		/*PRC_TID*/
		Cursor PRC_cursor =W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?",new String[] {DID_Str });
		PRC_cursor.moveToLast();
		
		byte[] Get_PRC_RandomKey = PRC_cursor.getBlob(3);
		byte[] S2 = PRC_cursor.getBlob(2);

		byte[] TID_Key = NDKactivity.CallAesDecrypt(Get_PRC_RandomKey, S2);
		
	    byte[] Double_AES_Key = new byte[16];
		try {
			Double_AES_Key= Arrays.copyOf(AESencrypt.AES_encrypt(AccessCode_P2P,TID_Key),16);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		byte[] NDEF_precode = null;
		int data_Len;
		/*No Data Size 3*/
		if(GlobalVar.OTA_Enable)
			data_Len =  16 + UserNM.length() + 3 + 16 + 4;
		else
			data_Len =  16 + UserNM.length() + 3 + 16;
		
		if(GlobalVar.DeviceProtocol>=5)
			data_Len =  16 + UserNM.length() + 3 + 16 + 16 + 16;
				
		NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		
		byte[] DataByte = new byte[data_Len-3] ;

		/*Responseble*/
		for (int j = 0; j < 16; j++) { DataByte[j] = Responseble[j]; } 
		/*UserName*/
		for (int j = 0; j < UserNM.length(); j++) { DataByte[j+16] = UserNM.getBytes()[j]; } 
		
		if(GlobalVar.DeviceProtocol>=5){
			byte[] byte_CredentialData = PRC_cursor.getBlob(12);
			
			String_Byte.bytArrayToHex_Split(byte_CredentialData);
			
			byte[] byte_Plain_CredentialData = new byte[0];
			
			byte_Plain_CredentialData= NDKactivity.CallAesDecrypt(byte_Plain_CredentialData,byte_CredentialData);
			String_Byte.bytArrayToHex_Split(byte_Plain_CredentialData);
			
			/*Client CredentialData*/
			for (int j = 0; j < 48; j++) { DataByte[j+16+UserNM.length()] = byte_CredentialData[j]; } 
			data_Len =  UserNM.length() + 64;
		}
		else{
			// The key sits at 16+name length; with OTA, CommSN follows 16 bytes later. If
			// AES_encrypt threw, this slot is zeros.
			for (int j = 0; j < 16; j++) { DataByte[j+16+UserNM.length()] = Double_AES_Key[j]; } 
		if(GlobalVar.OTA_Enable){
			/*CommSN*/
			int CommSN=0;
			Infos mInfos = Infos.singleton(mContext);		
			// CommSN comes from the Infos store for this DID and is written as 4 bytes by
			// IntToBytes.
			CommSN= mInfos.getCommSN(DID_Str);
			byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
			for(int i=0;i<4;i++)
				DataByte[16+UserNM.length()+16+i]=CommSN_byte[i];
			
			data_Len =  16 + UserNM.length() + 16 + 4;
		}else		
			data_Len =  16 + UserNM.length() + 16;
		}
		
		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = new byte[3];

		
		combineCode[0]=4;
		combineCode[1]=4;
		combineCode[2]=data_lenCode[0];
		
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		PRC_cursor.close();
		return top_record;
	}
	
    /**
     * Builds the 48-byte credential: CommSN (4), the access code decrypted with the device's
     * DID_FID_Key (16), TID_Key (16), a 2-byte CRC and 10 zero bytes. NDKactivity.CallCRC takes
     * the CRC over 36 bytes: CommSN, the plain access code and this phone's FID parsed from
     * GlobalVar.FID_Get_Str. The FID is thus covered by the check without being sent.
     */
    public static byte[] CredentialData(byte[] AccessCode, byte[] TID_Key,String DID_Str,Context mContext){
    	
    	byte[] CredentialData= new byte[48];
    	
		Infos mInfos = Infos.singleton(mContext);		
		int CommSN= mInfos.getCommSN(DID_Str);
		
		byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
		for(int j=0;j<4;j++)
			CredentialData[j]=CommSN_byte[j];
		
		/*Get DID FID Key*/
		byte[] DID_FID_Key = null;
		try {
			DID_FID_Key=mInfos.getDID_FID_Key(DID_Str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/*Decrypt Access Code*/
		byte[] PlainAccessCode = null;
		try {
			PlainAccessCode = AESencrypt.AES_Decrypt(DID_FID_Key,AccessCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    for (int j = 0; j < 16; j++) { CredentialData[j+4]= PlainAccessCode[j]; }
	    for (int j = 0; j < 16; j++) { CredentialData[j+20] = TID_Key[j]; }
	    /*AccessCode+ TIDKey*/
	    
	    /*CRC(4byte commsn+16byte AccessCode+FID16byte)*/
	    byte[] CombineCode = new byte[36];
	    
	    byte[] MyFID = String_Byte.HextoByteArray(GlobalVar.FID_Get_Str);
		for(int j=0;j<4;j++)
			CombineCode[j]=CommSN_byte[j];
	    for (int j = 0; j < 16; j++) { CombineCode[j+4]= PlainAccessCode[j]; }
	    for (int j = 0; j < 16; j++) { CombineCode[j+20]= MyFID[j]; }
	    
	    byte[] CRC_Code = NDKactivity.CallCRC(CombineCode);
		
		byte[] Padding = new byte[1];
		
		/*2 byte CRC, then zero padding*/
		for (int j = 0; j < 2; j++) { CredentialData[j+36] = CRC_Code[j]; }
		for (int j = 0; j < 10; j++) { CredentialData[j+38] = Padding[0]; }
    	return CredentialData;

    }
    
    
	/**
	 * Builds the update-tap request with command {4,6}: Responseble, then one of two blocks.
	 * Protocol 5 and above sends the 48-byte credential from the newest tbPRC_TID row, zeros if
	 * column 12 is null. Otherwise it sends the access code plus, with OTA, a 4-byte CommSN. The
	 * access code comes from the newest tbAccessRight row only when it is exactly 16 bytes, else
	 * zeros. Payload lengths are 64, 36 or 32, and header lengths 67, 39 or 35.
	 */
	public static byte[] IsoDep_PRC_UpdateTap(byte[] Responseble, String DID_Str,Context mContext) {
		byte[] AccessCode_P2P = new byte[16];
		byte[] GetAccessCode=null;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		/*Get Access*/
		Cursor Access_cursor =W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? ",new String[] {DID_Str });
        Access_cursor.getCount();
        Access_cursor.moveToLast();
		if(Access_cursor.getCount()>0){
			
			GetAccessCode=Access_cursor.getBlob(19);
			
			if(GetAccessCode!=null && GetAccessCode.length==16){
				for (int i = 0; i < 16; i++) {
					AccessCode_P2P[i] = GetAccessCode[i];
				}
			}
		}
		Access_cursor.close();

		/*No Data Size 3*/
		int data_Len;
		byte[] NDEF_precode = null;
		
		if(GlobalVar.OTA_Enable)
			data_Len =  4 + 16 + 16 + 3;
		else
			data_Len =  16 + 16 + 3;
		
		if(GlobalVar.DeviceProtocol>=5)
			data_Len =  16 + 16 + 16 + 16 + 3;
		NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);

		byte[] DataByte = new byte[data_Len-3] ;

		/*Responseble*/
		for (int j = 0; j < 16; j++) { DataByte[j] = Responseble[j]; } 
		/*Update CredentialData*/
		if(GlobalVar.DeviceProtocol>=5){
			Cursor PRC_cursor =W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?",new String[] {DID_Str });
			PRC_cursor.moveToLast();
			byte[] byte_CredentialData= new byte[48];
			if(PRC_cursor.getBlob(12)!=null)
				byte_CredentialData= PRC_cursor.getBlob(12);
			PRC_cursor.close();
			for (int j = 0; j < 48; j++) { DataByte[j+16] = byte_CredentialData[j]; }
			String_Byte.bytArrayToHex_Split(byte_CredentialData);
			
			byte[] byte_Plain_CredentialData = new byte[0];
			byte_Plain_CredentialData= NDKactivity.CallAesDecrypt(byte_Plain_CredentialData,byte_CredentialData);
			String_Byte.bytArrayToHex_Split(byte_Plain_CredentialData);
			
			data_Len =16 + 48;
		}else{
			/*AccessCode*/
			for (int j = 0; j < 16; j++) { DataByte[j+16] = AccessCode_P2P[j]; } 
			if(GlobalVar.OTA_Enable){
				int CommSN=0;
				Infos mInfos = Infos.singleton(mContext);		
				CommSN= mInfos.getCommSN(DID_Str);
				byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
				for(int i=0;i<4;i++)
					DataByte[16+16+i] = CommSN_byte[i];
				
					data_Len =  16 + 16 + 4;
				
			}else
				data_Len =  16 + 16;
		}

		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = new byte[3];
		/*ComCode*/
		
		combineCode = new byte[] {0x04,0x06,data_lenCode[0]};
	
		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		// mimetype 加在前面
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		return top_record;
	}

	/**
	 * Parses a PRC client reply and stores the resulting device key for the DID last set by an
	 * auth response. The S2 at 18+OffSet is decrypted with the key at 34+OffSet, and the SN is at
	 * 50+OffSet. That key is encrypted under the GetSID value of a fresh PRC_RandomKey to form
	 * SDID_FID_Key. When unCertain is false the device row is updated directly; otherwise the
	 * result replaces the DID's entry in tbtemp_DeviceList.
	 */
	public static void PRC_Client_Response(byte[] Code, boolean unCertain,Context mContext) throws Exception
	{	

		byte[] Temp_Random_Key = new byte[16];
		byte[] S2 = new byte[16];
		byte[] DID_TID_SN = new byte[1];
		
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		for (int i = 0; i < 16; i++) { S2[i] = Code[i+18+GlobalVar.OffSet];
		}
		for (int i = 0; i < 16; i++) {
			Temp_Random_Key[i] = Code[i+18+16+GlobalVar.OffSet];
		}
		/*(Plain_FID_Key, Key, EnData)*/
	    byte[] Get_PPC_TID_FID_Key = NDKactivity.CallAesDecrypt(Temp_Random_Key, S2);
		DID_TID_SN[0]=Code[GlobalVar.OffSet+18+32];

		PRC_RandomKey = new byte[16];

		SecureRandom sr = new SecureRandom();
		sr.nextBytes(PRC_RandomKey);
		
		byte[] PRC_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, PRC_RandomKey), 16);
		
		/*SDID_FID_Key*/
		SDID_FID_Key = Arrays.copyOf(AESencrypt.AES_encrypt(Get_PPC_TID_FID_Key,PRC_RandomSimNO),16);
		
		NDKactivity.CallAesDecrypt(PRC_RandomSimNO,SDID_FID_Key);

		ContentValues data_Device = new ContentValues();

		if(!unCertain){
			data_Device.put("SDID_FID_Key", SDID_FID_Key);
			data_Device.put("DID_FID_SN", DID_TID_SN);
			// The random key is stored, not its GetSID value; the auth methods run the stored blob
			// through GetSID again.
			data_Device.put("DID_Key_RandomSimNO", PRC_RandomKey);
			data_Device.put("EnablePIN", "");
			W_db.update("tbDeviceList", data_Device,  "DID_Str=?",  new String[]{Auth_DID_Str});
			/*Delete SN*/
			String selectQuery = "Delete FROM tbtemp_DeviceList" + " where DID_Str= '"+Auth_DID_Str+"'";
			W_db.execSQL(selectQuery);
			
		}else{
			/*Delete SN*/
			String selectQuery = "Delete FROM tbtemp_DeviceList" + " where DID_Str= '"+Auth_DID_Str+"'";
			W_db.execSQL(selectQuery);
			API_DBHelper.append_temp_DeviceList(Auth_DID_Str, SDID_FID_Key, DID_TID_SN, PRC_RandomKey, W_db, "tbtemp_DeviceList");
		
		}

		// FPIN_Sync is cleared for the DID in both cases.
		data_Device.clear();
		data_Device.put("FPIN_Sync",  "");
		W_db.update("tbClientList", data_Device, "DID_Str=?", new String[] { Auth_DID_Str });

		/*Admin_Client*/
		if(!unCertain){
			data_Device.clear();
			// The update sets every tbPRC_TID row of the DID to an empty Admin_Client, so the
			// delete that follows removes all of that DID's rows.
			data_Device.put("Admin_Client",  "");
			W_db.update("tbPRC_TID", data_Device, "DID_Str=?", new String[] { Auth_DID_Str });
			W_db.delete("tbPRC_TID","DID_Str=? and Admin_Client=?",new String[] { Auth_DID_Str ,""});
		}
	}	
	
	/**
	 * Parses the lock's auth reply and returns the native response to it, or the DID when
	 * ResponseOrDID is not "Response". Fields are at 18 (DID), 34, 50 (Challenge1), 66 (name), 82
	 * (firmware) and 98 (power), plus OffSet. The DID's tbDeviceList row supplies the SIM value
	 * (column 7 through GetSID) and SDID_FID_Key (column 8) for NDKactivity.CallAuthResponse. An
	 * exception before the native result is copied leaves the response as 16 zero bytes.
	 */
	public static byte[] AuthRespose(byte[] Code, String ResponseOrDID, boolean Register, Context mContext) throws Exception
	{	
		/*Get Elements*/
		byte[] Auth_DID = new byte[16];
		byte[] Auth_Response1 =new byte[16];
		byte[] Auth_Response2 =new byte[16];
		
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		try {
			// A short reply stops this block at the first missing byte and leaves the later fields
			// as they were.
			for (int i = 0; i < 16; i++) { Auth_DID[i] = Code[i+18+GlobalVar.OffSet]; }
			for (int i = 0; i < 16; i++) { Auth_Response2[i] = Code[i+34+GlobalVar.OffSet]; }
			for (int i = 0; i < 16; i++) { Auth_Challenge1[i] = Code[i+50+GlobalVar.OffSet]; }
			for (int i = 0; i < 16; i++) { DeviceNM[i] = Code[i+66+GlobalVar.OffSet]; }
			for (int i = 0; i < 16; i++) { FW_Version[i] = Code[i+82+GlobalVar.OffSet]; }
			PowerValue[0] = Code[98+GlobalVar.OffSet];
		}catch(Exception ex){
		}     
		try {
			for (int i = 0; i < 16; i++) { Auth_DID[i] = Code[i+18+GlobalVar.OffSet]; }
			Auth_DID_Str = String_Byte.bytArrayToHex(Auth_DID);
			
			API_MimeTypeParse.CheckSimFlag(Auth_DID_Str,GlobalVar.FID_Get_Str,W_db);
	
			String selectQuery = "SELECT * FROM tbDeviceList" + " where DID_Str=?";
			Cursor cursor = W_db.rawQuery(selectQuery,new String[] {Auth_DID_Str });
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				
				Pair_RandomSimNO=cursor.getBlob(7);
				Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO), 16);
				SDID_FID_Key=cursor.getBlob(8);
			}

			// For Register, the GetSID step runs only when CheckSimFlag returns false. At protocol
			// 5 and above the stored blob is used as is.
			if(Register){
				SDID_FID_Key=cursor.getBlob(8);
				if(!API_MimeTypeParse.CheckSimFlag(Auth_DID_Str,GlobalVar.FID_Get_Str,W_db)){
					Pair_RandomSimNO=cursor.getBlob(7);
					Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO), 16);
					}else{
					Pair_RandomSimNO=cursor.getBlob(7);
				}
				if(GlobalVar.DeviceProtocol>=5){
					Pair_RandomSimNO=cursor.getBlob(7);
				}
			}

			byte[] AuthNDK=NDKactivity.CallAuthResponse(Code, Pair_RandomSimNO, SDID_FID_Key, GlobalVar.MimeType.getBytes());
			for (int i = 0; i < 16; i++) { Auth_Response1[i] = AuthNDK[i]; }
			cursor.close();
			file_stream.writeText_continue("Info", "Input.txt", ", Response: W_db close\n", true);
			
		}catch(Exception ex){}

		if(!ResponseOrDID.equals("Response"))
			Auth_Response1 = Auth_DID;
		return Auth_Response1;

	}

	/**
	 * Parses an IPA reply: DN at 18, DID at 34, encrypted device key at 50, its random key at 66
	 * and the SN at 82, plus OffSet. The key is decrypted natively, and a fresh IPA_RandomKey is
	 * drawn whose GetSID value encrypts the key into SDID_FID_Key. The return value is a MIME-type
	 * record with an empty payload and header length 2.
	 */
	public static byte[] IPARespose(byte[] Code, String UserNM) throws Exception{
		byte[] IPA_Random_Key = new byte[16];
		for (int i = 0; i < 16; i++) { IPA_DN[i] = Code[i+18+GlobalVar.OffSet]; }
	
		for (int i = 0; i < 16; i++) { IPA_DID[i] = Code[i+34+GlobalVar.OffSet]; }
		/*IPA_DID_Key*/
		for (int i = 0; i < 16; i++) { IPA_DID_FID_Key[i] = Code[i+50+GlobalVar.OffSet]; }
		/*Random key from the response*/
		for (int i = 0; i < 16; i++) { IPA_Random_Key[i] = Code[i+66+GlobalVar.OffSet]; }
		/*IPA_DID_FID_SN*/
		IPA_DID_FID_SN[0] = Code[82+GlobalVar.OffSet];
		
		/*DID_FID_KEY*/
		/*(Plain_FID_Key, Key, EnData)*/

		IPA_DID_FID_Key = NDKactivity.CallAesDecrypt(IPA_Random_Key, IPA_DID_FID_Key);
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(IPA_RandomKey);
		IPA_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, IPA_RandomKey), 16);
		/*SDID_FID_Key（IPA_DID_Key Encrypt）*/
		SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO), 16);
		
		int data_Len =  2;
		byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, new byte[0]);
		return top_record2;
	}

	/**
	 * SHA204 form of IPARespose: the same offsets plus the access code at 83. Here the device key
	 * comes from NDKactivity.CallIPAResponse, using auth_time and OriginalCode_IPA from the
	 * earlier requests. A null native result sets GlobalVar.ErrorStatus to "ErrorDevice". The
	 * return value is the empty-payload record followed by AccessCode and, with OTA, 8 rolling and
	 * sequence bytes.
	 */
	public static byte[] IPARespose_SHA204(byte[] Code, String UserNM) throws Exception{
		byte[] IPA_Random_Key = new byte[16];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(IPA_RandomKey);
		for (int i = 0; i < 16; i++) {
			IPA_DN[i] = Code[i+18+GlobalVar.OffSet];
		}
		for (int i = 0; i < 16; i++) {
			IPA_DID[i] = Code[i+34+GlobalVar.OffSet];
		}
		for (int i = 0; i < 16; i++) {
			IPA_DID_FID_Key[i] = Code[i+50+GlobalVar.OffSet];
		}
		
		for (int i = 0; i < 16; i++) {
			IPA_Random_Key[i] = Code[i+66+GlobalVar.OffSet];
		}
		IPA_DID_FID_SN[0] = Code[82+GlobalVar.OffSet];
		
		for (int i = 0; i < 16; i++) {
			AccessCode[i] = Code[i+83+GlobalVar.OffSet];
		}
		
		byte[] IPA_Response_NDK = null;
		
		// The last native argument is a variant byte chosen by MIME type: 0, 1, or 2 for the
		// remaining cases.
		if(GlobalVar.MimeType.equals("melrato/odin/0000/00")){
			IPA_Response_NDK= NDKactivity.CallIPAResponse(Code, GlobalVar.MimeType.getBytes(), auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[1]);
		}
		else if(GlobalVar.MimeType.equals("melrato/odin/0000/01")){
			IPA_Response_NDK= NDKactivity.CallIPAResponse(Code, GlobalVar.MimeType.getBytes(), auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{1});
		}
		else if(GlobalVar.MimeType.equals("melrato/odin/0000/02")){
			IPA_Response_NDK= NDKactivity.CallIPAResponse(Code, GlobalVar.MimeType.getBytes(), auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{2});
		}else{
			IPA_Response_NDK= NDKactivity.CallIPAResponse(Code, GlobalVar.MimeType.getBytes(), auth_time, OriginalCode_IPA, API_SHA204.App_Key,new byte[]{2});
		}
		
		
		if(IPA_Response_NDK==null){
			GlobalVar.ErrorStatus="ErrorDevice";
		}
		
		IPA_DID_FID_Key = IPA_Response_NDK;

		IPA_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, IPA_RandomKey), 16);
	
		SDID_FID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(IPA_DID_FID_Key, IPA_RandomSimNO), 16);

		/*Rolling and sequence bytes from the end of the response*/
		byte[] RollingAndSeq_byte = null;
		if(GlobalVar.OTA_Enable){
			// Takes bytes length-10 to length-3; a 120-byte reply gives bytes 110 to 117.
			RollingAndSeq_byte = new byte[8];
			for (int i = 0; i < 8; i++) {
				RollingAndSeq_byte[i]= Code[Code.length-10+i];
			}
		}
		
		int data_Len =  2;

		byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
		byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, new byte[0]);
		
		byte[] returnCode;
		if(GlobalVar.OTA_Enable)
			returnCode = new byte[top_record2.length+AccessCode.length+8];
		else
			returnCode = new byte[top_record2.length+AccessCode.length];
		
		// Example with a 30-byte record: output bytes 0-29 are the record, 30-45 AccessCode and,
		// with OTA, 46-53 the rolling and sequence bytes.
		for(int i=0;i<returnCode.length;i++){
			if(i<top_record2.length)
				returnCode[i]=top_record2[i];
			else if ( i < ( top_record2.length + AccessCode.length ) )
				returnCode[i]=AccessCode[i-top_record2.length];
			else
				returnCode[i]=RollingAndSeq_byte[i-top_record2.length-AccessCode.length];
		}
		return returnCode;
	}
	
	/**
	 * Checks the lock's answer to Auth_Challenge2 and answers its Challenge1; it also sets
	 * Auth_DID_Str for PRC_Client_Response. Response2 is at 18+OffSet and Challenge1 at 34+OffSet.
	 * The device key is the native AES decrypt of SDID_FID_Key (column 8) under the SIM value from
	 * column 7, chosen as in AuthRespose when Register is set. Both responses are CallHashHMacFix
	 * results under that key. With no matching row and Register false, the key stays 16 zero
	 * bytes.
	 */
	public static byte[] AuthRespose2(byte[] Code, byte[] Auth_DID, boolean Register, Context mContext) throws Exception
	{	
		/*Get Elements*/
		byte[] Auth_Response2 =new byte[16];
		byte[] Auth_DID_FID_Key = new byte[16];
		

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		try {
			for (int i = 0; i < 16; i++) { Auth_Response2[i] = Code[i+18+GlobalVar.OffSet]; }
			for (int i = 0; i < 16; i++) { Auth_Challenge1[i] = Code[i+34+GlobalVar.OffSet]; }
		}catch(Exception ex){
		}

		/*Get Response 2*/
		Auth_DID_Str = String_Byte.bytArrayToHex(Auth_DID);
		String selectQuery = "SELECT * FROM tbDeviceList" + " where DID_Str=?" ;
		Cursor cursor = W_db.rawQuery(selectQuery,new String[] {Auth_DID_Str });	

		cursor.moveToFirst();

		if(cursor.getCount()>0){
			Pair_RandomSimNO = cursor.getBlob(7);
			Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO), 16);
				SDID_FID_Key = cursor.getBlob(8);
			Auth_DID_FID_Key = NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);
			
			Auth_DID_FID_Key = Arrays.copyOf(Auth_DID_FID_Key, 16);
		}

		if(Register){
			SDID_FID_Key=cursor.getBlob(8);
			if(!API_MimeTypeParse.CheckSimFlag(Auth_DID_Str,GlobalVar.FID_Get_Str,W_db)){
				Pair_RandomSimNO=cursor.getBlob(7);
				Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, Pair_RandomSimNO), 16);
			}else{
				Pair_RandomSimNO=cursor.getBlob(7);
			}
			if(GlobalVar.DeviceProtocol>=5){
				Pair_RandomSimNO=cursor.getBlob(7);
			}
				Auth_DID_FID_Key = NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);
				Auth_DID_FID_Key = Arrays.copyOf(Auth_DID_FID_Key, 16);
		}
		
		byte[] Auth_Response1 = NDKactivity.CallHashHMacFix(Auth_Challenge1, Auth_DID_FID_Key);
		byte[] Expected_Response2 = NDKactivity.CallHashHMacFix(Auth_Challenge2, Auth_DID_FID_Key);
		// Trimmed to 16 bytes to match the reply field; Response1 is returned at its native
		// length.
		Expected_Response2 = Arrays.copyOf(Expected_Response2, 16);
	
		cursor.close();
		// a lock whose answer to Challenge2 is not made with our key is not the lock we know: no response
		return Arrays.equals(Auth_Response2, Expected_Response2) ? Auth_Response1 : null;
	}
}

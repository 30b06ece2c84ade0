/*
 * Exchanges lock parameters between the SQLite table tbModalParam and the NFC tag held in
 * GlobalVar.myCard. SetProperty packs rows marked ParamSync '1' into a write request and clears
 * those flags once the tag answers 90 00. GetProperty asks for the parameter ids of the device's
 * model and parses the reply through ParseProperty into alternating id and value arrays.
 * WriteProperty_DB stores those values, and GetProperty also saves the firmware version. The first
 * four characters of DID_Str select the id table, descriptions, image name and website, and
 * CheckModalTable combines the id and description tables to insert missing rows.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class API_SetProperty {
	
	//Write the pending (ParamSync='1') params to the lock
	static void SetProperty(String DID_Str,  Context mContext)
	{
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		try
		{
			// ChannelEnable[0] is the value 1 that parameter 03 is compared with after a
			// successful write.
			byte[] ParamID = new byte [1];
			byte[] ChannelEnable = new byte [2];
			ParamID[0] = 3;
			ChannelEnable[0] = 1;
			ChannelEnable[1] = 2;
			
			ContentValues data_param = new ContentValues();
			int PropertyDataLen = 0;
			
			int i;
			// Only pending rows are sent. The cursor is walked once to size the buffer and again
			// to fill it, so both walks must see the same rows in the same order.
			String selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and ParamSync='1'";		
			Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			Param_cursor.moveToFirst();
			for (i=0;i<Param_cursor.getCount();i++)
			{
				// Column 7 is the value blob. Each row adds its length here, and the two bytes for
				// its id and length are counted in total_len.
				PropertyDataLen += Param_cursor.getBlob(7).length;
				Param_cursor.moveToNext();
			}
			Param_cursor.moveToFirst();
						
			//Try to write property				
			int total_len = 1 + PropertyDataLen + Param_cursor.getCount()*2;
			// The extra 3 bytes are the header built in combineCode. Example: two rows with 1- and
			// 2-byte values give total_len 1+3+4 = 8 and data_Len 11.
			int data_Len = total_len + 3 ;	//id len & data_len & Enable_ChannelNum
			byte [] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);	
			byte [] DataByte = new byte [total_len];
			// Element 0 of toByteArray equals the count only up to 127, because from 128 up the
			// array starts with a zero sign byte. The same range applies to param_len and
			// data_lenCode.
			DataByte[0] = (BigInteger.valueOf(Param_cursor.getCount()).toByteArray())[0];	//Enable_ChannelNum
			int OriginalProperty_len = 0;
			for (i=0;i<Param_cursor.getCount();i++)
			{
				// Each entry is laid out as id, length, then value bytes, shifted by the value
				// bytes written before it. The id is the first byte of column 4. In the example
				// above, the count is at 0; row 0 has its id at 1, length at 2 and value at 3; row
				// 1 has its id at 4, length at 5 and values at 6 and 7.
				DataByte[i*2+OriginalProperty_len+1] = Param_cursor.getBlob(4)[0]; // ID
				byte param_len = (BigInteger.valueOf(Param_cursor.getBlob(7).length).toByteArray())[0];
				DataByte[i*2+OriginalProperty_len+2] = param_len; // len
				for (int j=0;j< param_len;j++)
				{
					DataByte[i*2+ OriginalProperty_len+3+j] = Param_cursor.getBlob(7)[j];
				}
				OriginalProperty_len = OriginalProperty_len + param_len;
				Param_cursor.moveToNext();
			}
			
			data_Len = total_len;
			byte [] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
			// The header bytes 0x5 and 0xB precede the length of DataByte, and the assembled
			// record is then wrapped in the precode for GlobalVar.MimeType.
			byte[] combineCode =  new byte []{0x5,0xB,data_lenCode[0]};
			byte [] ndef_data = IdoDep_Access.NDEF_data(combineCode,DataByte);
			byte [] top_record = IdoDep_Access.NDEF_data(NDEF_precode,ndef_data);
			byte [] combine = IdoDep_Access.Wrap_NDEF(top_record);
			byte [] ResultOK = {(byte) 0x90, (byte) 0x00};
			// The record goes out in two exchanges, first Wrap_NDEF and then Wrap_NDEF_2nd, and
			// only the second reply is compared with 90 00.
			byte [] rcv = IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine, "SetProperty_Write","write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			rcv = IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine, "SetProperty_Write","");
			if(Arrays.equals(rcv, ResultOK))
			{
				selectQuery = "SELECT * FROM tbModalParam where DID_Str=?";		
				Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				Param_cursor.moveToFirst();
				// Update the status back to the ParamSync
				data_param.put("ParamSync", "0");
				// Success clears ParamSync for every row of the device, not only for the rows just
				// sent.
				W_db.update("tbModalParam", data_param, "DID_Str=? " , new String[]{DID_Str});
								
				//Update Bluetooth hopping enable
				selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and ParamID_Str= '03'";		
				// If parameter 03 holds 1, it is reset to 0 and marked pending again, so the next
				// SetProperty call writes it back to the lock.
				Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				Param_cursor.moveToFirst();
				if(Param_cursor.getCount()>0)
				{
					if((Param_cursor.getBlob(7) != null) )
					{
						if((Param_cursor.getBlob(7))[0] == ChannelEnable[0])
						{
							byte[] Param3Byte = new byte[1];
							Param3Byte[0]=0;
							
							data_param.put("Value", Param3Byte);
							data_param.put("Value_Str", "00");
							// data_param still holds ParamSync '0' from the update above, and this
							// put replaces it with '1'.
							data_param.put("ParamSync", "1");
							W_db.update("tbModalParam", data_param, "DID_Str= ? and ParamID_Str= ?" , new String[]{DID_Str,"03"});
						}
					}		
				}	
			}
			Param_cursor.close();
		}
		catch (Exception e) 
		{
			// An error status recorded earlier is kept, since ComError is set only when none is
			// present. The exception text is appended to the log file.
			if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
			file_stream.writeText_continue("Info", "Input.txt", ", SetProperty: Exception"+e.toString()+"\n", true);
		}
	}
	
	/**
	 * Returns the parsed id and value list, or only the TID list when GetType is TID_Left, and
	 * null after any exception.
	 */
	public static ArrayList<byte[]> GetProperty(String DID_Str, boolean IsGetFromDevice, String GetType,Context mContext)
	{
		ArrayList<byte[]> ParamV_List;
		try
		{
			API_DBHelper helper = API_DBHelper.getInstance(mContext);
			SQLiteDatabase W_db = helper.getWritableDatabase();
			// The last byte of the table is a row count rather than an id, so it is dropped.
			// ParamIDTable does not use its context, which is why null is passed.
			byte[] TempPramID = ParamIDTable(DID_Str,null);
			byte[] ParamID =  new byte [TempPramID.length-1];
			for (int i=0;i<TempPramID.length-1;i++)
			{
				ParamID[i] = TempPramID[i];
			}
			// The request holds one count byte, the ids and the 3-byte header. For prefix 0400 the
			// five ids give data_Len 9 and DataByte {5,0,3,0x18,0x19,0x80}.
			int data_Len = ParamID.length + 1 + 3;	//1 is the fist byte to describe ParamID len
			
			byte [] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
			byte[] DataByte = new byte[ParamID.length+1];
			DataByte[0] = (byte)ParamID.length;
			for (int i=0;i<ParamID.length;i++) 
				DataByte[i+1] = ParamID[i];									
			data_Len = ParamID.length + 1;
			byte [] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
			// This header differs from SetProperty's only in its middle byte.
			byte [] combineCode = {0x5,0x7,data_lenCode[0]};			 
			byte [] ndef_data = IdoDep_Access.NDEF_data(combineCode,DataByte);
			byte [] top_record = IdoDep_Access.NDEF_data(NDEF_precode,ndef_data);
			
			byte [] combine = IdoDep_Access.Wrap_NDEF(top_record);
			byte [] ResultOK = {(byte) 0x90, (byte) 0x00};
			byte [] rcv = IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine, "GetProperty_Write","write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			rcv = IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine, "GetProperty_Write","");
			if(Arrays.equals(rcv, ResultOK))
			{
			}
			
			// The reply is read in two steps: byte 1 of the length response sets how many bytes
			// Read_NDEF_Data asks for.
			byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(),"GetProperty_Read","");
			byte[] input_Len = new byte[1];
			input_Len[0] = GetLen[1];		
			byte [] GetData =IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(input_Len), "GetProperty_Read","");
			ParamV_List = new ArrayList<byte[]>();
			// ParseProperty pairs each returned value with ParamID in request order.
			ParamV_List = ParseProperty(GetData,ParamID,W_db, DID_Str,IsGetFromDevice);
			
			//Get FW Ver and TID
			byte[] FWParam = new byte[] 	{(byte)0x80};
			byte[] TID_Param = new byte[] 	{(byte)0x19};
			String FW_Fer = "";
			ArrayList<byte[]> TID_List = new ArrayList<byte[]>();
			// The list alternates id arrays and value arrays, so entry i+1 is the value for the id
			// at i. The loop breaks at firmware id 0x80, so only TID entries before it are
			// collected.
			for (int i=0;i<ParamV_List.size();i++)
			{					
				if( (ParamV_List.get(i))[0] == FWParam[0])
				{   			

					int j = 0;
					byte [] tempFW = new byte[16];
					// Copies value bytes up to the first zero or the end of the value into a
					// 16-byte buffer, and trim then removes the trailing zero padding.
					while(j < ParamV_List.get(i+1).length && ParamV_List.get(i+1)[j] != 0)
					{							
						tempFW[j] = ParamV_List.get(i+1)[j];
						j++;
					}			
					FW_Fer = new String(tempFW).trim();
					break;
				}
				
				if( i+1 <= ParamV_List.size() )	{	
					//TID
					byte[] TID_Pad = new byte[4];
					// A TID is taken when id 0x19 is followed by a value whose first byte is not
					// 0x19. That byte goes into the last of four bytes, so the value {0x07} gives
					// {0,0,0,0x07}.
					if( ((ParamV_List.get(i))[0] == TID_Param[0]) && ((ParamV_List.get(i+1))[0] != TID_Param[0]) )
					{										
						TID_Pad[3] = ParamV_List.get(i+1)[0] ;
						TID_List.add(TID_Pad);
					}
				}	
				
			}
			// The firmware version is saved only when one was found, and only on the device row
			// whose SN_Str is '00'.
			if(!FW_Fer.equals(""))
			{
				ContentValues data_device = new ContentValues();
				data_device.put("FW_Ver", FW_Fer);
				W_db.update("tbDeviceList", data_device, "DID_Str=? and SN_Str='00'", new String[]{DID_Str});
			}
			
			file_stream.writeText_continue("Info", "Input.txt", ", GetProperty : W_db close\n", true);
			
			if(GetType.equals("TID_Left")) return TID_List;
			else return ParamV_List;	
		}
		catch(Exception e)
		{
			// Unlike SetProperty, this path logs nothing, and callers only see null.
			if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";					
			return null;
		}
	}
	
	/**
	 * As a side effect, this sets the shared GlobalVar.ModalID_Str, then returns the website when
	 * returnType is web and the image file name otherwise. A prefix not listed leaves ModalID_Str
	 * unchanged and the website empty.
	 */
	public static String ModalTypeTable(String DID_Str, String returnType, Context mContext)
	{
		String ImageFileNM;
		String WebSite="";
		// DID_Str needs at least four characters, or substring throws.
		String CustomerModal = DID_Str.substring(0, 4);
		
		
		if(CustomerModal.equals("0000"))
		{
			GlobalVar.ModalID_Str="Odin-One";
			WebSite = "http://www.maker.example";
		}		
		else if(CustomerModal.equals("0100"))
		{
			GlobalVar.ModalID_Str="SN-6";
			WebSite = "http://www.customer-one.example/";
		}	
		else if(CustomerModal.equals("0200")||CustomerModal.equals("0201"))
		{
			GlobalVar.ModalID_Str="Janus TN";
			WebSite = mContext.getResources().getString(R.string.Tran_dandy_website);
	    }	
		else if(CustomerModal.equals("0300")||CustomerModal.equals("0301"))
		{
			GlobalVar.ModalID_Str="NFC-Deadbolt-1";
			WebSite = "http://www.customer-four.example/";
		}
		else if(CustomerModal.equals("0400"))
		{
			GlobalVar.ModalID_Str="PL7000";
			WebSite = "http://www.customer-two.example/";
		}	
		else if(CustomerModal.equals("0401"))
		{
			GlobalVar.ModalID_Str="RS2000";
			WebSite = "http://www.customer-two.example/";
		}
		else if(CustomerModal.equals("0402"))
		{
			GlobalVar.ModalID_Str="PL7000";
			WebSite = "http://www.customer-two.example/";
		}	
		else if(CustomerModal.equals("0403"))
		{
			GlobalVar.ModalID_Str="RS2000";
			WebSite = "http://www.customer-two.example/";
		}
		else if(CustomerModal.equals("0410"))
		{
			GlobalVar.ModalID_Str="M5500";
			WebSite = "http://www.customer-three.example/";
		}	
		else if(CustomerModal.equals("0500")||CustomerModal.equals("0502"))
		{
			GlobalVar.ModalID_Str="R9-NFC";
			WebSite = "http://www.customer-five.example/";
		}
		else if(CustomerModal.equals("0501")||CustomerModal.equals("0503"))
		{
			GlobalVar.ModalID_Str="R9-NFC";
			WebSite = "http://www.customer-five.example/";
		}
		
		
		//For ImageBin
		ImageFileNM = CustomerModal+"_00";
		
		// Example: a DID_Str starting with 0401 gives image_0401_00.bin. The name is built for
		// every prefix, listed or not.
		ImageFileNM = "image_"+ImageFileNM+".bin" ;
		if(returnType.equals("web"))
			return WebSite;
		else return ImageFileNM;
		
	}
	//Insert rows from ParamID, in case tbModalParam rows are not enough
	public static void CheckModalTable(String DID_Str, Context mContext, SQLiteDatabase W_db)
	{
		// The count byte at the end of each ParamIDTable entry matches the number of descriptions
		// ParamDesTable returns for the same prefix: 5 for 0200 and 0201, 2 for the 04xx prefixes
		// and 1 elsewhere. ParamDesc.get(i) relies on this match.
		byte[] ParamID  = ParamIDTable(DID_Str,mContext);
		List<String> ParamDesc;
		
		ParamDesc = ParamDesTable(DID_Str,mContext);
		
		String SQL_Str = "select * from tbModalParam where DID_Str=?";
		Cursor cursor_param = W_db.rawQuery(SQL_Str,new String[]{DID_Str});
		// The row count is compared with the whole table length, count byte included, so the loop
		// runs whenever fewer rows exist than that. The per-id lookup below is what keeps existing
		// rows from being inserted twice.
		if(cursor_param.getCount()<ParamID.length)
		{
			 cursor_param.moveToFirst();
			 //if ID numbers are not the same, insert the missed rows
			 for(int i=0;i<ParamID.length;i++)
			 {
				 // the last byte of ParamID is the number of params to check
				 if(i==ParamID[ParamID.length-1]) break;
				 // Only the first count ids are checked, so later ids such as 0x18, 0x19 and 0x80
				 // get no row here.
				 byte[] tempID ={ParamID[i]};
				 String GetParamID = String_Byte.bytArrayToHex(tempID);
				 SQL_Str = "select * from tbModalParam where ParamID_Str=? and DID_Str=?";
				 Cursor Sel_cursor = W_db.rawQuery(SQL_Str,new String[]{GetParamID, DID_Str});
				 if(Sel_cursor.getCount()==0)
				 {					
					 String ParamStr =  ParamDesc.get(i);
					 // A missing row is inserted with its matching description and with null
					 // passed for the value.
					 API_DBHelper.appendModalParam(DID_Str, tempID, ParamStr, null,"", W_db, "tbModalParam");
				 }
				 Sel_cursor.close();
				 cursor_param.moveToNext();
			}
		}
		cursor_param.close();
	}
	/**
	 * Returns one hex string per row of the device in cursor order, using 00 for a null column 7
	 * blob, and an empty list when there are no rows.
	 */
	public static List<String>  ParamValue(String DID_Str, SQLiteDatabase W_db)
	{
		
		String SQL_Str = "select * from tbModalParam where DID_Str=?";
		Cursor param_cursor = W_db.rawQuery(SQL_Str,new String[]{DID_Str});
		param_cursor.moveToFirst();
		
		List<String> ParamValue = new ArrayList<String>();
		if(param_cursor.getCount()>0)
		{
			for (int i=0;i<param_cursor.getCount();i++)
			{
				if(param_cursor.getBlob(7)!=null)
				{
					String tempValue = String_Byte.bytArrayToHex(param_cursor.getBlob(7));
					ParamValue.add(i,tempValue);
				}							
				else ParamValue.add(i,"00");
				param_cursor.moveToNext();
			}
			
		}
		param_cursor.close();
		return ParamValue;
	}
	
	public static List<String>  ParamDesTable(String DID_Str, Context mContext)
	{
		// Descriptions follow the order of the leading ids in ParamIDTable, so index i describes
		// ParamID[i]. For 0200 that gives ids 0, 2, 4, 0x10 and 0x11.
		String CustomerModal = DID_Str.substring(0, 4);
		List<String> ParamDesc;
		
		if(CustomerModal.equals("0000"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		else if(CustomerModal.equals("0100"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		else if(CustomerModal.equals("0200")||CustomerModal.equals("0201"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute), 
					mContext.getString(R.string.Param2_NoDisturb),
					mContext.getString(R.string.Param4_DoubleAuth),
					mContext.getString(R.string.Param10_TouchDigit),
					mContext.getString(R.string.Param11_TouchNoPrefix)
					);
		}
		else if(CustomerModal.equals("0300"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		else if(CustomerModal.equals("0400")||CustomerModal.equals("0401")||CustomerModal.equals("0402")||CustomerModal.equals("0403")||CustomerModal.equals("0410"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute),
					mContext.getString(R.string.Param3_ChannelMode)
					);
		}
		else if(CustomerModal.equals("0500")||CustomerModal.equals("0502"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		else if(CustomerModal.equals("0501")||CustomerModal.equals("0503"))
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		else
		{
			ParamDesc = Arrays.asList(
					mContext.getString(R.string.Param0_Mute)
					);
		}
		return ParamDesc;
	}
	
	//The last byte of each table is the number of params that are listed in tbModalParam
	public static byte[]  ParamIDTable(String DID_Str, Context mContext)
	{
		// Every table ends with 0x80 followed by the count byte. For 0400 the count is 2, so only
		// ids 0 and 3 are treated as rows by CheckModalTable.
		String CustomerModal = DID_Str.substring(0, 4);
		byte[] ParamID;
		
		if(CustomerModal.equals("0000"))
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					0x19,
					(byte)0x80,
					0x01  }; //ID 0, 24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0100"))
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					(byte)0x80,
					0x01}; //ID 0, 24, FW Ver.
		}
		else if(CustomerModal.equals("0200")||CustomerModal.equals("0201"))
		{
			ParamID = new byte[] 	{0x0,
					0x2,
					0x4,
					0x10,
					0x11,
					0x18,
					0x19,
					(byte)0x80,
					0x05}; //ID 0, 2 ,4 ,16 ,17 ,24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0300"))
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					0x19,
					(byte)0x80,
					0x01}; //ID 0, 24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0400")||CustomerModal.equals("0401")||CustomerModal.equals("0402")||CustomerModal.equals("0403"))
		{
			ParamID = new byte[] 	{0x0,
					0x3,	//Channel enable ID 
					0x18,
					0x19,
					(byte)0x80,
					0x02}; //ID 0, 3, 24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0410"))
		{
			ParamID = new byte[] 	{0x0,
					0x3,	//Channel enable ID 
					0x18,
					0x19,
					(byte)0x80,
					0x02}; //ID 0, 3, 24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0500")||CustomerModal.equals("0502"))
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					0x19,
					(byte)0x80,
					0x01}; //ID 0, 24, 25, FW Ver.
		}
		else if(CustomerModal.equals("0501")||CustomerModal.equals("0503")) 
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					0x19,
					(byte)0x80,
					0x01}; //ID 0, 24, 25, FW Ver.
		}
		else
		{
			ParamID = new byte[] 	{0x0,
					0x18,
					0x19,
					(byte)0x80,
					0x01}; //ID 0, 24, 25, FW Ver.
		}
		
		
		return ParamID;
	}
	
	/**
	 * Reads the payload as repeated length and value pairs that carry no id bytes. Ids are
	 * assigned from ParamID in order through k, so the reply must follow the request order.
	 */
	private static ArrayList<byte[]> ParseProperty(byte[] InputData,byte[] ParamID,SQLiteDatabase W_db, String DID_Str, boolean IsGetFromDevice)
	{
		ArrayList<byte[]> ParamV_List = new ArrayList<byte[]>();
		// The payload length byte sits at offset MimeType length plus 6, and the payload starts
		// directly after it.
		int StartNO = GlobalVar.MimeType.length()  + 3 + 3 +1;
		boolean start_len = false;
		int nowLen=0;
		byte[] nowValue = new byte[0];
		
		int j = 0;
		int k = 0;
		// Example: payload {1,0x05,0,2,0xAA,0xBB} with ids {0,0x18,0x19} gives the pairs (0,{05}),
		// (0x18,{0}) and (0x19,{AA,BB}).
		for (int i=StartNO;i<InputData[GlobalVar.MimeType.length()  + 3 + 3]+StartNO;i++)
		{
			boolean start_value = false;
			if(i==StartNO || start_len == true)
			{
				nowLen = InputData[i]; // Length
				nowValue = new byte[nowLen];
				start_value = false;
				start_len = false;
			}
			else
			{
				start_value = true;
			}
			
			
			// A zero length has no value bytes, so the value {0} is stored at once and the next
			// byte is read as a length.
			if(nowLen==0)
			{
				j=0;
				nowValue = new byte[1];
				nowValue[0] = 0;
				byte[] nowParamID = { ParamID[k] };
				ParamV_List.add(nowParamID);//add data to ParamV_List
				ParamV_List.add(nowValue);//add data to ParamV_List
				k++;
				start_len = true;	//for the case that param len = 0
			}	
			
			if(start_value == true && j<nowLen)
			{
				nowValue[j] =InputData[i];
				start_len = false;
				// When the last value byte arrives, the pair is added and the next byte is read as
				// a length.
				if(j==nowLen-1)
				{
					j=0;
					byte[] nowParamID = { ParamID[k] };
					ParamV_List.add(nowParamID);//add data to ParamV_List
					ParamV_List.add(nowValue);//add data to ParamV_List
					k++;
					start_len = true;
				}
				else j++;
			}	
		}
		try{ 	
			// Database errors are ignored here, so the parsed list is still returned.
			WriteProperty_DB(ParamV_List,W_db, DID_Str, IsGetFromDevice);
		} catch (Exception ex) {}
		return ParamV_List;
	}
	
	private static void WriteProperty_DB(ArrayList<byte[]> ParamV_List,SQLiteDatabase W_db, String DID_Str, boolean IsGetFromDevice)
	{
		String Param_Str;
		String Value_Str="";
		// Updates Value and Value_Str for each pair whose id appears in this list. Other ids are
		// skipped, and because update only changes existing rows, no row is created.
		byte[] Std_ParamID = {0x0,0x2,0x3,0x04,0x10,0x11,0x18,0x19, (byte)0x80};
		boolean Compare_ID = false;	
	
		ContentValues data_device = new ContentValues();
		
		for(int i=0;i< (ParamV_List.size()/2);i++)
		{
			for(int j=0;j<Std_ParamID.length;j++)
			{								
				// The search stops at the first match.
				Compare_ID = (ParamV_List.get(i*2)[0] == Std_ParamID[j]);
				if(Compare_ID)
				{
					
					byte[] nowParam = {Std_ParamID[j]};		
					
					Param_Str = String_Byte.bytArrayToHex(nowParam);
					Value_Str = String_Byte.bytArrayToHex(ParamV_List.get(i*2+1))	;
					
					data_device.put("Value", ParamV_List.get(i*2+1));
					data_device.put("Value_Str", Value_Str);
					W_db.update("tbModalParam", data_device, "DID_Str=? and ParamID_Str=?" , new String[]{DID_Str,Param_Str});				
					break;
				}
			}	
		}
		
		// When the values did not come from the device, the same parameter 03 reset as in
		// SetProperty marks it for a later write. This step needs a parameter 03 row with a value;
		// otherwise it throws, and ParseProperty's catch absorbs the exception.
		if(!IsGetFromDevice)
		{
			ContentValues data_param = new ContentValues();
			String selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and ParamID_Str= '03'";		
			Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			Param_cursor.moveToFirst();
			
			byte [] ChannelEnable = new byte[1];
			ChannelEnable[0] = (byte)0x01;
			if(Param_cursor.getBlob(7)[0] == ChannelEnable[0])
			{
				byte[] Param3Byte = new byte[1];
				Param3Byte[0]=0;
				
				data_param.put("Value", Param3Byte);
				data_param.put("Value_Str", "00");
				data_param.put("ParamSync", "1");
				W_db.update("tbModalParam", data_param, "DID_Str= ? and ParamID_Str= ?" , new String[]{DID_Str,"03"});
			}			
		}		
	}
}

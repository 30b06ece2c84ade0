/*
 * RSA helpers for the OTA exchange, built on RSA_Encrypt. OTA_ClientPubKey creates a key pair and
 * an RSA-encrypted random session key, then stores them in tbParam. MultiRSA_Encrypt appends a
 * 16-byte trailer of 0x01 and encrypts the result piece by piece, at most 16 bytes per piece.
 * MultiRSA_Decrypt reverses this and uses the trailer to recover the exact length. CombineMutiple
 * and SplitMutiple flatten ciphertext pieces into fixed 64-byte slots and back. Failures are
 * printed, and the affected value comes back null.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.lang.reflect.Array;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;

import nfc.api.API_DBHelper;

public class OTA_RSA_Handle {
	
	  public static void OTA_ClientPubKey(SQLiteDatabase W_db)
	  {
		  	ContentValues data_client=new ContentValues();
		  
		  	SecureRandom random=new SecureRandom();
	      	try {
	      		// generateKey leaves its keys in RSA_Encrypt.public_k and private_k, so those
	      		// fields must be read only after this call.
	      		RSA_Encrypt.generateKey(random,512) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	PublicKey pub_key=RSA_Encrypt.public_k;
	    	PrivateKey pri_key=RSA_Encrypt.private_k;
	    	byte[] db_PubKey=null;
	    	try {
				db_PubKey=RSA_Encrypt.ConvertPublicKeyToByte(pub_key);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	byte[] db_PriKey=null;
	    	try {
				db_PriKey=RSA_Encrypt.ConvertPrivateKeyToByte(pri_key);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    
	    	// The 16 random bytes are encrypted with the freshly made public key.
	    	byte[] SessionKey=new byte[16];
	    	random.nextBytes(SessionKey);
	    	byte[] EnSessionKey=null;
	    	try {
				EnSessionKey=RSA_Encrypt.encrypt(SessionKey,pub_key);
			} catch (NoSuchPaddingException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	    	data_client.put("PubKey", db_PubKey);
	    	data_client.put("PriKey", db_PriKey);
	    	data_client.put("EnSessionKey", EnSessionKey);
	    	// A null where clause updates every row of tbParam. Any value whose step threw is
	    	// written as null.
	    	W_db.update("tbParam", data_client, null, null);
	  }
	  
	  /**
	   * Converts the raw key bytes, then encrypts SessionKey with that key. If either step throws,
	   * the error is printed and null is returned.
	   */
	  public static byte[] OTA_Encryp_SessionKey(byte[] publicKey,byte[] SessionKey)
	  {
		    PublicKey AdminPubKey=null;
	    	try {
	    		AdminPubKey=RSA_Encrypt.ConvertPublicKeyToKey(publicKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	byte[] Encryp_Seesion=null;
			try {
				Encryp_Seesion=RSA_Encrypt.encrypt(SessionKey, AdminPubKey);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			return Encryp_Seesion;
	  }
	  
	
	  
	  /**
	   * Returns null if RSA_Encrypt cannot rebuild the key from the bytes.
	   */
	  public static PrivateKey Get_PrivateKey(byte[] byte_PriKey)
	  {
		  
		  PrivateKey PriKey=null;
		  try {
				PriKey = RSA_Encrypt.getPrivateKey(byte_PriKey);
		  } catch (Exception e) {
				e.printStackTrace();
		  }
		  return PriKey;
	  }
	  
	
	  
	  // appends 16 bytes of 0x01, then RSA-encrypts the data in 16-byte blocks
	  public static byte[][] MultiRSA_Encrypt(byte[] byte_data,PublicKey pub_key) 
	  {
		    
		  	int Qty; boolean LeftQty;
		    int LeftByte;
		    
			Qty=byte_data.length/16;
			LeftByte=byte_data.length%16;
			byte[] null_byte={1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};;
			// Example: 20 input bytes become 36, which split into pieces of 16, 16 and 4 bytes.
			// The 16 trailer bytes guarantee that the last piece is never real data.
			byte[] Add_byte_data=new byte[byte_data.length+16];
			int index;
			for (index=0;index<byte_data.length;index++)
			{
				Add_byte_data[index]=byte_data[index];
			}
			for (index=0;index<16;index++)
			{
				Add_byte_data[byte_data.length+index]=null_byte[index];	
			}
			Qty=Add_byte_data.length/16;
			int left_byte;
			LeftQty = false;
			left_byte=Add_byte_data.length%16;
			byte[][] return_All;
			
			// A remainder adds one shorter piece. For a 16-byte input there are 32 bytes, two full
			// pieces and no remainder.
			if (left_byte>0){
				LeftQty=true;
				return_All=new byte[Qty+1][];
			}
			else{
				return_All=new byte[Qty][];
			}
				
			
			byte[] buffer=new byte[16];
			int j;
			byte[] catch_data = null;
				
			int i;
			
			for (i=0;i<Qty;i++)
			{
				for(j=0;j<16;j++)
				{
					buffer[j]=Add_byte_data[i*16+j];
				}
				
				
				try {
					// The same buffer is refilled for every piece, so each encrypt call sees only
					// the current 16 bytes.
					catch_data=RSA_Encrypt.encrypt(buffer,pub_key);
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return_All[i]=catch_data;
			}
			
			if (LeftQty){
			// The last piece is left-byte long and consists entirely of trailer bytes.
			buffer=new byte[left_byte];
			for(j=0;j<left_byte;j++){
				buffer[j]=Add_byte_data[Qty*16+j];
			}
			try {
				catch_data=RSA_Encrypt.encrypt(buffer,pub_key);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return_All[Qty]=catch_data;
			
			return return_All;
		}
		return return_All;
	  }
	  
	  // decrypts each block, left-pads short blocks to 16 bytes and drops the last (padding) block
	  public static byte[] MultiRSA_Decrypt(byte[][]Get_data,PrivateKey pri_key) 
	  {
		   int[] resultDims = {Get_data.length, 16};
		   byte[][] Result_byte= (byte[][]) Array.newInstance(byte.class, resultDims); 
		   
		   // UpdateResult has one row fewer, because the final decrypted piece is pure trailer and
		   // is dropped.
		   int[] updateDims = {Get_data.length-1, 16};
		   byte[][] UpdateResult= (byte[][]) Array.newInstance(byte.class, updateDims); 
		  
		   int i;
		   for (i=0;i<Get_data.length;i++){
			   try {
				   	  byte[] temp_result=RSA_Encrypt.decrypt(Get_data[i],pri_key);
				   	  if (temp_result==null || temp_result.length==0)
				   	  {
				   		temp_result=new byte[16];
				   	  }
				   	  // A short plaintext for an inner piece is right-aligned into 16 bytes, with
				   	  // zeros in front. For example, a 14-byte result fills slots 2 to 15.
				   	  if (i<Get_data.length-1 && temp_result.length<16)
				   	  {
				   		  int k=0;
				   		  for (int j=16-temp_result.length;j<16;j++)
				   		  {
				   			  Result_byte[i][j]=temp_result[k];
				   			  k++;
				   		  } 
				   	  }
				   	  else
				   	  {
				   		Result_byte[i]=temp_result;
				   	  }
				   	  
				   	  if (i<Get_data.length-1){
				   		 UpdateResult[i]=Result_byte[i];
				   	  }
				   	  else{
				   		  // The final piece's length equals the number of real bytes in the piece
				   		  // before it, so that previous row is cut to this length. For 20 bytes,
				   		  // the pieces 16, 16 and 4 give rows of 16 and 4, which rejoin to 20
				   		  // bytes.
				   		  int LastUnitQty=temp_result.length;
				   			UpdateResult[UpdateResult.length-1]= new byte[LastUnitQty];
				   			for (int p=0;p<LastUnitQty;p++){
				   				UpdateResult[UpdateResult.length-1][p]=Result_byte[UpdateResult.length-1][p];
				   			}
				   	  }
			   }
			   catch(Exception e)
			   {
				   e.printStackTrace();
			   }
		   }
		   
		   Result_byte=UpdateResult;
		   
		   // The total length is 16 bytes for each full row plus the length of the cut last row.
		   int data_len=(Result_byte.length-1)*16 + Result_byte[Result_byte.length-1].length;
		   byte[] Combine_data=new byte[data_len];
		   for (i=0;i<Result_byte.length;i++){
			   for(int j=0;j<Result_byte[i].length;j++){
				   // Rows are placed at a stride of the first row's length, which is 16 whenever
				   // there is more than one row.
				   Combine_data[i*Result_byte[0].length+j]=Result_byte[i][j];
			   }
		   }
		   
		   return Combine_data;
	  }
	  
	  
	  public static byte[] CombineMutiple(byte[][] Get_data)
	  {
		  int i,j;
		  // Each piece gets a 64-byte slot, which matches the ciphertext size of the 512-bit keys
		  // made in OTA_ClientPubKey.
		  byte[] byte_Combine=new byte[Get_data.length*64];
			
			for (i=0;i<Get_data.length;i++)
			{
				for (j=0;j<64;j++)
				{
					// A row shorter than 64 bytes throws at its end and the loop breaks, leaving
					// the rest of that slot zero. A longer row is cut at 64 bytes.
					try{
						byte_Combine[i*64+j]=Get_data[i][j];
					}
					catch(Exception e){
						e.printStackTrace();
						break;
					}
				}
			}
		return byte_Combine;
	  }
	  
	  public static byte[][] SplitMutiple(byte[] Get_data)
	  {
		 int i,j;
		 
		 // This produces length/64 rows of 64 bytes. Bytes beyond the last full multiple of 64 are
		 // ignored.
		 int[] resultDims = {Get_data.length/64, 64};
		 byte[][] Result_byte= (byte[][]) Array.newInstance(byte.class, resultDims); 
		 
		 for (i=0;i<Result_byte.length;i++)
			{
				for (j=0;j<Result_byte[0].length;j++)
				{
					
					Result_byte[i][j]=Get_data[i*Result_byte[0].length+j];
				}
			}
		 return Result_byte;
	  }
	  
	  public static byte[] EncrptMultiple(byte[] GetTID_Data,byte[] PubKey_byte)
	  {
			PublicKey PubKey=null;
			try {
				PubKey = RSA_Encrypt.ConvertPublicKeyToKey(PubKey_byte);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flow is: key bytes, then 16-byte-piece encryption, then 64-byte slots.
			// SplitMutiple followed by MultiRSA_Decrypt undoes it.
			byte[][] SendData=MultiRSA_Encrypt(GetTID_Data,PubKey);
			byte [] return_data=CombineMutiple(SendData);
			
			return return_data;
	  }
	  
	  public static byte[] EncrptMultiple(AccountPublicInfo client,String DID_Str,Infos mInfos,Context mContext){
			PublicKey PubKey=null;
			try {
				PubKey = RSA_Encrypt.ConvertPublicKeyToKey(client.publicKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] GetTID_Data=null;
			try{
				API_DBHelper helper = API_DBHelper.getInstance(mContext);
				final SQLiteDatabase W_db = helper.getWritableDatabase();
				
				// The data from Pass_OTA_TID_toClient is encrypted with the client's public key.
				// Any exception leaves the result null.
				GetTID_Data=CombineMutiple(MultiRSA_Encrypt(API_OTA_Prepare.Pass_OTA_TID_toClient(DID_Str, W_db, mInfos, mContext),PubKey));
			}catch(Exception e){
				e.printStackTrace();
			}
			return GetTID_Data;
	  }
}

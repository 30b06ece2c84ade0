/*
 * Dumps rows of a SQLite table to the debug log. GeneralSQL opens a writable database through
 * API_DBHelper and picks a query based on which of DID_Str and FID_Str are empty, or runs SQL_Comm
 * as given. It then passes the cursor to EventPrint, which formats each row as column and value
 * pieces and sends the text through LogShow. One lazily created instance can be kept in a static
 * field, but the public constructor also allows more.
 */
package nfc.api.general_fun;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nfc.api.API_DBHelper;

public class SQL_Print {
	private Context mContext;
	private static SQL_Print mInstance;
	
	public SQL_Print(Context context) {
		mContext = context;
	}
	
	/**
	 * The check-then-create step is not synchronized, and the first context passed is kept for as
	 * long as the static instance lives.
	 */
	public static SQL_Print singleton(Context context) {
		if (mInstance == null) {
			mInstance = new SQL_Print(context);
		}
		return mInstance;
	}
	
	//***********************************************************************
	//Display Function
	//DID_Str, FID_Str
	public void GeneralSQL(String tableNM, String DID_Str, String FID_Str,String SQL_Comm){
		API_DBHelper helper =new API_DBHelper(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		String SQL_Str; Cursor cursor =null;
		// "free" returns three fixed columns from every row and ignores FID_Str and SQL_Comm.
		if(DID_Str.equals("free")){
			SQL_Str= " select DID_Str, FID_Str, DeviceNM from "+tableNM;
			cursor=W_db.rawQuery(SQL_Str, null );
		}else if((!DID_Str.equals("")&&(!FID_Str.equals("")))){
			SQL_Str= " select * from "+tableNM+" where DID_Str= ? and FID_Str= ?";
			cursor=W_db.rawQuery(SQL_Str, 
					new String[]{DID_Str,FID_Str} );
		}else if((!DID_Str.equals(""))&&(FID_Str.equals(""))){  //no FID_Str
			SQL_Str= " select * from "+tableNM+" where DID_Str= ? ";
			cursor=W_db.rawQuery(SQL_Str, 
					new String[]{DID_Str} );
		}else if((DID_Str.equals("")&&(!FID_Str.equals("")))){
			SQL_Str= " select * from "+tableNM+" where FID_Str= ? ";
			cursor=W_db.rawQuery(SQL_Str, 
					new String[]{FID_Str} );
		}else if(DID_Str.equals("")&&FID_Str.equals("")){
			// Only when both ids are empty is SQL_Comm run as written, so tableNM then serves only
			// as the label in the output.
			cursor=W_db.rawQuery(SQL_Comm, null );
		}  
		
		EventPrint(cursor, tableNM);
		cursor.close();
		W_db.close();
	}
	@SuppressLint("NewApi")
	public void EventPrint(Cursor cursor, String tableNM){
		try{
		StringBuilder data =new StringBuilder();
		ContentValues data_value =new ContentValues();
		
		// With no rows nothing is logged at all, not even the count line.
		if(cursor.getCount()>0) {
			cursor.moveToFirst();
			// The header line stores the row count under the key "<tableNM>: total qty", for
			// example 3 for a table with three rows.
			String key =tableNM+": total qty";
			data_value.put(key, cursor.getCount());
			data.append(data_value+"\n");
			data_value.clear();
			for(int i=0;i<cursor.getCount();i++) {
				 for(int j=0;j<cursor.getColumnCount();j++) {
					String key1=cursor.getColumnName(j);
				 	switch (cursor.getType(j)) {
				 		case Cursor.FIELD_TYPE_NULL:
				 			// A NULL column adds no text, so only its " | " separator shows.
				 			data.append("");
				 			break;
			     		case Cursor.FIELD_TYPE_INTEGER:
			     			data_value.put(key1, cursor.getInt(j));
			     			data.append(data_value);
			     			break;
			     		case Cursor.FIELD_TYPE_FLOAT:
			     			data_value.put(key1, cursor.getFloat(j));
			     			data.append(data_value);
			     			break;
			     		case Cursor.FIELD_TYPE_STRING:
			     			data_value.put(key1, cursor.getString(j));
			     			data.append(data_value);
			     			break;
			     		case Cursor.FIELD_TYPE_BLOB:
			     			//for pure byte[] to HEX String
			     			String TempStr =String_Byte.bytArrayToHex_Split(cursor.getBlob(j));
			     			// Blob values appear as hex with no column name, because they skip
			     			// data_value.
			     			data.append(TempStr);
			     			break;
			     	}//end of switch
				 	data.append(" | ");
				 	// Clearing data_value after each column means each appended ContentValues
				 	// string shows only that one column.
				 	data_value.clear();
				}
				 data.append("\n");
				// The outer loop runs getCount times and advances the cursor one row per pass.
				cursor.moveToNext();
			}//move to next rows
	 		LogShow.Log_Show("SQL: ",data.toString());
		}//if 
		}
		catch(Exception E){
			// Failures are swallowed and logged only through LogShow, so they stay silent unless
			// debug is on.
			LogShow.Log_Show("SQL: ", E.toString());
		}
	}	
	
}

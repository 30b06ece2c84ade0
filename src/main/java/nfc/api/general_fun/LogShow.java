/*
 * Sends an info-level log line only when GlobalVar.WriteDebug equals "true".
 */
package nfc.api.general_fun;

import android.util.Log;

import nfc.api.GlobalVar;

public class LogShow {
	static public void Log_Show(String Tag, String Data){
		if(GlobalVar.WriteDebug.equals("true")){
			Log.i(Tag, Data);
		}
	}
}

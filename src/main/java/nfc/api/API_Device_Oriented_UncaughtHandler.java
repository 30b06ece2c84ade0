/*
 * Process-wide crash handler: when WriteDebug is "true" it appends the exception text and a
 * timestamp to log_monitor1.txt, then ends the process with status 1.
 */
package nfc.api;

import com.melrato.keybutler.MyApp;

import java.util.Date;

import nfc.api.general_fun.file_stream;

class API_Device_Oriented_UncaughtHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String msg = ex.toString();
		if(GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")){
			file_stream.writeText_continue("Info", "log_monitor1.txt", "FW downLoad fail,"+ MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+ msg, true);
		}
        System.exit(1);
        
	}
}

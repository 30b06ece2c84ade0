package nfc.api.general_fun;

import com.melrato.keybutler.MyApp;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.Sync_Response;

public class Thread_Sync extends Thread{
	
	private byte[] GetSyncData;
	private byte[] ResponseDID;
	public Thread_Sync(byte[] GetSyncData, byte[] ResponseDID){  
		this.GetSyncData =GetSyncData;
		this.ResponseDID =ResponseDID;
		// Replaces the process-wide default handler each time a thread is built; with debug on,
		// any uncaught exception ends the process, else it goes on to the handler that was there.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			//handle all uncaught exceptions
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.toString();
				if(GlobalVar.WriteDebug !=null&&GlobalVar.WriteDebug.equals("true")){
					System.exit(1);
				}	
				if(previous != null) previous.uncaughtException(thread, ex);
			}
			
		}); //ending Thread.setDefaultUncaughtHandler
	}
	@Override
	public synchronized void run() {
		try{
		// Nothing is sent when Protocol_07 is set.
		if(!GlobalVar.Protocol_07)Sync_Response.Sync_Response_Old(GetSyncData, ResponseDID);
		}catch(Exception e){
			file_stream.writeText_continue("Info", "log_monitor1.txt","Sync_Fail,"+Integer.toString(GlobalVar.Device_Response_LogSN)+
					MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+e.toString(), true);
			e.printStackTrace();	
		}
	}	
}

/*
 * Asks the server for a device's latest firmware on an AsyncTask started by the constructor. Back
 * on the UI thread it downloads the file into a model-specific folder under GlobalVar.imagePhth
 * and broadcasts "com.android.down" on success. The context must be an Activity because the
 * Downloader is built from it. mContext and mPassA are static, so every callback uses the newest
 * instance's context.
 */
package nfc.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.util.network.Downloader;

import nfc.api.general_fun.file_stream;

public class API_FW_Query {
    private static Context mContext;
    private Downloader mDownloader;
	private static Activity mPassA;
    private String currentModelVersion = "";
    private String DID_Str_Admin = "";
    private boolean DownLoad;
    private String DID_FW_Ver = "";
	public API_FW_Query(Context context, String DID_Str, String FW_Ver, boolean DoDownLoad){
		mContext = context;
		mPassA = (Activity) context;
		DID_Str_Admin = DID_Str;
		DID_FW_Ver = FW_Ver;
		DownLoad = DoDownLoad;
		
		QueryTask Task = new QueryTask();
        Task.execute();
	} 
	private class QueryTask extends AsyncTask<String, Long, Firmware> {
		@Override
		protected Firmware doInBackground(String... params) {
			Firmware f = FirmwareApi.getLatestFirmware(DID_Str_Admin, mContext);
			return f;
		}

		@Override
		protected void onPostExecute(Firmware f) {
			if (f == null)
				return;

			// currentModelVersion stays "", so this toast appears only when the server reports an
			// empty version.
			if (f.version.equals(currentModelVersion)) // is this current version
			{
				Toast.makeText(mContext, "Wrong firmware version", Toast.LENGTH_LONG).show();
			} else {
				// download the firmware when it differs from the device's version
				 if(DownLoad){ 
					 // Downloads only when asked, the server version is non-empty and it differs
					 // from the device's FW_Ver; "1.2" against "1.1" downloads, while "1.1"
					 // against "1.1" does nothing.
					 if(!f.version.equals("") && !f.version.equals(DID_FW_Ver)){
						 try {
							downloadFirmware(f);
						} catch (Exception e) {
							e.printStackTrace();
						}
					 }
				}
			}
		}
	}
	private void downloadFirmware(Firmware f)throws Exception{
		
		String FileNM, FilePath;
		// The target path is FW/<first four chars of DID_Str>/<model file name>; a DID_Str shorter
		// than four chars throws here, and the catch in onPostExecute absorbs it.
		FilePath = (GlobalVar.imagePhth + "FW/" + DID_Str_Admin.substring(0, 4) + "/" + API_SetProperty.ModalTypeTable(DID_Str_Admin, "file", mContext));
		FileNM =  API_SetProperty.ModalTypeTable(DID_Str_Admin, "file", mContext);
		// An existing file is deleted; otherwise a file holding "FW" is written at the same path
		// and then deleted.
		if(file_stream.FileExist(FilePath)){
			file_stream.DeleteFile(FilePath);
		}else{
			file_stream.writeText_continue((GlobalVar.imagePhth + "FW/" + DID_Str_Admin.substring(0, 4)+"/"), FileNM, "FW", true);
			file_stream.DeleteFile(FilePath);
		}
		// The download starts only if no file is left at the path.
		if(!file_stream.FileExist(FilePath)){
			mDownloader = new Downloader(mPassA)
				.fromUrl(f.file_url)
				.toExternalPath(GlobalVar.imagePhth + "FW/" + DID_Str_Admin.substring(0, 4) + "/")
				.toFileName(API_SetProperty.ModalTypeTable(DID_Str_Admin, "file", mContext))
				.withCallback(downloadCallback);
	      	mDownloader.execute();
		}
	}
 
	Downloader.Callback downloadCallback = new Downloader.Callback() {
		@Override
		public void onFinished(boolean success) {
			if (success) {
				// Only success is broadcast; a failed download sends nothing.
				Intent intent = new Intent("com.android.down"); 
				intent.putExtra("DownLoad_info","complete");
				mContext.sendBroadcast(intent);
			} 
		}
	};
}

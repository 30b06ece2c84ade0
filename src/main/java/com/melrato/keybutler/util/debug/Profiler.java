/*
 * Debug Activity that repeatedly renames the account. The changeName task sends AccountApi.update
 * with "name N" and appends a timestamped success or fail line to profiling/change_name.txt. It
 * then posts itself on mHandler again one second later, without end. counter advances only on
 * success, so a failed name is retried.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.io.External;

import java.util.Date;

public class Profiler extends Activity {
	Handler mHandler;
	Infos mInfos;
	int counter = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	Runnable changeName = new Runnable() {
		@Override
		public void run() {
			String now = Dates.toString(new Date(), "HH:mm:ss");
			String newName = "name " + counter;
			
			Result r = AccountApi.update(mInfos.getToken(), mInfos.getGcmRegistrationId(), newName);
			
			if (r == Result.SUCCESS) {
				counter++;
				
				External.write("profiling/change_name.txt", now + " " + newName + " success\n", true);
			} else {
				External.write("profiling/change_name.txt", now + " " + newName + " fail\n", true);
			}
			
			mHandler.postDelayed(changeName, 1000);
		}
	};
}

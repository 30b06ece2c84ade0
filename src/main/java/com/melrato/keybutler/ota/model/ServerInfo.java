/*
 * Server info parsed from JSON, with its time string read in the backend time zone.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import java.util.Date;

public class ServerInfo 
{
	public String public_key, current_time;
	
	public Date getCurrentTime(Context context) 
	{
		// The string must match "yyyy-MM-dd HH:mm:ss" and is interpreted in the time zone stored
		// in Infos.
		return Dates.toDate(current_time, "yyyy-MM-dd HH:mm:ss", Infos.singleton(context).getBackendTimeZone());
	}
}

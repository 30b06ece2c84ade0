/*
 * Lock log entry with string fields, plus helpers that parse its timestamp and classify its event
 * code. All parsing errors are caught and turned into null or false.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Dates;

import java.util.Date;

public class Log 
{
	public String EVENT_CODE, DID, TIME_STAMP, _ID, LOG_SERIAL_NUMBER, battery_status, admin_fid, version;
		
	public Date getDate() 
	{
		try 
		{
			// Version "1" stores a formatted date, while other versions store epoch milliseconds.
			// A null version throws inside the try and yields null.
			if (version.equals("1"))	return Dates.toDate(TIME_STAMP, "yyyy-MM-dd HH:mm:ss");
			else 						return new Date(Long.parseLong(TIME_STAMP));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Whether this log's event code is one of the unlock events
	 */
	public boolean isUnlock()
	{
		try
		{
			// A non-numeric or null code is caught below and gives false.
			int code = Integer.parseInt(EVENT_CODE);
			switch (code)
			{
			// Codes 1, 9 and 12 count as unlock events.
			case 1:
			case 9:
			case 12:
				return true;
			default: return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean isDoubleAuth()
	{
		try
		{
		// Only code 29 counts. A bad code gives false.
		int code = Integer.parseInt(EVENT_CODE);
		switch (code)
		{
	    case 29:
	    	return true;
	    default: return false;
		}
		} 		                        
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
}

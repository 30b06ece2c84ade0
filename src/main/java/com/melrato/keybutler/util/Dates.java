/*
 * Static conversions between Date, Calendar and formatted strings, plus small arithmetic on time
 * spans and the local GMT offset. Formatting and parsing build a new SimpleDateFormat on each
 * call, with the default locale and default time zone. The toDate overload that takes a source
 * zone is the only exception. Parse failures are printed and returned as null, never thrown. The
 * offset helpers all go through getGmtOffsetInMillis, which reads the offset of the calendar's own
 * zone at its own instant, so daylight saving is included.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * function's argument "format" is a SimpleDateFormat pattern
 */
public class Dates {
    private Dates() {}

    public static String toString(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(c.getTimeInMillis());
    }

    public static String toString(Date d, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(d.getTime());
    }

    public static Calendar toCalendar(String d, String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        try {
            Date date = formatter.parse(d);
            cal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Callers must check for null, because an unparsable string gives no Calendar at all
            // rather than the current time.
            cal = null;
        }

        return cal;
    }

    public static Date toDate(String s, String format) {
        Date date = null;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());

        try {
            c.setTime(formatter.parse(s));
            date = c.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    @SuppressLint("SimpleDateFormat")
	public static Date toDate(String s, String sourceFormat, TimeZone sourceTimeZone) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat(sourceFormat);
        formatter.setTimeZone(sourceTimeZone);

        try {
            date = formatter.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static int diffInMinutes(Calendar begin, Calendar end) {
        return Dates.diffInMinutes(begin.getTime(), end.getTime());
    }

    public static int diffInMinutes(Date begin, Date end) {
        final int millisPerMin = 60000;
        // Division truncates toward zero: 90 000 ms gives 1, and a begin later than end gives a
        // negative count, such as -1 for -90 000 ms.
        return (int) ((end.getTime() - begin.getTime()) / millisPerMin);
    }

    public static int diffInSeconds(Date begin, Date end) {
        final int millisPerSec = 1000;
        // Truncates like diffInMinutes; the int cast only holds spans under about 68 years, since
        // 2^31 seconds is roughly that long.
        return (int) ((end.getTime() - begin.getTime()) / millisPerSec);
    }

    public static int getWeekCountByYear(int year) {
        Calendar c = Calendar.getInstance();
        // last day of the given year: Jan 1 of the next year minus one day
        c.set(Calendar.YEAR, year + 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_YEAR, -1);

        // The locale's first day of the week and its minimal days in the first week decide this
        // maximum, so the same year can report 52 or 53 weeks under different locales.
        return c.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }
    
    public static int getGmtOffsetInMillis() {
    	Calendar calendar = new GregorianCalendar();
    	return Dates.getGmtOffsetInMillis(calendar);
    }
    
    public static int getGmtOffsetInMillis(Calendar calendar) {
    	TimeZone timeZone = calendar.getTimeZone();
    	int offsetInMillis = timeZone.getOffset(calendar.getTimeInMillis());
    	
    	return offsetInMillis;
    }
    
    public static int getGmtOffsetInQuarter() {
    	Calendar calendar = new GregorianCalendar();
    	int offset = Dates.getGmtOffsetInMillis(calendar);
    	
    	// Integer division into 15-minute units: +5:30 is 19 800 000 ms, which gives 330 minutes
    	// and 22 quarters; negative offsets truncate toward zero.
    	offset = offset/1000/60/15; 
    	
    	return offset;
    }
    
    public static int getGmtOffsetInQuarter(Calendar calendar) {
    	int offset = Dates.getGmtOffsetInMillis(calendar);
    	
    	offset = offset/1000/60/15; 
    	
    	return offset;
    }
    
    public static int getGmtOffsetInHours() {
    	Calendar calendar = new GregorianCalendar();
    	return Dates.getGmtOffsetInHours(calendar);
    }
    
    public static int getGmtOffsetInHours(Calendar calendar) {
    	int offsetInMillis = Dates.getGmtOffsetInMillis(calendar);
    	
    	// TimeUnit.convert truncates, so +5:30 reports 5 and -3:30 reports -3.
    	return (int) TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS);
    }
    
    public static String getGmtString() {
    	int gmtHours = Dates.getGmtOffsetInHours();
    	
    	// Zero counts as positive and gives "GMT+0"; negative values already carry their minus
    	// sign, as in "GMT-3".
    	if (gmtHours >= 0) {
    		return "GMT+" + gmtHours;
    	} else {
    		return "GMT" + gmtHours;
    	}
    }
}

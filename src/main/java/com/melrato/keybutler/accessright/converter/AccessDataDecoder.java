/*
 * decode reads the access fields back into a map with the keys MODE, BEGIN_DATE_TIME,
 * END_DATE_TIME, REPEAT, UNTIL and COUNT; the unrestricted patterns set only MODE. Times are
 * rebuilt as minutes from the epoch using the day and minute fields, and toCalendar turns them
 * into local Calendars.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an AccessData back into the editor's data (the format is described in AccessDataEncoder).
 * Only ALL_TIME, ONE_TIME and BY_DURATION come out: a weekday mask becomes a weekly repeat of the
 * begin slot. PatternNO is not read, as codes synced from the lock hold 0 there.
 */
public class AccessDataDecoder {
	private static final int MINUTES_PER_DAY = 24 * 60;
	private static final int NO_END_DATE = 65535;

	public Map<String, Object> decode(AccessData ad) {
		Map<String, Object> data = new HashMap<String, Object>();
		// The four bytes are joined lowest first. For example, {0x05,0,0,0} gives mask 5: bit 0
		// (single use) and bit 2 (day 2).
		int monthMask = (ad.MonthMark[0] & 0xFF) | (ad.MonthMark[1] & 0xFF) << 8
				| (ad.MonthMark[2] & 0xFF) << 16 | (ad.MonthMark[3] & 0xFF) << 24;
		Count count = (monthMask & 0x01) != 0 ? Count.ONE_TIME : Count.NO_LIMIT;

		if ((ad.WeekMark & 0x01) != 0) {
			data.put("MODE", count == Count.ONE_TIME ? Mode.ONE_TIME : Mode.ALL_TIME);
			return data;
		}

		int week = ad.WeekMark & 0xFE;
		Repeat repeat;
		// All seven weekday bits (0xFE) mean daily, some of them mean weekly, and month-day bits
		// beyond bit 0 without weekdays mean monthly.
		if (week == 0xFE)
			repeat = Repeat.DAILY;
		else if (week != 0)
			repeat = Repeat.WEEKLY;
		else if ((monthMask & ~0x01) != 0)
			repeat = Repeat.MONTHLY;
		else
			repeat = Repeat.NEVER;

		// For example, StartDate 2 and StartTime 90 give 2*1440+90 = 2970 minutes, which is
		// 1970-01-03 01:30 UTC.
		long begin = (long) ad.StartDate * MINUTES_PER_DAY + ad.StartTime;
		long last = (long) ad.EndDate * MINUTES_PER_DAY + ad.EndTime;

		data.put("MODE", Mode.BY_DURATION);
		data.put("BEGIN_DATE_TIME", toCalendar(begin));
		// A repeating schedule ends one Duration after its begin. A non-repeating one uses the
		// stored end, which keeps periods longer than the capped Duration.
		data.put("END_DATE_TIME", toCalendar(repeat == Repeat.NEVER ? last : begin + ad.Duration));
		data.put("REPEAT", repeat);
		// Subtracting Duration from the end of the last occurrence gives its start, which is the
		// until date at the begin time.
		data.put("UNTIL", (repeat == Repeat.NEVER || ad.EndDate == NO_END_DATE) ? null
				: toCalendar(last - ad.Duration));
		data.put("COUNT", count);
		return data;
	}

	private static Calendar toCalendar(long minutes) {
		Calendar c = Calendar.getInstance();
		// The Calendar uses the default time zone, so the UTC instant is shown in local time.
		c.setTimeInMillis(minutes * 60000L);
		return c;
	}
}

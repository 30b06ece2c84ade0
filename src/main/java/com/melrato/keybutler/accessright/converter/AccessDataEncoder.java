/*
 * encode builds an AccessData from the editor map in three stages. The fixed patterns return
 * early. Then the begin instant and the end of the first occurrence are worked out. Then the
 * weekday and month-day bits are set, followed by the day and minute fields and the end of the
 * last occurrence. Stored times are UTC minutes from toMinutes, while the day choices are made in
 * local time and shifted into UTC days.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns the editor's data (AccessRightActivity.collectAllData) into an AccessData.
 * Dates are days since 1970-01-01 UTC, times are minutes from 00:00 UTC. WeekMark bit 0 marks the
 * unrestricted patterns, bits 1..7 the UTC weekdays (Calendar.SUNDAY..SATURDAY) an occurrence starts
 * on. Month mask bit 0 is single use, bits 1..31 the UTC days of month an occurrence starts on.
 * EndDate/EndTime hold the end of the last occurrence (EndTime 1..1440); 65535/0 means no end.
 */
public class AccessDataEncoder {
	private static final int MINUTES_PER_DAY = 24 * 60;
	private static final int NO_END_DATE = 65535;
	// 2070-12-31, the end date of the one-time pattern
	private static final int ONE_TIME_END_DATE = 0x9019;

	public AccessData encode(Map<String, Object> data) {
		AccessData ad = new AccessData();
		Mode mode = (Mode) data.get("MODE");

		if (mode == Mode.ALL_TIME) {
			// All-time is bit 0 alone, with no end.
			ad.WeekMark = 0x01;
			ad.EndDate = NO_END_DATE;
			return ad;
		}
		if (mode == Mode.ONE_TIME) {
			ad.WeekMark = 0x01;
			// One-time adds the single-use bit to the unrestricted pattern.
			ad.MonthMark[0] = 0x01;
			ad.EndDate = ONE_TIME_END_DATE;
			return ad;
		}

		Repeat repeat = (Repeat) data.get("REPEAT");
		// The until date is left over when the repeat is switched back to never; it does not count then.
		Calendar until = (repeat == Repeat.NEVER) ? null : (Calendar) data.get("UNTIL");
		// Single use can be combined with any timed mode.
		int monthMask = (data.get("COUNT") == Count.ONE_TIME) ? 0x01 : 0;
		int weekMask = 0;

		Calendar begin;
		long end;
		if (mode == Mode.BY_DURATION) {
			begin = (Calendar) data.get("BEGIN_DATE_TIME");
			end = toMinutes((Calendar) data.get("END_DATE_TIME"));
		} else {
			// BY_WEEK / BY_MONTH: a daily slot on the selected local days, from the begin date on.
			Calendar beginTime = (Calendar) data.get("BEGIN_TIME");
			// The clone keeps the editor's BEGIN_DATE unchanged.
			begin = (Calendar) ((Calendar) data.get("BEGIN_DATE")).clone();
			begin.set(Calendar.HOUR_OF_DAY, beginTime.get(Calendar.HOUR_OF_DAY));
			begin.set(Calendar.MINUTE, beginTime.get(Calendar.MINUTE));
			// A slot that crosses midnight wraps: 22:00 to 02:00 gives -1200, so 240 minutes are
			// used. Equal times give a full 1440-minute day.
			int slot = minuteOfDay((Calendar) data.get("END_TIME")) - minuteOfDay(beginTime);
			end = toMinutes(begin) + (slot <= 0 ? slot + MINUTES_PER_DAY : slot);
		}
		long b = toMinutes(begin);

		if (mode == Mode.BY_DURATION) {
			if (repeat == Repeat.DAILY)
				weekMask = 0xFE;
			else if (repeat == Repeat.WEEKLY)
				weekMask = 1 << utcField(b, Calendar.DAY_OF_WEEK);
			else if (repeat == Repeat.MONTHLY)
				monthMask |= 1 << utcField(b, Calendar.DAY_OF_MONTH);
		} else {
			// Local days become UTC days: the slot may start a day earlier or later in UTC.
			boolean[] days = (boolean[]) data.get("SELECTED_DAYS");
			// shift is the UTC day minus the local day, so -1, 0 or +1. For example, 08:00 in
			// UTC+9 is 23:00 UTC the day before, so shift is -1 and a selected Monday (i = 2)
			// becomes bit 1, Sunday.
			int shift = (int) (b / MINUTES_PER_DAY - localEpochDay(begin));
			// Index 0 is unused; indexes from 1 match the weekday or day numbers.
			for (int i = 1; i < days.length; i++) {
				if (!days[i])
					continue;
				if (mode == Mode.BY_WEEK)
					weekMask |= 1 << (((i - 1 + shift) % 7 + 7) % 7 + 1);
				else
					monthMask |= 1 << (((i - 1 + shift) % 31 + 31) % 31 + 1);
			}
		}

		// PatternNO is 1 for NEVER, 2 for DAILY, 3 for WEEKLY and 4 for MONTHLY.
		ad.PatternNO = repeat.ordinal() + 1;
		ad.WeekMark = (byte) weekMask;
		// The mask is stored lowest byte first, which the decoder reverses.
		ad.MonthMark = new byte[] { (byte) monthMask, (byte) (monthMask >>> 8),
				(byte) (monthMask >>> 16), (byte) (monthMask >>> 24) };
		ad.StartDate = (int) (b / MINUTES_PER_DAY);
		ad.StartTime = (int) (b % MINUTES_PER_DAY);
		// One occurrence; a long never-repeating period is capped, its end is kept in EndDate/EndTime.
		ad.Duration = (int) Math.min(end - b, 0xFFFF);

		long last;
		if (repeat == Repeat.NEVER) {
			last = end;
		} else if (until == null) {
			ad.EndDate = NO_END_DATE;
			ad.EndTime = 0;
			return ad;
		} else {
			// The last occurrence starts on the until date at the begin time.
			Calendar u = (Calendar) until.clone();
			u.set(Calendar.HOUR_OF_DAY, begin.get(Calendar.HOUR_OF_DAY));
			u.set(Calendar.MINUTE, begin.get(Calendar.MINUTE));
			// The end of the last occurrence is its start on the until date plus one duration.
			last = toMinutes(u) + ad.Duration;
		}
		// last - 1 puts an end exactly at midnight on the previous day, with EndTime 1440. For
		// example, last = 2880 gives EndDate 1 and EndTime 1440.
		ad.EndDate = (int) ((last - 1) / MINUTES_PER_DAY);
		ad.EndTime = (int) (last - (long) ad.EndDate * MINUTES_PER_DAY);
		return ad;
	}

	// minutes since 1970-01-01 00:00 UTC, seconds dropped
	private static long toMinutes(Calendar c) {
		// Integer division drops seconds and milliseconds.
		return c.getTimeInMillis() / 60000L;
	}

	private static int minuteOfDay(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	private static int utcField(long minutes, int field) {
		// A UTC calendar, so the weekday and day of month are those of the stored UTC minutes.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(minutes * 60000L);
		return c.get(field);
	}

	// days since 1970-01-01 of the local calendar date of c
	private static long localEpochDay(Calendar c) {
		Calendar u = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time fields, so the result is midnight UTC of the local date.
		u.clear();
		u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return u.getTimeInMillis() / 86400000L;
	}
}

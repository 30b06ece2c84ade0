/*
 * Builds the schedule text from AccessDataDecoder's map. The unrestricted modes give fixed
 * strings. Otherwise the text is a date range line, then an optional repeat line and an optional
 * single-use line, joined by newlines. The range shows dates only when both ends fall on 00:00
 * local time, and date-times with the GMT offset otherwise.
 */
package com.melrato.keybutler.accessright;

import android.content.Context;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

/**
 * A short text (up to 3 lines) describing an access schedule. No data means full rights.
 */
public class SummaryMaker {
	private Context mContext;
	private AccessData mData;

	public SummaryMaker(Context context, AccessData data) {
		mContext = context;
		mData = data;
	}

	public String make() {
		if (mData == null)
			return mContext.getString(R.string.summary_all_time);

		// For the unrestricted patterns the decoder sets only MODE, so those cases return before
		// any other key is read.
		Map<String, Object> data = new AccessDataDecoder().decode(mData);
		Mode mode = (Mode) data.get("MODE");
		if (mode == Mode.ALL_TIME)
			return mContext.getString(R.string.summary_all_time);
		if (mode == Mode.ONE_TIME)
			return mContext.getString(R.string.summary_one_time);

		Calendar begin = (Calendar) data.get("BEGIN_DATE_TIME");
		Calendar end = (Calendar) data.get("END_DATE_TIME");
		StringBuilder sb = new StringBuilder();
		// For example, a begin of March 1 00:00 and an end of March 3 00:00 shows March 1 ~ March
		// 2.
		if (isMidnight(begin) && isMidnight(end)) {
			// All day: the end is exclusive, so the last day shown is the one before it.
			Calendar last = (Calendar) end.clone();
			last.add(Calendar.DATE, -1);
			sb.append(Dates.toString(begin, DateTimeManager.DATE_FORMAT)).append(" ~ ")
					.append(Dates.toString(last, DateTimeManager.DATE_FORMAT));
		} else {
			sb.append(Dates.toString(begin, DateTimeManager.DATE_TIME_FORMAT)).append(" ~ ")
					.append(Dates.toString(end, DateTimeManager.DATE_TIME_FORMAT))
					.append(" (").append(Dates.getGmtString()).append(")");
		}

		Repeat repeat = (Repeat) data.get("REPEAT");
		// REPEAT is always present here, since the decoder sets it for every timed schedule.
		if (repeat != Repeat.NEVER) {
			// Any repeat that is not daily or weekly is shown as monthly.
			int repeatText = repeat == Repeat.DAILY ? R.string.daily
					: repeat == Repeat.WEEKLY ? R.string.weekly : R.string.monthly;
			Calendar until = (Calendar) data.get("UNTIL");
			sb.append("\n").append(mContext.getString(repeatText)).append(", ")
					.append(until == null ? mContext.getString(R.string.forever)
							: mContext.getString(R.string.until) + " "
									+ Dates.toString(until, DateTimeManager.DATE_FORMAT));
		}

		if (data.get("COUNT") == Count.ONE_TIME)
			sb.append("\n").append(mContext.getString(R.string.one_time));
		return sb.toString();
	}

	private static boolean isMidnight(Calendar c) {
		// Seconds are ignored; only the hour and minute decide.
		return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0;
	}
}

/*
 * The Builder only stores settings; build hands it to the private constructor. The constructor
 * inflates the layout, bounds the date picker, presets both pickers and wires the buttons. On
 * confirm, picked joins the picked day with the picked hour and minute, clamps the result and
 * passes it to the callback before the dialog closes. minDate, maxDate, initialDate and
 * initialTime must all be set before build, since the constructor reads all four.
 */
package com.melrato.keybutler.util.ui;

import java.util.Calendar;

import com.melrato.keybutler.R;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Picks a date and, unless all-day, a 24-hour time within [minDate's day, maxDate]. Confirm hands a
 * new Calendar (seconds cleared, kept within [minDate, maxDate]) to the callback; the calendars
 * given to the Builder are never changed.
 */
public class DateTimeDialog extends Dialog {

	public interface Callback {
		void onConfirm(Calendar current);
	}

	public static class Builder {
		private Activity mActivity;
		/**
		 * Also supplies the time zone and the other fields of the returned Calendar, because
		 * picked starts from a clone of it.
		 */
		private Calendar mInitialDate;
		private Calendar mInitialTime;
		private Calendar mMinDate;
		private Calendar mMaxDate;
		private boolean mIsAllDay;
		private String mTitle;
		private Callback mCallback;

		public Builder(Activity activity) {
			mActivity = activity;
		}

		public Builder initialDate(Calendar c) {
			mInitialDate = c;
			return this;
		}

		public Builder initialTime(Calendar c) {
			mInitialTime = c;
			return this;
		}

		public Builder minDate(Calendar c) {
			mMinDate = c;
			return this;
		}

		public Builder maxDate(Calendar c) {
			mMaxDate = c;
			return this;
		}

		public Builder isAllDay(boolean allDay) {
			mIsAllDay = allDay;
			return this;
		}

		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		public Builder callback(Callback callback) {
			mCallback = callback;
			return this;
		}

		public DateTimeDialog build() {
			return new DateTimeDialog(this);
		}
	}

	private final Builder mB;
	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;

	private DateTimeDialog(Builder b) {
		super(b.mActivity, R.style.custom_dialog);
		mB = b;
		setContentView(R.layout.date_time_dialog);
		((TextView) findViewById(R.id.dialog_title)).setText(b.mTitle);

		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		// The picker's lower bound is midnight of minDate's day, so that day stays selectable even
		// when minDate falls later in it. Example: minDate at 14:30 gives a bound of 00:00 the
		// same day; picked enforces the exact time.
		Calendar minDay = (Calendar) b.mMinDate.clone();
		minDay.set(Calendar.HOUR_OF_DAY, 0);
		minDay.set(Calendar.MINUTE, 0);
		minDay.set(Calendar.SECOND, 0);
		minDay.set(Calendar.MILLISECOND, 0);
		mDatePicker.setMinDate(minDay.getTimeInMillis());
		mDatePicker.setMaxDate(b.mMaxDate.getTimeInMillis());
		// Only the date fields of initialDate are used. Hour and minute come from initialTime.
		mDatePicker.updateDate(b.mInitialDate.get(Calendar.YEAR), b.mInitialDate.get(Calendar.MONTH),
				b.mInitialDate.get(Calendar.DAY_OF_MONTH));

		mTimePicker = (TimePicker) findViewById(R.id.time_picker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(b.mInitialTime.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(b.mInitialTime.get(Calendar.MINUTE));
		// In all-day mode the time picker is hidden, and picked uses 00:00 instead of its values.
		mTimePicker.setVisibility(b.mIsAllDay ? View.GONE : View.VISIBLE);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setText(R.string.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before dismiss, while the dialog is still showing.
				Calendar c = picked();
				if (mB.mCallback != null)
					mB.mCallback.onConfirm(c);
				dismiss();
			}
		});
	}

	private Calendar picked() {
		Calendar c = (Calendar) mB.mInitialDate.clone();
		c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mB.mIsAllDay ? 0 : mTimePicker.getCurrentHour(), mB.mIsAllDay ? 0 : mTimePicker.getCurrentMinute());
		// Cleared fields are unset and count as 0 when the time is computed.
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		// Example: with minDate today at 14:30, a pick of today 09:00, or an all-day pick of today
		// (00:00), becomes minDate's exact instant. A pick past maxDate becomes maxDate's instant.
		if (c.before(mB.mMinDate))
			c.setTimeInMillis(mB.mMinDate.getTimeInMillis());
		else if (c.after(mB.mMaxDate))
			c.setTimeInMillis(mB.mMaxDate.getTimeInMillis());
		return c;
	}
}

/*
 * Drives the monthly-repeat section of an access-right screen, holding a start date, a
 * per-day-of-month selection and a begin/end time of day. Header clicks open dialogs; each edit is
 * written into the fields, the matching text view is redrawn and the activity is flagged as
 * modified. The date picker and the day toggles apply edits at once, while the two time pickers
 * are only read when their dialog is dismissed. The base-class queries report this manager as
 * monthly-only, and check and getResult hand its state back to the caller.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.base.Joiner;
import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MonthManager extends DateTimeManager {
	public static final String TAG = MonthManager.class.getSimpleName();

	/**
	 * Holds only the most recently opened dialog; the time-picker dismiss listener reads its
	 * pickers through this field.
	 */
	private Dialog mDialog;
	private Calendar mBeginDate;
	/**
	 * Snapshot of the start date as passed in; the date picker uses it at midnight as its earliest
	 * selectable day, so later edits to mBeginDate do not move that floor.
	 */
	private Calendar mInitialBeginDate;
	/**
	 * Indexed by day of month; element 0 is never shown or toggled by the dialog, so days run from
	 * 1 to length - 1.
	 */
	private boolean[] mSelectedDays;
	private Calendar mBeginTime;
	private Calendar mEndTime;

	/**
	 * The fields must be filled before any refresh call, because every refresh method reads them.
	 */
	public MonthManager(AccessRightActivity activity, boolean[] selectedDays, Calendar beginDate, Calendar beginTime, Calendar endTime) {
		super(activity, R.layout.access_right_month);

		initData(selectedDays, beginDate, beginTime, endTime);
		initGmtTexts();
		initListeners();
		refreshStartDateText();
		refreshMonthdaysTexts();
		refreshTimeText();
		refreshAllDaySwitch();
	}

	private void initData(boolean[] selectedDays, Calendar beginDate, Calendar beginTime, Calendar endTime) {
		// The array is kept by reference, not cloned, so toggling days also changes the caller's
		// array; the calendars below are cloned.
		mSelectedDays = selectedDays;
		mBeginDate = (Calendar) beginDate.clone();
		mBeginTime = (Calendar) beginTime.clone();
		mEndTime = (Calendar) endTime.clone();
		mInitialBeginDate = (Calendar) mBeginDate.clone();
	}

	private void initGmtTexts() {
		TextView gmtText = (TextView) mActivity.findViewById(R.id.gmt_text);
		gmtText.setText(Dates.getGmtString());
	}

	private void initListeners() {
		mActivity.findViewById(R.id.start_date_header).setOnClickListener(onStartDateHeaderClick);
		mActivity.findViewById(R.id.monthdays_header).setOnClickListener(onMonthdaysHeaderClick);
		mActivity.findViewById(R.id.time_header).setOnClickListener(onTimeHeaderClick);
		mActivity.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
	}

	private void refreshStartDateText() {
		String t = Dates.toString(mBeginDate, "yyyy/MM/dd");
		TextView startDateText = (TextView) mActivity.findViewById(R.id.start_date_text);
		startDateText.setText(t);
	}

	private void refreshMonthdaysTexts() {
		String t = getMonthdaysTexts();
		TextView monthdaysText = (TextView) mActivity.findViewById(R.id.monthdays_text);
		monthdaysText.setText(t);
	}

	private void refreshTimeText() {
		String begin = Dates.toString(mBeginTime, "HH:mm");
		String end = Dates.toString(mEndTime, "HH:mm");
		String t = begin + " ~ " + end;
		TextView timeText = (TextView) mActivity.findViewById(R.id.time_text);
		timeText.setText(t);

		// The next-day marker appears whenever the end time does not come after the begin time.
		mActivity.findViewById(R.id.next_day).setVisibility(isOverNight() ? View.VISIBLE : View.GONE);
	}

	private void refreshAllDaySwitch() {
		if (isAllDay()) {
			turnOnAllDaySwitch();
		} else {
			turnOffAllDaySwitch();
		}
	}

	private boolean isOverNight() {
		// Compares full Calendar instants, so this matches a plain hour-and-minute order only
		// while both calendars carry the same date. Equal times count as overnight: 00:00 ~ 00:00
		// returns true.
		return mBeginTime.compareTo(mEndTime) >= 0;
	}

	private String getMonthdaysTexts() {
		List<Integer> list = new LinkedList<Integer>();
		// Starts at 1 to skip element 0; for example {false, true, false, true} yields "1, 3", and
		// no selection yields the empty string.
		for (int i = 1; i < mSelectedDays.length; i++) {
			if (mSelectedDays[i]) {
				list.add(i);
			}
		}

		if (list.size() == 0) {
			return "";
		} else {
			return Joiner.on(", ").join(list);
		}
	}

	private Dialog getDialog(int layout, DialogInterface.OnDismissListener listener) {
		Dialog d = new Dialog(mActivity, R.style.custom_dialog);
		d.setContentView(layout);
		// A ColorDrawable with color 0 is fully transparent, so only the layout's own drawing
		// shows behind the dialog content.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.setOnDismissListener(listener);
		return d;
	}

	private void showStartDatePicker() {
		mDialog = new Dialog(mActivity, R.style.custom_dialog);
		DatePicker picker = new DatePicker(mActivity);
		// The picker is built in code, so it is given this id so that findViewById can locate it
		// inside the dialog.
		picker.setId(R.id.date_picker);
		mDialog.setContentView(picker);
		mDialog.show();

		DatePicker dp = (DatePicker) mDialog.findViewById(R.id.date_picker);
		dp.init(mBeginDate.get(Calendar.YEAR), mBeginDate.get(Calendar.MONTH), mBeginDate.get(Calendar.DAY_OF_MONTH), onStartDateChanged);
		Calendar min = (Calendar) mInitialBeginDate.clone();
		min.set(Calendar.HOUR_OF_DAY, 0);
		min.set(Calendar.MINUTE, 0);
		min.set(Calendar.SECOND, 0);
		min.set(Calendar.MILLISECOND, 0);
		dp.setMinDate(min.getTimeInMillis());
		dp.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
		dp.setCalendarViewShown(false);
		// Blocking descendant focus keeps the picker's inner text fields from taking focus,
		// leaving the spinners as the only way to edit.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private void showMonthdaysOptions() {
		mDialog = getDialog(R.layout.access_right_month_contents, onMonthdaysDialogDismiss);
		mDialog.show();

		// Looks up views named day_1 through day_(length - 1) by resource name, so the layout must
		// hold one for every index or findViewById returns null. Unselected days keep the layout's
		// default color.
		for (int i = 1; i < mSelectedDays.length; i++) {
			int id = getId("day_" + i);
			TextView day = (TextView) mDialog.findViewById(id);
			if (mSelectedDays[i]) {
				day.setTextColor(getColor(R.color.monthday_selected));
			}
			day.setOnClickListener(onMonthdaysContentsClick);
		}
	}

	private void showTimePickers() {
		mDialog = getDialog(R.layout.access_right_two_time_pickers, onTimePickersDialogDismiss);
		mDialog.show();

		TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
		beginTimePicker.setIs24HourView(true);
		beginTimePicker.setCurrentHour(mBeginTime.get(Calendar.HOUR_OF_DAY));
		beginTimePicker.setCurrentMinute(mBeginTime.get(Calendar.MINUTE));
		beginTimePicker.setOnTimeChangedListener(onBeginTimeChanged);
		beginTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
		endTimePicker.setIs24HourView(true);
		endTimePicker.setCurrentHour(mEndTime.get(Calendar.HOUR_OF_DAY));
		endTimePicker.setCurrentMinute(mEndTime.get(Calendar.MINUTE));
		endTimePicker.setOnTimeChangedListener(onEndTimeChanged);
		endTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private int getId(String symbol) {
		// Resources.getIdentifier returns 0 when no id of that name exists.
		return mActivity.getResources().getIdentifier(symbol, "id", mActivity.getPackageName());
	}

	private int getColor(int id) {
		return mActivity.getResources().getColor(id);
	}

	private boolean isAllDay() {
		return mBeginTime.get(Calendar.HOUR_OF_DAY) == 0 &&
				mBeginTime.get(Calendar.MINUTE) == 0 &&
				mEndTime.get(Calendar.HOUR_OF_DAY) == 0 &&
				mEndTime.get(Calendar.MINUTE) == 0;
	}

	/**
	 * Toggles between the all-day pair 00:00 ~ 00:00 and the preset 08:00 ~ 20:00, then redraws
	 * the switch and the time text.
	 */
	private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isAllDay()) {
				mBeginTime.set(Calendar.HOUR_OF_DAY, 8);
				mBeginTime.set(Calendar.MINUTE, 0);
				mEndTime.set(Calendar.HOUR_OF_DAY, 20);
				mEndTime.set(Calendar.MINUTE, 0);
			} else {
				mBeginTime.set(Calendar.HOUR_OF_DAY, 0);
				mBeginTime.set(Calendar.MINUTE, 0);
				mEndTime.set(Calendar.HOUR_OF_DAY, 0);
				mEndTime.set(Calendar.MINUTE, 0);
			}

			refreshAllDaySwitch();
			refreshTimeText();
			mActivity.setModified();
		}
	};

	private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showStartDatePicker();
		}
	};

	private DatePicker.OnDateChangedListener onStartDateChanged = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Applied on every spinner change, so mBeginDate is already updated when the dialog
			// closes; it has no dismiss listener.
			mBeginDate.set(year, monthOfYear, dayOfMonth);
			refreshStartDateText();
			mActivity.setModified();
		}
	};

	private View.OnClickListener onMonthdaysHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMonthdaysOptions();
		}
	};

	private View.OnClickListener onMonthdaysContentsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Marks the activity modified before the clicked day is matched.
			mActivity.setModified();

			TextView day = (TextView) v;
			// Finds the clicked day's index by comparing resource ids, flips its flag and recolors
			// it; the summary text is redrawn only when the dialog is dismissed.
			for (int i = 1; i < mSelectedDays.length; i++) {
				int id = getId("day_" + i);
				if (id != day.getId()) {
					continue;
				} else {
					mSelectedDays[i] = !mSelectedDays[i];

					if (mSelectedDays[i]) {
						day.setTextColor(getColor(R.color.monthday_selected));
					} else {
						day.setTextColor(getColor(R.color.monthday_unselected));
					}
					break;
				}
			}
		}
	};

	private DialogInterface.OnDismissListener onMonthdaysDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			refreshMonthdaysTexts();
		}
	};

	private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTimePickers();
		}
	};

	private TimePicker.OnTimeChangedListener onBeginTimeChanged = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Only marks the activity modified; the picker values are copied into the fields when
			// the dialog is dismissed.
			mActivity.setModified();
		}
	};

	private TimePicker.OnTimeChangedListener onEndTimeChanged = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mActivity.setModified();
		}
	};

	private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Reads the pickers through mDialog, so this relies on the time dialog still being the
			// last one opened.
			TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
			TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);

			mBeginTime.set(Calendar.HOUR_OF_DAY, beginTimePicker.getCurrentHour());
			mBeginTime.set(Calendar.MINUTE, beginTimePicker.getCurrentMinute());
			mEndTime.set(Calendar.HOUR_OF_DAY, endTimePicker.getCurrentHour());
			mEndTime.set(Calendar.MINUTE, endTimePicker.getCurrentMinute());

			refreshTimeText();
			refreshAllDaySwitch();
			// After the times change, mRepeatManager is asked to refresh its until text.
			mRepeatManager.refreshUntilText();
		}
	};

	@Override
	public boolean isNeverRepeatable() {
		return false;
	}

	@Override
	public boolean isDailyRepeatable() {
		return false;
	}

	@Override
	public boolean isWeeklyRepeatable() {
		return false;
	}

	@Override
	public boolean isMonthlyRepeatable() {
		return true;
	}

	@Override
	public Calendar getMinimumUntilDate() {
		// Works on a clone so mBeginDate is left unchanged. It moves one week past the start date,
		// then to that week's Sunday, following the calendar's own week rules.
		Calendar c = (Calendar) mBeginDate.clone();
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return c;
	}

	@Override
	public Time getBeginTime() {
		Time t = new Time();
		t.hourOfDay = mBeginTime.get(Calendar.HOUR_OF_DAY);
		t.min = mBeginTime.get(Calendar.MINUTE);
		return t;
	}

	@Override
	public Time getEndTime() {
		Time t = new Time();
		t.hourOfDay = mEndTime.get(Calendar.HOUR_OF_DAY);
		t.min = mEndTime.get(Calendar.MINUTE);
		// For example, the all-day setting 00:00 ~ 00:00 is reported as a begin of 0:00 and an end
		// of 24:00.
		if (t.hourOfDay == 0 && t.min == 0) { // midnight 00:00 is to be 24:00
			t.hourOfDay = 24;
		}
		return t;
	}

	@Override
	public String check() {
		boolean noDaySelected = true;
		// Scans every element and returns null once any element is true; otherwise it returns the
		// localized message asking for at least one day.
		for (boolean b : mSelectedDays) {
			if (b == true) {
				noDaySelected = false;
			}
		}

		return noDaySelected ? mActivity.getString(R.string.at_least_select_a_day_from_monthdays) : null;
	}

	@Override
	public Map<String, Object> getResult() {
		// The map holds the live field objects, not copies, so later edits through this manager
		// show through any map already returned.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("BEGIN_DATE", mBeginDate);
		result.put("SELECTED_DAYS", mSelectedDays);
		result.put("BEGIN_TIME", mBeginTime);
		result.put("END_TIME", mEndTime);
		return result;
	}
}

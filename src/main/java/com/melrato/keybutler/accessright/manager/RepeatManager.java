/*
 * Keeps the repeat mode and an optional end date (null meaning no end) for an access-right edit
 * screen, shows both in the activity's text views, and opens dialogs to change them. Clicking the
 * repeat row lists only the modes that DateTimeManager allows. Clicking the end-date row opens a
 * date dialog, but only when repeat is not NEVER. Each confirmed change updates the field,
 * refreshes the text and calls setModified on the activity. The open dialog is kept in mDialog,
 * and the listeners reach its views through that field.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.SingleOptionDialogMaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RepeatManager {
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";

	private AccessRightActivity mActivity;
	private Dialog mDialog;

	private Repeat mRepeat;
	private Calendar mUntil;

	private DateTimeManager mDateTimeManager;

	public RepeatManager(AccessRightActivity activity,
			Repeat repeat, Calendar until, DateTimeManager dateTimeManager) {
		// initData has to run first because every later step looks up views through mActivity; the
		// listener fields already exist, since field initializers run before the constructor body.
		initData(activity, repeat, until, dateTimeManager);
		listenForRepeatHeader();
		listenForUntilHeader();
		refreshRepeatText();
		refreshUntilText();
	}

	/**
	 * A null mUntil shows the forever text. A DAILY schedule whose window crosses midnight shows a
	 * start-to-end range. Any other case shows only the date. Both views turn grey when repeat is
	 * NEVER, the same state in which onUntilHeaderClicked refuses to open the dialog.
	 */
	void refreshUntilText() {
		TextView title = (TextView) mActivity.findViewById(R.id.until_title);
		TextView text = (TextView) mActivity.findViewById(R.id.until_text);

		if(mUntil == null) {
			text.setText(mActivity.getString(R.string.forever));
		} else {
			Time begin = mDateTimeManager.getBeginTime();
			Time end = mDateTimeManager.getEndTime();
			// Example: DAILY from 22:00 to 06:00 with end day D shows "D 22:00" on one line and "~
			// D+1 06:00" below it, because the last window ends on the following day.
			if(mRepeat == Repeat.DAILY &&
					isOverNight(begin, end)) {
				text.setText(getUntilTextWhenOverNight(begin,end));
			} else {
				text.setText(Dates.toString(mUntil, DATE_FORMAT));
			}
		}

		title.setTextColor(mRepeat == Repeat.NEVER?
				getColor(R.color.disabled):
				getColor(R.color.title_black));
		text.setTextColor(mRepeat == Repeat.NEVER?
				getColor(R.color.disabled):
				getColor(R.color.option_gray));
	}

	private void initData(AccessRightActivity activity, Repeat repeat, Calendar until, DateTimeManager dateTimeManager) {
		mActivity = activity;
		mRepeat = repeat;
		mUntil = until;
		mDateTimeManager = dateTimeManager;
	}

	private void listenForRepeatHeader() {
		mActivity.findViewById(R.id.repeat_header)
			.setOnClickListener(onRepeatHeaderClicked);
	}

	private void listenForUntilHeader() {
		mActivity.findViewById(R.id.until_header)
			.setOnClickListener(onUntilHeaderClicked);
	}

	private void refreshRepeatText() {
		TextView repeatText = (TextView) mActivity.findViewById(R.id.repeat_text);
		switch(mRepeat) {
		case NEVER:
			repeatText.setText(R.string.never_repeat);
			break;
		case DAILY:
			repeatText.setText(R.string.daily);
			break;
		case WEEKLY:
			repeatText.setText(R.string.weekly);
			break;
		case MONTHLY:
			repeatText.setText(R.string.monthly);
			break;
		default:
			break;
		}
	}

	/**
	 * Works on two clones, so mUntil keeps its own time fields. Only hour and minute are set, so
	 * seconds carry over from mUntil. Calendar.add moves to the next day across month and year
	 * ends.
	 */
	private String getUntilTextWhenOverNight(Time begin, Time end) {
		Calendar beginCalendar = (Calendar) mUntil.clone();
		Calendar endCalendar = (Calendar) mUntil.clone();

		beginCalendar.set(Calendar.HOUR_OF_DAY, begin.hourOfDay);
		beginCalendar.set(Calendar.MINUTE, begin.min);
		endCalendar.set(Calendar.HOUR_OF_DAY, end.hourOfDay);
		endCalendar.set(Calendar.MINUTE, end.min);
		endCalendar.add(Calendar.DAY_OF_MONTH,1);

		return new StringBuilder(Dates.toString(beginCalendar, DATE_TIME_FORMAT))
				.append("\n~ ")
				.append(Dates.toString(endCalendar, DATE_TIME_FORMAT))
				.toString();
	}

	/**
	 * True when the end time is not after the begin time. 22:00 to 06:00 gives true, and so does
	 * 09:30 to 09:30, which is a full 24-hour window. 09:00 to 17:00 gives false.
	 */
	private boolean isOverNight(Time begin, Time end) {
		return begin.hourOfDay > end.hourOfDay||
			   (begin.hourOfDay == end.hourOfDay && begin.min >= end.min);
	}

	/**
	 * Compares only year, month and day, so two Calendars on the same date but at different clock
	 * times count as equal.
	 */
	private boolean isSameDay(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
				first.get(Calendar.MONTH) == second.get(Calendar.MONTH) &&
				first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Options are added in the fixed order never, daily, weekly, monthly, and each one only if
	 * DateTimeManager permits it. checkedIndex is the current mode's position in this filtered
	 * list. Example: never is disallowed and the mode is WEEKLY, so the list starts daily, weekly
	 * and the index is 1. If the current mode is not offered, the index stays -1.
	 */
	private void showRepeatOptions() {
		List<Integer> textIds = new ArrayList<Integer>();
		int checkedIndex = -1;
		if(mDateTimeManager.isNeverRepeatable()) {
			textIds.add(R.string.never_repeat);
			if(mRepeat == Repeat.NEVER)
				checkedIndex = textIds.size() - 1;
		}
		if(mDateTimeManager.isDailyRepeatable()) {
			textIds.add(R.string.daily);
			if(mRepeat == Repeat.DAILY)
				checkedIndex = textIds.size() - 1;
		}
		if(mDateTimeManager.isWeeklyRepeatable()) {
			textIds.add(R.string.weekly);
			if(mRepeat == Repeat.WEEKLY)
				checkedIndex = textIds.size() - 1;
		}
		if(mDateTimeManager.isMonthlyRepeatable()) {
			textIds.add(R.string.monthly);
			if(mRepeat == Repeat.MONTHLY)
				checkedIndex = textIds.size() - 1;
		}

		String title = mActivity.getString(R.string.repeat);
		SingleOptionDialogMaker maker = new SingleOptionDialogMaker(mActivity,
				title, textIds.toArray(new Integer[0]), checkedIndex,
				onRepeatContentsClicked);
		// Stored so onRepeatContentsClicked can dismiss this dialog after a choice.
		mDialog = maker.make();
		mDialog.show();
	}

	/**
	 * The check marks show whether mUntil is null. Both selectable sections share one listener
	 * that switches between them.
	 */
	private void showUntilOptions() {
		mDialog = getUntilDialog(R.layout.access_right_until_contents);
		initUntilPicker(mDialog);
		if(mUntil == null) {
			mDialog.findViewById(R.id.until_forever_check)
				.setVisibility(View.VISIBLE);

			mDialog.findViewById(R.id.until_date_check)
				.setVisibility(View.INVISIBLE);
		} else {
			mDialog.findViewById(R.id.until_forever_check)
				.setVisibility(View.INVISIBLE);

			mDialog.findViewById(R.id.until_date_check)
				.setVisibility(View.VISIBLE);
		}

		mDialog.findViewById(R.id.until_forever_section)
			.setOnClickListener(onUntilContentsClicked);
		mDialog.findViewById(R.id.until_date_title_section)
			.setOnClickListener(onUntilContentsClicked);

		mDialog.findViewById(R.id.confirm)
			.setOnClickListener(onUntilContentsConfirm);
		mDialog.findViewById(R.id.cancel)
			.setOnClickListener(onUntilContentsCancel);

		mDialog.show();
	}

	/**
	 * Back presses and touches outside cannot close this dialog, so it closes only through the
	 * confirm or cancel buttons, and both clear mDialog. ColorDrawable(0) makes the window
	 * background transparent.
	 */
	private Dialog getUntilDialog(int container) {
		Dialog dialog = new Dialog(mActivity, R.style.custom_dialog);

		dialog.setContentView(container);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * The picker opens on the current end date, or on the minimum date when none is set.
	 */
	private void initUntilPicker(Dialog dialog) {
		Calendar current, min = mDateTimeManager.getMinimumUntilDate();
		if(mUntil == null) {
			current = (Calendar) min.clone();
		} else {
			current = (Calendar) mUntil.clone();
		}

		DatePicker dp = (DatePicker) dialog.findViewById(R.id.until_picker);
		dp.init(current.get(Calendar.YEAR),
				current.get(Calendar.MONTH),
				current.get(Calendar.DAY_OF_MONTH),
				null);

		// The minimum is moved to midnight, so the minimum day itself falls inside the selectable
		// range and not only the times after its clock time.
		min.set(Calendar.HOUR_OF_DAY, 0);
		min.set(Calendar.MINUTE, 0);
		min.set(Calendar.SECOND, 0);
		min.set(Calendar.MILLISECOND, 0);
		dp.setMinDate(min.getTimeInMillis());
		dp.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
		dp.setCalendarViewShown(false);
		// Blocking descendant focus stops the picker's inner fields from being edited by keyboard.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// The mask is shown in the forever state and hidden when a date is set, matching the
		// toggle in onUntilContentsClicked.
		if(mUntil == null) {
			dialog.findViewById(R.id.mask).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.mask).setVisibility(View.GONE);
		}
	}

	private int getColor(int colorId) {
		return mActivity.getResources().getColor(colorId);
	}

	/**
	 * Starts from Calendar.getInstance(), so the hour, minute and second are those at the moment
	 * of confirming and only the date comes from the picker. The change check on confirm therefore
	 * uses isSameDay.
	 */
	private Calendar getUntilFromDatePicker(DatePicker p) {
		Calendar until = Calendar.getInstance();
		int year = p.getYear();
		int month = p.getMonth();
		int day = p.getDayOfMonth();

		until.set(Calendar.YEAR, year);
		until.set(Calendar.MONTH, month);
		until.set(Calendar.DAY_OF_MONTH, day);

		return until;
	}

	/**
	 * Maps a row label back to its mode by comparing it with the localized strings that
	 * showRepeatOptions used. Any other text throws IllegalArgumentException.
	 */
	private Repeat getRepeatByOption(CharSequence option) {
		Repeat repeat;
		if(option.equals(mActivity.getString(R.string.never_repeat))) {
			repeat = Repeat.NEVER;
		} else if(option.equals(mActivity.getString(R.string.daily))) {
			repeat = Repeat.DAILY;
		} else if(option.equals(mActivity.getString(R.string.weekly))) {
			repeat = Repeat.WEEKLY;
		} else if(option.equals(mActivity.getString(R.string.monthly))) {
			repeat = Repeat.MONTHLY;
		} else {
			throw new IllegalArgumentException();
		}
		return repeat;
	}

	/**
	 * Sets the mode back to NEVER with no end date and redraws both rows, without calling
	 * setModified.
	 */
	public void reset() {
		mRepeat = Repeat.NEVER;
		mUntil = null;

		refreshRepeatText();
		refreshUntilText();
	}

	/**
	 * Sets the end date to DateTimeManager's minimum and redraws the text, without marking the
	 * screen modified.
	 */
	public void setUntilToMinimun() {
		mUntil = mDateTimeManager.getMinimumUntilDate();
		refreshUntilText();
	}

	/*  *  *  *  *  * *  Getters  * *  *  *  *  * */

	public Repeat getRepeat() {
		return mRepeat;
	}

	public Calendar getUntil() {
		return mUntil;
	}

	/* *  *  *  *  *  *  *  * Listeners  *  *  *  *  *  *  *  *  */

	private OnClickListener onRepeatHeaderClicked = new OnClickListener() {

		public void onClick(View v) {
			showRepeatOptions();
		}

	};

	private OnClickListener onRepeatContentsClicked = new OnClickListener() {

		public void onClick(View v) {
			// Each option row carries its label in the child view R.id.text.
			TextView t = (TextView) v.findViewById(R.id.text);
			CharSequence option = t.getText();
			Repeat r = getRepeatByOption(option);
			// Picking the current mode again only closes the dialog. A real change also redraws
			// the end-date text, because its format depends on DAILY and its colour on NEVER.
			if(mRepeat != r) {
				mRepeat = r;
				refreshRepeatText();
				refreshUntilText();
				mActivity.setModified();
			}
			mDialog.dismiss();
		}

	};

	private OnClickListener onUntilHeaderClicked = new OnClickListener() {

		public void onClick(View v) {
			// With NEVER the end-date row is greyed out, and this check keeps it from opening.
			if(mRepeat != Repeat.NEVER) {
				showUntilOptions();
			}
		}

	};

	private OnClickListener onUntilContentsClicked = new OnClickListener() {

		public void onClick(View v) {
			// The check mark's visibility is the only record of the choice; confirm reads it back.
			if(v.getId() == R.id.until_forever_section) {
				mDialog.findViewById(R.id.until_forever_check)
					.setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.until_date_check)
					.setVisibility(View.INVISIBLE);
				mDialog.findViewById(R.id.mask)
					.setVisibility(View.VISIBLE);
			} else {
				mDialog.findViewById(R.id.until_forever_check)
					.setVisibility(View.INVISIBLE);
				mDialog.findViewById(R.id.until_date_check)
					.setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.mask)
					.setVisibility(View.INVISIBLE);
			}
		}

	};

	private OnClickListener onUntilContentsConfirm = new OnClickListener() {

		public void onClick(View v) {
			// Forever is chosen when its check mark is visible, whichever section was clicked
			// last.
			boolean foreverClicked = (
					mDialog.findViewById(R.id.until_forever_check).getVisibility()
					== View.VISIBLE);
			Calendar until;

			if(foreverClicked) {
				if(mUntil != null) {
					mUntil = null;
					mActivity.setModified();
				}
			} else {
				DatePicker p = (DatePicker) mDialog.findViewById(R.id.until_picker);
				until = getUntilFromDatePicker(p);

				// The screen is marked modified only when a date replaces no end date, or when the
				// calendar day actually changes.
				if(mUntil == null) {
					mUntil = until;
					mActivity.setModified();
				} else if(!isSameDay(mUntil, until)) {
					mUntil = until;
					mActivity.setModified();
				}
			}
			refreshUntilText();
			mDialog.dismiss();
			// Cleared after dismissal, so no listener keeps pointing at a closed dialog.
			mDialog = null;
		}

	};

	private OnClickListener onUntilContentsCancel = new OnClickListener() {

		public void onClick(View v) {
			mDialog.dismiss();
			mDialog = null;
		}

	};

}

/*
 * Drives the weekly-repeat section of the access-right screen: it holds the selected weekdays, a
 * start date and a begin/end time pair, and mirrors them into the activity's text views. Header
 * clicks open dialogs (a date picker, a weekday checklist, two time pickers), and their listeners
 * write back into the shared calendars, call the matching refresh method and flag the activity as
 * modified. The constructor must set the data before wiring listeners and refreshing, because each
 * refresh reads those fields. The activity later pulls `check()` and `getResult()` to validate and
 * collect the schedule.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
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

public class WeekManager extends DateTimeManager {
    public static final String TAG = WeekManager.class.getSimpleName();

    // indexed by Calendar.SUNDAY .. Calendar.SATURDAY
    private boolean[] mSelectedDays;
    private Calendar mBeginDate;
    /**
     * Snapshot of the start date at construction; the date picker uses its midnight as the
     * earliest selectable day, so the start can move later but never earlier than it began.
     */
    private Calendar mInitialBeginDate;
    private Calendar mBeginTime;
    private Calendar mEndTime;

    /**
     * Most recently shown dialog; the weekday click handler and the time-picker dismiss listener
     * look views up through it, so they rely on it still pointing at their own dialog.
     */
    private Dialog mDialog;

    public WeekManager(AccessRightActivity activity, boolean[] selectedDays, Calendar startDate,
            Calendar beginTime, Calendar endTime) {
        super(activity, R.layout.access_right_week);
        this.initData(selectedDays, startDate, beginTime, endTime);

        this.initGmtTexts();
        this.initListeners();

        this.refreshStartDateText();
        this.refreshWeekdaysTexts();
        this.refreshAllDaySwitch();
        this.refreshTimeText();
    }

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
        return true;
    }

    @Override
    public boolean isMonthlyRepeatable() {
        return false;
    }

    @Override
    public Calendar getMinimumUntilDate() {
        Calendar c = (Calendar) mBeginDate.clone();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return c;
    }

    private void initData(boolean[] selectedDays, Calendar startDate, Calendar beginTime,
            Calendar endTime) {
        this.mSelectedDays = selectedDays;
        // The calendars are cloned so later edits here never touch the caller's instances.
        this.mBeginDate = (Calendar) startDate.clone();
        this.mBeginTime = (Calendar) beginTime.clone();
        this.mEndTime = (Calendar) endTime.clone();
        this.mInitialBeginDate = (Calendar) mBeginDate.clone();
    }

    private void initGmtTexts() {
        String gmt = Dates.getGmtString();
        TextView gmtView = (TextView) this.mActivity.findViewById(R.id.gmt_text);
        gmtView.setText(gmt);
    }

    private void initListeners() {
        this.mActivity.findViewById(R.id.start_date_header)
                .setOnClickListener(this.onStartDateHeaderClick);
        this.mActivity.findViewById(R.id.weekdays_header)
                .setOnClickListener(this.onWeekdaysHeaderClick);
        this.mActivity.findViewById(R.id.time_header).setOnClickListener(this.onTimeHeaderClick);
        this.mActivity.findViewById(R.id.all_day_switch_layout)
                .setOnClickListener(this.onAllDaySwitchClick);
    }

    private void refreshStartDateText() {
        String t = Dates.toString(this.mBeginDate, "yyyy/MM/dd");
        TextView textView = (TextView) this.mActivity.findViewById(R.id.start_date_text);
        textView.setText(t);
    }

    private void refreshWeekdaysTexts() {
        String t = getWeekdayTexts();
        TextView weekdaysText = (TextView) this.mActivity.findViewById(R.id.weekdays_text);
        weekdaysText.setText(t);
    }

    private void refreshTimeText() {
        String begin = Dates.toString(this.mBeginTime, "HH:mm");
        String end = Dates.toString(this.mEndTime, "HH:mm");
        // Yields text such as "08:00 ~ 20:00".
        String out = new StringBuilder(String.valueOf(begin)).append(" ~ ").append(end).toString();

        TextView time = (TextView) this.mActivity.findViewById(R.id.time_text);
        time.setText(out);

        // The next-day marker is shown only when the range wraps past midnight.
        this.mActivity.findViewById(R.id.next_day).setVisibility(
                this.isOverNight() ? View.VISIBLE : View.GONE);
    }

    private void refreshAllDaySwitch() {
        if (this.isAllDay()) {
            this.turnOnAllDaySwitch();
        } else {
            this.turnOffAllDaySwitch();
        }
    }

    private boolean isOverNight() {
        // Compares whole instants, date fields included; if both calendars share a date, 22:00 ~
        // 06:00 counts as overnight, and so do equal times such as 00:00 ~ 00:00.
        return this.mBeginTime.compareTo(this.mEndTime) >= 0;
    }

    private String getWeekdayTexts() {
        List<String> list = new LinkedList<String>();
        String[] weekdays = this.mActivity.getResources().getStringArray(R.array.weekdays_abbreviated);
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            if (this.mSelectedDays[i]) {
                // Calendar.SUNDAY is 1, so day i maps to slot i - 1 of the zero-based abbreviation
                // array.
                list.add(weekdays[i - 1]);
            }
        }
        return list.size() == 0 ? "" : Joiner.on(" ").join(list);
    }

    private Dialog getDialog(int layout, DialogInterface.OnDismissListener listener) {
        Dialog d = new Dialog(this.mActivity, R.style.custom_dialog);
        d.setContentView(layout);
        // A fully transparent background lets the custom layout draw its own frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.setOnDismissListener(listener);
        return d;
    }

    private void showStartDatePicker() {
        // A new dialog holding only a date picker is built here each time.
        this.mDialog = new Dialog(this.mActivity, R.style.custom_dialog);
        DatePicker picker = new DatePicker(this.mActivity);
        // The picker is built in code, so it gets an id here so the lookup below can find it
        // inside the dialog.
        picker.setId(R.id.date_picker);
        this.mDialog.setContentView(picker);
        this.mDialog.show();

        DatePicker dp = (DatePicker) this.mDialog.findViewById(R.id.date_picker);
        dp.init(this.mBeginDate.get(Calendar.YEAR), this.mBeginDate.get(Calendar.MONTH),
                this.mBeginDate.get(Calendar.DAY_OF_MONTH), this.onStartDateChanged);
        // The minimum is the initial start date truncated to midnight, because setMinDate takes
        // epoch milliseconds and a time-of-day part would otherwise exclude that day.
        Calendar min = (Calendar) this.mInitialBeginDate.clone();
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        min.set(Calendar.MILLISECOND, 0);
        dp.setMinDate(min.getTimeInMillis());
        dp.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
        dp.setCalendarViewShown(false);
        // Blocking descendant focus keeps the picker's fields from taking keyboard input; values
        // change only through its spinners.
        dp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private void showWeekdaysOptions() {
        this.mDialog = this.getDialog(R.layout.access_right_week_contents,
                this.onWeekdaysDialogDismiss);
        this.mDialog.show();

        for (int i = Calendar.SUNDAY; i <= 7; i++) {
            int checkId = this.getId("day_" + i + "_check");
            int sectionId = this.getId("day_" + i + "_section");

            View check = this.mDialog.findViewById(checkId);
            View section = this.mDialog.findViewById(sectionId);

            // Only selected days are switched on; unselected checks keep whatever visibility the
            // layout gives them.
            if (this.mSelectedDays[i]) {
                check.setVisibility(View.VISIBLE);
            }
            section.setOnClickListener(this.onWeekdaysContentsClick);
        }
    }

    private void showTimePickers() {
        this.mDialog = this.getDialog(R.layout.access_right_two_time_pickers,
                this.onTimePickersDialogDismiss);
        this.mDialog.show();

        TimePicker begin = (TimePicker) this.mDialog.findViewById(R.id.begin_time_picker);
        begin.setIs24HourView(true);
        begin.setCurrentHour(this.mBeginTime.get(Calendar.HOUR_OF_DAY));
        begin.setCurrentMinute(this.mBeginTime.get(Calendar.MINUTE));
        begin.setOnTimeChangedListener(this.onBeginTimeChanged);
        begin.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        TimePicker end = (TimePicker) this.mDialog.findViewById(R.id.end_time_picker);
        end.setIs24HourView(true);
        end.setCurrentHour(this.mEndTime.get(Calendar.HOUR_OF_DAY));
        end.setCurrentMinute(this.mEndTime.get(Calendar.MINUTE));
        end.setOnTimeChangedListener(this.onEndTimeChanged);
        end.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private int getId(String symbol) {
        // Resolves ids by resource name, e.g. "day_3_check"; Resources.getIdentifier returns 0
        // when no such name exists.
        return this.mActivity.getResources().getIdentifier(symbol, "id",
                this.mActivity.getPackageName());
    }

    private boolean isAllDay() {
        // All-day is encoded as 00:00 to 00:00; getEndTime reports that end as 24:00.
        return this.mBeginTime.get(Calendar.HOUR_OF_DAY) == 0
                && this.mBeginTime.get(Calendar.MINUTE) == 0
                && this.mEndTime.get(Calendar.HOUR_OF_DAY) == 0
                && this.mEndTime.get(Calendar.MINUTE) == 0;
    }

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between the all-day range and a default 08:00 ~ 20:00 range, then repaints
            // both the time text and the switch from the new values.
            if (WeekManager.this.isAllDay()) {
                WeekManager.this.mBeginTime.set(Calendar.HOUR_OF_DAY, 8);
                WeekManager.this.mBeginTime.set(Calendar.MINUTE, 0);
                WeekManager.this.mEndTime.set(Calendar.HOUR_OF_DAY, 20);
                WeekManager.this.mEndTime.set(Calendar.MINUTE, 0);
            } else {
                WeekManager.this.mBeginTime.set(Calendar.HOUR_OF_DAY, 0);
                WeekManager.this.mBeginTime.set(Calendar.MINUTE, 0);
                WeekManager.this.mEndTime.set(Calendar.HOUR_OF_DAY, 0);
                WeekManager.this.mEndTime.set(Calendar.MINUTE, 0);
            }

            WeekManager.this.refreshTimeText();
            WeekManager.this.refreshAllDaySwitch();
            WeekManager.this.mActivity.setModified();
        }
    };

    private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WeekManager.this.showStartDatePicker();
        }
    };

    private DatePicker.OnDateChangedListener onStartDateChanged = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // This three-field set leaves the hour and minute fields of the begin date as they
            // were.
            WeekManager.this.mBeginDate.set(year, monthOfYear, dayOfMonth);
            WeekManager.this.refreshStartDateText();
            WeekManager.this.mActivity.setModified();
        }
    };

    private View.OnClickListener onWeekdaysHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WeekManager.this.showWeekdaysOptions();
        }
    };

    private View.OnClickListener onWeekdaysContentsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any tap counts as a change, then all seven checks are repainted from the array, so
            // exactly the tapped section's day flips.
            WeekManager.this.mActivity.setModified();
            for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
                int sectionId = WeekManager.this.getId("day_" + i + "_section");
                if (sectionId == v.getId()) {
                    WeekManager.this.mSelectedDays[i] = !WeekManager.this.mSelectedDays[i];
                }

                int checkId = WeekManager.this.getId("day_" + i + "_check");
                WeekManager.this.mDialog.findViewById(checkId).setVisibility(
                        WeekManager.this.mSelectedDays[i] ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private DialogInterface.OnDismissListener onWeekdaysDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The summary text is rebuilt only when the dialog closes, not on each toggle.
            WeekManager.this.refreshWeekdaysTexts();
        }
    };

    private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WeekManager.this.showTimePickers();
        }
    };

    private TimePicker.OnTimeChangedListener onBeginTimeChanged = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker picker, int h, int m) {
            // Picker changes only mark the screen modified; the times are copied into the
            // calendars when the dialog is dismissed.
            WeekManager.this.mActivity.setModified();
        }
    };

    private TimePicker.OnTimeChangedListener onEndTimeChanged = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker picker, int h, int m) {
            WeekManager.this.mActivity.setModified();
        }
    };

    private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Reads the pickers through mDialog, which still holds this time dialog because no
            // other dialog was opened while it was showing.
            TimePicker begin = (TimePicker) WeekManager.this.mDialog
                    .findViewById(R.id.begin_time_picker);
            TimePicker end = (TimePicker) WeekManager.this.mDialog
                    .findViewById(R.id.end_time_picker);

            WeekManager.this.mBeginTime.set(Calendar.HOUR_OF_DAY, begin.getCurrentHour());
            WeekManager.this.mBeginTime.set(Calendar.MINUTE, begin.getCurrentMinute());
            WeekManager.this.mEndTime.set(Calendar.HOUR_OF_DAY, end.getCurrentHour());
            WeekManager.this.mEndTime.set(Calendar.MINUTE, end.getCurrentMinute());

            WeekManager.this.refreshTimeText();
            WeekManager.this.refreshAllDaySwitch();
            // The repeat manager's until text is refreshed too, since it may depend on the new
            // times.
            WeekManager.this.mRepeatManager.refreshUntilText();
        }
    };

    @Override
    public Time getBeginTime() {
        Time t = new Time();
        t.hourOfDay = this.mBeginTime.get(Calendar.HOUR_OF_DAY);
        t.min = this.mBeginTime.get(Calendar.MINUTE);
        return t;
    }

    @Override
    public Time getEndTime() {
        Time t = new Time();
        t.hourOfDay = this.mEndTime.get(Calendar.HOUR_OF_DAY);
        t.min = this.mEndTime.get(Calendar.MINUTE);

        // A midnight end means end of day, so 00:00 becomes 24:00; e.g. 08:00 ~ 00:00 ends at
        // 24:00.
        if (t.hourOfDay == 0 && t.min == 0) {
            t.hourOfDay = 24;
        }

        return t;
    }

    @Override
    public String check() {
        // Returns null when at least one weekday is set, otherwise the localized error message to
        // show.
        boolean noDaySelected = true;
        for (boolean b : this.mSelectedDays) {
            if (b) {
                noDaySelected = false;
            }
        }
        return noDaySelected ? this.mActivity.getString(R.string.at_least_select_a_day_from_weekdays) : null;
    }

    @Override
    public Map<String, Object> getResult() {
        // Values are the live calendars and array, not copies, so later edits here show up in a
        // map already handed out.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("BEGIN_DATE", this.mBeginDate);
        result.put("SELECTED_DAYS", this.mSelectedDays);
        result.put("BEGIN_TIME", this.mBeginTime);
        result.put("END_TIME", this.mEndTime);
        return result;
    }
}

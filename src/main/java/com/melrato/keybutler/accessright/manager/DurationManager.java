/*
 * Edits a one-off period with a begin and an end instant, changed through date-time dialogs or an
 * all-day toggle. An all-day range is stored as midnight to midnight with an exclusive end, so the
 * end label shows the day before mEnd. Changes to begin or end run checks that push end past
 * begin, reset the repeat choice when the span no longer fits it and move the until date forward
 * when end passes it, then refresh the texts and switch and mark the activity modified. The span
 * length decides which repeat kinds isDailyRepeatable and its siblings allow.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.widget.TextView;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DurationManager extends DateTimeManager {

  public static final String TAG = DurationManager.class.getSimpleName();

  private Calendar mBegin;
  private Calendar mEnd;

  public DurationManager(AccessRightActivity activity, Calendar begin, Calendar end) {
    super(activity, R.layout.access_right_duration);
    initData(begin, end);
    initGmtTexts();
    initListeners();
    refreshDateTimeTexts();
    refreshAllDaySwitch();
  }

  private void initData(Calendar begin, Calendar end) {
    // Clones leave the caller's calendars untouched, and clearing seconds and milliseconds keeps
    // the stored times at whole minutes.
    mBegin = (Calendar) begin.clone();
    mBegin.clear(Calendar.SECOND);
    mBegin.clear(Calendar.MILLISECOND);

    mEnd = (Calendar) end.clone();
    mEnd.clear(Calendar.SECOND);
    mEnd.clear(Calendar.MILLISECOND);
  }

  private void initGmtTexts() {
    ((TextView) mActivity.findViewById(R.id.begin_date_gmt)).setText(Dates.getGmtString());
    ((TextView) mActivity.findViewById(R.id.end_date_gmt)).setText(Dates.getGmtString());
  }

  private void initListeners() {
    mActivity.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
    mActivity.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
    mActivity.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
  }

  private void refreshDateTimeTexts() {
    TextView begin = (TextView) mActivity.findViewById(R.id.begin_date_text);
    TextView end   = (TextView) mActivity.findViewById(R.id.end_date_text);

    if (isAllDay()) {
      begin.setText(Dates.toString(mBegin, DATE_FORMAT));

      // The all-day end is an exclusive midnight, so the label shows the previous date: day 1
      // 00:00 to day 3 00:00 reads day 1 to day 2.
      Calendar temp = (Calendar) mEnd.clone();
      temp.add(Calendar.DATE, -1);

      end.setText(Dates.toString(temp, DATE_FORMAT));
    } else {
      begin.setText(Dates.toString(mBegin, DATE_TIME_FORMAT));
      end.setText(Dates.toString(mEnd, DATE_TIME_FORMAT));
    }
  }

  private void refreshAllDaySwitch() {
    if (isAllDay()) {
      turnOnAllDaySwitch();
    } else {
      turnOffAllDaySwitch();
    }
  }

  private void showBeginPickers() {
    try {
      // The begin picker's floor is today's midnight, so today stays selectable but earlier days
      // do not.
      Calendar min = Calendar.getInstance();
      min.set(Calendar.HOUR_OF_DAY, 0);
      min.set(Calendar.MINUTE, 0);
      min.clear(Calendar.SECOND);
      min.clear(Calendar.MILLISECOND);

      DateTimeDialog dialog =
        new DateTimeDialog.Builder(mActivity)
          .initialDate(mBegin)
          .initialTime(mBegin)
          .minDate(min)
          .maxDate(Base.getMaxCalendar())
          .isAllDay(isAllDay())
          .title(mActivity.getString(R.string.start))
          .callback(onBeginDialogConfirm)
          .build();

      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showEndPickers() {
    try {
      // The end picker's floor is one minute after begin.
      Calendar min = (Calendar) mBegin.clone();
      min.add(Calendar.MINUTE, 1);

      // An end exactly on that floor is shifted 10 seconds later before being passed as the
      // dialog's initial value.
      if (mEnd.equals(min)) {
        mEnd.add(Calendar.SECOND, 10);
      }

      DateTimeDialog dialog =
        new DateTimeDialog.Builder(mActivity)
          .initialDate(mEnd)
          .initialTime(mEnd)
          .minDate(min)
          .maxDate(Base.getMaxCalendar())
          .isAllDay(isAllDay())
          .title(mActivity.getString(R.string.end))
          .callback(onEndDialogConfirm)
          .build();

      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
    @Override
    public void onConfirm(Calendar current) {
      // Only a real change triggers updates, so confirming the same value leaves the modified flag
      // alone.
      if (!mBegin.equals(current)) {
        mBegin = current;
        // validateEnd runs before validateRepeat because the repeat checks measure the span up to
        // the possibly moved end.
        validateEnd();
        validateRepeat();
        refreshDateTimeTexts();
        refreshAllDaySwitch();
        mRepeatManager.refreshUntilText();
        mActivity.setModified();
      }
    }
  };

  private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
    @Override
    public void onConfirm(Calendar current) {
      if (!mEnd.equals(current)) {
        // Unlike the begin path, end is not checked against begin again here.
        mEnd = current;
        validateRepeat();
        refreshDateTimeTexts();
        refreshAllDaySwitch();
        mRepeatManager.refreshUntilText();
        mActivity.setModified();
      }
    }
  };

  private boolean isOverNightInLocalTimeZone() {
    // Compares day-of-year only, so the year is ignored: 31 December to 1 January counts as
    // overnight.
    return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);
  }

  private void validateEnd() {
    // When begin has reached or passed end, end becomes begin plus one day: begin day 5 10:00 with
    // end day 5 09:00 gives end day 6 10:00.
    if (mBegin.compareTo(mEnd) >= 0) {
      mEnd = (Calendar) mBegin.clone();
      mEnd.add(Calendar.DATE, 1);
      mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
      mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
    }
  }

  private void validateRepeat() {
    // Each repeat kind that the new span no longer fits is reset; NEVER has no case because every
    // span allows it.
    Repeat repeat = mRepeatManager.getRepeat();

    switch (repeat) {
      case DAILY:
        if (!isDailyRepeatable()) {
          mRepeatManager.reset();
        }
        break;
      case WEEKLY:
        if (!isWeeklyRepeatable()) {
          mRepeatManager.reset();
        }
        break;
      case MONTHLY:
        if (!isMonthlyRepeatable()) {
          mRepeatManager.reset();
        }
        break;
    }

    // The user may finish editing when an Until date earlier then the Duration begin,
    // and the above repeat validation won't set until to min possible date when repeat is NEVER.
    Calendar until = mRepeatManager.getUntil();
    if (until != null && mEnd.compareTo(until) > 0) {
      mRepeatManager.setUntilToMinimun();
    }
  }

  private boolean isAllDay() {
    // All-day means begin and end both sit exactly on midnight, however many days apart.
    return mBegin.get(Calendar.HOUR_OF_DAY) == 0 &&
           mBegin.get(Calendar.MINUTE)      == 0 &&
           mEnd.get(Calendar.HOUR_OF_DAY)   == 0 &&
           mEnd.get(Calendar.MINUTE)        == 0;
  }

  private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (isAllDay()) {
        // Turn off all day: should be 8am ~ 8pm
        mBegin.set(Calendar.HOUR_OF_DAY, 8);
        mBegin.set(Calendar.MINUTE, 0);

        mEnd.set(Calendar.HOUR_OF_DAY, 20);
        mEnd.set(Calendar.MINUTE, 0);
        // Stepping end back a day undoes the exclusive midnight: all-day day 1 to day 3 becomes
        // day 1 08:00 to day 2 20:00, matching the label shown before the toggle.
        mEnd.add(Calendar.DATE, -1);
      } else {
        // Turn on all day: should be 00:00 ~ 00:00
        mBegin.set(Calendar.HOUR_OF_DAY, 0);
        mBegin.set(Calendar.MINUTE, 0);

        // An end already at midnight is kept; otherwise it moves to the next midnight so the last
        // partial day stays included: day 1 08:00 to day 2 20:00 becomes day 1 00:00 to day 3
        // 00:00.
        if (mEnd.get(Calendar.HOUR_OF_DAY) != 0 || mEnd.get(Calendar.MINUTE) != 0) {
          mEnd.set(Calendar.HOUR_OF_DAY, 0);
          mEnd.set(Calendar.MINUTE, 0);
          mEnd.add(Calendar.DATE, 1);
        }
        // Only turning all-day on rechecks repeat and until, because turning it off moves begin 8
        // hours later and end 4 hours earlier, shortening the span by 12 hours.
        validateRepeat();
        mRepeatManager.refreshUntilText();
      }
      refreshDateTimeTexts();
      refreshAllDaySwitch();
      mActivity.setModified();
    }
  };

  private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
    @Override
    public void onClick(final View v) { showBeginPickers(); }
  };

  private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
    @Override
    public void onClick(final View v) { showEndPickers(); }
  };

  @Override
  public boolean isNeverRepeatable() {
    return true;
  }

  @Override
  public boolean isDailyRepeatable() {
    // Daily fits only when the span from Dates.diffInMinutes is at most 1440 minutes; exactly 24
    // hours still passes.
    int minutes = Dates.diffInMinutes(mBegin, mEnd);
    int DAILY = 24 * 60;  // 24 * 60 minutes

    return DAILY >= minutes;
  }

  @Override
  public boolean isWeeklyRepeatable() {
    int minutes = Dates.diffInMinutes(mBegin, mEnd);
    int WEEKLY = 7 * 24 * 60;  // 7 days * 24 hours * 60 minutes

    // Exactly 10080 minutes, seven full days, still passes.
    return WEEKLY >= minutes;
  }

  @Override
  public boolean isMonthlyRepeatable() {
    // 28 days in 4 weeks * 24 hours * 60 minutes
    boolean isLessThan28Days = Dates.diffInMinutes(mBegin, mEnd) < (4 * 7 * 24 * 60);

    // Even it may less than 28 days, but if the end will cross two month,
    // then it still doesn't fit monthly.
    boolean isTheSameMonth = mBegin.get(Calendar.MONTH) == mEnd.get(Calendar.MONTH);

    // Both must hold: a 3-day span from the 30th to the 2nd is short enough but fails the month
    // test, which compares only the month field and not the year.
    return isLessThan28Days && isTheSameMonth;
  }

  @Override
  public Calendar getMinimumUntilDate() {
    // The earliest until is end itself, pushed one day later when end has a time of day and falls
    // on begin's day: 10:00 to 18:00 on day 5 gives day 6 18:00, while a midnight or overnight end
    // stays as is.
    Calendar until = (Calendar) mEnd.clone();

    int h = until.get(Calendar.HOUR_OF_DAY);
    int m = until.get(Calendar.MINUTE);
    if ((h != 0 || m != 0) && !isOverNightInLocalTimeZone()) {
      until.add(Calendar.DATE, 1);
    }

    return until;
  }

  @Override
  public Time getBeginTime() {
    Time t = new Time();
    t.hourOfDay = mBegin.get(Calendar.HOUR_OF_DAY);
    t.min       = mBegin.get(Calendar.MINUTE);
    return t;
  }

  @Override
  public Time getEndTime() {
    Time t = new Time();
    t.hourOfDay = mEnd.get(Calendar.HOUR_OF_DAY);
    t.min       = mEnd.get(Calendar.MINUTE);

    // A midnight end is reported as 24:00, the end of the day, not 00:00: 08:00 to 00:00 gives
    // hours 8 and 24.
    if (t.hourOfDay == 0 && t.min == 0) {
      t.hourOfDay = 24;
    }

    return t;
  }

  @Override
  public Map<String, Object> getResult() {
    // The stored calendar objects go into the map directly, without cloning.
    Map<String, Object> result = new HashMap<>();
    result.put("BEGIN_DATE_TIME", mBegin);
    result.put("END_DATE_TIME", mEnd);
    return result;
  }

  @Override
  public String check() {
    // Returns null in every case.
    return null;
  }

}

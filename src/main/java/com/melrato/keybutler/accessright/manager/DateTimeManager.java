/*
 * Base for the panels that edit an access right's date and time. The constructor swaps the given
 * layout into the activity's date-time container, and subclasses then answer what the repeat logic
 * asks (which repeat kinds fit the span, the earliest until date, begin and end times) and supply
 * the result map and check text. The RepeatManager is attached afterwards through
 * setRepeatManager, which returns this for chaining; subclass callbacks that use mRepeatManager
 * need it set before the user interacts. The two switch helpers redraw the shared all-day toggle
 * by moving its circle to one edge of its background.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.ui.Dimension;

import java.util.Calendar;
import java.util.Map;

public abstract class DateTimeManager {

  /**
   * Patterns for Dates.toString: date only for all-day ranges, and date plus 24-hour time
   * otherwise.
   */
  public static final String DATE_FORMAT = "yyyy/MM/dd";
  public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";

  AccessRightActivity mActivity;
  RepeatManager mRepeatManager;

  protected DateTimeManager(AccessRightActivity activity, int layoutId) {
    mActivity = activity;
    // Inflation runs before any subclass constructor body, so subclasses can look up their
    // layout's views as soon as super returns.
    inflateLayout(layoutId);
  }

  public abstract Map<String, Object> getResult();

  public abstract String check();

  abstract Calendar getMinimumUntilDate();

  abstract boolean isNeverRepeatable();
  abstract boolean isDailyRepeatable();
  abstract boolean isWeeklyRepeatable();
  abstract boolean isMonthlyRepeatable();

  abstract Time getBeginTime();
  abstract Time getEndTime();

  public DateTimeManager setRepeatManager(RepeatManager repeatManager) {
    mRepeatManager = repeatManager;
    return this;
  }

  private void inflateLayout(int layoutId) {
    FrameLayout container = (FrameLayout) mActivity.findViewById(R.id.date_time_container);
    View content = mActivity.getLayoutInflater().inflate(layoutId, null);

    // Clearing first makes a new manager replace the previous panel instead of stacking on top of
    // it.
    container.removeAllViews();
    container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Pins the circle to the background's right edge with the on images; the params are built fresh
   * so the ALIGN_LEFT rule from turnOffAllDaySwitch does not linger.
   */
  protected void turnOnAllDaySwitch() {
    ImageView circle   = (ImageView) mActivity.findViewById(R.id.all_day_switch_circle);
    ImageView bg = (ImageView) mActivity.findViewById(R.id.all_day_switch_bg);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_RIGHT, bg.getId());
    // -1 is RelativeLayout.TRUE, which switches vertical centering on.
    params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
    // A negative margin lets the circle overhang the right edge of the track a little.
    params.rightMargin = (int) Dimension.convertDpToPx(mActivity, -5);

    int topPadding = (int) Dimension.convertDpToPx(mActivity, 0);

    circle.setLayoutParams(params);
    circle.setPadding(0, topPadding, 0, 0);
    circle.setImageResource(R.drawable.switch_circle_on);
    bg.setImageResource(R.drawable.bg_switch_on);
  }

  /**
   * Mirror of turnOnAllDaySwitch: aligns the circle to the background's left edge, with 2dp top
   * padding instead of 0, and the off images.
   */
  protected void turnOffAllDaySwitch() {
    ImageView circle  = (ImageView) mActivity.findViewById(R.id.all_day_switch_circle);
    ImageView bg = (ImageView) mActivity.findViewById(R.id.all_day_switch_bg);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
    params.leftMargin = (int) Dimension.convertDpToPx(mActivity, -1);

    int topPadding = (int) Dimension.convertDpToPx(mActivity, 2);

    circle.setLayoutParams(params);
    circle.setPadding(0, topPadding, 0, 0);
    circle.setImageResource(R.drawable.switch_circle_off);
    bg.setImageResource(R.drawable.bg_switch_off);
  }

}

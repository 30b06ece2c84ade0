/*
 * Keeps the access right's count choice in step with the counting radio group: the constructor
 * checks the button matching the given Count, then a listener writes each later selection back
 * into the field that getCount returns and flags the activity as modified.
 */
package com.melrato.keybutler.accessright.manager;

import android.widget.RadioGroup;

import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Count;

public class CountingManager {

  private Count mCount;
  private AccessRightActivity mActivity;

  public CountingManager(AccessRightActivity activity, Count count) {
    mActivity = activity;
    mCount = count;
    initOptions();
  }

  public Count getCount() {
    return mCount;
  }

  private void initOptions() {
    RadioGroup group = (RadioGroup) mActivity.findViewById(R.id.counting_options);
    // Any value other than NO_LIMIT, null included, shows one-time as checked, while mCount keeps
    // the given value until the user picks an option.
    if (mCount == Count.NO_LIMIT) {
      group.check(R.id.no_limit);
    } else {
      group.check(R.id.one_time);
    }
    // The listener is attached only after the initial check, so setting up the buttons does not
    // call setModified.
    group.setOnCheckedChangeListener(onOptionChanged);
  }

  private RadioGroup.OnCheckedChangeListener onOptionChanged = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      switch (checkedId) {
        case R.id.no_limit:
          mCount = Count.NO_LIMIT;
          break;

        case R.id.one_time:
          mCount = Count.ONE_TIME;
          break;
      }

      mActivity.setModified();
    }
  };

}

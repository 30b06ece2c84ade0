/*
 * Shows and changes the access right's mode. The constructor hooks the header and shows the
 * current mode's label; tapping the header opens a single-choice dialog, and a picked option is
 * mapped back to a Mode by its visible text. A different choice is applied at once when nothing is
 * modified, resetting the activity's managers for that mode and showing save; otherwise a warning
 * is shown first and the change is applied only from its positive button. The option dialog is
 * dismissed after any pick.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.SingleOptionDialogMaker;

public class ModeManager {
  private Mode mMode;
  private AccessRightActivity mActivity;

  public ModeManager(AccessRightActivity activity, Mode mode) {
    mActivity = activity;
    mMode = mode;

    listenForHeader();
    refreshHeaderText();
  }

  public void showOptions() {
    // The order here must match getCheckedIndex: all time 0, one time 1, by period 2.
    Integer[] textIds = { R.string.all_time, R.string.one_time, R.string.by_period };
    String title = mActivity.getString(R.string.pattern);

    SingleOptionDialogMaker maker =
      new SingleOptionDialogMaker(mActivity, title, textIds, getCheckedIndex(), onContentsClicked);

    // Kept in a field so onContentsClicked can dismiss it, which needs showOptions to have run
    // first.
    mDialog = maker.make();
    mDialog.show();
  }

  private Dialog mDialog;

  private View.OnClickListener onHeaderClicked = new View.OnClickListener() {
    @Override
    public void onClick(final View v) { showOptions(); }
  };

  private View.OnClickListener onContentsClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The option is identified by the text in the row's R.id.text view, so it must equal one of
      // the mode strings exactly.
      CharSequence option = ((TextView) v.findViewById(R.id.text)).getText();
      Mode newMode = getModeByOption(option);

      // Picking the current mode again changes nothing but still closes the dialog.
      if (mMode != newMode) {
        if (mActivity.isModified()) {
          alertModified(newMode);
        } else {
          mMode = newMode;
          mActivity.resetManagersWith(mMode);
          mActivity.showSaveButton();
        }
      }

      // Runs even when the warning is about to appear, so the option list closes before the user
      // answers it.
      mDialog.dismiss();
    }
  };

  public Mode getMode() {
    return mMode;
  }

  private void refreshHeaderText() {
    TextView t = (TextView) mActivity.findViewById(R.id.modes_text);

    // A mode outside these five cases leaves the label text as it was.
    switch (mMode) {
      case ALL_TIME:    t.setText(R.string.all_time);   break;
      case ONE_TIME:    t.setText(R.string.one_time);   break;
      case BY_DURATION: t.setText(R.string.by_period);  break;
      case BY_WEEK:     t.setText(R.string.by_week);    break;
      case BY_MONTH:    t.setText(R.string.by_month);   break;
    }
  }

  private void listenForHeader() {
    mActivity.findViewById(R.id.modes_header).setOnClickListener(onHeaderClicked);
  }

  private Mode getModeByOption(CharSequence text) {
    Mode mode;

    // Compared against the strings for the current configuration; text matching none throws
    // IllegalArgumentException.
    if (text.equals(mActivity.getString(R.string.all_time))) {
      mode = Mode.ALL_TIME;
    } else if (text.equals(mActivity.getString(R.string.one_time))) {
      mode = Mode.ONE_TIME;
    } else if (text.equals(mActivity.getString(R.string.by_period))) {
      mode = Mode.BY_DURATION;
    } else if (text.equals(mActivity.getString(R.string.by_week))) {
      mode = Mode.BY_WEEK;
    } else if (text.equals(mActivity.getString(R.string.by_month))) {
      mode = Mode.BY_MONTH;
    } else {
      throw new IllegalArgumentException();
    }

    return mode;
  }

  /**
   * Maps the mode to its row position in the option dialog; a mode outside the five listed throws
   * IllegalArgumentException.
   */
  private int getCheckedIndex() {
    int i;

    switch (mMode) {
      case ALL_TIME:
        i = 0;
        break;
      case ONE_TIME:
        i = 1;
        break;
      case BY_DURATION:
        i = 2;
        break;
      case BY_WEEK:
        i = 3;
        break;
      case BY_MONTH:
        i = 4;
        break;
      default:
        throw new IllegalArgumentException();
    }

    return i;
  }

  /**
   * The mode is replaced only when the warning's positive button fires; the noAskAgain flag is not
   * used here.
   */
  private void alertModified(final Mode newMode) {
    Dialogs.showModifyWarningDialog(mActivity, new CustomDialog.onPositiveClickListener() {
      @Override
      public void onClick(boolean noAskAgain) {
        mMode = newMode;
        mActivity.resetManagersWith(mMode);
        mActivity.showSaveButton();
      }
    });
  }

}

/*
 * The constructor only stores the settings. Each call to make builds a new Dialog that is not yet
 * shown: it resolves every string id through the activity, fills the list from single_option_row
 * and marks the checked row. Showing the dialog is up to the caller.
 */
package com.melrato.keybutler.util.ui;

import com.melrato.keybutler.R;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog listing one option per string id, the checked one marked. A click passes the row (whose
 * R.id.text holds the option's text) to the listener; the listener closes the dialog.
 */
public class SingleOptionDialogMaker {

	private Activity mActivity;
	private String mTitle;
	private Integer[] mTextIds;
	private int mCheckedIndex;
	private View.OnClickListener mOnClick;

	/**
	 * textIds must hold string resource ids, and checkedIndex is a position in that array.
	 */
	public SingleOptionDialogMaker(Activity activity, String title, Integer[] textIds, int checkedIndex, View.OnClickListener onClick) {
		mActivity = activity;
		mTitle = title;
		mTextIds = textIds;
		mCheckedIndex = checkedIndex;
		mOnClick = onClick;
	}

	public Dialog make() {
		Dialog dialog = new Dialog(mActivity, R.style.custom_dialog);
		dialog.setContentView(R.layout.single_option_dialog);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(mTitle);

		String[] texts = new String[mTextIds.length];
		for (int i = 0; i < mTextIds.length; i++)
			texts[i] = mActivity.getString(mTextIds[i]);

		ListView list = (ListView) dialog.findViewById(R.id.options);
		list.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.single_option_row, R.id.text, texts));
		// An index outside the list (e.g. -1) checks nothing.
		if (mCheckedIndex >= 0 && mCheckedIndex < texts.length)
			list.setItemChecked(mCheckedIndex, true);
		// The listener gets the clicked row's view, not its position. To learn the choice, it has
		// to read R.id.text from that view.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mOnClick is called without a null check, so a listener must be given.
				mOnClick.onClick(view);
			}
		});
		return dialog;
	}
}

/*
 * Lists the visible events from VisibleEventKeeper through a cursor and EventCursorAdapter.
 * Tapping a row opens BriefingActivity with that event as JSON. "Mark all" asks for confirmation,
 * then cancels the unread notifications, marks everything read and rebuilds the list. The activity
 * registers itself in Activities.eventList so other code can call refreshForNewEvent. Each rebuild
 * replaces the cursor and closes the old one, and the scroll position is saved on stop and
 * restored on restart.
 */
package com.melrato.keybutler.ota.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.keybutler.CustomDialog;
import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.NotificationSender;

import nfc.api.ui.SwipeExtend;

public class EventListActivity extends Activity {

	private static final String TAG = EventListActivity.class.getSimpleName();

	/**
	 * fields
	 */
	
	private VisibleEventKeeper mKeeper;
	private CursorAdapter mAdapter;
	private Cursor mCursor;

	private ListView mList;
	
	/**
	 * Index of the first visible row and its top pixel offset, captured in storePosition.
	 */
	private int mTopPosition;
	private int mTopY;

	/**
	 * view event listener
	 */
	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// A list position equals a cursor row, so the cursor is moved there before its columns
			// are read.
			mCursor.moveToPosition(position);
			
			String json = mCursor.getString(mCursor.getColumnIndex(VisibleEventKeeper.Column.DATA.name()));
			int isReadOnApp = mCursor.getInt(mCursor.getColumnIndex(VisibleEventKeeper.Column.IS_READ_ON_APP.name()));
			Event event = EventInflater.inflateFromDB(getApplicationContext(), json, isReadOnApp == 1);
			
			Intent i = new Intent(getApplicationContext(), BriefingActivity.class);
			// The event is re-serialized because BriefingActivity reads it back from the "EVENT"
			// extra.
			i.putExtra("EVENT", Json.toString(event));
			startActivity(i);
		}
	};
	
	/**
	 * view event handler
	 */
	private View.OnClickListener onMarkAllClick = new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			showMarkAllConfirmDialog();
		}

	};

	/**
	 * lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "onCreate");
	
		setContentView(R.layout.ota_event_list);

		findViews();
		initCaptionBar();
		initList();

		// Cleared again in onDestroy, so the reference is non-null only while this screen exists.
		Activities.eventList = this;

		new SwipeExtend((SwipeRefreshLayout) findViewById(R.id.SwipeLayoutList), mList, this,	true);
	}

	@Override
	public void onStart() {
		super.onStart();
		MyLog.d(TAG, "onStart");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		MyLog.d(TAG, "onRestart");

		// The list is rebuilt because events may have been marked read while another screen was
		// shown. restorePosition must come afterwards, since setting a new adapter returns the
		// list to the top.
		initList();
		restorePosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		MyLog.d(TAG, "onStop");

		storePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d(TAG, "onDestroy");

		// The static reference is cleared before the cursor closes, so external refresh calls stop
		// reaching this screen.
		Activities.eventList = null;
		tryCloseCursor();
	}

	/**
	 * messengers
	 */
	
	public void refreshForNewEvent() {
		MyLog.d(TAG, "refresh");
		// Callers may be on another thread, so the rebuild is posted to the UI thread, where the
		// list and adapter are touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initList();
			}
		});
	}

	/**
	 * initialize
	 */

	private void findViews() {
		mList = (ListView) findViewById(R.id.dataList);
	}

	private void initCaptionBar() {
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

		findViewById(R.id.markAllText).setVisibility(View.VISIBLE);
		findViewById(R.id.markAllSep).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.titleText)).setText(R.string.Tran_Event);

		findViewById(R.id.markAllText).setOnClickListener(onMarkAllClick);
	}

	public void initList() {
		MyLog.d(TAG, "initList");
		mKeeper = VisibleEventKeeper.singleton(this);

		// The old cursor is closed before a new one is queried, so it does not stay open.
		tryCloseCursor();
		mCursor = mKeeper.getAllToCursor(false);
		mAdapter = new EventCursorAdapter(this, mCursor, 0);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mOnItemClick);
	}

	private void storePosition() {
		mTopPosition = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		// An empty list has no child at index 0, so the offset falls back to 0.
		mTopY = (v == null) ? 0 : v.getTop();
	}

	private void restorePosition() {
		mList.setSelectionFromTop(mTopPosition, mTopY);
	}

	private void tryCloseCursor() {
		// The close is skipped when no cursor exists yet or it is already closed.
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
		}
	}

	/**
	 * dialogs
	 */

	public void showMarkAllConfirmDialog() {
		final CustomDialog cd = new CustomDialog(this);
		cd.show();
		cd.setTitleText(R.string.mark_all);
		cd.setMessageText(R.string.mark_all_content);

		cd.setPositiveButton(R.string.confirm,
				new CustomDialog.onPositiveClickListener() {

					@Override
					public void onClick(boolean noAskAgain) {
						cd.dismiss();
						onMarkAllConfirm();
					}
				});
		cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cd.dismiss();
			}
		});
	}

	private void onMarkAllConfirm() {
		VisibleEventKeeper keeper = VisibleEventKeeper.singleton(this);
		// Unread IDs are read before setAllAsRead, because afterwards none would remain to cancel.
		String[] eventIDs = keeper.getAllUnreadIDs();
		for(String ID : eventIDs) {
			// hashCode of the event id matches the notification id that BriefingActivity cancels.
			NotificationSender.cancel(this, ID.hashCode());
		}
		keeper.setAllAsRead();
		Event.refreshUIForBadgeNumbers(this);
		// Rebuilding redraws every row with the read background.
		initList();
	}
}

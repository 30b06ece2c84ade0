/*
 * Binds the cursor rows of stored events to list items. Each row's DATA column holds event JSON,
 * which is inflated together with its IS_READ_ON_APP flag to give the date and title. The read
 * state and whether the row is last together choose one of four background drawables.
 */
package com.melrato.keybutler.ota.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Dates;

public class EventCursorAdapter extends CursorAdapter {
	
	private LayoutInflater mInflater;
	
	public EventCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 1. get data from cursor
	 * 2. redraw all views
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		TextView time = (TextView)v.findViewById(R.id.itemTime);
		TextView title = (TextView)v.findViewById(R.id.itemName);
		String json = cursor.getString(cursor.getColumnIndex(VisibleEventKeeper.Column.DATA.name()));
		// The read flag is stored as an int; 1 means read and any other value means unread.
		int isReadOnApp = cursor.getInt(cursor.getColumnIndex(VisibleEventKeeper.Column.IS_READ_ON_APP.name()));
		Event event = EventInflater.inflateFromDB(context, json, isReadOnApp == 1);
		time.setText(Dates.toString(event.getSortingDate(), "yyyy-MM-dd"));
		title.setText(event.title());
		
		if(event.isReadOnApp) {
			// Only the final row gets a bottom-rounded background.
			if(isLastOne(cursor)) {
				v.setBackgroundResource(R.drawable.event_list_item_bg_read_bottom_rounded);
			} else {
				v.setBackgroundResource(R.drawable.event_list_item_bg_read_no_rounded);
			}
		} else {
			if(isLastOne(cursor)) {
				v.setBackgroundResource(R.drawable.event_list_item_bg_unread_bottom_rounded);
			} else {
				v.setBackgroundResource(R.drawable.event_list_item_bg_unread_no_rounded);
			}
		}
	}

	/**
	 * create the view
	 */
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		return mInflater.inflate(R.layout.ota_event_list_item, parent, false);
	}
	
	/**
	 * helpers
	 */
	private boolean isLastOne(Cursor cursor) {
		// For example, with 5 rows the cursor at position 4 gives 4 + 1 == 5, so the row is last.
		return getCount() == cursor.getPosition() + 1;
	}
	
}

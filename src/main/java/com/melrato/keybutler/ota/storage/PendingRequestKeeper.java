/*
 * Keeps queued Request objects in a SQLite table so they outlive the process. Each row is keyed by
 * the request id and stores the operation name and creation time as separate columns, plus the
 * whole request as JSON. On reading back, the operation column decides how RequestInflater
 * rebuilds the JSON. All access goes through DatabaseExecutor's singleton, and the table must
 * exist, created from getTableCreationCommand, before any call.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.model.request.RequestInflater;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

public class PendingRequestKeeper {

	public static final String TAG = PendingRequestKeeper.class.getSimpleName();
	static final String TABLE_NAME = "PendingRequests";
	/**
	 * Enum names double as column names. Renaming a constant changes the SQL, and CREATE TABLE IF
	 * NOT EXISTS would not alter a table that already exists.
	 */
	private enum Column {
		ID, OPERATION, CREATE_DATE, DATA
	}

	private static PendingRequestKeeper mInstance = null;
	private Context mContext;

	public static synchronized PendingRequestKeeper singleton(Context context) {
		if (mInstance == null) {
			mInstance = new PendingRequestKeeper(context);
		}
		return mInstance;
	}

	private PendingRequestKeeper(Context context) {
		mContext = context;
	}

	/**
	 * Only ID has a type and a primary key; the other columns are untyped.
	 */
	public static String getTableCreationCommand() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ("
				+ Column.ID + " TEXT PRIMARY KEY, "
				+ Column.OPERATION + ", "
				+ Column.CREATE_DATE + ","
				+ Column.DATA
				+ ");";
	}

	/**
	 * Uses a plain insert, so a second add with the same id is rejected by the primary key; update
	 * uses insertOrReplace instead.
	 */
	public synchronized boolean add(Request r) {
		ContentValues cv = new ContentValues();
		cv.put(Column.ID.name(), r.id);
		cv.put(Column.OPERATION.name(), r.operation.name());
		// This fixed pattern is what datetime() in getAllRequestsOrderByCreateDate parses for
		// ordering.
		cv.put(Column.CREATE_DATE.name(), Dates.toString(r.createDate, "yyyy-MM-dd HH:mm:ss"));
		cv.put(Column.DATA.name(), Json.toString(r));
		return getDB().insert(TABLE_NAME, cv);
	}

	public synchronized boolean update(Request r) {
		ContentValues cv = new ContentValues();
		cv.put(Column.ID.name(), r.id);
		cv.put(Column.OPERATION.name(), r.operation.name());
		cv.put(Column.CREATE_DATE.name(), Dates.toString(r.createDate, "yyyy-MM-dd HH:mm:ss"));
		cv.put(Column.DATA.name(), Json.toString(r));
		return getDB().insertOrReplace(TABLE_NAME, cv);
	}

	/**
	 * Any query error is printed and an empty array is returned, so an empty result does not tell
	 * "no rows" apart from "failure".
	 */
	public synchronized Request[] getAll() {
		Cursor cursor = null;
		Request[] result = new Request[0];

		try {
			String sql = "SELECT * FROM " + TABLE_NAME + ";";
			cursor = getDB().query(sql);
			result = dumpRequests(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			tryClose(cursor);
		}

		return result;
	}

	public synchronized Request[] getAllRequestsOrderByCreateDate(boolean ascending) {
		Cursor cursor = null;
		Request[] result = new Request[0];

		String ordering = ascending ? "ASC" : "DESC";

		try {
			String sql = "SELECT * FROM " + TABLE_NAME
					+ " ORDER BY datetime(" + Column.CREATE_DATE + ") " + ordering + ";";
			cursor = getDB().query(sql);
			result = dumpRequests(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			tryClose(cursor);
		}

		return result;
	}

	public synchronized void delete(String id) {
		// single quotes are doubled so the id stays inside the SQL literal
		getDB().delete(TABLE_NAME, Column.ID + "='" + String.valueOf(id).replace("'", "''") + "'");
	}

	private DatabaseExecutor getDB() {
		return DatabaseExecutor.singleton(mContext);
	}

	/**
	 * A null cursor yields an empty array rather than null.
	 */
	private Request[] dumpRequests(Cursor cursor) {
		if (cursor != null) {
			List<Request> list = new ArrayList<>();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Request item = inflate(cursor);
				list.add(item);
				cursor.moveToNext();
			}

			return list.toArray(new Request[0]);
		}
		else {
			return new Request[0];
		}
	}

	/**
	 * OPERATION must hold the name of an Operation constant. Any other value makes valueOf throw,
	 * which the catch in getAll turns into an empty result for the whole table.
	 */
	private Request inflate(Cursor c) {
		Operation op = Operation.valueOf(
				c.getString(c.getColumnIndex(Column.OPERATION.name())));
		String json = c.getString(c.getColumnIndex(Column.DATA.name()));
		return RequestInflater.inflate(mContext, op, json);
	}

	private void tryClose(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

}

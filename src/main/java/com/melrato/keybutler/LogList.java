/*
 * Shows one device's event log, read from the SQLite table named tbLog_ plus the device ID, as a
 * paged list, and can export that table to a CSV file and offer it for sending by email. onCreate
 * reads the DID and FID_Str extras and calls ReRun, which builds the screen and calls SortHandle;
 * SortHandle clears four index-aligned lists (time, name, event, serial) that EventPrint refills
 * from a cursor, adding date separator rows and placeholder rows where log serials skip. The lists
 * are then zipped into LogData rows for LogListAdapter. In mode 0 the query is paged by StartLogNO
 * and ShowLogQty, and the scroll listener fetches the next page at the list end; other modes
 * filter rows by FID_str. onResume refreshes the row total, rechecks that the device or client
 * still exists and registers a receiver that rebuilds the screen.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class LogList extends Activity {
	/**
	 * Opened through helper; onResume, CheckClose, ReRun and EventPrint reopen it when closed, and
	 * onDestroy closes it.
	 */
	private SQLiteDatabase W_db;
	private API_DBHelper helper;

	/**
	 * Rows shown by the adapter, rebuilt from the four parallel lists after every load.
	 */
	private ArrayList<LogData> mLogList;
	private ListView lv;
	private LayoutInflater mInflater;
	private LogListAdapter mAdapter;
	/**
	 * Read from the input_mode extra, default 0; 0 pages the whole device log, any other value
	 * lists only rows whose FID_str matches get_FID_Str.
	 */
	private int mode;
	/**
	 * Date of the last row printed; a change starts a new day block. SortHandle resets it to empty
	 * so the first row always opens one.
	 */
	private String KeepDate = "";
	/**
	 * Timestamp of the previous row, kept across pages so out-of-order rows can be marked with
	 * "***".
	 */
	private long KeepTime = 0;

	/**
	 * LogTime, LogEvent, LogNM and LogSN must stay index-aligned: entry j of each describes the
	 * same list row, and the zip loops size by LogEvent.
	 */
	private ArrayList<String> LogTime = new ArrayList<String>();
	private ArrayList<String> LogEvent = new ArrayList<String>();
	private ArrayList<String> LogNM = new ArrayList<String>();
	private ArrayList<String> LogSN = new ArrayList<String>();

	private boolean Refresh = false;
	/**
	 * 1 means newest first (LogSN DESC), 0 means oldest first; ReRun starts at 1.
	 */
	public int ASC = 0;

	/**
	 * Row count of the device table, set in onResume and compared with StartLogNO to stop paging.
	 */
	private int TotalLogQty = 0;
	private int VisibleQty = 0;// collect visible quantity
	private boolean loading = true;
	/**
	 * Offset of the next page for the mode 0 query; ShowLogQty is the page size.
	 */
	private int StartLogNO = 0;
	private int ShowLogQty = 200;

	private String get_DID_Str = "";
	private String get_FID_Str = "";

	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();

		}
	};
	View.OnClickListener onSearchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Builds the CSV name from the lock name with spaces removed and colons turned into
	 * underscores, e.g. "Front Door:1" gives "FrontDoor_1.csv". The old file is deleted first
	 * because WriteLogFile appends.
	 */
	View.OnClickListener onWrapLog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String DeviceNM = Infos.singleton(LogList.this).getLockNameByDID(get_DID_Str);
			String File_Str = DeviceNM.replace(" ", "");
			File_Str = File_Str.replace(":", "_");
			File_Str += ".csv";
			
			String Delete_File_Str = GlobalVar.imagePhth + "Logs/" + File_Str;
			try {
				file_stream.DeleteFile(Delete_File_Str);
			} catch (IOException e) {
				e.printStackTrace();
			}
			File sdCard = Environment.getExternalStorageDirectory();

			File_Str = WriteLogFile(File_Str, get_DID_Str, W_db, LogList.this);

			// The attachment path is the external storage root followed by the full path
			// WriteLogFile returns.
			String filelocation = sdCard.getAbsolutePath() + "/" + File_Str;

			String Email = Infos.singleton(LogList.this).getEmail();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Email });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, DeviceNM + LogList.this.getString(R.string.Email_Subject));
			Uri URI = Uri.parse("file://" + filelocation);
			emailIntent.putExtra(Intent.EXTRA_STREAM, URI);
			startActivity(Intent.createChooser(emailIntent, ""));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any uncaught exception ends the process; it is written to log_monitor1.txt only when
		// WriteDebug is "true".
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) {
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- LogList," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
				}
				finish();
				System.exit(1);
			}
		});
		Intent i = getIntent();
		if (null != i) {
			get_DID_Str = i.getStringExtra("DID");
			get_FID_Str = i.getStringExtra("FID_Str");
		}
		ReRun(true);
	}


	/**
	 * Loads the next page; EventPrint appends to the lists without clearing them, so mLogList is
	 * rebuilt from every page loaded so far. Only the scroll listener calls it.
	 */
	private void ShowLog(ListView lv) {
		if (ASC == 1) {
			EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN DESC, EventTime DESC");
		} else {
			EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", "LogSN ASC, EventTime ASC");
		}
		mLogList = new ArrayList<LogData>();

		int Qty = LogEvent.size();
		for (int j = 0; j < Qty; j++) {
			mLogList.add(new LogData(LogTime.get(j), LogNM.get(j), LogEvent.get(j)));
		}
		mAdapter.notifyDataSetChanged();
		lv.setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister failures, such as a receiver that was never registered, are ignored.
		try {
			if (null != list_receive)
				unregisterReceiver(list_receive);
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		if (!W_db.isOpen()) {
			W_db = helper.getWritableDatabase();
		}

		// The total must be fresh before paging, since the scroll listener and EventPrint compare
		// offsets against it.
		String selectQuery = "select * FROM tbLog_" + get_DID_Str;
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		TotalLogQty = cursor.getCount();
		cursor.close();

		MyApp.mSDF.setTimeZone(TimeZone.getDefault());

		if (MyApp.State_ReStart == null)
			MyApp.State_ReStart = "";

		CheckClose();
		MyApp.NowPage = "LogList";

		// Rebuilds after returning from onStop (Refresh) or when the app-wide restart flag is set.
		if ((mAdapter != null && MyApp.State_ReStart.equals("true")) || Refresh == true) {
			ReRun(false);
			Refresh = false;
		}

		MyApp.State_ReStart = "";
		// Registered on every resume and removed in onPause, so at most one receiver is active
		// while visible.
		IntentFilter filter = new IntentFilter("com.android.list_filter");
		list_receive = new List_Recive();
		registerReceiver(list_receive, filter);
		new API_AllActivity(this);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();

		MyApp.NowPage = "LogList";
		// Makes the next onResume rebuild the list with current data.
		Refresh = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != W_db) {
			if (W_db.isOpen()) {
				W_db.close();
			}
		}

		MyApp.NowPage = "";
	}

	/**
	 * Appends rows for one query to the parallel lists. Mode 0 runs SQL_first plus OrderNM with
	 * "limit StartLogNO, limitQty"; other modes filter by FID_str. Columns used: 1 event time in
	 * milliseconds, 2 user name, 3 event code, 7 log serial. An empty result finishes the
	 * activity.
	 */
	@SuppressLint("NewApi")
	public void EventPrint(String SQL_first, String OrderNM) {
		try {
			W_db = helper.getWritableDatabase();
			Cursor cursor;

			ContentValues data = new ContentValues();
			String key = "";
			StringBuilder EventCode = new StringBuilder();
			boolean GotReboot = false;

			if (mode == 0) {
				int limitQty = ShowLogQty;
				// Past the end, the offset backs off to total minus visible rows: with total 150,
				// StartLogNO 200 and 10 visible, the query becomes "limit 140, 150".
				if (TotalLogQty < StartLogNO) {
					StartLogNO = TotalLogQty - VisibleQty;
					limitQty = TotalLogQty;
				}
				String selectQuery = SQL_first + OrderNM + " " + " limit " + StartLogNO + ", " + (limitQty);
				cursor = W_db.rawQuery(selectQuery, null);
				cursor.moveToFirst();
			} else {
				String selectQuery = "SELECT * FROM tbLog_" + get_DID_Str + " where FID_str=? order by " + OrderNM;
				cursor = W_db.rawQuery(selectQuery, new String[] { get_FID_Str });
				cursor.moveToFirst();
			}

			// Serial of the previous row in this call; 0 means none seen yet.
			int PreviousLogSN = 0;
			if (cursor.getCount() == 0)
				this.finish();
			else {
				try {
					cursor.moveToFirst();
					if (cursor.getCount() > 0 && cursor.getInt(7) < -2) {
					} else {
						cursor.moveToFirst();

						int rowCount = cursor.getCount();
						int i = 0;
						i = i + rowCount;
						for (int j = 0; j < cursor.getCount(); j++) {
							if (cursor.getString(2).equals(""))
								{}
							if (cursor.getInt(7) == 13) {
								i = cursor.getInt(1);
							}
							for (int i1 = 1; i1 < cursor.getColumnCount(); i1++) {
								String EventStr = NewShowUI.PrintEvent(cursor.getInt(3), LogList.this);
								// Event code 129, or a code with no display text, skips every
								// column of the row, and GotReboot then suppresses the gap check
								// on the next row.
								if (cursor.getInt(3) == 129 || EventStr.equals("")) {
									GotReboot = true;
								} else if (i1 == 4 || i1 == 5 || i1 == 6) {
									if (i1 == 7) {
										LogEvent.set(j, LogEvent.get(j) + "," + Integer.toString(cursor.getInt(i1)));
									}
								} else {
									// Column text, or asterisks for null, is kept for the fallback
									// branch that pads other columns into EventCode.
									if (!cursor.isNull(i1)) {
										data.put(key, cursor.getString(i1));
									} else {
										data.put(key, "******");
									}
									if (i1 == 1) {
										if (cursor.getLong(1) > 0) {
											// Date and time are cut from characters 0–9 and 11–18
											// of the formatted timestamp, so the SimpleDateFormat
											// must place them there.
											String Date_Str = MyApp.mSDF.format(new Date(cursor.getLong(1))).substring(0, 10);
											String Time_Str = MyApp.mSDF.format(new Date(cursor.getLong(1))).substring(11, 19);
											// On a day change after the first row, a separator
											// repeating the old date closes that day, then one
											// with the new date opens the next; all four lists get
											// an entry each time to stay aligned.
											if (!KeepDate.equals(Date_Str)) {
												if (j > 0) {
													LogTime.add(KeepDate + "");
													LogNM.add("===============");
													LogEvent.add("===============");
													LogSN.add(" ");

												}
												LogTime.add(Date_Str + "");
												LogNM.add("===============");
												LogEvent.add("===============");
												KeepDate = Date_Str;
												LogSN.add(" ");
											}

											// Ascending order expects non-decreasing times and
											// descending non-increasing; a row breaking that gets
											// "***" after its time, except the first row of the
											// call.
											if ((KeepTime <= cursor.getLong(1) && ASC == 0) || (KeepTime >= cursor.getLong(1) && ASC == 1)) {
												EventCode.append(Time_Str + "   ");
												LogTime.add(Time_Str);

											} else if (j > 0) {
												EventCode.append(Time_Str + "***");
												LogTime.add(Time_Str + "***");

											} else {
												EventCode.append(Time_Str + "   ");
												LogTime.add(Time_Str);
											}
											KeepTime = cursor.getLong(1);
										} else {
											// Zero or negative timestamps show "***" instead of a
											// time.
											if (cursor.getLong(1) == 0) {
												EventCode.append("**********");
												LogTime.add("***");
											} else {
												EventCode.append("***");
												LogTime.add("***");
											}
										}
									} else if (i1 == 2) {
										// The name is trimmed and passed through GetLimitSting
										// with width 16 before display.
										EventCode.append(String_Byte.GetLimitSting(cursor.getString(2).trim(), " ", 16) + "   ");
										LogNM.add(String_Byte.GetLimitSting(cursor.getString(2).trim(), "  ", 16));
									} else if (i1 == 3) {
										EventCode.append(NewShowUI.PrintEvent(cursor.getInt(3), LogList.this));
										LogEvent.add(NewShowUI.PrintEvent(cursor.getInt(3), LogList.this));
										// The serial is added with the event so LogSN stays
										// aligned with LogEvent; test mode appends it to the event
										// text.
										LogSN.add(Integer.toString(cursor.getInt(7)));
										if (MyApp.TestMode) {
											LogEvent.set(LogEvent.size() - 1, LogEvent.get(LogEvent.size() - 1) + "," + LogSN.get(LogEvent.size() - 1));
										}
									}
									// Transport Log
									else if (i1 == 7) {
										// Gap check: for serials above 1 in mode 0, ascending
										// order flags a gap when the serial is neither equal to
										// nor one above the previous, e.g. 10 then 14.
										if (mode == 0 && cursor.getInt(i1) > 1) {
											if (ASC == 0) {
												if (GotReboot == false && PreviousLogSN > 0 && PreviousLogSN != cursor.getInt(i1) && PreviousLogSN + 1 != cursor.getInt(i1)) {
													EventCode.append("\n:\n");
													// The current row's entries are duplicated and the
													// earlier copy overwritten with "..." and the
													// missing-log message, so the placeholder sits just
													// before the current row.
													LogTime.add(LogTime.get(LogTime.size() - 1));
													LogNM.add(LogNM.get(LogNM.size() - 1));
													LogEvent.add(LogEvent.get(LogEvent.size() - 1));
													LogSN.add(LogSN.get(LogSN.size() - 1));
													LogTime.set(LogTime.size() - 2, "..."); // ...=Show
																							// 3
																							// dots
																							// on
																							// Time
																							// column
													LogNM.set(LogNM.size() - 2, getResources().getString(R.string.OTA_Tran_log_UnRecieveLog));
													LogEvent.set(LogEvent.size() - 2, "...");
													LogSN.set(LogSN.size() - 2, "...");
												}
											} else {
												// Descending order flags a gap from the second row
												// on when the serial is neither equal to nor one
												// below the previous, e.g. 20 then 17.
												if (j > 0 && GotReboot == false && PreviousLogSN != cursor.getInt(i1) && PreviousLogSN - 1 != cursor.getInt(i1)) {
													EventCode.append("\n:\n");
													LogTime.add(LogTime.get(LogTime.size() - 1));
													LogNM.add(LogNM.get(LogNM.size() - 1));
													LogEvent.add(LogEvent.get(LogEvent.size() - 1));
													LogSN.add(LogSN.get(LogSN.size() - 1));
													LogTime.set(LogTime.size() - 2, "..."); // ...=Show
																							// 3
																							// dots
																							// on
																							// Time
																							// column
													LogNM.set(LogNM.size() - 2, getResources().getString(R.string.OTA_Tran_log_UnRecieveLog));
													LogEvent.set(LogEvent.size() - 2, "...");
													LogSN.set(LogSN.size() - 2, "...");
												}
											}
										}
										// The serial ends a row's processing, so the reboot flag
										// is cleared and the serial kept for the next comparison.
										GotReboot = false;
										PreviousLogSN = cursor.getInt(i1);
									} else
										EventCode.append(String_Byte.GetByte(data.getAsString(key), 20) + "   ");
								}

							}
							EventCode.append("\n");
							cursor.moveToNext();
						}
					}
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
					EventCode.append("\n");

				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Flips the order: from ascending it reloads with DESC and SortHandle sets ASC to 1, and the
	 * reverse; paging restarts at the first page.
	 */
	public void OnTimeClick(View v) {

		if (ASC == 0) {
			SortHandle("LogSN DESC, EventTime DESC", true);

		} else {
			SortHandle("LogSN ASC, EventTime ASC", true);
		}

	}

	public void OnNameClick(View v) {

	}

	public void OnEventClick(View v) {

	}

	/**
	 * Resets the lists, paging offset and day/time tracking, optionally flips ASC, and loads the
	 * first page with offset 0. Setting StartLogNO to ShowLogQty afterwards makes the next scroll
	 * load start at the second page.
	 */
	public void SortHandle(String MainOrder, boolean Change) {
		LogTime.clear();
		LogNM.clear();
		LogEvent.clear();
		LogSN.clear();
		StartLogNO = 0;
		KeepDate = "";
		KeepTime = 0;
		if (Change == true) {
			if (ASC == 0)
				ASC = 1;
			else
				ASC = 0;
		}
		EventPrint("SELECT * FROM tbLog_" + get_DID_Str + " order by ", MainOrder);

		mLogList = new ArrayList<LogData>();

		int Qty = LogEvent.size();
		for (int j = 0; j < Qty; j++) {
			mLogList.add(new LogData(LogTime.get(j), LogNM.get(j), LogEvent.get(j)));
		}

		try {
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {}
		lv.setAdapter(mAdapter);
		StartLogNO = ShowLogQty;
	}

	/**
	 * Rebuilds the whole screen: setContentView replaces every view, so the title, buttons,
	 * adapter and scroll listener are set again. The title is column 1 of the device's
	 * tbDeviceList row, or empty if none exists. It always ends with newest-first order.
	 */
	private void ReRun(boolean Change) {

		helper = new API_DBHelper(this);
		if (W_db == null || !W_db.isOpen())
			W_db = helper.getWritableDatabase();
		setContentView(R.layout.log_list);
		Intent i = getIntent();
		ImageView rightMenuBtn = (ImageView) findViewById(R.id.rightMenuBtn);

		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
		Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str });
		Device_cursor.moveToFirst();

		rightMenuBtn.setImageResource(R.drawable.icon_share);
		findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);

		findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		
		rightMenuBtn.setOnClickListener(onWrapLog);
		TextView log_path=(TextView)findViewById(R.id.log_path);
		File sdCard = Environment.getExternalStorageDirectory();
		String log_path_str = sdCard.getAbsolutePath();
		log_path.setText(log_path_str+"/KeyButler/Logs");
		if (i != null)
			mode = i.getIntExtra("input_mode", 0);
		if (mode == 0) {

			String GetTitle = "";
			if (Device_cursor.getCount() > 0)
				GetTitle = Device_cursor.getString(1);

			((TextView) findViewById(R.id.titleText)).setText(GetTitle);
		} else {

			String GetTitle = "";
			if (Device_cursor.getCount() > 0)
				GetTitle = Device_cursor.getString(1);
			if (mode == 1)
				((TextView) findViewById(R.id.titleText)).setText(GetTitle + "");
			else
				((TextView) findViewById(R.id.titleText)).setText(GetTitle + "");
		}
		
		TextView log_path_title = (TextView) findViewById(R.id.log_path_title);
		log_path_title.setText(getResources().getString(R.string.Param_LogPath));

		ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);

		mInflater = getLayoutInflater();
		mAdapter = new LogListAdapter();
		lv = (ListView) findViewById(R.id.dataList);

		Device_cursor.close();
		// May finish the activity when the device or client record is gone.
		CheckClose();
		ASC = 1;
		SortHandle("LogSN DESC, EventTime DESC", false);
		RunScroll();
	}

	/**
	 * In mode 0 it finishes when no tbDeviceList row has this DID with SN_Str '00'; in other
	 * modes, when no tbClientList row matches both DID and FID.
	 */
	private void CheckClose() {

		if (null != W_db && null != get_DID_Str) {
			if (!W_db.isOpen()) {
				W_db = helper.getWritableDatabase();
			}
			if (mode == 0) {
				String selectQuery = "select * FROM tbDeviceList where DID_Str= ? and SN_Str='00'";
				Cursor cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str });
				if (cursor.getCount() == 0) {
					MyApp.State_ReStart = "";
					this.finish();
				}
				cursor.close();
			} else {

				if (null != W_db && null != get_FID_Str && null != get_DID_Str) {
					String selectQuery = "select * FROM tbClientList where DID_Str= ? and FID_Str= ?";
					Cursor cursor = W_db.rawQuery(selectQuery, new String[] { get_DID_Str, get_FID_Str });
					if (cursor.getCount() == 0) {

						this.finish();
					}
					cursor.close();
				}
			}
		}
	}

	/**
	 * Loads another page in mode 0 when the last item is visible and rows remain: with 500 rows,
	 * the first page ends at 200, and reaching the bottom loads offset 200 and moves the next
	 * offset to 400.
	 */
	private void RunScroll() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				VisibleQty = visibleItemCount;
				if (loading) {
					loading = false;
				}

				if (mode == 0 && !loading && (totalItemCount <= (firstVisibleItem + visibleItemCount)) && StartLogNO < TotalLogQty) {
					ShowLog(lv);
					// Keeps the list near the previous end after setAdapter resets it.
					int i = totalItemCount - 1;
					try {
						view.setSelection(i);
					} catch (Exception e) {
					}

					StartLogNO = StartLogNO + ShowLogQty;

					loading = true;
					// The remaining count subtracts list items, which include separator and gap
					// rows, from the table's row total.
					Toast.makeText(view.getContext(), "more data " + Integer.toString(TotalLogQty - totalItemCount), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * One displayed row: time text, user name and event text.
	 */
	class LogData {
		String logUserName;
		String logEvent;
		String logTime;

		public LogData(String timeStr, String userName, String event) {
			logUserName = userName;
			logEvent = event;
			logTime = timeStr;
		}
	}

	/**
	 * Serves mLogList; ids are just the list positions.
	 */
	class LogListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public Object getItem(int position) {
			return mLogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			// Rows are inflated once and reused, with their ViewHolder stored as the view's tag.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.log_list_item, parent, false);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			LogData item = (LogData) getItem(position);
			vh.logTimeText.setText(item.logTime);
			vh.logUserNameText.setText(item.logUserName);
			vh.logEventText.setText(item.logEvent);

			return convertView;
		}

	}

	/**
	 * Looks up and styles the three text views once per inflated row; the name is left-aligned
	 * except in mode 1.
	 */
	private class ViewHolder {
		TextView logTimeText;
		TextView logUserNameText;
		TextView logEventText;

		@SuppressLint("ResourceAsColor")
		public ViewHolder(View v) {
			logTimeText = (TextView) v.findViewById(R.id.logTime);
			logTimeText.setGravity(Gravity.LEFT);
			logUserNameText = (TextView) v.findViewById(R.id.logUserName);
			
			if (mode != 1)
				logUserNameText.setGravity(Gravity.LEFT);
			logEventText = (TextView) v.findViewById(R.id.logEvent);
			logEventText.setGravity(Gravity.RIGHT);
			logTimeText.setTextColor(Color.BLACK);
			logUserNameText.setTextColor(Color.BLACK);
			logEventText.setTextColor(Color.BLACK);
			v.setBackgroundColor(0);
			logTimeText.setTextSize(14f);
			logUserNameText.setTextSize(14f);
			logEventText.setTextSize(14f);

		}
	}

	private BroadcastReceiver list_receive;

	/**
	 * Any broadcast on the registered action rebuilds the screen and reloads the first page.
	 */
	private class List_Recive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ReRun(false);
		}
	}

	/**
	 * Writes every row of the device table, in table order, as CSV lines under the Logs folder and
	 * returns the file's full path. Per row, string column 2 is followed by a comma and string
	 * column 8 gets none; integer columns 1 and 3 add the formatted time and event text, and
	 * columns of other types are skipped. The first line is preceded by a blank line.
	 */
	private static String WriteLogFile(String FilePath, String DID_Str, SQLiteDatabase W_db, Context mContext) {
		Cursor Log_cursor = W_db.rawQuery("select * from " + "tbLog_" + DID_Str, null);
		int col_qty = Log_cursor.getColumnCount();
		StringBuilder dataCode = new StringBuilder();
		String Final_Str = "";
		Cursor cursor_client = null;
		boolean checked = false;

		Log_cursor.moveToFirst();
		for (int j = 0; j < Log_cursor.getCount(); j++) {
			dataCode = new StringBuilder();
			if (j == 0)
				dataCode.append("\n");

			for (int i1 = 0; i1 < col_qty; i1++) {
				switch (Log_cursor.getType(i1)) {
				case Cursor.FIELD_TYPE_INTEGER:
					break;
				case Cursor.FIELD_TYPE_STRING:
					if (i1 == 2)
						dataCode.append(Log_cursor.getString(i1) + ",");
					else if (i1 == 8)
						dataCode.append(Log_cursor.getString(i1));
					break;
				default:
					continue;
				}
				// integer and text columns: event time and event name
				if (i1 == 1)
					dataCode.append(MyApp.mSDF.format(new Date(Log_cursor.getLong(1))) + ",");
				else if (i1 == 3)
					dataCode.append(NewShowUI.PrintEvent(Log_cursor.getInt(i1), mContext) + ",");

			}
			dataCode.append("\n");
			Final_Str += dataCode.toString();
			// Rows are flushed when j is a multiple of 50, so the first write holds one row and
			// later ones fifty; the final write takes the rest.
			if (j % 50 == 0) {
				file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", FilePath, Final_Str, true);
				Final_Str = "";
			}

			Log_cursor.moveToNext();
		}
		file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", FilePath, Final_Str, true);
		String FileNM = GlobalVar.imagePhth + "Logs/" + FilePath;
		Log_cursor.close();
		if (checked)
			cursor_client.close();
		return FileNM;
	}

}

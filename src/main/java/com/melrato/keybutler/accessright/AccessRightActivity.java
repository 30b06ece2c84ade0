/*
 * Lets the user edit an access-right schedule and returns it, encoded as AccessData, in the
 * activity result. Screen state lives in managers: a ModeManager always, and for modes other than
 * ALL_TIME and ONE_TIME also a DateTimeManager, a RepeatManager tied to it, and a CountingManager.
 * They are built either from per-mode defaults (resetManagersWith) or from a decoded incoming
 * AccessData (initManagersWith). The save button validates, collects the managers' results into a
 * keyed map, encodes it and finishes. The access_mode extra decides the title, the back behaviour
 * and the save button's look.
 */
package com.melrato.keybutler.accessright;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.R;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.converter.AccessDataEncoder;
import com.melrato.keybutler.accessright.manager.CountingManager;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.manager.DurationManager;
import com.melrato.keybutler.accessright.manager.ModeManager;
import com.melrato.keybutler.accessright.manager.MonthManager;
import com.melrato.keybutler.accessright.manager.RepeatManager;
import com.melrato.keybutler.accessright.manager.WeekManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AccessRightActivity extends Activity {
	public static final String TAG = AccessRightActivity.class.getSimpleName();
	
	/**
	 * Holds one of the MyApp.ACCESS_RIGHT_* values from the access_mode extra, or 0 when the extra
	 * is absent.
	 */
	private int mAccessMode = 0;
	
	private ModeManager mModeManager;
	private DateTimeManager mDateTimeManager;
	private RepeatManager mRepeatManager;
	private CountingManager mCountingManager;
	/**
	 * Cleared whenever the managers are rebuilt and set through setModified, which also reveals
	 * the save button.
	 */
	private boolean mIsModified;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AccessData accessData = (AccessData) getIntent().getSerializableExtra("ACCESS_DATA");

        Intent i = getIntent();
        if ( i != null ){
       	 
        	mAccessMode = i.getIntExtra("access_mode", 0 );
        	MyLog.d(TAG, "access mode = " + mAccessMode );
         }
        
        // Without incoming data the screen starts as ALL_TIME. Outside the OTA add flow, the mode
        // options are then opened straight away.
        if ( accessData == null ) {
        	resetManagersWith( Mode.ALL_TIME );
        }
        
        else {
        	initManagersWith( accessData );
        }
        
        if( accessData == null &&  mAccessMode != MyApp.ACCESS_RIGHT_OTA_Add )
        	mModeManager.showOptions();
        
        // The OTA add flow shows its save button from the start; other flows reveal it through
        // setModified.
        if( mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add )
        	showSaveButton();
	}
	
	@Override
	public void onBackPressed(){
		// In the OTA add flow, back still returns RESULT_OK, with a BACK_PRESSED extra holding TAG
		// instead of an access token.
		if( mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add ){
			Intent i = new Intent();
			i.putExtra("BACK_PRESSED", TAG );
			setResult( RESULT_OK, i );
			finish();
		}
		else
			super.onBackPressed();
	}
	
	private void initCaptionBar() {
		findViewById( R.id.leftMenuSep).setVisibility( View.INVISIBLE);
		findViewById( R.id.rightMenuSep ).setVisibility( View.INVISIBLE );
		findViewById( R.id.leftMenuBtn ).setVisibility( View.INVISIBLE );
 
		findViewById( R.id.rightMenuBtn ).setVisibility (View.INVISIBLE);
		
		TextView title = (TextView)findViewById( R.id.titleText );
		
		if( mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add )
			title.setText( getString(R.string.UI_OTA_access_2) );
		else
			title.setText( getString(R.string.access_right) );
	}

	/**
	 * Re-inflates the layout and caption bar before building managers, so views from an earlier
	 * mode are replaced. BY_DURATION defaults to 08:00 to 20:00 and never repeats. BY_WEEK and
	 * BY_MONTH get their default day sets and repeat weekly or monthly. All three start with no
	 * count limit.
	 */
	public void resetManagersWith( Mode mode ) {
		setContentView( R.layout.access_right );
		initCaptionBar();
		
		mIsModified = false;
		mModeManager = new ModeManager( this, mode );
		
		if ( mode != Mode.ALL_TIME && mode != Mode.ONE_TIME ) {
			switch ( mode ) {
			case BY_DURATION:
				mDateTimeManager = getDefaultDurationManager();
				mRepeatManager = new RepeatManager( this, Repeat.NEVER, null, mDateTimeManager );
				break;
			case BY_WEEK:
				mDateTimeManager = getDefaultWeekManager();
				mRepeatManager = new RepeatManager( this, Repeat.WEEKLY, null, mDateTimeManager );
				break;
			case BY_MONTH:
				mDateTimeManager = getDefaultMonthManager();
				mRepeatManager = new RepeatManager( this, Repeat.MONTHLY, null, mDateTimeManager );
				break;
				default:
					// Any other mode value is rejected here.
					throw new IllegalArgumentException( "No such mode!" );
			}
			mCountingManager = new CountingManager( this, Count.NO_LIMIT );
			// Completes the two-way link: the repeat manager received the date-time manager in its
			// constructor, and now gets handed back to it.
			mDateTimeManager.setRepeatManager( mRepeatManager );
		}
		refreshContainers();
	}
	
	/**
	 * Rebuilds the screen from the decoded map, read by the keys MODE, BEGIN_DATE_TIME,
	 * END_DATE_TIME, REPEAT, UNTIL and COUNT. A date-time manager is built here only for
	 * BY_DURATION, from its begin and end calendars.
	 */
	private void initManagersWith( AccessData ad ) {
		setContentView( R.layout.access_right );
		initCaptionBar();
		
		mIsModified = false;
		Map<String, Object> data = ( new AccessDataDecoder() ).decode( ad );
		Mode mode = (Mode)data.get("MODE");
		mModeManager = new ModeManager( this, mode );
		
		if ( mode != Mode.ALL_TIME && mode != Mode.ONE_TIME ) {
			if ( mode == Mode.BY_DURATION ) {
				Calendar begin = (Calendar)data.get("BEGIN_DATE_TIME");
				Calendar end = (Calendar)data.get("END_DATE_TIME");
				mDateTimeManager = new DurationManager( this, begin, end );
			}
			Repeat repeat = (Repeat)data.get("REPEAT");
			Calendar until = (Calendar)data.get("UNTIL");
			mRepeatManager = new RepeatManager( this, repeat, until, mDateTimeManager );
			
			mDateTimeManager.setRepeatManager( mRepeatManager );
			Count count = (Count)data.get("COUNT");
			mCountingManager = new CountingManager( this, count );
		}
		refreshContainers();
	}
	
	/**
	 * Today from 08:00 to 20:00. end is a clone, so setting its hour leaves begin unchanged.
	 * Seconds and milliseconds keep the current time's values.
	 */
	private DurationManager getDefaultDurationManager() {
		Calendar begin = new GregorianCalendar();
		begin.set( Calendar.HOUR_OF_DAY, 8 );
		begin.set( Calendar.MINUTE, 0 );
		Calendar end = (Calendar)begin.clone();
		end.set( Calendar.HOUR_OF_DAY, 20 );
		end.set( Calendar.MINUTE, 0 );
		return new DurationManager(this, begin, end );
	}
	
	private WeekManager getDefaultWeekManager() {
		// Eight slots; indexes 1 to 5 start selected, while 0, 6 and 7 stay false.
		boolean[] chosenDays = new boolean[ 8 ];
		chosenDays[ 1 ] = true;
		chosenDays[ 2 ] = true;
		chosenDays[ 3 ] = true;
		chosenDays[ 4 ] = true;
		chosenDays[ 5 ] = true;
		
		Calendar beginDate = new GregorianCalendar();
		
		Calendar beginTime = new GregorianCalendar();
		beginTime.set( Calendar.HOUR_OF_DAY, 8 );
		beginTime.set( Calendar.MINUTE, 0 );
		
		Calendar endTime = (Calendar)beginTime.clone();
		endTime.set( Calendar.HOUR_OF_DAY, 20 );
		endTime.set(Calendar.MINUTE, 0);
		return new WeekManager(this, chosenDays, beginDate, beginTime, endTime );
	}
	
	private MonthManager getDefaultMonthManager() {
		// Thirty-two slots; indexes 1, 3 and 5 start selected.
		boolean[] chosenDays = new boolean[ 32 ];
		chosenDays[ 1 ] = true;
		chosenDays[ 3 ] = true;
		chosenDays[ 5 ] = true;
		
		Calendar beginDate = new GregorianCalendar();
		
		// Both times are cloned from today's calendar, so they carry today's date with only the
		// hour and minute changed.
		Calendar beginTime = (Calendar)beginDate.clone();
		beginTime.set( Calendar.HOUR_OF_DAY, 8 );
		beginTime.set( Calendar.MINUTE, 0 );
		
		Calendar endTime = (Calendar)beginTime.clone();
		endTime.set( Calendar.HOUR_OF_DAY, 20 );		
		endTime.set( Calendar.MINUTE, 0 );
		return new MonthManager( this, chosenDays, beginDate, beginTime, endTime );
	}
	
	private String getCountryId() {
		// The default time zone's ID is what gets stored under COUNTRY_ID.
		return TimeZone.getDefault().getID();
	}
	
	/**
	 * Scheduled modes show all three containers. ALL_TIME and ONE_TIME use INVISIBLE, which hides
	 * the containers but keeps their space in the layout.
	 */
	private void refreshContainers() {
		Mode m = mModeManager.getMode();
		if ( m == Mode.ALL_TIME || m == Mode.ONE_TIME ) {
			findViewById( R.id.date_time_container ).setVisibility( View.INVISIBLE );
			findViewById( R.id.repeat_container ).setVisibility( View.INVISIBLE );
			findViewById( R.id.counting_container ).setVisibility( View.INVISIBLE );
		}
		else {
			findViewById( R.id.date_time_container ).setVisibility( View.VISIBLE );
			findViewById( R.id.repeat_container ).setVisibility( View.VISIBLE );
			findViewById( R.id.counting_container ).setVisibility( View.VISIBLE );
		}
	}
	
	private View.OnClickListener onConfirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {		
			// Validation comes first; only a null message lets the data be encoded and returned.
			// log runs after saveAndFinish, because finish only requests the close and the code
			// still executes.
			String errorMessage = checkAllManagers();
			if ( errorMessage == null ) {
				Map<String, Object> data = collectAllData();
				AccessData ad = new AccessDataEncoder().encode(data);
				saveAndFinish( ad );
				log( data, ad );
			}
			else {
				Dialogs.showConfirmDialog(
						AccessRightActivity.this, getString(R.string.remind), errorMessage, null );
			}
		}
	};
	
	/**
	 * MODE is always present. The date-time manager's entries plus REPEAT, UNTIL, COUNT and
	 * COUNTRY_ID are added only for scheduled modes.
	 */
	private Map<String, Object> collectAllData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put( "MODE", mModeManager.getMode() );
		Mode m = mModeManager.getMode();
		if ( ! (m == Mode.ALL_TIME || m == Mode.ONE_TIME) ) {
			data.putAll( mDateTimeManager.getResult() );
			data.put( "REPEAT", mRepeatManager.getRepeat() );
			data.put( "UNTIL", mRepeatManager.getUntil() );
			data.put( "COUNT", mCountingManager.getCount() );
			data.put( "COUNTRY_ID", getCountryId() );
		}
		return data;
	}
	
	private void saveAndFinish( AccessData ad ) {
		Intent i = new Intent();
        // All four listed modes attach the same extra. Any other access_mode value returns
        // RESULT_OK with no token.
        if ( mAccessMode == MyApp.ACCESS_RIGHT_UPDATE ){
        	i.putExtra("ACCESS_DATA_TOKEN", ad );
        }else if ( mAccessMode == MyApp.ACCESS_RIGHT_IPA ){
        	i.putExtra("ACCESS_DATA_TOKEN", ad );
        }else if ( mAccessMode == MyApp.ACCESS_RIGHT_P2P ){
        	i.putExtra("ACCESS_DATA_TOKEN", ad );
        }else if ( mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add ){
        	i.putExtra("ACCESS_DATA_TOKEN", ad );
        }	
        
        setResult( RESULT_OK, i );
        finish();
	}
	
	/**
	 * Writes the encoded fields and a SummaryMaker summary to the debug log. It reads MonthMark
	 * indexes 0 to 3, so that array needs at least four elements. The int casts print the mark
	 * fields as numbers.
	 */
	private void log( Map<String, Object> data, AccessData ad ) {
		MyLog.d("StartDate", "" + ad.StartDate );
		MyLog.d("StartTime", "" + ad.StartTime );
		MyLog.d("Duration", "" + ad.Duration );
		MyLog.d("EndDate", "" + ad.EndDate );
		MyLog.d("EndTime", "" + ad.EndTime );
		MyLog.d("WeekMark", "" + (int) ad.WeekMark );
		MyLog.d("MonthMark[0]", "" + (int) ad.MonthMark[0] );
		MyLog.d("MonthMark[1]", "" + (int) ad.MonthMark[1] );
		MyLog.d("MonthMark[2]", "" + (int) ad.MonthMark[2] );
		MyLog.d("MonthMark[3]", "" + (int) ad.MonthMark[3] );
		MyLog.d("PatternNO", "" + ad.PatternNO );
		MyLog.d("Summary", new SummaryMaker( getApplicationContext(), ad ).make() );
	}
	
	/**
	 * Only scheduled modes are checked, by the date-time manager; null means the input passed.
	 */
	private String checkAllManagers() {
		Mode m = mModeManager.getMode();
		if ( ! (m == Mode.ALL_TIME || m == Mode.ONE_TIME) ) {
			return mDateTimeManager.check();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Each call reapplies visibility, listener and icon, so repeated calls from setModified give
	 * the same result.
	 */
	public void showSaveButton() {
		ImageButton btn = (ImageButton) findViewById( R.id.rightMenuBtn );
        btn.setVisibility( View.VISIBLE );
        btn.setOnClickListener( onConfirmClick );
        
        if( mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add ){
        	btn.setImageResource( R.drawable.enter_btn_red );
        	findViewById( R.id.rightMenuSep ).setVisibility( View.INVISIBLE );
        }else{        	
        	btn.setImageResource( R.drawable.icon_save );
        	findViewById( R.id.rightMenuSep ).setVisibility( View.VISIBLE );
        }
	}
	
	public boolean isModified() {
		return mIsModified;
	}
	
	public void setModified() {
		// Marks the screen as changed; the save button appears from the first edit on.
		mIsModified = true;
		showSaveButton();
	}
}

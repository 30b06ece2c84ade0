/*
 * Schedules repeating wake-up alarms and, when one fires, starts the service that does the work.
 * The three static schedule methods build broadcasts back to this receiver tagged with an
 * ALARM_TARGET extra, and the sender alarms also carry a GENERATION. onReceive reads the tag and
 * starts EventPollingService, GeneralService, or PendingRequestService with the generation
 * forwarded. Each alarm has its own request code, so calling a schedule method again replaces the
 * matching alarm instead of adding a second one.
 */
package com.melrato.keybutler.ota.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.util.debug.MyLog;

public class AlarmReceiver extends WakefulBroadcastReceiver {

  public enum Target {
    EVENT_POLLING,
    REQUEST_SENDING,
    GENERAL
  }
  
  public static final String TAG = AlarmReceiver.class.getSimpleName();
  
  /**
   * The three sender alarms share the same target class, and Intent matching ignores extras, so
   * without separate codes FLAG_UPDATE_CURRENT would let their GENERATION extras overwrite one
   * another.
   */
  public final static int CODE_POLLER        = 1;
  public final static int CODE_SENDER_YONUNG = 2;
  public final static int CODE_SENDER_MIDDLE = 3;
  public final static int CODE_SENDER_OLD    = 4;
  public final static int CODE_GENERAL       = 5;
  
  @Override
  public void onReceive (Context context, Intent origIntent) {
    // All three schedule methods set this extra, and it alone decides which service is started.
    final Target target = (Target)origIntent.getSerializableExtra("ALARM_TARGET");
    MyLog.d(TAG, "onReceive(), target = " + target);
    Intent intent = null;
    switch (target) {
    case EVENT_POLLING:
      intent = new Intent(context, EventPollingService.class);
      context.startService(intent);
      break;
    case REQUEST_SENDING:
      // The generation is copied onto the service intent so PendingRequestService knows which of
      // the three sender alarms fired.
      final Generation generation = (Generation)origIntent.getSerializableExtra("GENERATION");
      intent = new Intent(context, PendingRequestService.class);
      intent.putExtra("GENERATION", generation);
      context.startService(intent);
      break;
    case GENERAL:
      intent = new Intent(context, GeneralService.class);
      context.startService(intent);
      break;
    default:
      break;
    }
  }

  public static void schedulePollerAlarm (Context context) {
    /* Set the alarm to start approximately 20 seconds from now. */
    long alarmStartTime = System.currentTimeMillis() + Config.POLLER_FIRST_DELAY;

    /* Repeat every 10 minutes. */
    long alarmInterval = Config.POLLER_NORMAL_DELAY;
    /*
     * Set a repeating RTC_WAKEUP alarm, so the alarm will trigger the pending
     * intent even if the device is asleep.
     */
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("ALARM_TARGET", Target.EVENT_POLLING);
    // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and refreshes its extras.
    final PendingIntent pi = PendingIntent.getBroadcast(context, CODE_POLLER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP takes wall-clock milliseconds, which matches the currentTimeMillis start, and
    // setRepeating with an equal PendingIntent replaces the earlier alarm.
    am.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, alarmInterval, pi);
  }

  /**
   * Sets up three staggered sender alarms, one per Generation, each with its own request code and
   * a repeat period from Config.
   */
  public static void scheduleRequestAlarm (Context context) {
    /* Set the alarm to start approximately 60 seconds from now and with a repeating period
       of 5min */
    long alarmStartTime = System.currentTimeMillis() + Config.SENDER_FIRST_DELAY;
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
    intent.putExtra("GENERATION", Generation.YOUNG);
    final PendingIntent pi = PendingIntent.getBroadcast(context, CODE_SENDER_YONUNG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, Config.SENDER_YOUNG_DELAY, pi);

    /* Set the alarm to start approximately 1 hour from now and with a repeating period
       of 1hr */
    alarmStartTime = System.currentTimeMillis() + 1*60*60000L;
    intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
    intent.putExtra("GENERATION", Generation.MIDDLE);
    final PendingIntent pi2 = PendingIntent.getBroadcast(context, CODE_SENDER_MIDDLE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am2.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, Config.SENDER_MIDDLE_DELAY, pi2);
    
    /* Set the alarm to start approximately 25 hours from now and with a repeating period
    of 25hr */
    alarmStartTime = System.currentTimeMillis() + 25*60*60000L;
    intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("ALARM_TARGET", Target.REQUEST_SENDING);
    intent.putExtra("GENERATION", Generation.OLD);
    final PendingIntent pi3 = PendingIntent.getBroadcast(context, CODE_SENDER_OLD, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am3.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, Config.SENDER_OLD_DELAY, pi3);
  }
  
  /**
   * Starts the periodic GeneralService run; since the request code and intent stay the same,
   * rescheduling replaces the earlier alarm.
   */
  public static void scheduleGeneralAlarm (Context context) {
    /* Set the alarm to start approximately 30 seconds from now and with a repeating period
    of 25hr */
    long alarmStartTime = System.currentTimeMillis() + Config.GENERAL_FIRST_DELAY;
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("ALARM_TARGET", Target.GENERAL);
    final PendingIntent pi3 = PendingIntent.getBroadcast(context, CODE_GENERAL, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am3.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, Config.GENERAL_NORMAL_DELAY, pi3);
  }
}

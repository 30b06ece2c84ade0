/*
 * Forwards each broadcast it receives to EventPushingService inside this app by setting the
 * intent's component.
 */
package com.melrato.keybutler.ota.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melrato.keybutler.ota.service.EventPushingService;

/**
 * Receives GCM pushes (com.google.android.c2dm.intent.RECEIVE) and hands them, with all their
 * extras, to EventPushingService while holding a wake lock; the service releases it with
 * completeWakefulIntent.
 */
public class EventPushingReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive (Context context, Intent intent) {
    ComponentName comp = new ComponentName(context.getPackageName(), EventPushingService.class.getName());
    // setComponent changes the intent in place and returns it, so the same action and extras reach
    // the service.
    startWakefulService(context, intent.setComponent(comp));
  }
}

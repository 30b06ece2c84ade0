/*
 * Handles GCM push messages. For a regular message it parses the JSON payload, fetches the event
 * named by its event_url and hands it to EventHandler. Other GCM message types are only logged,
 * and nothing is done when the account is not registered. Both the early return and the normal end
 * complete the wakeful intent through EventPushingReceiver, which releases the wake lock taken
 * when the broadcast arrived.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.PushMessage;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.receiver.EventPushingReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.debug.MyLog;

public class EventPushingService extends IntentService {

  private static final String TAG = EventPushingService.class.getSimpleName();

  public EventPushingService() {
    super(TAG);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // mInfos must be set before isGoodToGo reads it.
    mInfos = Infos.singleton(this.getApplicationContext());

    if (!isGoodToGo()) {
      // Release the wake lock even when the push is ignored.
      EventPushingReceiver.completeWakefulIntent(intent);
      return;
    }

    // Extract GCM data
    Bundle extras = intent.getExtras();
    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // getMessageType sorts the intent into send error, deleted-messages notice or regular message.
    final String messageType = gcm.getMessageType(intent);

    // An empty extras bundle carries no message and is skipped without logging.
    if (!extras.isEmpty()) {
      final String allExtras = extras.toString();
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        MyLog.d(TAG, "Send error: " + allExtras);
      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        MyLog.d(TAG, "Deleted messages on server: " + allExtras);
      }
      // If it's a regular GCM message, do some work.
      else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // Fetch and handle the event referenced by the message.
        final String message = extras.getString("message");
        MyLog.d(TAG, "Received: " + message);
        handle(message);
      }
      else {
        MyLog.d(TAG, "Unrecognized message type: " + allExtras);
      }
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    EventPushingReceiver.completeWakefulIntent(intent);
  }

  /**
   * Exceptions from parsing, fetching or handling are printed and swallowed, so onHandleIntent
   * still reaches completeWakefulIntent.
   */
  private void handle (String message) {
    try {
      final Event event = getEvent(message);
      if (event != null) handleEvent(event);
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  private void handleEvent (Event event) {
    final EventHandler handler = EventHandler.singleton(this);
    handler.handle(event);
  }

  private Event getEvent (String message) {
    
    final String token = Infos.singleton(this.getApplicationContext()).getToken();
    
    final PushMessage pushMessage = Json.toObject(message, PushMessage.class);

    // The push carries only a path to the event, so the full event is fetched with the stored
    // token; any result other than SUCCESS yields null, which handle skips.
    final ResultWithData<Event> getOneResult = EventApi.getEventByPath(token, pushMessage.event_url, this.getApplicationContext());
    if (getOneResult.result == Result.SUCCESS) {
      final Event event = getOneResult.data;
      return event;
    }
    return null;
  }

  /**
   * Unlike the polling service, this makes no network check, so registration alone gates handling.
   */
  private boolean isGoodToGo() {
    if (!mInfos.isRegistered()) return false;
    return true;
  }
  
  private Infos mInfos;
  
}

/*
 * Polls the server for unread events and applies each one through EventHandler on the
 * IntentService worker thread. onHandleIntent loads the context, Infos and CoreDB singletons, then
 * works only when there is a network connection and the account is registered. If the server
 * answers BECOME_GHOST instead of events, the service confirms that state with the stored email,
 * FID and password. It then updates the core database, and only if both steps succeed does it
 * clear the keepers.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.Keepers;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.network.NetworkInfos;

import java.util.Arrays;

public class EventPollingService extends IntentService {

  public static final String TAG = EventPollingService.class.getSimpleName();
  
  public EventPollingService () {
    super(TAG);
  }


  @Override
  public int onStartCommand (Intent intent, int flags, int startId){
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent (Intent intent) {
    // The fields are reset for each intent, so handle and becomeGhost see the singletons set up
    // for the current run.
    mContext = this.getApplicationContext();
    mInfos = Infos.singleton(mContext);
    mCoreDB = CoreDB.singleton(mContext);
    try {
      if (isGoodToGo()) {
        handle();
      }
    }
    catch (final Exception e) {
      // Any exception is printed and swallowed, so a failed poll does not crash the service.
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy () {
    super.onDestroy();
  }

  private void handle() {
    
    final String token = mInfos.getToken();

    // Get all unread events to see what happened
    final ResultWithData<Event[]> getResult = EventApi.getAllUnreadEvents(token, mContext);
    if (getResult.result == Result.SUCCESS) {
      Event[] events = getResult.data;
      // Sorting uses Event's natural ordering, so events are handled in that order rather than in
      // server order.
      Arrays.sort(events);
      log(events);
      final EventHandler handler = EventHandler.singleton(this);
      for (Event event : events) {
        // A failing event is printed and skipped, so the rest of the batch still runs.
        try { handler.handle(event); }
        catch (final Exception e) { e.printStackTrace(); }
      }
    }
    else if (getResult.result == Result.BECOME_GHOST) {
      // Any result other than SUCCESS or BECOME_GHOST is ignored until the next poll.
      becomeGhost();
    }
    
  }

  private void log (Event[] events) {
    if (events != null) {
      String message = "Got events:";
      // For ids 4 and 9 this builds "Got events:4,9," and keeps the trailing comma.
      for (Event event : events) message += event.id + ",";
      MyLog.i(TAG, message);
    }
  }

  private boolean isGoodToGo() {
    if (!NetworkInfos.hasNetwork(mContext)) return false;
    if (!mInfos.isRegistered()) return false;
    return true;
  }
    
  private void becomeGhost () {
    final Result result = AccountApi.confirmGhost(mInfos.getEmail(), mInfos.getFid(), mInfos.getPassword());
    if (result == Result.SUCCESS) {
      final Result result2 = mCoreDB.selfBecomeGhost();
      if (result2 == Result.SUCCESS) {
        Keepers.clearAll(mContext);
      }
    }
  }

  private Context mContext;
  private Infos mInfos;
  private CoreDB mCoreDB;
  
}

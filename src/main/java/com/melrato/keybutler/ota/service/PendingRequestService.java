/*
 * Each intent runs on the IntentService worker thread, one at a time. It must first pass the
 * network and registration checks; then it picks a generation and hands it to the
 * PendingRequestHandler singleton. Any exception is printed and swallowed, so one failed run does
 * not stop the service from taking later intents.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.NetworkInfos;

/**
 * Sends the stored requests of the generation in the "GENERATION" extra (YOUNG when absent).
 * Started by the sender alarms, by PendingRequestMaker.put and by pull-to-refresh. Does nothing
 * without network or before the phone is registered, so the requests keep their tries.
 */
public class PendingRequestService extends IntentService {

  public static final String TAG = PendingRequestService.class.getSimpleName();

  public PendingRequestService () {
    super(TAG);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    // Both fields are set again on every intent, from the application context.
    mContext = getApplicationContext();
    mInfos = Infos.singleton(mContext);
    try {
      if (isGoodToGo()) {
        // A missing extra reads as null and falls back to YOUNG below. An extra of another type
        // throws ClassCastException, which the catch prints.
        Generation generation = (Generation) intent.getSerializableExtra("GENERATION");
        if (generation == null) generation = Generation.YOUNG;
        PendingRequestHandler.singleton(mContext).handle(generation);
      }
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Network is checked before registration, and either failing makes the whole intent a no-op.
   */
  private boolean isGoodToGo() {
    if (!NetworkInfos.hasNetwork(mContext)) return false;
    if (!mInfos.isRegistered()) return false;
    return true;
  }

  private Context mContext;
  private Infos mInfos;
}

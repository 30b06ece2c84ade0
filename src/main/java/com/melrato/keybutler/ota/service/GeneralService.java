/*
 * Runs a periodic job that syncs all clients of all locks through OTA_Sync when the account is
 * registered. onHandleIntent sets up the context and the Infos singleton, and it catches and
 * prints any exception so the run ends normally.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.ota.OTA_Sync;

public class GeneralService extends IntentService {

  public final static String TAG = GeneralService.class.getSimpleName();
  
  private Context mContext;
  private Infos mInfos;

  public GeneralService () {
    super(TAG);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "onHandleIntent()");
    mContext = getApplicationContext();
    mInfos = Infos.singleton(mContext);
    try {
      if (isGoodToGo()) {
        if (mInfos.isRegistered()) {
          syncAllClients();
        }
      }
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Always true, so registration is the only condition that is checked.
   */
  private boolean isGoodToGo () {
    return true;
  }

  private void syncAllClients () {
    // OTA_Sync receives the application context saved in onHandleIntent.
    OTA_Sync.OTA_Sync_Client_All_Lock(mContext);
  }
  
}

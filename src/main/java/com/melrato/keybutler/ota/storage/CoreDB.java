package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.ota.model.AccountPublicInfo;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.IOException;

import nfc.api.API_DBHelper;
import nfc.api.API_DB_Check_Write;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;
import nfc.ota.OTA_Sync;

import ralroRio.nfc.AppSetupActivity;

/**
 * Handles the database operations of the OTA storage.
 */
public class CoreDB {

    private static final String TAG = CoreDB.class.getSimpleName();
    private Context mContext;
    private static CoreDB mInstance;

    private CoreDB(Context context) {
        mContext = context;
    }

    /**
     * Get singleton instance.
     *
     * @param context The context.
     * @return The singleton instance.
     */
    public static synchronized CoreDB singleton(Context context) {
        // Only the context from the first call is kept. Later contexts are used only to start the
        // setup screen.
        if (mInstance == null) {
            mInstance = new CoreDB(context);
        }

        // While MyApp.IsAppRun is false, every call starts the setup screen before returning, even
        // when the instance already exists.
        if (!MyApp.IsAppRun) {
            mInstance.initVariable(context);
        }

        return mInstance;
    }

    /**
     * Save a lock in local database after successfully claiming an ownerless lock.
     *
     * @param  lockId        The lock's ID in hex string.
     * @param  syncNumber    The lock's personal sync number.
     * @return The processing result
     */
    public synchronized Result adminGotClaimLockResult(String lockId,
                                                       int syncNumber) {
        MyLog.d(TAG, "adminGotClaimLockResult");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        //把FID、DID寫入資料庫
        OTA_Data_Process.ClaimLockDB(mContext, lockId, db_write, syncNumber);

        //取得所有門鎖成員
        OTA_Sync.OTA_Sync_Client(mContext, lockId);

        OTA_Sync.OTA_Screen_Clinet(null, lockId, "DID", db_write, mContext);

        // The shared writable handle is closed only when API_DBHelper.mOpenCounter is exactly 1,
        // and the counter is then reset to 0. At any other value the handle stays open. The same
        // check follows the database work in the methods below.
        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;
        }

        UpdateUI("");

        // The result is always SUCCESS, since none of the steps above returns a value that is
        // checked.
        MyApp.State_ReStart = "true";

        return Result.SUCCESS;
    }

    /**
     * Delete a lock from local database if it is reclaimed by others.
     *
     * @param  lockId        The lock's ID in hex string.
     * @param  rollingNumber The rolling number.
     * @return The processing result
     */
    public synchronized Result adminsLockReclaimedByOthers(String lockId,
                                                           String rollingNumber) {
        MyLog.d(TAG, "adminsLockReclaimedByOthers");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // A false from Remove_ClaimLock yields ABORT_ACTION. The UI is refreshed either way.
        boolean result = OTA_Data_Process.Remove_ClaimLock(mContext, lockId, rollingNumber, db_write);

        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;
        }

        UpdateUI("");

        return result ? Result.SUCCESS : Result.ABORT_ACTION;
    }

    /**
     * Record a temporory account for adding a new client in local database.
     *
     * @param   client          An account public information object.
     * @param   email           The client's email.
     * @param   uncredential    The uncredential will be used as the ECCPRC Secret.
     * @return  The processing result
     */
    public synchronized Result adminAddTempClient(AccountPublicInfo client,
                                                  String email,
                                                  byte[] uncredential) {

        // No database handle is opened here, and the result is always SUCCESS.
        OTA_Data_Process.tempClient(client, uncredential, email, mContext, 0);
        return Result.SUCCESS;
    }

    /**
     * Save an account in local database after successful writing an uncredential.
     *
     * @param   client          An account public information object.
     * @param   credential      The credential for sending to the server.
     * @param   uncredential    The uncredential will be used as the ECCPRC Secret.
     * @param   syncNumber      The hardware needed this sync number to write the uncredential.
     * @return  The processing result
     */
    public synchronized Result adminAddClient(AccountPublicInfo client,
                                              byte[] credential,
                                              byte[] uncredential,
                                              int syncNumber) {
        MyLog.d(TAG, "adminAddClient");

        Result retResult = Result.SUCCESS;
        try {
            // Save Secret into App
            OTA_Data_Process.sub_SavePRC_DB(uncredential, client.email, mContext, syncNumber);
            // toResult(null) is SUCCESS. Any exception while saving the secret yields
            // WRITING_FAILED.
            retResult = toResult(null);
        } catch (Exception e) {
            e.printStackTrace();
            retResult = Result.WRITING_FAILED;
        }

        return retResult;
    }

    /**
     * Update personal sync number in local database after successful adding a new client.
     *
     * @param  lockId       The lock's ID in hex string.
     * @param  clientId     The client's ID.
     * @param  clientEmail  The email has been added.
     * @param  accepted     True for accepted email invitation, false otherwise.
     * @param  syncNumber   The lock's personal sync number.
     * @return The processing result
     */
    public synchronized Result adminGotAddClientResult(String lockId,
                                                       byte[] clientId,
                                                       String clientEmail,
                                                       boolean accepted,
                                                       int syncNumber) {
        MyLog.d(TAG, "adminGotAddClientResult");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // The ValideOTA_DB result is returned unchanged, and the UI is refreshed whatever it is.
        Result retResult = OTA_Data_Process.ValideOTA_DB(lockId, clientId, clientEmail, accepted, db_write, syncNumber, mContext);

        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;
        }

        UpdateUI("");

        return retResult;
    }

    /**
     *  Called after the server's credential was added into a lock's credential table.
     *  Nothing is stored locally.
     *
     * @param  lockId         The lock's ID in hex string.
     * @param  clientId       The client's ID.
     * @param  syncNumber     The personal sync number of the server.
     * @return The processing result
     */
    public synchronized Result adminGotUpdateCredentialResultFromServer(String lockId,
                                                                        byte[] clientId,
                                                                        int syncNumber) {
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromServer");

        // Always SUCCESS. The arguments are only logged context for this callback.
        return Result.SUCCESS;
    }

    /**
     *  Update personal sync number in local database after successfully adding the server's credential
     *  into the current credential table.
     *
     * @param  lockId       The lock's ID in hex string.
     * @param  clientId     The client's ID.
     * @param  syncNumber   The personal sync number of the client.
     * @return The processing result
     */
    public synchronized Result adminGotUpdateCredentialResultFromClient(String lockId,
                                                                        byte[] clientId,
                                                                        int syncNumber) {
        MyLog.d(TAG, "adminGotUpdateCredentialResultFromClient");

        String clientId_Str = String_Byte.bytArrayToHex(clientId);

        Infos mInfos = Infos.singleton(mContext);
        int clientSyncNumber = mInfos.getClientSeqNObyFID(lockId, clientId_Str);

        Result retResult;
        // Stale results are rejected. With a stored sequence number of 5, an incoming 5 or 6 is
        // applied, while 4 returns ABORT_ACTION and no table is touched.
        if (syncNumber >= clientSyncNumber) {
            // These marks are written through API_DB_Check_Write with the context, before this
            // method opens its own handle below.
            API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "AccessSync", "0", lockId, clientId_Str, mContext);
            API_DB_Check_Write.RemmoveClient_Mark("tbAccessRight", "Access_Sync", "0", lockId, clientId_Str, mContext);

            API_DB_Check_Write.RemmoveClient_Mark("tbClientList", "UnRead", "1", lockId, clientId_Str, mContext);


            API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
            SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

            ContentValues data_client = new ContentValues();
            data_client.put("CommSeq_SN", syncNumber);

            // The row is matched by the lock ID plus the client ID as hex, the same hex string
            // used for the lookup above.
            db_write.update("tbClientList", data_client, "DID_Str= ? and FID_Str= ?", new String[]{lockId, clientId_Str});
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }

            UpdateUI("");
            retResult = Result.SUCCESS;
        } else {
            retResult = Result.ABORT_ACTION;
        }


        return retResult;
    }

    /**
     * Called after the server's credential was deleted from a lock's credential table.
     * Nothing is stored locally.
     *
     * @param  lockId       The lock's ID in hex string.
     * @param  clientId     The client's ID.
     * @param  syncNumber   The personal sync number of other admin.
     * @return The processing result
     */
    public synchronized Result adminGotDeleteCredentialResultFromServer(String lockId,
                                                                        byte[] clientId,
                                                                        int syncNumber) {
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromServer");

        return Result.SUCCESS;
    }

    /**
     *  Update personal sync number in local database after successfully deleting the client's credential
     *  in current credential table.
     *
     * @param  lockId       The lock's ID in hex string.
     * @param  clientId     The client's ID.
     * @param  syncNumber   The personal sync number of other admin.
     * @return The processing result
     */
    public synchronized Result adminGotDeleteCredentialResultFromClient(String lockId,
                                                                        byte[] clientId,
                                                                        int syncNumber) {
        MyLog.d(TAG, "adminGotDeleteCredentialResultFromClient");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // Unlike the other admin callbacks that write, this one sends no UI refresh broadcast.
        Result retResult = OTA_Data_Process.DeleteClientFromFID(lockId, clientId, db_write, mContext, syncNumber, true, false);

        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;
        }

        return retResult;
    }

    /**
     *  Save a door lock's log in local database.
     *
     * @param   lockId          The lock's ID in hex string.
     * @param   clientId        The ID of the actor who triggers this log.
     * @param   logId           The server's ID for this log.
     * @param   eventCode       The event code is defined by OTA protocol which represents what log it is.
     * @param   timestamp       The event's occurring time.
     * @param   serialNumber    The serial number.
     * @param   version         The version.
     * @param   batteryStatus   The current battery status of this lock.
     * @param   admin_fid       The admin's FID.
     * @return  The processing result
     */
    public synchronized ResultWithData<Log> adminUpdateLog(String lockId,
                                          byte[] clientId,
                                          String logId,
                                          String eventCode,
                                          String timestamp,
                                          String serialNumber,
                                          String version,
                                          String batteryStatus,
                                          String admin_fid) {

        MyLog.d(TAG, "adminUpdateLog");

        // if database throw exception, return WRITING_FAILED
        API_DBHelper mDBHelper=API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        Log newEvent;
        try {
            newEvent = OTA_Data_Process.OTA_AppendLog(lockId, clientId, logId, eventCode, timestamp, serialNumber, version, batteryStatus, admin_fid, db_write, mContext);
            // A null log from OTA_AppendLog maps to ABORT_ACTION and any exception to
            // WRITING_FAILED. The UI is refreshed only on success.
            if (newEvent == null) {
                return new ResultWithData<Log>(Result.ABORT_ACTION, null);
            }
        } catch (Exception e) {
            return new ResultWithData<Log>(Result.WRITING_FAILED, null);
        }

        if (API_DBHelper.mOpenCounter==1) {
            db_write.close();
            API_DBHelper.mOpenCounter=0;
        }

        UpdateUI("");
        return new ResultWithData<Log>(Result.SUCCESS, newEvent);
    }

    public synchronized Result adminSyncClients(String lockId,
                                                ClientSyncingResult syncingResult) {
        MyLog.d(TAG, "adminSyncClients");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        String active_client_FID = "";
        // Each active client is inserted, screened by FID, then checked for inheritance. An
        // exception in that check returns WRITING_FAILED at once, so later clients and the ghost
        // and not-registered passes are skipped.
        for (Client client : syncingResult.active_clients) {

            byte[] clientId = client.FID();
            if (clientId != null) {
                active_client_FID = String_Byte.bytArrayToHex(clientId);
            }

            String clientEmail = client.email();

            OTA_Sync.OTA_DB_InserEmail(lockId, clientId, clientEmail, db_write);

            OTA_Sync.OTA_Screen_Clinet(clientId, "", "FID", db_write, mContext);

            if (active_client_FID != null && !active_client_FID.equals("")) {
                try {
                    OTA_Sync.OTA_Check_One_Inherit(mContext, lockId, active_client_FID, db_write);
                } catch (Exception e) {
                    return Result.WRITING_FAILED;
                }
            }

        }

        // Ghost and not-registered entries arrive as hex strings. Ghosts are deleted for this lock
        // only.
        for (String clientId_Str : syncingResult.ghost_clients) {
            byte[] clientId = Bytes.toByteArray(clientId_Str);
            OTA_Sync.OTA_DB_Delete(lockId, clientId,  db_write);

        }

        for (String clientId_Str : syncingResult.not_registered) {


            ContentValues data_device = new ContentValues();
            // Not-registered clients stay in tbClientList with IsCard set to "M".
            data_device.put("IsCard", "M");
            db_write.update("tbClientList", data_device, "DID_Str=? and FID_Str= ?", new String[]{lockId, clientId_Str});


        }
        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;

        }

        // Reaching here always reports SUCCESS, because the OTA_Sync calls above return nothing
        // this method checks.
        return Result.SUCCESS;
    }

    public synchronized Result adminGotConfirmClientResult(String lockId,
                                                           String clientId,
                                                           int syncNumber,
                                                           ConfirmClientResult confirmResult,
                                                           byte[] newClientConfirmCredential,
                                                           int newClientConfirmCredentialVersion) {
        MyLog.d(TAG, "adminGotConfirmClientResult");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // A false from OTA_DB_InheritResult yields WRITING_FAILED.
        boolean result = OTA_Sync.OTA_DB_InheritResult(confirmResult, lockId, clientId, newClientConfirmCredential, newClientConfirmCredentialVersion, syncNumber, db_write, mContext);

                  if (result)
                   {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.SUCCESS;
        }
        else
        {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.WRITING_FAILED;
        }
    }

    /**
     * Remove a client from the database when the client becomes ghost on server.
     *
     * @param   clientId    The client's ID.
     * @return  The processing result
     */
    public synchronized Result clientBecomeGhostOnServer(byte[] clientId) {
        MyLog.d(TAG, "clientBecomeGhostOnServer");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // "D" is passed here and "G" in clientBecomeGhostOnApp. A false from the delete yields
        // ABORT_ACTION, and the handle is closed on both branches.
        if (OTA_Data_Process.DeleteClientbyFID(clientId, "D", db_write)) {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.SUCCESS;
        } else {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.ABORT_ACTION;
        }
    }

    /**
     * Remove a client from a lock's credential table when the client becomes ghost on server and
     * the admin actively syncs the client removes.
     *
     * @param   clientId    The client's ID.
     * @return  The processing result
     */
    public synchronized Result clientBecomeGhostOnApp(byte[] clientId) {
        MyLog.d(TAG, "clientBecomeGhostOnApp");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        if (OTA_Data_Process.DeleteClientbyFID(clientId, "G", db_write)) {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.SUCCESS;
        } else {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.ABORT_ACTION;
        }
    }

    public synchronized Result clientGotFirstCredential(byte[] credential,
                                                        String version,
                                                        int seqNO) {
        final String FUNCTION_NAME = "clientGotFirstCredential";
        MyLog.d(TAG, FUNCTION_NAME );

        API_DBHelper mDBHelper=API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // The credential is stored under the email held by Infos.
        String provider_email = Infos.singleton(mContext).getEmail();

        String retString ;
        // The finally block closes the handle on every path, including the return inside try. Only
        // IOException is caught and appended to log.txt before WRITING_FAILED; other exceptions
        // propagate after the close.
        try {
            retString = OTA_Data_Process.OTA_Data_Transfer(credential,  provider_email, db_write, mContext, "Add", seqNO, version);
            return toResult(retString);

        } catch (IOException e) {
            e.printStackTrace();
            file_stream.writeText_continue("Info", "log.txt", FUNCTION_NAME+ ": "+e.toString()+"\n", true);
        } finally {
            if (API_DBHelper.mOpenCounter==1) {
                db_write.close();
                API_DBHelper.mOpenCounter=0;
            }
        }

        return Result.WRITING_FAILED;
    }

    public synchronized Result clientUpdateCredential(String DID_Str,
                                                      byte[] credential,
                                                      String credential_Version,
                                                      int seqNO) {
        MyLog.d(TAG, "clientUpdateCredential");

        API_DBHelper mDBHelper=API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        String provider_email = Infos.singleton(mContext).getEmail();

        try {
            String retString = OTA_Data_Process.OTA_Data_Transfer(credential, provider_email, db_write, mContext, "Update", seqNO, credential_Version);
            if (API_DBHelper.mOpenCounter==1) {
                db_write.close();
                API_DBHelper.mOpenCounter=0;
            }

            UpdateUI("");

            return toResult(retString);
        } catch (IOException e) {
            if (API_DBHelper.mOpenCounter==1) {
                db_write.close();
                API_DBHelper.mOpenCounter=0;
            }

            return Result.WRITING_FAILED;
        }
    }

    public synchronized Result clientDeleteCredential(String DID_Str,
                                                      int seqNO) {
        MyLog.d(TAG, "clientDeleteCredential");

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // The returned string goes through toResult, so null means SUCCESS.
        String result = OTA_Data_Process.DeleteClient(DID_Str, db_write, seqNO, mContext);
        if (API_DBHelper.mOpenCounter == 1) {
            db_write.close();
            API_DBHelper.mOpenCounter = 0;

        }
        return toResult(result);
    }

    public synchronized Result clientUpdateAdminInfo(String DID_Str,
                                                     String admin_FID,
                                                     int seqNO,
                                                     int rollNumberV2) {
        MyLog.d(TAG, "clientUpdateAdminInfo");

        API_DBHelper mDBHelper=API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // A false yields WRITING_FAILED. The UI is refreshed on neither branch.
        boolean result = OTA_Data_Process.UpdateAdminFID_inClient(DID_Str, admin_FID, seqNO, rollNumberV2, db_write, mContext);
        if (result) {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.SUCCESS;
        }
        else {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.WRITING_FAILED;
        }
    }

    public synchronized Result updateAccount(AccountPublicInfo account) {
        MyLog.d(TAG, "updateAccount");

        String newUsername = account.username;

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        // The row is matched by the account's FID string as given.
        if (OTA_Data_Process.UpdateUserNM(newUsername, account.FID, db_write)) {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            UpdateUI("");
            return Result.SUCCESS;
        } else {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.WRITING_FAILED;
        }
    }

    public synchronized Result updateLock(LockInfo lock, AccountPublicInfo updatedAccount) {
        // The log line reads lock.name and updatedAccount.username, so neither argument may be
        // null.
        MyLog.d(TAG, "updateLock, lock name = " + lock.name + ", account name = " + updatedAccount.username);

        // ===== Lock=====
        String lockId = lock.DID;
        String newLockName = lock.name;

        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();

        if (OTA_Data_Process.UpdateLockNM(newLockName, lockId, updatedAccount, db_write)) {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }

            UpdateUI("");
            return Result.SUCCESS;
        } else {
            if (API_DBHelper.mOpenCounter == 1) {
                db_write.close();
                API_DBHelper.mOpenCounter = 0;
            }
            return Result.WRITING_FAILED;
        }
    }

    public synchronized Result selfBecomeGhost() {
        MyLog.d(TAG, "selfBecomeGhost");

        // No database handle is opened here. The boolean from Re_StartPrepare maps to SUCCESS or
        // WRITING_FAILED.
        boolean result_status = OTA_Data_Process.Re_StartPrepare(mContext);
        if (result_status) {

            return Result.SUCCESS;
        } else {

            return Result.WRITING_FAILED;

        }
    }

    public synchronized void eventsChanged(int events, int unreadEvents) {
        // The counts are only logged. The broadcast carries "MainActivity" instead of the empty
        // string the other callers pass.
        MyLog.d(TAG, "eventsChanged, total = " + events + ", unread = " + unreadEvents);

        UpdateUI("MainActivity");
    }

    private void tryClose(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    /**
     * A null string is SUCCESS, "01" is ABORT_ACTION, and any other returned string is
     * WRITING_FAILED.
     */
    private Result toResult(String retString) {
        if (retString == null) {
            return Result.SUCCESS;
        }
        else {
            if (retString.equals("01")) {
                return Result.ABORT_ACTION;
            }
            else {
                return Result.WRITING_FAILED;
            }
        }
    }

    private void UpdateUI(String inputStr)
    {
        // Every UI refresh goes out on the action com.android.list_filter with the caller's string
        // in the sender_pass extra.
        Intent it = new Intent("com.android.list_filter");
        it.putExtra("sender_pass", inputStr);
        mContext.sendBroadcast(it);
    }

    /**
     * Opens the app setup screen when the app is not running.
     */
    private void initVariable(Context context) {
        Intent it = new Intent(context, AppSetupActivity.class);

        // NowState is set to "closeMain" before the setup screen starts.
        MyApp.NowState = "closeMain";
        context.startActivity(it);
    }

}

/*
 * Handles a log-added event. It fetches the log from the server at action_url and stores its
 * fields through the core database. It notifies only for unlock or double-auth logs, and only when
 * the notification setting for this device and sender is TRUE. The log field stays null until a
 * fetch succeeds, and title and the sort date depend on it.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.activity.BriefingActivity;
import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

import java.util.Date;

public class Event_AddLog extends Event {
    /**
     * Holds the fetched log, replaced by the database's copy on success. title() reads it
     * directly, while getSortingDate falls back when it is null.
     */
    public Log log;

    @Override
    public void execute() {
        // If the fetch does not return SUCCESS, nothing else happens: the event is neither kept
        // nor marked read.
        ResultWithData<Log> rd = LogApi.getLogByPath(mInfos.getToken(), action_url);

        if (rd.result == Result.SUCCESS) {
            this.log = rd.data;
            String DID = this.DID;
            byte[] FID = Bytes.toByteArray(this.sender_uuid);
            String LID = this.log._ID;
            String ec = this.log.EVENT_CODE;
            String ts = this.log.TIME_STAMP;
            String serial = this.log.LOG_SERIAL_NUMBER;
            String version = this.log.version;
            String bs = this.log.battery_status;
            String admin_fid = this.log.admin_fid;

            // On SUCCESS the returned log replaces the fetched one, so later title and date calls
            // use the stored copy.
            ResultWithData<Log> core = mCoreDB.adminUpdateLog(DID, FID, LID, ec, ts, serial, version, bs, admin_fid);
            if (core.result == Result.SUCCESS) {
                this.log = core.data;
                mEventKeeper.add(id);
                trySetEventAsRead(id);
                showNotificationIfNeeded();
            } else if (core.result == Result.ABORT_ACTION) {
                mEventKeeper.add(id);
                trySetEventAsRead(id);
            } else if (core.result == Result.WRITING_FAILED) {
                // trivial
            } else {
                // Any other Result throws, as in the sibling event classes.
                throw new IllegalArgumentException();
            }
        }
    }

    private void showNotificationIfNeeded() {
        // Only TriBoolean.TRUE enables notification; FALSE and any other value disable it.
        boolean enableNotify = (mInfos.showNotification(DID, sender_uuid) == TriBoolean.TRUE);

        // When this test fails the event is still kept and read from execute, but it is not added
        // to the visible keeper and no notification is sent.
        if (enableNotify && (log.isUnlock() || log.isDoubleAuth())) {
            mVisibleEventKeeper.add(this);
            sendNotification();
            Event.refreshUIForAll(mContext);
        }
    }

    @Override
    public Date getSortingDate() {
        // Before a log is fetched, the date comes from Event; afterwards, the log's own date is
        // used.
        return log == null ? super.getSortingDate() : log.getDate();
    }

    @Override
    public String title() {
        // An unlock log gives the formatted title with the lock name, a double-auth log gives a
        // fixed string, and any other log gives an empty title.
        return log.isUnlock() ? String.format(mContext.getString(R.string.xxx_is_unlocked), getLatestLockName()) : log.isDoubleAuth() ? mContext.getString(R.string.Tran_log_DOUBLE_AUTH_1ST) : "";
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingActivity b) {
        b.setTopBar(title());
        b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
        b.setClient(sender_email, getLatestSenderName());
        b.setLock(getLatestLockName());
    }
}

/*
 * Drives the app through its online-key flows for the tests in this package. server() must run
 * first: it starts the backend, sets the address property, fixes the Android ID and makes
 * AsyncTask work run inline. The screen helpers each take the activity they act on and return the
 * one the app opens next, so they chain, as register does with firstRun, validate and start. The
 * other helpers skip the screens. They call the api classes as another account, write pairing rows
 * straight to the database, deliver pushes and fire alarms, then run the services those start.
 */
package com.melrato.keybutler.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.api.RegisterApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.storage.Infos;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the OTA tests share: a phone pointed at a fresh backend stand-in, registering on it, alarms. */
public final class OtaFixture {
    private OtaFixture() {}

    /** Starts the server, points the app at it, gives the phone its identity; background tasks run inline. */
    public static BackendServer server() {
        BackendServer server = BackendServer.start(0);
        System.setProperty("keybutler.backend", server.url());
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // With the inline executor, an AsyncTask's background work runs on the calling thread, so
        // a click's request has finished when performClick returns. Its completion still goes
        // through the main looper, which validate idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Phone.nfc(true);
        return server;
    }

    /** The code of the last mail the server sent. */
    public static String code(BackendServer server) {
        // Needs at least one mail in the outbox. The code is everything after the last space, so a
        // mail ending in "... 482913" yields "482913", and a mail with no space yields the whole
        // text.
        String mail = server.outbox.get(server.outbox.size() - 1);
        return mail.substring(mail.lastIndexOf(' ') + 1);
    }

    /** On the first-run screen: name, online keys ticked with an e-mail (or not, if null), confirm; returns the next screen. */
    public static Activity firstRun(Activity info, String name, String email) {
        ((EditText) info.findViewById(R.id.name)).setText(name);
        ((CheckBox) info.findViewById(R.id.enable_ota)).setChecked(email != null);
        // The e-mail field is filled only when the box is ticked. With null the screen is
        // confirmed with the name alone, which ClaimLocksTest uses to reach home without an
        // account.
        if (email != null)
            ((EditText) info.findViewById(R.id.email)).setText(email);
        info.findViewById(R.id.rightMenuBtn).performClick();
        return Phone.follow(info);
    }

    /** Types the code on the validation screen and confirms; returns the screen that follows. */
    public static Activity validate(Activity validate, String code) {
        ((EditText) validate.findViewById(R.id.code)).setText(code);
        validate.findViewById(R.id.rightMenuBtn).performClick();
        // Runs what the click posted to the main looper, such as the end of the validation
        // request, so the next screen has been started before follow looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.follow(validate);
    }

    /** A new user registers from the first-run screen and reaches the home screen; queued requests go out. */
    public static Activity register(BackendServer server, Activity info, String name, String email) {
        // Java evaluates arguments left to right, so code(server) reads the mail that firstRun's
        // confirmation has just sent.
        return start(validate(firstRun(info, name, email), code(server)));
    }

    /** From the registration-complete screen to the home screen; the requests it queued go out. */
    public static Activity start(Activity complete) {
        Phone.click(complete, complete.getString(R.string.ota_start_using));
        Activity main = Phone.follow(complete);
        // Tests that check the server right after start, such as the claimed lock's name in
        // ClaimLocksTest, depend on this step having run.
        Phone.runServices();
        return main;
    }

    /** From home: add a lock with its DIN and this name and tap it: it pairs (and is claimed, when registered). Returns the lock list. */
    public static Activity pair(Activity home, SimLock lock, String name) {
        Phone.click(home, "Add a lock");
        Activity add = Phone.follow(home);
        ((EditText) add.findViewById(R.id.al_din)).setText(lock.din);
        ((EditText) add.findViewById(R.id.al_lock_name)).setText(name);
        // The fields are filled before the tap, since the tap is what pairs. Callers back out of
        // the returned list once more to reach home.
        lock.tap();
        return Phone.back();
    }

    /** Another phone registers this e-mail through the app's api; returns its token. */
    public static String otherPhone(BackendServer server, String email, String uuid) {
        RegisterApi.register(email, uuid);
        // Validation must follow register directly, because code(server) takes the newest mail.
        // Its data is the user that getToken needs, with the same password "pw".
        String user = RegisterApi.validate(email, uuid, code(server), new byte[]{1}, "gcm-" + uuid, "Other", "pw").data;
        return RegisterApi.getToken(user, uuid, "pw").data;
    }

    /** An account (by its token) claims a lock on the server, with this rolling number. */
    public static void claim(String token, String DID, int rollingNumber) {
        // The rolling number is encrypted with the bytes of the server's public key string, which
        // is fetched on every call. The claim's result is not checked, so a refused claim shows
        // only in later assertions.
        byte[] rolling = OTA_Data_Process.GetEn_RollingNO(rollingNumber, UtilityApi.getServerInfo().data.public_key.getBytes());
        LockApi.claim(token, DID, rolling, new byte[16], "Their lock", new byte[4]);
    }

    /** GCM hands a push to the phone: the RECEIVE intent goes to EventPushingReceiver; what it starts runs. */
    public static void push(String message) {
        // The message extra carries the pushed text, which EventInboxTest takes from
        // server.pushes.
        Phone.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Phone.app().getPackageName()).putExtra("message", message));
        Phone.runServices();
    }

    /** The rows pairing leaves for an OTA-capable lock this phone administers. */
    public static void pairedLock(String DID, String name, int rollingNumber) {
        Context app = Phone.app();
        SQLiteDatabase db = API_DBHelper.getInstance(app).getWritableDatabase();
        // User name and fid come from Infos, so the rows belong to the account only after
        // registration has stored them.
        String user = Infos.singleton(app).getUserName(), fid = Infos.singleton(app).getFid();
        byte[] did = String_Byte.HextoByteArray(DID), key = new byte[16], sn = {0};
        // EventInboxTest stores 5 here and then has another account claim with 6.
        API_DBHelper.appendDeviceList(name, "DIN", user, GlobalVar.simNum, did, sn, key, key, "", "", "", "", "", "",
                "1", "", "", "", "", "", "", "", "", "", "1.0", 0, fid, "", "", "0", "", "", "", "", rollingNumber,
                "melrato/odin/000/05/05/03", "1", 0, "", key, "", "1", "1", db, "tbDeviceList");
        API_DBHelper.appendClientList(did, name, sn, user, "Y", "", System.currentTimeMillis(), "", "", "", "", "",
                String_Byte.HextoByteArray(fid), fid, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", db, "tbClientList");
    }

    /** Fires the scheduled alarm with this target (and generation, if given) and runs what it starts. */
    public static void alarm(String target, Object generation) {
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        // Only the first matching alarm fires, so with generation null and two alarms for one
        // target, only one runs.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The target goes through String.valueOf, so a missing extra compares as "null".
            // Generation uses equals, so its type must match the extra's: Integer 2 does not equal
            // Long 2.
            if (target.equals(String.valueOf(intent.getSerializableExtra("ALARM_TARGET")))
                    && (generation == null || generation.equals(intent.getSerializableExtra("GENERATION")))) {
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    // send throws the checked CanceledException for a cancelled PendingIntent; it
                    // is rethrown unchecked so callers need no try.
                    throw new IllegalStateException(e);
                }
                Phone.runServices();
                return;
            }
        }
        throw new IllegalStateException("no alarm " + target);
    }

    /** Switches the phone's network on (as it was at start) or off. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call captures whatever network is active then, whether it switches on or off.
        // It must come while the phone is still connected, or true later restores null.
        if (connected == null)
            connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    private static NetworkInfo connected;

    /** The titles of the notifications showing, sorted. */
    public static List<String> notifications() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            titles.add(Objects.toString(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Sorted so tests can compare with a fixed list whatever order the notifications were
        // posted in.
        Collections.sort(titles);
        return titles;
    }
}

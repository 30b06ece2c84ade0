/*
 * Shared steps for the OTA tests, built so that they chain: each takes the admin's home screen and
 * most return it. alicePairs registers both phones and gives Alice a paired lock; summary and send
 * walk the sending screens; bobAccepts switches to Bob and back. lockDetail, oneTime and briefing
 * reach deeper screens. Phones.use decides whose phone every following call acts on, and each step
 * that returns Alice's home leaves her phone in hand. rows and did turn database rows and the
 * lock's id into strings the tests compare.
 */
package nfc.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.Phones;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;

/** Two registered phones, Alice (admin of an online lock) and Bob, and the steps of sending Bob a key. */
final class ShareFixture {
    private ShareFixture() {}

    static final String BOB = "bob@example.com";

    /** Bob registers on his phone; Alice registers on hers, pairs the lock as "Garage" and taps it once more. Returns her home. */
    static Activity alicePairs(BackendServer server, SimLock lock) {
        // Bob registers first, so his account exists before Alice's e-mail lookup. An unknown
        // address is refused, as OtaSendKeyTest shows.
        Phones.use("bob");
        OtaFixture.register(server, Phone.launch(), "Bob", BOB);
        Phones.use("alice");
        Activity home = OtaFixture.register(server, Phone.launch(), "Alice", "alice@example.com");
        OtaFixture.pair(home, lock, "Garage");   // pairs, and claims the lock on the server
        Phone.click(lock.tap(), "Close");   // the admin's tap brings spare TIDs
        // Two steps back leave the screens the tap opened. runServices then lets anything queued
        // during pairing go out before the caller continues.
        Phone.back().onBackPressed();
        home = Phone.back();
        Phone.runServices();
        return home;
    }

    /** Home, online key, the e-mail, the lock (again: yes, send it again), all time, the message: the summary screen. */
    static Activity summary(Activity home, String email, String message, boolean again) {
        Phone.click(home, "Online key");
        Activity choose = Phone.follow(home);
        ((EditText) choose.findViewById(R.id.email)).setText(email);
        choose.findViewById(R.id.rightMenuBtn).performClick();
        // peekNextStartedActivity leaves the intent in place, so waiting on it does not take it
        // away from Phone.follow.
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);   // the account is looked up off the UI thread
        Activity locks = Phone.follow(choose);
        Phone.click(locks, "Garage");
        // Only a resend sets again. Yes answers the question raised when the lock is chosen for a
        // client who already has a key, as in OtaResendRulesTest.
        if (again)
            Phone.click(locks, "Yes");
        Phone.follow(locks).findViewById(R.id.rightMenuBtn).performClick();   // the access right: all time
        Activity msg = Phone.back();
        ((EditText) msg.findViewById(R.id.message)).setText(message);
        msg.findViewById(R.id.rightMenuBtn).performClick();
        return Phone.follow(msg);
    }

    /** Alice sends Bob a key to the lock; the request goes out. Returns her home. */
    static Activity sendKey(Activity home) {
        return send(summary(home, BOB, "Welcome", false));
    }

    /** On the summary: send, confirm; the request goes out. Returns home. */
    static Activity send(Activity summary) {
        // Send, then Confirm on the same screen, then follow to home. runServices comes last so
        // the requests leave before the other phone polls.
        summary.findViewById(R.id.rightMenuBtn).performClick();
        Phone.click(summary, "Confirm");
        Activity home = Phone.follow(summary);
        Phone.runServices();
        return home;
    }

    /** Opens the event of this title from the inbox. */
    static Activity briefing(Activity home, String title) {
        Phone.click(home, "Events");
        Activity events = Phone.follow(home);
        Phone.click(events, title);
        return Phone.follow(events);
    }

    /** Bob takes up his phone and accepts Alice's key; Alice takes hers up again and polls. Returns her home. */
    static Activity bobAccepts(Activity home) {
        Phones.use("bob");
        home = Phone.launch();
        // Bob's poll fetches the key events before his inbox can list them; Alice's poll below
        // takes his acceptance.
        OtaFixture.alarm("EVENT_POLLING", null);
        Phone.click(briefing(home, "New key received"), "Accept");
        Phone.runServices();
        Phones.use("alice");
        home = Phone.launch();
        OtaFixture.alarm("EVENT_POLLING", null);
        return home;
    }

    /** Home, locks, the lock: its details with the client rows. */
    static Activity lockDetail(Activity home) {
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Garage");
        return Phone.follow(list);
    }

    /** From home the admin sets the client's access right to one time; the change is queued for the client. */
    static void oneTime(Activity home, String client) {
        Activity detail = lockDetail(home);
        Phone.click(detail, client);
        Activity user = Phone.follow(detail);
        user.findViewById(R.id.rl_AccessRight).performClick();
        Activity access = Phone.follow(user);
        Phone.click(access, "All time");
        Phone.click(access, "One time");
        access.findViewById(R.id.rightMenuBtn).performClick();
        Phone.back();
        // Returns as soon as at least one request is pending; sending it is left to the caller's
        // Phone.runServices.
        Phone.until(() -> PendingRequestKeeper.singleton(Phone.app()).getAll().length > 0);
    }

    /** The rows of a query on the phone in hand, columns joined by "|", rows by ";". */
    static String rows(String sql, String... args) {
        // The args bind to the ? marks in order, and the query runs on the database of whichever
        // phone Phones.use last chose.
        Cursor c = API_DBHelper.getInstance(Phone.app()).getWritableDatabase().rawQuery(sql, args);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                out.append(i == 0 ? "" : "|").append(c.getString(i));
            out.append(';');
        }
        c.close();
        return out.toString();
    }

    static String did(SimLock lock) {
        // The lock's did bytes as hex. The tests use this form both for DID_Str and for the tbLog_
        // table name.
        return String_Byte.bytArrayToHex(lock.did);
    }
}

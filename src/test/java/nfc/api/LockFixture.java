/*
 * Helpers the lock tests share over the app's database and screens. db and value read the app's
 * SQLite data through its helper singleton, and addLock and paired reach the add-lock and
 * lock-list screens from a fresh start. close and dialogIcon read a tap's result dialog. value is
 * how most tests assert on stored rows, because it flattens any query into one string.
 */
package nfc.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import com.melrato.keybutler.ota.OtaFixture;
import org.robolectric.shadows.ShadowDialog;
import ralroRio.nfc.AppStartTest;

/** The steps the lock tests share: a new user adds a lock from home, reading the data and the result. */
final class LockFixture {
    private LockFixture() {}

    static SQLiteDatabase db() {
        // Each call asks the app's helper singleton for its writable database, so tests read the
        // same data the app writes.
        return API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
    }

    /** The rows of a query, columns joined by "|", rows too. */
    static String value(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            StringBuilder out = new StringBuilder();
            // Worked example: two rows a,b and c,d give a|b|c|d, because a separator precedes
            // every cell but the first; rows and columns are therefore not told apart, and no rows
            // give an empty string.
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(out.length() == 0 ? "" : "|").append(c.getString(i));
            return out.toString();
        } finally {
            c.close();
        }
    }

    /** The add-lock screen from home, with the DIN and name typed in. */
    static Activity addLock(String user, String din, String name) {
        Activity home = AppStartTest.firstStartAs(user);
        Phone.click(home, "Add a lock");
        Activity add = Phone.follow(home);
        ((EditText) add.findViewById(R.id.al_din)).setText(din);
        ((EditText) add.findViewById(R.id.al_lock_name)).setText(name);
        // The typed DIN and name are read only when a lock is tapped, so the screen is returned
        // for tests to change them between taps, as the pairing test does with the DIN.
        return add;
    }

    /** Alice pairs the lock as "Garage"; returns the lock list that opens. */
    static Activity paired(SimLock lock) {
        return OtaFixture.pair(AppStartTest.firstStartAs("Alice"), lock, "Garage");
    }

    /** The user closes the result of a tap: back to the screen under it. */
    static Activity close(Activity result) {
        Phone.click(result, "Close");
        // After the dialog's Close, Phone.back returns whichever activity is left on top.
        return Phone.back();
    }

    /** The drawable an image of the result dialog shows. */
    static String dialogIcon(int id) {
        ImageView image = ShadowDialog.getLatestDialog().findViewById(id);
        // Maps the ImageView's drawable back to the resource it was created from and returns that
        // resource's entry name, so tests compare names such as message_denied.
        return Phone.app().getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Checks a first run and a later run of the app on a fresh phone. Before any launch, the log
 * service must be started and five alarms scheduled. The first launch opens the registration
 * screen for first use and stores the phone's identity. Saving without a name is refused with a
 * toast, and saving a name leads home. A second launch goes straight home and sets UpdateDB to 45.
 * firstStartAs repeats the first run for other tests.
 */
package ralroRio.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melrato.keybutler.MainActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.activity.RegisterInfoActivity;
import com.melrato.keybutler.ota.storage.Infos;
import nfc.api.API_DBHelper;
import nfc.api.Log_Service;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's start: first run, user name, later starts, home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static SQLiteDatabase db() {
        return API_DBHelper.getInstance(Phone.app()).getWritableDatabase();
    }

    private static String one(String sql) {
        Cursor c = db().rawQuery(sql, null);
        try {
            // Reads only the first column of the first row. It gives null both when no row matches
            // and when that column is null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static Activity start() {
        // NFC is switched on before every launch; with NFC off the start shows the dialog that
        // NfcOffTest checks.
        Phone.nfc(true);
        return Phone.launch();
    }

    /** A first start on which the user saves a name (OTA unticked); returns the home screen. */
    public static Activity firstStartAs(String name) {
        // Ticks OTA off and saves a name, as the test below does, and returns the activity that
        // the save starts.
        Phone.nfc(true);
        Activity screen = Phone.launch();
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((CheckBox) screen.findViewById(R.id.enable_ota)).setChecked(false);
        screen.findViewById(R.id.rightMenuBtn).performClick();
        return Phone.follow(screen);
    }

    @Test
    public void firstStartAsksForANameThenLaterStartsGoHome() {
        // Checked before any activity starts, so this service and the five alarms come from the
        // application's own start alone.
        assertEquals(Log_Service.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(5, shadowOf(alarms).getScheduledAlarms().size());

        Activity screen = start();
        assertTrue(screen instanceof RegisterInfoActivity);
        assertEquals(RegisterInfoActivity.Purpose.FIRST_TIME_USE, screen.getIntent().getSerializableExtra("PURPOSE"));
        // hex(FID) returns text for a stored identity, so the value is not null once tbSecurity
        // has a row with an FID.
        assertNotNull("the phone's identity is stored", one("SELECT hex(FID) FROM tbSecurity"));

        ((CheckBox) screen.findViewById(R.id.enable_ota)).setChecked(false);
        screen.findViewById(R.id.rightMenuBtn).performClick();
        // A save with no name only shows this toast, built from the same two strings, and stores
        // no user name.
        assertEquals(String.format(screen.getString(R.string.please_input_xxx), screen.getString(R.string.name)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(Infos.singleton(screen).hasUserName());

        ((EditText) screen.findViewById(R.id.name)).setText("Alice");
        screen.findViewById(R.id.rightMenuBtn).performClick();
        assertTrue(Phone.follow(screen) instanceof MainActivity);
        assertEquals("Alice", Infos.singleton(screen).getUserName());
        // UpdateDB must not yet be 45 after the first run; otherwise the check after the second
        // start would prove nothing.
        assertFalse("45".equals(one("SELECT UpdateDB FROM tbParam")));

        // a later start goes straight home and runs the migration step once
        assertTrue(start() instanceof MainActivity);
        assertEquals("45", one("SELECT UpdateDB FROM tbParam"));
    }
}

/*
 * After one pairing and one admin tap, checks the rules the taps rest on. These are how spare TIDs
 * are stored, how the status byte of a lock reply maps to a battery level, and how a lock missing
 * from the first ten named in the request is still reached. The last rule is that a phone key the
 * lock did not issue opens nothing. The later steps change tbDeviceList directly, so each builds
 * on the stored state the earlier ones leave.
 */
package nfc.api;

import static nfc.api.LockFixture.db;
import static nfc.api.LockFixture.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import general.ssl.nfc.AESencrypt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the taps rest on: TID storage, the status byte, the DID-mismatch path, the lock's MAC check. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    @Test
    public void tidsStatusByteMismatchAndMac() throws Exception {
        SimLock lock = new SimLock("12345678");
        LockFixture.paired(lock);
        lock.tap();

        // spare TIDs: one row each, confirmed, no phone yet, the key under the admin key
        Cursor c = db().rawQuery("select SN_Str, Admin_Client, FID_Str, RollingNO, SDID_TID_Key from tbPRC_TID", null);
        assertEquals(5, c.getCount());
        for (int sn : lock.spareTids.keySet()) {
            c.moveToNext();
            // Rows are read in cursor order alongside the lock's TID numbers, so both must come in
            // the same order. Worked example: TID 10 formats as 0a|0||1, that is admin flag 0, an
            // empty FID and rolling number 1.
            assertEquals(String.format("%02x|0||1", sn), c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3));
            assertArrayEquals(lock.spareTids.get(sn).key, AESencrypt.AES_Decrypt(lock.phones.get(0).key, c.getBlob(4)));
        }
        c.close();

        // status byte: low bits status, top two bits battery (00 full .. C0 empty)
        for (int level = 1; level <= 4; level++) {
            byte[] reply = new byte[GlobalVar.MimeType.length() + 10];
            // Worked example: level 1 gives 3<<6 | 0x05 = 0xC5 and level 4 gives 0x05; the byte
            // sits three bytes past the MIME type prefix of the reply.
            reply[GlobalVar.MimeType.length() + 3] = (byte) ((4 - level) << 6 | 0x05);
            // Parsing a reply for the lock's DID is enough to update its LowBattery column; no tap
            // is needed.
            Sync_Response.Sync_Response1(reply, lock.did, "", false, 0);
            assertEquals(String.valueOf(level), value("select LowBattery from tbDeviceList"));
        }

        // ten more locks stored before this one: the request names the first ten (02 07), the lock
        // is not among them and says so (0x01), the app asks for this one alone (02 06)
        db().execSQL("update tbDeviceList set SN=100");
        // Moving the real lock to SN 100 and inserting ten rows numbered 1 to 10 puts it after the
        // first ten in SN order.
        for (int i = 1; i <= 10; i++)
            db().execSQL("insert into tbDeviceList (SN, DID, DID_Str, DID_FID_SN, SN_Str) values (?, ?, ?, x'00', '00')",
                    new Object[] {i, new byte[16], "0"});
        String screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("The lock is open."));
        assertEquals("5", value("select count(*) from tbPRC_TID"));   // the app holds spare TIDs: none fetched again
        assertEquals(5, lock.spareTids.size());

        // a key the lock did not give: the lock refuses to open
        db().execSQL("update tbDeviceList set SDID_FID_Key=randomblob(16) where SN=100");
        int events = lock.log.size();
        screen = Phone.screen(lock.tap());
        assertTrue(screen, screen.contains("No permission"));
        // An unchanged log size shows that the refused tap left no event at the lock.
        assertEquals(events, lock.log.size());
    }
}

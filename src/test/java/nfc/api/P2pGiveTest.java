package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.host.BluetoothPeer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import general.ssl.nfc.AESencrypt;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job (phone to phone, admin side): no spare TID says so; after a tap the admin gives Bob's phone a key over Beam and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class P2pGiveTest {
    @Test
    public void adminGivesAKeyOfASpareTid() throws Exception {
        SimLock lock = new SimLock("12345678");
        BluetoothPeer bob = BluetoothPeer.phone("Bob");
        Activity home = KeyFixture.home(lock);
        KeyFixture.open(home, "Phone to phone");
        String screen = Phone.screen(Phone.back());
        assertTrue(screen, screen.contains("No key left to give"));
        ShadowDialog.getLatestDialog().dismiss();
        Phone.back().onBackPressed();
        LockFixture.close(lock.tap());   // the admin's tap brings spare TIDs

        Activity p2p = KeyFixture.open(Phone.back(), "Phone to phone");
        KeyFixture.oneTime(p2p);
        screen = Phone.screen(bob.receive());
        assertTrue(screen, screen.contains("== dialog\nTextView: Garage\nTextView: \nA new key has been added for this lock.\n"));
        assertEquals("Bob|M", LockFixture.value("select UserName, IsCard from tbClientList where SN_Str<>'00'"));
        assertEquals("4", LockFixture.value("select count(*) from tbPRC_TID"));
        assertEquals(2048, ((RSAPublicKey) API_PRCProcess.AdminPubKey).getModulus().bitLength());   // the session key's RSA key

        // Bob's package: the lock, a spare TID under a random key, the access right, the credential the lock takes
        byte[] p = bob.keyPackage;
        assertArrayEquals(lock.did, Arrays.copyOf(p, 16));
        byte[] tid = lock.spareTids.get((int) p[48]).key;
        assertArrayEquals(tid, AESencrypt.AES_Decrypt(Arrays.copyOfRange(p, 32, 48), Arrays.copyOfRange(p, 16, 32)));
        int n = p[50] + p[51 + p[50]];   // the lengths of the lock's name and DIN
        assertArrayEquals(KeyFixture.ONE_TIME, Arrays.copyOfRange(p, 105 + n, 121 + n));
        byte[] credential = AESencrypt.AES_Decrypt(lock.phones.get(0).key, Arrays.copyOfRange(p, 157 + n, 205 + n));
        assertArrayEquals(KeyFixture.ONE_TIME, Arrays.copyOfRange(credential, 4, 20));
        assertArrayEquals(tid, Arrays.copyOfRange(credential, 20, 36));
    }
}

/*
 * Gives a key to a simulated phone once, then tries again and expects the admin side to refuse a
 * phone that already holds a key, send nothing and keep the spare TID. It then drives the admin's
 * session-key steps directly. A generated client public key is set, the admin sends a session, and
 * the check must accept an RSA-encrypted copy of the key it sent while refusing other bytes.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BluetoothPeer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import general.ssl.nfc.RSA_Encrypt;
import java.security.KeyPairGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The admin side's checks of the other phone (stat3): a phone that holds a key already gets none (PRC_Duplicate); a session key not the one sent is refused. */
@RunWith(RobolectricTestRunner.class)
public class P2pRulesTest {
    @Test
    public void duplicatePhoneAndWrongSessionKey() throws Exception {
        SimLock lock = new SimLock("12345678");
        BluetoothPeer bob = BluetoothPeer.phone("Bob");
        KeyFixture.home(lock);
        LockFixture.close(lock.tap());
        KeyFixture.open(Phone.back(), "Phone to phone");
        assertTrue(Phone.screen(bob.receive()).contains("A new key has been added for this lock."));
        Activity list = Phone.back();
        // Back from the lock list to home, so that the phone-to-phone tile can be opened again.
        list.onBackPressed();
        KeyFixture.open(Phone.back(), "Phone to phone");
        String screen = Phone.screen(bob.receive());
        assertTrue(screen, screen.contains("TextView: Key already there\nTextView: \nThis phone already has a key for this lock.\n"));
        assertEquals("message_denied", LockFixture.dialogIcon(R.id.dialog_granted_icon));
        // The peer holds no key package after the refusal.
        assertNull(bob.keyPackage);
        assertEquals("Bob", LockFixture.value("select UserName from tbClientList where SN_Str<>'00'"));
        assertEquals("4", LockFixture.value("select count(*) from tbPRC_TID"));   // the TID stays for another phone

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(512);
        // P2P_AdminSendSession takes no arguments, so it works from this static client key and
        // fills the static session and admin public key read below.
        API_PRCProcess.ClientPubKey = rsa.generateKeyPair().getPublic();
        API_PRCProcess.P2P_AdminSendSession();
        // The sent key is cloned from the shared static field, so the expected value is fixed
        // before the checks run.
        byte[] sent = API_PRCProcess.AdminSessionKey.clone(), other = new byte[16];
        // The second argument is the same in both calls while the results differ, so only the
        // encrypted first argument decides valid or invalid.
        assertEquals("valid", API_PRCProcess.P2P_Admin_CheckSessionKey(RSA_Encrypt.encrypt(sent, API_PRCProcess.AdminPubKey), other));
        assertEquals("invalid", API_PRCProcess.P2P_Admin_CheckSessionKey(RSA_Encrypt.encrypt(other, API_PRCProcess.AdminPubKey), other));
    }
}

/*
 * Walks from home through the lock list to one lock's detail screen, which belongs to a registered
 * account and a claimed online lock with two clients. It checks the details shown, a rename to
 * another lock's name, the deletion of both clients, the parameters page and the maker link. The
 * pairing time is fixed, so both the shown join time and the name of the per-lock log file can be
 * computed in the test. The rename is checked in tbDeviceList and in the renamed log file. The
 * deletion is checked in tbClientList, in tbDeviceList and in the queue of pending server
 * requests.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import ralroRio.nfc.AppStartTest;

/** Job: one lock's details: rename, delete clients, parameters, maker page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LockDetailTest {
    @Test
    public void showsTheLockRenamesItAndDeletesSelectedClients() throws Exception {
        AppStartTest.firstStartAs("Alice");
        Infos.singleton(Phone.app()).setRegistered();
        byte[] front = Seed.did(0x0400, 1);
        // A fixed pairing time makes the joined text and the log file name predictable.
        long paired = 1700000000000L;
        Seed.adminLock("Front", front, Seed.MIME_OTA, paired);
        Seed.claim(front);
        Seed.client(front, 1, "Bob", "M", "");
        Seed.client(front, 2, "Carol", "O", "carol@mail.example");
        Seed.adminLock("Back", Seed.did(0x0400, 2), Seed.MIME, paired);
        String joined = MyApp.mSDF.format(paired);
        File logs = new File(Environment.getExternalStorageDirectory(), "KeyButler/Logs");
        // The file name is the lock name, an underscore and the formatted pairing time with its
        // spaces and colons turned into underscores.
        File log = new File(logs, "Front_" + joined.replace(' ', '_').replace(':', '_') + ".txt"); // as the log export names it
        logs.mkdirs();
        // An empty log file already exists, so the rename has to move it to the new name.
        log.createNewFile();

        Activity home = Phone.launch();
        Phone.click(home, "Locks");
        Activity list = Phone.follow(home);
        Phone.click(list, "Front");
        Activity lock = Phone.follow(list);
        // The detail screen lists the model and version lines, the pairing time and both clients,
        // in this order.
        Seed.shows(lock, "PL7000\n", "V1.02\n", joined + "\n", "Bob\n", "Carol\n");

        Phone.longClick(lock, "Bob"); // delete mode, left with back: the button saves again
        lock.onBackPressed();
        // another lock's name: saved, and warned about; the log file follows the name and logs it
        ((EditText) lock.findViewById(R.id.lock_name)).setText("Back");
        lock.findViewById(R.id.rightMenuBtn).performClick();
        Seed.shows(lock, "== dialog\nTextView: Duplicate name");
        // The row is found by the lock's own id, so DeviceNM reads "Back" even though another lock
        // already has that name, and LockNM_Sync reads 1.
        assertEquals("Back|1", Seed.value("select DeviceNM || '|' || LockNM_Sync from tbDeviceList where DID_Str=?", front));
        // The old file name with "Front" replaced by "Back" must exist, and its last line must
        // record the rename.
        String renamed = new String(Files.readAllBytes(new File(logs, log.getName().replace("Front", "Back")).toPath()));
        assertTrue(renamed, renamed.endsWith(", Set Lock name Back\n"));
        // Cancels the duplicate-name dialog so the following clicks reach the detail screen.
        ShadowDialog.getLatestDialog().cancel();

        Phone.longClick(lock, "Bob"); // delete mode
        Phone.click(lock, "Bob");
        Phone.click(lock, "Carol");
        lock.findViewById(R.id.rightMenuBtn).performClick();
        Seed.shows(lock, "after you touch the lock");
        // Both clients are flagged with DeleteCheck 1. The client of type M keeps ClientStatus 1,
        // while the client of type O moves to E.
        assertEquals("1|1", Seed.value("select DeleteCheck || '|' || ClientStatus from tbClientList where UserName='Bob'"));
        assertEquals("1|E", Seed.value("select DeleteCheck || '|' || ClientStatus from tbClientList where UserName='Carol'"));
        // NeedDel_Sync on the lock row reads 1 after the delete.
        assertEquals("1", Seed.value("select NeedDel_Sync from tbDeviceList where DID_Str=?", front));
        Request[] queued = PendingRequestKeeper.singleton(Phone.app()).getAll(); // Carol has an online key
        // Only one request is queued, because only one of the two clients is of the online type.
        assertEquals(1, queued.length);
        assertEquals("DELETE_CLIENT", queued[0].operation.name());
        Phone.click(lock, "Close");

        Phone.click(lock, "Lock parameters");
        // The parameters entry opens ParamActivity_1, and the maker link is then clicked on the
        // detail screen itself.
        assertTrue(Phone.follow(lock) instanceof ParamActivity_1);
        Phone.click(lock, "http://www.customer-two.example/");
        // The link must leave the app as an ACTION_VIEW intent that carries the same address.
        Intent web = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.customer-two.example/", web.getDataString());
    }
}

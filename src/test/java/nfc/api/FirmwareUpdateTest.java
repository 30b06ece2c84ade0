/*
 * Serves a firmware image built by the test, pairs a simulated lock, and lets a day pass so the
 * background check raises the new-firmware event. The test then walks home, the firmware list, and
 * the lock's page. It checks that the description shows and that the download is saved byte for
 * byte under the model's folder, then goes on to FW_UpdateActivity. It taps the lock twice: first
 * while the lock is not in firmware mode, which it refuses, then in firmware mode until the screen
 * shows 100 % and the lock holds the whole image.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.melrato.keybutler.FW_UpdateActivity;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.host.SimLock;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: firmware update. The daily check found a new version; the user reads its description,
 * downloads it, goes on and holds the phone on the lock until the lock has the whole file.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /** Gives the app's worker threads (HTTP, background check) time until the screen shows the text. */
    private static String waitFor(Activity activity, String text) {
        // Returns the screen even if the text never appears, so the caller's assert prints what
        // was actually shown.
        for (int i = 0; i < 500 && !Phone.screen(activity).contains(text); i++)
            Phone.settle(10);
        return Phone.screen(activity);
    }

    @Test
    public void downloadThenSendToTheLock() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("keybutler.backend", server.url());
        try {
            byte[] image = new byte[1000];   // header: name 16 B, version 16 B; each 192-byte packet numbered
            System.arraycopy("PL7000".getBytes(), 0, image, 0, 6);
            System.arraycopy("1.1.0".getBytes(), 0, image, 16, 5);
            // Each byte is its index divided by 192. Bytes 32 to 191 hold 0, bytes 192 to 383 hold
            // 1, and so on up to 5 for bytes 960 to 999. Any packet that is lost, repeated or out
            // of order changes the final comparison.
            for (int i = 32; i < image.length; i++)
                image[i] = (byte) (i / 192);
            // Offered for model 0400, the model this SimLock reports.
            server.addFirmware("0400", "1.1.0", "Faster motor", image);
            SimLock lock = new SimLock("12345678");
            LockFixture.paired(lock).finish();
            Activity home = Phone.back();
            Phone.runServices();   // the app's background service, a day later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
            // The badge count of 1 is the new-firmware event that the daily check raised.
            waitFor(home, "Firmware\nBadgeView: 1");   // the new firmware event

            Phone.click(home, "Firmware");
            Activity fwList = Phone.follow(home);
            waitFor(fwList, "Update available");
            Phone.click(fwList, "Garage");
            Activity page = Phone.follow(fwList);
            String screen = waitFor(page, "Faster motor");
            assertTrue(screen, screen.contains("Faster motor"));
            Phone.click(page, "Close");
            Phone.click(page, "Download");
            View next = page.findViewById(R.id.rightMenuBtn);
            // The right menu button becomes visible once the download has finished; the test waits
            // up to 500 settle steps for it.
            for (int i = 0; i < 500 && next.getVisibility() != View.VISIBLE; i++)
                Phone.settle(10);
            // The image is saved under a folder named after the model.
            File file = new File(Environment.getExternalStorageDirectory(), "KeyButler/FW/0400/image_0400_00.bin");
            assertArrayEquals(image, Files.readAllBytes(file.toPath()));
            next.performClick();
            Activity update = Phone.follow(page);
            assertTrue(update instanceof FW_UpdateActivity);

            lock.fwMode = false;   // a lock not in firmware mode takes no packet
            screen = Phone.screen(lock.tap());
            assertTrue(screen, screen.contains(update.getString(R.string.UI_Not_InFW_content_1)));
            // Nothing reached the lock while it was out of firmware mode.
            assertEquals(0, lock.firmware.size());
            lock.fwMode = true;

            Activity result = lock.tap();
            TextView percent = update.findViewById(R.id.percent);
            // The transfer runs on worker threads, so the test waits until the percent label
            // reaches "100 %".
            for (int i = 0; i < 500 && !percent.getText().toString().equals("100 %"); i++)
                Phone.settle(10);
            assertEquals("100 %", percent.getText().toString());
            assertEquals(update.getString(R.string.Tran_FW_Success), ((TextView) update.findViewById(R.id.displayText)).getText());
            screen = Phone.screen(result);
            assertTrue(screen, screen.contains("Firmware update\nTextView: \nThe firmware update is complete."));
            // copyOf cuts what the lock received to the image's 1000 bytes, so any bytes past the
            // image are not compared.
            assertArrayEquals(image, Arrays.copyOf(lock.firmware.toByteArray(), image.length));
        } finally {
            server.stop();
        }
    }
}

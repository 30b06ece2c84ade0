/*
 * Calls the two version helpers of file_stream directly. The numbers in the versions are what
 * matter, not their text.
 */
package nfc.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import nfc.api.general_fun.file_stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Version rules of the firmware jobs: the server's version against the lock's (CompareVersion,
 * major.minor.patch by number), and a downloaded file's header version against a version
 * (CheckVersion: strictly newer, or at least as new in the second phase; no file, no).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionRulesTest {

    @Test
    public void versionsCompareByNumberNotByText() throws Exception {
        assertTrue(file_stream.CompareVersion("1.1.0", "1.0.5"));
        assertFalse(file_stream.CompareVersion("1.0.5", "1.0.5"));
        // As text, "1.10.0" sorts before "1.9.0", but 10 is greater than 9, so it counts as newer.
        assertTrue(file_stream.CompareVersion("1.10.0", "1.9.0"));
        assertFalse(file_stream.CompareVersion("1.9.0", "1.10.0"));

        // The file does not exist yet, so even an equal version gives false.
        assertFalse(file_stream.CheckVersion("/KeyButler/FW/0400", "image_0400_00.bin", "1.2.3", true));
        byte[] image = new byte[64];
        // The version goes at byte 16, where the firmware header keeps it.
        System.arraycopy("1.2.3".getBytes(), 0, image, 16, 5);
        File file = new File(Environment.getExternalStorageDirectory(), "KeyButler/FW/0400/image_0400_00.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image);
        // The file holds 1.2.3. With true, an equal version is enough. With false, 1.2.3 against
        // 1.2.3 fails, while 1.2.3 against 1.1.9 passes because the file is strictly newer.
        assertTrue(file_stream.CheckVersion("/KeyButler/FW/0400", "image_0400_00.bin", "1.2.3", true));
        assertFalse(file_stream.CheckVersion("/KeyButler/FW/0400", "image_0400_00.bin", "1.2.3", false));
        assertTrue(file_stream.CheckVersion("/KeyButler/FW/0400", "image_0400_00.bin", "1.1.9", false));
        // an older file is not the newer version the server offers, whatever the digit counts
        assertFalse(file_stream.CheckVersion("/KeyButler/FW/0400", "image_0400_00.bin", "1.10.0", true));
    }
}

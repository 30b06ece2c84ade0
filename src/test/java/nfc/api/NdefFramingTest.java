/*
 * Builds NDEF records and write APDUs through the Java helpers and compares each with the native
 * library's output. It then checks native AES encryption and decryption against the Java AES
 * helpers. The first test switches the shared Protocol_07 flag on, and resetProtocol turns it off
 * again after each test so that later tests see it off.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import general.ssl.nfc.AESencrypt;
import java.util.Arrays;
import nfc.ndk.fun.NDKactivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lock's framing and crypto: the Java helpers and the native library must give the same bytes. */
@RunWith(RobolectricTestRunner.class)
public class NdefFramingTest {
    /**
     * A 25-byte MIME type; the record header below asserts that type length.
     */
    private static final String MIME = "melrato/odin/000/05/05/xC";

    @After
    public void resetProtocol() {
        GlobalVar.Protocol_07 = false;
    }

    @Test
    public void recordAndApdusFollowTheNdefLayout() {
        GlobalVar.Protocol_07 = true;
        GlobalVar.Protocol_Version = new byte[] {(byte) 0x80, 5};
        byte[] record = IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(MIME, 4), new byte[] {2, 1, 1, 9});
        // short record header: MB|ME|SR|media type, type length, payload length (+2 for the version bytes)
        assertArrayEquals(new byte[] {(byte) 0xD2, 25, 6}, Arrays.copyOf(record, 3));
        // The record holds 3 header bytes, 25 type bytes and 4 payload bytes, 32 in all. The two
        // version bytes counted in the header travel at the end of the write APDU instead.
        assertEquals(3 + 25 + 4, record.length);

        byte[] write = IdoDep_Access.Wrap_NDEF(record);
        // Worked example for the 32-byte record: the write APDU starts 00 D6 00 00, then the
        // length 36 (the record plus four), then two zero bytes, with the record itself from
        // offset 7.
        assertArrayEquals(new byte[] {0, (byte) 0xD6, 0, 0, (byte) (record.length + 4), 0, 0}, Arrays.copyOf(write, 7));
        assertArrayEquals(record, Arrays.copyOfRange(write, 7, 7 + record.length));
        assertArrayEquals(new byte[] {(byte) 0x80, 5}, Arrays.copyOfRange(write, write.length - 2, write.length));
        // The second write is a fixed 7-byte APDU whose last byte is the record length plus two,
        // 34 here.
        assertArrayEquals(new byte[] {0, (byte) 0xD6, 0, 0, 2, 0, (byte) (record.length + 2)}, IdoDep_Access.Wrap_NDEF_2nd(record));

        // The native calls must give the same bytes for the same input, so either path can build
        // what the lock reads.
        assertArrayEquals(write, NDKactivity.byteWrapNDEF(record));
        assertArrayEquals(IdoDep_Access.Wrap_NDEF_2nd(record), NDKactivity.byteWrapNDEF2nd(record));
        // NoDataCombine takes the payload and the raw MIME bytes and must match NDEF_data over a
        // MIME precode of length 2, the payload's length.
        assertArrayEquals(IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(MIME, 2), new byte[] {2, 5}),
                NDKactivity.NoDataCombine(new byte[] {2, 5}, MIME.getBytes()));
    }

    @Test
    public void nativeAesAgreesWithJavaAndNeverThrows() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] data = "access code 16 b plus more".getBytes();
        byte[] enc = AESencrypt.AES_encrypt(data, key);
        // The 26-byte input pads to two 16-byte blocks, so 32 bytes come back.
        assertEquals(32, enc.length);
        assertArrayEquals(enc, NDKactivity.CallAesEncrypt(data, key));
        byte[] block = Arrays.copyOf(enc, 16);
        assertArrayEquals(AESencrypt.AES_Decrypt(key, block), NDKactivity.CallAesDecrypt(key, block));
        // Decrypting the first block alone gives back the first 16 input bytes, in the native
        // library as in Java.
        assertArrayEquals(Arrays.copyOf(data, 16), NDKactivity.CallAesDecrypt(key, block));
        // an empty key (a debug decode in the code) must not throw
        NDKactivity.CallAesDecrypt(new byte[0], block);
    }
}

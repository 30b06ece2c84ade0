/*
 * Builds ISO 7816 APDUs that write and read an NDEF file, sends them over IsoDep and logs each
 * exchange to Info/NFC.txt. Callers send Wrap_NDEF and then Wrap_NDEF_2nd with the same record,
 * then Read_NDEF_Len, then Read_NDEF_Data with a length byte from that reply. NDEF_data doubles as
 * the general byte concatenation used across the app.
 */
package nfc.api;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * ISO-DEP transport to the lock's NDEF file (Type 4 tag). A message is written with two UPDATE
 * BINARY commands, the message at offset 2 with NLEN 0, then NLEN at offset 0; the reply is read
 * with two READ BINARY commands, NLEN, then the message at offset 2. The natives byteWrapNDEF /
 * byteWrapNDEF2nd / NDKPairingStart give the same bytes.
 */
public class IdoDep_Access {

	// a || b
	public static byte[] NDEF_data(byte[] a, byte[] b) {
		// Neither argument may be null; the result is a new array whose length is the sum of both.
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// the NDEF message: the record, followed by the protocol version from protocol 07 on
	private static byte[] Message(byte[] record) {
		// Both the body write and the NLEN write go through Message, so they agree on whether the
		// version bytes are included.
		if (GlobalVar.Protocol_07)
			return NDEF_data(record, GlobalVar.Protocol_Version);
		return record;
	}

	// 00 D6 00 00 Lc | 00 00 | message
	public static byte[] Wrap_NDEF(byte[] record) {
		byte[] message = Message(record);
		// Lc is one byte and counts the two NLEN bytes plus the message: a 10-byte message gives
		// Lc 0x0C.
		byte[] head = new byte[] { 0x00, (byte) 0xD6, 0x00, 0x00, (byte) (message.length + 2), 0x00, 0x00 };
		return NDEF_data(head, message);
	}

	// 00 D6 00 00 02 | NLEN
	public static byte[] Wrap_NDEF_2nd(byte[] record) {
		int len = Message(record).length;
		// NLEN is big-endian: a 300-byte message gives 01 2C.
		return new byte[] { 0x00, (byte) 0xD6, 0x00, 0x00, 0x02, (byte) (len >> 8), (byte) len };
	}

	// 00 B0 00 00 02: reply NLEN_hi NLEN_lo 90 00
	public static byte[] Read_NDEF_Len() {
		return new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x02 };
	}

	// 00 B0 00 02 len: reply message 90 00
	public static byte[] Read_NDEF_Data(byte[] len1) {
		return new byte[] { 0x00, (byte) 0xB0, 0x00, 0x02, len1[0] };
	}

	// sends apdu and returns the raw reply with its status word
	public static byte[] TransceiveTag(IsoDep card, byte[] apdu, String tagName, String mode) throws IOException {
		// Only calls in "write" mode connect; all other calls assume the connection is already
		// open.
		if ("write".equals(mode) && !card.isConnected())
			try {
				card.connect();
			} catch (IOException e) {
				// the tag is connected through another IsoDep of it (DownLoadFile writes through
				// GlobalVar.myCard while its own IsoDep holds the connection): that connection carries it
			}
		byte[] reply = card.transceive(apdu);
		file_stream.writeText_continue("Info", "NFC.txt", tagName + " > " + String_Byte.bytArrayToHex_Split(apdu)
				+ "\n" + tagName + " < " + String_Byte.bytArrayToHex_Split(reply) + "\n", true);
		return reply;
	}
}

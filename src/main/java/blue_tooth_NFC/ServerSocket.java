/*
 * Runs the admin half of the exchange. ServerSetting opens an RFCOMM listener on
 * GlobalVar.uuid_str and starts Serve on a new thread. Serve waits for a single connection, closes
 * the listener, runs the message sequence and sends the final handler message. The package-level
 * helpers Write, Read, RsaLen, Name, Send and Close are also used by ClientSocket, so both sides
 * frame messages alike: a 2-byte length, then a payload that starts with a 5-character head. Keys
 * pass between steps through API_PRCProcess static fields, and the outcome is left in
 * GlobalVar.ErrorStatus and OK_icon.
 */
package blue_tooth_NFC;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrato.keybutler.MyApp;

import general.ssl.nfc.RSA_Encrypt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.UUID;

import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

/**
 * Admin side of the phone-to-phone key hand-over. After the NFC push of MAC+UUID the admin phone
 * listens (RFCOMM, that UUID) for the other phone and runs the exchange built by API_PRCProcess:
 * "start" in, "stat2" out, "stat3" in, "stat4" (GlobalVar.PreparePRC_TID) out, "stat5" in.
 * Every message goes with a 2-byte big-endian length in front.
 * Messages to the handler (P2P_Activity): 3 while exchanging (ErrorStatus "Sync_Data"), 2 at the
 * end with the result in ErrorStatus (and OK_icon) ("AddNewClient", "PRC_Duplicate", "Admin_Removed",
 * "Register_Fail" or "ComError").
 */
public class ServerSocket {

	static final String NAME = "KeyButler";
	/**
	 * The accept timeout, in milliseconds, so 30 seconds.
	 */
	static final int ACCEPT_TIME = 30000;

	/**
	 * Only constructs an API_PRCProcess for the context; the object itself is not kept.
	 */
	public ServerSocket(Context mContext) {
		new API_PRCProcess(mContext);
	}

	// starts listening on the UUID just pushed; the exchange runs in its own thread
	public static void ServerSetting(final Handler mMsg) throws Exception {
		// If the listener cannot be opened, the exception reaches the caller before any thread
		// starts.
		final BluetoothServerSocket server = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord(NAME, UUID.fromString(GlobalVar.uuid_str));
		new Thread(new Runnable() {
			public void run() {
				Serve(server, mMsg);
			}
		}).start();
	}

	private static void Serve(BluetoothServerSocket server, Handler mMsg) {
		BluetoothSocket socket = null;
		try {
			// accept throws IOException when the timeout passes, and socket then stays null.
			socket = server.accept(ACCEPT_TIME);
		} catch (IOException e) {
			// nobody came: a new push may set up again
			MyApp.InP2P = false;
		}
		// The listener is closed right after the first connection or the timeout, so only one
		// phone is served per setup.
		Close(server);
		// On a timeout no handler message is sent; only MyApp.InP2P is reset.
		if (socket == null)
			return;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			GlobalVar.ErrorStatus = "Sync_Data";
			Send(mMsg, 3, null);

			byte[] start = Read(in, "start");
			// The client's public key is everything in "start" after the 5-byte head.
			API_PRCProcess.ClientPubKey = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(start, 5, start.length));
			Write(out, API_PRCProcess.P2P_AdminSendSession());

			// stat3: RSA(session key), FID 16, user name 16, 2 extra bytes
			byte[] stat3 = Read(in, "stat3");
			// The wrapped session key is one block under the admin key. With a 64-byte block, FID
			// is bytes 69..84 and the name is bytes 85..100.
			int n = RsaLen(API_PRCProcess.AdminPubKey);
			byte[] EnSessionKey = Arrays.copyOfRange(stat3, 5, 5 + n);
			byte[] FID = Arrays.copyOfRange(stat3, 5 + n, 21 + n);
			byte[] UserNM = Name(Arrays.copyOfRange(stat3, 21 + n, 37 + n));
			// "valid" continues the exchange. "PRC_Duplicate" is passed on as is, and any other
			// answer becomes ComError.
			String check = API_PRCProcess.P2P_Admin_CheckSessionKey(EnSessionKey, FID);
			if (check.equals("valid")) {
				Write(out, API_PRCProcess.P2P_AdminSendLast_PRC_TID());
				// stat5: the 13-byte result of the other phone, "DID..." when it stored the key
				byte[] stat5 = Read(in, "stat5");
				// trim also removes the zero bytes that pad the 13-byte reply.
				String result = new String(stat5, 5, stat5.length - 5).trim();
				if (result.startsWith("DID")) {
					// The record is saved only after the other phone confirms that it stored the
					// key, using byte 48 of the prepared stat4 data.
					API_PRCProcess.SavePRC_DB(new byte[] { GlobalVar.PreparePRC_TID[48] }, UserNM, FID);
					GlobalVar.ErrorStatus = "AddNewClient";
				} else
					GlobalVar.ErrorStatus = result;
			} else
				GlobalVar.ErrorStatus = check.equals("PRC_Duplicate") ? check : "ComError";
		} catch (Exception e) {
			GlobalVar.ErrorStatus = "ComError";
			file_stream.writeText_continue("Info", "P2P.txt", "Server: " + e.toString() + "\n", true);
		}
		// The icon is "true" only for AddNewClient, empty for ComError, and "false" for every
		// other result.
		GlobalVar.OK_icon = GlobalVar.ErrorStatus.equals("AddNewClient") ? "true" : GlobalVar.ErrorStatus.equals("ComError") ? "" : "false";
		Close(socket);
		// obj is whatever GlobalVar.DID_Get_Str holds; this method never sets it.
		Send(mMsg, 2, GlobalVar.DID_Get_Str);
	}

	/* shared with ClientSocket */

	static void Write(DataOutputStream out, byte[] data) throws IOException {
		// The payload must be at most 65535 bytes, since only the low 16 bits of the length are
		// written.
		out.writeShort(data.length);
		out.write(data);
		out.flush();
	}

	// next message; it must start with head ("start", "stat2".."stat5")
	static byte[] Read(DataInputStream in, String head) throws IOException {
		// The length is read unsigned (0..65535). readFully blocks until all bytes arrive, or
		// throws EOFException if the stream ends.
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		// A payload that is too short or has the wrong head throws. The callers' catch blocks then
		// report ComError.
		if (data.length < 5 || !new String(data, 0, 5).equals(head))
			throw new IOException("expected " + head);
		return data;
	}

	// length of one RSA block under this key (64 for RSA-512)
	static int RsaLen(PublicKey key) {
		// The bit length is rounded up to whole bytes: 512 bits gives 64, and 1024 gives 128.
		return (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
	}

	// a zero-padded name field without its padding
	static byte[] Name(byte[] field) {
		// Copies up to the first zero byte. For example, {'A','n','n',0,0} gives "Ann", and a
		// field with no zero is kept whole.
		int i = 0;
		while (i < field.length && field[i] != 0)
			i++;
		return Arrays.copyOf(field, i);
	}

	/**
	 * The handler runs the message on its own looper, so the worker thread never touches the UI.
	 */
	static void Send(Handler mMsg, int what, String obj) {
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		mMsg.sendMessage(m);
	}

	static void Close(java.io.Closeable c) {
		// A null is ignored and close errors are swallowed, so cleanup never throws.
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}
}

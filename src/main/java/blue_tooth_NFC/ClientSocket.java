/*
 * Runs the receiving half of the Bluetooth RFCOMM exchange on a background thread. InitialSetting
 * starts Connect, which opens the socket from the pushed MAC and UUID and sends the opening
 * "start" message. It then reads the admin's key and the session key wrapped under our RSA key,
 * answers with that session key and the protocol version, decrypts the key record with AES and
 * replies with the store result. Framing, reading, closing and handler messages come from
 * ServerSocket's package-level helpers. The final handler message is always sent, whether the
 * exchange succeeded or threw.
 */
package blue_tooth_NFC;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import general.ssl.nfc.RSA_Encrypt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.UUID;

import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Receiving side of the phone-to-phone key hand-over: connects to the admin phone whose MAC and
 * UUID came by NFC and runs "start", "stat2", "stat3", "stat4", "stat5" (framing as in
 * ServerSocket). The received key is stored by API_PRCProcess.PRC_TID_Transfer.
 * Messages to the handler (AppSetupActivity): 5 once connected (ErrorStatus "Sync_Data"), 2 at
 * the end with the DID as a String in obj ("AddNewClient") or obj null (PRC_Duplicate,
 * Admin_Removed, Register_Fail, ComError).
 */
public class ClientSocket {

	/**
	 * Only constructs an API_PRCProcess for the context; the object itself is not kept.
	 */
	public ClientSocket(Context mContext) {
		new API_PRCProcess(mContext);
	}

	// MacUUID: the 17-character MAC address followed by the 36-character UUID
	public static void InitialSetting(final String MacUUID, final Handler mMsg) {
		new Thread(new Runnable() {
			public void run() {
				Connect(MacUUID, mMsg);
			}
		}).start();
	}

	private static void Connect(String MacUUID, Handler mMsg) {
		BluetoothSocket socket = null;
		String DID = null;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A string shorter than 17 characters, or a bad MAC or UUID, throws here and ends as
			// ComError.
			socket = adapter.getRemoteDevice(MacUUID.substring(0, 17))
					.createRfcommSocketToServiceRecord(UUID.fromString(MacUUID.substring(17)));
			// Discovery is cancelled before connect because an ongoing scan slows an RFCOMM
			// connection.
			adapter.cancelDiscovery();
			socket.connect();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			GlobalVar.ErrorStatus = "Sync_Data";
			// Message 5 goes out once the socket is connected, before any data is exchanged.
			ServerSocket.Send(mMsg, 5, null);

			ServerSocket.Write(out, API_PRCProcess.P2P_ClientRandom());
			// stat2: admin public key (X.509), RSA(session key) under our key, protocol version
			byte[] stat2 = ServerSocket.Read(in, "stat2");
			// stat2 holds the 5-byte head, then a DER key of k bytes, then one RSA block of n
			// bytes. For example, a key starting 30 81 9F gives k = 2 + 1 + 159 = 162.
			int k = X509Len(stat2, 5);
			API_PRCProcess.AdminPubKey = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(stat2, 5, 5 + k));
			// The block size comes from our own public key, because the admin wrapped the session
			// key under it.
			int n = ServerSocket.RsaLen(API_PRCProcess.ClientPubKey);
			byte[] SessionKey = RSA_Encrypt.decrypt(Arrays.copyOfRange(stat2, 5 + k, 5 + k + n), API_PRCProcess.ClientPriKey);
			// The version is always two digits: 7 becomes "07", and 12 stays "12".
			String Extra = (GlobalVar.nowProtocol < 10 ? "0" : "") + GlobalVar.nowProtocol;
			ServerSocket.Write(out, API_PRCProcess.P2P_ClientSendAddminSession(SessionKey, Extra));

			byte[] stat4 = ServerSocket.Read(in, "stat4");
			// Everything in stat4 after the 5-byte head is ciphertext under the session key from
			// stat2.
			byte[] PRC_TID = NDKactivity.CallAesDecrypt(SessionKey, Arrays.copyOfRange(stat4, 5, stat4.length));
			String s = API_PRCProcess.PRC_TID_Transfer(PRC_TID);
			if (s == null)
				s = "Register_Fail";
			// copyOf cuts or zero-pads the reply to exactly 13 bytes. "Register_Fail" fills them
			// exactly, and the admin trims the padding.
			ServerSocket.Write(out, API_PRCProcess.ClientSendFinal(Arrays.copyOf(s.getBytes(), 13)));
			// Success is recognised only by the "DID" prefix; the rest of the string is the DID
			// handed to the handler.
			if (s.startsWith("DID")) {
				DID = s.substring(3);
				GlobalVar.ErrorStatus = "AddNewClient";
				GlobalVar.OK_icon = "true";
			} else {
				GlobalVar.ErrorStatus = s;
				GlobalVar.OK_icon = "false";
			}
		} catch (Exception e) {
			// Any failure, including a frame with the wrong head from Read, ends here with an
			// empty OK_icon and a line appended to the log file.
			GlobalVar.ErrorStatus = "ComError";
			GlobalVar.OK_icon = "";
			file_stream.writeText_continue("Info", "P2P.txt", "Client: " + e.toString() + "\n", true);
		}
		// Close ignores a null socket, so this also holds when the failure came before the socket
		// was created.
		ServerSocket.Close(socket);
		// DID stays null unless the key was stored.
		ServerSocket.Send(mMsg, 2, DID);
	}

	// length of the DER sequence (X.509 key) starting at off
	private static int X509Len(byte[] b, int off) {
		// In DER, a length byte below 0x80 is the length itself. Otherwise its low 7 bits count
		// the big-endian length bytes that follow. For example, 30 81 9F gives n = 1, v = 159, and
		// a result of 162.
		int len = b[off + 1] & 0xFF;
		if (len < 0x80)
			return 2 + len;
		int n = len & 0x7F;
		int v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | (b[off + 2 + i] & 0xFF);
		return 2 + n + v;
	}
}

/*
 * Host stand-in: the other phone in phone-to-phone key sharing (P2P_Activity on the admin's phone,
 * AppSetupActivity on the receiving one), a second device with NFC and Bluetooth. It speaks the other
 * side of the messages API_PRCProcess builds ("start", "stat2".."stat5", each after a 2-byte big-endian
 * length) over Robolectric's Bluetooth socket shadows (ShadowRfcommServerSocket, ShadowRfcommDevice),
 * computing its answers with the app's algorithms (RSA_Encrypt: RSA-2048 PKCS#1, AESencrypt: AES-128-ECB):
 * as a receiving phone it takes the key package the app gives (receive()); as the admin's phone of a
 * SimLock (admin()) it gives the app the key package of one of its spare TIDs, built as P2P_Activity
 * builds it (beam()). Android Beam is played as the system plays it: the pushing activity's registered
 * callbacks (createNdefMessage, then onNdefPushComplete), and on the receiving phone an NDEF_DISCOVERED
 * intent with the pushed message to AppSetupActivity (Phone.deliver).
 */
package com.melrato.keybutler.host;

import static com.melrato.keybutler.host.SimLock.cat;
import static com.melrato.keybutler.host.SimLock.random;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.RSA_Encrypt;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import ralroRio.nfc.AppSetupActivity;

public class BluetoothPeer {
    private static final Map<String, BluetoothPeer> LISTENING = new ConcurrentHashMap<>();   // by address + service UUID
    private static final long WAIT = 10000;
    private static int count;

    public final String name;
    public final byte[] fid = random(16);
    public final String address = String.format("02:00:00:00:00:%02X", ++count);
    public byte[] keyPackage;   // receive(): the key package as the admin's phone built it, null when none came
    public String result;       // beam(): what the receiving phone answered last (stat5)
    private final SimLock lock;
    private final Set<Integer> given = new HashSet<>();
    private final BlockingQueue<BluetoothSocket> incoming = new LinkedBlockingQueue<>();
    private int commSn;

    private BluetoothPeer(String name, SimLock lock) {
        this.name = name;
        this.lock = lock;
        // the app's phone has Bluetooth, switched on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (BluetoothAdapter.getDefaultAdapter().getAddress() == null)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:01:00");
    }

    /** A phone of this user that has no key yet. */
    public static BluetoothPeer phone(String name) {
        return new BluetoothPeer(name, null);
    }

    /** The phone that paired this (new) lock as its admin and took a spare TID from it. */
    public static BluetoothPeer admin(SimLock lock, String name) {
        lock.enrol(name);
        lock.spareTid();
        return new BluetoothPeer(name, lock);
    }

    /**
     * This phone is held to the app's phone while the app pushes over Beam: the system takes the
     * activity's message, pushes it, tells the activity; this phone connects to the address and
     * service the message names and takes the key. Returns the screen on top afterwards.
     */
    public Activity receive() {
        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(Phone.app());
            NfcEvent event = ReflectionHelpers.callConstructor(NfcEvent.class,
                    ClassParameter.from(NfcAdapter.class, nfc), ClassParameter.from(byte.class, (byte) 0x11));
            NdefMessage pushed = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(event);
            shadowOf(nfc).getOnNdefPushCompleteCallback().onNdefPushComplete(event);
            String text = new String(pushed.getRecords()[0].getPayload(), StandardCharsets.US_ASCII);
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            BluetoothServerSocket server = null;
            for (long end = System.currentTimeMillis() + WAIT; server == null && text.startsWith(bt.getAddress())
                    && System.currentTimeMillis() < end; Thread.sleep(5))
                server = ShadowRfcommServerSocket.ACCEPTING.get(UUID.fromString(text.substring(17)));
            if (server == null)
                throw new IOException("nobody listens for " + text);
            BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(bt.getRemoteDevice(address));
            waitFor(socket, true);
            takeKey(socket);
            waitFor(socket, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Phone.settle(50);
        return Phone.back();
    }

    // the receiving phone's side: its RSA key, the admin's session key back under the admin's key, the package
    private void takeKey(BluetoothSocket socket) throws Exception {
        keyPackage = null;
        KeyPair keys = rsa();
        send(socket, cat("start".getBytes(), keys.getPublic().getEncoded()));
        byte[] stat2 = read(socket, "stat2");
        int k = derLength(stat2, 5);
        PublicKey admin = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(stat2, 5, 5 + k));
        byte[] session = RSA_Encrypt.decrypt(Arrays.copyOfRange(stat2, 5 + k, 5 + k + blockLength(keys.getPublic())), keys.getPrivate());
        send(socket, cat("stat3".getBytes(), RSA_Encrypt.encrypt(session, admin), fid, Arrays.copyOf(name.getBytes(), 16), "05".getBytes()));
        byte[] stat4 = read(socket, "stat4");
        if (stat4 == null)
            return;   // the admin's phone stopped
        keyPackage = AESencrypt.AES_Decrypt(session, Arrays.copyOfRange(stat4, 5, stat4.length));
        send(socket, cat("stat5".getBytes(), Arrays.copyOf(cat("DID".getBytes(), keyPackage), 13)));   // stored: "DID" and the DID
    }

    /**
     * This admin phone pushes over Beam to the app's phone (which shows its home): the system hands
     * the message to AppSetupActivity; the app connects to this phone's service and gets the key
     * package of a spare TID with this access right (16 bytes, AccessRight's layout). Returns the
     * screen on top afterwards.
     */
    public Activity beam(byte[] access) {
        UUID uuid = UUID.randomUUID();
        LISTENING.put(address + uuid, this);
        try {
            NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "melrato/odin".getBytes(StandardCharsets.US_ASCII),
                    new byte[0], (address + uuid).getBytes(StandardCharsets.US_ASCII));
            // a Beam message reaches the app as a tag of NDEF technology only
            Tag tag = Tag.createMockTag(new byte[] {0}, new int[] {TagTechnology.NDEF}, new Bundle[] {new Bundle()}, 0);
            Phone.deliver(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(Phone.app(), AppSetupActivity.class)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)}));
            BluetoothSocket socket = incoming.poll(WAIT, TimeUnit.MILLISECONDS);
            if (socket == null)
                throw new IOException("the app did not connect");
            waitFor(socket, true);
            giveKey(socket, access);
            waitFor(socket, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            LISTENING.remove(address + uuid);
        }
        Phone.settle(50);
        return Phone.back();
    }

    // the admin's side: a session key under the phone's RSA key, checked when it comes back, then the package
    private void giveKey(BluetoothSocket socket, byte[] access) throws Exception {
        byte[] start = read(socket, "start");
        PublicKey phone = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(start, 5, start.length));
        KeyPair keys = rsa();
        byte[] session = random(16);
        send(socket, cat("stat2".getBytes(), keys.getPublic().getEncoded(), RSA_Encrypt.encrypt(session, phone), "5".getBytes()));
        byte[] stat3 = read(socket, "stat3");
        int n = blockLength(keys.getPublic());
        if (!Arrays.equals(RSA_Encrypt.decrypt(Arrays.copyOfRange(stat3, 5, 5 + n), keys.getPrivate()), session)) {
            ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();   // hangs up
            socket.close();
            return;
        }
        send(socket, cat("stat4".getBytes(), AESencrypt.AES_encrypt(keyPackage(access), session)));
        byte[] stat5 = read(socket, "stat5");
        result = stat5 == null ? null : new String(stat5, 5, stat5.length - 5);
    }

    // the key package of a spare TID not given yet, as the admin's app builds it (P2P_Activity, protocol 5):
    // DID, AES_R(TID key), R, SN, FF, n DN, d DIN, admin FID, 16 admin name, rolling, access code, access,
    // CommSN, admin FID, end code, credential AES_K0(CommSN access TIDkey CRC 0*10)
    private byte[] keyPackage(byte[] access) throws Exception {
        int sn = -1;
        for (int s : lock.spareTids.keySet())
            if (sn < 0 && !given.contains(s))
                sn = s;
        given.add(sn);
        SimLock.Key admin = lock.phones.get(0), tid = lock.spareTids.get(sn);
        byte[] r = random(16), dn = lock.name.getBytes(), din = lock.din.getBytes(), end = new byte[16];
        for (int i = 0; i < 16; i++)
            end[i] = (byte) (i % 2 == 1 ? 0xFF : i % 4 == 0 ? 1 : 2);
        byte[] comm = ByteBuffer.allocate(4).putInt(++commSn).array();
        byte[] credential = cat(comm, access, tid.key, SimLock.crc(cat(comm, access, tid.key)), new byte[10]);
        return cat(lock.did, Arrays.copyOf(AESencrypt.AES_encrypt(tid.key, r), 16), r, new byte[] {(byte) sn, (byte) 0xFF, (byte) dn.length},
                dn, new byte[] {(byte) din.length}, din, admin.fid, new byte[] {16}, Arrays.copyOf(admin.name.getBytes(), 16),
                ByteBuffer.allocate(4).putInt(1).array(), Arrays.copyOf(AESencrypt.AES_encrypt(access, admin.key), 16), access,
                comm, admin.fid, end, Arrays.copyOf(AESencrypt.AES_encrypt(credential, admin.key), 48));
    }

    /** The app's phone connects to address (this phone when it listens there) on the service uuid. */
    static boolean connecting(String address, UUID uuid, BluetoothSocket socket) {
        BluetoothPeer peer = LISTENING.get(address + uuid);
        return peer != null && peer.incoming.offer(socket);
    }

    private static void send(BluetoothSocket socket, byte[] message) throws IOException {
        OutputStream out = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        out.write(new byte[] {(byte) (message.length >> 8), (byte) message.length});
        out.write(message);
        out.flush();
    }

    // the next message, which starts with head; null when the other phone closed the link instead
    private static byte[] read(BluetoothSocket socket, String head) throws Exception {
        PipedInputStream in = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        long end = System.currentTimeMillis() + WAIT;
        while (in.available() < 2) {
            if (!socket.isConnected() && in.available() < 2)
                return null;
            if (System.currentTimeMillis() > end)
                throw new IOException("no " + head);
            Thread.sleep(5);
        }
        byte[] message = new byte[in.read() << 8 | in.read()];
        new DataInputStream(in).readFully(message);
        if (message.length < 5 || !new String(message, 0, 5).equals(head))
            throw new IOException("expected " + head);
        return message;
    }

    private static void waitFor(BluetoothSocket socket, boolean connected) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; socket.isConnected() != connected; Thread.sleep(5))
            if (System.currentTimeMillis() > end)
                throw new IOException(connected ? "not connected" : "not closed");
    }

    // the same kind of key pair RSA_Encrypt.generateKey makes, kept out of its statics (the app's)
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static int blockLength(PublicKey key) {
        return (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
    }

    // the length of the DER sequence (an X.509 key) at off
    private static int derLength(byte[] b, int off) {
        int len = b[off + 1] & 0xFF, n = len < 0x80 ? 0 : len & 0x7F;
        for (int i = 0; i < n; i++)
            len = (i == 0 ? 0 : len << 8) | b[off + 2 + i] & 0xFF;
        return 2 + n + len;
    }
}

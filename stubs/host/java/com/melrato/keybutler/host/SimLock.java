/*
 * Host stand-in: the door lock, an NFC ISO-DEP tag (Type 4) with one NDEF file through which the
 * app and the lock swap messages. It keeps its own state (DID, name,
 * DIN, the phones' keys by slot SN with slot 0 the admin, the session challenge, spare TIDs,
 * parameters, an event log, a firmware buffer, battery), computes every reply from the request
 * with the algorithms the app's natives use (src/main/c/keybutler.c: AES-128-ECB, MAC =
 * HMAC-SHA256/16, the pairing and IPA transport keys from API_SHA204.App_Key), and refuses what a
 * lock refuses (wrong DIN, pairing mode off, unknown phone, bad MAC, admin commands without the
 * admin's session). ShadowLockIsoDep routes the app's IsoDep of this lock's Tag here; tap()
 * brings the phone to the lock.
 */
package com.melrato.keybutler.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import nfc.api.API_SHA204;
import nfc.api.AccessRight;
import ralroRio.nfc.AppSetupActivity;

public class SimLock {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] REFUSED = {0x69, (byte) 0x82};   // security status not satisfied
    private static final Map<String, SimLock> BY_TAG = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int count;
    private static final int SLOTS = 16;   // phones and TIDs together

    /** A phone's key (or a spare TID before a phone registers with it). */
    public static class Key {
        public final byte[] fid, key;
        public String name;
        public boolean removed;   // deleted by the admin; told to the phone at its next tap
        public byte[] access;     // the access right of the admin's last credential for this phone (04 04 / 04 06); null: any time

        Key(byte[] fid, byte[] key, String name) {
            this.fid = fid;
            this.key = key;
            this.name = name;
        }
    }

    /** One event of the lock's log. */
    public static class Event {
        public final int sn, slot, event, time;

        Event(int sn, int slot, int event, int time) {
            this.sn = sn;
            this.slot = slot;
            this.event = event;
            this.time = time;
        }
    }

    public final String mime = "melrato/odin/000/05/05/03";   // protocol 05, pool and OTA (bits 0, 1 of the digit)
    public final byte[] did = new byte[16];
    public final String din;
    public String name = "Front door";
    public String fw = "1.0.5";
    public int battery = 4;                 // 4 full .. 1 empty: the top bits of a status byte
    public boolean pairingMode = true;      // a new lock takes an admin
    public boolean armed;                   // the admin let it take one new phone (IPA)
    public boolean fwMode = true;           // switched to firmware mode: it takes firmware packets
    public final Map<Integer, Key> phones = new TreeMap<>();
    public final Map<Integer, Key> spareTids = new TreeMap<>();
    public final Map<Integer, byte[]> params = new TreeMap<>();
    public final List<Event> log = new ArrayList<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int session = -1;                // slot that authenticated in this tap
    private final Tag tag;
    private byte[] challenge1, authTime = new byte[4];
    private final Map<Integer, Key> pendingTids = new TreeMap<>();
    private Key pendingIpa, pendingPhone;
    private byte[] authFid;
    private int pendingIpaSn, lastTid = -1, rolling, seqNo = 1, fwSn;
    private final byte[] file = new byte[1024];   // the NDEF file: NLEN, message
    private boolean fresh;
    boolean connected;

    /** A lock of model 0400 (the DID's first two bytes) that pairs with this DIN. */
    public SimLock(String din) {
        this.din = din;
        did[0] = 0x04;
        did[2] = (byte) ++count;
        for (int i = 3; i < 16; i++)
            did[i] = (byte) RANDOM.nextInt(0x80);   // DIDs travel as Strings in the app: bytes below 0x80 survive the round trip
        params.put(0x00, new byte[] {0});          // mute
        params.put(0x03, new byte[] {0});          // channel
        tag = Tag.createMockTag(Arrays.copyOf(did, 7), new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, count);
        BY_TAG.put(Arrays.toString(tag.getId()), this);
    }

    /** Another phone that got a key at the lock (the first one paired it: its admin); returns its slot. */
    public int enrol(String user) {
        int sn = phones.isEmpty() ? 0 : freeSlot();
        phones.put(sn, new Key(random(16), random(16), user));
        pairingMode = false;
        return sn;
    }

    /** The admin's phone took spare TIDs at an earlier tap (04 01 / 04 02): one more; returns its slot. */
    public int spareTid() {
        int sn = freeSlot();
        spareTids.put(sn, new Key(new byte[16], random(16), ""));
        lastTid = sn;
        return sn;
    }

    /** Another phone has begun to join by IPA (03 01) and is still at the lock: its slot is held. */
    public void joining(String user) {
        pendingIpaSn = freeSlot();
        pendingIpa = new Key(random(16), random(16), user);
    }

    static SimLock of(Tag tag) {
        return BY_TAG.get(Arrays.toString(tag.getId()));
    }

    /**
     * The phone is brought to the lock a while after the last tap: the system discovers the tag
     * and hands the NDEF intent to AppSetupActivity (onNewIntent when it is on top, else a new
     * one). Returns the activity on top afterwards.
     */
    public Activity tap() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        connected = false;   // the field of the last tap is gone, and the session with it
        session = -1;
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mime.getBytes(), new byte[0], "odin".getBytes());
        // This intent has no EXTRA_ID and no MIME type, unlike Android's NFC dispatch, which adds
        // the tag's ID as EXTRA_ID and sets the record's MIME type as the intent's type.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(Phone.app(), AppSetupActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
        return Phone.deliver(intent);
    }

    /** An APDU from the phone (ISO 7816 UPDATE / READ BINARY on the NDEF file). */
    byte[] transceive(byte[] apdu) throws IOException {
        if (!connected)
            throw new IllegalStateException("Call connect() first!");
        int ins = apdu[1] & 0xff, off = (apdu[2] & 0xff) << 8 | apdu[3] & 0xff, len = apdu[4] & 0xff;
        if (ins == 0xB0)
            return cat(Arrays.copyOfRange(file, off, off + len), OK);
        if (ins != 0xD6)
            return OK;
        System.arraycopy(apdu, 5, file, off, len);
        if (off != 0 || len != 2) {
            fresh = true;
            return OK;
        }
        int nlen = (file[0] & 0xff) << 8 | file[1] & 0xff;
        if (nlen == 0 || !fresh)
            return OK;
        fresh = false;
        return command(Arrays.copyOfRange(file, 2, 2 + nlen));
    }

    // a message: D2, type length, payload length, type, payload = cmd0 cmd1 [len data] (+ protocol version)
    private byte[] command(byte[] msg) {
        byte[] p = Arrays.copyOfRange(msg, 3 + (msg[1] & 0xff), msg.length);
        file[0] = file[1] = 0;   // no reply unless one is written below
        if (p.length < 2 || p[0] == (byte) 0x80)   // no command, only the protocol version
            return ipaDone();
        int cmd = (p[0] & 0xff) << 8 | p[1] & 0xff;
        byte[] d = p.length > 2 ? Arrays.copyOfRange(p, 3, Math.min(p.length, 3 + (p[2] & 0xff))) : new byte[0];
        switch (cmd) {
            case 0x0101: return pair(d);
            case 0x0102: return reply(phones.containsKey(0) ? (phones.size() > 1 ? 8 : 0) : 6, cmd, new byte[0]);   // 8: it kept other phones
            case 0x0201: case 0x0207: case 0x0208: case 0x0209: return auth(d, cmd);
            case 0x0206: return authOne(d);
            case 0x0202: return finish(d);
            case 0x0203: return sync(d);
            case 0x0205: session = -1; return OK;
            case 0x0301: return ipa(d);
            case 0x0401: return getTids(d);
            case 0x0402: spareTids.putAll(pendingTids); pendingTids.clear(); return OK;
            case 0x0404: return register(d);
            case 0x0405: return registered();
            case 0x0406: return update(d);
            case 0x0506: return firmware(d);
            case 0x0507: return getParams(d);
            case 0x050B: return setParams(d);
            default: return REFUSED;
        }
    }

    // 01 01: DIN16 DN16 FID16 time4 UserNM16 seed16 OriginalCode16
    private byte[] pair(byte[] d) {
        if (!pairingMode)
            return reply(6, 0x0101, new byte[0]);
        if (!text(d, 0, 16).equals(din))
            return reply(7, 0x0101, new byte[0]);
        byte[] k0 = random(16);
        rolling++;   // the lock counts its pairings; the other phones stay
        spareTids.clear();
        phones.put(0, new Key(copy(d, 32, 16), k0, text(d, 52, 16)));
        name = text(d, 16, 16);
        pairingMode = false;
        byte[] kp = Arrays.copyOf(sha256(API_SHA204.App_Key, copy(d, 84, 16), copy(d, 48, 4)), 16);
        ByteBuffer r = ByteBuffer.allocate(114);
        r.put(did).put(aes(kp, k0)).put(random(16)).put((byte) 0).putInt(rolling);
        r.position(56);
        r.put((byte) 12).putInt(now()).put(Arrays.copyOf(fw.getBytes(), 16));
        r.position(94);
        r.put(random(16)).putInt(seqNo);
        return reply(0, 0x0101, r.array());
    }

    // 02 01 / 02 07 / 02 08 / 02 09: FID16 Challenge2 16 time4 (DID16 SN1)*; a (DID, SN) of a spare TID
    // is a phone that got that TID from the admin and registers in this tap (04 04)
    private byte[] auth(byte[] d, int cmd) {
        byte[] fid = copy(d, 0, 16);
        authFid = fid;
        authTime = copy(d, 32, 4);
        session = -1;
        for (int i = 36; i + 17 <= d.length; i += 17) {
            Key k = phones.get(d[i + 16] & 0xff);
            if (Arrays.equals(copy(d, i, 16), did) && (k != null && Arrays.equals(k.fid, fid) || spareTids.containsKey(d[i + 16] & 0xff)))
                session = d[i + 16] & 0xff;
        }
        if (session < 0)   // 0x01: not among my phones; 0x02: and I take a new one (IPA)
            return reply((armed ? 2 : 1) | batteryBits(), cmd, did);
        challenge1 = random(16);
        return reply(batteryBits(), cmd, cat(did, mac((phones.containsKey(session) ? phones : spareTids).get(session).key, copy(d, 16, 16)), challenge1,
                Arrays.copyOf(name.getBytes(), 16), Arrays.copyOf(fw.getBytes(), 16), new byte[] {(byte) battery}));
    }

    // 02 06: Challenge2 16, DID16, SN1 (the phone's slot, when the first request did not find it)
    private byte[] authOne(byte[] d) {
        Key k = Arrays.equals(copy(d, 16, 16), did) ? phones.get(d[32] & 0xff) : null;
        session = k == null ? -1 : d[32] & 0xff;
        if (k == null)
            return reply(1 | batteryBits(), 0x0206, new byte[0]);
        challenge1 = random(16);
        return reply(batteryBits(), 0x0206, cat(mac(k.key, copy(d, 0, 16)), challenge1));
    }

    // 02 02: Response1 16, action [nameLen name]; 0 open, 1 take a new phone, 3 remove GIN,
    // 4 open and rename the lock, 5 open and rename the phone's user
    private byte[] finish(byte[] d) {
        Key k = session < 0 ? null : phones.get(session);
        if (k == null || !Arrays.equals(copy(d, 0, 16), mac(k.key, challenge1)))
            return reply(6 | batteryBits(), 0x0202, new byte[] {0});
        if (k.removed) {   // this phone was deleted: it learns so, and the slot is free
            phones.remove(session);
            return reply(1 | batteryBits(), 0x0202, new byte[] {0});
        }
        int action = d[16];
        String newName = d.length > 17 ? text(d, 18, d[17]) : "";
        if ((action == 1 || action == 4) && session != 0 || action == 2 || action > 5)
            return reply(6 | batteryBits(), 0x0202, new byte[] {0});
        if (action == 1)
            armed = true;
        else if (action == 4)
            name = newName;
        else if (action == 5)
            k.name = newName;
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();   // count, (type len value)*
        tlv.write((session == 0 ? 0 : 2) + (action == 1 ? 0 : 1));
        if (session != 0) {   // the admin names the lock, the others learn its name
            entry(tlv, 1, name.getBytes());
            entry(tlv, 0, phones.get(0).name.getBytes());
        }
        if (action != 1) {
            Event e = log(session, 1);
            entry(tlv, 3, ByteBuffer.allocate(10).putInt(e.sn).put((byte) 0).put((byte) e.event).putInt(e.time).array());
        }
        return reply(batteryBits(), 0x0202, tlv.toByteArray());
    }

    // 02 03 (admin): n, SN*n deleted in the app, last log SN the app holds (4) ->
    // clients, logs after that SN (Sync_Response.Sync_Response1's layout)
    private byte[] sync(byte[] d) {
        if (session != 0)
            return reply(6 | batteryBits(), 0x0203, new byte[3]);
        int n = d[0] & 0xff, last = ByteBuffer.wrap(d, 1 + n, 4).getInt();
        List<Integer> gone = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Key k = phones.get(d[1 + i] & 0xff);
            if (k != null && (d[1 + i] & 0xff) != 0 && !k.removed) {
                k.removed = true;
                gone.add(d[1 + i] & 0xff);
                log(d[1 + i] & 0xff, 14);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int clients = 0;
        for (Map.Entry<Integer, Key> e : phones.entrySet()) {
            Key k = e.getValue();
            if (e.getKey() == 0 || k.removed && !gone.contains(e.getKey()))
                continue;
            clients++;
            out.write(e.getKey());
            write(out, new byte[] {0x40, (byte) (k.removed ? 0x40 : 0x41), 0, 0});
            write(out, k.fid);
            out.write(k.name.getBytes().length);
            write(out, k.name.getBytes());
            write(out, k.access != null ? k.access : AccessRight.Std_AccessData);
            write(out, ByteBuffer.allocate(4).putInt(seqNo).array());
        }
        List<Event> logs = new ArrayList<>();
        for (Event e : log)
            if (e.sn > last && logs.size() < Math.min(20, (216 - out.size()) / 6))   // the reply stays within 255 bytes
                logs.add(e);
        int snIndex = 3 + out.size();
        write(out, ByteBuffer.allocate(4).putInt(logs.isEmpty() ? 0 : logs.get(0).sn).array());
        for (Event e : logs)
            write(out, ByteBuffer.allocate(6).put((byte) e.slot).put((byte) e.event).putInt(e.time).array());
        return reply(batteryBits(), 0x0203, cat(new byte[] {(byte) clients, (byte) logs.size(), (byte) snIndex}, out.toByteArray()));
    }

    // 03 01 (IPA, a new phone): FID16 UserNM16 seed16 OriginalCode16; the key goes under the
    // transport key SHA-256(App_Key || OriginalCode || auth time || random)
    private byte[] ipa(byte[] d) {
        if (pendingIpa != null && !Arrays.equals(pendingIpa.fid, copy(d, 0, 16)))
            return reply(9, 0x0301, new byte[0]);   // another phone is joining
        if (!armed || freeSlot() < 0)
            return reply(1, 0x0301, new byte[0]);
        pendingIpaSn = freeSlot();
        pendingIpa = new Key(copy(d, 0, 16), random(16), text(d, 16, 16));
        byte[] r = random(16);
        byte[] ki = Arrays.copyOf(sha256(API_SHA204.App_Key, copy(d, 48, 16), authTime, r), 16);
        return reply(0, 0x0301, cat(Arrays.copyOf(name.getBytes(), 16), did, aes(ki, pendingIpa.key), r,
                new byte[] {(byte) pendingIpaSn}, AccessRight.Std_AccessData,
                ByteBuffer.allocate(8).putInt(seqNo).putInt(rolling).array()));
    }

    // the message without a command after 03 01: the new phone took its key
    private byte[] ipaDone() {
        if (pendingIpa == null)
            return REFUSED;
        phones.put(pendingIpaSn, pendingIpa);
        pendingIpa = null;
        armed = false;
        log(pendingIpaSn, 12);
        pendingIpaSn = 0;
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(1);
        entry(tlv, 1, name.getBytes());
        reply(0, 0x0301, tlv.toByteArray());
        return OK;
    }

    // 04 01 (admin): Response1 16, quantity -> random16, (S2 16, SN)* with S2 = AES_K0(TID key)
    private byte[] getTids(byte[] d) {
        if (session != 0 || !Arrays.equals(copy(d, 0, 16), mac(phones.get(0).key, challenge1)))
            return reply(6, 0x0401, new byte[0]);
        pendingTids.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, random(16));
        for (int i = 0; i < d[16]; i++) {
            int sn = freeSlot();
            if (sn < 0)
                break;
            Key tid = new Key(new byte[16], random(16), "");
            pendingTids.put(sn, tid);
            lastTid = sn;
            write(out, aes(phones.get(0).key, tid.key));
            out.write(sn);
        }
        if (pendingTids.isEmpty())
            return reply(1, 0x0401, new byte[0]);   // every slot is taken
        return reply(0, 0x0401, out.toByteArray());
    }

    // 04 04 (a phone with a TID, in the TID's session): Response1 16, UserNM16, Credential48 =
    // AES_K0(CommSN4 access16 TIDkey16 CRC2 0*10); 0x0C refuses; else the phone's new key goes out as
    // S2' 16 = AES_R'(key), R' 16, SN, and the slot is the phone's at 04 05
    private byte[] register(byte[] d) {
        Key tid = spareTids.get(session);
        byte[] c = credential(d, 32);
        if (tid == null || !Arrays.equals(copy(d, 0, 16), mac(tid.key, challenge1)) || c == null || !Arrays.equals(copy(c, 20, 16), tid.key))
            return reply(0x0C, 0x0404, new byte[0]);
        pendingPhone = new Key(authFid, random(16), text(d, 16, 16));
        pendingPhone.access = copy(c, 4, 16);
        byte[] r = random(16);
        return reply(0, 0x0404, cat(aes(r, pendingPhone.key), r, new byte[] {(byte) session}));
    }

    // 04 05: the registration holds, the lock opens for the new phone (TLV as 02 02 gives a client)
    private byte[] registered() {
        if (pendingPhone == null)
            return reply(6, 0x0405, new byte[] {0});
        spareTids.remove(session);
        phones.put(session, pendingPhone);
        pendingPhone = null;
        log(session, 12);
        return reply(0, 0x0405, opened());
    }

    // 04 06 (a client): Response1 16, Credential48 = AES_K0(CommSN4 access16 FID16 CRC2 0*10): the
    // admin's new access right for this phone; the lock opens
    private byte[] update(byte[] d) {
        Key k = session > 0 ? phones.get(session) : null;
        byte[] c = credential(d, 16);
        if (k == null || !Arrays.equals(copy(d, 0, 16), mac(k.key, challenge1)) || c == null || !Arrays.equals(copy(c, 20, 16), k.fid))
            return reply(6, 0x0406, new byte[] {0});
        k.access = copy(c, 4, 16);
        return reply(0, 0x0406, opened());
    }

    // a credential at d[from..from+48) under the admin key, plain; null when its CRC is wrong
    private byte[] credential(byte[] d, int from) {
        if (d.length < from + 48 || !phones.containsKey(0))
            return null;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(phones.get(0).key, "AES"));
            byte[] plain = c.doFinal(d, from, 48);
            return Arrays.equals(copy(plain, 36, 2), crc(copy(plain, 0, 36))) ? plain : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // the phone of this session opens: count, lock name, admin, the opening's log entry
    private byte[] opened() {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(3);
        entry(tlv, 1, name.getBytes());
        entry(tlv, 0, phones.get(0).name.getBytes());
        Event e = log(session, 1);
        entry(tlv, 3, ByteBuffer.allocate(10).putInt(e.sn).put((byte) 0).put((byte) e.event).putInt(e.time).array());
        return tlv.toByteArray();
    }

    // 05 07 (admin): n, IDs -> len value per ID (0x18 last TID given, 0x19 spare TIDs, 0x80 FW)
    private byte[] getParams(byte[] d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= (d[0] & 0xff) && session == 0; i++) {
            int id = d[i] & 0xff;
            byte[] v = id == 0x80 ? Arrays.copyOf(fw.getBytes(), 16)
                    : id == 0x18 ? (lastTid < 0 ? new byte[0] : new byte[] {(byte) lastTid})
                    : id == 0x19 ? new byte[] {(byte) spareTids.size()}
                    : params.containsKey(id) ? params.get(id) : new byte[0];
            out.write(v.length);
            write(out, v);
        }
        return reply(session == 0 ? 0 : 6, 0x0507, out.toByteArray());
    }

    // 05 0B (admin): n, (ID len value)*; no reply to read, the write's status word tells
    private byte[] setParams(byte[] d) {
        if (session != 0)
            return REFUSED;
        for (int i = 0, at = 1; i < (d[0] & 0xff); i++, at += 2 + d[at + 1])
            params.put(d[at] & 0xff, copy(d, at + 2, d[at + 1]));
        return OK;
    }

    // 05 06: action, SN2, 0xC0, 192 bytes; 3 asks where to start, 0 starts, 1 adds, 2 ends (0x40)
    private byte[] firmware(byte[] d) {
        int action = d[0], sn = (d[1] & 0xff) << 8 | d[2] & 0xff;
        if (session < 0 || !fwMode)
            return reply(6, 0x0506, new byte[0]);
        if (action == 3)
            return reply(0, 0x0506, new byte[] {(byte) (fwSn >> 8), (byte) fwSn});
        if (action == 0)
            firmware.reset();
        if (action != 2)
            firmware.write(d, 4, Math.min(192, d.length - 4));
        fwSn = action == 2 ? 0 : sn + 1;
        return reply(action == 2 ? 0x40 : 0, 0x0506, new byte[] {(byte) (fwSn >> 8), (byte) fwSn});
    }

    // the reply record D2, type length, payload length, MIME, status, command, len, data in the file
    private byte[] reply(int status, int cmd, byte[] data) {
        byte[] rec = cat(new byte[] {(byte) 0xD2, (byte) mime.length(), (byte) (4 + data.length)}, mime.getBytes(),
                new byte[] {(byte) status, (byte) (cmd >> 8), (byte) cmd, (byte) data.length}, data);
        file[0] = (byte) (rec.length >> 8);
        file[1] = (byte) rec.length;
        System.arraycopy(rec, 0, file, 2, rec.length);
        return OK;
    }

    private Event log(int slot, int event) {
        Event e = new Event(log.size() + 1, slot, event, now());
        log.add(e);
        return e;
    }

    private int freeSlot() {
        for (int sn = 1; sn < SLOTS; sn++)
            if (!phones.containsKey(sn) && !spareTids.containsKey(sn) && !pendingTids.containsKey(sn) && sn != pendingIpaSn)
                return sn;
        return -1;
    }

    private int batteryBits() {
        return (4 - battery) << 6;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static void entry(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length);
        write(out, value);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static String text(byte[] b, int from, int len) {
        return new String(copy(b, from, len)).trim();
    }

    private static byte[] copy(byte[] b, int from, int len) {
        return Arrays.copyOfRange(b, from, from + len);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            write(out, p);
        return out.toByteArray();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts)
                md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128-ECB of one block, as the app's natives. */
    public static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16/CCITT-FALSE, big-endian, as CallCRC. */
    public static byte[] crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        }
        return new byte[] {(byte) (crc >> 8), (byte) crc};
    }

    /** HMAC-SHA256(key, msg), first 16 bytes, as CallHashHMacFix. */
    public static byte[] mac(byte[] key, byte[] msg) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(m.doFinal(msg), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Host stand-in: the phone's NFC stack for ISO-DEP. A Robolectric shadow of android.nfc.tech.IsoDep
 * (named in robolectric.properties) that sends transceive to the SimLock behind the Tag and keeps
 * the connection as Android does: one connected technology per tag, shared by every IsoDep of it
 * (connect on a connected tag fails, close ends it, transceive needs it), isConnected per object.
 */
package com.melrato.keybutler.host;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(IsoDep.class)
public class ShadowLockIsoDep extends ShadowBasicTagTechnology {
    private SimLock lock;
    private boolean connected;

    @Implementation
    protected void __constructor__(Tag tag) {
        lock = SimLock.of(tag);
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (lock.connected)
            throw new IOException("Only one TagTechnology can be connected at a time.");
        lock.connected = connected = true;
    }

    @Override
    @Implementation
    protected void close() {
        lock.connected = connected = false;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connected && lock.connected;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return lock.transceive(data);
    }
}

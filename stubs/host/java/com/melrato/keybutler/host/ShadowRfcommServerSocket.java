/*
 * Host stand-in: the phone's Bluetooth stack, listening side. Robolectric's own shadow of
 * android.bluetooth.BluetoothServerSocket queues the connections accept() returns; this one (named in
 * robolectric.properties) also tells the other phone (BluetoothPeer) which server socket is waiting
 * on a service UUID, as the Bluetooth stack routes an incoming RFCOMM connection by its UUID.
 */
package com.melrato.keybutler.host;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothServerSocket.class)
public class ShadowRfcommServerSocket extends ShadowBluetoothServerSocket {
    static final Map<UUID, BluetoothServerSocket> ACCEPTING = new ConcurrentHashMap<>();
    @RealObject private BluetoothServerSocket real;

    @Override
    @Implementation
    protected BluetoothSocket accept(int timeout) throws IOException {
        Object socket = ReflectionHelpers.getField(real, "mSocket");
        UUID uuid = ((ParcelUuid) ReflectionHelpers.getField(socket, "mUuid")).getUuid();
        ACCEPTING.put(uuid, real);
        try {
            return super.accept(timeout);
        } finally {
            ACCEPTING.remove(uuid);
        }
    }
}

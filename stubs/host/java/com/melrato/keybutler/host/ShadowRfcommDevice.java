/*
 * Host stand-in: the phone's Bluetooth stack, connecting side. A shadow of
 * android.bluetooth.BluetoothDevice (named in robolectric.properties) whose RFCOMM socket reaches the
 * other phone (BluetoothPeer) listening at that device's address on that service UUID; with nobody
 * there the socket cannot connect, as a real one would fail service discovery.
 */
package com.melrato.keybutler.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice real;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // The listener is looked up here, when the socket is made, unlike Android, which looks the
        // service up in connect().
        if (!BluetoothPeer.connecting(real.getAddress(), uuid, socket))
            socket.close();   // connect() fails
        return socket;
    }
}

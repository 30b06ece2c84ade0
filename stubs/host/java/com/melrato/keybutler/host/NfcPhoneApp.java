/*
 * Host stand-in: a phone with NFC hardware. Robolectric creates the application before a test runs,
 * so the hardware is added here, just before the app's own MyApp.onCreate looks for it.
 * robolectric.properties names this class as the application.
 */
package com.melrato.keybutler.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import com.melrato.keybutler.MyApp;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcPhoneApp extends MyApp {
    @Override
    public void onCreate() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        super.onCreate();
    }
}

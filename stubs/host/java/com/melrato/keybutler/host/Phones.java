/*
 * Host stand-in: the other phone. Two phones, each with the app and its own data, take turns in one
 * test (one process): use(name) lays down the phone in hand (its app finishes the work it started,
 * its screens close, its data is put aside: the app's databases, preferences and notifications) and
 * takes up the named phone: its own ANDROID_ID and its app data as it left them (none on its first
 * use). The app then starts on it as in a new process: the open databases are closed and the phone
 * identity the app keeps in statics (GlobalVar.FID_Get) is read again at its start. The first use names
 * the phone the test began with. It is not app code.
 */
package com.melrato.keybutler.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nfc.api.GlobalVar;

public final class Phones {
    private Phones() {}

    private static class Kept {
        final Map<String, Map<String, ?>> prefs = new HashMap<>();
        final List<StatusBarNotification> notifications = new ArrayList<>();
        File databases;
    }

    private static final Map<String, Kept> kept = new HashMap<>();
    private static String inHand;

    /** Lays down the phone in hand (if any) and takes up this one; start the app with Phone.launch(). */
    public static void use(String name) {
        Context app = Phone.app();
        File databases = app.getDatabasePath("x").getParentFile();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the phone changes hands
        if (inHand != null) {
            Phone.runServices();
            Phone.leave();
            closeDatabases();
            Kept k = new Kept();
            for (String file : list(new File(app.getDataDir(), "shared_prefs"))) {
                String prefsName = file.replace(".xml", "");
                SharedPreferences p = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                k.prefs.put(prefsName, new HashMap<>(p.getAll()));
                p.edit().clear().commit();
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : nm.getActiveNotifications())
                k.notifications.add(n);
            nm.cancelAll();
            k.databases = new File(databases.getParentFile(), "phone-" + inHand + "-databases");
            if (databases.exists() && !databases.renameTo(k.databases))
                throw new IllegalStateException("cannot put aside " + databases);
            kept.put(inHand, k);
        }
        inHand = name;
        Kept k = kept.remove(name);
        if (k != null) {
            if (k.databases.exists() && !k.databases.renameTo(databases))
                throw new IllegalStateException("cannot bring back " + k.databases);
            for (Map.Entry<String, Map<String, ?>> p : k.prefs.entrySet())
                restore(app.getSharedPreferences(p.getKey(), Context.MODE_PRIVATE).edit(), p.getValue());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : k.notifications)
                nm.notify(n.getTag(), n.getId(), n.getNotification());
        }
        // The ID is worked out from the name's hash, so the same name always gives the same ID.
        // For example, a hash of 0x00ABCDEF gives "10000000000abcdef". Two names with equal hashes
        // share an ID, while a device draws its ANDROID_ID at random.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(0x1000000000000000L | (name.hashCode() & 0xffffffffL)));
        GlobalVar.FID_Get = null;
        GlobalVar.FID_Get_Str = "";
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        return names == null ? new String[0] : names;
    }

    @SuppressWarnings("unchecked")
    private static void restore(SharedPreferences.Editor e, Map<String, ?> values) {
        for (Map.Entry<String, ?> v : values.entrySet()) {
            Object o = v.getValue();
            if (o instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) o);
            else if (o instanceof Integer) e.putInt(v.getKey(), (Integer) o);
            else if (o instanceof Long) e.putLong(v.getKey(), (Long) o);
            else if (o instanceof Float) e.putFloat(v.getKey(), (Float) o);
            else if (o instanceof Set) e.putStringSet(v.getKey(), (Set<String>) o);
            else e.putString(v.getKey(), (String) o);
        }
        e.commit();
    }

    /** Every database the app has open is closed (as its process ends); the OTA store opens anew. */
    @SuppressWarnings("unchecked")
    private static void closeDatabases() {
        try {
            Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
            active.setAccessible(true);
            for (SQLiteDatabase db : (List<SQLiteDatabase>) active.invoke(null))
                while (db.isOpen())
                    db.close();
            Field instance = Class.forName("com.melrato.keybutler.ota.storage.DatabaseExecutor").getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Host stand-in: the phone's side of starting the app under Robolectric. It launches the launcher
 * activity as the system would, starts every activity the app asks for (as the system's activity
 * manager would), and reads what the screen shows. It is not app code.
 */
package com.melrato.keybutler.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import ralroRio.nfc.AppSetupActivity;

public final class Phone {
    private Phone() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Switches the phone's NFC on or off (the hardware is NfcPhoneApp's). */
    public static void nfc(boolean enabled) {
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(enabled);
    }

    /** Taps the app's icon: the launcher activity starts, then whatever it opens. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), AppSetupActivity.class);
        return follow(Robolectric.buildActivity(AppSetupActivity.class, main).setup().get());
    }

    /** Starts each activity the app asked for, in turn; returns the one on top. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity top) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
                continue; // system screens (e.g. NFC settings) are not the app's
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                top = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top;
    }

    /** The texts the screen shows: the activity's visible views, then a dialog on top of it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}

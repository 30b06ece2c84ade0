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
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import ralroRio.nfc.AppSetupActivity;

public final class Phone {
    private Phone() {}

    // the activities started since launch(), bottom first (the system's back stack)
    private static final java.util.List<ActivityController<? extends Activity>> shown = new java.util.ArrayList<>();
    // those started for a result (startActivityForResult): their caller gets it when they finish
    private static final java.util.Set<Activity> forResult = new java.util.HashSet<>();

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
        shown.clear();
        return follow(show(Robolectric.buildActivity(AppSetupActivity.class, main)));
    }

    /** Starts each activity the app asked for, in turn; returns the one on top. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity top) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // On a device, an intent for another package's screen would open that screen over the
            // app; here it is dropped, and the app's activity stays on top.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
                continue; // system screens (e.g. NFC settings) are not the app's
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                boolean result = top != null && startedForResult(top, next);
                top = show(Robolectric.buildActivity(cls, next));
                if (result)
                    forResult.add(top);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top;
    }

    // the system keeps every start also with its request code (-1: no result wanted), in the same order
    private static boolean startedForResult(Activity any, Intent started) {
        org.robolectric.shadows.ShadowActivity.IntentForResult each;
        while ((each = shadowOf(any).getNextStartedActivityForResult()) != null)
            if (each.intent == started)
                return each.requestCode >= 0;
        return false;
    }

    private static Activity show(ActivityController<? extends Activity> started) {
        shown.add(started.setup());
        shadowOf(Looper.getMainLooper()).idle();   // an activity may recreate itself as it starts
        return started.get();
    }

    /**
     * The system hands an intent from outside the app (e.g. an NFC tag) to the activity it names:
     * to that activity's onNewIntent when it is on top (singleTop), else to a new one. Returns the top.
     */
    @SuppressWarnings("unchecked")
    public static Activity deliver(Intent intent) {
        back();
        ActivityController<? extends Activity> top = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        // The top activity gets onNewIntent whenever its class matches the intent, whatever its
        // launch mode. The system does this only for a singleTop activity (or a
        // FLAG_ACTIVITY_SINGLE_TOP intent); for any other launch mode it would start a new
        // instance.
        if (top != null && !top.get().isFinishing() && top.get().getClass().getName().equals(intent.getComponent().getClassName())) {
            top.newIntent(intent);
            return follow(top.get());
        }
        try {
            return follow(show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activities on top that finished are gone: the one below comes back (onResume), as the system
     * would, after getting the result (onActivityResult) of the one it started for a result.
     */
    public static Activity back() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!shown.isEmpty() && shown.get(shown.size() - 1).get().isFinishing()) {
            // The finished activity is destroyed before the one below resumes. On a device the
            // order is: the top pauses, the one below gets its result and resumes, and only then
            // is the top stopped and destroyed.
            Activity gone = shown.remove(shown.size() - 1).pause().stop().destroy().get();
            if (!shown.isEmpty()) {
                ActivityController<? extends Activity> below = shown.get(shown.size() - 1).pause();
                if (forResult.remove(gone))
                    shadowOf(below.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
                below.resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.isEmpty() ? null : follow(shown.get(shown.size() - 1).get());
    }

    /** The user leaves the app: the activities shown finish and are gone, top first, and their dialogs with them. */
    public static void leave() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                dialog.dismiss();
        while (!shown.isEmpty()) {
            ActivityController<? extends Activity> top = shown.remove(shown.size() - 1);
            top.get().finish();
            top.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        forResult.clear();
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

    /** Clicks the visible view that shows this text: in the top dialog if one is showing, else on the screen. */
    public static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(root, text);
        if (view == null)
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
            view = (View) view.getParent();
        if (view.getParent() instanceof android.widget.AdapterView) { // a row of a list
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // Both performItemClick and performClick call the listener directly, so a disabled
            // view or row still reacts here, while a real touch on it would do nothing.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the visible view that shows this text (its nearest long-clickable parent), as a finger would. */
    public static void longClick(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null)
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        while (!view.isLongClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the app's worker threads ms milliseconds to post their work to the main thread, and runs it. */
    public static void settle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's worker threads run until done (at most 10 s). */
    public static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); settle(20))
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("not done in 10 s");
    }

    /** Runs the services the app started, as the system would (an IntentService does its one job), until none is left. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Service service = Robolectric.buildService(cls, next).create().get();
                if (service instanceof IntentService) {
                    // onHandleIntent runs on the calling thread, and the service is never stopped
                    // or destroyed. The system would run it on the IntentService's worker thread
                    // and then stop the service.
                    java.lang.reflect.Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, next);
                } else {
                    // Each service is built anew and gets startId 1 with no flags; the system
                    // counts startIds up for each start of a running service.
                    service.onStartCommand(next, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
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

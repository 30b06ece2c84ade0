/*
 * Turns share intents of type "melrato/odin" into gate state held in the static GlobalVar fields
 * EnableGate and BlockSync, keyed on the EXTRA_TEXT command. The first variant matches the type by
 * substring and ignores the action; the other two require ACTION_SEND and an exact type. The third
 * also runs a 20-second no-feedback timer on the caller's Handler, which sets ErrorStatus when it
 * fires.
 */
package ota.api.OpenGate;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import nfc.api.GlobalVar;

public class OpenGate {
    // Posted after "Open": marks the gate as having received no feedback in time
    private static Runnable timer_OpenGate = new Runnable() {
        @Override
        public void run() {
            GlobalVar.BlockSync = true;
            GlobalVar.ErrorStatus = "NoFeedBack";

        }
    };

    public static void Hotel_OpenGate(Context mContext, Intent mGetIntent, Handler mHandlerTime) {
        Intent mIntent = mGetIntent;

        String intentAction = mIntent.getAction();
        String intentType = mIntent.getType();

        // Blocking first means any intent that fails the checks below leaves sync blocked.
        GlobalVar.BlockSync = true;

        if (intentType != null) {
            if (intentType.indexOf("melrato/odin") > -1) {
                String CommStr = mIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (CommStr == null) {
                    // A missing command unblocks sync but leaves EnableGate as it was.
                    GlobalVar.BlockSync = false;
                } else {
                    if (CommStr.equals("Open")) {
                        GlobalVar.EnableGate = "T";
                        GlobalVar.BlockSync = false;
                    } else if (CommStr.equals("Control") || CommStr.equals("TimeOut")) {
                        GlobalVar.EnableGate = "T";
                        GlobalVar.BlockSync = true;
                    }  else {
                        // Any other command, for example "Stop", disables the gate and blocks
                        // sync.
                        GlobalVar.BlockSync = true;
                        GlobalVar.EnableGate = "F";
                    }
                }
            }
        }
    }

    public static void Hotel_OpenGate1(Context mContext, Intent mGetIntent, Handler mHandlerTime ) {
        Intent mIntent = mGetIntent;

        String intentAction = mIntent.getAction();
        String intentType = mIntent.getType();


        GlobalVar.BlockSync = true;
        if (Intent.ACTION_SEND.equals(intentAction) && intentType != null) {
            if ("melrato/odin".equals(intentType)) {
                String CommStr = mIntent.getStringExtra(Intent.EXTRA_TEXT);
                // Only "Open" changes state here; other commands keep BlockSync true and
                // EnableGate unchanged.
                if ("Open".equals(CommStr)) {
                    GlobalVar.EnableGate = "T";
                    GlobalVar.BlockSync = false;
                }
            }
        }

    }

    public static void Hotel_OpenGate2(Context mContext, Intent mGetIntent, Handler mHandlerTime, SQLiteDatabase W_db ) {
        Intent mIntent = mGetIntent;

        String intentAction = mIntent.getAction();
        String intentType = mIntent.getType();

        if (Intent.ACTION_SEND.equals(intentAction) && intentType != null) {
            if ("melrato/odin".equals(intentType)) {
                String CommStr = mIntent.getStringExtra(Intent.EXTRA_TEXT);
                // Every matching intent cancels the pending timer. For example, "Open" at 0 s and
                // then "Control" at 5 s means ErrorStatus is never set.
                mHandlerTime.removeCallbacks(timer_OpenGate);
                if ("Open".equals(CommStr)) {
                    GlobalVar.EnableGate = "T";
                    GlobalVar.BlockSync = false;
                    // If no matching intent arrives within 20000 ms, the timer blocks sync and
                    // records "NoFeedBack".
                    mHandlerTime.postDelayed(timer_OpenGate, 20000);
                } else if ("Control".equals(CommStr) || "TimeOut".equals(CommStr)) {
                    GlobalVar.EnableGate = "T";
                    GlobalVar.BlockSync = true;
                } else if ("Stop".equals(CommStr)) {
                }
            }
        }

    }
    public static void PutData() {
        Intent reStore = new Intent();
        reStore.putExtra(Intent.EXTRA_TEXT,GlobalVar.ErrorStatus );
    }

}

/*
 * Upgrades the OTA database schema according to the stored old version. Only version 1 has a step,
 * which adds the table that VisibleEventKeeper defines, and any other old version leaves the
 * schema untouched; newVersion is not kept.
 */
package com.melrato.keybutler.ota.storage;

import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.util.debug.MyLog;

/**
 * Database migrator
 */
public class DatabaseMigrator {

    private final static String TAG = DatabaseMigrator.class.getSimpleName();

    private SQLiteDatabase mDB;
    private int mOldVersion;

    DatabaseMigrator(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDB = db;
        mOldVersion = oldVersion;
    }

    public void migrate() {
        switch (mOldVersion) {
            case 1:
                toV2();
                break;
            default:
                break;
        }
    }

    private void toV2() {
        MyLog.i(TAG, "toV2");
        mDB.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }
}

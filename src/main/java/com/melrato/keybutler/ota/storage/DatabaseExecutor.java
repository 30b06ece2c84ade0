/*
 * Wraps one SQLite file through a process-wide singleton that opens a single writable connection
 * and keeps it in mDatabase. The insert, replace, delete and query helpers all run on that
 * connection and catch exceptions rather than throwing them. Creation builds the tables whose SQL
 * comes from EventKeeper, PendingRequestKeeper and VisibleEventKeeper, and upgrades are handed to
 * DatabaseMigrator. deleteDB closes and removes the file, and the next singleton call reopens it,
 * which recreates it.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrato.keybutler.util.debug.MyLog;

class DatabaseExecutor extends SQLiteOpenHelper {

    private final static String TAG = DatabaseExecutor.class.getSimpleName();
    private static DatabaseExecutor mInstance;
    private Context mContext;
    SQLiteDatabase mDatabase;

    private static final String DB_NAME = "ota.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version; for
     * example, opening a version-1 file migrates it to 2.
     */
    private static final int DB_VERSION = 2;

    private DatabaseExecutor(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    synchronized static DatabaseExecutor singleton(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseExecutor(context);
        }

        if (mInstance.mDatabase == null) {
            mInstance.mDatabase = mInstance.getWritableDatabase();
        }

        // Only the context from the first call is kept, since later calls never replace it.
        if (mInstance.mContext == null) {
            mInstance.mContext = context;
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MyLog.i(TAG, "onCreate()");

        db.execSQL(EventKeeper.getTableCreationCommand());
        db.execSQL(PendingRequestKeeper.getTableCreationCommand());
        // For V2
        db.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.i(TAG, "onUpgrade(), oldVersion = " + oldVersion + ", newVersion = " + newVersion);

        DatabaseMigrator migrator = new DatabaseMigrator(db, oldVersion, newVersion);
        migrator.migrate();
    }

    synchronized void deleteDB() {
        mDatabase.close();
        mDatabase = null;
        mContext.deleteDatabase(DB_NAME);
    }

    synchronized boolean insert(String table, ContentValues values) {
        boolean retValue;

        try {
            // SQLite's insert returns -1 on failure, so false means either -1 or a caught
            // exception.
            retValue = (mDatabase.insert(table, null, values) != -1);
        } catch (Exception e) {
            retValue = false;
            e.printStackTrace();
        }

        return retValue;
    }

    synchronized boolean insertOrReplace(String table, ContentValues values) {
        boolean retValue;

        try {
            retValue = (mDatabase.replace(table, null, values) != -1);
        } catch (Exception e) {
            retValue = false;
            e.printStackTrace();
        }

        return retValue;
    }

    synchronized boolean delete(String table, String condition) {
        boolean retValue;

        try {
            // Returns true even when no row matches, because the deleted-row count is discarded;
            // condition is a raw WHERE clause with no bound arguments.
            mDatabase.delete(table, condition, null);
            retValue = true;
        } catch (Exception e) {
            retValue = false;
            e.printStackTrace();
        }

        return retValue;
    }

    synchronized Cursor query(String sql) {
        Cursor retValue = null;

        try {
            // Returns null on a failed query, so callers must check it before use; the cursor is
            // left open for the caller.
            retValue = mDatabase.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retValue;
    }
}

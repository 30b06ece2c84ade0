/*
 * Counts rows whose name column or columns equal a given name, per group or over the whole table,
 * and reports whether any count exceeds OwnQty. All three public forms build a COUNT query and
 * share Over, which checks every result row.
 */
package nfc.api.general_fun;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Called after a name was saved: true when, within one group (rows with the same value of
 * GroupField), more rows than OwnQty carry that name in Field or in Field2.
 */
public class DuplicateName {

	public static boolean CheckName(String Field, String Field2, String TableNM, String Name, String GroupField,
			int OwnQty, SQLiteDatabase W_db) {
		// A null or empty name is never reported as a duplicate and runs no query.
		if (Name == null || Name.equals(""))
			return false;
		// group by yields one count per group: with counts 1 and 2 and OwnQty 1, the second group
		// makes the result true.
		return Over("SELECT COUNT(*) FROM " + TableNM + " where " + Field + "=? or " + Field2 + "=? group by " + GroupField,
				new String[] { Name, Name }, OwnQty, W_db);
	}

	public static boolean CheckName(String Field, String TableNM, String Name, String GroupField, int OwnQty,
			SQLiteDatabase W_db) {
		if (Name == null || Name.equals(""))
			return false;
		return Over("SELECT COUNT(*) FROM " + TableNM + " where " + Field + "=? group by " + GroupField,
				new String[] { Name }, OwnQty, W_db);
	}

	// the same over the whole table
	public static boolean NoGroupCheckName(String Field, String Field2, String TableNM, String Name, int OwnQty,
			SQLiteDatabase W_db) {
		if (Name == null || Name.equals(""))
			return false;
		return Over("SELECT COUNT(*) FROM " + TableNM + " where " + Field + "=? or " + Field2 + "=?",
				new String[] { Name, Name }, OwnQty, W_db);
	}

	private static boolean Over(String sql, String[] args, int OwnQty, SQLiteDatabase W_db) {
		Cursor cursor = W_db.rawQuery(sql, args);
		boolean Duplicate = false;
		// Without group by the query yields a single row, so the loop runs once.
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) > OwnQty)
				Duplicate = true;
		}
		cursor.close();
		return Duplicate;
	}
}

/*
 * Keeps one text value per integer slot in a single SQLite table that SQLiteOpenHelper opens on
 * first use.
 */
package html5.game.wrapper.download.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Numbered text slots kept in SQLite, so that they survive a restart.
 */
public class CUserDatabase extends SQLiteOpenHelper {

	public CUserDatabase(Context context) {
		super(context, "userdata.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The slot as primary key is what lets update replace an existing row.
		db.execSQL("CREATE TABLE userdata (slot INTEGER PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null when the slot was never set.
	 */
	public String get(int slot) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT value FROM userdata WHERE slot = ?",
				new String[] { Integer.toString(slot) });
		try {
			// A stored NULL also reads back as null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void update(int slot, String value) {
		// Setting a slot twice keeps only the last value: update(3, 50000) then update(3, 60000)
		// leaves 60000.
		getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO userdata (slot, value) VALUES (?, ?)",
				new Object[] { slot, value });
	}
}

/*
 * Opens the app's SQLite database through SQLiteOpenHelper, which runs onCreate the first time to
 * build the favorites table, and checks whether the database file already exists.
 */
package ru.drarovio.statuses.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
	public static final String TAG = "DBHelper";
	
	static final String db_name = "Statuses";
	static final int db_version = 1;
	/**
	 * Static, so shared by every instance; each constructor call overwrites it with the context's
	 * database directory.
	 */
	private static String db_path = "/data/data/ru.drarovio.statuses/databases/";
	
	public DBHelper(Context context) {
		super(context, db_name, null, db_version);
		db_path = context.getDatabasePath(db_name).getParent() + "/";
	}

	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			String sql = "create table favorites( number integer primary key autoincrement, status_id integer, icon text, status text);";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage(), e);
		} finally {
			db.endTransaction();
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public boolean databaseExist() {
		File dbFile = new File(db_path + db_name);
		return dbFile.exists();
	}
}

/*
 * Defines the SQLite schema for two tables: users keyed by a text UUID with a username, a previous
 * name and an acceptance flag, and friends with a name and an email. The framework calls onCreate
 * when the database file is first created and onUpgrade when the stored version differs from the
 * one requested. Both paths end in the same two CREATE TABLE statements, so an upgrade discards
 * every stored row.
 */
package tormevan.android.anysend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZendDBHelpher extends SQLiteOpenHelper {

	private static final String TABLE_USERS = "table_users";
	private static final String TABLE_FRIENDS = "table_friends";
	private static final String COL_ID = "ID";
	private static final String COL_NAME = "Username";
	private static final String COL_OLD_NAME = "Oldname";
	private static final String COL_ACCEPT = "Accept";
	private static final String COL_UUID = "UUID";
	private static final String COL_FRIEND_NAME = "Friendname";
	private static final String COL_FRIEND_EMAIL = "friendmail";

	/**
	 * Username and UUID are NOT NULL, so an insert that omits either fails, while Oldname and
	 * Accept may stay empty.
	 */
	private static final String CREATE_DB = "CREATE TABLE " + TABLE_USERS + " ("
		+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COL_NAME + " TEXT NOT NULL, "
		+ COL_OLD_NAME + " TEXT, "
		+ COL_ACCEPT + " INTEGER,"
		+ COL_UUID + " TEXT NOT NULL);";
	
	private static final String CREATE_DB2 = "CREATE TABLE "  + TABLE_FRIENDS + " ("
		+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COL_FRIEND_NAME + " TEXT NOT NULL, "
		+ COL_FRIEND_EMAIL + " TEXT NOT NULL);";

	
	public ZendDBHelpher(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        //CREATE DB IF NOT EXIST
        db.execSQL(CREATE_DB);
        db.execSQL(CREATE_DB2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) {
		//REINITIALISE TABLES
		reset(db);
	}
	
	/**
	 * IF EXISTS lets this run even when a table was never created, and onCreate then rebuilds both
	 * tables empty.
	 */
	private void reset(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS + ";");
		onCreate(db);
    }
}

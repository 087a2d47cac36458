/*
 * Wraps the SQLite database built by the helper behind static fields, so one helper and one
 * writable handle are shared by every instance. Users are upserted by UUID and read back as User
 * objects, while friends are only appended and listed. Each query hands its cursor to the stored
 * Activity so that the Activity manages it. Lists come back sorted by the element types' natural
 * order.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.Vector;

public class ZendDatabase {
	private static final String DB_NAME = "zend.db";
	/**
	 * A different number from the one stored in the file makes the helper's onUpgrade drop and
	 * recreate both tables on the next open.
	 */
	private static final int DB_VERSION = 20;
	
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
	 * These are positions in the projection arrays the user queries build, not table positions, so
	 * they hold only while those arrays list ID, Username, Oldname, Accept, UUID in that order.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_NAME = 1;
	private static final int NUM_COL_OLD_NAME = 2;
	private static final int NUM_COL_ACCEPT = 3;
	private static final int NUM_COL_UUID = 4;
	
	/**
	 * These are positions in the friends projection, which lists ID, Friendname and friendmail in
	 * that order.
	 */
	private static final int NUM_COL_FRIEND_NAME = 1;
	private static final int NUM_COL_FRIEND_EMAIL = 2;

	
	//DATABASE
	private static ZendDBHelpher sqlDB = null;
	private static SQLiteDatabase db = null;
	
	private static Activity context = null;
	
	private static ZendDatabase instance = null;
	
	/**
	 * The helper and handle are created on the first construction only; later constructions reuse
	 * them but replace the Activity used for cursor management.
	 */
	public ZendDatabase(Activity context) {
		ZendDatabase.context = context;
		if (sqlDB == null) {
			sqlDB = new ZendDBHelpher(context, DB_NAME, null, DB_VERSION);
		}
		if (db == null) {
	    	db = sqlDB.getWritableDatabase();
		}
	}
	
	public static ZendDatabase getInstance(Activity context) {
		return (instance == null) ? new ZendDatabase(context) : instance;
	}
	
	/**
	 * First tries to update name and flag on the row with this UUID, and inserts only when zero
	 * rows changed, so Oldname is set only on insert: calling with oldname "a" and then "b" leaves
	 * "a".
	 */
	public void insertUser(String uuid, String username, String oldname, boolean accept) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, username);
		values.put(COL_ACCEPT, accept ? 1 : 0);
		int nbModif = db.update(TABLE_USERS, values, COL_UUID + "=?", new String[] { String.valueOf(uuid) });
		if ( nbModif == 0 ) {
			values.put(COL_OLD_NAME, oldname);
			values.put(COL_UUID, uuid);
	        db.insert(TABLE_USERS, null, values);
		}
	}
	
	/**
	 * Returns null when no row matches; if several rows share the UUID, the first one the cursor
	 * yields is used.
	 */
	public User getUser(String uuid) {
		String [] columns = {COL_ID, COL_NAME, COL_OLD_NAME, COL_ACCEPT, COL_UUID};
    	Cursor c = db.query(TABLE_USERS, columns, COL_UUID + "=?", new String[] { String.valueOf(uuid) }, null, null, null);
    	context.startManagingCursor(c);
    	User user = null;
    	if (c.moveToFirst()) user = getUser(c);
    	return user;
	}
	
	/**
	 * Returns the count of changed rows, 0 for an unknown UUID; unlike insertUser it never
	 * inserts.
	 */
	public int updateUser(String username, String uuid) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, username);
		return db.update(TABLE_USERS, values, COL_UUID + "=?", new String[] { String.valueOf(uuid) });
	}
	
	/**
	 * An unknown UUID counts as not accepted; for a known one, any nonzero Accept value reads as
	 * true.
	 */
	public boolean isTrusted(String uuid) {
		String [] columns = {COL_ID, COL_NAME, COL_OLD_NAME, COL_ACCEPT, COL_UUID};
    	Cursor c = db.query(TABLE_USERS, columns, COL_UUID + "=?", new String[] { String.valueOf(uuid) }, null, null, null);
    	context.startManagingCursor(c);
    	boolean accept_transfer;
		if (c.moveToFirst()) {
			User user = getUser(c);
			accept_transfer = user.accept_transfer;
    	} else accept_transfer = false;
    	return accept_transfer;
	}
	
    public Vector<User> getUserList() {
		String [] columns = {COL_ID, COL_NAME, COL_OLD_NAME, COL_ACCEPT, COL_UUID};
    	Cursor c = db.query(TABLE_USERS, columns, null, null, null, null, null);
    	context.startManagingCursor(c);
    	Vector<User> userList = new Vector<User>();
		if (c.moveToFirst()) {
        	do {
        		User user = getUser(c);
        		userList.addElement(user);
        	} while(c.moveToNext());
    	}
		Collections.sort(userList);
    	return userList;
    }
	
	/**
	 * Reads the cursor's current row by position; the ID column is fetched by the queries but not
	 * passed on.
	 */
	private User getUser(Cursor c) {
		return new User(c.getString(NUM_COL_NAME), c.getString(NUM_COL_OLD_NAME), (c.getInt(NUM_COL_ACCEPT) != 0), c.getString(NUM_COL_UUID));
	}
	
	/**
	 * Nothing checks for an existing row, so inserting the same friend twice stores two rows.
	 */
	public void insertFriend(Friend f) {
		ContentValues values = new ContentValues();
		values.put(COL_FRIEND_NAME, f.name);
		values.put(COL_FRIEND_EMAIL, f.email);
        db.insert(TABLE_FRIENDS, null, values);
	}
    
    public Vector<Friend> getFriends() {
		String [] columns = {COL_ID, COL_FRIEND_NAME, COL_FRIEND_EMAIL};
    	Cursor c = db.query(TABLE_FRIENDS, columns, null, null, null, null, null);
    	context.startManagingCursor(c);
    	Vector<Friend> friendList = new Vector<Friend>();
		if (c.moveToFirst()) {
        	do {
        		Friend f = new Friend(c.getString(NUM_COL_FRIEND_NAME), c.getString(NUM_COL_FRIEND_EMAIL));
        		friendList.addElement(f);
        	} while(c.moveToNext());
    	}
		// Collections.sort requires Friend to be Comparable and orders by its compareTo.
		Collections.sort(friendList);
    	return friendList;
    }
	
}

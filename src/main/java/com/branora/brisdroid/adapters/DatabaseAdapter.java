/*
 * Stores saved locations (alias, street, suburb) in a single SQLite table and offers insert,
 * delete, update, fetch-one and fetch-all operations on it. A caller constructs the adapter, calls
 * open() to create the helper and get a writable database, uses the data methods, then calls
 * close(). Every data method dereferences the database field that only open() sets. The nested
 * helper creates the table on first use and, when the version changes, drops and recreates it.
 * Queries return Cursors whose columns are named by the public KEY_ constants.
 */
package com.branora.brisdroid.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branora.brisdroid.utils.Log;

public class DatabaseAdapter {
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_STREET = "street";
    public static final String KEY_SUBURB = "suburb";
    public static final String KEY_ROWID = "_id";

    private static final String LOGTAG = "BrisDroid-DBAdapter";
    private static final String DATABASE_NAME = "brisdroid";
    private static final String DATABASE_TABLE = "locations";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops every stored location.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                KEY_ROWID  + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_ALIAS  + " TEXT, " +
                KEY_STREET + " TEXT, " +
                KEY_SUBURB + " TEXT);";

    private final Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public DatabaseAdapter(Context context) {
        this.context = context;

    }

    /**
     * Must run before any other method, since it creates both the helper and the database handle.
     * A failure to open surfaces as an SQLException from getWritableDatabase.
     */
    public DatabaseAdapter open() throws SQLException {
        helper  = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long addLocation(String alias, String street, String suburb) {
        ContentValues initialValues = new ContentValues();
        // null values are stored as SQL NULL
        if (alias == null) {
            initialValues.putNull(KEY_ALIAS);
        }
        else {
            initialValues.put(KEY_ALIAS, alias);
        }

        if (street == null) {
            initialValues.putNull(KEY_STREET);
        }
        else {
            initialValues.put(KEY_STREET, street);
        }

        if (suburb == null) {
            initialValues.putNull(KEY_SUBURB);
        }
        else {
            initialValues.put(KEY_SUBURB, suburb);
        }

        Log.d(LOGTAG, "Inserting row: %s, %s, %s", alias, street, suburb);
        // Returns the new _id, or -1 if SQLite rejects the insert.
        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteLocation(long rowId) {
        Log.d(LOGTAG, "Deleting row " + rowId);
        // True only when a row with that _id existed. The id is a long, so concatenating it into
        // the WHERE clause yields a plain numeric comparison.
        return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllLocations() {

    	// we use this SQL hack to get NULLs to be sorted last
    	String sqlHackTemplate = "(case WHEN %1$s COLLATE NOCASE IS NULL THEN 1 ELSE 0 END), %1$s";
    	// For alias the template yields "(case WHEN alias COLLATE NOCASE IS NULL THEN 1 ELSE 0
    	// END), alias". The CASE term is 0 for values and 1 for NULL, which pushes NULL rows last,
    	// and the bare column then orders the rest by its default collation. Keys go alias,
    	// suburb, street, the same precedence as SavedLocation.compareTo.
    	String orderBy = String.format("%s, %s, %s",
    			String.format(sqlHackTemplate, KEY_ALIAS),
    			String.format(sqlHackTemplate, KEY_SUBURB),
    			String.format(sqlHackTemplate, KEY_STREET));

    	return database.query(DATABASE_TABLE,
    			new String[] { KEY_ROWID, KEY_ALIAS, KEY_STREET, KEY_SUBURB },
    			null, null, null, null, orderBy);
    }

    public Cursor fetchLocation(long rowId) throws SQLException {
        Cursor mCursor = database.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, KEY_ALIAS, KEY_STREET, KEY_SUBURB },
                KEY_ROWID + "=" + rowId, null, null, null, null, null);

        if (mCursor != null) {
            // Leaves the cursor on the matching row. When no row matches, moveToFirst returns
            // false and the cursor is empty, so callers should check getCount before reading
            // columns, and they own closing the cursor.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateLocation(long rowId, String alias, String street, String suburb) {
        ContentValues args = new ContentValues();
        // null values are stored as SQL NULL
        if (alias == null) {
            args.putNull(KEY_ALIAS);
        }
        else {
            args.put(KEY_ALIAS, alias);
        }

        if (street == null) {
            args.putNull(KEY_STREET);
        }
        else {
            args.put(KEY_STREET, street);
        }

        if (suburb == null) {
            args.putNull(KEY_SUBURB);
        }
        else {
            args.put(KEY_SUBURB, suburb);
        }

        // Overwrites all three columns, so passing null clears a field. Returns true only if a row
        // with that _id was updated.
        return database.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops rather than migrates, so every saved location is lost whenever the version
            // changes.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
}

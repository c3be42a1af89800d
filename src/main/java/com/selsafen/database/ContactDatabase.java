/*
 * Wraps one SQLite file, calllogs.db, whose five tables the inner helper creates and rebuilds on a
 * version change. The generic insert, update, delete and query calls all go through the database
 * field, which stays null until open() fetches a writable handle from the helper, so callers must
 * call open() first. getCallCount and addCallLog call open() themselves. The helper is public so
 * callers can close the connection once they are done.
 */
package com.selsafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ContactDatabase {
    /**
     * Public so callers can close the connection, as SipEngine does after updating a contact's
     * status.
     */
    public final DatabaseHelper helper;
    private final Context context;
    /**
     * Null until open() runs; every method that uses it needs open() to have been called first.
     */
    private SQLiteDatabase database;

    public ContactDatabase(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * The row id that SQLiteDatabase.insert returns, or -1 on failure, is not passed back to the
     * caller.
     */
    public final void insert(String table, ContentValues values) {
        this.database.insert(table, null, values);
    }

    /**
     * Returns the number of rows changed; each ? in where takes the next whereArgs entry in order.
     */
    public final int update(String table, ContentValues values, String where, String[] whereArgs) {
        return this.database.update(table, values, where, whereArgs);
    }

    /**
     * Each ? in the where clause is bound to the next of whereArgs. A null where deletes every
     * row of the table.
     */
    public final int delete(String table, String where, String... whereArgs) {
        return this.database.delete(table, where, whereArgs);
    }

    /**
     * No selection arguments are bound, so any values must already be written into the SQL text.
     */
    public final Cursor query(String query) {
        return this.database.rawQuery(query, null);
    }

    /**
     * Returns this so the call can be chained, as in new ContactDatabase(ctx).open(). Each call
     * asks the helper again for its writable handle.
     */
    public final ContactDatabase open() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    /**
     * The noOfTimes of the contacts_log row for this contact, flag and host, or -1 without one.
     */
    public final int getCallCount(String number, String flag, String host) {
        open();
        Cursor c = this.database.rawQuery("select noOfTimes from contacts_log where contact_id=? and flag=? and loggedHost=?",
                new String[]{number, flag, host});
        try {
            // If several rows match, the first one the cursor returns is used.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // Closing in finally frees the cursor even when getInt throws.
            c.close();
        }
    }

    /**
     * Adds a contacts_log row stamped with the current time.
     */
    public final void addCallLog(String number, String flag, String count, String name, String host, String totalMin) {
        ContentValues values = new ContentValues();
        values.put("contact_id", number);
        values.put("flag", flag);
        // count is a string, but SQLite's integer affinity on noOfTimes stores numeric text such
        // as "3" as the integer 3.
        values.put("noOfTimes", count);
        values.put("contactName", name);
        // Milliseconds since the epoch, stored in the column declared long.
        values.put("time", System.currentTimeMillis());
        values.put("loggedHost", host);
        values.put("totalMin", totalMin);
        open();
        insert("contacts_log", values);
    }

    public final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 6. When an existing file holds a lower version, onUpgrade runs instead of
            // onCreate.
            super(context, "calllogs.db", null, 6);
        }

        @Override
        public final void onCreate(SQLiteDatabase db2) {
            db2.execSQL("create table contacts_log (_id integer primary key autoincrement,contact_id text, flag integer, noOfTimes integer, contactName text, time long, loggedHost text, totalMin text);");
            db2.execSQL("create table phone_book (_id integer primary key autoincrement,fname text, phno integer, status text);");
            db2.execSQL("create table im_messages (_id integer primary key autoincrement,from_no text, to_no text, type text, msg text, status text);");
            db2.execSQL("create table sms_history(_id integer primary key autoincrement, from_no text, to_no text, msg text, delivery_status, time long)");
            db2.execSQL("create table opcode(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)");
        }

        // Upgrades discard all stored data and recreate the schema
        @Override
        public final void onUpgrade(SQLiteDatabase db2, int oldVersion, int newVersion) {
            Log.e("On upgrading database", "Removing tables");
            db2.execSQL("DROP TABLE IF EXISTS contacts_log");
            db2.execSQL("DROP TABLE IF EXISTS phone_book");
            db2.execSQL("DROP TABLE IF EXISTS im_messages");
            db2.execSQL("DROP TABLE IF EXISTS sms_history");
            db2.execSQL("DROP TABLE IF EXISTS opcode");
            onCreate(db2);
        }
    }
}

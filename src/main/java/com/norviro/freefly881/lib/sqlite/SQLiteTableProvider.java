/*
 * Base for one table: its name is both the map key and the uri segment. By default, query, insert,
 * update and delete are single SQLiteDatabase calls on that table, using the selection the content
 * provider has already built. Subclasses provide the base uri and the schema creation, and may
 * override the rest.
 */
package com.norviro.freefly881.lib.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * One table behind SQLiteContentProvider. The provider hands every call for the table's URI to
 * these methods, so a subclass that filters by profile or removes files does it by overriding them.
 */
public abstract class SQLiteTableProvider {
    private final String tableName;

    protected SQLiteTableProvider(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public abstract Uri getBaseUri();

    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Tables whose schema did not change between versions keep this no-op.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No groupBy, having or limit; selection and arguments pass through unchanged.
        return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(SQLiteDatabase db, ContentValues values) {
        // Naming _ID as the null-column hack lets an empty ContentValues still insert a row, with
        // _id left to SQLite. The result is the new row id, or -1 on error.
        return db.insert(tableName, BaseColumns._ID, values);
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(tableName, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the return value is the number of rows removed.
        return db.delete(tableName, selection, selectionArgs);
    }

    /**
     * Drops the table itself, so a following "create table if not exists" starts it empty.
     */
    protected static void deleteTable(SQLiteDatabase db, String tableName) {
        // The name goes into the SQL text as is rather than as a bound argument.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}

/*
 * Caches each country's states in the states table and serves them without a profile filter. When
 * a query with arguments finds nothing, it asks SyncUtil to fetch states for the country given as
 * the first argument, but still returns the empty cursor. dropAndCreateTable empties the table by
 * rebuilding it.
 */
package com.norviro.freefly881.lib.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.norviro.freefly881.lib.utils.SyncUtil;

public class StateProvider extends SQLiteTableProvider {
    public static final String TABLE_NAME = "states";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends BaseColumns {
        String NAME = "name";

        String COUNTRY_ID = "country_id";
    }

    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static String getName(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.NAME));
    }

    public StateProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                Columns.NAME + " text, " +
                Columns.COUNTRY_ID + " integer" +
                ");");
    }

    @Override
    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = super.query(db, projection, selection, selectionArgs, sortOrder);
        // selectionArgs[0] is passed on as the country to sync, so queries with arguments must put
        // the country first. The synced rows are not in the cursor returned here; a later query
        // has to read them.
        if ((c.getCount() == 0) && (selectionArgs != null)) {
            SyncUtil.syncStateByCountry(selectionArgs[0]);
        }
        return c;
    }

    /**
     * createTable only builds a table when none exists, so deleteTable has to run first for the
     * rebuild to start empty.
     */
    public static void dropAndCreateTable(Context ctx) {
        SQLiteDatabase db = SQLiteContentProvider.getDB(ctx);
        deleteTable(db, TABLE_NAME);
        createTable(db);
    }
}

/*
 * Keeps the list of countries, with name, code, phone code and server id, in the countries table.
 * It has no userId column and no query override, so its rows are shared by all profiles.
 * dropAndCreateTable empties the table by dropping and rebuilding it.
 */
package com.norviro.freefly881.lib.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class CountryProvider extends SQLiteTableProvider {
    public static final String TABLE_NAME = "countries";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends BaseColumns {
        String NAME = "name";

        String COUNTRY_CODE = "code";

        String COUNTRY_PHONE_CODE = "phoneCode";

        String SERVER_ID = "serverId";
    }

    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static String getName(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.NAME));
    }

    public static String getCountryCode(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.COUNTRY_CODE));
    }

    public static String getCountryPhoneCode(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.COUNTRY_PHONE_CODE));
    }

    /**
     * The server id is read as an int, while the row id is read as a long.
     */
    public static int getServerId(Cursor c) {
        return c.getInt(c.getColumnIndex(Columns.SERVER_ID));
    }

    public CountryProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Static and private so that both onCreate and the static dropAndCreateTable build the same
     * schema.
     */
    private static void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                Columns.NAME + " text, " +
                Columns.COUNTRY_CODE + " text, " +
                Columns.COUNTRY_PHONE_CODE + " text, " +
                Columns.SERVER_ID + " integer" +
                ");");
    }

    /**
     * deleteTable must run before createTable: the create statement uses if not exists, so it only
     * builds a fresh table once the old one is gone.
     */
    public static void dropAndCreateTable(Context ctx) {
        SQLiteDatabase db = SQLiteContentProvider.getDB(ctx);
        deleteTable(db, TABLE_NAME);
        createTable(db);
    }

}

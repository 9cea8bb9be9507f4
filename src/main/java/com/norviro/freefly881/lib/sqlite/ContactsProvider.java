/*
 * Holds the active profile's contacts in the contacts table: names, phone and address fields, a
 * favourite flag, server ids and avatar paths. The static getters read single columns from a
 * positioned cursor. onCreate builds the full schema, and onUpgrade adds state and city to tables
 * created without them. query adds a userId condition for the active profile to every read. The
 * history provider joins call rows to this table on number and userId.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norviro.freefly881.lib.FreeFlyApplication;

public class ContactsProvider extends UserLinksProvider {
    public static final String TABLE_NAME = "contacts";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends UserLinksProvider.Columns {
        String FIRST_NAME = "firstName";

        String LAST_NAME = "lastName";

        String EMAIL = "email";

        String MOBILE_PHONE = "mobilePhone";

        String LINK = "link";

        String WEBSITE = "website";

        String OCCUPATION = "occupation";

        String ABOUT_ME = "aboutMe";

        String IS_FAVORITE = "isFavorite";

        String NUMBER = "number";

        String SERVER_ID = "serverId";

        String SERVER_AVATAR_PATH = "serverAvatarPath";

        String AVATAR_PATH = "avatarPath";

        String SIGN = "sign";

        String COMPANY = "company";

        String DISPLAYED_NAME = "displayed_name";

        String COUNTRY_ID = "country_id";

        String STATE = "state";

        String CITY = "city";
    }

    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static String getFirstName(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.FIRST_NAME));
    }

    public static String getLastName(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.LAST_NAME));
    }

    /**
     * The favourite flag is an integer column; only the value 1 counts as true, so 0 or any other
     * number reads as false.
     */
    public static boolean isFavorite(Cursor c) {
        return c.getInt(c.getColumnIndex(Columns.IS_FAVORITE)) == 1;
    }

    public static long getNumber(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.NUMBER));
    }

    public ContactsProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        // This schema already includes state and city, so a table created here is left alone by
        // the column check in onUpgrade.
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                Columns.FIRST_NAME + " text, " +
                Columns.LAST_NAME + " text, " +
                Columns.NUMBER + " text," +
                Columns.EMAIL + " text," +
                Columns.COUNTRY_ID + " integer," +
                Columns.STATE + " text," +
                Columns.CITY + " text," +
                Columns.MOBILE_PHONE + " text," +
                Columns.LINK + " text," +
                Columns.WEBSITE + " text," +
                Columns.OCCUPATION + " text," +
                Columns.ABOUT_ME + " text," +
                Columns.IS_FAVORITE + " integer," +
                Columns.SERVER_ID + " integer," +
                Columns.SERVER_AVATAR_PATH + " text," +
                Columns.AVATAR_PATH + " text, " + Columns.SIGN + " text," + Columns.COMPANY + " text, " + Columns.DISPLAYED_NAME + " text, " +

                ContactsProvider.Columns.USER_ID + " integer" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step from version 2 to 3 is handled; any other pair of versions leaves
        // the table as it is.
        if (oldVersion == 2 && newVersion == 3) {
            // A LIMIT 0 query returns no rows but still reports the table's column names, which is
            // all the check needs.
            Cursor mCursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
            // Both columns are added in one step, so the presence of state alone decides whether
            // both ALTER statements run; running them on a table that already has the columns
            // would fail with a duplicate column error.
            if (mCursor.getColumnIndex(Columns.STATE) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.STATE + " text;");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.CITY + " text;");
            }
            mCursor.close();
        }
    }

    @Override
    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The profile filter is appended after the caller's parenthesised selection, e.g.
        // "isFavorite=1 OR firstName=?" becomes "(isFavorite=1 OR firstName=?) AND
        // contacts.userId=4", so favourites of other profiles never match.
        String userIdWhere = "";
        if (!TextUtils.isEmpty(selection)) {
            userIdWhere = "(" + selection + ") AND ";
        }

        userIdWhere = userIdWhere + TABLE_NAME + "." + ContactsProvider.Columns.USER_ID + "=" + FreeFlyApplication.getInstance().getProfileId();
        return super.query(db, projection, userIdWhere, selectionArgs, sortOrder);
    }

}

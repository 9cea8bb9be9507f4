/*
 * Stores details of people who are not saved as contacts in the notaddedcontacts table, with a
 * schema that mirrors contacts. Most column names carry a notAdded prefix, which keeps them
 * distinct from contacts columns when both tables appear in the history join. The class derives
 * straight from SQLiteTableProvider and has no userId column and no query override, so its rows
 * are not split by profile even though Columns inherits the USER_ID name.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class NotAddedContactsProvider extends SQLiteTableProvider {
    public static final String TABLE_NAME = "notaddedcontacts";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends UserLinksProvider.Columns {
        String FIRST_NAME = "notAddedFirstName";

        String LAST_NAME = "notAddedLastName";

        String NUMBER = "notAddedNumber";

        String EMAIL = "notAddedEmail";

        String MOBILE_PHONE = "notAddedMobilePhone";

        String LINK = "notAddedLink";

        /**
         * website, occupation, state and city have no prefix and share names with contacts
         * columns, so a query that joins both tables must qualify them by table.
         */
        String WEBSITE = "website";

        String OCCUPATION = "occupation";

        String ABOUT_ME = "notAddedAboutMe";

        String SERVER_ID = "notAddedServerId";

        String SERVER_AVATAR_PATH = "notAddedServerAvatarPath";

        String AVATAR_PATH = "notAddedAvatarPath";

        String COMPANY = "notAddedCompany";

        String COUNTRY_ID = "notAddedCountryId";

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
     * This reads the prefixed notAddedNumber column, not the plain number column used by the other
     * tables.
     */
    public static long getNumber(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.NUMBER));
    }

    public NotAddedContactsProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        // This schema already contains state and city, so a new table is left alone by onUpgrade.
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                NotAddedContactsProvider.Columns.FIRST_NAME + " text, " +
                NotAddedContactsProvider.Columns.LAST_NAME + " text, " +
                NotAddedContactsProvider.Columns.NUMBER + " text," +
                NotAddedContactsProvider.Columns.EMAIL + " text," +
                NotAddedContactsProvider.Columns.MOBILE_PHONE + " text," +
                NotAddedContactsProvider.Columns.LINK + " text," +
                NotAddedContactsProvider.Columns.WEBSITE + " text," +
                NotAddedContactsProvider.Columns.OCCUPATION + " text," +
                NotAddedContactsProvider.Columns.ABOUT_ME + " text," +
                NotAddedContactsProvider.Columns.SERVER_ID + " integer," +
                NotAddedContactsProvider.Columns.SERVER_AVATAR_PATH + " text," +
                NotAddedContactsProvider.Columns.AVATAR_PATH + " text, " + Columns.COMPANY + " text, " + Columns.COUNTRY_ID + " integer, " + Columns.STATE + " text, " + Columns.CITY + " text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // As with contacts, only the step from 2 to 3 is handled: the LIMIT 0 probe reads column
        // names without fetching rows, and both ALTER statements run only when state is missing.
        if (oldVersion == 2 && newVersion == 3) {
            Cursor mCursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
            if (mCursor.getColumnIndex(Columns.STATE) == -1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.STATE + " text;");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.CITY + " text;");
            }
            mCursor.close();
        }
    }
}

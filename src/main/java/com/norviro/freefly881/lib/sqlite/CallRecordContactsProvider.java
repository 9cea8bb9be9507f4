/*
 * Keeps the numbers chosen for call recording, per profile, in the callrecords table, and reads
 * them back for the active profile only. It shares its schema and query rule with the blacklist
 * table; only the table name and URI differ.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norviro.freefly881.lib.FreeFlyApplication;

public class CallRecordContactsProvider extends UserLinksProvider {
    public static final String TABLE_NAME = "callrecords";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends UserLinksProvider.Columns {
        String NUMBER = "number";

        String CONTACT_ID = "contactId";
    }

    /**
     * The getters find columns by name, so the row must come from a projection that includes them.
     */
    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static long getNumber(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.NUMBER));
    }


    public static long getContactsId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.CONTACT_ID));
    }

    public CallRecordContactsProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        // On conflict replace lets a repeated _id overwrite the stored entry rather than raise a
        // constraint error.
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                Columns.NUMBER + " text," + Columns.CONTACT_ID + " integer, " +
                CallRecordContactsProvider.Columns.USER_ID + " integer" +
                ");");
    }

    @Override
    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An empty or null selection yields just "callrecords.userId=<profile>"; a non-empty one
        // is parenthesised first so its own AND and OR terms stay grouped, e.g. "number=?" becomes
        // "(number=?) AND callrecords.userId=3".
        String userIdWhere = "";
        if (!TextUtils.isEmpty(selection)) {
            userIdWhere = "(" + selection + ") AND ";
        }

        userIdWhere = userIdWhere + TABLE_NAME + "." + CallRecordContactsProvider.Columns.USER_ID + "=" + FreeFlyApplication.getInstance().getProfileId();
        return super.query(db, projection, userIdWhere, selectionArgs, sortOrder);
    }
}

/*
 * Keeps voice mails scheduled for delivery in the scheduledvoicemails table, with the target
 * number and contact, the length, file name and path, and the creation and delivery times. There
 * is no query override, so unlike the other tables with a userId column, reads here are not
 * limited to the active profile.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ScheduledVoiceMailsProvider extends UserLinksProvider {

    public static final String TABLE_NAME = "scheduledvoicemails";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends UserLinksProvider.Columns {
        String NUMBER = "number";

        String CONTACT_ID = "contactId";

        String LENGTH = "length";

        String CREATION_DATE = "creation_date";
        String DELIVERY_DATE = "delivery_date";

        String FILE_NAME = "received_name";

        String SCHEDULED_VOICE_MAIL_PATH = "voice_mail_path";

    }

    /**
     * The cursor must be on a row and include the named column, since the index is looked up by
     * name.
     */
    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    public static long getNumber(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.NUMBER));
    }

    public ScheduledVoiceMailsProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        // On conflict replace makes an insert with an existing _id overwrite that scheduled entry
        // instead of failing.
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key on conflict replace, " +
                Columns.CONTACT_ID + " text, " +
                Columns.NUMBER + " text, " +
                Columns.LENGTH + " bigint, " +
                Columns.CREATION_DATE + " bigint, " +
                Columns.DELIVERY_DATE + " bigint, " +
                Columns.USER_ID + " integer, " +
                Columns.SCHEDULED_VOICE_MAIL_PATH + " text, " +
                Columns.FILE_NAME + " text" +
                ");");
    }
}

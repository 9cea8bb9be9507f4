/*
 * Records calls per profile in history_contacts: the number, start time, duration, status, a
 * comma-separated list of recording files and an optional voice mail file. Plain queries and
 * deletes are limited to the active profile's rows. A projection whose first entry is "JOIN"
 * switches query to hand-built SQL that left-joins contacts, and for long projections
 * notaddedcontacts as well, to attach names to each call. The private helpers assemble the column
 * list and join conditions for that SQL. Delete removes the files named in the matching rows
 * before it removes the rows.
 */
package com.norviro.freefly881.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norviro.freefly881.lib.FreeFlyApplication;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

public class HistoryRecordsProvider extends UserLinksProvider {
    public static final String TABLE_NAME = "history_contacts";

    public static final Uri URI = Uri.parse("content://com.norviro.freefly881/" + TABLE_NAME);

    public interface Columns extends UserLinksProvider.Columns {
        String CALL_DURATION = "call_duration";

        String CONTACT_NUMBER = "contact_number";

        String RECORDS = "records";

        String DATE = "call_date";

        String STATUS_CODE = "status_code";

        String VOICE_MAIL_NAME = "voice_mail_name";

        String VOICE_MAIL_SIZE = "voice_mail_size";

        String VOICE_MAIL_PATH = "voice_mail_path";
    }

    public static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns._ID));
    }

    /**
     * The date is stored as milliseconds in a bigint column and wrapped in a Date on read.
     */
    public static Date getDate(Cursor c) {
        return new Date(c.getLong(c.getColumnIndex(Columns.DATE)));
    }

    public static long getCallDuration(Cursor c) {
        return c.getLong(c.getColumnIndex(Columns.CALL_DURATION));
    }

    public static String getRecords(Cursor c) {
        return c.getString(c.getColumnIndex(Columns.RECORDS));
    }

    public HistoryRecordsProvider() {
        super(TABLE_NAME);
    }

    @Override
    public Uri getBaseUri() {
        return URI;
    }

    public void onCreate(SQLiteDatabase db) {
        // Unlike the other tables here, _id uses autoincrement, so ids of deleted calls are not
        // reused and each insert adds a new row.
        db.execSQL("create table if not exists " + TABLE_NAME +
                "(" +
                Columns._ID + " integer primary key autoincrement, " +

                Columns.CONTACT_NUMBER + " text, " +
                Columns.DATE + " bigint, " +

                Columns.CALL_DURATION + " bigint, " +
                Columns.STATUS_CODE + " integer, " +
                Columns.RECORDS + " text, " +

                Columns.USER_ID + " integer, " +

                Columns.VOICE_MAIL_NAME + " text, " +
                Columns.VOICE_MAIL_SIZE + " text, " +
                Columns.VOICE_MAIL_PATH + " text" +
                ");");
    }

    @Override
    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor mCursor;

        // A projection starting with "JOIN" requests a raw joined query with contacts data
        if ((projection != null) && (projection.length > 0) && "JOIN".equals(projection[0])) {

            // The profile id is written directly into the SQL text; only the caller's selection
            // uses bound arguments.
            String userId = FreeFlyApplication.getInstance().getProfileId();
            // With both a selection and its arguments, each matching call is joined to any contact
            // of the same profile with that number; calls with no such contact still appear, with
            // null contact columns.
            if ((selection != null) && (selectionArgs != null)) {
                selection = "(" + selection + ") AND " + TABLE_NAME + "." + HistoryRecordsProvider.Columns.USER_ID + "=" + userId;

                String sql = String.format("SELECT " + getStringFromColumnsArrayForJoinRequest(projection) + " FROM %s LEFT JOIN %s ON " +
                        getWhereStringForJoinRequest() +
                        " WHERE " + selection + " ORDER BY " + sortOrder + ";", HistoryRecordsProvider.TABLE_NAME, ContactsProvider.TABLE_NAME);

                mCursor = db.rawQuery(sql, selectionArgs);
            } else {
                String sql;
                // Projections with more than 12 entries, marker included, also join
                // notaddedcontacts and leave out calls dated after the current time. Both branches
                // group by contact number, so each number yields one row.
                if (projection.length > 12) {
                    // MAX makes SQLite take each number's other columns from its newest call.
                    sql = String.format("SELECT " + getStringFromColumnsArrayForJoinRequest(projection) +
                            ", MAX(" + TABLE_NAME + "." + Columns.DATE + ") FROM %s LEFT JOIN %s ON " +
                            getWhereStringForJoinRequest() +
                            " LEFT JOIN %s ON " + getWhereStringForNotAddedJoinRequest() +
                            " WHERE " + HistoryRecordsProvider.TABLE_NAME + "." + HistoryRecordsProvider.Columns.USER_ID + "=" + userId +
                            " AND + " + HistoryRecordsProvider.Columns.DATE + " <= " + new Date().getTime() +
                            " GROUP BY " + Columns.CONTACT_NUMBER +
                            " ORDER BY " + sortOrder + ";", HistoryRecordsProvider.TABLE_NAME, ContactsProvider.TABLE_NAME,
                            NotAddedContactsProvider.TABLE_NAME);
                } else {
                    // Without MAX, SQLite takes the other columns of each grouped number from an
                    // arbitrary one of its calls.
                    sql = String.format("SELECT " + getStringFromColumnsArrayForJoinRequest(projection) + " FROM %s LEFT JOIN %s ON " +
                            getWhereStringForJoinRequest() +
                            " WHERE " + HistoryRecordsProvider.TABLE_NAME + "." + HistoryRecordsProvider.Columns.USER_ID + "=" + userId +
                            " GROUP BY " + Columns.CONTACT_NUMBER +
                            " ORDER BY " + sortOrder + ";", HistoryRecordsProvider.TABLE_NAME, ContactsProvider.TABLE_NAME);
                }

                // This SQL has no placeholders, so no arguments are bound.
                mCursor = db.rawQuery(sql, null);
            }

        } else {
            // Without the JOIN marker, the caller's selection is parenthesised, combined with the
            // profile filter and passed to the inherited query.
            String userIdWhere = "";
            if (!TextUtils.isEmpty(selection)) {
                userIdWhere = "(" + selection + ") AND ";
            }

            userIdWhere = userIdWhere + TABLE_NAME + "." + HistoryRecordsProvider.Columns.USER_ID + "=" + FreeFlyApplication.getInstance().getProfileId();
            mCursor = super.query(db, projection, userIdWhere, selectionArgs, sortOrder);
        }
        return mCursor;
    }

    @Override
    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        String userIdWhere = "";
        if (!TextUtils.isEmpty(selection)) {
            userIdWhere = "(" + selection + ") AND ";
        }

        userIdWhere = userIdWhere + TABLE_NAME + "." + HistoryRecordsProvider.Columns.USER_ID + "=" + FreeFlyApplication.getInstance().getProfileId();
        // The rows are read first, with the same filter as the delete, so their file paths are
        // still available.
        Cursor c = db.query(TABLE_NAME, new String[]{Columns.RECORDS, Columns.VOICE_MAIL_PATH}, userIdWhere, selectionArgs, null, null, null);
        if ((c != null) && (c.getCount() != 0)) {
            while (c.moveToNext()) {
                String fileListString = c.getString(0);
                if (!TextUtils.isEmpty(fileListString)) {
                    // The records column holds file paths separated by commas, and each path is
                    // deleted in turn; for example "a.3gp,b.3gp" removes two files. A delete that
                    // fails is not reported, and the loop moves on.
                    StringTokenizer st = new StringTokenizer(fileListString, ",");
                    while (st.hasMoreTokens()) {
                        String filePath = st.nextToken();
                        File file = new File(filePath);
                        file.delete();
                    }
                }
                String filePath = c.getString(1);
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    file.delete();
                }
            }
            c.close();
        }
        // The rows are removed using the same profile-limited condition that was used to find
        // their files.
        return super.delete(db, userIdWhere, selectionArgs);
    }

    /**
     * Builds the SELECT list from projection entry 1 onward, skipping the JOIN marker. With more
     * than 6 entries, entry 2 is aliased contact_id; with more than 12, entry 10 is aliased
     * notaddedcontact_id. For example, a 7-entry projection gives entries 1 to 6 with entry 2 as
     * contact_id. The trailing ", " is cut at the end, so at least one column must follow the
     * marker; with none the builder is empty and the delete call throws.
     */
    private String getStringFromColumnsArrayForJoinRequest(String[] projection) {
        int projectionLength = projection.length;
        StringBuilder builder = new StringBuilder();

        for (int i = 1; i < projectionLength; i++) {
            if (projection.length > 6 && i == 2) {
                builder.append(projection[i]).append(" AS contact_id").append(", ");
            } else if (projection.length > 12 && i == 10) {
                builder.append(projection[i]).append(" AS notaddedcontact_id").append(", ");
            } else {
                builder.append(projection[i]).append(", ");
            }
        }

        int length = builder.length();
        builder.delete(length - 2, length);

        return builder.toString();
    }

    /**
     * Contacts are matched on both number and userId, so a contact saved under another profile
     * with the same number is never attached.
     */
    private String getWhereStringForJoinRequest() {
        return String.format(" %s.%s = %s.%s AND %s.%s = %s.%s",
                HistoryRecordsProvider.TABLE_NAME, HistoryRecordsProvider.Columns.CONTACT_NUMBER,
                ContactsProvider.TABLE_NAME, ContactsProvider.Columns.NUMBER,
                HistoryRecordsProvider.TABLE_NAME, HistoryRecordsProvider.Columns.USER_ID,
                ContactsProvider.TABLE_NAME, ContactsProvider.Columns.USER_ID);
    }

    /**
     * Not-added contacts are matched on number alone; their table has no userId column.
     */
    private String getWhereStringForNotAddedJoinRequest() {
        return String.format(" %s.%s = %s.%s", HistoryRecordsProvider.TABLE_NAME, HistoryRecordsProvider.Columns.CONTACT_NUMBER,
                NotAddedContactsProvider.TABLE_NAME, NotAddedContactsProvider.Columns.NUMBER);
    }
}

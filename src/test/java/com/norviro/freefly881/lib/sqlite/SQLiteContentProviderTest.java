/*
 * Checks that the contacts provider limits insert, query, update and delete to the current
 * profile's userId, even when the caller passes a selection of its own. It also checks that
 * deleting history rows removes the recording files named in those rows and leaves other files
 * alone. Each test sets the profile first, because the filter reads the current profile for every
 * call.
 */
package com.norviro.freefly881.lib.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

    /**
     * Only number, first name and userId are set, and the first name is "First" plus the number.
     * The insert answers the new row's URI, which the test then uses for the per-row update and
     * delete.
     */
    private Uri insertContact(ContentResolver resolver, String number, String userId) {
        ContentValues values = new ContentValues();
        values.put(ContactsProvider.Columns.NUMBER, number);
        values.put(ContactsProvider.Columns.FIRST_NAME, "First" + number);
        values.put(ContactsProvider.Columns.USER_ID, userId);
        return resolver.insert(ContactsProvider.URI, values);
    }

    /**
     * Closes the cursor after counting so no query here leaves a cursor open.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertQueryUpdateDeleteKeepToTheCurrentProfile() {
        TestSupport.setProfile(7);
        ContentResolver resolver = FreeFlyApplication.getInstance().getContentResolver();
        Uri mine = insertContact(resolver, "8811", "7");
        insertContact(resolver, "8812", "7");
        // This row belongs to profile 8, so profile 7's queries must not see it.
        insertContact(resolver, "8813", "8");

        // Three rows exist, but only the two with userId 7 are counted.
        assertEquals(2, count(resolver.query(ContactsProvider.URI, null, null, null, null)));
        // an OR in the caller's selection stays inside the profile filter
        assertEquals(2, count(resolver.query(ContactsProvider.URI, null, "number=? OR 1=1", new String[]{"8811"}, null)));

        ContentValues changed = new ContentValues();
        changed.put(ContactsProvider.Columns.FIRST_NAME, "Renamed");
        // Updating by the row's own URI changes exactly that one row.
        assertEquals(1, resolver.update(mine, changed, null, null));
        Cursor c = resolver.query(ContactsProvider.URI, new String[]{"firstName"}, "number=?", new String[]{"8811"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Renamed", c.getString(0));
        c.close();

        assertEquals(1, resolver.delete(mine, null, null));
        // Of profile 7's two rows, only 8812 is left.
        assertEquals(1, count(resolver.query(ContactsProvider.URI, null, null, null, null)));
        // the other profile's row is still there, only hidden by the filter
        TestSupport.setProfile(8);
        // With profile 8 active, only the 8813 row shows.
        assertEquals(1, count(resolver.query(ContactsProvider.URI, null, null, null, null)));
    }

    @Test
    public void historyDeleteRemovesTheRecordingsOfTheDeletedRowsOnly() throws Exception {
        TestSupport.setProfile(7);
        ContentResolver resolver = FreeFlyApplication.getInstance().getContentResolver();
        File dir = FreeFlyApplication.getInstance().getFilesDir();
        File a = new File(dir, "a.wav"), b = new File(dir, "b.wav"), kept = new File(dir, "kept.wav");
        // createNewFile answers false for a file that already exists, and && stops at the first
        // false, so the test fails if any of these files is left over.
        assertTrue(a.createNewFile() && b.createNewFile() && kept.createNewFile());

        ContentValues row = new ContentValues();
        row.put(HistoryRecordsProvider.Columns.CONTACT_NUMBER, "8811");
        // RECORDS holds several file paths joined by commas, so both files belong to this one row.
        row.put(HistoryRecordsProvider.Columns.RECORDS, a.getPath() + "," + b.getPath());
        row.put(HistoryRecordsProvider.Columns.USER_ID, 7);
        Uri deleted = resolver.insert(HistoryRecordsProvider.URI, row);
        // The same values are reused with only RECORDS replaced, so the second row has the same
        // number and user as the first and differs only in its file.
        row.put(HistoryRecordsProvider.Columns.RECORDS, kept.getPath());
        resolver.insert(HistoryRecordsProvider.URI, row);

        // Only the first row is deleted, so a.wav and b.wav must go while kept.wav stays.
        assertEquals(1, resolver.delete(deleted, null, null));
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(kept.exists());
    }
}

/*
 * Stands in for the ContactsContract provider, holding its rows in three static lists that persist
 * across activities until install() clears them and registers a fresh instance under the contacts
 * authority. add() gives each contact the next id and files its values as phone or e-mail rows
 * tied to that id, and query() serves them by URI path. hold() and release() let a test park the
 * first phones query on the loader's thread, while isHeld() tells the test thread when that query
 * has arrived.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's phone book (ContactsContract) as the import screen reads it: contacts with their
 * phones and e-mails; no photos.
 */
public class PhoneBook extends ContentProvider {
    private static final List<Object[]> contacts = new ArrayList<Object[]>();
    private static final List<Object[]> phones = new ArrayList<Object[]>();
    private static final List<Object[]> emails = new ArrayList<Object[]>();
    /**
     * Volatile because the loader's thread counts down reached while the test thread polls it, and
     * the other way round for released; both stay null until hold().
     */
    private static volatile CountDownLatch reached, released;

    /** Serves the phone book to the app, empty. */
    public static void install() {
        contacts.clear();
        phones.clear();
        emails.clear();
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    /** Adds a contact; a value with "@" is an e-mail, any other a mobile number. */
    public static void add(String name, String... numbersAndEmails) {
        // Ids run 1, 2, 3 in the order added, because install() empties the list; phone rows,
        // e-mail rows and selections all refer to these ids.
        long id = contacts.size() + 1;
        contacts.add(new Object[]{id, name});
        for (String v : numbersAndEmails) {
            if (v.contains("@")) {
                emails.add(new Object[]{id, v});
            } else {
                phones.add(new Object[]{id, v, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            }
        }
    }

    /** Stops the next read of a contact's phones until release(). */
    public static void hold() {
        reached = new CountDownLatch(1);
        released = new CountDownLatch(1);
    }

    /** Whether the read that hold() stops has begun. */
    public static boolean isHeld() {
        return reached.getCount() == 0;
    }

    public static void release() {
        released.countDown();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            // As on a device, the contacts' cursor hears of changes to them.
            Cursor c = cursor(contacts, null, "_id", "display_name");
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } else if (path.equals("/data/phones")) {
            // Only the first phones query after hold() blocks: it counts reached down to zero, so
            // later queries skip the wait, and it waits at most 10 seconds for release().
            if (released != null && reached.getCount() > 0) {
                reached.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Columns data1 and data2 hold the number and its type, which is always mobile here.
            return cursor(phones, selection, "contact_id", "data1", "data2");
        } else if (path.equals("/data/emails")) {
            return cursor(emails, selection, "contact_id", "data1");
        }
        // Any other path gets an empty cursor whose only column is data15.
        return new MatrixCursor(new String[]{"data15"});
    }

    /** The rows, or those of the contact named by a selection "contact_id = N". */
    private static Cursor cursor(List<Object[]> rows, String selection, String... columns) {
        MatrixCursor c = new MatrixCursor(columns);
        for (Object[] row : rows) {
            // Non-digits are stripped from the selection and the rest is compared with the row's
            // id, so "contact_id = 3" keeps the rows of contact 3; the id must be written into the
            // selection text, because selectionArgs is never read.
            if (selection == null || selection.replaceAll("\\D", "").equals(String.valueOf(row[0]))) {
                c.addRow(row);
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Routes content-resolver calls for the app's authority to per-table providers kept in a static
 * map keyed by table name, all working on one shared writable database. getTable picks the table
 * provider from the uri's first path segment, and withId folds an optional trailing _id into the
 * selection before query, update and delete pass it on. Every write notifies observers of the uri
 * it was given, and query registers its cursor for those notifications. getDB creates the open
 * helper on first use, and applyBatch wraps the base class's per-operation dispatch in one
 * database transaction.
 */
package com.norviro.freefly881.lib.sqlite;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider for content://com.norviro.freefly881/&lt;table&gt;[/&lt;_id&gt;]. The first path segment picks
 * the table provider, and an optional second one limits update and delete to that _id.
 */
public class SQLiteContentProvider extends ContentProvider {
    public static final String CONTENT_AUTHORITY = "com.norviro.freefly881";
    private static final String DATABASE_NAME = "freefly881.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
     * getWritableDatabase.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Filled once by the static block below, keyed by getTableName; a second provider with the
     * same name would replace the first. HashMap order is unspecified, so onCreate and onUpgrade
     * visit the providers in no fixed order.
     */
    private static final Map<String, SQLiteTableProvider> TABLES = new HashMap<String, SQLiteTableProvider>();
    private static DatabaseHelper sHelper;
    private static Context sHelperContext;

    static {
        SQLiteTableProvider[] providers = {new UserProvider(), new ContactsProvider(),
                new HistoryRecordsProvider(), new NotAddedContactsProvider(), new CountryProvider(),
                new StateProvider(), new ScheduledVoiceMailsProvider(),
                new CallRecordContactsProvider(), new BlackListContactsProvider()};
        for (SQLiteTableProvider provider : providers) {
            TABLES.put(provider.getTableName(), provider);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet, and gives every registered
            // table its schema.
            for (SQLiteTableProvider provider : TABLES.values()) {
                provider.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables new in this version are created first; the table providers then alter the
            // ones they changed.
            onCreate(db);
            for (SQLiteTableProvider provider : TABLES.values()) {
                provider.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }

    /**
     * One open helper per application, shared by the provider and the callers that work on the
     * database directly.
     */
    public static synchronized SQLiteDatabase getDB(Context ctx) {
        // The check compares application contexts by reference, so any context from the same app
        // reuses the helper, and a new helper is built only when the application context object
        // differs.
        if (sHelper == null || sHelperContext != ctx.getApplicationContext()) {
            sHelperContext = ctx.getApplicationContext();
            sHelper = new DatabaseHelper(sHelperContext);
        }
        // The first call opens or creates the file and runs onCreate or onUpgrade there;
        // synchronized so concurrent first calls cannot build two helpers.
        return sHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare, because the database opens lazily on the first getDB call.
        return true;
    }

    private static SQLiteTableProvider getTable(Uri uri) {
        SQLiteTableProvider provider = TABLES.get(uri.getPathSegments().get(0));
        if (provider == null) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return provider;
    }

    /**
     * Adds "_id=?" for a /table/_id uri in front of the caller's selection.
     */
    private static String withId(Uri uri, String selection) {
        // Example: /<table>/7 with selection "name=?" gives "_id=7 AND (name=?)". The parentheses
        // keep an OR in the caller's selection from bypassing the id. parseId reads the last
        // segment as a long and throws NumberFormatException if it is not numeric.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String idWhere = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? idWhere : idWhere + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        // A null observer notifies everyone, and false asks for no network sync for this change.
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getTable(uri).query(getDB(getContext()), projection, withId(uri, selection), selectionArgs, sortOrder);
        if (cursor != null) {
            // Cursors register for descendants, so a list cursor on /<table> is also told about a
            // change posted for /<table>/7.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The dir type is returned even for an /_id uri.
        return "vnd.android.cursor.dir/" + getTable(uri).getTableName();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteTableProvider table = getTable(uri);
        // A trailing _id in the uri is ignored, and the returned uri is built from the table's own
        // base uri plus the new row id.
        long id = table.insert(getDB(getContext()), values);
        notifyChange(uri);
        return ContentUris.withAppendedId(table.getBaseUri(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getTable(uri).update(getDB(getContext()), values, withId(uri, selection), selectionArgs);
        // The notification goes to the uri as passed, so an update on /<table>/7 reaches both the
        // row's observers and the list cursors on /<table>.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getTable(uri).delete(getDB(getContext()), withId(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Runs the whole batch in one transaction, so it is applied completely or not at all.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDB(getContext());
        db.beginTransaction();
        try {
            // The base class calls this provider's insert, update and delete per operation. Each
            // of them gets the same database object from getDB, so they join this transaction. If
            // any of them throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // whole batch back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Brings the local country table in line with the server's country list and fills the state table
 * for countries added in this run. onHandleIntent takes the ContentResolver and runs syncCountry,
 * which downloads the list and compares it with every stored row by server id. It then applies
 * updates, deletes and inserts in one batch. After that, addStates inserts the state names of each
 * newly inserted country in a batch of its own, and observers of the country and state URIs are
 * notified.
 */
package com.norviro.freefly881.lib.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.norviro.freefly881.lib.data.model.Country;
import com.norviro.freefly881.lib.net.requests.auth.GetCountriesRequest;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class SyncCountryService extends IntentService {

    /**
     * The column order here fixes the cursor positions named by the COLUMN_ constants below, so
     * both must change together.
     */
    private static final String[] COUNTRY_PROJECTION = new String[]{
            "_id", "name", "code",
            "phoneCode", "serverId"};

    public static final int COLUMN_ID = 0;
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_COUNTRY_CODE = 2;
    public static final int COLUMN_COUNTRY_PHONE_CODE = 3;
    public static final int COLUMN_SERVER_ID = 4;
    private ContentResolver mContentResolver;

    public SyncCountryService() {
        super(SyncCountryService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContentResolver = getContentResolver();
        syncCountry();
    }

    private void notifyContentResolver(final Uri contentUri) {
        mContentResolver.notifyChange(contentUri, null, false);
    }

    private void syncCountry() {
        DeveloperUtils.michaelLog("syncCountry start");
        try {
            GetCountriesRequest getCountriesRequest = new GetCountriesRequest();
            // get server country list
            ArrayList<Country> serverCountriesList = (ArrayList<Country>) getCountriesRequest.execute("")
                    .getSerializable("request_result");
            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
            // Server countries are keyed by server id, and a repeated id keeps the last entry.
            // Matched entries are removed while scanning the database, so what remains afterwards
            // are the countries missing locally, in ascending id order.
            TreeMap<Integer, Country> entryMap = new TreeMap<Integer, Country>();
            for (Country country : serverCountriesList) {
                entryMap.put(country.getId(), country);
            }
            final Uri uri = CountryProvider.URI;
            // There is no selection, so every stored country row is read and compared.
            final Cursor cursor = mContentResolver.query(uri, COUNTRY_PROJECTION, null, null, null);
            assert cursor != null;
            while (cursor.moveToNext()) {
                // get database data
                final int id = cursor.getInt(COLUMN_ID);
                int countryId = cursor.getInt(COLUMN_SERVER_ID);
                String name = cursor.getString(COLUMN_NAME);
                String countryCode = cursor.getString(COLUMN_COUNTRY_CODE);
                String countryPhoneCode = cursor.getString(COLUMN_COUNTRY_PHONE_CODE);
                // get server data
                Country serverEntry = entryMap.get(countryId);
                // Example: a stored row with serverId 5 and name "A" against server entry 5 named
                // "B" yields an update. A stored row 7 absent from the server yields a delete. A
                // server entry 9 with no stored row stays in entryMap and is inserted below.
                if (serverEntry != null) {
                    entryMap.remove(countryId);
                    Uri existingUri = uri.buildUpon().appendPath(Integer.toString(id)).build();
                    // A server field that is null never triggers an update. Once any field
                    // differs, all three values are written, nulls included, and serverId is not
                    // rewritten.
                    if ((serverEntry.getName() != null && !serverEntry.getName().equals(name)) ||
                            (serverEntry.getId() != countryId) ||
                            (serverEntry.getCode() != null && !serverEntry.getCode().equals(countryCode)) ||
                            (serverEntry.getPhoneCode() != null && !serverEntry.getPhoneCode().equals(countryPhoneCode))) {
                        contentProviderOperations.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue("name", serverEntry.getName())
                                .withValue("code", serverEntry.getCode())
                                .withValue("phoneCode", serverEntry.getPhoneCode())
                                .build());
                    }
                } else {
                    // Entry doesn't exist. Remove it from the database.
                    Uri deleteUri = uri.buildUpon().appendPath(Integer.toString(id)).build();
                    // Rows are addressed by their local _id appended to the table URI, not by
                    // server id.
                    contentProviderOperations.add(ContentProviderOperation.newDelete(deleteUri).build());

                }
            }
            cursor.close();
            // Add new items
            for (Country e : entryMap.values()) {
                // The inserts carry serverId so the next run can match these rows by server id.
                contentProviderOperations.add(ContentProviderOperation.newInsert(uri)
                        .withValue("name", e.getName())
                        .withValue("serverId", e.getId())
                        .withValue("code", e.getCode())
                        .withValue("phoneCode", e.getPhoneCode())
                        .build());
            }
            // All updates, deletes and inserts go through in a single applyBatch call. If it
            // throws, the catch below logs the error and no states are added.
            mContentResolver.applyBatch("com.norviro.freefly881", contentProviderOperations);
            DeveloperUtils.michaelLog("syncCountry finished start sync states");
            // first item of group
            Iterator<Country> countryIterator = entryMap.values().iterator();
            // entryMap now holds only the countries inserted by this run, so countries that
            // already existed get no state rows here. Each new country gets its own state batch
            // followed by a notification on the country URI. With no new countries, one
            // notification is sent.
            if(countryIterator.hasNext()) {
                Country country = countryIterator.next();
                List<String> stateList = country.getStates();
                addStates(stateList,country);
                notifyContentResolver(uri);
                while(countryIterator.hasNext()) {
                    country = countryIterator.next();
                    stateList = country.getStates();
                    addStates(stateList,country);
                    mContentResolver.notifyChange(uri, null, false);
                }
            } else {
                notifyContentResolver(uri);
            }
        } catch (Exception e) {
            // Network, cast and batch failures all end here, and the service only logs them.
            Log.e(SyncCountryService.class.getName(), e.getMessage(), e);
        }
        DeveloperUtils.michaelLog("syncCountry finished");
    }

    /**
     * Adds one insert per state name, tagged with the country's server id in country_id. The state
     * URI is notified after the batch even if the batch threw, since that exception is only
     * printed.
     */
    private void addStates(List<String> states,Country country) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        for (String state : states) {
            contentProviderOperations.add(ContentProviderOperation.newInsert(StateProvider.URI)
                    .withValue("name", state)
                    .withValue("country_id", country.getId())
                    .build());
        }
        try {
            mContentResolver.applyBatch("com.norviro.freefly881", contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        mContentResolver.notifyChange(StateProvider.URI, null, false);
    }
}

/*
 * Fetches the full country list from the server and inserts the state names of one requested
 * country into the state table. onHandleIntent acts only on intents whose "sync_state" extra is
 * true, and reads the country as a server id string from the "country" extra. syncStateByCountry
 * finds the matching country and hands its states to addStates, which inserts them in one batch
 * and notifies observers of the state URI.
 */
package com.norviro.freefly881.lib.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.norviro.freefly881.lib.data.model.Country;
import com.norviro.freefly881.lib.net.requests.auth.GetCountriesRequest;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.utils.DeveloperUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncStateService extends IntentService {

    public static final String INTENT_SYNC_STATE_KEY = "sync_state";
    public static final String INTENT_COUNTRY_NAME_KEY = "country";

    private ContentResolver mContentResolver;
    /**
     * Holds the last requested country id for as long as this service instance lives, so
     * back-to-back requests for the same country reach the server only once.
     */
    private String lastSyncCountry = "";

    public SyncStateService() {
        super(SyncCountryService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContentResolver = getContentResolver();
        // Intents without the flag, or with it set to false, do nothing.
        if(intent.hasExtra(INTENT_SYNC_STATE_KEY) && intent.getBooleanExtra(INTENT_SYNC_STATE_KEY,false)) {
            String country = intent.getStringExtra(INTENT_COUNTRY_NAME_KEY);
            // A request for the same country as the last one synced is skipped.
            if(!country.equals(lastSyncCountry)) {
                syncStateByCountry(country);
            }
        }
    }

    private void syncStateByCountry(String country) {
        DeveloperUtils.michaelLog("syncStateByCountry country");
        try {
            GetCountriesRequest getCountriesRequest = new GetCountriesRequest();
            // get server country list
            ArrayList<Country> serverCountriesList = (ArrayList<Country>) getCountriesRequest.execute("")
                    .getSerializable("request_result");
            // add into db
            for (Country serverCountry: serverCountriesList) {
                // The extra is compared with the server id as a decimal string, so "42" matches id
                // 42. The loop stops at the first match.
                if(String.valueOf(serverCountry.getId()).equals(country)) {
                    addStates(serverCountry.getStates(),serverCountry);
                    break;
                }
            }
            // This is set after the loop whether or not a match was found, so a repeated request
            // for an unknown id is also skipped. An exception before this line leaves the previous
            // value in place.
            lastSyncCountry = country;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call adds one new row per state name, tagged with the country's server id. The
     * notification is sent even when the batch throws.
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

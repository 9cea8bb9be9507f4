/*
 * On any broadcast it receives, drops and recreates the country and state tables, then starts a
 * country sync through SyncUtil.
 */
package com.norviro.freefly881.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.sqlite.StateProvider;
import com.norviro.freefly881.lib.utils.SyncUtil;

public class LocaleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing comes first. Reversing the two calls would drop rows the sync had just written.
        deleteCountriesAndStates(context);
        downloadCountriesAndStates(context);
    }

    private void deleteCountriesAndStates(Context ctx) {
        CountryProvider.dropAndCreateTable(ctx);
        StateProvider.dropAndCreateTable(ctx);
    }
    
    private void downloadCountriesAndStates(Context ctx) {
        SyncUtil.syncCountry(ctx);
    }
}

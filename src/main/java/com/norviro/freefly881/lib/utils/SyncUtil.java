/*
 * Starts background data syncs, either through the Android sync framework with
 * ContentResolver.requestSync or by starting a service directly. Each requestSync method builds a
 * Bundle marked manual and expedited and sets SyncAdapter.KEY_SYNC_TYPE to one SyncAdapter
 * sync-type constant. triggerRefresh targets a fixed, newly built account, while the other
 * requestSync methods use the shared FreeFlyApplication.sAccount.
 */
package com.norviro.freefly881.lib.utils;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.sync.SyncAdapter;
import com.norviro.freefly881.lib.sync.SyncCountryService;
import com.norviro.freefly881.lib.sync.SyncStateService;

/**
 * Contains utility methods for requesting data syncs.
 */
public final class SyncUtil {
    /**
     * Private so the class cannot be instantiated; every method is static.
     */
    private SyncUtil() {
    }

    /**
     * Requests an immediate sync of sync type 2 for a fixed account.
     */
    public static void triggerRefresh() {
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_COUNTRIES);
        // Unlike the other requests, this one builds a new Account with a fixed name and the
        // package name as account type instead of using FreeFlyApplication.sAccount, and it asks
        // for the countries sync type.
        ContentResolver.requestSync(
                new Account("sync.user@mail.example", "com.norviro.freefly881"),
                "com.norviro.freefly881",
                b);
    }

    /**
     * Load Country List from Server.
     */
    public static void syncCountry(Context ctx) {
        // Starts SyncCountryService directly, bypassing the sync framework and its manual and
        // expedited flags.
        Intent i = new Intent(ctx, SyncCountryService.class);
        ctx.startService(i);
    }

    /**
     * Takes the application context from FreeFlyApplication so callers need no Context. The
     * service receives the country plus a "sync_state" extra set to true.
     */
    public static void syncStateByCountry(String country) {
        Context ctx = FreeFlyApplication.getInstance().getApplicationContext();
        Intent i = new Intent(ctx, SyncStateService.class);
        i.putExtra("sync_state", true);
        i.putExtra("country", country);
        ctx.startService(i);
    }

    /**
     * Requests an immediate sync of all types for the application account.
     */
    public static void startSync() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // SYNC_ALL requests every sync type in one call.
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_ALL);
        // Logs the account, authority and bundle before the request is made.
        DeveloperUtils.michaelLog("FreeFlyApplication.sAccount - " + FreeFlyApplication.sAccount + "  SQLiteContentProvider.CONTENT_AUTHORITY - " + "com.norviro.freefly881"
                + " settingsBundle - " + b);
        // The authority string must match the one the sync adapter is declared for, or the request
        // reaches no adapter.
        ContentResolver.requestSync(FreeFlyApplication.sAccount, "com.norviro.freefly881", b);
    }

    /**
     * This and the following methods differ from startSync only in the sync type they request:
     * contacts, voice mail, profile and version code.
     */
    public static void startSyncContacts() {
        DeveloperUtils.michaelLog();
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_CONTACTS);
        ContentResolver.requestSync(FreeFlyApplication.sAccount, "com.norviro.freefly881", b);
    }

    public static void startSyncVoiceMail() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_VOICE_MAIL);
        ContentResolver.requestSync(FreeFlyApplication.sAccount, "com.norviro.freefly881", b);
    }

    public static void startSyncProfile() {
        DeveloperUtils.michaelLog();
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_PROFILE);
        ContentResolver.requestSync(FreeFlyApplication.sAccount, "com.norviro.freefly881", b);
    }

    public static void startSyncVersionCode() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putInt(SyncAdapter.KEY_SYNC_TYPE, SyncAdapter.SYNC_VERSION_CODE);
        ContentResolver.requestSync(FreeFlyApplication.sAccount, "com.norviro.freefly881", b);
    }

}

/*
 * Builds one SyncAdapter per service instance with the application context and returns its binder
 * to every bind, so all sync requests share that adapter.
 */
package com.norviro.freefly881.lib.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to the system's sync manager, which runs it for requestSync calls on the
 * authority com.norviro.freefly881.
 */
public class SyncService extends Service {
    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        mSyncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}

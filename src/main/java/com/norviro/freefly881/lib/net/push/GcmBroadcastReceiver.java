/*
 * Logs each incoming push broadcast and reads its extras without acting on them. No service is
 * started from onReceive, so the wake-lock helper of the WakefulBroadcastReceiver base is never
 * invoked and nothing continues after the method returns.
 */
package com.norviro.freefly881.lib.net.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norviro.freefly881.lib.utils.DeveloperUtils;

/**
 * Receives GCM broadcasts; currently it only logs their arrival.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DeveloperUtils.michaelLog();
        printIntentPush(context, intent);
    }

    private void printIntentPush(Context context, Intent intent) {
        intent.getExtras();
    }
}

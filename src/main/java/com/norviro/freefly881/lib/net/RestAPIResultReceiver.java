/*
 * Connects ResultReceiver callbacks to a plain listener interface. A screen can then attach and
 * detach its listener while the same receiver object stays with the service.
 */
package com.norviro.freefly881.lib.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands RestAPIService's results to the Receiver that is set, on the Handler's thread. Results that
 * arrive while no Receiver is set are dropped.
 */
public class RestAPIResultReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public RestAPIResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        // Passing null detaches the listener; the receiver itself stays valid for later results.
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Checked on every result because the listener can be cleared between results.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}

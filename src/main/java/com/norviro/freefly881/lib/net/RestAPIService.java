/*
 * Executes BaseRequest objects that arrive by intent, one at a time on the IntentService worker
 * thread. When the intent carries a ResultReceiver, the caller gets STATUS_RUNNING, then either
 * STATUS_FINISHED with the result Bundle or STATUS_ERROR with the message under Intent.EXTRA_TEXT.
 * Without a receiver, a successful result is posted as a sticky EventBus event. On both paths, an
 * AUTH_TOKEN_EXPIRED server error asks Util to refresh the session token.
 */
package com.norviro.freefly881.lib.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.lib.utils.types.ErrorCode;

import de.greenrobot.event.EventBus;

public class RestAPIService extends IntentService {
    public static final String INTENT_EXTRA_RECEIVER = "receiver";
    public static final String INTENT_EXTRA_REQUEST = "request";
    public static final int STATUS_RUNNING = 291;
    public static final int STATUS_FINISHED = 293;
    public static final int STATUS_ERROR = 801;
    private static final String TAG = "RestAPIService";

    public RestAPIService() {
        super(RestAPIService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);
        BaseRequest request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        Bundle bundle;
        if (receiver != null) {
            receiver.send(STATUS_RUNNING, Bundle.EMPTY);
            // Created before the try so the catch blocks have a Bundle to fill when execute throws
            // before returning one.
            bundle = new Bundle();
            try {
                bundle = request.execute(Util.getSessionToken(RestAPIService.this));
                receiver.send(STATUS_FINISHED, bundle);
	        } catch (ServerException se) {
                se.printStackTrace();
                bundle.putString(Intent.EXTRA_TEXT, se.getMessage());
                // The exception object itself is attached so the receiver can read its code and
                // normalized message.
                bundle.putSerializable("ff_extra_server_exception", se);
                receiver.send(STATUS_ERROR, bundle);

                // Server error AUTH_TOKEN_EXPIRED triggers Util.updateSessionToken(true).
                if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED)
                    Util.updateSessionToken(true);
            } catch(Exception ex) {
                Log.e("rest", "failed", ex);
                ex.printStackTrace();
                bundle.putString(Intent.EXTRA_TEXT, ex.getMessage());
                receiver.send(STATUS_ERROR, bundle);
            }
        } else {
            try {
				bundle = request.execute(Util.getSessionToken(RestAPIService.this));
                // Sticky posting keeps the latest result available to subscribers that register
                // after it was sent.
                EventBus.getDefault().postSticky(bundle.getSerializable(BaseRequest.INTENT_RESULT));
            } catch (ServerException se) {
                // Without a receiver, failures are only logged and nothing is posted to the bus.
                DeveloperUtils.michaelLog("RestAPIService onHandleIntent receiver == null");
                if (se.getCode() == ErrorCode.AUTH_TOKEN_EXPIRED)
                    Util.updateSessionToken(true);
			} catch(Exception ex) {
				Log.e("rest", "failed", ex);
			}
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}

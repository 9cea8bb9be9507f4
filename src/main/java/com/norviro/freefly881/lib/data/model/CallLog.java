/*
 * Holds one call event and reports it to the server. sendCallLog wraps the given CallLog's fields
 * in a CallLogRequest and hands it to RestAPIService in an Intent, together with a result receiver
 * that points back at this object. It then starts the service and writes the event to the device
 * log. The service reports back through onReceiveResult, which only logs the outcome. Because
 * startService returns before the service does its work, writeLog runs before any result arrives.
 */
package com.norviro.freefly881.lib.data.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norviro.freefly881.lib.net.RestAPIResultReceiver;
import com.norviro.freefly881.lib.net.RestAPIService;
import com.norviro.freefly881.lib.net.requests.log.CallLogRequest;

public class CallLog implements RestAPIResultReceiver.Receiver {

    public final String TAG = getClass().getSimpleName();

    private String time;
    private String from;
    private String to;
    private String sender;
    private String event;
    private String sessionId;
    private String localIp;
    private String notes;

    public CallLog(String time, String from, String to, String sender, String event, String sessionId, String localIp, String notes) {
        this.time = time;
        this.from = from;
        this.to = to;
        this.sender = sender;
        this.event = event;
        this.sessionId = sessionId;
        this.localIp = localIp;
        this.notes = notes;
    }

    public void sendCallLog(Context ctx, CallLog params) {
        // The Handler binds to the calling thread's Looper, so results are delivered on that
        // thread, and sendCallLog must be called from a thread that has a Looper, such as the main
        // thread.
        RestAPIResultReceiver mReceiver = new RestAPIResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // The explicit component sends the Intent straight to RestAPIService; the extra keys
        // "receiver" and "request" are the names under which the receiver and the request travel.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, ctx, RestAPIService.class);
        /* Send optional extras to REST Intent Service */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("request", new CallLogRequest(
                params.getTime(),
                params.getFrom(),
                params.getTo(),
                params.getSender(),
                params.getEvent(),
                params.getSessionId(),
                params.getLocalIp(),
                params.getNotes()));
        ctx.startService(intent);
        writeLog(params);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only STATUS_ERROR and STATUS_FINISHED are logged. Any other code is ignored.
        switch (resultCode) {
            case RestAPIService.STATUS_ERROR:
                Log.e("Jordan", "onReceiveResult() STATUS_ERROR");
                break;
            case RestAPIService.STATUS_FINISHED:
                Log.e("Jordan", "onReceiveResult() STATUS_FINISHED");
                break;
        }
    }

    /**
     * Writes every field except time as one multi-line error-level entry, tagged with this class's
     * simple name.
     */
    private void writeLog(CallLog params) {
        Log.e(TAG, params.getEvent() + ": \nfrom: " + params.getFrom() + "\nto: " + params.getTo() +
                "\nsender: " + params.getSender() +
                "\nsessionId: " + params.getSessionId() +
                "\nlocalIp: " + params.getLocalIp() +
                "\nnotes: " + params.getNotes());
    }

    public String getTime() {
        return time;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSender() {
        return sender;
    }

    public String getEvent() {
        return event;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getNotes() {
        return notes;
    }

}

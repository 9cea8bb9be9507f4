/*
 * Uploads one call event. The constructor stores eight strings. getInputJsonString wraps them in
 * CallLogBody, so Gson gives two of the keys snake-case names. parseResponse reads back a string
 * result after the error check. Being Parcelable, the request writes its eight strings after the
 * base fields and reads them back in the same order through its readFromParcel override.
 */
package com.norviro.freefly881.lib.net.requests.log;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.results.GsonResultString;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;

/**
 * Sends one call event to "log/call". All eight values are strings, and the reply is read as a
 * plain string result, which callers ignore.
 */
public class CallLogRequest extends BaseRequest<String> {

    /**
     * Rebuilds the request from a Parcel through the Parcel constructor.
     */
    public final static Parcelable.Creator<CallLogRequest> CREATOR = new Parcelable.Creator<CallLogRequest>() {
        @Override
        public CallLogRequest createFromParcel(Parcel in) {
            return new CallLogRequest(in);
        }

        @Override
        public CallLogRequest[] newArray(int size) {
            return new CallLogRequest[size];
        }
    };

    /**
     * The eight strings are kept exactly as given; Parcel.writeString and readString carry a null
     * value through as null.
     */
    private String time;
    private String from;
    private String to;
    private String sender;
    private String event;
    private String sessionId;
    private String localIp;
    private String notes;

    /**
     * The order matches CallLog's constructor. Every argument is a String, so a swapped pair still
     * compiles but is sent under the wrong key.
     */
    public CallLogRequest(String time, String from, String to, String sender, String event,
                          String sessionId, String localIp, String notes) {
        super("log/call");
        this.time = time;
        this.from = from;
        this.to = to;
        this.sender = sender;
        this.event = event;
        this.sessionId = sessionId;
        this.localIp = localIp;
        this.notes = notes;
    }

    public CallLogRequest(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getInputJsonString() {
        // A separate body class keeps the outgoing JSON to these eight values, without the base
        // request's own fields.
        CallLogBody obj = new CallLogBody(time, from, to, sender, event, sessionId, localIp, notes);
        return getStringByJson(obj);
    }

    @Override
    protected String parseResponse(Reader response) throws ServerException {

        Gson gson = new Gson();
        // The result is read as a string; the mock's null result shows callers can get null back.
        GsonResultString result = gson.fromJson(response, GsonResultString.class);

        checkForExeptions(result);

        return result.getResult();
    }

    @Override
    protected String getMockJsonText() {
        // A sample success reply: no errors and a null result.
        return "{\"result\":null,\"errors\":null}";
    }

    /**
     * Write order is base fields, then the eight strings in constructor order. readFromParcel
     * must read them in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Parcel data is positional, with no keys, so a new field must go at the same position
        // here and in readFromParcel.
        parcel.writeString(time);
        parcel.writeString(from);
        parcel.writeString(to);
        parcel.writeString(sender);
        parcel.writeString(event);
        parcel.writeString(sessionId);
        parcel.writeString(localIp);
        parcel.writeString(notes);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        // A read that gets out of step with writeToParcel shifts every later string into the wrong
        // field, and nothing reports an error.
        super.readFromParcel(parcel);
        time = parcel.readString();
        from = parcel.readString();
        to = parcel.readString();
        sender = parcel.readString();
        event = parcel.readString();
        sessionId = parcel.readString();
        localIp = parcel.readString();
        notes = parcel.readString();
    }

    /**
     * Request body, serialized as {"time", "from", "to", "sender", "event", "session_id",
     * "local_ip", "notes"}.
     */
    private static class CallLogBody {
        private String time;
        private String from;
        private String to;
        private String sender;
        private String event;
        /**
         * Without these annotations Gson would use the Java field names sessionId and localIp as
         * keys.
         */
        @SerializedName("session_id")
        private String sessionId;
        @SerializedName("local_ip")
        private String localIp;
        private String notes;

        CallLogBody(String time, String from, String to, String sender, String event,
                    String sessionId, String localIp, String notes) {
            this.time = time;
            this.from = from;
            this.to = to;
            this.sender = sender;
            this.event = event;
            this.sessionId = sessionId;
            this.localIp = localIp;
            this.notes = notes;
        }
    }
}

package com.norviro.freefly881.lib.net.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.data.gson.requests.CallReject;
import com.norviro.freefly881.lib.net.BaseRequest;
import com.norviro.freefly881.lib.net.ServerException;

import java.io.Reader;
import java.io.Serializable;

public class RejectCallRequest extends BaseRequest {
    public static final Parcelable.Creator<RejectCallRequest> CREATOR = new RejectCallRequestCreator();
    private String callId;
    private String reason;

    public RejectCallRequest(Parcel p) {
        super(p);
    }

    public RejectCallRequest(String id, String reason) {
        super("call/android_reject");
        callId = id;
        this.reason = reason;
    }

    @Override
    protected Serializable parse(Reader reader) throws ServerException {
        // Always returns null; the response body is never read.
        return parseResponse(reader);
    }

    @Override
    protected String getRequestBody() {
        // Both fields go into the JSON body.
        return toJson(new CallReject(callId, reason));
    }

    @Override
    protected void readFromParcel(Parcel p) {
        // Reads in the same order writeToParcel writes: base state, then callId, then reason.
        // Changing one order without the other shifts every value read.
        super.readFromParcel(p);
        callId = p.readString();
        reason = p.readString();
    }

    @Override
    protected String getFakeResponse() {
        return "{errors:null, result:\"Done\"}";
    }

    // The reject call carries no response payload.
    protected String parseResponse(Reader reader) {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror readFromParcel exactly.
        super.writeToParcel(dest, flags);
        dest.writeString(callId);
        dest.writeString(reason);
    }
}

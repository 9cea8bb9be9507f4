/*
 * Builds a request that rejects a call by sending the call id and reason as JSON to the
 * "call/android_reject" path, and lets the request be passed around as an Android Parcel. Each
 * field is written to and read from the parcel after the base class's own data, in the same order.
 */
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
    protected String getInputJsonString() {
        return getStringByJson(new CallReject(callId, reason));
    }

    @Override
    protected void readFromParcel(Parcel p) {
        super.readFromParcel(p);
        // Reads callId then reason, matching the order writeToParcel writes them; swapping either
        // side would mix up the two strings.
        callId = p.readString();
        reason = p.readString();
    }

    @Override
    protected String getMockJsonText() {
        return "{errors:null, result:\"Done\"}";
    }

    // The reject call carries no response payload.
    @Override
    protected String parseResponse(Reader reader) {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(callId);
        dest.writeString(reason);
    }
}

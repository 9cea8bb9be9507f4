/*
 * Gson request body that rejects a call. callId goes under the JSON key call_id, and toString
 * prints the same key names.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized as {"call_id": ..., "reason": ...}.
 */
public class CallReject {

    @SerializedName("call_id")
    private String callId;
    private String reason;

    public CallReject(String callId, String reason) {
        this.callId = callId;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "CallReject{ call_id:" + callId + ", reason:" + reason + "}";
    }
}

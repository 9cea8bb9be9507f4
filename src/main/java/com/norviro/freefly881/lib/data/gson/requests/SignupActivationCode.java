package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for account activation, serialized as {"code": ..., "uuid": ...}. The only caller
 * passes the typed activation code as the first argument.
 */
public class SignupActivationCode {

    private String code;
    @SerializedName("uuid")
    private String udid;

    public SignupActivationCode(String code, String udid) {
        this.code = code;
        this.udid = udid;
    }

    @Override
    public String toString() {
        return "SignupActivationCode{ code:" + code + ", uuid:" + udid + "}";
    }
}

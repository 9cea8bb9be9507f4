/*
 * Gson request body for sign-in. login and password become JSON keys directly, and only udid is
 * renamed, to uuid, by SerializedName.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for login and code resend. login may be the FreeFly number or the email. The
 * device id is sent under the JSON key "uuid", as in SocialNetworkAuthenticate.
 */
public class Login {

    private String login;
    private String password;
    @SerializedName("uuid")
    private String udid;

    public Login(String login, String password, String udid) {
        this.login = login;
        this.password = password;
        this.udid = udid;
    }

    @Override
    public String toString() {
        // The password is left out of the log line.
        return "Login{ login:" + login + ", uuid:" + udid + "}";
    }
}

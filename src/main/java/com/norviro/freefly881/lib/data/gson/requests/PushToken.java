/*
 * Gson request body registering a push token together with its platform name; both strings are
 * sent unchanged and printed by toString.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Serialized as {"token": ..., "platform": ...}.
 */
public class PushToken {

    private String token;
    private String platform;

    public PushToken(String token, String platform) {
        this.token = token;
        this.platform = platform;
    }

    @Override
    public String toString() {
        return "PushToken{ token:" + token + ", platform:" + platform + "}";
    }
}

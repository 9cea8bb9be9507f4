/*
 * Request body for signing in through a social network: the constructor copies the network's type
 * and access token and stores the device id, which Gson writes under the JSON key "uuid".
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

public class SocialNetworkAuthenticate {

    int type;
    String access_token;
    @SerializedName("uuid")
    private String udid;

    public SocialNetworkAuthenticate(SocialNetwork network, String udid) {
        this.type = network.getType();
        this.access_token = network.getAccess_token();
        this.udid = udid;
    }

    @Override
    public String toString() {
        StringBuilder stb = new StringBuilder("{");
        stb.append("type: ").append(type).
                append(", access_token: ").append(access_token).
                append("};");
        return stb.toString();
    }

}

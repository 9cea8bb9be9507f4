/*
 * Request body with a single value sent under the JSON key "name"; the annotation keeps that key
 * even if the field is renamed.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

public class VoiceMailURL {

    @SerializedName("name")
    String name;

    public VoiceMailURL(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VoiceMailURL{ name:" + name + "}";
    }
}

/*
 * Request body that carries only a voice-mail name, serialized under the key "name".
 */
package com.norviro.freefly881.lib.data.gson.requests;

public class VoiceMailName {

    private String name;

    public VoiceMailName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VoiceMailName{ name:" + name + "}";
    }
}

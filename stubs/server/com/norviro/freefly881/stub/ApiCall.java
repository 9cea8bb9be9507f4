// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. One parsed POST: the form or multipart fields (udid, auth, input), the
// uploaded files, the "input" JSON, and the signed-in user once the session token was checked.
package com.norviro.freefly881.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ApiCall {
    final String routine;
    final Map<String, String> fields = new HashMap<>();
    final Map<String, Multipart.Part> files = new HashMap<>();
    final JsonObject input;
    /** The session's user; set by the server before a routine outside auth/ runs. */
    User user;

    private ApiCall(String routine, String contentType, byte[] body) throws ApiError {
        this.routine = routine;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            for (Multipart.Part p : Multipart.parse(contentType, body)) {
                if (p.fileName() != null) files.put(p.name(), p);
                else fields.put(p.name(), p.text());
            }
        } else {
            // application/x-www-form-urlencoded; a bare key ("auth&...") has a null value
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String json = fields.get("input");
        if (json == null || json.isBlank()) {
            input = new JsonObject();
        } else {
            try {
                JsonElement e = JsonParser.parseString(json);
                input = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(ApiError.BAD_INPUT, "Input is not JSON");
            }
        }
    }

    static ApiCall parse(String routine, String contentType, byte[] body) throws ApiError {
        return new ApiCall(routine, contentType, body);
    }

    /** The session token, or null when "auth" is missing, bare or empty. */
    String token() {
        String auth = fields.get("auth");
        return auth == null || auth.isBlank() ? null : auth.trim();
    }

    boolean has(String key) {
        JsonElement e = input.get(key);
        return e != null && !e.isJsonNull();
    }

    /** An input value as text (numbers and booleans too); null when absent. */
    String str(String key) {
        JsonElement e = input.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A required, non-blank input value. */
    String need(String key) throws ApiError {
        String v = str(key);
        if (v == null || v.isBlank()) throw new ApiError(ApiError.BAD_INPUT, "Missing " + key);
        return v.trim();
    }

    int integer(String key, int fallback) throws ApiError {
        String v = str(key);
        if (v == null || v.isBlank()) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_INPUT, key + " is not a number");
        }
    }

    /** A string array from the input; empty when absent. A single string counts as one element. */
    List<String> list(String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = input.get(key);
        if (e == null || e.isJsonNull()) return out;
        JsonArray array = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (e.isJsonPrimitive()) array.add(e);
        for (JsonElement item : array) {
            if (item.isJsonPrimitive()) out.add(item.getAsString());
        }
        return out;
    }

    /** A nested object from the input, or null. */
    JsonObject object(String key) {
        JsonElement e = input.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Reads a JSON boolean, also accepting "true"/"1" and non-zero numbers. */
    static boolean truth(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        String s = p.getAsString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
}

// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. An error answer: one or more {code, message} entries, and for code 15 a
// result object plus a top-level "number", as the app's LoginRequest reads them.
package com.norviro.freefly881.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int BAD_INPUT = 1;
    public static final int WRONG_LOGIN = 2;
    public static final int EMAIL_TAKEN = 3;
    public static final int NUMBER_TAKEN = 4;
    public static final int UNKNOWN_ROUTINE = 5;
    public static final int SESSION_EXPIRED = 6;
    public static final int WRONG_ACTIVATION_CODE = 7;
    public static final int WRONG_REMOVAL_CODE = 8;
    public static final int LOGIN_NOT_FOUND = 9;
    public static final int SOCIAL_NOT_FOUND = 10;
    public static final int NUMBER_NOT_FOUND = 11;
    public static final int VOICE_MAIL_NOT_FOUND = 12;
    public static final int BAD_DATE = 13;
    public static final int WRONG_OLD_PASSWORD = 14;
    public static final int NOT_ACTIVATED = 15;
    public static final int ALREADY_ACTIVATED = 16;
    public static final int SOCIAL_TAKEN = 17;
    public static final int PASSWORD_TOO_SHORT = 43;
    public static final int PASSWORD_TOO_LONG = 44;
    public static final int PASSWORD_HAS_SPACE = 45;
    public static final int PASSWORD_NOT_ASCII = 46;
    public static final int PASSWORD_SAME_AS_OLD = 47;
    public static final int INTERNAL = 99;

    public record Problem(int code, String message) { }

    final transient List<Problem> problems;
    final transient JsonElement result;
    final transient JsonObject extra;

    ApiError(int code, String message) {
        this(List.of(new Problem(code, message)), null, null);
    }

    ApiError(List<Problem> problems, JsonElement result, JsonObject extra) {
        super(problems.get(0).message());
        this.problems = List.copyOf(problems);
        this.result = result;
        this.extra = extra;
    }

    public int code() {
        return problems.get(0).code();
    }

    /** Code 15: the account exists but is not activated yet. */
    static ApiError notActivated(User u) {
        JsonObject result = new JsonObject();
        result.addProperty("email", u.email);
        result.addProperty("mobilePhone", u.mobilePhone);
        result.addProperty("type", u.type);
        JsonObject extra = new JsonObject();
        extra.addProperty("number", u.number);
        return new ApiError(List.of(new Problem(NOT_ACTIVATED, "Account is not activated")), result, extra);
    }
}

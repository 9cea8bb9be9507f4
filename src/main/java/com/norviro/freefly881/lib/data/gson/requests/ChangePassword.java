/*
 * Gson request body for a password change, with both passwords mapped to snake_case keys by
 * SerializedName. toString returns a fixed string with no field values.
 */
package com.norviro.freefly881.lib.data.gson.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized as {"old_password": ..., "new_password": ...}.
 */
public class ChangePassword {

    @SerializedName("old_password")
    private String oldPassword;
    @SerializedName("new_password")
    private String newPassword;

    public ChangePassword(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public String toString() {
        // Neither password is printed.
        return "ChangePassword{}";
    }
}

/*
 * Pairs the account login with a mobile phone number; Gson writes both under their field names, so
 * the key stays camel-case mobilePhone.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body serialized as {"login": ..., "mobilePhone": ...}.
 */
public class MobilePhone {

    private String login;
    private String mobilePhone;

    public MobilePhone(String login, String mobilePhone) {
        this.login = login;
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String toString() {
        return "MobilePhone{ login:" + login + ", mobilePhone:" + mobilePhone + "}";
    }
}

/*
 * Pairs the account login with an email address; both are copied unchanged into JSON keys of the
 * same names.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body serialized as {"login": ..., "email": ...}, with the new email second.
 */
public class Email {

    private String login;
    private String email;

    public Email(String login, String email) {
        this.login = login;
        this.email = email;
    }

    @Override
    public String toString() {
        return "Email{ login:" + login + ", email:" + email + "}";
    }
}

/*
 * Holds one login string, sent unchanged; toString prints it for logging.
 */
package com.norviro.freefly881.lib.data.gson.requests;

/**
 * Request body for password recovery, serialized as {"login": ...}. The login is a number or an
 * email.
 */
public class RestorePasswordLogin {

    private String login;

    public RestorePasswordLogin(String login) {
        this.login = login;
    }

    @Override
    public String toString() {
        return "RestorePasswordLogin{ login:" + login + "}";
    }
}

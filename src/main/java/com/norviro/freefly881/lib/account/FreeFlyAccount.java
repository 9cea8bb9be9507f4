/*
 * Account subclass that fixes the type to TYPE, so callers supply only the name.
 */
package com.norviro.freefly881.lib.account;

import android.accounts.Account;

/**
 * The app's account, named by the user's e-mail. The type is the one the sync adapter and the
 * authenticator are registered for.
 */
public class FreeFlyAccount extends Account {
    /**
     * Must match the type used in account lookups such as getAccountsByType in
     * FreeFlyApplication.onCreate.
     */
    public static final String TYPE = "com.norviro.freefly881";

    public FreeFlyAccount(String name) {
        super(name, TYPE);
    }
}

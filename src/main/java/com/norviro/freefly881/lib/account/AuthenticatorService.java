/*
 * Exposes a minimal account authenticator to the system through onBind, built once in onCreate.
 * getAuthToken answers from the tokens AccountManager already holds for the account, and
 * hasFeatures always reports false. addAccount, confirmCredentials, updateCredentials and
 * getAuthTokenLabel all return null, while editProperties throws.
 */
package com.norviro.freefly881.lib.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Registers the account type com.norviro.freefly881 with the system. Accounts are only added by
 * the app itself (addAccountExplicitly after login or sign-up), so the authenticator answers the
 * token the app stored and offers nothing else.
 */
public class AuthenticatorService extends Service {
    /**
     * Created in onCreate, which the system calls before onBind, so onBind does not see null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Kept so that token requests can reach AccountManager.
         */
        private final Context ctx;

        Authenticator(Context context) {
            super(context);
            ctx = context;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // peekAuthToken reads the cached token without prompting the user or contacting a
            // server. When no token is stored for this type, the bundle carries a null token.
            result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(ctx).peekAuthToken(account, authTokenType));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Any request to edit the authenticator's properties fails with this exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Every feature query answers false, whatever features are asked for.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}

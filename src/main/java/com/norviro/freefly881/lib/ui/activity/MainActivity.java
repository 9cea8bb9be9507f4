package com.norviro.freefly881.lib.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.net.requests.auth.LogoutRequest;
import com.norviro.freefly881.lib.utils.Util;

/**
 * The launcher, also started by the actions com.norviro.freefly881.mainactivity.start and
 * .showhistory. Without a session it goes to LoginActivity; the extra action=logout ends the
 * session first.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("logout".equals(getIntent().getStringExtra("action"))) {
            logout();
        }
        if (Util.getSessionToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
    }

    /**
     * Tells the server with the token that is being dropped, then forgets the token, the account
     * (sign-up adds it without keeping it in sAccount) and the profile.
     */
    private void logout() {
        final String token = Util.getSessionToken(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new LogoutRequest().execute(token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Util.deleteSessionToken(this);
        AccountManager am = AccountManager.get(this);
        for (Account account : am.getAccountsByType(FreeFlyAccount.TYPE)) {
            am.removeAccount(account, null, null);
        }
        FreeFlyApplication.sAccount = null;
        FreeFlyApplication.getInstance().setProfile(null);
    }
}

/*
 * Entry screen that picks between the login flow and the tabbed main screen. onCreate first ends
 * the session if asked to, then sends a user without a session to LoginActivity and stops.
 * Otherwise it builds three action-bar tabs, and each TabListener swaps its own fragment instance
 * into R.id.fragment. The handler built in onCreate is handed to
 * FragmentTransAction.setTransAction on every onResume, which turns fragments the tabs want to
 * open into activity starts. The options menu starts the settings, contact and scheduled
 * voice-mail screens.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.net.requests.auth.LogoutRequest;
import com.norviro.freefly881.lib.ui.activity.contacts.AddContactActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.ContactDetailsActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.ImportContactActivity;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduledVoiceMailsListActivity;
import com.norviro.freefly881.lib.ui.fragment.ContactsFragment;
import com.norviro.freefly881.lib.ui.fragment.DialpadFragment;
import com.norviro.freefly881.lib.ui.fragment.HistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.DetailCallsHistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.Util;

/**
 * The launcher, also started by the actions com.norviro.freefly881.mainactivity.start and
 * .showhistory. Without a session it goes to LoginActivity; the extra action=logout ends the
 * session first. With a session it shows the Dialpad, Contacts and History tabs; the extra
 * show_history (from the missed-call and voice-mail notifications) selects History.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Index of the third tab added in onCreate (Dialpad 0, Contacts 1, History 2), so it depends
     * on the order of the addTab calls.
     */
    private static final int HISTORY_TAB = 2;

    /**
     * Built in onCreate, and left null when onCreate sent the user to LoginActivity.
     */
    private FragmentTransAction.TransActionInterface transAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logout runs before the session check, so once the token is deleted the check below sends
        // the user straight to LoginActivity.
        if ("logout".equals(getIntent().getStringExtra("action"))) {
            logout();
        }
        if (Util.getSessionToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish keeps Back from returning here, and return skips the layout and tabs, which
            // need a session.
            finish();
            return;
        }

        // The layout must be in place before the first addTab, because that tab is selected at
        // once and commits a fragment into R.id.fragment.
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The first tab added is selected at once.
        actionBar.addTab(actionBar.newTab().setText(R.string.dialpad)
                .setTabListener(new TabListener(DialpadFragment.newInstance())));
        actionBar.addTab(actionBar.newTab().setText(R.string.contacts)
                .setTabListener(new TabListener(ContactsFragment.newInstance())));
        actionBar.addTab(actionBar.newTab().setText(R.string.history)
                .setTabListener(new TabListener(HistoryFragment.newInstance())));
        // The extra defaults to false, so only notification intents open on History. Selecting it
        // replaces the Dialpad fragment that the first addTab already committed.
        if (getIntent().getBooleanExtra(NotificationSettingsUtil.SHOW_HISTORY_INTENT_KEY, false)) {
            actionBar.setSelectedNavigationItem(HISTORY_TAB);
        }

        // The tabs open a contact or the calls with one number in screens of their own.
        transAction = new FragmentTransAction.TransActionInterface() {
            // Removal requests are ignored; only TabListener changes what R.id.fragment shows.
            @Override
            public void removeFragment(Fragment fragment) {
            }

            @Override
            public void openFragment(Fragment fragment) {
                // Only the fragment's type is used: the activities start without extras, and any
                // other fragment type does nothing.
                if (fragment instanceof ContactDetailsFragment) {
                    startActivity(new Intent(MainActivity.this, ContactDetailsActivity.class));
                } else if (fragment instanceof DetailCallsHistoryFragment) {
                    startActivity(new Intent(MainActivity.this, DetailCallsHistoryActivity.class));
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so this handler is active again after returning from the screens
        // it started.
        FragmentTransAction.setTransAction(transAction);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item starts its screen and returns true; any other item goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.action_add_contact) {
            startActivity(new Intent(this, AddContactActivity.class));
        } else if (itemId == R.id.action_import_contacts) {
            startActivity(new Intent(this, ImportContactActivity.class));
        } else if (itemId == R.id.action_scheduled_voice_mails) {
            startActivity(new Intent(this, ScheduledVoiceMailsListActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows its tab's fragment in R.id.fragment in place of what is there (also the fragments the
     * system restores after a rotation). The fragments are android.app fragments, so the support
     * transaction the action bar passes is not used.
     */
    private class TabListener implements ActionBar.TabListener {
        /**
         * One instance per tab, created once in onCreate and put back on every selection, so a tab
         * always shows the same fragment object.
         */
        private final Fragment fragment;

        TabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
            getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }

        /**
         * Left empty because the newly selected tab's replace takes the old fragment out.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
        }

        /**
         * Reselecting the tab already shown leaves its fragment as it is.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
        }
    }

    /**
     * Tells the server with the token that is being dropped, then forgets the token, the account
     * (sign-up adds it without keeping it in sAccount) and the profile.
     */
    private void logout() {
        // Read before deleteSessionToken below, because the thread may run only after the token is
        // gone.
        final String token = Util.getSessionToken(this);
        // The request runs off the main thread and its result is not awaited. A failure is only
        // printed, and the local session is dropped either way.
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
        // removeAccount gets no callback or handler, so its result is not waited for.
        for (Account account : am.getAccountsByType(FreeFlyAccount.TYPE)) {
            am.removeAccount(account, null, null);
        }
        FreeFlyApplication.sAccount = null;
        FreeFlyApplication.getInstance().setProfile(null);
    }
}

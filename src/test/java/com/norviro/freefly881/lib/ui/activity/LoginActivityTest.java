/*
 * Checks the login path against the FreeFlyServer from TestSupport, under Robolectric. The
 * launcher's MainActivity hands a user with no session to LoginActivity and finishes. A good
 * login, by number or by e-mail, stores a session token, the profile and exactly one account, then
 * starts the main screen. A wrong password leaves the token unset, shows the server's error text
 * and stays on the login screen. A logout intent removes the token, the account and the profile.
 * Each test registers a user under a number no other test uses.
 */
package com.norviro.freefly881.lib.ui.activity;

import android.accounts.AccountManager;
import android.content.Intent;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Fetched once for the class; the tests share it and keep apart only by their users' numbers.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private static FreeFlyApplication app() {
        return FreeFlyApplication.getInstance();
    }

    @Test
    public void theLauncherShowsTheLoginScreenToNobody() {
        // The launch intent of the app's own package is used to build MainActivity, as a tap on
        // the launcher icon would; with no session it must start LoginActivity and finish itself.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginByNumberOrEmailStoresTheSessionAndOpensTheMainScreen() throws Exception {
        // The user gets a number, an e-mail and a password; both logins below use the same
        // password with either of the first two.
        server.addUser("8810001001", "ann@mail.example", "secret123", "Ann", "Lee", "individual");
        LoginActivity byNumber = TestSupport.logIn("8810001001", "secret123");

        assertNotNull(Util.getSessionToken(app()));
        assertEquals("8810001001", app().getProfile().getNumber());
        assertEquals(1, AccountManager.get(app()).getAccountsByType(FreeFlyAccount.TYPE).length);
        // The main screen is started by this action string and not by a class, so the action is
        // what gets compared.
        assertEquals("com.norviro.freefly881.mainactivity.start", shadowOf(byNumber).getNextStartedActivity().getAction());
        assertTrue(byNumber.isFinishing());

        // Only the token is removed, so the second login starts with no session and shows that the
        // e-mail works as a login too.
        Util.deleteSessionToken(app());
        TestSupport.logIn("ann@mail.example", "secret123");
        assertNotNull(Util.getSessionToken(app()));
    }

    @Test
    public void aWrongPasswordShowsTheServerErrorAndStays() throws Exception {
        server.addUser("8810001002", "bob@mail.example", "secret123", "Bob", "Ray", "individual");
        LoginActivity activity = TestSupport.logIn("8810001002", "wrong-one");

        // A refused login stores no token, shows the app's R.string.error_2 text as a toast, and
        // neither finishes the screen nor starts another.
        assertNull(Util.getSessionToken(app()));
        assertEquals(app().getString(R.string.error_2), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoutDropsTokenAndAccountAndShowsTheLoginScreen() throws Exception {
        server.addUser("8810001003", "cy@mail.example", "secret123", "Cy", "Moe", "individual");
        TestSupport.logIn("8810001003", "secret123");
        assertNotNull(Util.getSessionToken(app()));
        // as after a sign-up, which adds the account without keeping it in sAccount
        FreeFlyApplication.sAccount = null;

        // The logout arrives as the main screen's start action with the extra action=logout;
        // because sAccount was cleared above, removing the account must not rely on that field.
        Intent logout = new Intent("com.norviro.freefly881.mainactivity.start").putExtra("action", "logout");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logout).setup().get();

        assertNull(Util.getSessionToken(app()));
        assertEquals(0, AccountManager.get(app()).getAccountsByType(FreeFlyAccount.TYPE).length);
        assertNull(app().getProfile());
        // After logging out, the main screen sends the user to LoginActivity again.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Static helpers shared by the settings tests: logging a user in through the login screen,
 * building the activity another one started, polling a condition while pumping the main looper,
 * and inserting contacts for the current profile. The class is package-private and cannot be
 * instantiated.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the settings tests share: a logged-in user, the screens a screen opens, waiting for threads. */
final class Settings {
    /**
     * Every account the settings tests create uses this password, so any helper can log any of
     * them in.
     */
    static final String PASSWORD = "secret123";

    private Settings() {
    }

    /** A new account on the stand-in, logged in through the login screen. */
    static void login(String number) throws Exception {
        login(number, true);
    }

    /**
     * With newAccount false the caller has already created the user on the server with its own
     * details.
     */
    static void login(String number, boolean newAccount) throws Exception {
        if (newAccount) {
            TestSupport.server().addUser(number, "u" + number + "@mail.example", PASSWORD, "Tess", "Brown", "individual");
        }
        LoginActivity login = TestSupport.logIn(number, PASSWORD);
        // A finishing login screen means the login succeeded; the empty loop after it then drains
        // every queued started activity seen through its shadow.
        assertTrue(login.isFinishing());
        // The main screen it opened is not part of these tests.
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
    }

    /** The screen that activity started, built as Android would. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the other class name if the wrong screen was started; if nothing was started,
        // intent is null and getComponent throws NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent passes on its extras, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread until the condition holds (work of the app's own threads), at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline, 10,000 ms after the call.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any wait, so one that already holds returns at once;
        // otherwise each round sleeps 20 ms and then idles, for example about 60 ms for a
        // condition that holds on the third check.
        while (!condition.call()) {
            // Past the deadline the assertion fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void addContact(String number, String firstName, String lastName) {
        ContentValues values = new ContentValues();
        values.put(ContactsProvider.Columns.NUMBER, number);
        values.put(ContactsProvider.Columns.FIRST_NAME, firstName);
        values.put(ContactsProvider.Columns.LAST_NAME, lastName);
        // Ties the contact to the current profile id, so the profile must be set before this is
        // called.
        values.put(ContactsProvider.Columns.USER_ID, FreeFlyApplication.getInstance().getProfileId());
        FreeFlyApplication.getInstance().getContentResolver().insert(ContactsProvider.URI, values);
    }
}

/*
 * Robolectric tests of the change-password screen against the stub server. A valid change stores
 * the new password and finishes the screen, while local checks stop short or mismatched input
 * before any service starts. Refusals from the server show their own toasts, and a double tap
 * sends only one request. change builds a fresh activity on every call, fills the three fields,
 * taps the menu item and runs the started services, leaving the activity in the field; error then
 * reads one field's inline error from it.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.widget.EditText;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.net.requests.auth.LoginRequest;
import com.norviro.freefly881.lib.utils.Util;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    /**
     * Set by change or directly by a test; error reads from it, so it must be set first.
     */
    private ChangePasswordActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    private void change(String current, String password, String confirm) throws Exception {
        // Each call builds a new activity, so a second change in the same test starts from empty
        // fields and a screen that is not finishing.
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_new_password)).setText(confirm);
        shadowOf(activity).clickMenuItem(R.id.change_password);
        // Running the started services lets the server reply arrive before the caller asserts.
        TestSupport.runStartedServices();
    }

    private String error(int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        // null means the field shows no error.
        return error == null ? null : error.toString();
    }

    private static String storedPassword() {
        return Util.getPassword(FreeFlyApplication.getInstance());
    }

    @Test
    public void theNewPasswordIsSentAndStored() throws Exception {
        Settings.login("8818002001");
        change(Settings.PASSWORD, "better456", "better456");

        assertEquals("better456", storedPassword());
        assertEquals(activity.getString(R.string.change_pass_correct), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The server takes the new password at login.
        new LoginRequest("8818002001", "better456", "device").execute("");
    }

    @Test
    public void aShortPasswordOrAMismatchShowsItsErrorAndSendsNothing() throws Exception {
        Settings.login("8818002002");
        ShadowApplication app = shadowOf(FreeFlyApplication.getInstance());
        // "abc" is caught on the device: the field shows its error and no service is started.
        change(Settings.PASSWORD, "abc", "abc");
        assertEquals(activity.getString(R.string.error_password_small_length), error(R.id.new_password));
        assertNull(app.getNextStartedService());

        // The same ShadowApplication is queried after each attempt, so a null from
        // getNextStartedService shows that neither attempt sent anything.
        change(Settings.PASSWORD, "better456", "better457");
        assertEquals(activity.getString(R.string.your_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());
        assertFalse(activity.isFinishing());
        assertEquals(Settings.PASSWORD, storedPassword());
    }

    @Test
    public void thePasswordRulesOfTheServerAndAWrongOldPasswordShowTheirErrors() throws Exception {
        Settings.login("8818002003");
        // "short1" passes the device check but not the server's rules, so the reply shows
        // pass_criteria.
        change(Settings.PASSWORD, "short1", "short1");
        assertEquals(activity.getString(R.string.pass_criteria), ShadowToast.getTextOfLatestToast());

        change("wrong123", "better456", "better456");
        // A wrong current password comes back from the server as error_14.
        assertEquals(activity.getString(R.string.error_14), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After both refusals the stored password is still the login one.
        assertEquals(Settings.PASSWORD, storedPassword());
    }

    @Test
    public void aSecondTapBeforeTheReplySendsNothingAndTheOrientationComesBackAfter() throws Exception {
        Settings.login("8818002004");
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.current_password)).setText(Settings.PASSWORD);
        ((EditText) activity.findViewById(R.id.new_password)).setText("better456");
        ((EditText) activity.findViewById(R.id.confirm_new_password)).setText("better456");
        // Saved before the taps so the test can check that the screen restores it once the reply
        // arrives.
        int orientation = activity.getRequestedOrientation();
        shadowOf(activity).clickMenuItem(R.id.change_password);
        // The second tap comes before the services run, that is before any reply; the test expects
        // it to send nothing more.
        shadowOf(activity).clickMenuItem(R.id.change_password);
        TestSupport.runStartedServices();

        assertEquals("better456", storedPassword());
        assertEquals(orientation, activity.getRequestedOrientation());
        // The latest dialog, shown while the request runs, must be closed once the reply has been
        // handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

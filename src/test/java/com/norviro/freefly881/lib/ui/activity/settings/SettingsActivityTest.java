/*
 * Robolectric tests of the top-level settings screen and the screens behind it: which screen each
 * row opens, the notifications master switch, hiding password change for social accounts, signing
 * out, deleting the account with a server-issued code, and the about screen's version and links.
 * The logOut helper checks the logout intent a screen sends, hands it to MainActivity and expects
 * the session to be cleared and the login screen started. Server-side effects are checked through
 * the shared server after started services are run by hand.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.SettingsActivity;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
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
public class SettingsActivityTest {
    /**
     * Shared by the class; each test logs in its own number.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The logout intent the screen sent, handled by the main screen. */
    private static MainActivity logOut(Intent logout) {
        // The logout is an intent to the main screen with action "logout", not a direct call.
        assertEquals("com.norviro.freefly881.mainactivity.start", logout.getAction());
        assertEquals("logout", logout.getStringExtra("action"));
        // Building MainActivity with that intent makes it handle the logout, after which no
        // session token may remain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logout).setup().get();
        assertNull(Util.getSessionToken(FreeFlyApplication.getInstance()));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    @Test
    public void eachRowOpensItsScreenAndTheSwitchSavesTheNotificationState() throws Exception {
        Settings.login("8818001001");
        SettingsActivity activity = settings();
        // Rows and screens are paired by index; each click's started intent is consumed, so the
        // next check sees only the next row's screen.
        int[] rows = {R.id.personalTv, R.id.changePasswordTv, R.id.notificationsTv, R.id.generalTv, R.id.clearHistoryTv,
                R.id.blockNumbersTv, R.id.greetingMessageTv, R.id.callRecordingsTv, R.id.aboutFreeFly881};
        Class<?>[] screens = {ProfileActivity.class, ChangePasswordActivity.class, NotificationSettingsActivity.class,
                GeneralSettingsActivity.class, ClearHistoryActivity.class, BlockNumbersActivity.class,
                GreetingMessageActivity.class, CallRecordingsActivity.class, AboutFreeFlyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(activity.getString(R.string.personal), ((TextView) activity.findViewById(R.id.personalTv)).getText().toString());

        ToggleButton state = (ToggleButton) activity.findViewById(R.id.notificationsStateTB);
        // The switch is on after a fresh login.
        assertTrue(state.isChecked());
        state.performClick();
        // The click alone must save the state, with no confirmation step.
        assertFalse(NotificationSettingsUtil.getNotificationState(activity));
        // A new screen reads the stored state, so this confirms the change was saved and not just
        // shown.
        assertFalse(((ToggleButton) settings().findViewById(R.id.notificationsStateTB)).isChecked());
    }

    @Test
    public void aSocialAccountHasNoPasswordToChange() throws Exception {
        Settings.login("8818001002");
        assertEquals(View.VISIBLE, settings().findViewById(R.id.change_password_layout).getVisibility());
        // Once the session is marked social, a newly built screen hides the whole change-password
        // row with GONE.
        Util.setSocialState(FreeFlyApplication.getInstance(), true);
        assertEquals(View.GONE, settings().findViewById(R.id.change_password_layout).getVisibility());
    }

    @Test
    public void signOutLogsOutToTheLoginScreen() throws Exception {
        Settings.login("8818001003");
        SettingsActivity activity = settings();
        activity.findViewById(R.id.signOutTv).performClick();
        assertTrue(activity.isFinishing());
        logOut(shadowOf(activity).getNextStartedActivity());
        // Signing out leaves the account on the server.
        assertNotNull(server.profile("8818001003"));
    }

    @Test
    public void theCodeFromTheServerDeletesTheAccountAndAWrongCodeShowsTheServerError() throws Exception {
        Settings.login("8818001004");
        SettingsActivity activity = settings();
        activity.findViewById(R.id.deleteAccountTv).performClick();
        // The delete row starts a service that asks the server for a removal code; it has to run
        // before the delete screen is opened.
        TestSupport.runStartedServices();
        DeleteAccountActivity delete = Settings.opened(activity, DeleteAccountActivity.class);
        String code = server.removalCode("8818001004");
        assertNotNull(code);

        EditText codeEt = (EditText) delete.findViewById(R.id.deleteAccountCodeEt);
        // Appending "9" always makes the code differ from the real one, so it is refused with
        // error_8.
        codeEt.setText(code + "9");
        delete.findViewById(R.id.confirm_to_delete_account_btn).performClick();
        TestSupport.runStartedServices();
        assertEquals(delete.getString(R.string.error_8), ShadowToast.getTextOfLatestToast());
        // A refused code starts no screen and leaves the account on the server.
        assertNull(shadowOf(delete).getNextStartedActivity());
        assertNotNull(server.profile("8818001004"));

        codeEt.setText(code);
        delete.findViewById(R.id.confirm_to_delete_account_btn).performClick();
        TestSupport.runStartedServices();
        assertNull(server.profile("8818001004"));
        // After a correct code the account is gone and the delete screen sends the same logout as
        // signing out does.
        logOut(shadowOf(delete).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachLink() throws Exception {
        AboutFreeFlyActivity about = Robolectric.buildActivity(AboutFreeFlyActivity.class).setup().get();
        // The expected text joins the version_number label and the package's versionName.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.version_number) + version,
                ((TextView) about.findViewById(R.id.versionNumberTv)).getText().toString());
        // Links and URL strings are paired by index; each click must start a VIEW intent whose
        // data is exactly that string.
        int[] links = {R.id.freefly881Homepage, R.id.faqs, R.id.termsAndConditionsTv, R.id.privacyPolicyTv, R.id.endUserLicenseAgreement};
        int[] urls = {R.string.freefly881_homepage_link, R.string.faqs_link, R.string.terms_of_service_link,
                R.string.privacy_policy_link, R.string.end_user_licence_agreement_link};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(about.getString(urls[i]), view.getDataString());
        }
    }
}

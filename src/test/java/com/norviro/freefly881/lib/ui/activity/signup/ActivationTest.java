/*
 * Robolectric tests of the sign-up flows: the activation screen reached by logging in with an
 * account that is not yet activated, the additional details screen for individuals, and restoring
 * a password by email or number. They use helpers imported statically from Screens and check the
 * server's recorded mails, its stored profiles and the session token. Services the screens start
 * are run by hand through runServices, and each test first runs whatever is already queued.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.account.FreeFlyAccount;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.net.requests.auth.RegisterRequest;
import com.norviro.freefly881.lib.ui.activity.RestorePasswordActivity;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.norviro.freefly881.lib.ui.activity.signup.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    @Before
    public void runStartupSync() throws Exception {
        // Running queued services before each test keeps earlier work from landing in the middle
        // of this one.
        runServices();
    }

    private static long sent(String email, String kind) {
        // Counts the mails the server recorded to this address with this kind.
        return server.sent().stream().filter(s -> s.to().equals(email) && s.kind().equals(kind)).count();
    }

    @Test
    public void aWrongCodeShowsTheServerErrorAResendMailsItAndTheRightOneLogsIn() throws Exception {
        PersonalData registered = new PersonalData();
        registered.setEmail("act.ivy@mail.example");
        registered.setPassword("secret123");
        registered.setNumber("8814004001");
        // Registering through the request directly leaves the account unactivated, so the login
        // that follows leads to the activation screen.
        new RegisterRequest(registered, 2, "device").execute("");

        Activity activation = next(login("act.ivy@mail.example", "secret123"));
        assertEquals("8814004001", ((TextView) activation.findViewById(R.id.yourFFnumberTv)).getText().toString());

        type(activation, R.id.activationCodeEt, "x");
        click(activation, R.id.sendActivationCode);
        runServices();
        // A wrong code is refused with error_7 and the screen stays open for another try.
        assertEquals(app().getString(R.string.error_7), ShadowToast.getTextOfLatestToast());
        assertFalse(activation.isFinishing());

        click(activation, R.id.resendActivationBtn);
        runServices();
        // Two activation mails: one from registration and one from the resend.
        assertEquals(2, sent("act.ivy@mail.example", "activation"));

        // The server exposes the code it mailed, so the right code can be typed.
        type(activation, R.id.activationCodeEt, server.activationCode("act.ivy@mail.example"));
        click(activation, R.id.sendActivationCode);
        runServices();
        Intent next = shadowOf(activation).getNextStartedActivity();
        assertEquals(AdditionalIndividualActivity.class.getName(), next.getComponent().getClassName());
        // The personal data is passed on to the next screen under "ff_personal_data".
        assertEquals("act.ivy@mail.example", next.<PersonalData>getParcelableExtra("ff_personal_data").getEmail());
        assertNotNull(Util.getSessionToken(app()));
        // Successful activation leaves a session token and exactly one account of this type in
        // AccountManager.
        assertEquals(1, AccountManager.get(app()).getAccountsByType(FreeFlyAccount.TYPE).length);
    }

    @Test
    public void additionalIndividualSendsTheProfileOrClosesWithoutARequest() throws Exception {
        server.addUser("8814004002", "act.al@mail.example", "secret123", "Al", "Ng", "individual");
        login("act.al@mail.example", "secret123");
        PersonalData personalData = new PersonalData();
        personalData.setEmail("act.al@mail.example");
        Intent intent = new Intent(app(), AdditionalIndividualActivity.class).putExtra("ff_personal_data", personalData);

        Activity closed = start(intent);
        click(closed, R.id.closeButton);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
        // Closing goes to the welcome screen without starting any request.
        assertNull(shadowOf(app()).getNextStartedService());

        Activity additional = start(intent);
        // new char[101] is all '\0', which replace turns into 101 'a' characters, over the
        // about-me limit.
        type(additional, R.id.aboutMeEt, new String(new char[101]).replace('\0', 'a'));
        click(additional, R.id.submitButton);
        assertEquals(app().getString(R.string.error_about_me_large_length), error(additional, R.id.aboutMeEt));
        // The length error stops the submit before any service is started.
        assertNull(shadowOf(app()).getNextStartedService());
        type(additional, R.id.aboutMeEt, "Flies");
        type(additional, R.id.myLinkEt, "https://al.example/me");
        type(additional, R.id.webSiteEt, "https://al.example");
        type(additional, R.id.occupationEt, "Pilot");
        click(additional, R.id.submitButton);
        runServices();

        // The server record is looked up by email, and each field must match what was typed.
        JsonObject profile = server.profile("act.al@mail.example");
        assertEquals("https://al.example/me", profile.get("myLink").getAsString());
        assertEquals("https://al.example", profile.get("website").getAsString());
        assertEquals("Pilot", profile.get("occupation").getAsString());
        assertEquals("Flies", profile.get("aboutMe").getAsString());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(additional).getNextStartedActivity().getComponent().getClassName());
        // After a successful submit the screen moves to welcome and finishes.
        assertTrue(additional.isFinishing());
    }

    @Test
    public void restorePasswordMailsANewPasswordForAnEmailOrPhoneAndRefusesEmptyOrInvalidInput() throws Exception {
        server.addUser("8814004003", "act.rue@mail.example", "secret123", "Rue", "Ko", "individual");
        Activity login = Robolectric.buildActivity(com.norviro.freefly881.lib.ui.activity.LoginActivity.class).setup().get();
        click(login, R.id.forgotPasswordTv);
        RestorePasswordActivity restore = next(login);

        // An empty field gets error_is_blank, while text that is neither an email nor a number
        // gets error_email_not_valid; neither starts a service.
        click(restore, R.id.restoreButton);
        assertEquals(app().getString(R.string.error_is_blank), error(restore, R.id.emailToRestoreEt));
        type(restore, R.id.emailToRestoreEt, "not a login!");
        click(restore, R.id.restoreButton);
        assertEquals(app().getString(R.string.error_email_not_valid), error(restore, R.id.emailToRestoreEt));
        assertNull(shadowOf(app()).getNextStartedService());

        type(restore, R.id.emailToRestoreEt, "act.rue@mail.example");
        click(restore, R.id.restoreButton);
        runServices();
        assertEquals(app().getString(R.string.done), ShadowToast.getTextOfLatestToast());
        // Success shows "done", finishes the screen and mails one password recovery.
        assertTrue(restore.isFinishing());
        assertEquals(1, sent("act.rue@mail.example", "password_recovery"));

        restore = start(new Intent(app(), RestorePasswordActivity.class));
        // A phone number is also accepted, and the mail still goes to the account's email address.
        type(restore, R.id.emailToRestoreEt, "8814004003");
        click(restore, R.id.restoreButton);
        runServices();
        assertEquals(2, sent("act.rue@mail.example", "password_recovery"));

        // The mail holds the new password: the login screen takes it and refuses the old one.
        List<FreeFlyServer.Sent> mails = server.sent();
        // The newest recorded mail's text is the new password.
        String password = mails.get(mails.size() - 1).text();
        TestSupport.logIn("8814004003", "secret123");
        // The old password no longer logs in, so no session token is set.
        assertNull(Util.getSessionToken(app()));
        TestSupport.logIn("act.rue@mail.example", password);
        // Logging in by email with the mailed password makes this account's profile the current
        // one.
        assertEquals("8814004003", app().getProfile().getNumber());
    }
}

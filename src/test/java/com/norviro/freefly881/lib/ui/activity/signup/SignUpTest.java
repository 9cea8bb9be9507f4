/*
 * Drives the sign-up flows end to end against one stub FreeFlyServer: business sign-up, individual
 * sign-up by email and individual sign-up by social sign-in, each through registration and
 * activation to login. Other tests check three more things: a social sign-up preselects its
 * country, each PersonalData check blocks submission with its own message, and a taken email gets
 * the server's error. Every test first runs the started services so the country sync has filled
 * the tables the spinners read. Screens supplies the navigation, typing and waiting.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.data.gson.requests.SocialNetwork;
import com.norviro.freefly881.lib.data.model.PersonalData;
import com.norviro.freefly881.lib.sqlite.CountryProvider;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;
import com.norviro.freefly881.lib.utils.Util;
import com.norviro.freefly881.signin.SocialSignIn;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.norviro.freefly881.lib.ui.activity.signup.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Set once in startServer and shared by all tests in the class; each test signs up with its
     * own email and phone number.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
        realSpinners(true);
    }

    @AfterClass
    public static void resetSpinners() {
        realSpinners(false);
    }

    @Before
    public void syncCountries() throws Exception {
        // Runs before each test so the country and state tables are filled before any screen's
        // spinners load them; without it choose would not find United States.
        runServices();
    }

    private static long activationsSentTo(String email) {
        // Counts the server's sent messages of kind activation addressed to email; the social test
        // expects 2 after its resend.
        return server.sent().stream().filter(s -> s.to().equals(email) && s.kind().equals("activation")).count();
    }

    private static void assertNothingSent() {
        // Takes the next started service off the queue, so null means the last submit queued no
        // request; a service queued earlier and not yet taken would also fail this check.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void businessSignUpRegistersAndTheAccountLogsInAfterActivation() throws Exception {
        // Built directly rather than through start, since no screen starts the sign-up type screen
        // here.
        Activity signUpType = Robolectric.buildActivity(SignUpTypeActivity.class).setup().get();
        click(signUpType, R.id.businessBtn);
        Activity personal = next(signUpType);
        fillPersonalData(personal, "signup.biz@mail.example", "5554001");
        // The number shown before anything is submitted is 8811 followed by the typed phone:
        // 5554001 gives 88115554001.
        assertEquals("88115554001", ((TextView) personal.findViewById(R.id.numberTv)).getText().toString());
        click(personal, R.id.submitButton);
        // Sends the queued registration and lets its answer start the next screen, which next then
        // builds.
        runServices();

        Activity business = next(personal);
        type(business, R.id.fnameEt, "Bo");
        type(business, R.id.lnameEt, "Biz");
        click(business, R.id.submitButton);
        runServices();

        Intent welcome = shadowOf(business).getNextStartedActivity();
        // Exactly these two flags: the welcome screen opens in a cleared new task, so back cannot
        // return to the sign-up forms.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.getFlags());
        Activity w = start(welcome);
        assertEquals(app().getString(R.string.welcome_number, "88115554001"),
                ((TextView) w.findViewById(R.id.welcomeTv)).getText().toString());
        click(w, R.id.startButton);
        assertEquals("com.norviro.freefly881.mainactivity.start", shadowOf(w).getNextStartedActivity().getAction());
        // The server kept the state chosen in fillPersonalData under the generated number.
        assertEquals("Texas", server.profile("88115554001").get("state").getAsString());

        // Not activated yet: the login goes to the activation screen, the mailed code to the welcome.
        Activity activation = next(login("signup.biz@mail.example", "secret123"));
        assertEquals("88115554001", ((TextView) activation.findViewById(R.id.yourFFnumberTv)).getText().toString());
        // The code is read from the server's record for this address rather than typed by hand.
        type(activation, R.id.activationCodeEt, server.activationCode("signup.biz@mail.example"));
        click(activation, R.id.sendActivationCode);
        runServices();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
        // Once used, the code is gone from the server, so activationCode gives null.
        assertNull(server.activationCode("signup.biz@mail.example"));
    }

    @Test
    public void individualEmailSignUpRegistersAChosenGeneratedNumber() throws Exception {
        Activity signUpType = Robolectric.buildActivity(SignUpTypeActivity.class).setup().get();
        click(signUpType, R.id.individualBtn);
        // Item 0 of the individual dialog leads to the email sign-up; the social test picks item
        // 1.
        pickDialogItem(0);
        Activity personal = next(signUpType);
        runServices();
        fillPersonalData(personal, "signup.ind@mail.example", "5554002");
        click(personal, R.id.submitButton);
        runServices();

        ChooseFfNumberActivity choose = next(personal);
        // The typed phone 5554002 is offered as 88115554002.
        assertEquals("88115554002", ((TextView) choose.findViewById(R.id.mobileNumberText)).getText().toString());
        // Submitting before any number is picked shows error_checked_number and queues no request.
        shadowOf(choose).clickMenuItem(R.id.action_submit);
        assertEquals(app().getString(R.string.error_checked_number), ShadowToast.getTextOfLatestToast());
        assertNothingSent();

        // The third generated number is not known in advance, so it is read before the click and
        // compared with the server's profile afterwards.
        String number = ((TextView) choose.findViewById(R.id.generatedNumberText3)).getText().toString();
        click(choose, R.id.generatedNumberText3);
        shadowOf(choose).clickMenuItem(R.id.action_submit);
        runServices();

        assertEquals(WelcomeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals("signup.ind@mail.example", server.profile(number).get("email").getAsString());
        // The app's stored profile now carries the chosen number.
        assertEquals(number, app().getProfile().getNumber());
    }

    @Test
    public void socialSignUpThenActivationAndSocialLogin() throws Exception {
        // Sets which person the social sign-in returns; the same person is used for the sign-up
        // and for both logins below.
        SocialSignIn.setPerson("dee");
        Activity signUpType = Robolectric.buildActivity(SignUpTypeActivity.class).setup().get();
        click(signUpType, R.id.individualBtn);
        pickDialogItem(1);
        signInSocially(signUpType);
        Activity personal = next(signUpType);
        runServices();
        // A social sign-up hides unsocial_block, yet fillPersonalData still types into the hidden
        // fields.
        assertEquals(android.view.View.GONE, personal.findViewById(R.id.unsocial_block).getVisibility());
        fillPersonalData(personal, "signup.dee@mail.example", "5554003");
        click(personal, R.id.submitButton);
        runServices();

        Activity choose = next(personal);
        // Picks the number made from the phone, 88115554003, which the profile check below looks
        // up.
        click(choose, R.id.mobileNumberText);
        shadowOf(choose).clickMenuItem(R.id.action_submit);
        runServices();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(server.profile("88115554003"));

        // The login screen's social sign-in finds the account waiting for its code.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Social login as the same person finds the account still waiting for its code, so the
        // next screen is the activation screen.
        click(login, R.id.socialLoginButton);
        pickDialogItem(0);
        signInSocially(login);
        runServices();
        Activity activation = next(login);
        click(activation, R.id.resendActivationBtn);
        runServices();
        assertEquals(2, activationsSentTo("signup.dee@mail.example"));
        type(activation, R.id.activationCodeEt, server.activationCode("signup.dee@mail.example"));
        click(activation, R.id.sendActivationCode);
        runServices();
        // After activation, this social account goes on to AdditionalIndividualActivity rather
        // than to the welcome screen the business flow reached.
        assertEquals(AdditionalIndividualActivity.class.getName(),
                shadowOf(activation).getNextStartedActivity().getComponent().getClassName());

        // Without the session token the next login is a fresh one; this time it starts the main
        // screen by action and sets the social state.
        Util.deleteSessionToken(app());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.socialLoginButton);
        pickDialogItem(0);
        signInSocially(login);
        runServices();
        assertEquals("com.norviro.freefly881.mainactivity.start", shadowOf(login).getNextStartedActivity().getAction());
        assertEquals("88115554003", app().getProfile().getNumber());
        assertTrue(Util.getSocialState(app()));
    }

    @Test
    public void aSocialSignUpsCountryIsTheOneSelected() throws Exception {
        // The id is read from the synced table, so the test does not depend on how ids are
        // assigned.
        Cursor china = app().getContentResolver().query(CountryProvider.URI, new String[]{"_id"}, "name=?", new String[]{"China"}, null);
        china.moveToFirst();
        PersonalData social = new PersonalData();
        social.setSocialNetwork(new SocialNetwork(2, "token-2-eve"));
        social.setCountryId(china.getInt(0));
        china.close();
        // Type 3 with the PersonalData extra opens the form as a social sign-up carrying China's
        // id.
        Activity personal = start(new Intent(app(), PersonalDataActivity.class).putExtra("ff_register_type", 3)
                .putExtra("ff_social_personal_data", social));
        Spinner countries = (Spinner) personal.findViewById(R.id.countrySpinner);
        // Waits up to 50 idle rounds, stopping as soon as the spinner has rows; the assertion then
        // reads the selected row's name column.
        for (int tries = 0; tries < 50 && countries.getCount() == 0; tries++) {
            idle();
        }
        assertEquals("China", ((Cursor) countries.getSelectedItem()).getString(1));
    }

    @Test
    public void personalDataChecksShowTheirErrorAndSendNothing() throws Exception {
        // Type 2 opens the form directly, without passing through the sign-up type screen.
        Activity personal = start(new Intent(app(), PersonalDataActivity.class).putExtra("ff_register_type", 2));
        fillPersonalData(personal, "signup.checks@mail.example", "5554004");
        runServices();
        CheckBox terms = (CheckBox) personal.findViewById(R.id.termsAndConditionsCheckBox);
        CheckBox over13 = (CheckBox) personal.findViewById(R.id.over13Chb);

        // Each check is tripped alone while the other fields stay valid, then restored, so every
        // step tests exactly one message.
        type(personal, R.id.passwordEt, "short1");
        type(personal, R.id.confirmPasswordEt, "short1");
        rejected(personal, R.id.passwordEt, app().getString(R.string.pass_criteria));
        // The two passwords, 6 and 21 characters long, fall on either side of the accepted length,
        // while secret123 with 9 characters passes.
        type(personal, R.id.passwordEt, "longer-than-twenty-ch");
        type(personal, R.id.confirmPasswordEt, "longer-than-twenty-ch");
        rejected(personal, R.id.passwordEt, app().getString(R.string.pass_criteria));
        type(personal, R.id.passwordEt, "secret123");
        // The confirmation still holds the 21-character password, so only the mismatch is left to
        // report.
        rejected(personal, R.id.confirmPasswordEt, app().getString(R.string.error_password_not_equal));
        type(personal, R.id.confirmPasswordEt, "secret123");

        // Phones of 3 and 15 digits fall outside the accepted length, with 7 given as the minimum
        // in the message; 555-0004 has a fitting length but a non-digit.
        type(personal, R.id.phoneEt, "123");
        rejected(personal, R.id.phoneEt, app().getString(R.string.error_phone_small_length, 7));
        type(personal, R.id.phoneEt, "555400400000000");
        rejected(personal, R.id.phoneEt, app().getString(R.string.error_phone_large_length));
        type(personal, R.id.phoneEt, "555-0004");
        rejected(personal, R.id.phoneEt, app().getString(R.string.error_phone_only_numbers));
        type(personal, R.id.phoneEt, "5554004");

        // Differs only in one capital letter, so the email comparison must be case-sensitive for
        // this to fail.
        type(personal, R.id.confirm_emailEt, "signup.Checks@mail.example");
        rejected(personal, R.id.confirm_emailEt, app().getString(R.string.error_email_not_equal));
        type(personal, R.id.confirm_emailEt, "signup.checks@mail.example");

        terms.setChecked(false);
        // 0 makes rejected read the toast, since the checkbox errors are not shown on a field.
        rejected(personal, 0, app().getString(R.string.please_confirm_with_terms));
        terms.setChecked(true);
        over13.setChecked(false);
        rejected(personal, 0, app().getString(R.string.error_age));
    }

    /** Submit shows the error on the field (or as a toast, for 0) and starts no request. */
    private static void rejected(Activity personal, int fieldId, String message) throws Exception {
        click(personal, R.id.submitButton);
        assertEquals(message, fieldId == 0 ? ShadowToast.getTextOfLatestToast() : error(personal, fieldId));
        assertNothingSent();
    }

    @Test
    public void aTakenEmailGetsTheServerErrorAndTheScreenStays() throws Exception {
        // Registers the email beforehand under another number so the sign-up below collides with
        // it.
        server.addUser("8810004005", "signup.taken@mail.example", "secret123", "Tak", "En", "individual");
        Activity personal = start(new Intent(app(), PersonalDataActivity.class).putExtra("ff_register_type", 2));
        fillPersonalData(personal, "signup.taken@mail.example", "5554005");
        click(personal, R.id.submitButton);
        runServices();

        // The server's refusal shows as the error_3 toast, and no next screen is started.
        assertEquals(app().getString(R.string.error_3), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(personal).getNextStartedActivity());
    }
}

/*
 * Static helpers that the sign-up tests import wholesale to drive Robolectric activities. Nearly
 * every step ends in idle, so the main looper runs what the step posted before the test reads the
 * screen. start builds an activity from an intent, and next and signInSocially feed start with
 * what a screen started. choose polls a spinner until its loader has delivered the wanted row. The
 * state these helpers share is the application singleton, the main looper and the real-spinner
 * system property.
 */
package com.norviro.freefly881.lib.ui.activity.signup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moves through the screens as a user and Android would: starts what a screen started (by class
 * or by the action the manifest resolves), types, clicks, picks dialog items and spinner rows.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Spinners select as on a device: after layout, and not at all in an empty list (Robolectric's
     * own shortcut tells the listener at once, even of a row that is not there).
     */
    static void realSpinners(boolean on) {
        // The property is JVM-wide and stays set until turned off, which is why the test classes
        // pair this call in @BeforeClass with an off call in @AfterClass.
        System.setProperty("robolectric.useRealSpinnerSelection", String.valueOf(on));
    }

    /** Logs in on the login screen and runs the request; answers the login screen. */
    static LoginActivity login(String loginName, String password) throws Exception {
        LoginActivity login = TestSupport.logIn(loginName, password);
        // Lets the login request's answer reach the screen before the caller looks at what it
        // started.
        idle();
        return login;
    }

    static FreeFlyApplication app() {
        return FreeFlyApplication.getInstance();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // An explicit intent names its class; an action-only intent is resolved through the
        // package manager against the manifest, and if nothing matches, resolveActivity gives null
        // and this line fails with a NullPointerException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The intent is copied into the new activity; setup runs the lifecycle through resume and
        // visible, and the cast to T is unchecked, so a wrong T fails only where the caller uses
        // the result.
        T activity = (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
        idle();
        return activity;
    }

    /** The screen the activity started last, started. */
    static <T extends Activity> T next(Activity from) throws Exception {
        // The shadow hands out each started intent once, so a second next on the same screen moves
        // to the screen started after it, or fails the assertion when none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return start(intent);
    }

    /** Runs the social login activity the screen started for a result and hands the result back. */
    static void signInSocially(Activity from) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity social = start(request.intent);
        // Hands the social activity's result code and data back to the caller as if that activity
        // had finished, so the caller's onActivityResult runs with the original request.
        shadowOf(from).receiveResult(request.intent, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
    }

    static void pickDialogItem(int index) {
        // Acts on the most recently shown alert dialog, whichever screen showed it; index counts
        // items from 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Gives null when the field shows no error, so a caller can assert an absent error with
        // assertNull.
        return e == null ? null : e.toString();
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Twenty rounds of a 5 ms sleep and a main-looper drain, about 100 ms in all, leave time for
     * work on other threads to post back to the main thread, which a single drain could miss.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Selects the spinner row whose "name" column reads name, once its loader has filled it. */
    static void choose(Activity a, int spinnerId, String name) throws Exception {
        Spinner spinner = (Spinner) a.findViewById(spinnerId);
        // Up to 50 rounds with an idle between them, so roughly five seconds of waiting, before
        // failing; each round rescans the rows because the loader may replace the cursor in
        // between.
        for (int tries = 0; tries < 50; tries++) {
            for (int i = 0; i < spinner.getCount(); i++) {
                // Each row item is read as a Cursor and column 1 is compared as the name;
                // name.equals is called on the argument, so a null name in the row never matches.
                if (name.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
                    spinner.setSelection(i);
                    // The idle lets the item-selected listener run, which under real spinner
                    // selection only happens after layout.
                    idle();
                    return;
                }
            }
            idle();
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** A valid PersonalData form; the screen checks only the rows its sign-up type shows. */
    static void fillPersonalData(Activity a, String email, String phone) throws Exception {
        // The country goes first because Texas can appear only after the state spinner has loaded
        // the chosen country's states.
        choose(a, R.id.countrySpinner, "United States");
        choose(a, R.id.stateSpinner, "Texas");
        type(a, R.id.fnameEt, "Ann");
        type(a, R.id.lnameEt, "Lee");
        // Every field is filled whatever the sign-up type, so one helper serves business,
        // individual and social forms.
        type(a, R.id.etBusinessName, "Lee Ltd");
        type(a, R.id.cityEt, "Austin");
        type(a, R.id.emailEt, email);
        type(a, R.id.confirm_emailEt, email);
        type(a, R.id.phoneEt, phone);
        type(a, R.id.passwordEt, "secret123");
        type(a, R.id.confirmPasswordEt, "secret123");
        ((CheckBox) a.findViewById(R.id.termsAndConditionsCheckBox)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.over13Chb)).setChecked(true);
    }

    /** Starts the app's country sync (FreeFlyApplication does so on an empty table) and the rest. */
    static void runServices() throws Exception {
        TestSupport.runStartedServices();
        // The idle delivers the services' results to the screens that are waiting for them.
        idle();
    }
}

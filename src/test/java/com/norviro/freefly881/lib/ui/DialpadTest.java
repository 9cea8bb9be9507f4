/*
 * Robolectric tests that drive the main screen's dialpad, plus two checks of PhoneNumberParser on
 * its own. Each test logs in through MainScreens, seeds contacts and history rows for that
 * profile, and builds MainActivity. It then clicks keys and buttons and checks the typed text, the
 * flag, the contact name, toasts, and the activities or services the app started. Work that the
 * clicks hand to services reaches the shared stub server only after
 * TestSupport.runStartedServices, so each server-side check comes after that call.
 */
package com.norviro.freefly881.lib.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduleVoicemailActivity;
import com.norviro.freefly881.lib.utils.PhoneNumberParser;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.norviro.freefly881.lib.ui.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {
    /**
     * Set once in startServer and shared by every test; the first test adds a second user to it
     * and reads back the saved contact numbers.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    /**
     * Ordered by digit, so KEYS[d] is the key for digit d; dial indexes it this way.
     */
    private static final int[] KEYS = {R.id.dialpad0, R.id.dialpad1, R.id.dialpad2, R.id.dialpad3, R.id.dialpad4,
            R.id.dialpad5, R.id.dialpad6, R.id.dialpad7, R.id.dialpad8, R.id.dialpad9};

    /** Types on the dialpad's keys. */
    private static void dial(MainActivity main, String keys) {
        for (char key : keys.toCharArray()) {
            // '*' and '#' have their own keys, and any other character indexes KEYS by its offset
            // from '0', so '7' gives 55 - 48 = 7 and dialpad7. Any character other than a digit,
            // '*' or '#' falls outside 0..9 and throws ArrayIndexOutOfBoundsException.
            int id = key == '*' ? R.id.dialpadstar : key == '#' ? R.id.dialpadhash : KEYS[key - '0'];
            main.findViewById(id).performClick();
        }
    }

    /**
     * The number field's whole text as typed so far.
     */
    private static String typed(MainActivity main) {
        return ((EditText) main.findViewById(R.id.numberMonitorEt)).getText().toString();
    }

    /**
     * A long press on delete empties the field; the first test checks this and that the contact
     * name goes with it.
     */
    private static void clear(MainActivity main) {
        main.findViewById(R.id.deleteBtn).performLongClick();
    }

    @Test
    public void keysDeleteNameFlagCallAddContactAndVoiceMail() throws Exception {
        // Logging in comes first because contact and call both write the logged-in profile's id.
        login("8815002001");
        // A second registered user, so that adding its number as a contact reaches the server and
        // the voice-mail search finds it exactly.
        server.addUser("8815002002", "dina5002@mail.example", "secret123", "Dina", "Pole", "individual");
        contact("881500200345", "Carl", "Stone", false);
        // Two history rows an hour apart; 8815002009 is the newer one, which the call button takes
        // when the field is empty.
        call("8815002008", 2, System.currentTimeMillis() - 2 * HOUR, 10, null, null);
        call("8815002009", 1, System.currentTimeMillis() - HOUR, 10, null, null);
        MainActivity main = main();
        ImageView flag = (ImageView) main.findViewById(R.id.flag);

        // Keys type, delete takes the digit before the cursor; 881 and a country code show its flag.
        dial(main, "*#8814");
        assertEquals("*#8814", typed(main));
        clear(main);
        dial(main, "8814");
        // Four digits show no flag, one more digit shows one, and a short press on delete takes it
        // away again.
        assertNull(flag.getDrawable());
        dial(main, "4");
        assertNotNull(flag.getDrawable());
        // A short press removes only the last digit, so "88144" becomes "8814".
        main.findViewById(R.id.deleteBtn).performClick();
        assertEquals("8814", typed(main));
        assertNull(flag.getDrawable());

        // From 12 digits, a stored contact's name; a long press on delete clears both.
        clear(main);
        dial(main, "881500200345");
        assertEquals("Carl Stone", text(main, R.id.contactNameTv));
        clear(main);
        assertEquals("", typed(main));
        assertEquals("", text(main, R.id.contactNameTv));

        // Call: an empty field takes the last number of the history first.
        main.findViewById(R.id.callBtn).performClick();
        // The first click on an empty field only fills in the newest history number; the second
        // click starts CallActivity with that number as its extra.
        assertEquals("8815002009", typed(main));
        main.findViewById(R.id.callBtn).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("8815002009", call.getStringExtra("ff_extra_contact_number"));

        // Add contact.
        clear(main);
        dial(main, "8815002002");
        main.findViewById(R.id.addContactBtn).performClick();
        // Runs the service the click started so the server holds the contact before the check.
        TestSupport.runStartedServices();
        assertTrue(server.contactNumbers("8815002001").contains("8815002002"));
        assertEquals(app().getString(R.string.done), ShadowToast.getTextOfLatestToast());

        // VM: only a number the search finds exactly.
        main.findViewById(R.id.VM_Btn).performClick();
        // The field still holds 8815002002 from adding the contact, which the search finds
        // exactly.
        TestSupport.runStartedServices();
        Intent vm = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScheduleVoicemailActivity.class.getName(), vm.getComponent().getClassName());
        assertEquals("8815002002", vm.getStringExtra("ff_extra_contact_number"));
        // A prefix of a registered number and a full number nobody has both fail: no activity
        // starts and the toast says the number is not valid.
        for (String number : new String[]{"88150020", "8815002099"}) {
            clear(main);
            dial(main, number);
            main.findViewById(R.id.VM_Btn).performClick();
            TestSupport.runStartedServices();
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertEquals(app().getString(R.string.number_is_not_valid), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStoredNumberIsNotAddedAgainAndOnlyDigitsAreDialled() throws Exception {
        login("8815002101");
        contact("8815002102", "Ida", "Reed", false);
        MainActivity main = main();
        dial(main, "8815002102");
        main.findViewById(R.id.addContactBtn).performClick();
        // A number already among the contacts gives a toast, and no service is started.
        assertEquals(app().getString(R.string.this_number_is_already_in_list), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        // Appending '#' gives "8815002102#"; neither call nor voice mail starts anything, and only
        // the latest toast is checked.
        dial(main, "#");
        main.findViewById(R.id.callBtn).performClick();
        main.findViewById(R.id.VM_Btn).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(app().getString(R.string.not_valid_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCountryCodeSharedWithTerritoriesNamesItsCountry() {
        assertEquals("au", PhoneNumberParser.getInstance().getCountryCodeByPhoneNumber("61291234567"));
        assertEquals("it", PhoneNumberParser.getInstance().getCountryCodeByPhoneNumber("390612345678"));
    }

    @Test
    public void everyCountryTheDialpadCanNameHasItsFlag() throws Exception {
        // Every prefix from 1 to 9999 is tried as a whole number. Each country code the parser
        // returns must have assets/flags/<code>.png, or open throws and the test fails; prefixes
        // that give null are skipped.
        for (int prefix = 1; prefix <= 9999; prefix++) {
            String code = PhoneNumberParser.getInstance().getCountryCodeByPhoneNumber(String.valueOf(prefix));
            if (code != null) {
                app().getAssets().open("flags/" + code + ".png").close();
            }
        }
    }
}

/*
 * Drives the contact import screen under Robolectric against a FreeFly server stub and a fake
 * phone book installed as the contacts provider. Each test signs a user in, registers server
 * users, fills PhoneBook, then calls open(), which builds the activity and waits for its list
 * adapter to fill. shown(), check(), tab() and inviteBy() all act on the screen and adapter fields
 * that open() sets, so open() must run first in every test that uses them. Results are read back
 * from the list, from toasts and started intents, from the server's stored contacts and from the
 * local ContactsProvider.
 */
package com.norviro.freefly881.lib.ui.activity.contacts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.data.model.PhoneBookContact;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.ContactsBaseAdapter;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.norviro.freefly881.lib.ui.activity.contacts.ContactScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportContactTest {
    /**
     * Started once for the class and shared by every test; tests read back through it the numbers
     * each signed-in user has imported.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private ImportContactActivity screen;
    private ContactsBaseAdapter adapter;

    /** Opens the import screen once the phone book is read and checked with the server. */
    private void open() throws Exception {
        screen = Robolectric.buildActivity(ImportContactActivity.class).setup().visible().get();
        StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.sticky_list_view);
        adapter = (ContactsBaseAdapter) list.getAdapter();
        // Polls at most 100 times while the adapter is empty, so a list that never fills makes the
        // test fail on its assertions instead of hanging.
        for (int tries = 0; tries < 100 && adapter.getCount() == 0; tries++) {
            idle();
        }
        run();
        frame();
    }

    /** The names shown, and which of them are marked as FreeFly users (*). */
    private List<String> shown() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Names come in adapter order, so comparing with a fixed list also checks the order
            // and which rows the current tab and search leave in.
            names.add(((PhoneBookContact) adapter.getItem(i)).getName() + (((PhoneBookContact) adapter.getItem(i)).isFreeFly() ? "*" : ""));
        }
        return names;
    }

    private void check(String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built afresh from the adapter with no recycled view; every row whose
            // name matches exactly gets its box ticked, and a name that matches no row changes
            // nothing.
            View row = adapter.getView(i, null, null);
            if (text(row, R.id.contact_name).equals(name)) {
                ((CheckBox) row.findViewById(R.id.contact_check)).setChecked(true);
            }
        }
    }

    private void tab(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    private void inviteBy(int label) throws Exception {
        // When the checked contacts include non-users, the import menu item opens the dialog whose
        // button is clicked below; if no view carries the label, found.get(0) throws.
        shadowOf(screen).clickMenuItem(R.id.importContacts);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, and
        // only the first match is clicked.
        dialog.findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void thePhoneBooksContactsAreListedMarkedByTabAndFilteredAndCheckedFreeFlyOnesAreImported() throws Exception {
        login("8816700001");
        user("8816700002", "Ann", "Free");
        user("8816700003", "Bob", "Mail");
        PhoneBook.install();
        // The spaced international form still matches the server user 8816700002, and Bob is
        // matched through an address whose local part is his number; both are listed with a star.
        PhoneBook.add("Ann Free", "+881 670 0002");
        PhoneBook.add("Bob Mail", "8816700003@mail.example");
        PhoneBook.add("Carl Other", "555-0101", "carl@mail.example");
        // A contact with neither a phone nor an e-mail is left out of the list, as the expected
        // names show.
        PhoneBook.add("Zed Empty");
        PhoneBook.add("Dora Other", "5550102");
        open();
        assertEquals(Arrays.asList("Ann Free*", "Bob Mail*", "Carl Other", "Dora Other"), shown());
        // Row 2 is Carl: the dash is dropped from his number, which is joined to his e-mail with a
        // comma.
        assertEquals("5550101, carl@mail.example", text(adapter.getView(2, null, null), R.id.contact_number));
        assertEquals(View.GONE, adapter.getView(2, null, null).findViewById(R.id.contact_free_fly).getVisibility());

        tab(R.id.non_freefly_only_tab_tv);
        assertEquals(Arrays.asList("Carl Other", "Dora Other"), shown());
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.searchImportContacts).getActionView()).setQuery("dora", false);
        idle();
        assertEquals(Arrays.asList("Dora Other"), shown());
        ((SearchView) bar.getMenu().findItem(R.id.searchImportContacts).getActionView()).setQuery("", false);
        tab(R.id.freefly_only_tab_tv);
        assertEquals(Arrays.asList("Ann Free*", "Bob Mail*"), shown());

        // Select all checks the FreeFly tab's two; import sends them and downloads their details.
        ((CheckBox) screen.findViewById(R.id.selectAllBox)).performClick();
        shadowOf(screen).clickMenuItem(R.id.importContacts);
        run();
        assertEquals(screen.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The server now holds both numbers for the signed-in user, and the local provider has
        // Ann's first name as the server gave it, not the phone book's full name.
        assertEquals(Arrays.asList("8816700002", "8816700003"), server.contactNumbers("8816700001"));
        assertEquals("Ann", value(ContactsProvider.URI, "firstName", "number=?", "8816700002"));
    }

    @Test
    public void aUserFoundByTheMobileInThePhoneBookKeepsThePhoneBooksNameAfterTheSync() throws Exception {
        login("8816700011");
        // Eve is known to the server only by a public mobile number that equals the phone book
        // entry, and she is listed under the phone book's name.
        user("8816700012", "Eve", "Server", "mobilePhone", "5550111", "makeMobilePhonePublic", "true");
        PhoneBook.install();
        PhoneBook.add("Evie Phonebook", "5550111");
        open();
        assertEquals(Arrays.asList("Evie Phonebook*"), shown());

        ((CheckBox) screen.findViewById(R.id.selectAllBox)).performClick();
        shadowOf(screen).clickMenuItem(R.id.importContacts);
        run();
        // After one sync the stored displayed name is still the phone book's, not the server's Eve
        // Server.
        sync(1);
        assertEquals("Evie Phonebook", value(ContactsProvider.URI, "displayed_name", "number=?", "8816700012"));
    }

    @Test
    public void contactsThatChangeWhileThePhoneBookIsReadLeaveTheReadWhole() throws Exception {
        login("8816700021");
        PhoneBook.install();
        PhoneBook.add("Ada One", "5550301");
        PhoneBook.add("Ben Two", "5550302");
        PhoneBook.add("Cid Three", "5550303");
        // Set before the activity is built so that the loader's first read of phones blocks inside
        // PhoneBook.query.
        PhoneBook.hold();
        screen = Robolectric.buildActivity(ImportContactActivity.class).setup().visible().get();
        adapter = (ContactsBaseAdapter) ((StickyListHeadersListView) screen.findViewById(R.id.sticky_list_view)).getAdapter();
        // Waits until the loader thread is parked in that read, so the change below lands in the
        // middle of it.
        for (int tries = 0; tries < 100 && !PhoneBook.isHeld(); tries++) {
            idle();
        }
        // While the first contact's numbers are read, a contact is added: the loader reads the
        // contacts again and closes its first cursor.
        PhoneBook.add("Dee Four", "5550304");
        // The contacts cursor is registered for this URI, so this notification makes the loader
        // read again while its first read is still held.
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        idle();
        PhoneBook.release();
        for (int tries = 0; tries < 100 && adapter.getCount() == 0; tries++) {
            idle();
        }
        // containsAll lets Dee Four be listed or not; the test asks only that the three contacts
        // present before the change all survive.
        assertTrue(shown().containsAll(Arrays.asList("Ada One", "Ben Two", "Cid Three")));
    }

    @Test
    public void checkedContactsWhoAreNoUsersAreInvitedByEmailOrSmsAtMostTwentyAtATime() throws Exception {
        login("8816800001");
        PhoneBook.install();
        PhoneBook.add("Carl Other", "5550201", "carl@mail.example");
        PhoneBook.add("Dora Other", "5550202");
        String[] many = new String[21];
        for (int i = 0; i < many.length; i++) {
            // Builds 21 numbers, 5550310 to 5550330, one more than the twenty an SMS invite may
            // carry.
            many[i] = "55503" + (10 + i);
        }
        PhoneBook.add("Many Numbers", many);
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550201;5550202;"));
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.sms";
        messages.activityInfo.name = "com.example.sms.Compose";
        // Registers a handler for exactly this SENDTO intent, so the SMS invite for Carl and Dora
        // resolves to an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(sms, messages);
        open();
        // Nothing is checked yet, so import only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.importContacts);
        assertEquals(screen.getString(R.string.no_checked_contacts_to_import), ShadowToast.getTextOfLatestToast());
        check("Carl Other");
        check("Dora Other");

        inviteBy(R.string.email);
        // The started activity carries the e-mail intent in EXTRA_INTENT; only Carl has an
        // address, so he is the only recipient.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " message/rfc822", email.getAction() + " " + email.getType());
        assertArrayEquals(new String[]{"carl@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(screen.getString(R.string.send_invite_text), email.getStringExtra(Intent.EXTRA_TEXT));

        inviteBy(R.string.sms);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // Both checked numbers go into the smsto URI in list order, each followed by a semicolon.
        assertEquals("smsto:5550201;5550202;", sent.getDataString());
        assertEquals(screen.getString(R.string.send_invite_text), sent.getStringExtra("sms_body"));

        check("Many Numbers");
        // Carl and Dora stay checked, so 23 numbers are now checked; the toast appears and no
        // activity is started.
        inviteBy(R.string.sms);
        assertEquals(screen.getString(R.string.select_max_20_per_import), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void checkedUsersAreImportedWhenTheOthersAreInvited() throws Exception {
        login("8816800011");
        user("8816800012", "Ann", "Free");
        PhoneBook.install();
        PhoneBook.add("Ann Free", "8816800012");
        PhoneBook.add("Carl Other", "carl@mail.example");
        open();
        check("Ann Free");
        check("Carl Other");

        inviteBy(R.string.email);
        // The e-mail invite also imports the checked user Ann: only her number reaches the server,
        // while Carl, who has only an address, is invited instead.
        run();
        assertEquals(Arrays.asList("8816800012"), server.contactNumbers("8816800011"));
        assertEquals(screen.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
    }
}

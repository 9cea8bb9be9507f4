/*
 * Robolectric tests for the black-list and call-recording settings screens, run against a stub
 * FreeFly server that is started once for the class. Each test logs in with its own number, so
 * server lists and stored rows from one test do not show up in another test's assertions. The
 * static helpers read what a list screen renders by building its adapter rows, tap a contact by
 * number on an add screen, press a row's delete view, and query a provider for the current
 * profile's numbers. A typical test drives a screen, runs the services it started, and then checks
 * the toast, the server's list and the stored rows.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.BlackListContactsProvider;
import com.norviro.freefly881.lib.sqlite.CallRecordContactsProvider;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockNumbersActivityTest {
    /**
     * Shared by every test through the class-level setup; each test reads it by its own login
     * number.
     */
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so all tests in the class talk to the same stub instance.
        server = TestSupport.server();
    }

    /** The numbers a list screen shows, after its loader has delivered. */
    private static List<String> shown(Activity activity, int listId, int numberId) {
        // Each row is built through the adapter instead of being read from visible children, so
        // this works even if the list was never laid out; callers poll on the result until the
        // loader has delivered.
        ListView list = (ListView) activity.findViewById(listId);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(numberId)).getText().toString());
        }
        return numbers;
    }

    /** Taps the contact with this number in an AddNew... screen. */
    private static void tapContact(Activity activity, String number) throws Exception {
        final StickyListHeadersListView contacts = (StickyListHeadersListView) activity.findViewById(R.id.addContactToBlackListLv);
        // Contacts load asynchronously, so tapping before the adapter holds rows would fail with
        // "not listed" even though the contact exists.
        Settings.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        // Rows are built from the sticky-header adapter, but the click goes to the wrapped
        // ListView with the row view and its item id, the way a real tap arrives.
        ListView list = contacts.getWrappedList();
        for (int i = 0; i < list.getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, list);
            if (number.equals(((TextView) row.findViewById(R.id.contactNumberTv)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails with the missing number instead of returning quietly, so the test never goes on as
        // if the tap had happened.
        throw new AssertionError(number + " is not listed");
    }

    private static void delete(Activity activity, int listId, int deleteId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Presses the delete view inside a freshly built row for that position, so this only works
        // if the adapter wires the delete handler in getView.
        list.getAdapter().getView(position, null, list).findViewById(deleteId).performClick();
    }

    private static List<String> rows(Uri uri) {
        // The selection on userId limits results to the logged-in profile, so rows stored under
        // other logins are never counted.
        Cursor c = FreeFlyApplication.getInstance().getContentResolver().query(uri, new String[]{"number"}, "userId=?",
                new String[]{FreeFlyApplication.getInstance().getProfileId()}, null);
        List<String> numbers = new ArrayList<String>();
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    @Test
    public void aContactAddedToTheBlackListIsSentAndStoredAndDeletingRemovesIt() throws Exception {
        Settings.login("8818006001");
        Settings.addContact("8818006101", "Ann", "Ames");
        Settings.addContact("8818006102", "Bo", "Berg");
        ActivityController<BlockNumbersActivity> screen = Robolectric.buildActivity(BlockNumbersActivity.class).setup();
        final BlockNumbersActivity blocked = screen.get();

        // The add screen is opened through the menu item, and Settings.opened returns the activity
        // that blocked started.
        shadowOf(blocked).clickMenuItem(R.id.add_block_number);
        AddNewContactToBlackListActivity add = Settings.opened(blocked, AddNewContactToBlackListActivity.class);
        tapContact(add, "8818006102");
        // Adding the number runs in a started service; running the services here makes the server
        // call and the provider insert finish before the assertions below.
        TestSupport.runStartedServices();
        assertEquals(add.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("8818006102"), server.blackList("8818006001"));
        assertEquals(Arrays.asList("8818006102"), rows(BlackListContactsProvider.URI));

        // The pause and resume cycle brings the list up to date, and the wait polls until exactly
        // one row is shown.
        screen.pause().resume();
        Settings.waitFor(() -> shown(blocked, R.id.block_numbers_list, R.id.blackListContactNumberTv).size() == 1);
        assertEquals("8818006102", shown(blocked, R.id.block_numbers_list, R.id.blackListContactNumberTv).get(0));
        assertEquals("Bo Berg", shown(blocked, R.id.block_numbers_list, R.id.blackListContactNameTv).get(0));

        // Deletes the first and only row; the service run that follows removes the number on the
        // server as well.
        delete(blocked, R.id.block_numbers_list, R.id.del_block_number, 0);
        TestSupport.runStartedServices();
        Settings.waitFor(() -> shown(blocked, R.id.block_numbers_list, R.id.blackListContactNumberTv).isEmpty());
        assertEquals(Collections.emptyList(), server.blackList("8818006001"));
        assertEquals(Collections.emptyList(), rows(BlackListContactsProvider.URI));
    }

    @Test
    public void aNumberBlockedMeanwhileIsRefused() throws Exception {
        Settings.login("8818006002");
        Settings.addContact("8818006201", "Cy", "Cole");
        AddNewContactToBlackListActivity add = Robolectric.buildActivity(AddNewContactToBlackListActivity.class).setup().get();
        final StickyListHeadersListView contacts = (StickyListHeadersListView) add.findViewById(R.id.addContactToBlackListLv);
        // Waits for the single contact so that the black-list row below is inserted only after the
        // screen has loaded its contacts.
        Settings.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);

        // The sync stores the user's black list from the server.
        ContentValues row = new ContentValues();
        row.put("number", "8818006201");
        row.put("userId", FreeFlyApplication.getInstance().getProfileId());
        add.getContentResolver().insert(BlackListContactsProvider.URI, row);

        // Tapping a number that is already stored must be refused with a toast, with no service
        // started, so the server's list stays empty.
        tapContact(add, "8818006201");
        assertEquals(add.getString(R.string.this_number_is_already_blocked), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(FreeFlyApplication.getInstance()).getNextStartedService());
        assertEquals(Collections.emptyList(), server.blackList("8818006002"));
    }

    @Test
    public void aContactAddedToTheCallRecordingsIsStoredAndDeletingRemovesIt() throws Exception {
        Settings.login("8818006003");
        Settings.addContact("8818006301", "Di", "Dahl");
        ActivityController<CallRecordingsActivity> screen = Robolectric.buildActivity(CallRecordingsActivity.class).setup();
        final CallRecordingsActivity recorded = screen.get();

        shadowOf(recorded).clickMenuItem(R.id.add_call_record);
        AddNewContactToCallRecordingsActivity add = Settings.opened(recorded, AddNewContactToCallRecordingsActivity.class);
        // No services are run here: the test expects the tap alone to store the call-recording
        // row, and there is no server list to check.
        tapContact(add, "8818006301");
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("8818006301"), rows(CallRecordContactsProvider.URI));

        screen.pause().resume();
        Settings.waitFor(() -> shown(recorded, R.id.call_records_list, R.id.callRecordContactNumberTv).size() == 1);
        assertEquals("Di Dahl", shown(recorded, R.id.call_records_list, R.id.callRecordContactNameTv).get(0));

        // Unlike the black list, deletion is awaited on the screen alone and then checked only in
        // the provider.
        delete(recorded, R.id.call_records_list, R.id.del_call_record_number, 0);
        Settings.waitFor(() -> shown(recorded, R.id.call_records_list, R.id.callRecordContactNumberTv).isEmpty());
        assertEquals(Collections.emptyList(), rows(CallRecordContactsProvider.URI));
    }
}

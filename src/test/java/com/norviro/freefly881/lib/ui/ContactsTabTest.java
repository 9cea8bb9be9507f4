/*
 * Checks the contacts tab of the main screen. Contacts are grouped under their first letter and
 * sorted without regard to case. A toggle shows favourites only, pulling the list down asks for a
 * sync, and each row has buttons that start a call or schedule a voice mail to that number. Name
 * filtering must keep to the logged-in user's contacts, and also to favourites while only those
 * are shown. Rows are read as "header|name|number" after idling, or after polling while the filter
 * answers from another thread.
 */
package com.norviro.freefly881.lib.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduleVoicemailActivity;
import com.norviro.freefly881.lib.ui.fragment.ContactsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static com.norviro.freefly881.lib.ui.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /** Each row as "header|name|number"; the header is empty where the row shares the one above. */
    private static List<String> shown(StickyListHeadersListView list) {
        List<String> shown = new ArrayList<String>();
        for (WrapperView row : rows(list)) {
            String header = header(row);
            shown.add((header == null ? "" : header) + "|" + text(row.getItem(), R.id.contactNameTv) + "|" + text(row.getItem(), R.id.contactNumberTv));
        }
        return shown;
    }

    @Test
    public void contactsByFirstLetterFavouritesOnlyRefreshCallAndVoiceMail() throws Exception {
        login("8815003001");
        contact("8815003002", "Anna", "Bell", true);
        contact("8815003003", "Zed", "Ames", false);
        contact("8815003004", "adam", "Cole", false);
        contact("8815003005", "Bob", "Dunn", true);
        MainActivity main = main();
        // Tab 1 is the contacts tab.
        main.getSupportActionBar().getTabAt(1).select();
        idle();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);
        // Lower-case "adam" sorts before "Anna", so sorting ignores case; the header is the
        // upper-case first letter.
        assertEquals(Arrays.asList("A|adam Cole|8815003004", "|Anna Bell|8815003002", "B|Bob Dunn|8815003005", "Z|Zed Ames|8815003003"),
                shown(list));

        main.findViewById(R.id.favoritesOnlyTb).performClick();
        idle();
        // Only the two favourites remain, and each starts its own letter group.
        assertEquals(Arrays.asList("A|Anna Bell|8815003002", "B|Bob Dunn|8815003005"), shown(list));

        pullRequestsSync((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout), 1);

        // With favourites only, row 1 is Bob Dunn.
        View bob = rows(list).get(1).getItem();
        bob.findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("8815003005", call.getStringExtra("ff_extra_contact_number"));
        bob.findViewById(R.id.contactVmButton).performClick();
        Intent vm = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScheduleVoicemailActivity.class.getName(), vm.getComponent().getClassName());
        assertEquals("8815003005", vm.getStringExtra("ff_extra_contact_number"));

        // Toggling again shows all four contacts once more.
        main.findViewById(R.id.favoritesOnlyTb).performClick();
        idle();
        assertEquals(4, rows(list).size());
    }

    @Test
    public void theNameFilterKeepsToTheUsersContactsAndToFavouritesWhileOnlyThoseShow() throws Exception {
        login("8815003011");
        contact("8815003012", "Anna", "Bell", true);
        contact("8815003013", "Anton", "Ames", false);
        ContentValues other = new ContentValues();
        other.put(ContactsProvider.Columns.NUMBER, "8815003014");
        other.put(ContactsProvider.Columns.FIRST_NAME, "Andy");
        other.put(ContactsProvider.Columns.IS_FAVORITE, 1);
        // This favourite named Andy matches the filter but belongs to another userId, so it must
        // never appear.
        other.put(ContactsProvider.Columns.USER_ID, "8815003099");
        app().getContentResolver().insert(ContactsProvider.URI, other);
        MainActivity main = main();
        main.getSupportActionBar().getTabAt(1).select();
        idle();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);
        ContactsFragment contacts = (ContactsFragment) MainScreens.shown(main);

        // "an" matches Anna and Anton; Andy matches too but is another user's.
        contacts.filter("an");
        assertEquals(Arrays.asList("A|Anna Bell|8815003012", "|Anton Ames|8815003013"), filtered(list, 2));
        main.findViewById(R.id.favoritesOnlyTb).performClick();
        idle();
        // The filter is applied again after the toggle so it runs against the favourites-only
        // list.
        contacts.filter("an");
        assertEquals(Arrays.asList("A|Anna Bell|8815003012"), filtered(list, 1));
    }

    /** The rows once the filter's thread has answered, or after a second. */
    private static List<String> filtered(StickyListHeadersListView list, int rows) throws Exception {
        // Polls up to 50 times, 20 ms apart, so about one second, idling each time so the filter's
        // answer reaches the list.
        for (int tries = 0; tries < 50 && rows(list).size() != rows; tries++) {
            Thread.sleep(20);
            idle();
        }
        // After the count matches, a last wait and idle let any late update land before the rows
        // are read.
        Thread.sleep(50);
        idle();
        return shown(list);
    }
}

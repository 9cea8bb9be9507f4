/*
 * A single Robolectric walk through MainActivity's tabs, its options menu, and the screens its
 * rows open. It checks that there are three tabs with the dialpad shown first and that a contact
 * row opens ContactDetailsActivity, whose ContactDetailsFragment carries the contact id. It also
 * checks that the show-history intent selects the history tab, where a row opens
 * DetailCallsHistoryActivity for its number. Each menu entry must start its own screen. Started
 * screens are read from Robolectric's queue in order, so each open or getNextStartedActivity takes
 * the one started just before it.
 */
package com.norviro.freefly881.lib.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.DetailCallsHistoryActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.SettingsActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.AddContactActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.ContactDetailsActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.ImportContactActivity;
import com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails.ScheduledVoiceMailsListActivity;
import com.norviro.freefly881.lib.ui.fragment.ContactsFragment;
import com.norviro.freefly881.lib.ui.fragment.DialpadFragment;
import com.norviro.freefly881.lib.ui.fragment.HistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.ContactDetailsFragment;
import com.norviro.freefly881.lib.ui.fragment.contacts.DetailCallsHistoryFragment;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.norviro.freefly881.lib.ui.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void tabsShowHistoryOnRequestMenuEntriesOpenTheirScreensAndRowsOpenDetails() throws Exception {
        login("8815001001");
        long contactId = contact("8815001002", "Nora", "Vale", false);
        // One history row, so the history list has exactly one row at position 0.
        call("8815001003", 1, System.currentTimeMillis() - HOUR, 30, null, null);

        MainActivity main = main();
        assertEquals(3, main.getSupportActionBar().getTabCount());
        assertTrue(shown(main) instanceof DialpadFragment);
        // Choosing tab 1 only takes effect after idle runs the main looper.
        main.getSupportActionBar().getTabAt(1).select();
        idle();
        assertTrue(shown(main) instanceof ContactsFragment);

        // A contact row: its details, through FragmentTransAction.
        tap((StickyListHeadersListView) main.findViewById(R.id.contactsLv), 0);
        // open builds the activity from the intent the tap started, which attaches the fragment
        // that the next lines inspect.
        ContactDetailsActivity details = open(ContactDetailsActivity.class);
        ContactDetailsFragment contact = (ContactDetailsFragment) FragmentTransAction.getLastFragment();
        assertEquals(contactId, contact.getArguments().getLong("ff_extra_contact_id"));
        assertTrue(contact.isAdded());
        assertEquals(details, contact.getActivity());

        // The missed-call and voice-mail notifications open History; a row opens its calls.
        MainActivity fromNotification = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        // Index 2 is the history tab.
        assertEquals(2, fromNotification.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(shown(fromNotification) instanceof HistoryFragment);
        tap((StickyListHeadersListView) fromNotification.findViewById(R.id.contactsLv), 0);
        open(DetailCallsHistoryActivity.class);
        // The history row passes its number, not a contact id, to DetailCallsHistoryFragment.
        assertEquals("8815001003", FragmentTransAction.getLastFragment().getArguments().getString("ff_extra_contact_number"));
        assertTrue(FragmentTransAction.getLastFragment() instanceof DetailCallsHistoryFragment);

        main.getSupportActionBar().getTabAt(0).select();
        idle();
        assertTrue(shown(main) instanceof DialpadFragment);
        // Back on the dialpad tab, exactly one fragment is registered with the first activity.
        assertEquals(1, main.getFragmentManager().getFragments().size());

        // RoboMenu is filled by the activity's own onCreateOptionsMenu; it must have exactly the
        // four entries below, in the same order as the screens they start.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        int[] entries = {R.id.action_settings, R.id.action_add_contact, R.id.action_import_contacts, R.id.action_scheduled_voice_mails};
        Class<?>[] screens = {SettingsActivity.class, AddContactActivity.class, ImportContactActivity.class, ScheduledVoiceMailsListActivity.class};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            MenuItem item = menu.findItem(entries[i]);
            main.onOptionsItemSelected(item);
            // The item's title is the failure message, so a mismatch names the entry.
            assertEquals(item.getTitle().toString(), screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

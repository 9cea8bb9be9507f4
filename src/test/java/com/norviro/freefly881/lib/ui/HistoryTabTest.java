/*
 * Robolectric tests of the history tab and of the per-number call history screen. Each test logs
 * in, writes history rows through MainScreens.call at times worked out around midnight, and opens
 * MainActivity with the show_history extra. The sticky-header list is laid out and each row is
 * flattened by shown into "header|name or number(count)". The tests then check the icons, text
 * colour, durations, details and call buttons, pull to refresh, multi-select delete, and the
 * Today/Yesterday boundary at local midnight.
 */
package com.norviro.freefly881.lib.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.NotAddedContactsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.DetailCallsHistoryActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.contacts.ContactDetailsActivity;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static com.norviro.freefly881.lib.ui.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    /**
     * 24 * 3,600,000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * Each row becomes its header text (empty when it shares the header above), a '|', the name or
     * number, and the count text only while the count is visible. For example, a row under Today
     * for a stored contact with three calls gives "Today|Lena Hart(3)", and a second row under the
     * same header gives "|Ola Berg".
     */
    private static List<String> shown(StickyListHeadersListView list) {
        List<String> shown = new ArrayList<String>();
        for (WrapperView row : rows(list)) {
            String header = header(row);
            View item = row.getItem();
            TextView count = (TextView) item.findViewById(R.id.calls_count);
            shown.add((header == null ? "" : header) + "|" + text(item, R.id.contact_name_and_number)
                    + (count.getVisibility() == View.VISIBLE ? count.getText() : ""));
        }
        return shown;
    }

    /**
     * The resource id the background drawable was created from, read through Robolectric's shadow,
     * so it can be compared with R.drawable ids.
     */
    private static int background(View row, int id) {
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void oneRowPerNumberUnderDayHeadersWithStatusAndCountDeleteRefreshCallAndInfo() throws Exception {
        login("8815004001");
        long now = System.currentTimeMillis();
        // now % DAY is measured from the epoch, so midnight is midnight UTC. today lies halfway
        // between that and now, so it always falls after midnight and before now; for example, now
        // = midnight + 10 h gives today = midnight + 5 h.
        long midnight = now - now % DAY;
        long today = midnight + (now - midnight) / 2;
        long lena = contact("8815004002", "Lena", "Hart", false);
        // Lena has three calls: one 13 hours before midnight and two today. The expected list
        // shows a single row for her under Today with the count (3), so the earlier call joins her
        // newest row.
        call("8815004002", 2, midnight - 13 * HOUR, 40, null, null);
        call("8815004002", 1, today - 1, 50, null, null);
        call("8815004002", 2, today, 60, null, null);
        // Status 3 with zero duration, 12 hours before midnight; the test expects the missed-call
        // icon and the Yesterday header for it.
        call("8815004003", 3, midnight - 12 * HOUR, 0, null, null);
        // Three days back plus an hour, so its header is a date formatted as dd MMM yyyy rather
        // than a day name.
        long old = midnight - 3 * DAY + HOUR;
        call("8815004004", 5, old, 20, null, "/sdcard/vm5004.wav");
        // A call an hour in the future; the expected list has only three rows, so this number does
        // not appear.
        call("8815004005", 1, now + HOUR, 20, null, null);
        // The show_history extra opens MainActivity on the history tab, whose list reuses the
        // contactsLv id.
        MainActivity main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);

        String oldDay = new SimpleDateFormat("dd MMM yyyy").format(old);
        assertEquals(Arrays.asList("Today|Lena Hart(3)", "Yesterday|8815004003", oldDay + "|8815004004"), shown(list));
        List<WrapperView> rows = rows(list);
        // A number's row is its newest call, sorted by it.
        assertEquals("00:01:00, " + new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(today),
                text(rows.get(0).getItem(), R.id.call_duration_and_date));
        // The missed row shows the missed-call icon and the incoming-call text colour, and its
        // contact info button is gone.
        View missed = rows.get(1).getItem();
        assertEquals(R.drawable.ic_history_missed_call, background(missed, R.id.status_call_image));
        assertEquals(app().getResources().getColor(R.color.history_incoming_call),
                ((TextView) missed.findViewById(R.id.contact_name_and_number)).getCurrentTextColor());
        assertEquals(View.GONE, missed.findViewById(R.id.contact_info).getVisibility());
        // A row with a voice-mail path shows the incoming voice-mail icon; its 20 seconds read as
        // "00:00:20".
        View voiceMail = rows.get(2).getItem();
        assertEquals(R.drawable.ic_history_incoming_vm, background(voiceMail, R.id.status_call_image));
        assertEquals("00:00:20, " + new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(old), text(voiceMail, R.id.call_duration_and_date));

        // Pulling the list to refresh must request a sync of type 6.
        pullRequestsSync((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout), 6);

        // The rows were laid out before the refresh, and their views are still used to click call
        // and info.
        View lenaRow = rows.get(0).getItem();
        lenaRow.findViewById(R.id.history_call_button).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("8815004002", call.getStringExtra("ff_extra_contact_number"));
        lenaRow.findViewById(R.id.contact_info).performClick();
        assertEquals(ContactDetailsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The details screen gets Lena's contact id through the fragment that FragmentTransAction
        // recorded last.
        assertEquals(lena, FragmentTransAction.getLastFragment().getArguments().getLong("ff_extra_contact_id"));

        // Long presses select rows; Delete removes all history of their numbers.
        longPress(list, 0);
        longPress(list, 1);
        // Deletes everything for both selected numbers; the toast confirms it.
        clickActionItem(main, app().getString(R.string.delete));
        assertEquals(app().getString(R.string.deleted_items), ShadowToast.getTextOfLatestToast());
        // Lets the list reload after the delete before it is read again.
        idle();
        assertEquals(Arrays.asList(oldDay + "|8815004004"), shown(list));
        // Sorted by number. The rows left are the old voice mail (8815004004) and the future call
        // (8815004005), which never had a row to select, so the count is 2 and 04 sorts first.
        Cursor left = app().getContentResolver().query(HistoryRecordsProvider.URI, new String[]{"contact_number"}, null, null, "contact_number");
        assertEquals(2, left.getCount());
        left.moveToFirst();
        assertEquals("8815004004", left.getString(0));
        left.close();
    }

    @Test
    public void callsAMinuteEitherSideOfLocalMidnightAreHeadedTodayAndYesterdayInTheTabAndInTheNumbersHistory() throws Exception {
        // The default zone is saved here and restored in finally so that later tests keep their
        // own zone.
        TimeZone zone = TimeZone.getDefault();
        // With an offset of +05:30, local midnight differs from UTC midnight, which the earlier
        // test uses.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            login("8815004201");
            // The Calendar is read in the new default zone, so this is local midnight.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long local = midnight.getTimeInMillis();
            // The min keeps the call after local midnight and before now even in the first minute
            // of the day; for example, 20 s after midnight gives midnight + 10 s.
            call("8815004202", 1, local + Math.min(60000, (System.currentTimeMillis() - local) / 2), 30, null, null);
            // A minute before local midnight counts as yesterday for both numbers.
            call("8815004202", 1, local - 60000, 30, null, null);
            call("8815004203", 1, local - 60000, 30, null, null);
            MainActivity main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
            StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);
            // 8815004202 has one call on each side of midnight and shows one row with (2) under
            // Today; 8815004203 has only the earlier call.
            assertEquals(Arrays.asList("Today|8815004202(2)", "Yesterday|8815004203"), shown(list));

            // The per-number screen keeps the calls apart, one under Today and one under
            // Yesterday.
            tap(list, 0);
            List<WrapperView> calls = rows((StickyListHeadersListView) open(DetailCallsHistoryActivity.class).findViewById(R.id.historyLv));
            assertEquals("Today", header(calls.get(0)));
            assertEquals("Yesterday", header(calls.get(1)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aNotAddedContactShowsItsNameAndOpensAsNotAddedAnUnknownNumberOnlyItsNumber() throws Exception {
        // The contact is stored only as not added, through NotAddedContactsProvider rather than
        // ContactsProvider.
        login("8815004101");
        ContentValues notAdded = new ContentValues();
        notAdded.put(NotAddedContactsProvider.Columns.NUMBER, "8815004102");
        notAdded.put(NotAddedContactsProvider.Columns.FIRST_NAME, "Ola");
        notAdded.put(NotAddedContactsProvider.Columns.LAST_NAME, "Berg");
        // The new row's id is the last path segment of the URI that insert returns.
        long olaId = Long.parseLong(app().getContentResolver().insert(NotAddedContactsProvider.URI, notAdded).getLastPathSegment());
        long now = System.currentTimeMillis();
        long midnight = now - now % DAY;
        long today = midnight + (now - midnight) / 2;
        // Ola's call comes one millisecond before the unknown number's call, so the unknown row
        // comes first and Ola's row shares its Today header.
        call("8815004102", 1, today - 1, 30, null, null);
        call("8815004103", 1, today, 30, null, null);
        MainActivity main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);
        assertEquals(Arrays.asList("Today|8815004103", "|Ola Berg"), shown(list));

        // The info button on Ola's row passes both its id and the not-added flag to the details
        // fragment.
        rows(list).get(1).getItem().findViewById(R.id.contact_info).performClick();
        Bundle details = FragmentTransAction.getLastFragment().getArguments();
        assertEquals(olaId, details.getLong("ff_extra_contact_id"));
        assertTrue(details.getBoolean("ff_is_contact_not_added"));
        assertEquals(ContactDetailsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The history screen for a not-added contact shows the name and hides the bare number.
        tap(list, 1);
        DetailCallsHistoryActivity ola = open(DetailCallsHistoryActivity.class);
        assertEquals("Ola Berg", text(ola, R.id.nameTv));
        assertEquals(View.GONE, ola.findViewById(R.id.justNumber).getVisibility());
        // A second MainActivity is built to tap the unknown number's row at position 0.
        main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        tap((StickyListHeadersListView) main.findViewById(R.id.contactsLv), 0);
        DetailCallsHistoryActivity unknown = open(DetailCallsHistoryActivity.class);
        // An unknown number shows only the number, and the contact info block is gone.
        assertEquals("8815004103", text(unknown, R.id.justNumber));
        assertEquals(View.GONE, unknown.findViewById(R.id.contactInfoLl).getVisibility());
    }
}

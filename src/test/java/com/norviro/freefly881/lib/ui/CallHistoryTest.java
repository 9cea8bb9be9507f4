/*
 * Checks the screen listing every call with one number: rows come newest first, grouped under day
 * headers. Tapping the contact starts a call, and the play button starts PlaybackService with a
 * voice mail or a single record. A row holding several records asks which one to play. Selected
 * rows can be deleted, and the menu opens the clear-history screen. Each list row is read as
 * "header|type and duration", so order, grouping and labels are checked at once. Calls are planted
 * with call(), whose status codes and durations in seconds show up in those labels.
 */
package com.norviro.freefly881.lib.ui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.services.PlaybackService;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.DetailCallsHistoryActivity;
import com.norviro.freefly881.lib.ui.activity.MainActivity;
import com.norviro.freefly881.lib.ui.activity.settings.ClearHistoryActivity;
import com.norviro.freefly881.lib.ui.fragment.listeners.FragmentTransAction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static com.norviro.freefly881.lib.ui.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * One day in milliseconds, built from the statically imported HOUR.
     */
    private static final long DAY = 24 * HOUR;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * The header part is empty for rows that share the day of the row above.
     */
    private static List<String> shown(StickyListHeadersListView list) {
        List<String> shown = new ArrayList<String>();
        for (WrapperView row : rows(list)) {
            String header = header(row);
            shown.add((header == null ? "" : header) + "|" + text(row.getItem(), R.id.typeAndDurationTv));
        }
        return shown;
    }

    /** Taps the row's play button; answers the file PlaybackService was asked to play. */
    private static String play(View row) {
        row.findViewById(R.id.status_call_image).performClick();
        // Idles so the started service is queued before it is peeked at.
        idle();
        // Peeking leaves the intent queued; callers clear the queue when an old start must not be
        // seen again.
        Intent playback = shadowOf(app()).peekNextStartedService();
        assertEquals(PlaybackService.class.getName(), playback.getComponent().getClassName());
        return playback.getStringExtra("ff_playback_file_path");
    }

    @Test
    public void everyCallWithTheNumberNewestFirstCallDeletePlaybackAndChoiceOfRecords() throws Exception {
        login("8815005001");
        long now = System.currentTimeMillis();
        // now % DAY is the time since the last midnight counted from the epoch, so subtracting it
        // gives that midnight.
        long midnight = now - now % DAY;
        // Halfway between midnight and now, so today-3 to today all fall on the same day. For
        // example, ten hours after midnight this is five hours after it.
        long today = midnight + (now - midnight) / 2;
        contact("8815005002", "Mia", "Lund", false);
        String rec1 = "/sdcard/FreeFly881/callRecord_8815005002_12.15.2026_09.00.01.wav";
        String rec2 = "/sdcard/FreeFly881/callRecord_8815005002_12.15.2026_10.00.02.wav";
        String rec3 = "/sdcard/FreeFly881/callRecord_8815005002_12.15.2026_10.00.40.wav";
        // Two hours before midnight lands on the day before, which puts the missed call under
        // Yesterday with duration 0.
        long missed = call("8815005002", 3, midnight - 2 * HOUR, 0, null, null);
        // A duration of 75 seconds is shown as 00:01:15.
        long outgoing = call("8815005002", 2, today - 3, 75, rec1, null);
        // Two records joined by a comma make this row ask which record to play.
        call("8815005002", 1, today - 2, 60, rec2 + "," + rec3, null);
        call("8815005002", 5, today - 1, 7, null, "/sdcard/vm5005.wav");
        // A call from another number; it is the newest, so it comes first in the History tab and
        // is absent from Mia's list.
        call("8815005003", 1, today, 5, null, null);
        // Gives the shadow player a 7000 ms length for this file, so the dialog can show 0:07.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/vm5005.wav"), new ShadowMediaPlayer.MediaInfo(7000, 0));

        // From the History tab.
        MainActivity main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        StickyListHeadersListView tab = (StickyListHeadersListView) main.findViewById(R.id.contactsLv);
        // Row 1 is Mia because the 8815005003 call is newer and takes row 0.
        assertEquals("Mia Lund", text(rows(tab).get(1).getItem(), R.id.contact_name_and_number));
        tap(tab, 1);
        DetailCallsHistoryActivity history = open(DetailCallsHistoryActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) history.findViewById(R.id.historyLv);
        // Newest first: Today's three rows share one header, and the missed call sits under
        // Yesterday.
        assertEquals(Arrays.asList("Today|Voice mail received, 00:00:07", "|Incoming, 00:01:00", "|Outgoing, 00:01:15",
                "Yesterday|Missed call, 00:00:00"), shown(list));
        assertEquals("Mia Lund", text(history, R.id.nameTv));
        assertEquals("8815005002", text(history, R.id.numberTv));

        history.findViewById(R.id.history_details_call_ll).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("8815005002", call.getStringExtra("ff_extra_contact_number"));

        // A voice mail plays, shown by the dialog.
        List<WrapperView> rows = rows(list);
        assertEquals("/sdcard/vm5005.wav", play(rows.get(0).getItem()));
        // Runs the started PlaybackService so the dialog gets its playback state.
        TestSupport.runStartedServices();
        DialogFragment dialog = (DialogFragment) history.getFragmentManager().findFragmentByTag("PlaybackDialog");
        assertEquals("0:00 / 0:07", ((TextView) dialog.getDialog().findViewById(R.id.playback_time_tv)).getText().toString());
        dialog.dismiss();
        idle();

        // One record plays at once; of several, the one chosen.
        assertEquals(rec1, play(rows.get(2).getItem()));
        // Cleared so the next check sees only the start chosen in the dialog.
        shadowOf(app()).clearStartedServices();
        rows.get(1).getItem().findViewById(R.id.status_call_image).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.choose_a_record), shadowOf(chooser).getTitle().toString());
        // Items show the file name without its folder or extension.
        assertEquals("callRecord_8815005002_12.15.2026_10.00.02", shadowOf(chooser).getItems()[0].toString());
        // Item 1 is the second record of the row, rec3.
        shadowOf(chooser).clickOnItem(1);
        assertEquals(rec3, shadowOf(app()).getNextStartedService().getStringExtra("ff_playback_file_path"));

        // A row that showed the voice mail, shown again for the missed call as the list recycles it, plays nothing.
        View recycled = list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list);
        shadowOf(app()).clearStartedServices();
        recycled.findViewById(R.id.status_call_image).performClick();
        // Nothing starts, so the recycled row kept none of the voice mail's playback.
        assertNull(shadowOf(app()).peekNextStartedService());

        // Delete the selected rows only.
        longPress(list, 2);
        longPress(list, 3);
        clickActionItem(history, app().getString(R.string.delete));
        idle();
        assertEquals(Arrays.asList("Today|Voice mail received, 00:00:07", "|Incoming, 00:01:00"), shown(list));
        // The ids that call() returned are queried directly, so the rows are shown to be gone from
        // the provider and not just from the list.
        Cursor gone = app().getContentResolver().query(HistoryRecordsProvider.URI, new String[]{"_id"},
                "_id IN (" + missed + ", " + outgoing + ")", null, null);
        assertEquals(0, gone.getCount());
        gone.close();

        // The menu clears this number's history.
        shadowOf(history).clickMenuItem(R.id.action_delete_history_for_contact);
        assertEquals(ClearHistoryActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The contact's display name is passed on to the clear-history fragment.
        assertEquals("Mia Lund", FragmentTransAction.getLastFragment().getArguments().getString("ff_extra_contact_name"));
    }

    @Test
    public void aCallPlacedFromTheNumbersHistoryIsShownWhenTheScreenComesBack() throws Exception {
        // Checks that the number's history list reloads when the screen comes back after a call
        // placed from it.
        login("8815005011");
        contact("8815005012", "Ivo", "Berg", false);
        long now = System.currentTimeMillis();
        // Halfway through today, so the call is listed under Today.
        call("8815005012", 1, now - now % DAY + (now % DAY) / 2, 60, null, null);
        MainActivity main = main(new Intent("com.norviro.freefly881.mainactivity.showhistory").putExtra("show_history", true));
        tap((StickyListHeadersListView) main.findViewById(R.id.contactsLv), 0);
        ActivityController<DetailCallsHistoryActivity> history =
                Robolectric.buildActivity(DetailCallsHistoryActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        idle();
        StickyListHeadersListView list = (StickyListHeadersListView) history.get().findViewById(R.id.historyLv);
        assertEquals(Arrays.asList("Today|Incoming, 00:01:00"), shown(list));

        history.get().findViewById(R.id.history_details_call_ll).performClick();
        history.pause().stop();
        // A short pause so the new call's time is strictly later than the moment the screen
        // stopped.
        Thread.sleep(5);
        // The call screen stores the call it made when it ends.
        call("8815005012", 2, System.currentTimeMillis(), 30, null, null);
        // Coming back through restart, start and resume must reload the list so the new call
        // appears first.
        history.restart().start().resume();
        idle();
        assertEquals(Arrays.asList("Today|Outgoing, 00:00:30", "|Incoming, 00:01:00"), shown(list));
    }
}

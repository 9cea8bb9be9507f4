/*
 * Tests the list of scheduled voice mails. Rows are inserted straight into
 * ScheduledVoiceMailsProvider as the record screen would store them, and some of them are also
 * scheduled on the server stub; the list activity then shows, plays, reschedules and deletes them.
 * AsyncTasks run inline and the main looper is idled after the activity is built, so the list is
 * filled before it is read. Services started by an action are run by hand through
 * TestSupport.runStartedServices(), and the server's outbox shows the result.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.VoiceMailAccount;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.stub.VoiceMail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduledVoiceMailsListActivityTest {
    /**
     * One hour in milliseconds, 3,600,000, used to place rows before and after now.
     */
    private static final long HOUR = 3600000L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Before
    public void loadersRunInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A scheduled row as the record screen stores it. */
    private void row(String number, long delivery, String fileName, String path) {
        // Every row gets a 7000 ms length and the current profile id; a null path is how these
        // tests give a row no recording on this device.
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("delivery_date", delivery);
        values.put("length", 7000L);
        values.put("userId", FreeFlyApplication.getInstance().getProfileId());
        values.put("received_name", fileName);
        values.put("voice_mail_path", path);
        FreeFlyApplication.getInstance().getContentResolver().insert(ScheduledVoiceMailsProvider.URI, values);
    }

    private View item(ListView list, String number) {
        // populateItems lays out the rows first; the trailing comma matches the list's "number,"
        // label, so the search finds the row showing that number.
        shadowOf(list).populateItems();
        return shadowOf(list).findItemContainingText(number + ",");
    }

    @Test
    public void showsTheFutureOnesAndPlaysReschedulesAndDeletesThem() throws Exception {
        String token = VoiceMailAccount.signIn("8817002001", "vm7002@mail.example");
        long now = System.currentTimeMillis();
        // kept and deleted are the file names the server gives these two schedules; the local rows
        // reuse them so that the screen's calls reach the same voice mails.
        String kept = VoiceMailAccount.schedule(token, "8817002002", now + 24 * HOUR);
        String deleted = VoiceMailAccount.schedule(token, "8817002003", now + 26 * HOUR);
        // An hour in the past; the list shows only the three future rows.
        row("8817002009", now - HOUR, "sched_past.wav", "/sdcard/past.wav");
        row("8817002002", now + 24 * HOUR, kept, "/sdcard/kept.wav");
        row("8817002003", now + 26 * HOUR, deleted, "/sdcard/deleted.wav");
        row("8817002004", now + 28 * HOUR, "sched_elsewhere.wav", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/kept.wav"), new ShadowMediaPlayer.MediaInfo(7000, 0));

        ScheduledVoiceMailsListActivity activity = Robolectric.buildActivity(ScheduledVoiceMailsListActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.scheduled_voice_mails_list);
        assertEquals(3, list.getAdapter().getCount());
        // A row with no recording on this device has no play button, and no "Play" under it.
        ArrayList<View> play = new ArrayList<View>();
        item(list, "8817002004").findViewsWithText(play, activity.getString(R.string.play_scheduled), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(play.isEmpty());
        View keptItem = item(list, "8817002002");
        // The date column uses this pattern in the default time zone.
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(now + 24 * HOUR),
                ((TextView) keptItem.findViewById(R.id.scheduled_date_and_time)).getText().toString());

        // Play: the dialog shows what PlaybackService plays.
        keptItem.findViewById(R.id.play_scheduled_voice_mail).performClick();
        shadowOf(getMainLooper()).idle();
        TestSupport.runStartedServices();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PlaybackDialog");
        // The kept file's media info is 7000 ms, so the dialog shows 0:07 as the total.
        assertEquals("0:00 / 0:07", ((TextView) dialog.getDialog().findViewById(R.id.playback_time_tv)).getText().toString());
        dialog.dismiss();

        // A new date from the schedule screen.
        list.performItemClick(keptItem, list.getPositionForView(keptItem), list.getItemIdAtPosition(list.getPositionForView(keptItem)));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        ScheduleVoicemailActivity schedule = Robolectric.buildActivity(ScheduleVoicemailActivity.class, forResult.intent).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        RecordScheduledVoiceMailActivityTest.pickTime(schedule, day, 9, 15);
        shadowOf(schedule).clickMenuItem(R.id.action_accept_scheduled);
        // The schedule screen's result is delivered as if that screen had returned, and the
        // service started in response is run.
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(schedule).getResultCode(), shadowOf(schedule).getResultIntent());
        TestSupport.runStartedServices();
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 15);
        // Only hour and minute were set, so the seconds and milliseconds of now remain; dividing
        // by 60000 and multiplying back drops them, e.g. 09:15:42.123 becomes 09:15:00.000.
        long newDate = day.getTimeInMillis() / 60000 * 60000;
        List<VoiceMail> outbox = TestSupport.server().outbox("8817002001");
        assertEquals(newDate, outbox.get(0).delivery());
        assertEquals(kept, outbox.get(0).fileName());

        // Delete.
        item(list, "8817002003").findViewById(R.id.del_scheduled_voice_mail).performClick();
        TestSupport.runStartedServices();
        outbox = TestSupport.server().outbox("8817002001");
        // Deleting removes the second schedule from the server, leaving only kept.
        assertEquals(1, outbox.size());
        assertEquals(kept, outbox.get(0).fileName());

        ContentResolver resolver = activity.getContentResolver();
        Cursor rows = resolver.query(ScheduledVoiceMailsProvider.URI, new String[]{"received_name", "delivery_date"}, null, null, null);
        // Two rows remain locally, the first being kept with its new date, and the adapter shows
        // the same count.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(kept, rows.getString(0));
        assertEquals(newDate, rows.getLong(1));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aRowViewReusedForARowWithARecordingShowsItsPlayButton() throws Exception {
        TestSupport.setProfile(7009);
        long now = System.currentTimeMillis();
        row("8817009001", now + 24 * HOUR, "sched_elsewhere.wav", null);
        row("8817009002", now + 26 * HOUR, "sched_here.wav", "/sdcard/here.wav");
        ScheduledVoiceMailsListActivity activity = Robolectric.buildActivity(ScheduledVoiceMailsListActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.scheduled_voice_mails_list);

        // Row 0 has no recording, so its play button is hidden; its view is then handed back as
        // convertView for row 1.
        View scrolledOff = list.getAdapter().getView(0, null, list);
        assertEquals("8817009001,", ((TextView) scrolledOff.findViewById(R.id.scheduled_name_or_number)).getText().toString());
        View reused = list.getAdapter().getView(1, scrolledOff, list);
        assertEquals("8817009002,", ((TextView) reused.findViewById(R.id.scheduled_name_or_number)).getText().toString());
        // For a row with a recording, the reused view's play button container must be visible
        // again, not left as row 0 set it.
        assertEquals(View.VISIBLE, ((View) reused.findViewById(R.id.play_scheduled_voice_mail).getParent()).getVisibility());
    }
}

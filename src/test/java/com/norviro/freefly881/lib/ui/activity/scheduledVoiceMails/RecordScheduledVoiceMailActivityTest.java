/*
 * Tests scheduling a voice mail from start to finish. ScheduleVoicemailActivity picks a delivery
 * time and starts RecordScheduledVoiceMailActivity with the contact number and a "dd.MM.yyyy
 * HH:mm" date; that screen records, uploads to the server stub and stores the result locally.
 * Before each test, media players are set to report five-second recordings and AsyncTasks to run
 * inline on the calling thread, so uploads finish when the main looper is idled. Tests then read
 * the server's outbox and the scheduled and history providers; pickTime() is shared with the list
 * screen's test.
 */
package com.norviro.freefly881.lib.ui.activity.scheduledVoiceMails;

import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.DatePicker;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.VoiceMailAccount;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.stub.VoiceMail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordScheduledVoiceMailActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once so that the stub server exists; the tests reach it again later through
        // TestSupport.server().
        TestSupport.server();
    }

    @Before
    public void recordingsPlayFiveSecondsAndTasksRunInLine() {
        // Every recording reads as 5000 ms long, which is why the sent voice mail lasts 5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTasks run on the thread that executes them, so work started by a click is done once
        // the looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String text(int id) {
        return FreeFlyApplication.getInstance().getString(id);
    }

    /** Picks a day in the date picker, then a time in the dialog that "set time" opens. */
    static void pickTime(ScheduleVoicemailActivity activity, Calendar day, int hour, int minute) {
        ((DatePicker) activity.findViewById(R.id.scheduled_date))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date is set first because the setDate button opens the time dialog; its positive
        // button is then clicked as if the user had pressed OK.
        activity.findViewById(R.id.setDate).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private RecordScheduledVoiceMailActivity recorder(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(RecordScheduledVoiceMailActivity.class, intent).setup().get();
    }

    @Test
    public void aFutureTimeIsRecordedForAtMost30sUploadedAndStoredForTheCurrentUser() throws Exception {
        VoiceMailAccount.signIn("8817001001", "vm7001@mail.example");
        Intent fromContact = new Intent(FreeFlyApplication.getInstance(), ScheduleVoicemailActivity.class)
                .putExtra("ff_extra_contact_number", "8817001002");
        ScheduleVoicemailActivity schedule = Robolectric.buildActivity(ScheduleVoicemailActivity.class, fromContact).setup().get();
        Calendar day = Calendar.getInstance();
        // Yesterday at noon is refused with a toast.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickTime(schedule, day, 12, 0);
        assertEquals(text(R.string.picked_previous_date), ShadowToast.getTextOfLatestToast());
        // A refused time is no time: Done sends the day shown, at the current time.
        shadowOf(schedule).clickMenuItem(R.id.action_accept_scheduled);
        // The trailing space limits the check to the date part, because the time sent is the
        // clock's current time and is not asserted.
        String shownDay = new SimpleDateFormat("dd.MM.yyyy ").format(day.getTime());
        assertTrue(shadowOf(schedule).getNextStartedActivity().getStringExtra("ff_extra_delivery_date").startsWith(shownDay));

        day.add(Calendar.DAY_OF_MONTH, 2);
        pickTime(schedule, day, 10, 30);
        // So does a day changed after the time was picked.
        ((DatePicker) schedule.findViewById(R.id.scheduled_date)).updateDate(2099, 0, 2);
        shadowOf(schedule).clickMenuItem(R.id.action_accept_scheduled);
        assertTrue(shadowOf(schedule).getNextStartedActivity().getStringExtra("ff_extra_delivery_date").startsWith("02.01.2099 "));
        pickTime(schedule, day, 10, 30);
        shadowOf(schedule).clickMenuItem(R.id.action_accept_scheduled);
        Intent record = shadowOf(schedule).getNextStartedActivity();
        // Day and time together, in the exact form the record screen receives.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime()) + " 10:30";
        assertEquals(date, record.getStringExtra("ff_extra_delivery_date"));
        assertEquals("8817001002", record.getStringExtra("ff_extra_contact_number"));

        RecordScheduledVoiceMailActivity recorder = recorder(record);
        Button recordButton = (Button) recorder.findViewById(R.id.record_stop_record_scheduled_button);
        recordButton.performClick();
        assertEquals(text(R.string.stop_scheduled_recording), recordButton.getText().toString());
        // 32 seconds of looper time go past the 30-second cap, so the recording has stopped by
        // itself and the play button is enabled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals(text(R.string.record_scheduled_again), recordButton.getText().toString());
        assertTrue(recorder.findViewById(R.id.play_pause_scheduled_button).isEnabled());

        // Accepting uploads the recording; idling the looper lets the upload and the writes that
        // follow it finish.
        shadowOf(recorder).clickMenuItem(R.id.action_accept_record_scheduled);
        shadowOf(getMainLooper()).idle();
        List<VoiceMail> outbox = TestSupport.server().outbox("8817001001");
        assertEquals(1, outbox.size());
        VoiceMail sent = outbox.get(0);
        assertEquals("8817001002", sent.peer());
        assertEquals(5, sent.lengthSeconds());
        // The sent delivery time is the picked minute, parsed in the default time zone, in
        // milliseconds.
        long delivery = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date).getTime();
        assertEquals(delivery, sent.delivery());

        ContentResolver resolver = recorder.getContentResolver();
        Cursor scheduled = resolver.query(ScheduledVoiceMailsProvider.URI,
                new String[]{"number", "delivery_date", "userId", "received_name", "voice_mail_path"}, null, null, null);
        assertEquals(1, scheduled.getCount());
        scheduled.moveToFirst();
        assertEquals("8817001002", scheduled.getString(0));
        assertEquals(delivery, scheduled.getLong(1));
        // The stored row belongs to the current profile and keeps the server's file name next to
        // the local .wav path.
        assertEquals(FreeFlyApplication.getInstance().getProfileId(), scheduled.getString(2));
        assertEquals(sent.fileName(), scheduled.getString(3));
        String path = scheduled.getString(4);
        assertTrue(path.endsWith(".wav"));
        Cursor history = resolver.query(HistoryRecordsProvider.URI,
                new String[]{"contact_number", "status_code", "call_date", "voice_mail_path"}, null, null, null);
        assertEquals(1, history.getCount());
        history.moveToFirst();
        assertEquals("8817001002", history.getString(0));
        // The history entry points at the same local file and carries status code 6 and the
        // delivery time.
        assertEquals(6, history.getInt(1));
        assertEquals(delivery, history.getLong(2));
        assertEquals(path, history.getString(3));

        assertTrue(recorder.isFinishing());
        // Done closes the recorder and returns to the main screen through this action.
        assertEquals("com.norviro.freefly881.mainactivity.start", shadowOf(recorder).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutARecordingNothingIsSentAndAtTenStoredNoRecordingStarts() throws Exception {
        Intent intent = new Intent(FreeFlyApplication.getInstance(), RecordScheduledVoiceMailActivity.class)
                .putExtra("ff_extra_contact_number", "8817001012").putExtra("ff_extra_delivery_date", "01.01.2099 10:00");
        RecordScheduledVoiceMailActivity empty = recorder(intent);
        // With nothing recorded there is only a toast: the screen neither finishes nor starts
        // anything.
        shadowOf(empty).clickMenuItem(R.id.action_accept_record_scheduled);
        assertEquals(text(R.string.you_havent_recorded_voice_mail), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // Ten stored rows are enough to stop a new recording in the next recorder.
        for (int i = 0; i < 10; i++) {
            ContentValues row = new ContentValues();
            row.put("number", "8817001012");
            row.put("received_name", "sched_" + i + ".wav");
            empty.getContentResolver().insert(ScheduledVoiceMailsProvider.URI, row);
        }
        RecordScheduledVoiceMailActivity full = recorder(intent);
        Button recordButton = (Button) full.findViewById(R.id.record_stop_record_scheduled_button);
        recordButton.performClick();
        assertEquals(text(R.string.delete_previous_scheduled_voice_mails), ShadowToast.getTextOfLatestToast());
        // After the record click the button keeps its record label, so no recording started.
        assertEquals(text(R.string.record_scheduled), recordButton.getText().toString());
    }

    @Test
    public void aRotationBeforeRecordingIsNoRecordingAndARefusedUploadKeepsTheScreenAndStoresNothing() throws Exception {
        VoiceMailAccount.signIn("8817001021", "vm7021@mail.example");
        Intent intent = new Intent(FreeFlyApplication.getInstance(), RecordScheduledVoiceMailActivity.class)
                .putExtra("ff_extra_contact_number", "8817001022").putExtra("ff_extra_delivery_date", "01.01.2099 10:00");
        ActivityController<RecordScheduledVoiceMailActivity> controller = Robolectric.buildActivity(RecordScheduledVoiceMailActivity.class, intent).setup();
        // recreate() puts the activity through a configuration change before anything is recorded.
        RecordScheduledVoiceMailActivity recorder = controller.recreate().get();
        assertFalse(recorder.findViewById(R.id.play_pause_scheduled_button).isEnabled());
        shadowOf(recorder).clickMenuItem(R.id.action_accept_record_scheduled);
        assertEquals(text(R.string.you_havent_recorded_voice_mail), ShadowToast.getTextOfLatestToast());

        // Two clicks start and then stop a recording.
        recorder.findViewById(R.id.record_stop_record_scheduled_button).performClick();
        recorder.findViewById(R.id.record_stop_record_scheduled_button).performClick();
        // With the user's sessions expired on the server, the upload is refused: an error toast
        // appears, the screen stays open and no scheduled row is written.
        TestSupport.server().expireSessions("8817001021");
        shadowOf(recorder).clickMenuItem(R.id.action_accept_record_scheduled);
        shadowOf(getMainLooper()).idle();
        assertEquals(text(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isFinishing());
        Cursor scheduled = recorder.getContentResolver().query(ScheduledVoiceMailsProvider.URI, null, null, null, null);
        assertEquals(0, scheduled.getCount());
    }
}

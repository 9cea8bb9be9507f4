/*
 * Checks the sync adapter's voice-mail work against the stub server. Messages waiting in a user's
 * inbox must become history rows with status 5 and their audio saved, and must then leave the
 * inbox. A message that cannot be saved stays on the server until a later sync saves it. The full
 * sync must make the local scheduled voice mails match the server's. Syncs are run directly
 * through onPerformSync with the sync type in the extras. Results are read back from
 * HistoryRecordsProvider, ScheduledVoiceMailsProvider, the shadow notification manager and the
 * shadow vibrator.
 */
package com.norviro.freefly881.lib.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.VoiceMailAccount;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.sqlite.ScheduledVoiceMailsProvider;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterVoiceMailTest {
    /**
     * One hour in milliseconds, used to space scheduled delivery dates.
     */
    private static final long HOUR = 3600000L;
    private static FreeFlyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    /** As the host runs the sync that SyncUtil requests. */
    private void sync(int type) {
        Bundle extras = new Bundle();
        // The sync type travels in the extras under this key, which is the only way this helper
        // chooses what onPerformSync does.
        extras.putInt("com.norviro.freefly881.app.sync.KEY_SYNC_TYPE", type);
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        // A fresh adapter runs on the test thread with a throwaway SyncResult and a null provider
        // client, so the sync finishes before the next assertion.
        new SyncAdapter(app).onPerformSync(new Account("user", "com.norviro.freefly881"), extras,
                "com.norviro.freefly881", null, new SyncResult());
    }

    private ShadowNotificationManager notifications() {
        Context app = FreeFlyApplication.getInstance();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Asserts the one voice-mail history row with this file name: status 5, from the caller, with the audio. */
    private void assertReceived(String fileName, String caller, byte[] audio) throws Exception {
        Cursor c = FreeFlyApplication.getInstance().getContentResolver().query(HistoryRecordsProvider.URI,
                new String[]{"contact_number", "status_code", "voice_mail_path"}, "voice_mail_name=?", new String[]{fileName}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(caller, c.getString(0));
        assertEquals(5, c.getInt(1));
        // The audio is checked by reading the file at the stored voice_mail_path, so the file has
        // to exist with exactly these bytes.
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(c.getString(2))));
        c.close();
        // The notification is looked up by id 543, and its text must be the caller's number.
        Notification shown = notifications().getNotification(543);
        assertEquals(caller, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The voice_mail_path of this voice mail's history row. */
    private static String voiceMailPath(String fileName) {
        Cursor c = FreeFlyApplication.getInstance().getContentResolver().query(HistoryRecordsProvider.URI,
                new String[]{"voice_mail_path"}, "voice_mail_name=?", new String[]{fileName}, null);
        // This fails only when no row exists; a row with a null path is still returned, which lets
        // a test see a voice mail recorded without its file.
        assertTrue(c.moveToFirst());
        String path = c.getString(0);
        c.close();
        return path;
    }

    @Test
    public void inboxVoiceMailsBecomeHistoryWithTheirAudioAlsoFromACallerWithEarlierHistory() throws Exception {
        VoiceMailAccount.signIn("8817003001", "vm7003@mail.example");
        byte[] first = {1, 2, 3, 4};
        // leaveVoiceMail answers the file name, which is the key used to find the history row.
        String firstName = server.leaveVoiceMail("8817003001", "8817003002", 12, first);
        sync(SyncAdapter.SYNC_VOICE_MAIL);
        assertReceived(firstName, "8817003002", first);
        // The inbox is emptied only after the message has been stored.
        assertTrue(server.inbox("8817003001").isEmpty());

        ((NotificationManager) FreeFlyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        byte[] second = {5, 6, 7};
        // The same caller again, so the row must be added even though that number already has
        // history.
        String secondName = server.leaveVoiceMail("8817003001", "8817003002", 9, second);
        sync(SyncAdapter.SYNC_VOICE_MAIL);
        assertReceived(secondName, "8817003002", second);
        assertTrue(server.inbox("8817003001").isEmpty());
    }

    @Test
    public void aVoiceMailThatCantBeSavedStaysOnTheServerTheNextSyncSavesItAndTheScreenOnRepeatsTheAlert() throws Exception {
        VoiceMailAccount.signIn("8817005001", "vm7005@mail.example");
        FreeFlyApplication app = FreeFlyApplication.getInstance();
        byte[] audio = {7, 7, 7};
        String name = server.leaveVoiceMail("8817005001", "8817005002", 12, audio);
        // The chosen folder is gone, e.g. its card was taken out.
        String missing = new File(app.getCacheDir(), "gone/voice_mail").getPath();
        // The folder setting lives in a preferences file named per profile, so the profile id is
        // appended to its name.
        app.getSharedPreferences("general_settings" + app.getProfileId(), Context.MODE_PRIVATE).edit()
                .putString(GeneralSettingsUtil.VOICE_MAIL_FOLDER_KEY, missing).commit();
        sync(SyncAdapter.SYNC_VOICE_MAIL);
        // Saving failed, so the message is still waiting on the server for the next sync.
        assertEquals(1, server.inbox("8817005001").size());
        // A history row exists but has no path, because the audio was never written.
        assertNull(voiceMailPath(name));

        // mkdirs answers true only if it made the folder, which proves it was missing until now.
        assertTrue(new File(missing).mkdirs());
        sync(SyncAdapter.SYNC_VOICE_MAIL);
        assertReceived(name, "8817005002", audio);
        assertTrue(server.inbox("8817005001").isEmpty());

        // The screen turning on repeats the new voice mail's vibration.
        NotificationSettingsUtil.stopVibrate();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is stopped first, so any vibration found afterwards can only come from the
        // broadcast.
        assertFalse(shadowOf(vibrator).isVibrating());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast to its receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void theFullSyncMirrorsTheServersScheduledVoiceMails() throws Exception {
        String token = VoiceMailAccount.signIn("8817004001", "vm7004@mail.example");
        // Truncated to a whole second (5123 becomes 5000), so the expected delivery dates carry no
        // milliseconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        String moved = VoiceMailAccount.schedule(token, "8817004002", now + 30 * HOUR);
        String added = VoiceMailAccount.schedule(token, "8817004003", now + 40 * HOUR);
        String userId = FreeFlyApplication.getInstance().getProfileId();
        // Two local rows are planted: moved, which exists on the server with another date and
        // number, and sched_gone.wav, which the server does not have. Both get a delivery date of
        // now plus 20 hours.
        for (String name : new String[]{moved, "sched_gone.wav"}) {
            ContentValues row = new ContentValues();
            row.put("number", "8817004002");
            row.put("delivery_date", now + 20 * HOUR);
            row.put("userId", userId);
            row.put("received_name", name);
            FreeFlyApplication.getInstance().getContentResolver().insert(ScheduledVoiceMailsProvider.URI, row);
        }

        // The full sync includes the scheduled voice mails, which is what this test checks.
        sync(SyncAdapter.SYNC_ALL);
        Cursor c = FreeFlyApplication.getInstance().getContentResolver().query(ScheduledVoiceMailsProvider.URI,
                new String[]{"received_name", "number", "delivery_date", "userId"}, null, null, null);
        Map<String, String> rows = new HashMap<String, String>();
        while (c.moveToNext()) {
            // Each row becomes "number date userId", keyed by received_name, so the map compares
            // whole rows without depending on their order.
            rows.put(c.getString(0), c.getString(1) + " " + c.getLong(2) + " " + c.getString(3));
        }
        c.close();
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(moved, "8817004002 " + (now + 30 * HOUR) + " " + userId);
        expected.put(added, "8817004003 " + (now + 40 * HOUR) + " " + userId);
        // Only the server's two entries remain: moved takes the server's number and its 30-hour
        // date, added appears, and sched_gone.wav is gone.
        assertEquals(expected, rows);
    }
}

/*
 * Robolectric tests of the greeting-message screen and the recording screen it opens. They cover
 * recording, playing, uploading and resetting to the default greeting, as well as a recreate
 * before recording and an upload refused after the session expires. A fake media-info provider
 * gives every file three seconds of sound, and a create listener collects each player's shadow.
 * playing uses these shadows to tell whether any started player has the given file as its source.
 */
package com.norviro.freefly881.lib.ui.activity.settings;

import android.app.Activity;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.ui.activity.RecordGreetingActivity;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.stub.FreeFlyServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GreetingMessageActivityTest {
    private static FreeFlyServer server;
    /**
     * Filled by the create listener; JUnit makes a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    @Before
    public void fakePlayer() {
        // Robolectric's player takes every file as 3 s of sound; the test sees each player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listener is set before each test, so the players made by this test's screens are the
        // ones recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private boolean playing(File file) {
        for (ShadowMediaPlayer player : players) {
            // Only STARTED counts, so a paused, stopped or released player reads as not playing;
            // sources are compared as DataSource values built from the same path.
            if (player.getState() == ShadowMediaPlayer.State.STARTED
                    && DataSource.toDataSource(file.getPath()).equals(player.getDataSource())) {
                return true;
            }
        }
        return false;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void aRecordedGreetingIsUploadedAndPlayedAndResetRestoresTheDefault() throws Exception {
        Settings.login("8818008001");
        GreetingMessageActivity greeting = Robolectric.buildActivity(GreetingMessageActivity.class).setup().get();
        String notRecorded = greeting.getString(R.string.greeting_message_not_recorded_yet);
        click(greeting, R.id.greeting_message_listen_view);
        // Before anything is recorded, listening shows the not-recorded toast.
        assertEquals(notRecorded, ShadowToast.getTextOfLatestToast());

        click(greeting, R.id.greeting_message_change_your_own_view);
        final RecordGreetingActivity record = Settings.opened(greeting, RecordGreetingActivity.class);
        shadowOf(record).clickMenuItem(R.id.action_accept_record_scheduled);
        // Accepting before any recording is refused with greeting_not_recorded.
        assertEquals(record.getString(R.string.greeting_not_recorded), ShadowToast.getTextOfLatestToast());

        // Two taps on the record/stop button start and stop one recording, and play must then
        // start a player on the wav file.
        click(record, R.id.record_stop_record_scheduled_button);
        click(record, R.id.record_stop_record_scheduled_button);
        click(record, R.id.play_pause_scheduled_button);
        File file = new File(GeneralSettingsUtil.getGreetingFolder(FreeFlyApplication.getInstance()), "Greeting_message.wav");
        assertTrue(playing(file));
        shadowOf(record).clickMenuItem(R.id.action_accept_record_scheduled);
        // Accepting uploads the greeting and finishes the screen; the wait polls until it is
        // finishing, and playback must have stopped by then.
        Settings.waitFor(record::isFinishing);
        assertFalse(playing(file));
        // The server must hold exactly the bytes written to the file.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.greeting("8818008001"));

        click(greeting, R.id.greeting_message_listen_view);
        assertTrue(playing(file));
        // Listening toggles, so the second tap stops playback.
        click(greeting, R.id.greeting_message_listen_view);
        assertFalse(playing(file));

        click(greeting, R.id.reset_to_default_bt);
        assertEquals(greeting.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        // The done toast shows at once, but the server's greeting is cleared later, so the test
        // polls for it.
        Settings.waitFor(() -> server.greeting("8818008001") == null);
        click(greeting, R.id.greeting_message_listen_view);
        assertEquals(notRecorded, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationBeforeRecordingIsNoRecordingAndARefusedUploadKeepsTheScreen() throws Exception {
        Settings.login("8818008002");
        ActivityController<RecordGreetingActivity> controller = Robolectric.buildActivity(RecordGreetingActivity.class).setup();
        RecordGreetingActivity record = controller.recreate().get();
        // After a recreate before recording, play stays disabled and accepting is still refused.
        assertFalse(record.findViewById(R.id.play_pause_scheduled_button).isEnabled());
        shadowOf(record).clickMenuItem(R.id.action_accept_record_scheduled);
        assertEquals(record.getString(R.string.greeting_not_recorded), ShadowToast.getTextOfLatestToast());

        click(record, R.id.record_stop_record_scheduled_button);
        click(record, R.id.record_stop_record_scheduled_button);
        // Expiring the session makes the upload fail, so the test waits for the error toast, then
        // checks that the screen stays open and the server has no greeting.
        TestSupport.server().expireSessions("8818008002");
        shadowOf(record).clickMenuItem(R.id.action_accept_record_scheduled);
        Settings.waitFor(() -> record.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(record.isFinishing());
        assertNull(server.greeting("8818008002"));
    }
}

/*
 * Robolectric tests of calling. Each test logs in a fresh number through TestSupport, drives
 * SipService and the CallActivity or IncomingCallActivity screens by clicks, and plays the far end
 * by calling the SDK callbacks such as onInviteRinging, onInviteConnected and onInviteClosed. open
 * takes the matching started intent and builds that screen, so each call path runs as an action,
 * then open, then an SDK callback. Checks read view texts, the Line objects, the history provider,
 * the tone generator fields and the shared server's logs. Two @After methods restore the default
 * time zone and drop the static EventBus instance, because both outlive a single test.
 */
package com.norviro.freefly881.lib.services;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.R;
import com.norviro.freefly881.lib.TestSupport;
import com.norviro.freefly881.lib.sqlite.CallRecordContactsProvider;
import com.norviro.freefly881.lib.sqlite.ContactsProvider;
import com.norviro.freefly881.lib.sqlite.HistoryRecordsProvider;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.IncomingCallActivity;
import com.norviro.freefly881.lib.utils.GeneralSettingsUtil;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.stub.FreeFlyServer;
import com.portsip.Line;
import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls through SipService and the call screens; the test plays the SIP network's far end by
 * calling the SDK stand-in's SipEventListener methods.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Shared by every test in the class, so each test uses its own numbers.
     */
    private static FreeFlyServer server;
    /**
     * Captured when each test instance is created, before the test changes the zone, so that
     * restoreTimeZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.server();
    }

    private static FreeFlyApplication app() {
        return FreeFlyApplication.getInstance();
    }

    /** Logs number in through the login screen; the SIP service starts with the session. */
    private static SipService login(String number) throws Exception {
        server.addUser(number, number + "@mail.example", "secret123", "Al", "Bo", "individual");
        TestSupport.logIn(number, "secret123");
        // Clearing the started-activity queue drops the screens the login opened, so open only
        // finds screens started by the call under test.
        shadowOf(app()).clearNextStartedActivities();
        return app().getSipService();
    }

    /** Builds the next screen of this type that the app started, as Android would. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent;
        // Intents for other screens, and implicit intents with no component, are discarded until
        // one for type comes up; the skipped intents are gone from the queue for later calls.
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        // Building the screen with the intent the app started gives it the extras the app set.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static ActivityController<CallActivity> activeCall(SipService sip, String number) {
        // The call screen is built before the far end answers, so it already exists when the
        // connect callback arrives.
        sip.call(number);
        ActivityController<CallActivity> call = open(CallActivity.class);
        // The far end answers on whichever session the service gave the current line.
        sip.getPortSIPSDK().onInviteConnected(sip.getCurrentLine().getSessionId());
        return call;
    }

    private static void end(ActivityController<CallActivity> call) {
        // The call is ended with the screen's own button, so the hang-up takes the same path as a
        // user's tap.
        call.get().findViewById(R.id.end_call_button).performClick();
        assertTrue(call.get().isFinishing());
        // Driving the lifecycle through to destroy runs the screen's teardown, which later checks
        // rely on, such as the timer stopping and the EventBus registration being removed.
        call.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The history row of number: status_code, call_duration, records, call_date. */
    private static Cursor history(String number) {
        // Rows are matched on contact_number only, so a test that called one number twice would
        // fail the single-row check below.
        Cursor row = app().getContentResolver().query(HistoryRecordsProvider.URI,
                new String[]{"status_code", "call_duration", "records", "call_date"}, "contact_number=?", new String[]{number}, null);
        assertEquals(1, row.getCount());
        // Callers read the columns in the projection's order: 0 is status_code, 1 is
        // call_duration, 2 is records and 3 is call_date.
        row.moveToFirst();
        return row;
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** A new process's event bus: call screens a test leaves open get no later test's events. */
    @After
    public void newEventBus() {
        // With the static field set to null, EventBus.getDefault builds a new instance on its next
        // use.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void anOutgoingCallRingsIsAnsweredAndEndsWithAHistoryRowAndACallReport() throws Exception {
        // In a zone where it is 3 p.m. now, so a 12-hour time can't pass for a 24-hour one.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 15 minus the UTC hour, brought into the range -12 to +11. At 10 UTC,
        // (15-10+36)%24-12 = 5 gives GMT+5; at 20 UTC, (15-20+36)%24-12 = -5 gives GMT-5. The +36
        // keeps the dividend positive for every UTC hour up to 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
        SipService sip = login("8810300001");
        PortSipSdk sdk = sip.getPortSIPSDK();
        sip.call("8810300002");
        ActivityController<CallActivity> controller = open(CallActivity.class);
        CallActivity call = controller.get();
        long session = sip.getCurrentLine().getSessionId();
        assertEquals("calling", text(call, R.id.status_text_view));
        // The service holds a silent tone generator while the call is dialling, and the check
        // after connect expects it to be released.
        assertNotNull(sip.silentToneGenerator);

        sdk.onInviteRinging(session);
        assertEquals("ringing", text(call, R.id.status_text_view));
        sdk.onInviteConnected(session);
        assertEquals("active", text(call, R.id.status_text_view));
        assertNull(sip.silentToneGenerator);
        assertTrue(call.findViewById(R.id.holdBtn).isEnabled());
        assertTrue(call.findViewById(R.id.record_button).isEnabled());
        // Idling the main looper by 125 seconds runs the screen's timer ticks in virtual time,
        // without real waiting.
        ShadowLooper.idleMainLooper(125, TimeUnit.SECONDS);
        String shown = text(call, R.id.timer_text_view);
        // The timer reads mm:ss, so "02:05" gives 60*2+5 = 125; the minimum of 124 allows the
        // timer to lag one second behind the idled time.
        int seconds = 60 * Integer.parseInt(shown.substring(0, 2)) + Integer.parseInt(shown.substring(3));
        assertTrue(shown, seconds >= 124);

        call.findViewById(R.id.holdBtn).performClick();
        // A non-zero answer from hold on the same session shows that the hold button already held
        // the call in the SDK.
        assertNotEquals("the SDK holds the call already", 0, sdk.hold(session));
        call.findViewById(R.id.muteBtn).performClick();
        call.findViewById(R.id.loudSpeakerBtn).performClick();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Mute and loudspeaker are checked on the system AudioManager, not on the state of the
        // screen's buttons.
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        end(controller);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // end destroyed the screen, so idling five more seconds must leave the shown time
        // unchanged.
        assertEquals("the timer stops with the screen", shown, text(call, R.id.timer_text_view));
        assertFalse(audio.isSpeakerphoneOn());
        // The first call slot's session id is back to -1 once the call has ended.
        assertEquals(-1L, sip.findSessionByIndex(0).getSessionId());
        Cursor row = history("8810300002");
        // An answered outgoing call is expected with status_code 2.
        assertEquals(2, row.getInt(0));
        // call_duration is in milliseconds, so formatted as mm:ss it must equal the timer text;
        // the forced zone is a whole number of hours from UTC, so it shifts neither minutes nor
        // seconds.
        assertEquals(shown, new SimpleDateFormat("mm:ss").format(new Date(row.getLong(1))));
        // Formatted with HH in the forced zone, the hour reads 15 where a 12-hour format would
        // give 03, so the report's date check below can tell the two apart.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(row.getLong(3)));
        row.close();

        // Running the started services sends the queued call report to the server.
        TestSupport.runStartedServices();
        List<FreeFlyServer.Logged> reports = server.logs("call/data");
        // The server's log is shared across tests, so the entry from this call is the last one.
        FreeFlyServer.Logged report = reports.get(reports.size() - 1);
        assertEquals("8810300001", report.from());
        assertEquals("8810300002", report.input().get("target").getAsString());
        assertEquals(seconds, report.input().get("duration").getAsInt());
        assertEquals("24-hour time", date, report.input().get("date").getAsString());
        FreeFlyServer.Logged hangUp = null;
        // The last of this caller's hang-up log entries is kept, and its to field must name the
        // number that was dialled.
        for (FreeFlyServer.Logged log : server.logs("log/call")) {
            if ("8810300001".equals(log.from()) && "client_hangup_pressed".equals(log.input().get("event").getAsString())) {
                hangUp = log;
            }
        }
        assertEquals("8810300002", hangUp.input().get("to").getAsString());
    }

    @Test
    public void theRecordButtonOrAListedNumberRecordsTheCallIntoTheRecordsFolder() throws Exception {
        SipService sip = login("8810300011");
        ContentValues listed = new ContentValues();
        listed.put("number", "8810300013");
        listed.put("userId", app().getProfile().getId());
        // Listing 8810300013 for the logged-in profile makes calls to that number record without a
        // tap.
        app().getContentResolver().insert(CallRecordContactsProvider.URI, listed);

        ActivityController<CallActivity> call = activeCall(sip, "8810300012");
        // The first call records only because the record button is tapped during it.
        call.get().findViewById(R.id.record_button).performClick();
        end(call);
        assertRecorded("8810300012");

        call = activeCall(sip, "8810300013");
        // The call to the listed number shows the record button already checked once it connects.
        assertTrue(((ToggleButton) call.get().findViewById(R.id.record_button)).isChecked());
        end(call);
        assertRecorded("8810300013");
    }

    private static void assertRecorded(String number) throws Exception {
        Cursor row = history(number);
        // The records column holds the recording's file path.
        File record = new File(row.getString(2));
        row.close();
        // The file must sit directly in the configured records folder, and its name must start
        // with callRecord_, the number and an underscore.
        assertEquals(GeneralSettingsUtil.getRecordsFolder(app()), record.getParent());
        assertTrue(record.getName().startsWith("callRecord_" + number + "_"));
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(record);
        in.read(head);
        in.close();
        // The first four bytes, read as ASCII, must be RIFF, the header a WAV file begins with.
        assertEquals("RIFF", new String(head, "US-ASCII"));
    }

    @Test
    public void aFailedInviteOrARefusedCallClosesTheCallScreenAndStopsItsTones() throws Exception {
        SipService sip = login("8810300021");
        sip.call("8810300022");
        ActivityController<CallActivity> call = open(CallActivity.class);
        // A failed invite on the dialled session must close the screen, release the tone generator
        // and leave no call in progress.
        sip.getPortSIPSDK().onInviteFailure(sip.getCurrentLine().getSessionId(), 404);
        assertTrue(call.get().isFinishing());
        assertNull(sip.silentToneGenerator);
        assertFalse(sip.isCallInProgress());
        // Screens that are already finishing still need the lifecycle driven to destroy so that
        // they release what they hold.
        call.pause().stop().destroy();

        // The idle unregister drops the SDK's set-up just before the screen dials: the SDK refuses.
        sip.call("8810300023");
        app().stopUnregisterHandler(true);
        // Idling exactly the unregister delay lets the unregister run before open builds the
        // screen, and building the screen is when it dials.
        ShadowLooper.idleMainLooper(FreeFlyApplication.SIP_UNREGISTER_DELAY, TimeUnit.MILLISECONDS);
        call = open(CallActivity.class);
        assertTrue(call.get().isFinishing());
        assertNull(sip.silentToneGenerator);
        call.pause().stop().destroy();
        // After destroy, the refused screen must no longer be registered on the EventBus.
        assertFalse(EventBus.getDefault().isRegistered(call.get()));

        // The network refuses the registration while the screen dials: the attempt is hung up.
        sip.call("8810300024");
        call = open(CallActivity.class);
        // The session id is read before the failure, because afterwards the first slot reads -1.
        long dialled = sip.getCurrentLine().getSessionId();
        sip.getPortSIPSDK().onRegisterFailure(403);
        assertTrue(call.get().isFinishing());
        assertNull(sip.silentToneGenerator);
        assertEquals(-1L, sip.findSessionByIndex(0).getSessionId());
        // hangUp on the old session answers non-zero, which shows the service had already hung it
        // up.
        assertNotEquals("the SDK hung it up", 0, sip.getPortSIPSDK().hangUp(dialled));
        call.pause().stop().destroy();
        // Once registration succeeds again, an incoming invite still opens the ringing screen, so
        // the failure left the service usable.
        sip.getPortSIPSDK().onRegisterSuccess();
        sip.getPortSIPSDK().onInviteIncoming(504, "8810300025");
        assertEquals("8810300025", text(open(IncomingCallActivity.class).get(), R.id.numberTv));
    }

    @Test
    public void anIncomingCallShowsTheCallerAndAcceptOpensTheCallOnTheAnsweredLine() throws Exception {
        SipService sip = login("8810300031");
        ContentValues contact = new ContentValues();
        contact.put("number", "8810300032");
        contact.put("displayed_name", "Dee Ray");
        contact.put("userId", app().getProfile().getId());
        // The contact row belongs to this profile, and the ringing screen's name check below
        // expects its displayed_name.
        app().getContentResolver().insert(ContactsProvider.URI, contact);
        PortSipSdk sdk = sip.getPortSIPSDK();
        sdk.onRegisterSuccess();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The ring volume is set to 2 so that the check after answering can show the ringing left
        // it unchanged.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        sdk.onInviteIncoming(501, "8810300032");
        ActivityController<IncomingCallActivity> ringing = open(IncomingCallActivity.class);
        assertEquals("8810300032", text(ringing.get(), R.id.numberTv));
        assertEquals("Dee Ray", text(ringing.get(), R.id.nameTv));
        // The ringtone player is read from NotificationSettingsUtil's static field.
        MediaPlayer ringtone = ReflectionHelpers.getStaticField(NotificationSettingsUtil.class, "mediaPlayer");
        // Ringing holds off the idle unregister, which would have dropped the call by now.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertTrue("the ringtone plays", ringtone.isPlaying());
        ringing.get().findViewById(R.id.acceptCallBtn).performClick();
        ringing.pause().stop().destroy();
        // After accept and teardown, the ringtone player must have stopped.
        assertFalse(ringtone.isPlaying());
        assertEquals("the ring is as loud as before", 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(EventBus.getDefault().isRegistered(ringing.get()));

        ActivityController<CallActivity> call = open(CallActivity.class);
        // The answered invite connects on its own session 501, which becomes the current line.
        sdk.onInviteConnected(501);
        assertEquals("active", text(call.get(), R.id.status_text_view));
        assertEquals(501, sip.getCurrentLine().getSessionId());
        end(call);
        // An answered incoming call is expected with status_code 1.
        assertEquals(1, history("8810300032").getInt(0));
    }

    @Test
    public void declineRejectsTheCallAndOneLeftRingingIsAMissedCall() throws Exception {
        SipService sip = login("8810300041");
        PortSipSdk sdk = sip.getPortSIPSDK();
        sdk.onInviteIncoming(502, "8810300042");
        ActivityController<IncomingCallActivity> ringing = open(IncomingCallActivity.class);
        ringing.get().findViewById(R.id.declineCallBtn).performClick();
        assertTrue(ringing.get().isFinishing());
        ringing.pause().stop().destroy();
        // answerCall(502, false) answers non-zero, which shows that decline had already rejected
        // the invite in the SDK.
        assertNotEquals("the SDK rejected it", 0, sdk.answerCall(502, false));
        assertEquals(-1L, sip.findSessionByIndex(0).getSessionId());
        // A declined call is stored with the same status_code 1 as an answered incoming one.
        assertEquals(1, history("8810300042").getInt(0));

        sdk.onInviteIncoming(503, "8810300043");
        ringing = open(IncomingCallActivity.class);
        // The caller hangs up before anyone answers, so the ringing screen closes and the call
        // counts as missed.
        sdk.onInviteClosed(503);
        assertTrue(ringing.get().isFinishing());
        ringing.pause().stop().destroy();
        // A call that went unanswered and was ended by the caller is expected with status_code 3.
        assertEquals(3, history("8810300043").getInt(0));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notification is found by the id the app posts it under.
        assertEquals("Missed call", shadowOf(shadowOf(notifications).getNotification(4321)).getContentTitle());
        assertEquals(-1L, sip.findSessionByIndex(0).getSessionId());
    }

    /** A second caller during a call on line 0: the panel CallActivity shows for it. */
    private static Fragment secondCall(SipService sip, ActivityController<CallActivity> call, long session, String number) {
        sip.getPortSIPSDK().onInviteIncoming(session, number);
        // Idling the main looper lets the incoming panel appear before it is looked up.
        ShadowLooper.idleMainLooper();
        Fragment panel = call.get().getFragmentManager().findFragmentById(R.id.incoming_frame_fragment);
        assertEquals(number, ((TextView) panel.getView().findViewById(R.id.textView3)).getText().toString());
        assertTrue(sip.isSecondLineCalling());
        // A second waiting-tone generator is expected while the second caller rings, separate from
        // the one for the first call.
        assertNotNull(sip.silent2dLineToneGenerator);
        return panel;
    }

    @Test
    public void rejectingTheSecondCallKeepsTheFirst() throws Exception {
        SipService sip = login("8810300051");
        ActivityController<CallActivity> call = activeCall(sip, "8810300052");
        Fragment panel = secondCall(sip, call, 601, "8810300053");

        // The stop button rejects the waiting call and leaves the active one alone.
        panel.getView().findViewById(R.id.stop_incoming_call).performClick();
        assertNull(sip.silent2dLineToneGenerator);
        assertFalse(sip.isSecondLineCalling());
        assertNotEquals("the SDK rejected it", 0, sip.getPortSIPSDK().answerCall(601, false));
        // The second slot is free again, and the first slot is still the current line.
        assertEquals(-1L, sip.findSessionByIndex(1).getSessionId());
        assertSame(sip.findSessionByIndex(0), sip.getCurrentLine());
        assertEquals("8810300052", text(call.get(), R.id.contact_number));
        assertEquals("active", text(call.get(), R.id.status_text_view));

        // The number already on the line calls again: refused, with no waiting tone left playing.
        sip.getPortSIPSDK().onInviteIncoming(604, "8810300052");
        // answerCall answers non-zero, which shows the repeated invite was already rejected, and
        // the second slot stays free.
        assertNotEquals("the SDK rejected it", 0, sip.getPortSIPSDK().answerCall(604, false));
        assertEquals(-1L, sip.findSessionByIndex(1).getSessionId());
        assertNull(sip.silent2dLineToneGenerator);
    }

    @Test
    public void endAndAnswerHangsUpTheFirstCallAndTakesTheSecond() throws Exception {
        SipService sip = login("8810300061");
        ActivityController<CallActivity> call = activeCall(sip, "8810300062");
        long first = sip.getCurrentLine().getSessionId();
        Fragment panel = secondCall(sip, call, 602, "8810300063");

        // The connect callback comes after the click, because only the click answers the second
        // invite.
        panel.getView().findViewById(R.id.answer_incoming_call).performClick();
        sip.getPortSIPSDK().onInviteConnected(602);
        assertNull(sip.silent2dLineToneGenerator);
        assertSame(sip.findSessionByIndex(1), sip.getCurrentLine());
        assertEquals(602, sip.getCurrentLine().getSessionId());
        // The first slot is free, and a non-zero answer from hangUp shows the first call was
        // already hung up.
        assertEquals(-1L, sip.findSessionByIndex(0).getSessionId());
        assertNotEquals("the SDK hung it up", 0, sip.getPortSIPSDK().hangUp(first));
        assertEquals("8810300063", text(call.get(), R.id.contact_number));
        assertEquals("active", text(call.get(), R.id.status_text_view));

        // The next waiting caller gives up just as end-and-answer is pressed: the call ends, the screen closes.
        panel = secondCall(sip, call, 606, "8810300064");
        // Closing 606 before the click leaves answer nothing to take, so the service ends the
        // current call 602 as well and the screen finishes.
        sip.getPortSIPSDK().onInviteClosed(606);
        panel.getView().findViewById(R.id.answer_incoming_call).performClick();
        assertTrue(call.get().isFinishing());
        assertNotEquals("the SDK hung it up", 0, sip.getPortSIPSDK().hangUp(602));
    }

    @Test
    public void holdAndAnswerKeepsTheFirstCallHeldUntilItIsHungUp() throws Exception {
        SipService sip = login("8810300071");
        ActivityController<CallActivity> call = activeCall(sip, "8810300072");
        Line first = sip.getCurrentLine();
        long firstSession = first.getSessionId();
        Fragment panel = secondCall(sip, call, 603, "8810300073");

        // pause_incoming_call is the hold-and-answer button.
        panel.getView().findViewById(R.id.pause_incoming_call).performClick();
        sip.getPortSIPSDK().onInviteConnected(603);
        // The same first Line object stays, now held, and the SDK's refusal of a second hold
        // confirms that.
        assertTrue(first.getHoldState());
        assertNotEquals("the SDK holds it already", 0, sip.getPortSIPSDK().hold(firstSession));
        assertEquals(603, sip.getCurrentLine().getSessionId());
        assertEquals("8810300073", text(call.get(), R.id.contact_number));
        // The panel now shows the held first call's number and the hold caption instead of a
        // waiting caller.
        assertEquals("8810300072", ((TextView) panel.getView().findViewById(R.id.textView3)).getText().toString());
        assertEquals(app().getString(R.string.hold_call), ((TextView) panel.getView().findViewById(R.id.textView)).getText().toString());
        // Once the panel shows the held call, neither answer caption may remain anywhere in its
        // view tree.
        for (int caption : new int[]{R.string.end_and_answer, R.string.hold_and_answer}) {
            ArrayList<View> shown = new ArrayList<View>();
            panel.getView().findViewsWithText(shown, app().getString(caption), View.FIND_VIEWS_WITH_TEXT);
            assertTrue("no caption without its button", shown.isEmpty());
        }

        // Stop now hangs up the held first call, not the current one: the first Line's session
        // goes to -1 while 603 stays current.
        panel.getView().findViewById(R.id.stop_incoming_call).performClick();
        assertEquals(-1L, first.getSessionId());
        assertNotEquals("the SDK hung it up", 0, sip.getPortSIPSDK().hangUp(firstSession));
        assertFalse(sip.isSecondLineCalling());
        assertEquals(603, sip.getCurrentLine().getSessionId());
    }

    @Test
    public void acceptingAPushedCallRegistersAndTakesItsInviteButNeedsASipHost() throws Exception {
        SipService sip = login("8810300081");
        // The screen is started directly with the caller number and a session id of 0, before any
        // invite has reached the SDK.
        Intent pushed = new Intent(app(), IncomingCallActivity.class)
                .putExtra("ff_extra_caller_number", "8810300082").putExtra("ff_extra_session_id", "0");
        // The app has gone idle and left the SIP server when the pushed call arrives.
        sip.unregister();
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, pushed).setup().get();
        ringing.findViewById(R.id.acceptCallBtn).performClick();
        ActivityController<CallActivity> call = open(CallActivity.class);
        // The invite that arrives after accept is taken as the accepted call, so it connects
        // without a second ringing screen.
        sip.getPortSIPSDK().onInviteIncoming(701, "8810300082");
        sip.getPortSIPSDK().onInviteConnected(701);
        assertNull("answered without ringing again", shadowOf(app()).getNextStartedActivity());
        assertEquals("active", text(call.get(), R.id.status_text_view));
        assertEquals(701, sip.getCurrentLine().getSessionId());
        end(call);

        // Accepted, then ended before the INVITE came: the call is hung up as soon as it connects.
        sip.unregister();
        Robolectric.buildActivity(IncomingCallActivity.class, pushed).setup().get().findViewById(R.id.acceptCallBtn).performClick();
        call = open(CallActivity.class);
        // Ending before the invite arrives leaves the screen open, and the invite that then comes
        // is connected and hung up at once.
        call.get().findViewById(R.id.end_call_button).performClick();
        sip.getPortSIPSDK().onInviteIncoming(702, "8810300082");
        sip.getPortSIPSDK().onInviteConnected(702);
        assertTrue(call.get().isFinishing());
        assertNotEquals("the SDK hung it up", 0, sip.getPortSIPSDK().hangUp(702));
        call.pause().stop().destroy();

        // Ended twice before the INVITE came: the second press leaves, and the call rings when it comes.
        sip.unregister();
        Robolectric.buildActivity(IncomingCallActivity.class, pushed).setup().get().findViewById(R.id.acceptCallBtn).performClick();
        call = open(CallActivity.class);
        call.get().findViewById(R.id.end_call_button).performClick();
        assertFalse(call.get().isFinishing());
        call.get().findViewById(R.id.end_call_button).performClick();
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
        // With the attempt abandoned, the late invite rings as a new call, and declining it leaves
        // the line free.
        sip.getPortSIPSDK().onInviteIncoming(703, "8810300082");
        open(IncomingCallActivity.class).get().findViewById(R.id.declineCallBtn).performClick();

        // Changing only the package's versionName makes the next accept fail SDK initialization: a
        // toast shows, the ringing screen finishes and no call screen starts.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0";
        sip.unregister();
        ringing = Robolectric.buildActivity(IncomingCallActivity.class, pushed).setup().get();
        ringing.findViewById(R.id.acceptCallBtn).performClick();
        assertEquals(app().getString(R.string.error_unsuccessful_sdk_initialization), ShadowToast.getTextOfLatestToast());
        assertTrue(ringing.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theCallScreenMadeAgainBringsBackTheSecondCallsPanel() throws Exception {
        SipService sip = login("8810300101");
        ActivityController<CallActivity> call = activeCall(sip, "8810300102");
        // The second call leaves its panel in the call screen's fragment manager.
        secondCall(sip, call, 801, "8810300103");
        // A change the screen doesn't take itself, e.g. of the system's language.
        call.recreate();
        // After recreate, the panel for the second call, which is still ringing, must be there
        // again.
        assertNotNull(call.get().getFragmentManager().findFragmentById(R.id.incoming_frame_fragment));
    }
}

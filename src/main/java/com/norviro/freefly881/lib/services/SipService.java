/*
 * Owns one SIP SDK instance and a two-slot line table for the logged-in session. Each start
 * command registers, and registering first sets up the SDK once with the profile's number, the
 * stored password and the server settings. The SDK then calls back through the SipEventListener
 * methods. These update the lines and flags and post events for CallActivity and
 * IncomingCallActivity. The call screens share the current line, the call-in-progress, speaker and
 * second-line flags, and the auto-answer number through the setters. Each tone generator is null
 * while its tone is off.
 */
package com.norviro.freefly881.lib.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.model.CallLog;
import com.norviro.freefly881.lib.data.model.Profile;
import com.norviro.freefly881.lib.ui.activity.CallActivity;
import com.norviro.freefly881.lib.ui.activity.IncomingCallActivity;
import com.norviro.freefly881.lib.utils.CallLogUtils;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.norviro.freefly881.lib.utils.NotificationSettingsUtil;
import com.norviro.freefly881.lib.utils.SettingConfig;
import com.norviro.freefly881.lib.utils.Util;
import com.portsip.Line;
import com.portsip.PortSipSdk;
import com.portsip.SipEventListener;

import de.greenrobot.event.EventBus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Holds the SIP SDK and the two call lines for the whole app while a user is logged in
 * (FreeFlyApplication starts it and hands it out). It registers the profile's number on the SIP
 * server, passes the SDK's events to the call screens over EventBus, opens IncomingCallActivity
 * for an INVITE, and plays the ring-back and second-line tones.
 */
public class SipService extends Service implements SipEventListener {

    private static final int LOCAL_SIP_PORT = 5060;
    private static final int REGISTER_EXPIRES = 100;
    private static final int REGISTER_RETRIES = 3;
    /**
     * ToneGenerator volumes use a 0 to 100 scale: a quiet tone for the earpiece, full volume for
     * the speaker.
     */
    private static final int SILENT_TONE_VOLUME = 30;
    private static final int LOUD_TONE_VOLUME = 100;

    /**
     * Created once in onCreate with this service as its listener; isInitialized tracks whether it
     * is set up.
     */
    private PortSipSdk sdk;
    /**
     * Slot 0 takes the first call, slot 1 a call that comes in during it.
     */
    private final Line[] lines = {new Line(), new Line()};
    /**
     * The line the call screens treat as active. It stays null until an auto-answered call or a
     * screen sets it.
     */
    private Line currentLine;

    /**
     * True only after initialize, setUser and the codec set-up all succeed; unregister clears it.
     */
    private boolean isInitialized;
    /**
     * Set by onRegisterSuccess and cleared by onRegisterFailure or unregister; call registers
     * again while it is false.
     */
    private boolean isRegistered;
    /**
     * Set by the call screens. It decides sticky posting, the second-line handling of an INVITE,
     * and the hang-up on a registration failure.
     */
    private boolean isCallInProgress;
    private boolean isSecondLineCalling;
    private boolean isSpeakerOn;
    /**
     * Keeps sendInviteReceivedLog from logging the same call twice.
     */
    private boolean isCallLogSent;
    /**
     * An INVITE from this number is answered at once: IncomingCallActivity registered for it.
     */
    private String numberToAccept;
    /**
     * Filled by initializeSDK and sent in the call logs.
     */
    private String localIP;

    /**
     * Each generator field is null while its tone is off; startTone and stopTone keep to that
     * rule.
     */
    ToneGenerator silentToneGenerator;
    ToneGenerator loudToneGenerator;
    ToneGenerator silent2dLineToneGenerator;
    ToneGenerator loud2dLineToneGenerator;

    @Override
    public void onCreate() {
        super.onCreate();
        sdk = new PortSipSdk();
        sdk.setListener(this);
        // The app reaches this service through this reference, which onDestroy clears.
        FreeFlyApplication.getInstance().setSipService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command tries to register again; initializeSDK returns at once when the SDK
        // is already set up.
        register();
        // START_STICKY: after the process is killed the service is restarted and registers again;
        // the intent is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregister();
        FreeFlyApplication.getInstance().setSipService(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public PortSipSdk getPortSIPSDK() {
        return sdk;
    }

    /**
     * Sets the SDK up for the profile's number on the SIP host of this build, with the codecs and
     * features of SettingConfig. Returns 0 when done (or already done), else the SDK's error code.
     */
    public int initializeSDK() {
        if (isInitialized) {
            return 0;
        }
        Profile profile = FreeFlyApplication.getInstance().getProfile();
        if (profile == null) {
            // -1 here means there is no profile; it is not one of the SDK's codes.
            return -1;
        }
        // Kept so the call logs report the same address the SDK was set up with.
        localIP = findLocalIP();
        int result = sdk.initialize(this, localIP, LOCAL_SIP_PORT);
        if (result != 0) {
            return result;
        }
        // The config is loaded, updated with the login values and saved before setUser, so the
        // stored login matches what the SDK receives.
        SettingConfig.loadConfig(this);
        SettingConfig.setStringUserInfoValue(SettingConfig.PORTSIP_USERNAME, profile.getNumber());
        SettingConfig.setStringUserInfoValue(SettingConfig.PORTSIP_USERPASSWORD, Util.getPassword(this));
        SettingConfig.setStringUserInfoValue(SettingConfig.PORTSIP_SIPSERVER, DeveloperUtils.getSipServer(this));
        SettingConfig.saveLoginConfig(this);
        // The port comes from the saved config; a non-numeric stored value makes Integer.parseInt
        // throw NumberFormatException.
        result = sdk.setUser(profile.getNumber(), Util.getPassword(this), DeveloperUtils.getSipServer(this),
                Integer.parseInt(SettingConfig.getStringUserInfoValue(SettingConfig.PORTSIP_SIPSERVERPORT)));
        if (result != 0) {
            // Undoes initialize so the next attempt starts from scratch, with isInitialized still
            // false.
            sdk.unInitialize();
            return result;
        }
        // G.711 (PCMU, PCMA), which every SIP peer takes.
        SettingConfig.setCodecStatusById(0, true);
        SettingConfig.setCodecStatusById(8, true);
        SettingConfig.saveSettingConfig(this, sdk);
        isInitialized = true;
        return 0;
    }

    /**
     * The server answers through onRegisterSuccess or onRegisterFailure.
     */
    private int register() {
        int result = initializeSDK();
        if (result == 0) {
            // Attempted only after a successful set-up; a non-zero code means the SDK did not take
            // the request.
            result = sdk.registerServer(REGISTER_EXPIRES, REGISTER_RETRIES);
        }
        return result;
    }

    /**
     * Leaves the SIP server and drops the SDK's set-up; FreeFlyApplication calls it when the app has
     * been idle for a while. initializeSDK and a registration bring it back.
     */
    public void unregister() {
        if (isInitialized) {
            // The server registration is dropped before the SDK's set-up is undone.
            sdk.unRegisterServer();
            sdk.unInitialize();
            isInitialized = false;
            isRegistered = false;
        }
    }

    /**
     * Opens the call screen for number; CallActivity dials it.
     */
    public void call(String number) {
        // Registration runs in the background, so the call screen can open before it finishes; the
        // result arrives as onRegisterSuccess or onRegisterFailure.
        if (!isRegistered) {
            register();
        }
        Intent intent = new Intent(this, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ff_extra_contact_number", number);
        startActivity(intent);
    }

    public int sdkHangUp(long sessionId) {
        // Clearing this stops a pending auto-answer from picking up a later INVITE from the same
        // number.
        numberToAccept = null;
        stopSilentToneGenerator();
        stopLoudToneGenerator();
        return sdk.hangUp(sessionId);
    }

    /**
     * Only 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
     */
    public Line findSessionByIndex(int index) {
        return lines[index];
    }

    /**
     * Returns null when no line holds the session, for example after that line was reset; free
     * lines hold -1.
     */
    public Line findLineBySessionId(long sessionId) {
        for (Line line : lines) {
            if (line.getSessionId() == sessionId) {
                return line;
            }
        }
        return null;
    }

    /**
     * Returns the first held line in slot order, or null when no line is held.
     */
    public Line findLineHolded() {
        for (Line line : lines) {
            if (line.getHoldState()) {
                return line;
            }
        }
        return null;
    }

    public Line getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(Line currentLine) {
        this.currentLine = currentLine;
    }

    public boolean isCallInProgress() {
        return isCallInProgress;
    }

    public void setCallInProgress(boolean callInProgress) {
        isCallInProgress = callInProgress;
    }

    public boolean isSecondLineCalling() {
        return isSecondLineCalling;
    }

    public void setSecondLineCalling(boolean secondLineCalling) {
        isSecondLineCalling = secondLineCalling;
    }

    public void setSpeakerOn(boolean speakerOn) {
        isSpeakerOn = speakerOn;
    }

    public void setCallLogSent(boolean callLogSent) {
        isCallLogSent = callLogSent;
    }

    public void setNumberToAccept(String numberToAccept) {
        this.numberToAccept = numberToAccept;
    }

    /**
     * The current call's session id as text, for the call logs.
     */
    public String getSessionId() {
        // With no current line, the log default id is used.
        return String.valueOf(currentLine != null ? currentLine.getSessionId() : CallLogUtils.DEFAULT_SESSION_ID);
    }

    public String getLocalIP() {
        return localIP;
    }

    /**
     * The first IPv4 address of the device that is not the loopback one; the loopback address when
     * the device has no other.
     */
    private static String findLocalIP() {
        try {
            // The first match wins, so with several active interfaces the chosen address follows
            // the system's interface order.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Also reached when listing the interfaces fails, so initialize never gets a null address.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Stops the ringing and vibration of an incoming call.
     */
    public static void stopRinging() {
        NotificationSettingsUtil.stopPlaySound();
        NotificationSettingsUtil.stopVibrate();
    }

    // Ring-back of a call being dialled, quiet at the ear or loud on the speaker; the 2d-line tones
    // announce a second call during a call.

    public void startSilentToneGenerator() {
        silentToneGenerator = startTone(silentToneGenerator, SILENT_TONE_VOLUME, ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopSilentToneGenerator() {
        silentToneGenerator = stopTone(silentToneGenerator);
    }

    public void startLoudToneGenerator() {
        loudToneGenerator = startTone(loudToneGenerator, LOUD_TONE_VOLUME, ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopLoudToneGenerator() {
        loudToneGenerator = stopTone(loudToneGenerator);
    }

    public void start2dLineSilentToneGenerator() {
        silent2dLineToneGenerator = startTone(silent2dLineToneGenerator, SILENT_TONE_VOLUME, ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public void stop2dLineSilentToneGenerator() {
        silent2dLineToneGenerator = stopTone(silent2dLineToneGenerator);
    }

    public void start2dLineLoudToneGenerator() {
        loud2dLineToneGenerator = startTone(loud2dLineToneGenerator, LOUD_TONE_VOLUME, ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public void stop2dLineLoudToneGenerator() {
        loud2dLineToneGenerator = stopTone(loud2dLineToneGenerator);
    }

    private static ToneGenerator startTone(ToneGenerator generator, int volume, int tone) {
        // An existing generator is left as it is, so a repeated start neither restarts the tone
        // nor creates a second generator.
        if (generator == null) {
            generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
            generator.startTone(tone);
        }
        return generator;
    }

    private static ToneGenerator stopTone(ToneGenerator generator) {
        if (generator != null) {
            generator.stopTone();
            generator.release();
        }
        // Always returns null, so callers write field = stopTone(field) and null stays the off
        // state.
        return null;
    }

    /**
     * Used when a call connects, fails or closes, and when registration fails during a call.
     */
    private void stopAllTones() {
        stopSilentToneGenerator();
        stopLoudToneGenerator();
        stop2dLineSilentToneGenerator();
        stop2dLineLoudToneGenerator();
    }

    /**
     * Sticky while a call screen owns the call, so a screen that subscribes after the event still
     * gets it (CallActivity removes it); otherwise nothing is left over for the next call.
     */
    private void postCallEvent(Object event) {
        if (isCallInProgress) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    // Events of the SIP network, from the SDK.

    @Override
    public void onRegisterSuccess() {
        isRegistered = true;
        EventBus.getDefault().post(new CallActivity.onRegisterSuccess());
        FreeFlyApplication.getInstance().stopUnregisterHandler(true);
    }

    @Override
    public void onRegisterFailure(int statusCode) {
        // With this false, the next call starts a fresh registration.
        isRegistered = false;
        // The call screen closes on this event: the call it was placing is hung up and its lines
        // freed, as the end-call button does.
        if (isCallInProgress) {
            for (Line line : lines) {
                // -1 marks a free line, so only lines that hold a session are hung up.
                if (line.getSessionId() != -1L) {
                    sdkHangUp(line.getSessionId());
                    line.reset();
                }
            }
            stopAllTones();
        }
        EventBus.getDefault().post(new CallActivity.onRegisterFailure());
    }

    /**
     * The INVITE IncomingCallActivity registered for is answered on line 0. During a call the
     * INVITE waits on the free line and CallActivity shows it; otherwise IncomingCallActivity
     * opens. With no free line it is refused as busy (486).
     */
    @Override
    public void onInviteIncoming(long sessionId, String caller) {
        // Compared as an exact string, so the number must have the same form the SDK reports for
        // the caller.
        if (caller.equals(numberToAccept)) {
            // Cleared first, so only one INVITE is auto-answered.
            numberToAccept = null;
            Line line = findSessionByIndex(0);
            line.setSessionId(sessionId);
            line.setSessionState(true);
            // The current line is set only when the SDK accepts the answer.
            if (sdk.answerCall(sessionId, false) == 0) {
                setCurrentLine(line);
            }
        } else if (isCallInProgress) {
            Line line = currentLine == lines[1] ? lines[0] : lines[1];
            if (line.getSessionId() != -1L) {
                sdk.rejectCall(sessionId, 486);
                return;
            }
            line.setSessionId(sessionId);
            line.setTryToConnectState(true);
            line.setRecvCallState(true);
            if (isSpeakerOn) {
                start2dLineLoudToneGenerator();
            } else {
                start2dLineSilentToneGenerator();
            }
            // The caller goes out as a full SIP URI; for example, caller 123 gives "sip:123@"
            // followed by this build's SIP host.
            EventBus.getDefault().post(new CallActivity.OnSecondLine("sip:" + caller + "@" + DeveloperUtils.getSipServer(this)));
        } else {
            Line line = findSessionByIndex(0);
            if (line.getSessionId() != -1L) {
                sdk.rejectCall(sessionId, 486);
                return;
            }
            line.setSessionId(sessionId);
            line.setTryToConnectState(true);
            line.setRecvCallState(true);
            // Logged before the screen opens, so the log exists even when the call is never
            // answered.
            sendInviteReceivedLog(sessionId, caller);

            Intent intent = new Intent(this, IncomingCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NO_HISTORY keeps the incoming-call screen out of the back stack once the user leaves
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("ff_extra_caller_number", caller);
            // The session id goes as a String extra, not as a long.
            intent.putExtra("ff_extra_session_id", String.valueOf(sessionId));
            startActivity(intent);
        }
    }

    /**
     * Once per call; CallActivity clears the flag when its screen closes.
     */
    private void sendInviteReceivedLog(long sessionId, String caller) {
        if (!isCallLogSent) {
            // The caller is the from side and the profile's number the to side, with this device
            // in the CALLEE role.
            CallLog callLog = new CallLog(CallLogUtils.getTimeForLog(), caller,
                    FreeFlyApplication.getInstance().getProfile().getNumber(), CallLogUtils.CALLEE,
                    CallLogUtils.EVENT_CLIENT_INVITE_RECEIVED, String.valueOf(sessionId), localIP, "");
            callLog.sendCallLog(this, callLog);
            isCallLogSent = true;
        }
    }

    @Override
    public void onInviteRinging(long sessionId) {
        // Always a plain post, never sticky, even while a call screen is open.
        EventBus.getDefault().post(new CallActivity.OnInviteRinging());
    }

    @Override
    public void onInviteConnected(long sessionId) {
        // Tones stop before the event is posted, so the screen never handles a connected call with
        // ring-back still playing.
        stopAllTones();
        postCallEvent(new CallActivity.OnInviteConnectedEvent(sessionId));
    }

    @Override
    public void onInviteFailure(long sessionId, int statusCode) {
        stopAllTones();
        // A failed INVITE also cancels a pending auto-answer.
        numberToAccept = null;
        postCallEvent(new CallActivity.OnInviteFailureEvent());
        // The line is freed whether or not a screen handled the event.
        Line line = findLineBySessionId(sessionId);
        if (line != null) {
            line.reset();
        }
    }

    /**
     * With a call screen open, CallActivity sorts out the lines; a call that only rang is emptied
     * here.
     */
    @Override
    public void onInviteClosed(long sessionId) {
        stopAllTones();
        numberToAccept = null;
        // Taken before posting, so the check below uses the state at the time the INVITE closed,
        // even if a handler changes isCallInProgress.
        boolean isCallScreenOpen = isCallInProgress;
        postCallEvent(new IncomingCallActivity.OnInviteClosedEvent(sessionId));
        Line line = findLineBySessionId(sessionId);
        if (!isCallScreenOpen && line != null) {
            line.reset();
        }
    }
}

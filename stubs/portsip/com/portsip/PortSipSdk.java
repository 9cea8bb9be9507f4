// Stand-in for the PortSIP VoIP SDK (com.portsip.PortSipSdk), which can't be had here. It has just
// the members the app calls, keeps the call sessions and their states, and returns the codes the
// callers check (0 for success, a negative code for an error); it opens no socket and plays no
// sound. The microphone and loudspeaker switches go to Android's AudioManager, and startRecord
// writes a silent WAV file at <folder>/<name>.wav. What the SIP network would report reaches the app
// through the SipEventListener it sets; a test or run plays the far end by calling those methods
// on this object, which keeps its sessions up to date and passes each event on.
package com.portsip;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PortSipSdk implements SipEventListener {

    private static final int OK = 0;
    private static final int ERROR_NOT_INITIALIZED = -60008;
    private static final int ERROR_INVALID_SESSION = -60010;
    private static final int ERROR_INVALID_ARGUMENT = -60011;
    private static final int ERROR_WRONG_STATE = -60012;
    private static final int ERROR_FILE = -60013;

    private static class Session {
        final boolean incoming;
        boolean connected;
        boolean held;

        Session(boolean incoming) {
            this.incoming = incoming;
        }
    }

    private final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private final Set<Integer> audioCodecs = new HashSet<Integer>();
    private final Set<Integer> videoCodecs = new HashSet<Integer>();
    private long nextSessionId = 1;
    private SipEventListener listener;
    private AudioManager audioManager;
    private boolean initialized;
    private String userName;

    public void setListener(SipEventListener listener) {
        this.listener = listener;
    }

    public int initialize(Context context, String localIP, int localPort) {
        if (initialized) {
            return ERROR_WRONG_STATE;
        }
        if (localIP == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initialized = true;
        return OK;
    }

    /** Drops the user and every session. */
    public void unInitialize() {
        sessions.clear();
        userName = null;
        initialized = false;
    }

    public int setUser(String userName, String password, String sipServer, int sipServerPort) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (userName == null || sipServer == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        this.userName = userName;
        return OK;
    }

    /** Sends the REGISTER; the server's answer comes through onRegisterSuccess or onRegisterFailure. */
    public int registerServer(int expires, int retries) {
        // Only checks that setUser ran; unlike the SDK, no REGISTER leaves, so the answer comes
        // only when a test calls one of the event methods.
        return userName == null ? ERROR_NOT_INITIALIZED : OK;
    }

    public int unRegisterServer() {
        return userName == null ? ERROR_NOT_INITIALIZED : OK;
    }

    public void clearAudioCodec() {
        audioCodecs.clear();
    }

    public int addAudioCodec(int codec) {
        audioCodecs.add(codec);
        return OK;
    }

    public void clearVideoCodec() {
        videoCodecs.clear();
    }

    public int addVideoCodec(int codec) {
        videoCodecs.add(codec);
        return OK;
    }

    public int enableVAD(boolean enable) {
        // These four switches ignore their flag and always return OK here, whereas the SDK turns
        // the named audio processing on or off.
        return OK;
    }

    public int enableAEC(boolean enable) {
        return OK;
    }

    public int enableANS(boolean enable) {
        return OK;
    }

    public int enableAGC(boolean enable) {
        return OK;
    }

    /** Sends an INVITE; returns the new session's id, or a negative code. */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (userName == null) {
            return ERROR_NOT_INITIALIZED;
        }
        if (callee == null || callee.length() == 0) {
            return ERROR_INVALID_ARGUMENT;
        }
        // Only a local session is recorded; unlike the SDK, no INVITE goes out, so the call
        // advances only when a test calls onInviteConnected or another event method.
        long sessionId = nextSessionId++;
        sessions.put(sessionId, new Session(false));
        return sessionId;
    }

    /** Answers a ringing incoming session; it is connected once the far end confirms (onInviteConnected). */
    public int answerCall(long sessionId, boolean videoCall) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        return session.incoming && !session.connected ? OK : ERROR_WRONG_STATE;
    }

    public int rejectCall(long sessionId, int code) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.incoming || session.connected) {
            return ERROR_WRONG_STATE;
        }
        sessions.remove(sessionId);
        return OK;
    }

    public int hangUp(long sessionId) {
        return sessions.remove(sessionId) == null ? ERROR_INVALID_SESSION : OK;
    }

    public int hold(long sessionId) {
        return setHeld(sessionId, true);
    }

    public int unHold(long sessionId) {
        return setHeld(sessionId, false);
    }

    private int setHeld(long sessionId, boolean held) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_INVALID_SESSION;
        }
        if (!session.connected || session.held == held) {
            return ERROR_WRONG_STATE;
        }
        session.held = held;
        return OK;
    }

    public int muteMicrophone(boolean mute) {
        if (audioManager == null) {
            return ERROR_NOT_INITIALIZED;
        }
        audioManager.setMicrophoneMute(mute);
        return OK;
    }

    public int setLoudspeakerStatus(boolean enable) {
        if (audioManager == null) {
            return ERROR_NOT_INITIALIZED;
        }
        audioManager.setSpeakerphoneOn(enable);
        return OK;
    }

    /** Writes one second of silence (8 kHz, 16-bit mono PCM) to <folder>/<name>.wav. */
    public int startRecord(long sessionId, String recordFilePath, String recordFileName, boolean appendTimestamp,
                           int audioFileFormat, int audioRecordMode, int videoFileCodecType, int videoRecordMode) {
        if (!sessions.containsKey(sessionId)) {
            return ERROR_INVALID_SESSION;
        }
        // appendTimestamp and the format and mode arguments are ignored here, and the file holds
        // silence, where the SDK records the session's audio.
        int dataSize = 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + dataSize).put(new byte[] {'W', 'A', 'V', 'E'});
        wav.put(new byte[] {'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put(new byte[] {'d', 'a', 't', 'a'}).putInt(dataSize);
        try {
            FileOutputStream out = new FileOutputStream(new File(recordFilePath, recordFileName + ".wav"));
            try {
                out.write(wav.array());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return ERROR_FILE;
        }
        return OK;
    }

    public int stopRecord(long sessionId) {
        return sessions.containsKey(sessionId) ? OK : ERROR_INVALID_SESSION;
    }

    /** No media flow here, so every counter is 0. */
    public int getNetworkStatistics(long sessionId, int[] statistics) {
        return statistics(sessionId, statistics);
    }

    public int getAudioRtpStatistics(long sessionId, int[] statistics) {
        return statistics(sessionId, statistics);
    }

    public int getAudioRtcpStatistics(long sessionId, int[] statistics) {
        return statistics(sessionId, statistics);
    }

    private int statistics(long sessionId, int[] statistics) {
        Arrays.fill(statistics, 0);
        return sessions.containsKey(sessionId) ? OK : ERROR_INVALID_SESSION;
    }

    // The SIP network's side: the far end calls these.

    @Override
    public void onRegisterSuccess() {
        listener.onRegisterSuccess();
    }

    @Override
    public void onRegisterFailure(int statusCode) {
        listener.onRegisterFailure(statusCode);
    }

    @Override
    public void onInviteIncoming(long sessionId, String caller) {
        sessions.put(sessionId, new Session(true));
        listener.onInviteIncoming(sessionId, caller);
    }

    @Override
    public void onInviteRinging(long sessionId) {
        listener.onInviteRinging(sessionId);
    }

    @Override
    public void onInviteConnected(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.connected = true;
        }
        listener.onInviteConnected(sessionId);
    }

    @Override
    public void onInviteFailure(long sessionId, int statusCode) {
        sessions.remove(sessionId);
        listener.onInviteFailure(sessionId, statusCode);
    }

    @Override
    public void onInviteClosed(long sessionId) {
        sessions.remove(sessionId);
        listener.onInviteClosed(sessionId);
    }
}

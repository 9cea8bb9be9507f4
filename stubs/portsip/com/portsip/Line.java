// Stand-in for com.portsip.Line, the call-slot helper that comes with the PortSIP SDK: one line of
// the app with its session id (-1 while the line is empty) and its states.
package com.portsip;

public class Line {

    private long sessionId = -1L;
    private boolean sessionState;
    private boolean holdState;
    private boolean recvCallState;
    private boolean tryToConnectState;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean sessionState) {
        this.sessionState = sessionState;
    }

    public boolean getHoldState() {
        return holdState;
    }

    public void setHoldState(boolean holdState) {
        this.holdState = holdState;
    }

    public void setRecvCallState(boolean recvCallState) {
        this.recvCallState = recvCallState;
    }

    public boolean getTryToConnectState() {
        return tryToConnectState;
    }

    public void setTryToConnectState(boolean tryToConnectState) {
        this.tryToConnectState = tryToConnectState;
    }

    /** Empties the line. */
    public void reset() {
        sessionId = -1L;
        sessionState = false;
        holdState = false;
        recvCallState = false;
        tryToConnectState = false;
    }
}

/*
 * Holds the event names and caller/callee labels used in call log entries. It also has helpers
 * that pull the Call-ID value out of raw SIP message text and stamp entries with the current time
 * in whole seconds.
 */
package com.norviro.freefly881.lib.utils;

import java.util.Date;

public class CallLogUtils {

    public static final int DEFAULT_SESSION_ID = 0;

    public static final String EVENT_CLIENT_REGISTERING = "client_registering";
    public static final String EVENT_CLIENT_REGISTERED = "client_registered";
    public static final String EVENT_CLIENT_CALL_STARTED = "client_call_started";
    public static final String EVENT_CLIENT_INVITE_SENT = "client_invite_sent";
    public static final String EVENT_CLIENT_INVITE_RECEIVED = "client_invite_received";
    public static final String EVENT_CLIENT_PUSH_RECEIVED = "client_push_received";
    public static final String EVENT_CLIENT_BYE_RECEIVED = "client_bye_received";
    public static final String EVENT_CLIENT_HANGUP_PRESSED = "client_hangup_pressed";
    public static final String EVENT_CLIENT_TIMEOUT = "client_timeout";

    public static final String CALLER = "caller";
    public static final String CALLEE = "callee";

    private static final String START_SUBSTRING = "Call-ID: ";
    private static final String END_SUBSTRING = "CSeq:";
    private static final int END_SUBSTRING_LENGTH = 2;
    private static final int START_SUBSTRING_LENGTH = 9;

    /**
     * The message must contain "Call-ID: " before "CSeq:". For example, in "Call-ID: abc\r\nCSeq:
     * 1", start is 0+9=9 and end is 14-2=12. The substring is therefore "abc": the nine-character
     * header name and the two characters before CSeq, here the CRLF, are both cut off.
     */
    public static String getSession(String message) {
        int start = message.indexOf(START_SUBSTRING) + START_SUBSTRING_LENGTH;
        int end = message.indexOf(END_SUBSTRING) - END_SUBSTRING_LENGTH;
        String session = message.substring(start, end);
        return session;
    }

    public static String getTimeForLog() {
        // Integer division truncates the milliseconds, so 1500 ms becomes "1".
        return "" + new Date().getTime() / 1000;
    }
}

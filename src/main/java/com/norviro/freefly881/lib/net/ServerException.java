/*
 * Exception that carries a server error code and a display message alongside the detail message.
 * The code is -1 and the display message is empty when it is built through the one-argument
 * constructor.
 */
package com.norviro.freefly881.lib.net;

public class ServerException extends Exception {
    private int code;
    private String normalizeMessage;

    private ServerException(String detailMessage) {
        this(detailMessage, -1, "");
    }

    private ServerException(String detailMessage, int code) {
        this(detailMessage, code, "");
    }

    public ServerException(String detailMessage, int code, String normalizeMessage) {
        super(detailMessage);
        this.code = code;
        this.normalizeMessage = normalizeMessage;
    }

    public int getCode() {
        return code;
    }
    public String getNormalizeMessage() {
        return normalizeMessage ;
    }
}

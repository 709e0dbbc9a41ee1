// Stand-in for Kickflip's KickflipException: an error reported by the broadcaster.
package io.kickflip.sdk.exception;

public class KickflipException extends Exception {
    private final int code;

    public KickflipException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

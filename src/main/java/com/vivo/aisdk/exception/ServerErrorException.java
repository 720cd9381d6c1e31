package com.vivo.aisdk.exception;

/**
 * A failed request, with the SDK's error code.
 */
public class ServerErrorException extends Exception {
    private final int code;

    public ServerErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package com.vivo.aisdk.exception;

/**
 * The SDK was called in a way it does not allow.
 */
public class IllegalUseException extends RuntimeException {
    public IllegalUseException(String message) {
        super(message);
    }
}

package com.vivo.aisdk.exception;

/**
 * A failure inside the SDK.
 */
public class AISdkInnerException extends Exception {
    public AISdkInnerException(String message) {
        super(message);
    }
}

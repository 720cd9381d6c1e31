package com.vivo.security.vkeybox;

/**
 * Thrown by the native cipher; unchecked, so it passes through VCryptorEngine's callers.
 */
public class VCryptorPayloadCheckException extends RuntimeException {
    public VCryptorPayloadCheckException(String message) {
        super(message);
    }
}

package com.vivo.security.vkeybox;

/**
 * Thrown by the native cipher; unchecked, so it passes through VCryptorEngine's callers.
 */
public class VCryptorInvalidPacketException extends RuntimeException {
    public VCryptorInvalidPacketException(String message) {
        super(message);
    }
}

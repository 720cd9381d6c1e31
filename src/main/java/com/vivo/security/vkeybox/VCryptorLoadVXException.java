package com.vivo.security.vkeybox;

/**
 * Thrown by the native cipher; unchecked, so it passes through VCryptorEngine's callers.
 */
public class VCryptorLoadVXException extends RuntimeException {
    public VCryptorLoadVXException(String message) {
        super(message);
    }
}

package com.vivo.security.vkeybox;

/**
 * Thrown by the native cipher; unchecked, so it passes through VCryptorEngine's callers.
 */
public class VCryptorNullRKExecption extends RuntimeException {
    public VCryptorNullRKExecption(String message) {
        super(message);
    }
}

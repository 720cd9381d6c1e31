/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.vivo.security.vkeybox;

public class KeyFormatErrorException extends Exception {
    public KeyFormatErrorException(String message) {
        super(message);
    }
}

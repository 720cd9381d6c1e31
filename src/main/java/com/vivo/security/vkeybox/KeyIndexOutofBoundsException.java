/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.vivo.security.vkeybox;

public class KeyIndexOutofBoundsException extends Exception {
    public KeyIndexOutofBoundsException(String message) {
        super(message);
    }
}

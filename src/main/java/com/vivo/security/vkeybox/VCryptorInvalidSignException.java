/*
 * A checked exception that carries only a message, unlike the unchecked native cipher exceptions
 * in this package.
 */
package com.vivo.security.vkeybox;

public class VCryptorInvalidSignException extends Exception {
    public VCryptorInvalidSignException(String message) {
        super(message);
    }
}

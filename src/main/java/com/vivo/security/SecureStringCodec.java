/*
 * Declares a string-decoding operation that reports failure through JVQException.
 */
package com.vivo.security;

public class SecureStringCodec {
    public String decodeString(String s) throws JVQException {
        throw null;
    }
}

/*
 * Holds a shared default string in a public static field that any caller can reassign.
 */
package com.vivo.security;

public class DefaultStrings {
    public static String EMPTY_VALUE = "";
}

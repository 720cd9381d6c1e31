/*
 * Declares an empty package-private class that has no members and no behavior.
 */
package com.vivo.pem.core.alarm;

class PlaceholderStub {}

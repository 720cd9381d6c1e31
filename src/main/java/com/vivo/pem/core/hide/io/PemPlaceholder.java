/*
 * Declares an empty package-private class with no fields or methods of its own.
 */
package com.vivo.pem.core.hide.io;

class PemPlaceholder {
}

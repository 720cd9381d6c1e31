/*
 * Declares an empty package-private class with no members.
 */
package com.vivo.pem.eco;

class EmptyHolder {
}

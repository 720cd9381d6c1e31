/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.vivo.pem.core.netpolicy;

class Placeholder {
}

/*
 * Empty package-private class with no members or behavior.
 */
package com.vivo.pem.core.category;

class ConfigStub {
}

/*
 * Declares an empty package-private class with no members.
 */
package com.vivo.pem.scene.policy;

class PolicyPlaceholder2 {
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.vivo.pem.scene.policy;

class PolicyPlaceholder
{
}

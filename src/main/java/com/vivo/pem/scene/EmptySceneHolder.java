/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.vivo.pem.scene;

class EmptySceneHolder {
}

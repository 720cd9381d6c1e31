/*
 * Class with no fields and no behaviour beyond a no-argument constructor.
 */
package com.vivo.pem.scene.policy;

class EmptyHolder {
    EmptyHolder() {
    }
}

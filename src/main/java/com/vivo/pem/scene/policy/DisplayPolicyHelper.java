package com.vivo.pem.scene.policy;

/**
 * Keeps the display state the scene monitor sets when the screen turns on.
 */
public final class DisplayPolicyHelper {
    public static int state = 0;

    public static void setState(int newState) {
        state = newState;
    }
}

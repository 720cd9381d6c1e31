/*
 * Declares a single callback that receives a new integer level.
 */
package com.vivo.pem.core;

public interface LevelCallback {
        void onLevelChanged(int level);
    }

/*
 * Single callback that receives a new level value.
 */
package com.vivo.pem.core;

public interface LevelListener {
    public void onLevelChanged(int level);
}

/*
 * Single callback that receives a new on/off value.
 */
package com.vivo.pem.core;

public interface BoolListener {
    public void onToggled(boolean enabled);
}

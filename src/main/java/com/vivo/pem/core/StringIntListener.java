/*
 * Callback receiving a string and an int uid.
 */
package com.vivo.pem.core;

public interface StringIntListener {
    void onStringInt(String ip, int uid);
}

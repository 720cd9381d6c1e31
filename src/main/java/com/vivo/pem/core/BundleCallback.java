package com.vivo.pem.core;

import android.os.Bundle;

/**
 * Receives a result with two ints, an object and a bundle (compose scenes report to the scene
 * monitor through it).
 */
public interface BundleCallback {
    void onResult(int arg1, int arg2, Object obj, Bundle bundle);
}

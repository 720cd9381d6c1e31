/*
 * Declares a result callback that carries a request id, a result code, an arbitrary object and a
 * Bundle.
 */
package com.vivo.pem.core;

import android.os.Bundle;

public interface PemBinderStub {
        void onResult(int requestId, int resultCode, Object object, Bundle bundle);
    }

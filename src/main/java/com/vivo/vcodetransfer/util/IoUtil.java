package com.vivo.vcodetransfer.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Closes a possibly null stream; a failure is only logged.
     */
    public static void closeQuietly(String tag, Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.e(tag, "close error " + e);
        }
    }
}

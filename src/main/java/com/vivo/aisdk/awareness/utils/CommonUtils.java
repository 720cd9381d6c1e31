package com.vivo.aisdk.awareness.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class CommonUtils {

    private static final AtomicInteger ID = new AtomicInteger();

    private CommonUtils() {
    }

    /**
     * A new request id for each call in this process.
     */
    public static int generateId() {
        return ID.incrementAndGet();
    }
}

package com.vivo.aisdk;

import com.vivo.aisdk.model.ApiStat;

/**
 * Result of an SDK call: code 200 is success, anything else a failure.
 */
public interface AISdkApiCallback {
    void onAiResult(int code, String msg, int type, ApiStat apiStat, Object... args);
}

/*
 * Starts the SDK and hands out the awareness frame. Builder collects a context or application, an
 * app id, a user id and a callback. init stores them in SdkGlobalHolder, then, if a callback was
 * given, looks up the AI engine package's version code through the stored context and reports 200
 * or 81000. useAwareness lazily creates a single AwarenessFrame and returns that same instance on
 * every later call.
 */
package com.vivo.aisdk;

import android.app.Application;
import android.content.Context;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.router.IFrame;
import com.vivo.aisdk.support.PackageUtils;

/**
 * Entry point of the SDK. init stores the caller's values and answers through the callback
 * whether the AI engine is installed.
 */
public final class AISdkManager {

    private static final String AI_ENGINE_PKG = "com.vivo.aiengine";

    /**
     * Created on the first useAwareness call and kept for the life of the process; the
     * synchronized static method guards it.
     */
    private static AwarenessFrame awarenessFrame;

    private AISdkManager() {
    }

    public static synchronized IFrame useAwareness() {
        if (awarenessFrame == null) {
            awarenessFrame = new AwarenessFrame();
        }
        return awarenessFrame;
    }

    public static final class Builder {
        private Context context;
        private Application application;
        private String appId;
        private String userId;
        private AISdkApiCallback callback;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder callback(AISdkApiCallback callback) {
            this.callback = callback;
            return this;
        }

        public void init() {
            // When both are set, context wins over application. At least one must be non-null,
            // because SdkGlobalHolder.init calls getApplicationContext on what it receives.
            SdkGlobalHolder.getInstance().init(context != null ? context : application, appId, userId);
            if (callback != null) {
                // PackageUtils returns -1 for a missing package or a null context, so only a
                // positive version code counts as installed. Reading the context back from the
                // holder means the application context stored just above is used.
                if (PackageUtils.getVersionCode(SdkGlobalHolder.getInstance().getContext(), AI_ENGINE_PKG) > 0) {
                    // No varargs are passed, so the callback receives an empty args array and a
                    // null ApiStat.
                    callback.onAiResult(200, "init success", 0, null);
                } else {
                    callback.onAiResult(81000, "ai engine not installed", 0, null);
                }
            }
        }
    }
}

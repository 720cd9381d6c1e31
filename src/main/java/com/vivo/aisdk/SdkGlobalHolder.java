/*
 * Holds the SDK's process-wide state in one eagerly created singleton: the context, app id and
 * user id written by init, plus a main-thread Handler built on first request. The accessors for
 * the mutable fields synchronize on the instance, so a reader sees the values that a completed
 * init wrote.
 */
package com.vivo.aisdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Process-wide values of the SDK, set by AISdkManager.Builder.init.
 */
public final class SdkGlobalHolder {

    private static final SdkGlobalHolder INSTANCE = new SdkGlobalHolder();

    private Context context;
    private String appId;
    private String userId;
    private Handler mainHandler;

    private SdkGlobalHolder() {
    }

    public static SdkGlobalHolder getInstance() {
        return INSTANCE;
    }

    /**
     * context must be non-null. Its application context is stored in preference, so a short-lived
     * context such as an Activity is not retained; if that is null, the given context is kept.
     */
    synchronized void init(Context context, String appId, String userId) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        this.userId = userId;
    }

    public synchronized Context getContext() {
        return context;
    }

    /**
     * Built on the main looper, so whatever is posted through it runs on the main thread,
     * whichever thread first asked for it.
     */
    public synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public boolean isApiStatEnable() {
        return false;
    }

    public synchronized String getPackageName() {
        // Returns null until init has run.
        return context == null ? null : context.getPackageName();
    }

    public int getPid() {
        return Process.myPid();
    }

    /**
     * Whether the phone's location switch is on.
     */
    public boolean isLocationEnable() {
        Context ctx = getContext();
        // Before init the context is null, so this returns false instead of throwing.
        // LocationManager.isLocationEnabled exists from API 28.
        LocationManager lm = ctx == null ? null : (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}

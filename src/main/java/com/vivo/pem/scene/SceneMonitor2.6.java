package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.GrantCallback;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.IntListener;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.PackageCallback;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateCallback;
import com.vivo.pem.core.StateChangeListener;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.ProcessRecordState;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

/**
 * Implements many listener interfaces, and most callbacks only post a message to handler.
 * Callbacks that check released stop posting once it is set.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener, Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback, BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener, PackageEventListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback {
    public static boolean isEnabled;
    public static final CpuAreaConfig config = new CpuAreaConfig();
    public static IntHolder lock = new IntHolder(41);
    public static SparseIntArray fpsMap = null;
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Set during class initialization from defaultMode, which is declared above, so it starts at
     * 1.
     */
    public static int currentMode = SceneMonitor2.defaultMode;
    /**
     * Number of tracked apps currently added. onAppAdded raises it and onAppRemoved lowers it, and
     * it never drops below zero.
     */
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Policy savedPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    private static Policy defaultPolicy = createPolicy();
    private static Policy videoPolicy = createPolicy();
    private static Policy fingerPrintPolicy = createPolicy();
    private static Policy cameraPolicy = createPolicy();
    private static Policy batteryPolicy = createPolicy();
    private static Policy gamePolicy = createPolicy();
    private static Policy browsePolicy = createPolicy();
    private static Policy liveLinkPolicy = createPolicy();
    private static Policy audioPolicy = createPolicy();
    private static Policy devicePolicy = createPolicy();
    private static Policy downloadPolicy = createPolicy();
    private static Policy alarmPolicy = createPolicy();
    private static Policy cameraLikePolicy = createPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = createPolicy();
    private static Policy installPolicy = createPolicy();
    private static Policy extraPolicy = createPolicy();
    public SceneHandler handler;
    private final String fpsKey;
    private final String audioKey;
    private final String configKey;
    private final String activityKey;
    private final String windowKey;
    private final String gameKey;
    private final String sceneTag;
    private final String fpsTag;
    private final String logTag;
    private final String moduleKey;
    /**
     * Holds config.mode as it was when input began, captured in onCountSet.
     */
    private int savedMode;
    private boolean released;
    private int inputCount;
    /**
     * Package whose switch applyPolicy deferred because it has per-activity entries.
     * trySwitchPolicy then switches for it even if the policy is unchanged.
     */
    private State.PackageState pendingPkg;
    /**
     * Fps target for the cool-load message: maxFps while input is active, minFps otherwise, taken
     * from the activity entry when there is one.
     */
    private int coolLoadTarget;
    private Policy currentPolicy;

    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Does nothing until the deadline has passed, so an early run leaves FINGER_PRINT set.
            if (PemConfig.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
                // Skips the idle and finger-print policies, so fingerPrintPolicy never gets event
                // 20 twice.
                if (SceneMonitor2.this.currentPolicy != SceneMonitor2.idlePolicy && SceneMonitor2.this.currentPolicy != SceneMonitor2.fingerPrintPolicy && SceneMonitor2.this.currentPolicy.enabled) {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + SceneMonitor2.this.currentPolicy.name);
                    }
                    SceneMonitor2.this.currentPolicy.handleEvent(20, 0, null);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
                }
            }
        }
    }

    public static class IndexHolder {
        public int index = -1;
    }

    public static class IntHolder {
        public int value;

        public IntHolder(int v) {
            this.value = v;
        }
    }

    private final class IntentTask implements Runnable {
        private Intent intent = null;

        public IntentTask(Intent intent2) {
            this.intent = intent2;
        }

        @Override
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first2, int second2) {
            this.first = first2;
            this.second = second2;
        }
    }

    public static class PanelFpsArgs {
        public PanelFpsArgs bottom;
        public PanelFpsArgs child;
        public Map<Integer, PanelFpsArgs> childMap = new HashMap<>();
        public int considerConfig = -1;
        public int dfps = -1;
        public int extra = -1;
        public PanelFpsArgs left;
        public PanelFpsArgs parent;
        public int reqFps = -1;
        public int reqSize = -1;
        public PanelFpsArgs right;

        /**
         * Copies only the four request values. Links, childMap and extra stay unchanged.
         */
        public void copyFrom(PanelFpsArgs args) {
            this.reqFps = args.reqFps;
            this.dfps = args.dfps;
            this.considerConfig = args.considerConfig;
            this.reqSize = args.reqSize;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder(32);
            buffer.append("PanelFpsArgs(").append(this.reqFps).append(", ").append(this.dfps).append(",").append(this.considerConfig).append(", ").append(this.reqSize).append(")");
            return buffer.toString();
        }
    }

    public static class PolicyEntry {
        public FpsConfig config = null;
        public int maxFps = 0;
        public int minFps = 0;
        public Policy policy = null;
    }

    public static class StateFlags {
        public boolean active = false;
        public boolean changed = false;
        public int count = 0;
        public int index = -1;
    }

    public static class VideoFpsArgs {
        public int considerConfig = -1;
        public boolean dfps = false;
        public int reqFps = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps + ", considerConfig=" + this.considerConfig + ", reqSize=" + this.reqSize + "}";
        }
    }


    /**
     * Replaces only the static reference. currentPolicy keeps whatever policy it already held.
     */
    public static void setCameraPolicy(Policy policy) {
        cameraPolicy = policy;
    }

}

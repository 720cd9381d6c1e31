package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.DeviceStateListener;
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
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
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
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * A single listener that implements every core callback interface, so one instance can be
 * registered wherever any of those callbacks is expected. Scene policies and FPS settings are kept
 * in static fields shared by all instances.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener,
        CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener,
        Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback,
        RecordObserver, UsageListener2, TimerCallback, ProcessListener, PackageEventListener, PriorityListener,
        StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback,
        Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener,
        Refreshable3, BaseStateListener, BoolListener, BundleCallback, ProcLifecycleListener {

    /**
     * IntHolder is mutable, so everyone holding this reference observes updates to value.
     */
    public static IntHolder lock = new IntHolder(41);

    /**
     * Null until something assigns it, so readers must check for null.
     */
    public static SparseIntArray fpsMap = null;

    public static int fpsLimit = 3;
    public static int endLevel = 5;
    public static int currentMode2 = defaultMode;
    private static Looper looper = null;
    private static Policy currentPolicy = null;
    /**
     * The singleton is fetched once, when this class is initialised.
     */
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    /**
     * Every policy slot starts with an empty policy, so these fields are non-null from class
     * initialisation onward. currentPolicy above starts null instead.
     */
    private static Policy defaultPolicy = getEmptyPolicy();
    private static Policy videoPolicy = getEmptyPolicy();
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy batteryPolicy = getEmptyPolicy();
    private static Policy gamePolicy2 = getEmptyPolicy();
    private static Policy carPolicy = getEmptyPolicy();
    private static Policy browsePolicy = getEmptyPolicy();
    private static Policy liveLinkPolicy = getEmptyPolicy();
    private static Policy backgroundPolicy = getEmptyPolicy();
    private static Policy audioPolicy2 = getEmptyPolicy();
    private static Policy audioPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    private final String keyO;
    private final String fpsTag;
    private final String className;
    private final String fpsKey;
    private final String keyW;
    private final String actKey;
    private final String cfgKey;
    private final String keyGa;
    private final String audioKey;
    private final String keyMa;

    /**
     * A mutable int box. It lets several configs share and update one counter by reference.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }



    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static class PolicyEntry {
        public int minFps = 0;
        public int maxFps = 0;
        public FpsConfig config = null;
        public Policy policy = null;
    }

    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps + ", considerConfig="
                    + this.considerConfig + ", reqSize=" + this.reqSize + "}";
        }
    }

    public static class PanelFpsArgs {
        public int reqFps = -1;
        public int dfps = -1;
        public int considerConfig = -1;
        public int reqSize = -1;
        public int extra = -1;
        /**
         * Each instance owns its own map, so childMap is never null on a new object.
         */
        public Map<Integer, PanelFpsArgs> childMap = new HashMap<>();

        public PanelFpsArgs child;
        public PanelFpsArgs parent;
        public PanelFpsArgs left;
        public PanelFpsArgs bottom;
        public PanelFpsArgs right;

        /**
         * Only the four request scalars are copied. extra, childMap and the child, parent, left,
         * bottom and right links keep this object's own values. A null other throws
         * NullPointerException.
         */
        public void copyFrom(PanelFpsArgs other) {
            this.reqFps = other.reqFps;
            this.dfps = other.dfps;
            this.considerConfig = other.considerConfig;
            this.reqSize = other.reqSize;
        }

        @Override
        public String toString() {
            return "PanelFpsArgs(" + this.reqFps + ", " + this.dfps + "," + this.considerConfig + ", " + this.reqSize + ")";
        }
    }

    public static class FpsConfig {
        public int fps = -1;
        public int dfps = -1;
        public int considerConfig = 0;
        public int boostLevel = 0;
        public int extra = 0;
    }


    public static class IndexHolder {
        public int index = -1;
    }


    /**
     * Defers handling of a received intent to whichever thread runs this task, passing the outer
     * handler along. The intent is held as given.
     */
    private final class IntentTask implements Runnable {

        private Intent intent = null;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            SuperPowerSaveHandler.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }

    /**
     * Ends the fingerprint state once fingerPrintDeadline, measured on the elapsedRealtime clock,
     * has been reached.
     */
    private final class FingerPrintTimeout implements Runnable {

        @Override
        public void run() {
            if (PemConfig.FINGER_PRINT > 0) {
                // The task does nothing unless the deadline has passed. Running it early leaves
                // FINGER_PRINT set, and nothing here reposts it.
                if (SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                    // The flag is cleared before the policies are notified, so they already see
                    // FINGER_PRINT as 0 when handling event 20.
                    PemConfig.FINGER_PRINT = 0;
                    if (SceneMonitor2.fingerPrintPolicy.enabled) {
                        SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                    }
                    // The idle policy is never sent event 20. The fingerprint policy is excluded
                    // here because it was already handled above, so an enabled fingerprint policy
                    // gets the event once, not twice.
                    if ((SceneMonitor2.this.currentPolicy2 != SceneMonitor2.idlePolicy) &&
                            (SceneMonitor2.this.currentPolicy2 != SceneMonitor2.fingerPrintPolicy) &&
                            (SceneMonitor2.this.currentPolicy2.enabled)) {
                        // Policy names and the reset are logged only on Android 9.
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "policy = " + SceneMonitor2.this.currentPolicy2.name);
                        }
                        SceneMonitor2.this.currentPolicy2.handleEvent(20, 0, null);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
                    }
                }
            }
        }
    }
}

package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.ModuleRegistry;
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
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PolicyCallback;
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
import com.vivo.pem.core.StateUtil;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Receives events from many core listeners. Most work is handed to SceneHandler as messages or
 * posted tasks, and the scene policy of each package is kept up to date here.
 */
public final class SceneMonitor2 extends ConfigParser implements
        DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback,
        XmlParseListener, AppListener, BroadcastListener, PolicyCallback,
        Dispatchable, GrantCallback, PackageStateListener,
        AppObserver, StateChangeListener, TimeCallback, BaseStateListener,
        RecordObserver, UsageListener2, TimerCallback,
        ProcLifecycleListener, PackageEventListener, PriorityListener,
        StringListener, LifecycleCallback, PackageCallback,
        SleepModeListener, UsageListener, IntCallback,
        Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener,
        StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback {

    public static boolean enabled = false;
    public static final CpuAreaConfig config = new CpuAreaConfig();
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    public SceneHandler handler = null;

    private final String keyName;
    private final String keyValue;
    private final String keyType;
    private final String keyPackage;
    private final String keyProcess;
    private final String keyPolicy;
    private final String keyScene;
    private final String keyMode;
    private final String keyLevel;
    private final String keyFlag;

    // set once the monitor stops handling events
    private boolean released;


    public static class IntHolder {
        public int value;
        public IntHolder(int v) {
            value = v;
        }
    }


    private static int counter = 0;
    private static Handler sharedHandler = null;
    private static Policy currentPolicy = null;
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
    private static Policy downloadPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean sceneFlag = false;
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    private Policy currentPolicy2;

    private long fingerPrintDeadline;


    private final class IntentTask implements Runnable {
        private Intent intent = null;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Runs on the handler thread, which is passed along so follow-up work can be posted to
            // it.
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
    }


    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            // Forces the counter to 0 however many increases are still open, then sends the same
            // release events a final decrement would.
            if (PemConfig.FINGER_PRINT > 0
                    && SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                if (fingerPrintPolicy.enabled)
                    fingerPrintPolicy.handleEvent(20, 0, null);
                if(currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy) {
                    if (currentPolicy2.enabled) {
                        if (PemCore.isAndroid9)
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                }
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + PemConfig.FINGER_PRINT);
            }
        }
    }

    public final class SceneHandler extends Handler {
    }

    public static SparseIntArray fpsMap = null;
    public static int fpsLimit = 3;
    public static int currentMode2 = defaultMode;

    public static IntHolder lock  = new IntHolder(41);
    public static class StateFlags {
        public boolean active = false;

        public boolean pending = false;
        public int count  = 0;
        public int index = -1;
    }

    public static class VideoFpsArgs {
        /**
         * reqFps and considerConfig stay -1 until a value is parsed for them.
         */
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("VideoFpsArgs{");
            sb.append("reqFps=").append(reqFps).append(", dfps=").append(dfps);
            sb.append(", considerConfig=").append(considerConfig);
            sb.append(", reqSize=").append(reqSize);
            sb.append("}");
            return sb.toString();
        }
    }

    public static class PanelFpsArgs {
        public int reqFps = -1;
        public int dfps = -1;
        public int considerConfig = -1;
        public int reqSize = -1;
        public int extra = -1;

        public Map<Integer,PanelFpsArgs> childMap = new HashMap<>();

        public PanelFpsArgs parent;
        public PanelFpsArgs left;
        public PanelFpsArgs right;

        public PanelFpsArgs child;
        public PanelFpsArgs bottom;

        /**
         * Copies the four fps fields only. extra, childMap and the tree links keep their own
         * values.
         */
        public void copyFrom(PanelFpsArgs args) {
            reqFps = args.reqFps;
            dfps  = args.dfps;
            considerConfig = args.considerConfig;
            reqSize = args.reqSize;
        }
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("PanelFpsArgs(");
            sb.append(reqFps).append(", ").append(dfps);
            sb.append(",").append(considerConfig);
            sb.append(", ").append(reqSize);
            sb.append(")");
            return sb.toString();
        }
    }

    public static class PolicyEntry {
        public int minFps = 0;
        public int maxFps = 0;
        public FpsConfig config = null;
        public Policy policy = null;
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
}

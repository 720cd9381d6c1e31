package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseIntArray;

import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.BundleCallback;
import com.vivo.pem.core.CommonListener;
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
import com.vivo.pem.core.PlatformInfo;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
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
import com.vivo.pem.core.app.attr.AppAttributes;
import com.vivo.pem.core.monitor.traffic.TrafficMonitor;
import com.vivo.pem.core.report.SceneReporter;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.DisplayPolicyHelper;
import com.vivo.pem.scene.policy.LowLatencyPolicy;
import com.vivo.pem.scene.policy.MobileDataPolicy;
import com.vivo.pem.scene.policy.NetworkPolicy;
import com.vivo.pem.scene.policy.Policy;
import com.vivo.pem.scene.policy.PolicyBridge;
import com.vivo.pem.scene.policy.TempCheckPolicy;
import com.vivo.pem.scene.policy.VideoFPSPolicy;
import java.util.Map;

import vivo.util.VLog;

public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener,
        CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener,
        Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback,
        BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener,
        PackageEventListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback,
        SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener,
        EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener,
        BundleCallback {

    /**
     * This clears the fingerprint state once fingerPrintDeadline, measured in elapsedRealtime, has
     * passed, and tells the affected policies with event 20.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            
            // This runs only if the fingerprint state is still set and the deadline has really
            // passed. A run that arrives after the deadline was pushed back, or after the state
            // was cleared, does nothing.
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                StateBase.FINGER_PRINT = 0;
                
                if (fingerPrintPolicy.enabled) {
                    fingerPrintPolicy.handleEvent(20, 0, null);
                }
                
                // The idle policy is skipped, and so is the fingerprint policy when it is current,
                // because the fingerprint policy already got event 20 just above.
                if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy && currentPolicy2.enabled) {
                    
                    if (CommonListener.isAndroid9) {
                        VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                    }
                    currentPolicy2.handleEvent(20, 0, null);
                }
                
                if (CommonListener.isAndroid9) {
                    VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = " + StateBase.FINGER_PRINT);
                }
            }
        }
    }

    /**
     * This holds an intent so that the super-power-save handling can run later through this
     * monitor's handler.
     */
    private final class IntentTask implements Runnable {
        
        private Intent intent = null;
        
        public IntentTask(Intent intent) {
            this.intent = intent;
        }
        @Override
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
        
    } // END - IntentTask
            
    public static class IndexHolder {

        /**
         * -1 means no index has been set.
         */
        public int index = -1;
    }
    
    public static class StateFlags {
        
        public boolean active = false;
        public boolean flag = false;
        
        public int count = 0;
        /**
         * -1 means no index has been set.
         */
        public int index = -1;
        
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
        
        /**
         * Case 0 reads minFps as the package's cool-load target.
         */
        public int minFps = 0;
        public int maxFps = 0;
        
        public FpsConfig config = null;
        
        public Policy policy = null;
        
    }

    public static class VideoFpsArgs {
        
        /**
         * -1 means no frame rate was requested.
         */
        public int reqFps = -1;
        public boolean dfps = false;
        /**
         * -1 means not set. FpsConfig uses 0 by default for the same setting.
         */
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{" +
                    "reqFps=" + reqFps +
                    ", dfps=" + dfps +
                    ", considerConfig=" + considerConfig +
                    ", reqSize=" + reqSize +
                    '}';
        }
    }

    public static class FpsConfig {
        
        public int fps = -1;
        public int dfps = -1;
        public int considerConfig = 0;
        public int boostLevel = 0;
        public int extra = 0;
    }
    
    /**
     * A mutable int box, so the value can be changed in place.
     */
    public static class IntHolder {
        
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }


    /**
     * This flag is static and shared by all instances. True means the device is in the
     * high-background-CPU state. Case 17 sets and clears it, and only on transitions.
     */
    public static boolean enabled;
    public static final SceneConfig config = new SceneConfig();
    public static IntHolder lock = new IntHolder(0x29);
    public static SparseIntArray fpsMap = null;
    
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    
    /**
     * This is copied from defaultMode when the class is initialised. Later changes to defaultMode
     * do not carry over until case 8 or 24 assigns the mode again.
     */
    public static int currentMode2 = defaultMode;
    
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Handler handler2 = null;
    
    private static Policy currentPolicy = null;
    
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    
    private static Policy defaultPolicy = getEmptyPolicy();
    private static Policy gamePolicy = getEmptyPolicy();
    private static Policy videoPolicy = getEmptyPolicy();
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy cameraPolicy2 = getEmptyPolicy();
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
    private static Policy lowLatencyPolicy = getEmptyPolicy();

    private static Policy cameraLikePolicy = getEmptyPolicy();

    public static boolean forceFlag = false;
   
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy gpuPolicy = getEmptyPolicy();
    private static Policy brightnessPolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();

    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    private static Policy cameraPolicy = getEmptyPolicy();
    private static Policy frameRatePolicy = getEmptyPolicy();

    public SceneHandler handler;

    private final String sceneKey;
    private final String modeKey;
    private final String stateKey;
    private final String levelKey;
    private final String typeKey;
    private final String packageKey;
    private final String uidKey;
    private final String fpsKey;
    private final String tempKey;
    private final String powerKey;
    private final String cpuKey;
    private final String gpuKey;
    private final String networkKey;
    private final String videoKey;
    private final String gameKey;
    private final String audioKey;
    private final String cameraKey;

    /**
     * Case 32 clears this when the debounced event fires.
     */
    private boolean delayedEventPending;
    private int savedMode;
    /**
     * Set while a config change waits to be re-registered. Case 0 clears it.
     */
    private boolean configChanged;
    /**
     * This is the sequence number of the newest scheduled input timeout. Case 11 acts only on the
     * timeout that carries it.
     */
    private int inputSeq;
    /**
     * Baseline for the foreground uid's CPU time. 0 marks the next sample as invalid.
     */
    private long lastUidCpuTime;
    private long lastTotalCpuTime;
    /**
     * True while the background-CPU loop has stopped itself. Cases 1 and 2 use it to decide
     * whether to restart the loop.
     */
    private boolean bgCpuCheckPaused;
    /**
     * This counts the runs made outside the normal modes. The loop pauses once it has reached 2.
     */
    private int bgCpuRetryCount;
    /**
     * The cool-load target, taken from a PolicyEntry minFps or a package defaultTarget.
     */
    private int coolLoadTarget;
    /**
     * This holds the last value written to sys.tshell.scenes. It starts at 0, so a first scene of
     * 0 writes nothing.
     */
    private int tshellScene;
    private Policy currentPolicy2;
}

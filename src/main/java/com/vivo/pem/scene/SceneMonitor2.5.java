package com.vivo.pem.scene;

import android.content.Intent;
import android.os.Handler;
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
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable3;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateCallback;
import com.vivo.pem.core.StateChangeListener;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.NetworkEuPolicy;
import com.vivo.pem.scene.policy.Policy;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener, Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback, BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener, PackageEventListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback
{
    public static boolean enabled;
    public static final CpuAreaConfig config = new CpuAreaConfig();
    public static IntHolder lock = new IntHolder(41);
    public static boolean dfpsEnabled = true;
    public static SparseIntArray fpsMap = null;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    public static int currentMode2 = SceneMonitor2.defaultMode;
    private static Looper looper = null;
    private static Handler handler2 = null;
    private static Policy currentPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    /**
     * Each policy starts as an empty placeholder so that .enabled and handleEvent calls work
     * before any setter runs.
     */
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
    private static Policy extraPolicy = getEmptyPolicy();
    private static Policy cameraPolicy = getEmptyPolicy();
    private static Policy frameRatePolicy = getEmptyPolicy();
    public SceneHandler handler;
    private final String keyO;
    private final String keyP;
    private final String keyQ;
    private final String keyT;
    private final String keyW;
    private final String keyY;
    private final String keyBa;
    private final String keyGa;
    private final String keyHa;
    private final String keyMa;
    private final String keyNb;
    private int currentMode;
    private int currentRegion;
    private boolean delayPending;
    private int savedMode;
    private boolean released;
    private int skipCount;
    private int coolLoadTarget;

    private final class FingerPrintTimeout implements Runnable
    {
        @Override
        public void run() {
            // The deadline is rechecked because this task can run before a later-extended
            // deadline. In that case FINGER_PRINT stays set and nothing is sent.
            if (PemConfig.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
                // Idle and fingerprint policies are excluded so that neither receives event 20
                // through this path. The fingerprint policy already got it above.
                if (SceneMonitor2.this.currentPolicy2 != SceneMonitor2.idlePolicy && SceneMonitor2.this.currentPolicy2 != SceneMonitor2.fingerPrintPolicy && SceneMonitor2.this.currentPolicy2.enabled) {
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
    
    
    public static class StateFlags
    {
        public boolean active;
        public boolean flagB;
        public int countC;
        public int indexD;
        
        public StateFlags() {
            this.active = false;
            this.flagB = false;
            this.countC = 0;
            this.indexD = -1;
        }
    }
    
    public static class IntPair
    {
        public int first;
        public int second;
        
        public IntPair(final int first, final int second) {
            this.first = first;
            this.second = second;
        }
    }
    
    public static class IndexHolder
    {
        public int index;
        
        public IndexHolder() {
            this.index = -1;
        }
    }
    public static class VideoFpsArgs
    {
        public int reqFps;
        public boolean dfps;
        public int considerConfig;
        public int reqSize;
        
        public VideoFpsArgs() {
            // reqFps and considerConfig use -1 as unset, while reqSize starts at 0.
            this.reqFps = -1;
            this.dfps = false;
            this.considerConfig = -1;
            this.reqSize = 0;
        }
        
        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + this.reqFps + ", dfps=" + this.dfps + ", considerConfig=" + this.considerConfig + ", reqSize=" + this.reqSize + '}';
        }
    }
    
    
    public static class PanelFpsArgs
    {
        public int reqFps;
        public int dfps;
        public int considerConfig;
        public int reqSize;
        public int extra;
        public PanelFpsArgs left;
        public PanelFpsArgs right;
        public PanelFpsArgs bottom;
        public PanelFpsArgs child;
        public PanelFpsArgs parent;
        public Map<Integer, PanelFpsArgs> childMap;
        
        public PanelFpsArgs() {
            // -1 marks every field as unset. The child map starts empty, not null.
            this.reqFps = -1;
            this.dfps = -1;
            this.considerConfig = -1;
            this.reqSize = -1;
            this.extra = -1;
            this.childMap = new HashMap<Integer, PanelFpsArgs>();
        }
        
        /**
         * Only the four fps fields are copied. extra, the tree links and childMap keep their own
         * values.
         */
        public void copyFrom(final PanelFpsArgs panelFpsArgs) {
            this.reqFps = panelFpsArgs.reqFps;
            this.dfps = panelFpsArgs.dfps;
            this.considerConfig = panelFpsArgs.considerConfig;
            this.reqSize = panelFpsArgs.reqSize;
        }
        
        @Override
        public String toString() {
            return new StringBuilder(32).append("PanelFpsArgs(").append(this.reqFps).append(", ").append(this.dfps).append(",").append(this.considerConfig).append(", ").append(this.reqSize).append(")").toString();
        }
    }
    
    public static class FpsConfig
    {
        public int fps;
        public int dfps;
        public int considerConfig;
        public int boostLevel;
        public int extra;
        
        public FpsConfig() {
            this.fps = -1;
            this.dfps = -1;
            this.considerConfig = 0;
            this.boostLevel = 0;
            this.extra = 0;
        }
    }
    
    public static class PolicyFpsEntry
    {
        public int type;
        public int value;
        public FpsConfig fpsConfig;
        public Policy policy;
        
        public PolicyFpsEntry() {
            this.type = 0;
            this.value = 0;
            this.fpsConfig = null;
            this.policy = null;
        }
    }
    
    
    public static class IntHolder
    {
        public int value;
        
        public IntHolder(final int value) {
            this.value = value;
        }
    }
    
    private final class IntentTask implements Runnable
    {
        private Intent intent;
        
        public IntentTask(final Intent intent) {
            this.intent = null;
            this.intent = intent;
        }
        
        @Override
        public void run() {
            // The handler is read when the task runs, not when it is built, so it must already
            // exist by then.
            SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }
}

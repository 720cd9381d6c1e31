/*
 * Receives many callbacks about apps, processes, frame rate, signal, SIM, notifications and device
 * modes, and turns nearly every one into a numbered message on the SceneHandler, so the scene and
 * policy work itself runs on that handler's looper rather than on the caller's thread. Most
 * callbacks return at once when `released` is set, and a few drop repeated values by comparing
 * against cached fields before posting. The scene policies live in static slots that begin as
 * empty policies and are swapped in through the static setters. start() creates the handler, and
 * most posting methods use it without a null check, so start() has to run before them.
 */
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
    /**
     * When true, noteFps stops after its policy forwarding and never counts skipped frames, and
     * noteSkipFrame posts nothing.
     */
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
     * Every policy slot is filled from getEmptyPolicy() at class initialisation rather than left
     * null, so code reading `.enabled` or calling handleEvent works before any setter runs; the
     * static setters below replace single slots.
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
    private String keyO;
    private String keyP;
    private String keyQ;
    private String keyT;
    private String keyW;
    private String keyY;
    private String keyBa;
    private String keyGa;
    private String keyHa;
    private String keyMa;
    private String keyNb;
    /**
     * Last mode passed to onModeChanged; a repeated value is dropped without posting.
     */
    private int currentMode;
    /**
     * Last region passed to onRegionChanged, used the same way to drop repeats.
     */
    private int currentRegion;
    /**
     * Set by the first phase-3 report in onPhaseChanged. While it stays true, later phase-3
     * reports only restart the one-second message 32, and onUserActive skips its immediate
     * refresh.
     */
    private boolean delayPending;
    /**
     * Read by noteFps as the largest frame-rate deficit tolerated before a drop counts; the log
     * there calls it the skip limit.
     */
    private int savedMode;
    private boolean released;
    /**
     * Number of consecutive noteFps reports whose deficit exceeded the limit; any report within
     * the limit resets it to 0.
     */
    private int skipCount;
    /**
     * Target frame rate that noteFps subtracts the reported rate from to get the deficit.
     */
    private int coolLoadTarget;

    /**
     * Clears the fingerprint flag once its deadline has passed and sends event 20 to the
     * fingerprint policy and to the current policy.
     */
    private final class FingerPrintTimeout implements Runnable
    {
        @Override
        public void run() {
            // Both the flag and the elapsed-time check must hold, so a run that comes before the
            // deadline, or after the flag is already 0, does nothing.
            if (PemConfig.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
                // The idle policy and the fingerprint policy are excluded here, so the fingerprint
                // policy is never sent event 20 twice in one run; a disabled current policy is
                // skipped.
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
    
    @Override
    public void start() {
        // The handler is built once on getLooper(); a later start() reuses it and only posts the
        // start message again.
        if (this.handler == null) {
            this.handler = new SceneHandler(getLooper());
        }
        this.handler.sendMessage(this.handler.obtainMessage(0, State.CPKG));
        // The log reads State.CPKG's package name and uid record, so start() expects a current
        // package to be set.
        VLog.v("SceneMonitor", "SceneMonitor start, pkg = " + State.CPKG.packageName + ", uid = " + State.CPKG.uidRecord.uid);
    }
    
    @Override
    public void stop() {
        // Uses the handler without a null check, so calling stop() before start() throws.
        this.handler.sendMessage(this.handler.obtainMessage(15, State.CPKG));
        VLog.v("SceneMonitor", "SceneMonitor stop!");
    }
    
    public static void setLiveLinkPolicy(final Policy liveLinkPolicy) {
        SceneMonitor2.liveLinkPolicy = liveLinkPolicy;
    }
    
    public static void setFingerPrintPolicy(final Policy fingerPrintPolicy) {
        SceneMonitor2.fingerPrintPolicy = fingerPrintPolicy;
    }
    
    public static void setBrightnessPolicy(final Policy brightnessPolicy) {
        SceneMonitor2.brightnessPolicy = brightnessPolicy;
    }
    
    public static void setGpuPolicy(final Policy gpuPolicy) {
        SceneMonitor2.gpuPolicy = gpuPolicy;
    }
    
    public static void setAudioPolicy2(final Policy audioPolicy2) {
        SceneMonitor2.audioPolicy2 = audioPolicy2;
    }
    
    public static void setCameraLikePolicy(Policy cameraLikePolicy) {
        SceneMonitor2.cameraLikePolicy = cameraLikePolicy;
    }
    
    public static void setAudioPolicy(Policy audioPolicy) {
        SceneMonitor2.audioPolicy = audioPolicy;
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
    
    /**
     * Always false when config.checkPolicyType is off. Calling equals on the literals means a null
     * category counts as neither type and does not throw.
     */
    private boolean isNormalOrActionPolicy(final Policy policy) {
        return config.checkPolicyType && ("normal".equals(policy.category) || "action".equals(policy.category));
    }
    
    @Override
    public void onAppEnterFlagged(final PemConfig.PemAppInfo pemAppInfo) {
        if (this.released) {
            return;
        }
        // Message 19 means enter (arg1 = 1); arg2 = 1 marks the flagged path, while onAppEnter
        // posts the same message with arg2 = 0.
        this.handler.sendMessage(this.handler.obtainMessage(19, 1, 1, pemAppInfo));
    }
    
    @Override
    public void onRefreshRequested(final int n) {
        this.handler.sendEmptyMessage(47);
    }
    
    @Override
    public void onAppExitFlagged(final PemConfig.PemAppInfo pemAppInfo) {
        if (this.released) {
            return;
        }
        // Message 20 with arg1 = 0 means exit; arg2 = 1 separates this flagged exit from
        // onAppExit, which sends arg2 = 0.
        this.handler.sendMessage(this.handler.obtainMessage(20, 0, 1, pemAppInfo));
    }
    
    @Override
    public void onStateValueChanged(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(3, n, 0));
    }
    
    @Override
    public void onPhaseChanged(final int n) {
        // The first phase-3 report posts message 31 at once. Repeats remove any queued 32 and post
        // a new one a second later, so a burst of reports leaves one 32, due one second after the
        // last report.
        if (n == 3) {
            if (!this.delayPending) {
                this.delayPending = true;
                this.handler.sendEmptyMessage(31);
            }
            else {
                this.handler.removeMessages(32);
                this.handler.sendEmptyMessageDelayed(32, 1000L);
            }
        }
        else if (n > 0 && n != 4) {
            this.refreshScene(-1);
        }
    }
    
    @Override
    public void onValueReported(final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(58, n, 0));
    }
    
    @Override
    public void noteFps(final int n) {
        if (this.released) {
            return;
        }
        // The raw rate goes to message 56 only when the low-latency or camera-like policy is
        // enabled; this forwarding happens whatever dfpsEnabled is.
        if (SceneMonitor2.lowLatencyPolicy.enabled || SceneMonitor2.cameraLikePolicy.enabled) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(56, n, 0), 0L);
        }
        if (dfpsEnabled) {
            return;
        }
        // A frame is reported as skipped only after more than one consecutive drop beyond the limit
        final int n2 = this.coolLoadTarget - n;
        // Example: target 60, reported 45 gives deficit 15. With a limit of 10, the first such
        // report makes skipCount 1 and sends nothing; a second in a row makes it 2 and posts
        // message 13 with the rate as arg1 and the deficit as arg2.
        if (n2 > this.savedMode) {
            ++this.skipCount;
            if (this.skipCount > 1) {
                this.handler.sendMessage(this.handler.obtainMessage(13, n, n2));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "skip frame, noteFps because fps, skip = " + n2 + ", curfps = " + n + ", mFpsSkipLimit = " + this.savedMode);
                }
            }
        }
        else {
            this.skipCount = 0;
        }
    }
    
    @Override
    public void noteFpsModeChanged(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(29, n, 0));
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "noteFpsModeChanged to: " + n);
            }
        }
    }
    
    @Override
    public void onSimStateChanged(final int n) {
        if (this.released) {
            return;
        }
        // Only changes on the default SIM are forwarded; other slots are dropped.
        if (this.handler != null && n == PemConfig.DEFAULT_SIM) {
            this.handler.sendMessage(this.handler.obtainMessage(40, n, 0));
        }
    }
    
    @Override
    public void onModeChanged(final int currentMode) {
        if (this.released) {
            return;
        }
        // The cache is written on the calling thread before the message is queued, so a repeat
        // that arrives before the handler runs is already dropped.
        if (this.currentMode != currentMode) {
            this.currentMode = currentMode;
            this.handler.sendMessage(this.handler.obtainMessage(37, currentMode, 0));
        }
    }
    
    public void sendLevelUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(24, n, 0));
    }
    
    public void sendStatusUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(8, n, 0));
    }
    
    public void sendConfigUpdate(final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(67, n, 0));
    }
    
    public static class IndexHolder
    {
        public int index;
        
        public IndexHolder() {
            this.index = -1;
        }
    }
    
    public static void setCarPolicy(final Policy carPolicy) {
        SceneMonitor2.carPolicy = carPolicy;
    }
    
    @Override
    public void onStateRecordFlagged(final State.StateRecord stateRecord, final int n) {
        if (this.released) {
            return;
        }
        // Forwards only records whose flags[4] is 1, as message 35 with arg2 = 1;
        // onStateRecordChanged posts the same message with arg2 = 0 and no flag check.
        if (stateRecord.flags[4] == 1) {
            this.handler.sendMessage(this.handler.obtainMessage(35, n, 1, stateRecord));
        }
    }
    
    @Override
    public void onAppEnter(final PemConfig.PemAppInfo pemAppInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(19, 1, 0, pemAppInfo));
    }
    
    public static class VideoFpsArgs
    {
        public int reqFps;
        public boolean dfps;
        public int considerConfig;
        public int reqSize;
        
        public VideoFpsArgs() {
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
    
    @Override
    public void noteSkipFrame(final int n) {
        if (this.released) {
            return;
        }
        // The argument is used only in the log; message 9 carries no data and is posted only while
        // dynamic frame rate is off.
        if (!dfpsEnabled) {
            this.handler.sendEmptyMessage(9);
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "skip frame,noteSkipFrame because compose timeout , arg = " + n);
            }
        }
    }
    
    public static void setAlarmPolicy(final Policy alarmPolicy) {
        SceneMonitor2.alarmPolicy = alarmPolicy;
    }
    
    public static void setDownloadPolicy(final Policy downloadPolicy) {
        SceneMonitor2.downloadPolicy = downloadPolicy;
    }
    
    public static void setFrameRatePolicy(final Policy frameRatePolicy) {
        SceneMonitor2.frameRatePolicy = frameRatePolicy;
    }
    
    public static void setLowLatencyPolicy(final Policy lowLatencyPolicy) {
        SceneMonitor2.lowLatencyPolicy = lowLatencyPolicy;
    }
    
    @Override
    public void onSwitchOff(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            // Switch off and switch on both use message 30, told apart by arg1: 0 here, 1 in
            // onSwitchOn.
            this.handler.sendMessage(this.handler.obtainMessage(30, 0, 0));
        }
    }
    
    @Override
    public void onLevelChanged(final int n) {
        if (this.released) {
            return;
        }
        // The level is forwarded only if at least one of level control, monitoring or reporting is
        // enabled in the config.
        if (SceneMonitor2.config.levelControl || SceneMonitor2.config.levelMonitor || SceneMonitor2.config.levelReport) {
            this.handler.sendMessage(this.handler.obtainMessage(7, n, 0));
        }
    }
    
    @Override
    public void updateSignalQuality() {
        // Good quality needs both readings strictly above their thresholds. Example: RSRP equal to
        // its threshold gives false even when RSRQ is well above its own.
        final boolean i = PemConfig.RSRP > SceneMonitor2.config.rsrpThreshold && PemConfig.RSRQ > SceneMonitor2.config.rsrqThreshold;
        // The shared flag changes even without a handler, but message 39 is posted only when the
        // value actually flips.
        if (PemConfig.GOOD_RSR != i) {
            PemConfig.GOOD_RSR = i;
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(39, 0, 0));
            }
        }
    }
    
    /**
     * Returns true when nothing was changed (core not registered, flagD set, or value already
     * matching config.netEu) and false only after NetworkEuPolicy was toggled.
     */
    private boolean applyNetworkEu(final String s) {
        if (!PemCore.registered) {
            return true;
        }
        if (PemUtils2.flagD) {
            return true;
        }
        // Any positive number enables: "2" gives true, "0" or "-1" gives false. A null or
        // non-numeric string makes Integer.valueOf throw NumberFormatException.
        final boolean b = Integer.valueOf(s) > 0;
        if (SceneMonitor2.config.netEu == b) {
            return true;
        }
        NetworkEuPolicy.setPolicyEnabled(b);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "set change networkEU  : " + b);
        }
        return false;
    }
    
    public static void setIdlePolicy(final Policy idlePolicy) {
        SceneMonitor2.idlePolicy = idlePolicy;
    }
    
    @Override
    public void onStateRecordChanged(final State.StateRecord stateRecord, final int n) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(35, n, 0, stateRecord));
    }
    
    public static void setGamePolicy(final Policy gamePolicy) {
        SceneMonitor2.gamePolicy = gamePolicy;
    }
    
    public static void setCameraPolicy(final Policy cameraPolicy) {
        SceneMonitor2.cameraPolicy = cameraPolicy;
    }
    
    public static void setIdlePolicy2(final Policy idlePolicy2) {
        SceneMonitor2.idlePolicy2 = idlePolicy2;
    }
    
    @Override
    public void requestSync() {
        this.handler.sendEmptyMessage(48);
    }
    
    @Override
    public void onUserActive() {
        if (this.released) {
            return;
        }
        // Message 18 is posted every time; the immediate refresh also needs the screen on and no
        // phase-3 delay pending.
        this.handler.sendEmptyMessage(18);
        if (!this.delayPending && PemConfig.SCREEN) {
            this.refreshScene(-1);
        }
    }
    
    @Override
    public void onNotificationPosted() {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            // Message 60 is sent only for the first notification while State.NOTIFICATION_SEEN is
            // false, since the flag is set before posting.
            if (!State.NOTIFICATION_SEEN) {
                State.NOTIFICATION_SEEN = true;
                this.handler.sendEmptyMessage(60);
            }
            // Each notification pushes message 61 back by eight seconds, so it fires eight seconds
            // after the last one in a burst.
            this.handler.removeMessages(61);
            this.handler.sendEmptyMessageDelayed(61, 8000L);
        }
    }
    
    @Override
    public void onPackageRemoved(final State.PkgState pkgState, final int arg1, final int n) {
        // Removal and addition share message 54; arg1 is 0 here and 1 in onPackageAdded, arg2
        // carries n, and the arg1 parameter is not forwarded.
        this.handler.sendMessage(this.handler.obtainMessage(54, 0, n, pkgState));
    }
    
    @Override
    public void onAppExit(final PemConfig.PemAppInfo pemAppInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(20, 0, 0, pemAppInfo));
    }
    
    public static void setBrowsePolicy(final Policy browsePolicy) {
        SceneMonitor2.browsePolicy = browsePolicy;
    }
    
    public static void setVideoPolicy(final Policy videoPolicy) {
        SceneMonitor2.videoPolicy = videoPolicy;
    }
    
    @Override
    public void onPackageAdded(final State.PkgState pkgState, final int arg1, final int n) {
        this.handler.sendMessage(this.handler.obtainMessage(54, 1, n, pkgState));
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
            // Starts every value at -1, which toString prints as is; childMap starts empty instead
            // of null.
            this.reqFps = -1;
            this.dfps = -1;
            this.considerConfig = -1;
            this.reqSize = -1;
            this.extra = -1;
            this.childMap = new HashMap<Integer, PanelFpsArgs>();
        }
        
        /**
         * Copies only the four request values; extra, the tree links and childMap keep their own
         * contents.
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
    
    @Override
    public void noteCarModeChanged(final int n) {
        // Unlike most callbacks, this one posts even after release and uses the handler without a
        // null check.
        this.handler.sendMessage(this.handler.obtainMessage(55, n, 0));
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "noteCarModeChanged to: " + n);
        }
    }
    
    @Override
    public void onNamedEvent(final int n, final String s) {
        this.handler.sendMessage(this.handler.obtainMessage(62, n, 0, s));
    }
    
    @Override
    public void onRegionChanged(final int currentRegion) {
        if (this.released) {
            return;
        }
        // Same dedupe as onModeChanged: cache first, then post message 52 only for a new region.
        if (this.currentRegion != currentRegion) {
            this.currentRegion = currentRegion;
            this.handler.sendMessage(this.handler.obtainMessage(52, currentRegion, 0));
        }
    }
    
    @Override
    public void onSwitchOn(final int n) {
        if (this.released) {
            return;
        }
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(30, 1, 0));
        }
    }
    
    @Override
    public void onCurrentPackageChanged(final boolean b) {
        // Reading State.CPKG once into a local means the null check and the posted message use the
        // same package even if the shared field changes in between.
        final State.PkgState pkgState = State.CPKG;
        if (pkgState == null) {
            return;
        }
        // The boolean becomes arg1 (1 or 0) so it fits in the message without boxing.
        this.handler.sendMessage(this.handler.obtainMessage(64, b ? 1 : 0, 0, pkgState));
    }
    
    @Override
    public void onProcessInfo(final PemConfig.PemProcessInfo pemProcessInfo) {
        if (this.released) {
            return;
        }
        this.handler.sendMessage(this.handler.obtainMessage(36, 0, 0, pemProcessInfo));
    }
    
    /**
     * Mutable int box, so a static reference can be shared while its value is changed in place.
     */
    public static class IntHolder
    {
        public int value;
        
        public IntHolder(final int value) {
            this.value = value;
        }
    }
    
    /**
     * Hands the stored intent and this monitor's handler to SceneMonitor.onSuperPowerSaveReceived
     * on whichever thread runs the task.
     */
    private final class IntentTask implements Runnable
    {
        private Intent intent;
        
        public IntentTask(final Intent intent) {
            this.intent = null;
            this.intent = intent;
        }
        
        @Override
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(SceneMonitor2.this.handler, this.intent);
        }
    }
}

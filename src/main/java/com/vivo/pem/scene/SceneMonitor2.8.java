/*
 * Routes scene-related events to a fixed set of policy objects through one Android Handler.
 * Callers post messages whose what code selects a case in SceneHandler.handleMessage, and that
 * case passes an event code, the message's int arguments and usually a package state to the
 * policies it concerns. Most calls are gated by a SceneConfig flag or by the target policy's own
 * enabled flag, and they run in a fixed order within each case. The policy slots, the config and
 * currentMode2 are static and shared; each instance keeps its own counters for the input timeout,
 * the background CPU sampling loop and the last published scene value. Message 0 sets everything
 * up once PolicyBridge is ready, messages 15 and 16 detach and re-apply policies after a config
 * change, and messages 4, 1, 2, 31 and 17 post delayed follow-ups (11, 17, 32) back to the same
 * handler.
 */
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

/**
 * Implements the core package's listener and callback interfaces so a single object can be
 * registered with many core event sources, while all routing shown here happens inside
 * SceneHandler. The policies and config are static and so are shared by every instance; handler,
 * the sequence counters and the CPU sampling fields belong to each instance.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener,
        CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener,
        Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback,
        BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener,
        PackageEventListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback,
        SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener,
        EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener,
        BundleCallback {

    /**
     * Runnable that ends the finger print state once its deadline has passed. Posting it early or
     * more than once does no harm, because it does nothing unless FINGER_PRINT is still positive
     * and the elapsed-realtime clock has reached fingerPrintDeadline.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            
            // Both tests are needed because a later finger print event can move
            // fingerPrintDeadline forward, so a stale run that fires before the new deadline must
            // leave the state alone. Example: with a deadline of 5000 ms, a run at 4800 ms does
            // nothing and a run at 5000 ms clears the flag.
            if (StateBase.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                // The shared flag is cleared before any policy is notified, so policies reacting
                // to event 20 already see FINGER_PRINT as 0.
                StateBase.FINGER_PRINT = 0;
                
                if (fingerPrintPolicy.enabled) {
                    fingerPrintPolicy.handleEvent(20, 0, null);
                }
                
                // currentPolicy2 is skipped when it is the idle policy, and also when it is the
                // same object as fingerPrintPolicy, which was told above, so that policy does not
                // receive event 20 twice in one run.
                if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy && currentPolicy2.enabled) {
                    
                    // Verbose logging here and throughout the handler is written only when
                    // CommonListener.isAndroid9 is set.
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
     * Holds one Intent so it can be passed later to SceneMonitor.onSuperPowerSaveReceived,
     * together with this monitor's handler, on whichever thread runs the task.
     */
    private final class IntentTask implements Runnable {
        
        private Intent intent = null;
        
        public IntentTask(Intent intent) {
            this.intent = intent;
        }
        @Override
        public void run() {
            // handler is read when the task runs, not when it is built, so the task uses the
            // handler assigned at that moment.
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
        
    } // END - IntentTask
            
    public static class IndexHolder {

        public int index = -1;
    }
    
    public static class StateFlags {
        
        public boolean active = false;
        public boolean flag = false;
        
        public int count = 0;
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
    
    /**
     * Per-class entry from a package's appFilter map. Messages 0 and 11 copy its minFps into
     * coolLoadTarget and fall back to the scene config's defaultTarget when no entry is found.
     */
    public static class PolicyEntry {
        
        public int minFps = 0;
        public int maxFps = 0;
        
        public FpsConfig config = null;
        
        public Policy policy = null;
        
    }

    /**
     * Mutable argument set for a video frame-rate request. Until a caller fills it, reqFps and
     * considerConfig stay at -1 and reqSize at 0; toString prints all four fields for logging.
     */
    public static class VideoFpsArgs {
        
        public int reqFps = -1;
        public boolean dfps = false;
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

    /**
     * Plain holder for a frame-rate setting. fps and dfps start at -1 and the remaining fields at
     * 0 until the code that builds it assigns them.
     */
    public static class FpsConfig {
        
        public int fps = -1;
        public int dfps = -1;
        public int considerConfig = 0;
        public int boostLevel = 0;
        public int extra = 0;
    }
    
    /**
     * Mutable box around one int, so a single shared instance such as lock can be handed around
     * and its value changed in place.
     */
    public static class IntHolder {
        
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    /**
     * Runs every routing step on the looper this handler was created with, so the policies,
     * counters and shared flags touched below are used from that one thread as long as events
     * arrive as messages. Case labels are message codes. The first argument of each handleEvent or
     * dispatch call is a separate event code for the policies, and the two schemes differ: message
     * 3 becomes event 1, message 4 becomes event 3, message 2 becomes event 11.
     */
    public final class SceneHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                // Setup for a package: it registers with the compose manager and the policy
                // bridge, then dispatches each policy whose config flag is on, in the order below.
                // While PolicyBridge is not ready it reposts itself with the same package object
                // after 3000 ms, and none of the setup runs on that pass.
                case 0: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (!PolicyBridge.isReady()) {
                        // policies are not ready yet, try again later
                        handler.sendMessageDelayed(handler.obtainMessage(0, pkg), 3000L);
                        break;
                    }
                    // Registration comes after the readiness check, so the retry loop above never
                    // registers the monitor or attaches the handler before the bridge is ready.
                    sceneConfig.register(SceneMonitor2.this);
                    PolicyBridge.attach(handler);
                    if (config.enableDefaultPolicy) {
                        defaultPolicy.dispatch(0, pkg);
                    }
                    if (config.enableGamePolicy) {
                        gamePolicy.dispatch(0, pkg);
                    }
                    if (config.enableGamePolicy2) {
                        gamePolicy2.dispatch(0, pkg);
                    }
                    if (config.enableCar) {
                        carPolicy.dispatch(0, pkg);
                    }
                    if (config.enableBrowse) {
                        browsePolicy.dispatch(0, pkg);
                    }
                    if (config.enableLiveLink) {
                        liveLinkPolicy.dispatch(0, pkg);
                    }
                    if (config.enableVideo) {
                        videoPolicy.dispatch(0, pkg);
                    }
                    if (config.enableAudio2) {
                        audioPolicy2.dispatch(0, pkg);
                    }
                    if (config.enableCurrentPolicy) {
                        applyPolicy(pkg, 0, msg.what);
                    }
                    if (config.enableCameraPolicy2) {
                        cameraPolicy2.dispatch(0, pkg);
                    }
                    if (config.enableBattery) {
                        batteryPolicy.dispatch(0, pkg);
                    }
                    if (config.enableAudio) {
                        audioPolicy.dispatch(0, pkg);
                    }
                    if (config.enableDownload) {
                        downloadPolicy.dispatch(0, pkg);
                    }
                    if (config.enableAlarm) {
                        alarmPolicy.dispatch(0, pkg);
                    }
                    if (config.enableLowLatency) {
                        lowLatencyPolicy.dispatch(0, pkg);
                    }
                    if (config.enableCameraLike) {
                        cameraLikePolicy.dispatch(0, pkg);
                    }
                    if (config.enableBrightness) {
                        brightnessPolicy.dispatch(0, pkg);
                    }
                    // Logs the high-temperature flag just before it decides whether extraPolicy is
                    // dispatched.
                    if (CommonListener.isAndroid9) {
                        VLog.v("SceneMonitor", "mConfig.mHighTempCheck = " + config.enableHighTempCheck);
                    }
                    if (config.enableHighTempCheck) {
                        extraPolicy.dispatch(0, pkg);
                    }
                    if (config.enableCamera) {
                        cameraPolicy.dispatch(0, pkg);
                    }
                    // coolLoadTarget comes from the package's own scene config. With no appFilter
                    // map, defaultTarget is used; otherwise the entry for the package's className
                    // supplies minFps, and a missing entry falls back to defaultTarget. Example:
                    // an entry with minFps 60 for the class gives coolLoadTarget 60, and an
                    // unknown class gives defaultTarget.
                    SceneConfig2 pkgConfig = pkg.sceneHolder.sceneConfig;
                    Map<String, PolicyEntry> entries = pkgConfig.appFilter;
                    if (entries == null) {
                        coolLoadTarget = pkgConfig.defaultTarget;
                    } else {
                        PolicyEntry entry = entries.get(pkg.className);
                        coolLoadTarget = entry == null ? pkg.sceneHolder.sceneConfig.defaultTarget : entry.minFps;
                    }
                    if (config.enableIdlePolicy2) {
                        idlePolicy2.dispatch(0, pkg);
                    }
                    if (config.enableAppPolicy) {
                        appPolicy.dispatch(0, pkg);
                    }
                    if (config.enableFrameRate) {
                        frameRatePolicy.dispatch(0, pkg);
                    }
                    // SceneRegistry registration and the clearing of configChanged come last,
                    // after every policy has been dispatched, so the changed state set by message
                    // 15 ends only after a full setup pass.
                    SceneRegistry.register(SceneMonitor2.this);
                    configChanged = false;
                    break;
                }
                // Foreground package change. lastUidCpuTime is zeroed first, so message 17 treats
                // its next sample for the new package as a baseline and does not judge it as an
                // interval. Each enabled policy then gets event 0 with arg1 and the package state.
                case 1: {
                    lastUidCpuTime = 0L;
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (config.enableCurrentPolicy) {
                        applyPolicy(pkg, msg.arg1, msg.what);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // batteryPolicy is skipped while config.skipBatteryEvents is set, even if it
                    // is enabled; messages 3 and 7 use the same gate.
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (liveLinkPolicy.enabled) {
                        liveLinkPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // Restarts the background CPU loop if it had stopped itself and the current
                    // policy's mode is normal or normal_priority. The retry counter is reset and
                    // any pending message 17 is removed, so only the new loop remains. The new
                    // message 17 is posted after 3000 ms with arg2 = 0, and its first pass only
                    // records baselines.
                    if (bgCpuCheckPaused
                            && ("normal".equals(currentPolicy2.mode) || "normal_priority".equals(currentPolicy2.mode))) {
                        bgCpuRetryCount = 0;
                        if (handler.hasMessages(17)) {
                            handler.removeMessages(17);
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(17, 0, 0, msg.obj), 3000L);
                    }
                    // With background handling on, backgroundPolicy gets the package through
                    // accept when it is enabled, and it is dispatched with arg1 when the app
                    // entry's type is 1000. A null appEntry skips the dispatch.
                    if (config.enableBackground) {
                        if (backgroundPolicy.enabled) {
                            backgroundPolicy.accept(msg.obj);
                        }
                        AppAttributes.Entry appEntry = pkg.appEntry;
                        if (appEntry != null && appEntry.type == 1000) {
                            backgroundPolicy.dispatch(msg.arg1, msg.obj);
                        }
                    }
                    // The download and alarm policies are not told about package changes while
                    // State.MULTI_SCREEN is set.
                    if (downloadPolicy.enabled && !State.MULTI_SCREEN) {
                        downloadPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (alarmPolicy.enabled && !State.MULTI_SCREEN) {
                        alarmPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // When enableGpu is on, the cast requires gpuPolicy to be a TempCheckPolicy.
                    // Type 1000 apps use their type as the key, and every other app uses -1.
                    // accept runs first when that key has not been dispatched yet, and dispatch
                    // follows in both cases. Example: an app of type 5 uses key -1 for both the
                    // check and the dispatch.
                    if (config.enableGpu && pkg.appEntry != null) {
                        TempCheckPolicy tempCheckPolicy = (TempCheckPolicy) gpuPolicy;
                        int type = pkg.appEntry.type;
                        if (type == 1000) {
                            if (!tempCheckPolicy.isDispatched(type)) {
                                tempCheckPolicy.accept(msg.obj);
                            }
                            tempCheckPolicy.dispatch(pkg.appEntry.type, msg.obj);
                        } else {
                            if (!tempCheckPolicy.isDispatched(-1)) {
                                tempCheckPolicy.accept(msg.obj);
                            }
                            tempCheckPolicy.dispatch(-1, msg.obj);
                        }
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(0, msg.arg1, msg.obj);
                    }
                    // Publishes a scene number to the system property sys.tshell.scenes. A
                    // positive sceneCategory is used as it is. Otherwise type 1000 maps to 3, an
                    // entry with any of features 13, 121, 128 or 190 maps to 4, and everything
                    // else, including a null appEntry, maps to 0.
                    if (config.enableTshellScene && pkg != null) {
                        int scene = pkg.sceneCategory;
                        if (scene <= 0) {
                            AppAttributes.Entry appEntry = pkg.appEntry;
                            if (appEntry != null) {
                                if (appEntry.type == 1000) {
                                    scene = 3;
                                } else if (appEntry.hasFeature(13) || pkg.appEntry.hasFeature(121)
                                        || pkg.appEntry.hasFeature(128) || pkg.appEntry.hasFeature(190)) {
                                    scene = 4;
                                } else {
                                    scene = 0;
                                }
                            } else {
                                scene = 0;
                            }
                        }
                        // The property is written only when the value differs from tshellScene, so
                        // repeated events for the same scene do not touch system properties.
                        // tshellScene starts at 0, so a first package whose scene is 0 writes
                        // nothing.
                        if (scene != tshellScene) {
                            tshellScene = scene;
                            SystemProperties.set("sys.tshell.scenes", String.valueOf(tshellScene));
                        }
                    }
                    // A scene report is sent only when the platform supports it and its level is
                    // above 0; message 36 uses the same gate.
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.report(pkg);
                    }
                    break;
                }
                // Routed to the policies as event 11. trySwitchPolicy runs only when the current
                // foreground package, State.CPKG, has an appFilter map; the message's own package
                // is not what decides this. If it reports the switch as handled, currentPolicy2
                // does not also get event 11.
                case 2: {
                    
                    State.PackageState newPkg = (State.PackageState) msg.obj;
                    
                    if (config.enableCurrentPolicy) {
                        State.PackageState current = State.CPKG;
                        boolean handled;
                        if (current != null && current.sceneHolder.sceneConfig.appFilter != null) {
                            handled = trySwitchPolicy(newPkg, msg.arg1, msg.what);
                            // Same restart of the paused background CPU loop as in message 1, but
                            // it is reached only on the trySwitchPolicy path.
                            if (bgCpuCheckPaused
                                    && ("normal".equals(currentPolicy2.mode)
                                    || "normal_priority".equals(currentPolicy2.mode))) {
                                bgCpuRetryCount = 0;
                                if (handler.hasMessages(17)) {
                                    handler.removeMessages(17);
                                }
                                handler.sendMessageDelayed(handler.obtainMessage(17, 0, 0, msg.obj), 3000L);
                            }
                        } else {
                            handled = false;
                        }
                        
                        // Without a handled switch, currentPolicy2 gets event 11 with 0 in place
                        // of arg1. With enableCurrentPolicy off, this whole block is skipped.
                        if (currentPolicy2.enabled && !handled) {
                            currentPolicy2.handleEvent(11, 0, msg.obj);
                        }
                    }
                    
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    // A null package skips only the browse matcher check; browsePolicy still gets
                    // event 11 below. When the package's browseMatcher matches, browsePolicy gets
                    // event 34 before event 11.
                    if (newPkg != null) {
                        PackageMatcher matcher = newPkg.sceneHolder.sceneConfig.browseMatcher;
                        if (matcher != null && matcher.matches(newPkg) && browsePolicy.enabled) {
                            browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                        }
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(11, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Message 3 becomes event 1. batteryPolicy and gamePolicy2 receive State.CPKG as
                // the object and the others get null. lowLatencyPolicy also needs the static
                // LowLatencyPolicy.touchEventEnabled switch.
                case 3: {
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(1, msg.arg1, null);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(1, msg.arg1, null);
                    }
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(1, msg.arg1, State.CPKG);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(1, msg.arg1, State.CPKG);
                    }
                    if (lowLatencyPolicy.enabled && LowLatencyPolicy.touchEventEnabled) {
                        lowLatencyPolicy.handleEvent(1, msg.arg1, null);
                    }
                    break;
                }
                // Message 4 becomes event 3 for the listed policies, and then arg1 picks the
                // follow-up. With 0, SceneMonitor is reset and an input timeout may start. Any
                // other value sets the display helper state to 0.
                case 4: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(3, msg.arg1, null);
                    }
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(3, msg.arg1, null);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(3, msg.arg1, State.CPKG);
                    }
                    if (msg.arg1 == 0) {
                        SceneMonitor.reset();
                        // inputSeq is incremented and carried as arg1 of the timeout. The
                        // hasMessages check keeps this path from queuing a second timeout while
                        // one is pending. Example: inputSeq 4 posts timeout 5, which ends input
                        // 3000 ms later if inputSeq is still 5 by then.
                        if (StateBase.INPUTING && !handler.hasMessages(11)) {
                            handler.sendMessageDelayed(handler.obtainMessage(11, ++inputSeq, 0), 3000L);
                        }
                    } else {
                        DisplayPolicyHelper.setState(0);
                    }
                    break;
                }
                // currentPolicy2, alarmPolicy and idlePolicy2 are gated only by config flags here,
                // not by their own enabled flags, so they receive event 4 whenever the flag is on.
                // frameRatePolicy uses its enabled flag.
                case 5: {
                    if (config.enableCurrentPolicy) {
                        currentPolicy2.handleEvent(4, msg.arg1, null);
                    }
                    if (config.enableAlarm) {
                        alarmPolicy.handleEvent(4, msg.arg1, null);
                    }
                    if (config.enableIdlePolicy2) {
                        idlePolicy2.handleEvent(4, msg.arg1, null);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(4, msg.arg1, null);
                    }
                    break;
                }
                case 7: {
                    if (gamePolicy.enabled) {
                        gamePolicy.handleEvent(2, msg.arg1, null);
                    }
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(2, msg.arg1, null);
                    }
                    if (batteryPolicy.enabled && !config.skipBatteryEvents) {
                        batteryPolicy.handleEvent(2, msg.arg1, null);
                    }
                    if (gamePolicy2.enabled) {
                        gamePolicy2.handleEvent(2, msg.arg1, State.CPKG);
                    }
                    if (liveLinkPolicy.enabled) {
                        liveLinkPolicy.handleEvent(2, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // Sets currentMode2 from arg1: below 1 selects defaultMode and anything else
                // selects fpsLimit, which with the initial values is 1 or 3. The download and
                // alarm policies get event 5 with the same arguments in both branches, so only the
                // stored mode differs.
                case 8: {
                    if (msg.arg1 < 1) {
                        currentMode2 = defaultMode;
                        if (downloadPolicy.enabled) {
                            downloadPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                        if (alarmPolicy.enabled) {
                            alarmPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                    } else {
                        currentMode2 = fpsLimit;
                        if (downloadPolicy.enabled) {
                            downloadPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                        if (alarmPolicy.enabled) {
                            alarmPolicy.handleEvent(5, msg.arg1, State.CPKG);
                        }
                    }
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(5, msg.arg1, State.CPKG);
                    }
                    // With cool load on, the policy switch is retried for the foreground package
                    // using StateBase.COOL_LOAD in place of arg1.
                    if (config.enableCoolLoad) {
                        trySwitchPolicy(State.CPKG, StateBase.COOL_LOAD, msg.what);
                    }
                    // audioPolicy2 receives the newly stored mode as its int argument, not arg1,
                    // so it sees 1 or 3 even when arg1 was some other positive number.
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    break;
                }
                case 9: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(7, 0, null);
                    }
                    break;
                }
                // Forwards event 8 with arg1 to the current, video and frame-rate policies. The
                // low-latency timed event gets a duration of 0, and cameraLikePolicy gets 0 in
                // place of arg1.
                case 10: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(8, msg.arg1, null);
                    }
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(8, 0L, null);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(8, 0, null);
                    }
                    break;
                }
                case 11: {
                    // only the latest input timeout ends the input state
                    if (msg.arg1 != inputSeq) {
                        break;
                    }
                    
                    // Ending input resets savedMode to config.initialMode and recomputes
                    // coolLoadTarget from the foreground package's defaultEntry minFps, or from
                    // defaultTarget. With no foreground package, coolLoadTarget keeps its old
                    // value.
                    StateBase.INPUTING = false;
                    savedMode = config.initialMode;
                    
                    State.PackageState currentPkg = State.CPKG;
                    
                    if (currentPkg != null) {
                        SceneConfig2 pkgConfig = currentPkg.sceneHolder.sceneConfig;
                        PolicyEntry entry = pkgConfig.defaultEntry;
                        coolLoadTarget = entry == null ? pkgConfig.defaultTarget : entry.minFps;
                    }
                    
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(9, 0, null);
                    }
                    
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(9, 0, null);
                    }

                    if (CommonListener.isAndroid9) {
                        VLog.v("SceneMonitor", "input time pass, INPUTING = false");
                    }
                    
                    // The touching state ends together with input, and lowLatencyPolicy hears
                    // event 9 here only if a touch was actually in progress.
                    if (StateBase.TOUCHING) {
                        StateBase.TOUCHING = false;
                        
                        if (lowLatencyPolicy.enabled) {
                            lowLatencyPolicy.handleEvent(9, 0, null);
                        }
                    }
                    
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(9, 0, null);
                    }
                    
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(9, 0L, null);
                    }
                    
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(9, 0, null);
                    }
                    
                    break;
                }
                // Like message 9, but it passes arg2 as the int argument of event 7 where message
                // 9 passes 0.
                case 13: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(7, msg.arg2, null);
                    }
                    break;
                }
                // Only defaultPolicy reacts, with event 6 and the foreground package.
                case 14: {
                    if (defaultPolicy.enabled) {
                        defaultPolicy.handleEvent(6, 0, State.CPKG);
                    }
                    break;
                }
                // Config change. configChanged is set, the compose manager registration is cleared
                // by passing null, and each listed policy slot is handed the new package through
                // accept, whatever its enabled flag or config flag. configChanged stays set until
                // the next message 0 completes.
                case 15: {
                    configChanged = true;
                    sceneConfig.register(null);
                    State.PackageState newPkg = (State.PackageState) msg.obj;
                    defaultPolicy.accept(newPkg);
                    gamePolicy.accept(newPkg);
                    gamePolicy2.accept(newPkg);
                    carPolicy.accept(newPkg);
                    browsePolicy.accept(newPkg);
                    videoPolicy.accept(newPkg);
                    currentPolicy2.accept(newPkg);
                    cameraPolicy2.accept(newPkg);
                    batteryPolicy.accept(newPkg);
                    audioPolicy2.accept(newPkg);
                    downloadPolicy.accept(newPkg);
                    alarmPolicy.accept(newPkg);
                    lowLatencyPolicy.accept(newPkg);
                    cameraLikePolicy.accept(newPkg);
                    brightnessPolicy.accept(newPkg);
                    idlePolicy2.accept(newPkg);
                    appPolicy.accept(newPkg);
                    extraPolicy.accept(newPkg);
                    cameraPolicy.accept(newPkg);
                    frameRatePolicy.accept(newPkg);
                    break;
                }
                // Re-applies the current config flags to the foreground package. Each policy whose
                // flag is on is dispatched with State.CPKG, and each whose flag is off gets
                // accept, so both outcomes follow the flags as they are now. Unlike message 0,
                // this path does not wait for PolicyBridge readiness and does not clear
                // configChanged.
                case 16: {
                    
                    if (config.enableDefaultPolicy) {
                        defaultPolicy.dispatch(0, State.CPKG);
                    } else {
                        defaultPolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableGamePolicy) {
                        gamePolicy.dispatch(0, State.CPKG);
                    } else {
                        gamePolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableGamePolicy2) {
                        gamePolicy2.dispatch(0, State.CPKG);
                    } else {
                        gamePolicy2.accept(State.CPKG);
                    }
                    
                    if (config.enableCar) {
                        carPolicy.dispatch(0, State.CPKG);
                    } else {
                        carPolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableBrowse) {
                        browsePolicy.dispatch(0, State.CPKG);
                    } else {
                        browsePolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableVideo) {
                        videoPolicy.dispatch(0, State.CPKG);
                    } else {
                        videoPolicy.accept(State.CPKG);
                    }
                    
                    // backgroundPolicy is touched here only when its flag is off. When the flag is
                    // on it is left to message 1, which dispatches it by app type.
                    if (!config.enableBackground) {
                        backgroundPolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableAudio2) {
                        audioPolicy2.dispatch(0, State.CPKG);
                    } else {
                        audioPolicy2.accept(State.CPKG);
                    }
                    
                    // 应用顶层监听
                    if (config.enableCurrentPolicy) {
                        applyPolicy(State.CPKG, 0, msg.what);
                    } else {
                        currentPolicy2.accept(State.CPKG);
                    }
                    
                    if (config.enableCameraPolicy2) {
                        cameraPolicy2.dispatch(0, State.CPKG);
                    } else {
                        cameraPolicy2.accept(State.CPKG);
                    }
                    if (config.enableBattery) {
                        batteryPolicy.dispatch(0, State.CPKG);
                    } else {
                        batteryPolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableLiveLink) {
                        liveLinkPolicy.dispatch(0, State.CPKG);
                    } else {
                        liveLinkPolicy.accept(State.CPKG);
                    }
                    
                    if (config.enableAudio) {
                        audioPolicy.dispatch(0, State.CPKG);
                    } else {
                        audioPolicy.accept(State.CPKG);
                    }
                    if (config.enableDownload) {
                        downloadPolicy.dispatch(0, State.CPKG);
                    } else {
                        downloadPolicy.accept(State.CPKG);
                    }
                    if (config.enableAlarm) {
                        alarmPolicy.dispatch(0, State.CPKG);
                    } else {
                        alarmPolicy.accept(State.CPKG);
                    }
                    if (config.enableLowLatency) {
                        lowLatencyPolicy.dispatch(0, State.CPKG);
                    } else {
                        lowLatencyPolicy.accept(State.CPKG);
                    }
                    if (config.enableCameraLike) {
                        cameraLikePolicy.dispatch(0, State.CPKG);
                    } else {
                        cameraLikePolicy.accept(State.CPKG);
                    }
                    if (config.enableBrightness) {
                        brightnessPolicy.dispatch(0, State.CPKG);
                    } else {
                        brightnessPolicy.accept(State.CPKG);
                    }
                    if (config.enableIdlePolicy2) {
                        idlePolicy2.dispatch(0, State.CPKG);
                    } else {
                        idlePolicy2.accept(State.CPKG);
                    }
                    if (config.enableAppPolicy) {
                        appPolicy.dispatch(0, State.CPKG);
                    } else {
                        appPolicy.accept(State.CPKG);
                    }
                    if (config.enableHighTempCheck) {
                        extraPolicy.dispatch(0, State.CPKG);
                    } else {
                        extraPolicy.accept(State.CPKG);
                    }
                    if (config.enableCamera) {
                        cameraPolicy.dispatch(0, State.CPKG);
                    } else {
                        cameraPolicy.accept(State.CPKG);
                    }
                    if (config.enableFrameRate) {
                        frameRatePolicy.dispatch(0, State.CPKG);
                    } else {
                        frameRatePolicy.accept(State.CPKG);
                    }
                    // Registers with SceneRegistry again, as at the end of message 0.
                    SceneRegistry.register(SceneMonitor2.this);
                    break;
                }
                case 17: {
                    // periodic background cpu check; gives up after a few tries outside normal policies
                    if (!"normal".equals(currentPolicy2.mode) && !"normal_priority".equals(currentPolicy2.mode)) {
                        // Outside the normal modes the loop allows two more passes. With
                        // bgCpuRetryCount at 0 or 1 it counts up and samples; at 2 it stops
                        // without reposting, marks itself paused and clears the high-CPU flag
                        // enabled, and messages 1 and 2 restart it later. In a normal mode the
                        // counter is left unchanged.
                        if (bgCpuRetryCount >= 2) {
                            bgCpuCheckPaused = true;
                            enabled = false;
                            break;
                        }
                        bgCpuRetryCount++;
                    }
                    bgCpuCheckPaused = false;
                    // Total and foreground-uid CPU times are stored as the new baselines before
                    // anything is judged, so each pass measures only the interval since the
                    // previous pass.
                    long totalTime = PlatformInfo.getTotalCpuTime();
                    long totalDelta = totalTime - lastTotalCpuTime;
                    lastTotalCpuTime = totalTime;
                    long uidTime = PlatformInfo.getUidCpuTime(State.CPKG);
                    long uidDelta = uidTime - lastUidCpuTime;
                    lastUidCpuTime = uidTime;
                    // A delta equal to the raw reading means the previous uid reading was 0, which
                    // is what message 1 leaves after a package change. A negative delta means the
                    // reading went down. In both cases the interval is not judged. Example:
                    // previous reading 0 and new reading 800 give a delta of 800, which counts as
                    // invalid.
                    boolean invalid = uidTime == uidDelta || uidDelta < 0L;
                    // arg2 is 0 on the first pass after a restart and 1 on the self-posted passes,
                    // so a restarted loop only records baselines the first time.
                    if (msg.arg2 > 0 && !invalid) {
                        // Background CPU is the total delta minus the uid delta. Below
                        // bgCpuLowThreshold the high state ends (event 13), above
                        // bgCpuHighThreshold it begins (event 12), and values between the two keep
                        // the current state. Example: thresholds 100 and 300, total 1000 and uid
                        // 850 give 150, so nothing changes.
                        long bgCpuTime = totalDelta - uidDelta;
                        refreshBackgroundCpu(State.CPKG);
                        if (bgCpuTime < config.bgCpuLowThreshold) {
                            if (enabled) {
                                enabled = false;
                                if (currentPolicy2.enabled) {
                                    currentPolicy2.handleEvent(13, 0, null);
                                }
                                if (CommonListener.isAndroid9) {
                                    VLog.v("SceneMonitor", "quit high background cpu! ");
                                }
                            }
                        } else if (bgCpuTime > config.bgCpuHighThreshold && !enabled) {
                            enabled = true;
                            if (currentPolicy2.enabled) {
                                currentPolicy2.handleEvent(12, 0, null);
                            }
                            if (CommonListener.isAndroid9) {
                                VLog.v("SceneMonitor", "enter high background cpu! ");
                            }
                        }
                        if (CommonListener.isAndroid9) {
                            VLog.v("SceneMonitor", "bgCpu totalTime = " + totalDelta + ", uidTime = " + uidDelta
                                    + ", bgCpuTime = " + bgCpuTime);
                        }
                    }
                    // Logs the discarded interval only on self-posted passes, so the expected
                    // baseline pass does not log.
                    if (msg.arg2 > 0 && invalid && CommonListener.isAndroid9) {
                        VLog.v("SceneMonitor", "ignore MSG_CALCULATE_BACKGROUND, uidTime = " + uidDelta
                                + ", cpuTime = " + uidTime);
                    }
                    // Reposts itself every 10000 ms with arg2 = 1 and the same package object. The
                    // loop stops at the retry limit above, and messages 1 and 2 replace the
                    // pending pass.
                    handler.sendMessageDelayed(handler.obtainMessage(17, 0, 1, msg.obj), 10000L);
                    break;
                }
                case 18: {
                    if (config.enableCurrentPolicy) {
                        currentPolicy2.handleEvent(15, 0, null);
                    }
                    break;
                }
                // currentPolicy2 and audioPolicy get event 16 only when slot 4 of the group's
                // states is 1 or the group's owner is active; the low-latency and camera-like
                // policies get it in every case. arg2 is the value passed on, and lowLatencyPolicy
                // receives it widened to long.
                case 19: {
                    State.AppGroup group = (State.AppGroup) msg.obj;
                    if (group.states[4] == 1 || group.owner.status.active) {
                        if (currentPolicy2.enabled) {
                            currentPolicy2.handleEvent(16, msg.arg2, null);
                        }
                        if (audioPolicy.enabled) {
                            audioPolicy.handleEvent(16, msg.arg2, msg.obj);
                        }
                    }
                    if (lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(16, (long) msg.arg2, msg.obj);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(16, msg.arg2, msg.obj);
                    }
                    break;
                }
                // Each package in the group whose browseMatcher matches sends event 34 to
                // browsePolicy with the whole group as the object, so a group with two matching
                // packages makes two calls. Null map values are skipped.
                case 20: {
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(17, msg.arg2, null);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(17, msg.arg2, msg.obj);
                    }
                    for (Map.Entry<String, StateBase.BasePackageState> entry : ((State.AppGroup) msg.obj).packages
                            .entrySet()) {
                        State.PackageState value = (State.PackageState) entry.getValue();
                        if (value != null) {
                            PackageMatcher matcher = value.sceneHolder.sceneConfig.browseMatcher;
                            if (matcher != null && matcher.matches(value) && browsePolicy.enabled) {
                                browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                            }
                        }
                    }
                    break;
                }
                // arg2 is boxed into an Integer and passed as the object of event 19.
                case 21: {
                    if (backgroundPolicy.enabled) {
                        backgroundPolicy.handleEvent(19, msg.arg1, Integer.valueOf(msg.arg2));
                    }
                    break;
                }
                case 22: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(21, msg.arg1, msg.obj);
                    }
                    break;
                }
                // The policies receive the group's extra field, not the group itself.
                case 23: {
                    State.AppGroup group = (State.AppGroup) msg.obj;
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(22, msg.arg1, group.extra);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(22, msg.arg1, group.extra);
                    }
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(22, msg.arg1, group.extra);
                    }
                    break;
                }
                // Same mode choice as message 8, but the non-default mode is endLevel (initially
                // 5) instead of fpsLimit. The policy switch with COOL_LOAD runs only while
                // config.monsterRun is set.
                case 24: {
                    currentMode2 = msg.arg1 < 1 ? defaultMode : endLevel;
                    if (config.monsterRun) {
                        trySwitchPolicy(State.CPKG, StateBase.COOL_LOAD, msg.what);
                    }
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    if (CommonListener.isAndroid9) {
                        VLog.v("SceneMonitor", "MSG_MONSTER_STATE  mCurrMode = " + currentMode2
                                + ", mMonsterRun = " + config.monsterRun);
                    }
                    break;
                }
                // StateBase.MOBILE_ON is set from arg1 > 0 before each enabled policy among
                // download, alarm and idle is told. With all three disabled, the flag keeps its
                // previous value.
                case 25: {
                    if (downloadPolicy.enabled) {
                        if (msg.arg1 > 0) {
                            StateBase.MOBILE_ON = true;
                            downloadPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        } else {
                            StateBase.MOBILE_ON = false;
                            downloadPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        }
                    }
                    if (alarmPolicy.enabled) {
                        if (msg.arg1 > 0) {
                            StateBase.MOBILE_ON = true;
                            alarmPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        } else {
                            StateBase.MOBILE_ON = false;
                            alarmPolicy.handleEvent(24, msg.arg1, State.CPKG);
                        }
                    }
                    if (idlePolicy2.enabled) {
                        StateBase.MOBILE_ON = msg.arg1 > 0;
                        idlePolicy2.handleEvent(24, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // Traffic counters are sampled before each enabled policy hears event 25, so with
                // all three enabled sampleAll runs three times. Unlike message 38, this path also
                // resets the state of NetworkPolicy and MobileDataPolicy before notifying.
                case 26: {
                    if (downloadPolicy.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        NetworkPolicy.instance.reset();
                        downloadPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        MobileDataPolicy.instance.refresh();
                        MobileDataPolicy.instance.reset();
                        alarmPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        idlePolicy2.handleEvent(25, 0, State.CPKG);
                    }
                    break;
                }
                case 27: {
                    if (videoPolicy.enabled) {
                        videoPolicy.handleEvent(26, msg.arg1, msg.obj);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(26, msg.arg1, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(30, msg.arg2, msg.obj);
                    }
                    break;
                }
                // Connection change. The traffic monitor is reset when the link type is 1 and at
                // least one traffic-based policy (download, idle, alarm) is enabled.
                // lowLatencyPolicy records the connection value and, where the platform supports
                // the hint, also gets event 51 with the value boxed. cameraLikePolicy gets the
                // value as its int, cameraPolicy2 gets it only with scene reporting, and
                // frameRatePolicy gets connection.detail.
                case 28: {
                    State.ConnectionState connection = (State.ConnectionState) msg.obj;
                    if (connection.info.link.type == 1
                            && (downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)) {
                        TrafficMonitor.getInstance().reset();
                    }
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).updateState(connection.value);
                        if (PlatformInfo.supportLowLatencyHint) {
                            lowLatencyPolicy.handleEvent(51, 0, Integer.valueOf(connection.value));
                        }
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(51, connection.value, null);
                    }
                    if (PlatformInfo.supportSceneReport && cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(51, 0, Integer.valueOf(connection.value));
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(51, 0, connection.detail);
                    }
                    break;
                }
                case 29: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(27, msg.arg1, null);
                    }
                    break;
                }
                // The low-latency and brightness policies get event 28 only when arg1 is 0, while
                // cameraLikePolicy gets it with arg1 for any value.
                case 30: {
                    if (msg.arg1 == 0) {
                        if (lowLatencyPolicy.enabled) {
                            lowLatencyPolicy.handleEvent(28, 0, null);
                        }
                        if (brightnessPolicy.enabled) {
                            brightnessPolicy.handleEvent(28, 0, null);
                        }
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(28, msg.arg1, null);
                    }
                    break;
                }
                // Debounce: each message 31 removes a pending message 32 and posts a new one 1000
                // ms later, so a burst of 31s yields a single 32 one second after the last.
                // Example: 31s at 0 ms and 600 ms give one 32 at 1600 ms.
                case 31: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(29, 0, null);
                    }
                    handler.removeMessages(32);
                    handler.sendEmptyMessageDelayed(32, 1000L);
                    break;
                }
                // delayedEventPending is cleared here, and lowLatencyPolicy gets event 29 with 1
                // where message 31 sent 0.
                case 32: {
                    delayedEventPending = false;
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(29, 1, null);
                    }
                    break;
                }
                // Looks up a policy by the name carried in the message. A known policy that is
                // enabled gets the foreground package through accept; unknown names and disabled
                // policies are ignored.
                case 33: {
                    Object obj = msg.obj;
                    if (obj != null) {
                        String policyName = (String) obj;
                        if (policyName != null) {
                            Policy policy = Policy.forName(policyName);
                            if (policy != null && policy.enabled) {
                                policy.accept(State.CPKG);
                            }
                        }
                    }
                    break;
                }
                // Counterpart of message 33: a known policy that is not enabled is dispatched with
                // State.CPKG, and an enabled one is left alone.
                case 34: {
                    Object obj = msg.obj;
                    if (obj != null) {
                        String policyName = (String) obj;
                        if (policyName != null) {
                            Policy policy = Policy.forName(policyName);
                            if (policy != null && !policy.enabled) {
                                policy.dispatch(0, State.CPKG);
                            }
                        }
                    }
                    break;
                }
                case 35: {
                    if (msg.obj != null && lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(31, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Performs the browse matcher check of message 2, then forwards event 32. The
                // browse and car policies get arg1 and the others get arg2. After reporting, the
                // compose manager is notified with arg2 whichever policies are enabled.
                case 36: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (pkg != null) {
                        PackageMatcher matcher = pkg.sceneHolder.sceneConfig.browseMatcher;
                        if (matcher != null && matcher.matches(pkg) && browsePolicy.enabled) {
                            browsePolicy.handleEvent(34, msg.arg1, msg.obj);
                        }
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(32, msg.arg1, msg.obj);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (audioPolicy.enabled) {
                        audioPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (brightnessPolicy.enabled) {
                        brightnessPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(32, msg.arg1, msg.obj);
                    }
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(32, msg.arg2, msg.obj);
                    }
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.report(pkg);
                    }
                    sceneConfig.notifyEvent(32, msg.arg2, msg.obj);
                    break;
                }
                // Event 33 goes to the enabled policies with arg1. A pending scene report is
                // flushed after currentPolicy2 and before frameRatePolicy.
                case 37: {
                    if (cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(33, msg.arg1, null);
                    }
                    if (browsePolicy.enabled) {
                        browsePolicy.handleEvent(33, msg.arg1, null);
                    }
                    if (cameraPolicy.enabled) {
                        cameraPolicy.handleEvent(33, msg.arg1, null);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(33, msg.arg1, null);
                    }
                    if (PlatformInfo.supportSceneReport && PlatformInfo.sceneReportLevel > 0) {
                        SceneReporter.flush();
                    }
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(33, msg.arg1, null);
                    }
                    break;
                }
                // Same as message 26 except that NetworkPolicy and MobileDataPolicy are not reset;
                // MobileDataPolicy is still refreshed before alarmPolicy is told.
                case 38: {
                    if (downloadPolicy.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        downloadPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        MobileDataPolicy.instance.refresh();
                        alarmPolicy.handleEvent(25, 0, State.CPKG);
                    }
                    if (idlePolicy2.enabled) {
                        TrafficMonitor.getInstance();
                        TrafficMonitor.sampleAll();
                        idlePolicy2.handleEvent(25, 0, State.CPKG);
                    }
                    break;
                }
                case 39: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(35, 0, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(35, 0, State.CPKG);
                    }
                    break;
                }
                case 40: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(36, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(36, msg.arg1, State.CPKG);
                    }
                    break;
                }
                case 41: {
                    if (downloadPolicy.enabled) {
                        downloadPolicy.handleEvent(53, 0, msg.obj);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(53, 0, msg.obj);
                    }
                    break;
                }
                case 42: {
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(37, 0, State.CPKG);
                    }
                    break;
                }
                case 43: {
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(38, msg.arg1, State.CPKG);
                    }
                    break;
                }
                case 44: {
                    if (appPolicy.enabled) {
                        appPolicy.handleEvent(39, msg.arg1, State.CPKG);
                    }
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(39, msg.arg1, State.CPKG);
                    }
                    break;
                }
                // The duration is arg1 times arg2 when both are non-negative, and arg1 alone
                // otherwise. The product is computed in int and only then widened to long, so a
                // product above Integer.MAX_VALUE wraps first. Example: arg1 4 and arg2 250 give
                // 1000; arg1 -1 gives -1. The message's Bundle goes to both handlers, and
                // cameraLikePolicy must be a VideoFPSPolicy for the cast to succeed.
                case 45: {
                    int arg1 = msg.arg1;
                    int arg2;
                    int value;
                    if (arg1 >= 0 && (arg2 = msg.arg2) >= 0) {
                        value = arg1 * arg2;
                    } else {
                        value = msg.arg1;
                    }
                    long duration = value;
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(40, duration, msg.getData());
                    }
                    if (cameraLikePolicy.enabled) {
                        ((VideoFPSPolicy) cameraLikePolicy).handleFpsEvent(40, duration, msg.getData());
                    }
                    break;
                }
                // extraPolicy is the only receiver, with event 10000 and arg1.
                case 46: {
                    if (extraPolicy.enabled) {
                        extraPolicy.handleEvent(10000, msg.arg1, null);
                    }
                    break;
                }
                case 47: {
                    if (carPolicy.enabled) {
                        carPolicy.handleEvent(41, 0, null);
                    }
                    break;
                }
                case 48: {
                    if (config.enableAlarm) {
                        alarmPolicy.handleEvent(42, msg.arg1, null);
                    }
                    break;
                }
                case 49: {
                    if (idlePolicy2.enabled) {
                        idlePolicy2.handleEvent(43, msg.arg1, null);
                    }
                    break;
                }
                case 50: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(44, 0, null);
                    }
                    break;
                }
                case 51: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(45, msg.arg1, Integer.valueOf(msg.arg2));
                    }
                    break;
                }
                case 52: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(46, msg.arg1, null);
                    }
                    break;
                }
                case 53: {
                    if (alarmPolicy.enabled) {
                        alarmPolicy.handleEvent(48, msg.arg1, null);
                    }
                    break;
                }
                // Builds a Bundle holding the pid from arg2 and, when a package is attached, its
                // pkgName. msg.obj must be a State.PackageState or null for the cast. arg1 goes on
                // as the long duration of event 49, and the compose manager receives the same
                // bundle even when lowLatencyPolicy is disabled.
                case 54: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("pid", msg.arg2);
                    StateBase.BasePackageState pkg = (State.PackageState) msg.obj;
                    if (pkg != null) {
                        bundle.putString("pkgName", pkg.pkgName);
                    }
                    if (lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(49, (long) msg.arg1, (Object) bundle);
                    }
                    sceneConfig.notifyEvent(49, msg.arg1, bundle);
                    break;
                }
                // Each receiver needs a platform capability besides its enabled flag: the
                // low-latency hint for lowLatencyPolicy and scene reporting for cameraPolicy2.
                case 55: {
                    if (PlatformInfo.supportLowLatencyHint && lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(50, msg.arg1, null);
                    }
                    if (PlatformInfo.supportSceneReport && cameraPolicy2.enabled) {
                        cameraPolicy2.handleEvent(50, msg.arg1, null);
                    }
                    break;
                }
                case 56: {
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(52, (long) msg.arg1, (Object) null);
                    }
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(52, msg.arg1, null);
                    }
                    break;
                }
                // Unlike message 28, only frameRatePolicy reacts, with event 53 and
                // connection.detail.
                case 57: {
                    State.ConnectionState connection = (State.ConnectionState) msg.obj;
                    if (frameRatePolicy.enabled) {
                        frameRatePolicy.handleEvent(53, 0, connection.detail);
                    }
                    break;
                }
                case 58: {
                    if (config.enableCurrentPolicy) {
                        currentPolicy2.handleEvent(54, msg.arg1, null);
                    }
                    break;
                }
                case 59: {
                    if (msg.obj != null && cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(55, msg.arg1, msg.obj);
                    }
                    break;
                }
                case 60: {
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(56, 1, null);
                    }
                    break;
                }
                // State.NOTIFICATION_SEEN is cleared before the policy is told, whether or not
                // cameraLikePolicy is enabled; message 60 sends the same event with 1 and leaves
                // the flag alone.
                case 61: {
                    State.NOTIFICATION_SEEN = false;
                    if (cameraLikePolicy.enabled) {
                        cameraLikePolicy.handleEvent(56, 0, null);
                    }
                    break;
                }
                case 62: {
                    if (config.enableCurrentPolicy) {
                        currentPolicy2.handleEvent(57, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Copies PlatformInfo.idlePolicy2Disabled into config.enableIdlePolicy2,
                // overwriting the earlier value. When the platform disables it, idlePolicy2 gets
                // the package through accept; otherwise it is dispatched.
                case 63: {
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    boolean disabled = PlatformInfo.idlePolicy2Disabled;
                    config.enableIdlePolicy2 = !disabled;
                    if (disabled) {
                        idlePolicy2.accept(pkg);
                        break;
                    }
                    if (config.enableIdlePolicy2) {
                        idlePolicy2.dispatch(0, pkg);
                    }
                    break;
                }
                case 64: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(58, msg.arg1, msg.obj);
                    }
                    if (currentPolicy2.enabled) {
                        currentPolicy2.handleEvent(58, msg.arg1, msg.obj);
                    }
                    break;
                }
                // Handing off to handleSceneMessage with the whole message.
                case 65: {
                    handleSceneMessage(msg);
                    break;
                }
                // Re-sends the stored currentMode2 to audioPolicy2 as event 5 without changing it,
                // as the last step of messages 8 and 24 does.
                case 67: {
                    if (audioPolicy2.enabled) {
                        audioPolicy2.handleEvent(5, currentMode2, State.CPKG);
                    }
                    break;
                }
                // lowLatencyPolicy gets event 8 with arg1 when it is enabled; the timed event and
                // PolicyBridge.refresh also need config.enableLowLatency.
                case 100: {
                    if (lowLatencyPolicy.enabled) {
                        lowLatencyPolicy.handleEvent(8, msg.arg1, null);
                    }
                    if (config.enableLowLatency && lowLatencyPolicy.enabled) {
                        ((LowLatencyPolicy) lowLatencyPolicy).handleTimedEvent(8, 0L, null);
                        PolicyBridge.refresh();
                    }
                    break;
                }
                // Codes without a case, such as 6, 12 or 66, are dropped without effect.
                default:
                    break;
            }
        }
    }

    /**
     * Shared high background CPU flag driven by message 17. It is set when background CPU goes
     * above bgCpuHighThreshold, and cleared when it falls below bgCpuLowThreshold or when the loop
     * stops outside the normal modes.
     */
    public static boolean enabled;
    /**
     * Static config read by every case. Its enable flags choose between dispatch and accept in
     * messages 0 and 16, and message 63 writes enableIdlePolicy2.
     */
    public static final SceneConfig config = new SceneConfig();
    public static IntHolder lock = new IntHolder(0x29);
    public static SparseIntArray fpsMap = null;
    
    /**
     * Mode values that end up in currentMode2: message 8 picks defaultMode or fpsLimit and message
     * 24 picks defaultMode or endLevel. They are not final, so a change affects only later
     * messages.
     */
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    
    /**
     * Copied from defaultMode's value when the class initializes, so it starts at 1. It changes
     * only when message 8 or 24 runs.
     */
    public static int currentMode2 = defaultMode;
    
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Handler handler2 = null;
    
    private static Policy currentPolicy = null;
    
    /**
     * Compose scene manager singleton. Message 0 registers this monitor with it, message 15 clears
     * the registration by passing null, and messages 36 and 54 forward events to it.
     */
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    
    /**
     * Policy slots, each starting from getEmptyPolicy(). Before calling a slot, the handler checks
     * either that slot's enabled flag or a config flag.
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
   
    /**
     * Compared by identity in FingerPrintTimeout, so currentPolicy2 is not notified while it is
     * the idle policy.
     */
    private static Policy idlePolicy = getEmptyPolicy();
    /**
     * Read only in message 1, where it is cast to TempCheckPolicy when config.enableGpu is on.
     */
    private static Policy gpuPolicy = getEmptyPolicy();
    private static Policy brightnessPolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();

    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();
    private static Policy cameraPolicy = getEmptyPolicy();
    private static Policy frameRatePolicy = getEmptyPolicy();

    /**
     * Handler that all routing runs through. It also carries the delayed follow-ups (messages 0,
     * 11, 17 and 32) and is passed to PolicyBridge.attach and
     * SceneMonitor.onSuperPowerSaveReceived.
     */
    public SceneHandler handler;

    private final String sceneKey = null;
    private final String modeKey = null;
    private final String stateKey = null;
    private final String levelKey = null;
    private final String typeKey = null;
    private final String packageKey = null;
    private final String uidKey = null;
    private final String fpsKey = null;
    private final String tempKey = null;
    private final String powerKey = null;
    private final String cpuKey = null;
    private final String gpuKey = null;
    private final String networkKey = null;
    private final String videoKey = null;
    private final String gameKey = null;
    private final String audioKey = null;
    private final String cameraKey = null;

    /**
     * Cleared when the debounced message 32 finally runs.
     */
    private boolean delayedEventPending;
    /**
     * Reset to config.initialMode when input ends in message 11.
     */
    private int savedMode;
    /**
     * Set by message 15 and cleared at the end of message 0; message 16 leaves it unchanged.
     */
    private boolean configChanged;
    /**
     * Number of the latest input timeout posted by message 4. Message 11 acts only when its arg1
     * matches; as an int it wraps after Integer.MAX_VALUE increments.
     */
    private int inputSeq;
    /**
     * Previous foreground-uid CPU reading for message 17. Message 1 zeroes it, so the first
     * interval after a package change is discarded.
     */
    private long lastUidCpuTime;
    /**
     * Previous total CPU reading for message 17; only that message rewrites it.
     */
    private long lastTotalCpuTime;
    /**
     * Set when the background CPU loop stops itself, and read by messages 1 and 2 to decide
     * whether to restart it.
     */
    private boolean bgCpuCheckPaused;
    /**
     * Passes made outside the normal modes; the loop stops when it reaches 2, and a restart sets
     * it back to 0.
     */
    private int bgCpuRetryCount;
    /**
     * Target taken from a PolicyEntry's minFps or a scene config's defaultTarget, in messages 0
     * and 11.
     */
    private int coolLoadTarget;
    /**
     * Last value written to sys.tshell.scenes, kept so the property is written only on change.
     */
    private int tshellScene;
    /**
     * Per-instance current policy, separate from the static currentPolicy. It receives most
     * events, and its mode string decides whether the background CPU loop keeps running.
     */
    private Policy currentPolicy2 = getEmptyPolicy();
}

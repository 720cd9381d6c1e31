/*
 * Listens to device, app, process and input callbacks and turns most of them into messages on its
 * SceneHandler, so the real work runs on that handler's thread. It also picks which of a fixed set
 * of static Policy objects is current when the foreground package or activity changes. That choice
 * reads the shared foreground state (State.CPKG, State.PPKG), the static mode fields and the
 * global PemConfig flags. Every policy switch follows the same order: accept(targetPkg) on the
 * outgoing policy, then reassign currentPolicy, then dispatch(pkgEvent, targetPkg) on the incoming
 * one. Most callbacks do nothing once released is set.
 */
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
 * Callbacks dereference handler without a null check, so handler must be assigned before any
 * listener registration can deliver events.
 */
public final class SceneMonitor2 extends ConfigParser implements DeviceStateListener, ValueListener, TimeListener, CounterCallback, StateCallback, XmlParseListener, AppListener, BroadcastListener, PackageChangeListener, Dispatchable, GrantCallback, PackageStateListener, AppObserver, StateChangeListener, TimeCallback, BaseStateListener, RecordObserver, UsageListener2, TimerCallback, ProcLifecycleListener, PackageEventListener, PriorityListener, StringListener, LifecycleCallback, PackageCallback, SleepModeListener, UsageListener, IntCallback, Refreshable, LevelCallback, BaseStateIntListener, EventCallback, IntListener, StringIntListener, Refreshable3, ProcessListener, BoolListener, BundleCallback {
    public static boolean isEnabled;
    /**
     * Shared CPU area configuration; updateHighCpuArea overwrites its highCpuStart and highCpuEnd
     * for the foreground package.
     */
    public static final CpuAreaConfig config = new CpuAreaConfig();
    public static IntHolder lock = new IntHolder(41);
    public static SparseIntArray fpsMap = null;
    public static int defaultMode = 1;
    public static int fpsLimit = 3;
    public static int endLevel = 5;
    /**
     * Static initializers run in textual order, so this reads defaultMode after it has become 1;
     * placed above defaultMode it would read 0. applyPolicy and trySwitchPolicy compare
     * currentMode against defaultMode, fpsLimit and endLevel, and a value matching none of them
     * changes no policy in applyPolicy.
     */
    public static int currentMode = SceneMonitor2.defaultMode;
    /**
     * Number of tracked apps currently added: onAppAdded raises it and onAppRemoved lowers it,
     * never below zero.
     */
    private static int eventSeq = 0;
    private static Looper looper = null;
    private static Policy savedPolicy = null;
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();
    /**
     * Each policy is built by createPolicy during class initialization; the static setters replace
     * the default, camera, battery and extra ones.
     */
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
    private String fpsKey;
    private String audioKey;
    private String configKey;
    private String activityKey;
    private String windowKey;
    private String gameKey;
    private String sceneTag;
    private String fpsTag;
    private String logTag;
    private String moduleKey;
    /**
     * Snapshot of config.mode taken when input starts in onCountSet.
     */
    private int savedMode;
    /**
     * Once true, most callbacks stop posting messages.
     */
    private boolean released;
    /**
     * Incremented per qualifying input in onCountSet; its value at posting time travels as arg1 of
     * the delayed message 11.
     */
    private int inputCount;
    /**
     * Set by applyPolicy for packages with a per-activity entry map. trySwitchPolicy clears it and
     * then switches even if the chosen policy equals the current one.
     */
    private State.PackageState pendingPkg;
    /**
     * Frame-rate target: the max fps while PemConfig.INPUTING is set, otherwise the min fps, taken
     * from the activity entry when one exists and from the package scene state otherwise.
     */
    private int coolLoadTarget;
    /**
     * Must be non-null before applyPolicy, trySwitchPolicy or FingerPrintTimeout runs, since all
     * of them dereference it directly.
     */
    private Policy currentPolicy;

    /**
     * Ends the fingerprint phase once its deadline has passed. Running it early, or again after
     * FINGER_PRINT has been reset to 0, does nothing.
     */
    private final class FingerPrintTimeout implements Runnable {
        @Override
        public void run() {
            if (PemConfig.FINGER_PRINT > 0 && SystemClock.elapsedRealtime() >= SceneMonitor2.this.fingerPrintDeadline) {
                PemConfig.FINGER_PRINT = 0;
                // Event 20 with value 0 goes to fingerPrintPolicy when it is enabled. The current
                // policy is skipped if it is idlePolicy or fingerPrintPolicy, so fingerPrintPolicy
                // never gets the event twice.
                if (SceneMonitor2.fingerPrintPolicy.enabled) {
                    SceneMonitor2.fingerPrintPolicy.handleEvent(20, 0, null);
                }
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

    /**
     * Mutable int box; in scene state a null highCpuStart or highCpuEnd holder means the package
     * has no high CPU bounds of its own.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int v) {
            this.value = v;
        }
    }

    /**
     * Captures an intent and later hands it, together with this monitor's handler, to
     * SceneMonitor.onSuperPowerSaveReceived.
     */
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

    /**
     * copyFrom copies only the four request values; the tree links, childMap and extra keep their
     * own values. toString with reqFps 60, dfps 1, considerConfig -1 and reqSize 0 gives
     * "PanelFpsArgs(60, 1,-1, 0)".
     */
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

    /**
     * Per-activity setting. A null policy makes trySwitchPolicy fall back to the package's own
     * policy, and maxFps or minFps feeds coolLoadTarget depending on input state.
     */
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

    // Picks the policy for a package switch according to the current mode.
    private void applyPolicy(State.PackageState targetPkg, int pkgEvent, int source) {
        // For a game in freeform, the previous package stands in as the target, so its policy is
        // kept.
        if (PemUtils.skipFreeformForGame(targetPkg, State.PPKG)) {
            targetPkg = State.PPKG;
        }
        SceneConfig2 sc = targetPkg.record.sceneState;
        // Packages with per-activity entries are not switched here; they are parked in pendingPkg
        // so that trySwitchPolicy decides once the activity is known.
        if (sc.entryMap != null) {
            this.pendingPkg = targetPkg;
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.i("SceneMonitor", "normal, lastPly:" + this.currentPolicy.name + ", cur pkgName[" + targetPkg.packageName + "], curPlyName:" + sc.policy.name);
        }
        // Default mode simply follows the package's policy.
        if (currentMode == defaultMode) {
            if (this.currentPolicy != sc.policy) {
                this.currentPolicy.accept(targetPkg);
                this.currentPolicy = sc.policy;
                this.currentPolicy.dispatch(pkgEvent, targetPkg);
            }
        } else if (currentMode == fpsLimit) {
            Policy ply2 = fingerPrintPolicy;
            if (PemStateManager.isGameApp(State.CPKG) == PemStateManager.isGameApp(State.PPKG)) {
                ply2 = null;
            } else {
                VLog.i("SceneMonitor", "app type change, bg pkgName:" + State.PPKG.packageName + ", isGame:" + PemStateManager.isGameApp(State.PPKG) + ", fg pkgName:" + State.CPKG.packageName + ", isGame:" + PemStateManager.isGameApp(State.CPKG));
            }
            if (this.currentPolicy == fingerPrintPolicy) {
                if (sc.policy.priority > fingerPrintPolicy.priority) {
                    ply2 = sc.policy;
                }
            } else {
                // Source 8 keeps any current policy that already ranks above the floor.
                if (8 == source && this.currentPolicy.priority > fingerPrintPolicy.priority) {
                    return;
                }
                // A package policy wins only if it ranks strictly above the floor; on equal
                // priority the floor is chosen.
                ply2 = sc.policy.priority > fingerPrintPolicy.priority ? sc.policy : fingerPrintPolicy;
            }
            // A null choice, or the policy already current, means no accept or dispatch happens.
            if (ply2 != null && this.currentPolicy != ply2) {
                this.currentPolicy.accept(targetPkg);
                this.currentPolicy = ply2;
                this.currentPolicy.dispatch(pkgEvent, targetPkg);
            }
        } else if (currentMode == endLevel) {
            // Flagged packages, and policies for which isNormalOrActionPolicy holds, bypass the
            // idle floor and switch like default mode.
            if (PemStateManager.isPkgFlagged(targetPkg) || isNormalOrActionPolicy(sc.policy)) {
                if (this.currentPolicy != sc.policy) {
                    this.currentPolicy.accept(targetPkg);
                    this.currentPolicy = sc.policy;
                    this.currentPolicy.dispatch(pkgEvent, targetPkg);
                }
            } else {
                // Same floor rule as the fpsLimit branch, with idlePolicy as the floor and source
                // 24 as the keep-current trigger.
                Policy ply = null;
                if (this.currentPolicy == idlePolicy) {
                    if (sc.policy.priority > idlePolicy.priority) {
                        ply = sc.policy;
                    }
                } else {
                    if (24 == source && this.currentPolicy.priority > idlePolicy.priority) {
                        return;
                    }
                    ply = sc.policy.priority > idlePolicy.priority ? sc.policy : idlePolicy;
                }
                if (ply != null && this.currentPolicy != ply) {
                    this.currentPolicy.accept(targetPkg);
                    this.currentPolicy = ply;
                    this.currentPolicy.dispatch(pkgEvent, targetPkg);
                }
            }
        }
    }

    public static void setCameraPolicy(Policy policy) {
        cameraPolicy = policy;
    }

    /**
     * Only id 59 is forwarded, with arg2 and the message bundle, and only while cameraLikePolicy
     * is enabled; other ids are dropped.
     */
    private void handleUsageMessage(Message msg) {
        int id = msg.arg1;
        if (id == 59 && cameraLikePolicy.enabled) {
            cameraLikePolicy.handleEvent(id, msg.arg2, msg.getData());
        }
    }

    public static void setBatteryPolicy(Policy policy) {
        batteryPolicy = policy;
    }

    @Override
    public void onAppRemoved(PemConfig.PemAppInfo app) {
        // The cast to State.AppState throws ClassCastException for any other PemAppInfo. Message
        // 14 is sent only when the last tracked app goes (count 1 before the decrement), for
        // example 1 → message 14 and count 0; at 0 nothing changes.
        if (((State.AppState) app).appInfo.sceneFlags.tracked) {
            int count = eventSeq;
            if (count > 0) {
                if (count == 1 && !this.released) {
                    this.handler.sendEmptyMessage(14);
                }
                eventSeq--;
            }
        }
    }

    public static void setExtraPolicy(Policy policy) {
        extraPolicy = policy;
    }

    @Override
    public void onPackageTime(long l) {
        if (!this.released) {
            // Package-level target, since this path has no activity entry; the handler gets
            // COOL_LOAD as arg1 and the foreground package as obj.
            coolLoadTarget = PemConfig.INPUTING ? State.CPKG.record.sceneState.maxFps : State.CPKG.record.sceneState.minFps;
            this.handler.sendMessage(this.handler.obtainMessage(1, PemConfig.COOL_LOAD, 0, State.CPKG));
        }
    }

    @Override
    public void postEvent(int arg1, int arg2, Object obj, Bundle bundle) {
        // All four values travel in one message 65. Unlike most callbacks, this one posts even
        // after release.
        Message msg = this.handler.obtainMessage(65);
        msg.setData(bundle);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        this.handler.sendMessage(msg);
    }

    // Returns true when the current policy is kept for an activity switch.
    private boolean trySwitchPolicy(State.PackageState targetPkg, int pkgEvent, int source) {
        Policy ply;
        if (PemUtils.skipFreeformForGame(targetPkg, State.PPKG)) {
            targetPkg = State.PPKG;
        }
        // Candidate policy: the current activity entry's policy if it has one, otherwise the
        // package policy.
        PolicyEntry policyEntry = targetPkg.record.sceneState.currentEntry;
        if (policyEntry == null || policyEntry.policy == null) {
            ply = targetPkg.record.sceneState.policy;
        } else {
            ply = policyEntry.policy;
        }
        if (currentMode == fpsLimit) {
            // Source 8 forces the floor unless the current policy already ranks above it, in which
            // case the current policy is kept and true is returned.
            if (8 == source) {
                if (this.currentPolicy.priority > fingerPrintPolicy.priority) {
                    return true;
                }
                ply = fingerPrintPolicy;
            } else if (this.currentPolicy == fingerPrintPolicy) {
                if (ply.priority <= fingerPrintPolicy.priority) {
                    return true;
                }
            } else if (ply.priority <= fingerPrintPolicy.priority) {
                ply = fingerPrintPolicy;
            }
        } else if (currentMode == endLevel) {
            if (PemStateManager.isPkgFlagged(targetPkg) || isNormalOrActionPolicy(ply)) {
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "ply.pri = " + ply.priority + " mUsageSwitchPolicy.pri = " + this.currentPolicy.priority + " mPsmPolicy.pri =" + fingerPrintPolicy.priority + " mMonsterModePolicy.pri = " + idlePolicy.priority);
                }
            } else if (24 == source) {
                if (this.currentPolicy.priority > idlePolicy.priority) {
                    return true;
                }
                ply = idlePolicy;
            } else if (this.currentPolicy == idlePolicy) {
                if (ply.priority <= idlePolicy.priority) {
                    return true;
                }
            } else if (ply.priority <= idlePolicy.priority) {
                ply = idlePolicy;
            }
        }
        // A package parked by applyPolicy is consumed here, and the switch runs even if the policy
        // is unchanged so the new activity still gets a dispatch.
        if (this.pendingPkg == targetPkg) {
            this.pendingPkg = null;
        } else if (this.currentPolicy == ply) {
            return true;
        }
        if (PemCore.isAndroid9) {
            VLog.i("SceneMonitor", "activity, lastPly:" + this.currentPolicy.name + ", cur pkgName[" + targetPkg.packageName + "], curPlyName:" + ply.name);
        }
        this.currentPolicy.accept(targetPkg);
        this.currentPolicy = ply;
        this.currentPolicy.dispatch(pkgEvent, targetPkg);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "ply.pri = " + ply.priority + " mUsageSwitchPolicy.pri = " + this.currentPolicy.priority + " mPsmPolicy.pri =" + fingerPrintPolicy.priority + " mMonsterModePolicy.pri = " + idlePolicy.priority);
        }
        // False signals that a switch happened.
        return false;
    }

    @Override
    public void onActivityTime(long l) {
        if (!this.released) {
            State.PackageState packageState = State.CPKG;
            SceneConfig2 sc = packageState.record.sceneState;
            Map<String, PolicyEntry> entries = sc.entryMap;
            if (entries != null) {
                // The entry is looked up by activity name and may be null. Packages without an
                // entry map leave coolLoadTarget as it was.
                sc.currentEntry = entries.get(packageState.activityName);
                if (State.CPKG.record.sceneState.currentEntry != null) {
                    coolLoadTarget = PemConfig.INPUTING ? State.CPKG.record.sceneState.currentEntry.maxFps : State.CPKG.record.sceneState.currentEntry.minFps;
                } else {
                    coolLoadTarget = PemConfig.INPUTING ? State.CPKG.record.sceneState.maxFps : State.CPKG.record.sceneState.minFps;
                }
            }
            this.handler.sendMessage(this.handler.obtainMessage(2, PemConfig.COOL_LOAD, 0, State.CPKG));
        }
    }

    @Override
    public void onStringInt(String action, int id) {
        if (!this.released) {
            // id becomes arg1 and the action string becomes obj of message 59.
            this.handler.sendMessage(this.handler.obtainMessage(59, id, 0, action));
        }
    }

    @Override
    public void onUsage(String name, int cmd, int count, int flag, long mask) {
        if (!this.released) {
            // cmd and count become arg1 and arg2. The bundle stores mask as "surfaceId", flag as
            // "pid" and name as "pkgName".
            Message msg = this.handler.obtainMessage(45, cmd, count);
            Bundle data = new Bundle();
            data.putLong("surfaceId", mask);
            data.putInt("pid", flag);
            data.putString("pkgName", name);
            msg.setData(data);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void onAppState(State.AppState state) {
        State.AppState appState = state;
        // Ignored unless at least one of the download, install or alarm policies is enabled.
        if (!(downloadPolicy.enabled || installPolicy.enabled || alarmPolicy.enabled)) {
            return;
        }
        // Only uids from 10000 up, Android's application range, are counted.
        if (!this.released && appState.uid >= 10000) {
            if (appState.downloading) {
                PemConfig.APP_DOWNLOAD--;
                appState.downloading = false;
            }
            // The global count is clamped at zero. Message 23 is posted whenever the count is
            // zero, even if this app was not downloading; for example 1 with this app downloading
            // gives 0 and then message 23.
            if (PemConfig.APP_DOWNLOAD < 0) {
                PemConfig.APP_DOWNLOAD = 0;
            }
            if (PemConfig.APP_DOWNLOAD == 0) {
                this.handler.sendMessage(this.handler.obtainMessage(23, 0, 0, appState));
            }
        }
    }

    @Override
    public void onProcessInfo(PemConfig.PemProcessInfo info) {
        if (!this.released) {
            // arg2 is fixed at 1.
            this.handler.sendMessage(this.handler.obtainMessage(36, 0, 1, info));
        }
    }

    @Override
    public void onProcessState(State.ProcessState info) {
        // Null process states are dropped without a message.
        if (!this.released && info != null) {
            this.handler.sendMessage(this.handler.obtainMessage(28, info));
        }
    }

    @Override
    public void onAppAdded(PemConfig.PemAppInfo app) {
        // Same cast and tracked check as onAppRemoved; this one counts even after release.
        if (((State.AppState) app).appInfo.sceneFlags.tracked) {
            eventSeq++;
        }
    }

    public static void setDefaultPolicy(Policy policy) {
        defaultPolicy = policy;
    }

    @Override
    public void onString(String action) {
        // The action is only checked for null; message 38 does not carry it and is posted even
        // after release.
        if ((downloadPolicy.enabled || installPolicy.enabled || alarmPolicy.enabled) && action != null) {
            this.handler.sendMessage(this.handler.obtainMessage(38, 0, 0));
        }
    }

    @Override
    public void onCountSet(int count) {
        if (!this.released) {
            // Only the first input after INPUTING is cleared saves the mode, raises coolLoadTarget
            // to the max fps (entry first, else package) and sends message 10.
            if (!PemConfig.INPUTING) {
                PemConfig.INPUTING = true;
                this.savedMode = config.mode;
                SceneConfig2 sceneConfig2 = State.CPKG.record.sceneState;
                PolicyEntry policyEntry = sceneConfig2.currentEntry;
                coolLoadTarget = policyEntry == null ? sceneConfig2.maxFps : policyEntry.maxFps;
                this.handler.sendMessage(this.handler.obtainMessage(10, count, 0));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "input, INPUTING = true");
                }
            }
            // A count of -1 never starts touch handling; message 100 goes out once per touch until
            // TOUCHING is cleared.
            if (count != -1 && !PemConfig.TOUCHING) {
                PemConfig.TOUCHING = true;
                this.handler.sendMessage(this.handler.obtainMessage(100, count, 0));
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "input, TOUCHING = true");
                }
            }
            // Counts above 2 other than 5 stop here. A count of 1 only increments inputCount.
            if (count > 2 && count != 5) {
                return;
            }
            if (count == 1) {
                this.inputCount++;
                return;
            }
            // Counts of 2, 5, 0 or less, including -1, increment inputCount and post message 11
            // after 3000 ms; for example inputCount 4 becomes 5 and message 11 carries 5.
            this.inputCount++;
            Handler handler2 = this.handler;
            handler2.sendMessageDelayed(handler2.obtainMessage(11, this.inputCount, 0), 3000);
        }
    }

    private void updateHighCpuArea(State.PackageState state) {
        // The per-package bounds are applied only when state, record and both holders are
        // non-null; anything missing, including a null state, restores the defaults below.
        if (state != null) {
            ProcessRecordState record = state.record;
            if (record != null) {
                SceneConfig2 sc = record.sceneState;
                IntHolder start = sc.highCpuStart;
                if (start != null) {
                    IntHolder end = sc.highCpuEnd;
                    if (end != null) {
                        CpuAreaConfig cpuAreaConfig = config;
                        cpuAreaConfig.highCpuStart = start.value;
                        cpuAreaConfig.highCpuEnd = end.value;
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor", "Change Config highcpu area for " + state.packageName);
                        }
                        return;
                    }
                }
            }
        }
        CpuAreaConfig cpuAreaConfig2 = config;
        cpuAreaConfig2.highCpuStart = cpuAreaConfig2.defaultHighCpuStart;
        cpuAreaConfig2.highCpuEnd = cpuAreaConfig2.defaultHighCpuEnd;
    }
}

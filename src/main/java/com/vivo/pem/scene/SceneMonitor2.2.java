/*
 * Turns system callbacks into messages for a scene handler thread, where scene policies are chosen
 * and notified. Battery, screen, sleep-mode and config callbacks, a fixed list of broadcasts, and
 * coded doWhich calls each become a message or a Runnable posted to the shared handler, so the
 * policy work runs on the handler thread rather than the caller's. A few paths act at once on the
 * calling thread: user-present calls the download and alarm policies directly, and frame-time and
 * tfreq values are written into state records. Scene policies sit in static fields shared by every
 * instance, and most paths check a policy's enabled flag before forwarding to it. The released
 * flag stops only some entry points once it is set.
 */
package com.vivo.pem.scene;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.vivo.pem.core.ActivityListener;
import com.vivo.pem.core.AlarmListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.AppStateManager;
import com.vivo.pem.core.AudioListener;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BatteryListener;
import com.vivo.pem.core.BluetoothListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.CameraListener;
import com.vivo.pem.core.ChargeListener;
import com.vivo.pem.core.ConfigUpdateListener;
import com.vivo.pem.core.DisplayListener;
import com.vivo.pem.core.DownloadListener;
import com.vivo.pem.core.ForegroundListener;
import com.vivo.pem.core.FpsListener;
import com.vivo.pem.core.FrameListener;
import com.vivo.pem.core.GameListener;
import com.vivo.pem.core.Global;
import com.vivo.pem.core.HotspotListener;
import com.vivo.pem.core.InputListener;
import com.vivo.pem.core.KeyguardListener;
import com.vivo.pem.core.LocationListener;
import com.vivo.pem.core.NetworkListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PowerSaveListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RefreshRateListener;
import com.vivo.pem.core.ScreenListener;
import com.vivo.pem.core.SensorListener;
import com.vivo.pem.core.ServiceListener;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.ThermalListener;
import com.vivo.pem.core.TouchListener;
import com.vivo.pem.core.UserListener;
import com.vivo.pem.core.VibratorListener;
import com.vivo.pem.core.VideoListener;
import com.vivo.pem.core.WakelockListener;
import com.vivo.pem.core.WhichListener;
import com.vivo.pem.core.WifiListener;
import com.vivo.pem.core.WindowListener;
import com.vivo.pem.scene.compose.ComposeSceneManager;
import com.vivo.pem.scene.policy.Policy;
import com.vivo.pem.scene.policy.RefreshRateManager;
import com.vivo.vgc.VgcSdkManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import vivo.util.VLog;

/**
 * a scene monitor which detect the scene and notify the policy that scene changed.
 *
 */
public final class SceneMonitor2 extends BaseMonitor implements WhichListener, BroadcastListener,
        BatteryListener, ScreenListener, SleepModeListener, ConfigUpdateListener,
        AppStateListener, ProcessListener, ForegroundListener, AudioListener, VideoListener,
        CameraListener, NetworkListener, DisplayListener, ThermalListener, ChargeListener,
        TouchListener, InputListener, WindowListener, ActivityListener, ServiceListener,
        AlarmListener, WakelockListener, SensorListener, LocationListener, BluetoothListener,
        WifiListener, HotspotListener, DownloadListener, GameListener, FpsListener, FrameListener,
        RefreshRateListener, PowerSaveListener, UserListener, PackageListener, KeyguardListener,
        VibratorListener {

    /**
     * Holds one mutable int in a public field, so callers can change the value in place.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }
    public static SparseIntArray fpsMap = null;
    /**
     * Must be set before any callback arrives, because most paths below call it without a null
     * check.
     */
    public SceneHandler handler;
    public static int fpsLimit = 3;

    private String actKey;
    private String cfgKey;
    private String audioKey;
    private String videoKey;
    private String gameKey;
    private String displayKey;
    private String netKey;
    private String powerKey;
    private String thermalKey;
    private String modeKey;

    public static int currentMode2 = defaultMode;
    private static Policy currentPolicy = null;
    /**
     * Fetched once, when the class is loaded, and shared by all instances.
     */
    private static ComposeSceneManager sceneConfig = ComposeSceneManager.getInstance();

    /**
     * Shown code reads .enabled on these fields without a null test, so each must hold the Policy
     * that getEmptyPolicy returns before any callback uses it.
     */
    private static Policy videoPolicy = getEmptyPolicy();
    private static Policy fingerPrintPolicy = getEmptyPolicy();
    private static Policy batteryPolicy = getEmptyPolicy();
    private static Policy gamePolicy2 = getEmptyPolicy();
    private static Policy browsePolicy = getEmptyPolicy();
    private static Policy liveLinkPolicy = getEmptyPolicy();
    private static Policy audioPolicy2 = getEmptyPolicy();
    private static Policy audioPolicy = getEmptyPolicy();
    private static Policy downloadPolicy = getEmptyPolicy();
    private static Policy alarmPolicy = getEmptyPolicy();
    private static Policy cameraLikePolicy = getEmptyPolicy();
    public static boolean forceFlag = false;
    private static Policy idlePolicy = getEmptyPolicy();
    private static Policy idlePolicy2 = getEmptyPolicy();
    private static Policy appPolicy = getEmptyPolicy();
    private static Policy extraPolicy = getEmptyPolicy();

    /**
     * Once true, noteBatteryState, noteScreenState and doWhich return at once; noteSleepModeState,
     * noteUpdateConfig and noteBroadcast do not read it.
     */
    private boolean released = false;

    public static class IntArgs {
        public int value = -1;
    }

    /**
     * Starts with reqFps and considerConfig at -1, reqSize at 0 and dfps false until a caller
     * fills them in; toString prints all four.
     */
    public static class VideoFpsArgs {
        public int reqFps = -1;
        public boolean dfps = false;
        public int considerConfig = -1;
        public int reqSize = 0;

        @Override
        public String toString() {
            return "VideoFpsArgs{reqFps=" + reqFps + ", dfps=" + dfps + ", considerConfig=" + considerConfig
                    + ", reqSize=" + reqSize + "}";
        }
    }

    /**
     * Tree and list node for panel refresh-rate settings, with parent, sibling and low/high links
     * and a per-instance map of children keyed by Integer; the numeric fields start at -1.
     */
    public static class PanelFpsArgs {
        public PanelFpsArgs parent;
        public PanelFpsArgs next;
        public PanelFpsArgs prev;
        public PanelFpsArgs low;
        public PanelFpsArgs high;
        public int fps = -1;
        public int minFps = -1;
        public int maxFps = -1;
        public int mode = -1;
        public int level = -1;
        public Map<Integer, PanelFpsArgs> children = new HashMap<>();

        // copies the four values printed by toString, not the links or the level
        public void copyFrom(PanelFpsArgs other) {
            fps = other.fps;
            minFps = other.minFps;
            maxFps = other.maxFps;
            mode = other.mode;
        }

        @Override
        public String toString() {
            // The separator after minFps has no space, so fps 60, minFps 30, maxFps 120 and mode 1
            // print as "PanelFpsArgs(60, 30,120, 1)".
            return new StringBuilder(32).append("PanelFpsArgs(").append(fps).append(", ").append(minFps)
                    .append(",").append(maxFps).append(", ").append(mode).append(")").toString();
        }
    }

    /**
     * Carries the super-power-save intent to the handler thread. Being an inner class, it reads
     * the outer handler field when it runs, not when it is created.
     */
    private final class IntentTask implements Runnable {
        private Intent intent = null;
        public IntentTask(Intent intent) {
            this.intent = intent;
        }
        public void run() {
            SceneMonitor.onSuperPowerSaveReceived(handler, intent);
        }
    }

    /**
     * Carries the positive refresh-rate extra from the game-mode broadcast. The enabled flag of
     * backgroundPolicy is checked when the task runs, not when it is posted, so a policy disabled
     * in between gets no event 18.
     */
    private final class FpsRequestTask implements Runnable {
        private int code = 0;
        public FpsRequestTask(int code) {
            this.code = code;
        }

        public void run() {
            if (backgroundPolicy.enabled) {
                backgroundPolicy.handleEvent(18, code, null);
            }
        }
    }

    /**
     * Does nothing unless FINGER_PRINT is positive and the deadline has passed, so a run scheduled
     * before the deadline was pushed later has no effect. With a deadline of 5000 ms, a run at
     * 4990 does nothing and a run at 5000 clears the flag and sends event 20 with value 0.
     */
    private final class FingerPrintTimeout implements Runnable {
        public void run() {
            if (PemConfig.FINGER_PRINT > 0) {
                // elapsedRealtime keeps counting through deep sleep, so the deadline holds even if
                // the device slept in between.
                if (SystemClock.elapsedRealtime() >= fingerPrintDeadline) {
                    PemConfig.FINGER_PRINT = 0;
                    if (fingerPrintPolicy.enabled) {
                        fingerPrintPolicy.handleEvent(20, 0, null);
                    }
                    // Skips fingerPrintPolicy, which was already told just above, so it never gets
                    // event 20 twice, and skips idlePolicy.
                    if (currentPolicy2 != idlePolicy && currentPolicy2 != fingerPrintPolicy
                            && currentPolicy2.enabled) {
                        if (Global.isAndroid9) {
                            VLog.v("SceneMonitor", "policy = " + currentPolicy2.name);
                        }
                        currentPolicy2.handleEvent(20, 0, null);
                    }
                    if (Global.isAndroid9) {
                        VLog.v("SceneMonitor", "finger print time pass, FINGER_PRINT = "
                                + PemConfig.FINGER_PRINT);
                    }
                }
            }
        }
    }

    /**
     * Message 5 carries the inverse of PemConfig.BATTERY: true gives arg1 0, false gives arg1 1,
     * with arg2 0 and an Integer 0 as obj.
     */
    public void noteBatteryState() {
        if (released) return;
        handler.sendMessage(handler.obtainMessage(5,
                PemConfig.BATTERY ? 0 : 1, 0, Integer.valueOf(0)));
    }

    /**
     * Message 4 carries arg1 1 when PemConfig.SCREEN is true and 0 when it is false.
     */
    public void noteScreenState() {
        if (released) return;
        handler.sendMessage(handler.obtainMessage(4,
                PemConfig.SCREEN ? 1 : 0, 0));
    }

    /**
     * Message 44 with arg1 1 for sleep and 0 otherwise; sent even after release.
     */
    public void noteSleepModeState(boolean isSleep) {
        handler.sendMessage(handler.obtainMessage(44,
                isSleep ? 1 : 0, 0));
    }

    /**
     * Only bit 0 of result matters: 3 reschedules and 2 does nothing. Removing the pending message
     * 16 first means repeated updates push back a single message by 180000 ms instead of queuing
     * several.
     */
    public void noteUpdateConfig(boolean get, int result) {
        if ((result & 1) > 0) {
            handler.removeMessages(16);
            handler.sendEmptyMessageDelayed(16, 180000);
        }
    }

    /**
     * Returns a new array of the same 11 actions whatever the reason; each one matches a branch in
     * noteBroadcast.
     */
    public String[] getBroadcastActions(int reason) {
        return new String[] {
                SceneMonitor.SUPER_POWER_SAVE_ACTION,
                Intent.ACTION_USER_PRESENT,
                "com.vivo.abe.gamemode.refreshrate",
                ConnectivityManager.CONNECTIVITY_ACTION,
                "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED",
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED,
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                "android.net.wifi.WIFI_AP_STATE_CHANGED",
                "android.engineMode.closehighprotect.action",
                Intent.ACTION_AIRPLANE_MODE_CHANGED,
                "vivo.intent.action.CBS_UPDATE_RES"
        };
    }

    /**
     * Dispatches on the action string passed as reason. The connectivity and default-data branches
     * also need the download, idle2 or alarm policy to be enabled; when none is, those actions
     * fall through every later test and do nothing.
     */
    public void noteBroadcast(String reason, Intent intent) {
        if (Global.isAndroid9) VLog.v("SceneMonitor", "noteBroadcast action = " + reason);
        // Runs on the calling thread, not the handler: cancels through SceneMonitor, then passes 5
        // to each enabled one of the download and alarm policies.
        if (Intent.ACTION_USER_PRESENT.equals(reason)) {
            SceneMonitor.scheduleCancel(0, false);
            if (downloadPolicy.enabled) {
                downloadPolicy.handle(5, null);
            }
            if (alarmPolicy.enabled) {
                alarmPolicy.handle(5, null);
            }
        } else if (SceneMonitor.SUPER_POWER_SAVE_ACTION.equals(reason)) {
            handler.post(new IntentTask(intent));
        } else if ("com.vivo.abe.gamemode.refreshrate".equals(reason)) {
            // A missing extra gives -1, so only a positive rate such as 90 posts a task; 0 or a
            // missing extra posts nothing.
            int fpsKey = intent.getIntExtra("refreshrate", -1);
            if (Global.isAndroid9) VLog.v("SceneMonitor", "noteBroadcast BROAD_GAME_MODE = " + fpsKey);
            if (fpsKey > 0) {
                handler.post(new FpsRequestTask(fpsKey));
            }
        } else if ((downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)
                && (ConnectivityManager.CONNECTIVITY_ACTION.equals(reason))) {
            NetworkInfo ni = (NetworkInfo) intent.getExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    null);
            // Ignores a null NetworkInfo and any network that is not mobile.
            if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE) {
                return;
            }
            int mobileOn = 1;
            // Mobile counts as off if it is unavailable, not connected, or mobile data is
            // disabled.
            if (!ni.isAvailable() || !ni.isConnected() || AppStateManager.isMobileDataDisabled()) {
                mobileOn = 0;
            }
            // Any pending message 25 is dropped before a new one is considered, which debounces
            // flapping. If MOBILE_ON is false and a connect is followed by a disconnect within
            // 2000 ms, the second call removes the queued value 1 and, since 0 matches the current
            // state, sends nothing.
            if (handler != null) {
                handler.removeMessages(25);
            }
            if (mobileOn != (PemConfig.MOBILE_ON ? 1 : 0)) {
                if (handler != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(25, mobileOn, 0), 2000L);
                }
            }
            if (Global.isAndroid9) {
                VLog.v("SceneMonitor", " noteBroadcast  mobileOn = " + (mobileOn != 0)
                        + ",MOBILE_ON: " + PemConfig.MOBILE_ON);
            }
        } else if ((downloadPolicy.enabled || idlePolicy2.enabled || alarmPolicy.enabled)
                && ("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED".equals(reason))) {
            if (Global.isAndroid9) VLog.v("SceneMonitor", " noteBroadcast  the default card is changed ");
            // Sends message 26 after 1000 ms with no removal first, so two changes within a second
            // queue two messages.
            handler.sendMessageDelayed(handler.obtainMessage(26, null), (long) 1000);
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(reason)) {
            // Message 42 is sent only when idlePolicy2 is enabled.
            if (idlePolicy2.enabled) {
                handler.sendEmptyMessage(42);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(reason)) {
            if (appPolicy.enabled) {
                // A missing wifi-state extra gives 0, which is still sent as arg1 of message 43.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                handler.sendMessage(handler.obtainMessage(43, state, 0));
            }
        } else if ("android.engineMode.closehighprotect.action".equals(reason)) {
            // The extra is inverted: true sends arg1 0, while false or a missing extra sends arg1
            // 1.
            boolean prmode = intent.getBooleanExtra("highprotect", false);
            prmode = !prmode;
            handler.sendMessage(handler.obtainMessage(46, prmode ? 1 : 0, 0));
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(reason)) {
            if (idlePolicy2.enabled) {
                int state = intent.getIntExtra("wifi_state", 0);
                // Only the values 13 and 11 are forwarded as message 49; all others, including a
                // missing extra read as 0, are dropped.
                if (state == 13 || state == 11) {
                    handler.sendMessage(handler.obtainMessage(49, state, 0));
                }
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(reason)){
            boolean airPlaneModeOn = intent.getBooleanExtra("state", false);
            if (Global.isAndroid9)
                VLog.v("SceneMonitor", "airplane mode change, state: " + airPlaneModeOn);
            // Only the switch to off sends message 50; turning airplane mode on sends nothing.
            if (!airPlaneModeOn) {
                handler.sendMessage(handler.obtainMessage(50, 0, 0));
            }
        } else if ("vivo.intent.action.CBS_UPDATE_RES".equals(reason)) {
            // The static flagD is updated on the calling thread before message 63 is queued, so
            // the handler sees the new value when it processes the message.
            VgcSdkManager vgcManager = VgcSdkManager.getInstance();
            if (null != vgcManager) {
                AppStateManager.flagD = vgcManager.getBool("pem_networkeu_disable", false);
                VLog.d("SceneMonitor", "isVGC sCustomizedNetworkEuDisable: "
                        + AppStateManager.flagD);
                handler.sendMessage(handler.obtainMessage(63, State.CPKG));
            } else {
                VLog.d("SceneMonitor", "Global.mVgcManager is null ");
            }
        }
    }

	/**
	 * Dispatches coded requests and returns false on every path. Most cases queue work on the
	 * handler, while 105 and 107 write record fields on the calling thread.
	 */
	@Override
    public boolean doWhich(int what, Object o1, Object o2) {
        if (released) return false;
        switch (what) {
            case 113: {
                // o1 must be an Integer: a positive value posts a FingerPrintTask with true, and
                // zero or a negative value posts it with false.
                handler.post(new FingerPrintTask(((Integer)o1) > 0));
                break;
            }
            case 105: {
                // Applies only when the uid in o1 equals State.CSTATE's uid; the new frame time is
                // stored in place and then sent with that uid as message 21. Other uids are
                // ignored.
                if ((int) o1 == State.CSTATE.uid) {
                    State.CSTATE.appInfo.frame.frameTime = (int) o2;
                    VLog.v("SceneMonitor", "WHICH_FRAME_TIME new time = " + State.CSTATE.appInfo.frame.frameTime
                            + ", uid = " + State.CSTATE.uid);
                    handler.sendMessage(handler.obtainMessage(21, State.CSTATE.uid,
                            State.CSTATE.appInfo.frame.frameTime));

                }
                break;
            }
            case 107: {
                // Writes the new tfreq straight into the record given in o1; no message is sent.
                State.StateRecord sr = (State.StateRecord) o1;
                sr.appInfo.frame.tfreq = (int) o2;
                VLog.v("SceneMonitor", "WHICH_NEW_TFREQ new tfreq = " + sr.appInfo.frame.tfreq
                        + ", uid = " + sr.uid);
                break;
            }
            case 124: {
                // The reads must follow the writer's order: an int start, then the package name.
                Parcel in = (Parcel) o2;
                int start = in.readInt();
                String pkgName = in.readString();
                if (pkgName == null) {
                    if (Global.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich get game state fail, because pkgName is null"
                                + ",  start = " + start);
                    }
                    break;
                }
                State.PkgState pkgState = AppStateManager.findAppState(pkgName);
                // && binds before ||, so the uid check applies only when cachedUid is above 9999.
                // With cachedUid 10050 and a package uid of 10060 the request is rejected; with
                // cachedUid 1000 any known package is accepted.
                if (pkgState == null || Global.cachedUid > 9999 && pkgState.app.uid != Global.cachedUid) {
                    if (Global.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich get game state fail, because cannot find PkgState "
                                + "or uid is not the callUid, callUid = " + Global.cachedUid
                                + ", start = " + start + ", pkgName = " + pkgName + ", uid = "
                                + (pkgState == null ? -1 : pkgState.app.uid));
                    }
                    break;
                }
                if (Global.isAndroid9) {
                    VLog.v("SceneMonitor", "uid = " + pkgState.app.uid + " app name: "
                            + pkgState.app.appName + " game team fight " + (start > 0 ? "start" : "stop"));
                }
                // A team-fight start or stop is forwarded as message 22 only for packages whose
                // teamCount is positive.
                if (pkgState.proc.stats.teamCount > 0) {
                    handler.sendMessage(handler.obtainMessage(22, start, 0, pkgState));
                }
                break;
            }
            case 132: {
                if (o2 != null) {
                    // Reads an int frame, the package name, then an int needDfps, in that order;
                    // failures return false, which every other path also returns.
                    Parcel in = (Parcel) o2;
                    int frame = in.readInt();
                    String pkgName = in.readString();
                    int needDfps = in.readInt();
                    if (pkgName == null) {
                        if (Global.isAndroid9) {
                            VLog.v("SceneMonitor", "doWhich WHICH_GAMEMODE_FRAME fail, because pkgName is null");
                        }
                        return false;
                    }
                    State.PkgState pkgState = AppStateManager.findAppState(pkgName);
                    if (pkgState == null || Global.cachedUid > 9999
                            && pkgState.app.uid != Global.cachedUid) {
                        if (Global.isAndroid9) {
                            VLog.v("SceneMonitor", "doWhich WHICH_GAMEMODE_FRAME, because cannot find " +
                                    "PkgState " + "or uid is not the callUid, callUid = " + Global.cachedUid);
                        }
                        return false;
                    }

                    if (Global.isAndroid9) {
                        VLog.d("SceneMonitor", "Global.WHICH_GAMEMODE_FRAME frame:" + frame + ", needDfps:" + needDfps
                                + ", pkgName:" + pkgName);
                    }
                    if (handler != null) {
                        // frame goes in arg1, needDfps in arg2 and the package state in obj.
                        handler.sendMessage(handler.obtainMessage(27, frame, needDfps, pkgState));
                    }
                }
                break;
            }
            case 133: {
                if (o2 != null) {
                    Parcel in = (Parcel) o2;
                    int start = in.readInt();
                    String pkgName = in.readString();
                    String policyName = in.readString();
                    // Unlike the cases above, a null package name is rejected only when cachedUid
                    // is above 9999; at 9999 or below, any name, null included, passes.
                    if (Global.cachedUid > 9999) {
                        State.PkgState pkgState = pkgName == null ? null : AppStateManager.findAppState(pkgName);
                        if (pkgState == null || pkgState.app.uid != Global.cachedUid) {
                            if (Global.isAndroid9) {
                                VLog.v("SceneMonitor", "doWhich WHICH_PAUSE_POLICY fail, because cannot find "
                                        + "PkgState or uid is not the callUid, callUid = " + Global.cachedUid
                                        + ", pkgName = " + pkgName);
                            }
                            break;
                        }
                    }
                    // start 1 drops a pending message 34 and sends it now; start 0 sends 33 now
                    // and 34 after 15000 ms, unless a start 1 arrives first, which removes the
                    // delayed one and sends 34 at once. Any other start value queues nothing.
                    if (start == 1) {
                        handler.removeMessages(34);
                        handler.sendMessage(handler.obtainMessage(
                                34, 0, 0, policyName));
                    } else if (start == 0) {
                        handler.removeMessages(33);
                        handler.removeMessages(34);
                        handler.sendMessage(handler.obtainMessage(
                                33, 0, 0, policyName));
                        handler.sendMessageDelayed(handler.obtainMessage(
                                34, 0, 0, policyName), 15000);
                    }
                    // For panel_fps from that package on supported hardware, start 1 enables the
                    // feature and every other start value, 2 included, disables it.
                    if (Objects.equals(policyName, "panel_fps")) {
                        if (Objects.equals(pkgName, "com.iqoo.engineermode") && RefreshRateManager.isSupported()) {
                            if (start == 1) {
                                RefreshRateManager.setFeatureEnabled(true);
                            } else {
                                RefreshRateManager.setFeatureEnabled(false);
                            }
                            if (Global.isAndroid9) {
                                VLog.v("SceneMonitor", String.format("start=%d policyName=%s pkgName=%s",
                                        start, policyName, pkgName));
                            }
                        }
                    }
                    if (Global.isAndroid9) {
                        VLog.v("SceneMonitor", "doWhich WHICH_PAUSE_POLICY " + pkgName + "requst start"
                                + " or stop policy: " + policyName);
                    }
                }
                break;
            }
            case 137: {
                // Only queues message 53; no argument is read.
                handler.sendEmptyMessage(53);
                if (Global.isAndroid9) {
                    VLog.v("SceneMonitor", "doWhich WHICH_CDRX_CHANGE");
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

}

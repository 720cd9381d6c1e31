/*
 * Tracks device, radio, sensor, audio and per-app network state and passes changes on to the
 * listener arrays in IoRegistry. start() builds one instance, whose initialize() registers
 * settings observers, a telephony listener, sensors and a cellular network callback, reads the
 * starting settings values, and begins a stats poll; start() also registers the static broadcast
 * receivers once. Broadcasts, observer callbacks and sensor requests mostly write static fields of
 * State, StateBase, PemCore and PemUtils2 and then notify the matching IoRegistry array. A private
 * Handler on the net-control looper runs sensor registration, step timeouts and Wi-Fi or SIM
 * checks for NetworkManager one at a time, and the stats poll that marks apps as downloading runs
 * on that same thread.
 */
package com.vivo.pem.core.hide.io;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.NetworkManager;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.category.ConfigManager;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.core.netpolicy.NotificationUtils;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.policy.PolicyUtils;

import java.lang.reflect.Field;

import vivo.util.VLog;

/**
 * Singleton reached through the static instance field; most static entry points check that field
 * and do nothing until start() has created it.
 */
public final class PemStateObserver {

    /**
     * Set by start() before initialize() runs; the static wrappers use it to reach the handler and
     * the sensor methods.
     */
    static PemStateObserver instance;

    /**
     * Settings.System key watched by MultiScreenObserver; only the value modeTwo (2) counts as
     * multi-screen, and any other value counts as not.
     */
    private final String floatModeKey = "floatmode";
    /**
     * Settings.System key read after a multi-screen change to find the focused package; a null
     * value is passed on as no package.
     */
    private final String focusedStackKey = "focusedStackTopPackage";
    private final String anotherStackKey = "anotherStackTopPackage";

    /**
     * Global refresh-rate key, read by initialize() and FpsModeObserver with a default of 1 and
     * normalised through PolicyUtils.toStandardFps before it is stored in PemCore.mode.
     */
    private final String refreshRateModeKey = "vivo_screen_refresh_rate_mode";
    private final int modeOff = 0;
    private final int modeOn = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;

    private final int handlerCodeBase = 103;

    private final String carLifeSwitchKey = "vivo_carlife_switch_setting";

    /**
     * Colon-separated channel tokens used by findChannelSuffixIndex; initialize() replaces this
     * with the Global game-channel setting and restores the built-in list if that setting returns
     * null.
     */
    static String gameChannelStr = new StringBuilder().append("vivo:gamecenter")
            .append(":huawei:uc").append(":qihoo:mi").append(":mz:wdj").append(":lenovo")
            .append(":coolpad").append(":bilibili").toString();



    /**
     * Created in initialize() on the net-control looper; the message codes and the stats poll
     * share it, so their work runs one step at a time on that thread.
     */
    Handler handler;


    private MultiScreenObserver multiScreenObserver = null;

    private FpsModeObserver fpsObserver = null;

    private BrightnessModeObserver brightnessObserver = null;

    private CarModeObserver carModeObserver = null;
    private SensorManager sensorManager = null;
    private Sensor lightSensor = null;
    private Sensor stepCounter = null;
    /**
     * Mirror whether lightListener and stepEventListener are registered now, so each register call
     * is paired with one unregister call.
     */
    private boolean lightRegistered = false;
    private boolean stepRegistered = false;
    /**
     * Raised on every register request and lowered on every unregister request in
     * updateStepRegistration, even when the registration itself does not change.
     */
    private int stepRequestCount = 0;
    /**
     * elapsedRealtime of the last stats pass; because it starts at 0, the first pass measures the
     * whole time since boot, so its threshold is far larger than on later passes.
     */
    private long lastStatsTime = 0;
    /**
     * Cleared by message 3 and whenever the step sensor is unregistered.
     */
    public static boolean stepRunning;

    /**
     * Starts at -1, so the first pass, which yields 0 or 1, always differs and reports the
     * starting background-download state; it moves only after PemCore.notePem returns 0.
     */
    int lastDownloadState = -1;
    /**
     * The receivers are static: start() creates each one only while it is null, and
     * unregisterDynamicReceivers nulls them so a later start() registers new ones.
     */
    private static DynamicBroadcastReceiver dynamicReceiver;
    private static PackageReceiver packageReceiver;
    private static PemAutoStartReceiver autoStartReceiver;
    private static UsbConnectReceiver usbConnectReceiver;

    /** 手机 wifi等状态监听*/
    ConnectivityManager connectivityManager;
    /**
     * Registered in initialize() for service-state, call-state and signal-strength events.
     */
    PhoneStateListener phoneStateListener = new PhoneCallStateListener(this);

    /**
     * Refreshed from settings by updateFingerUnlockState and updateFaceUnlockState;
     * fingerUnlockOpen also gates isUdfpMoveWakeEnabled.
     */
    public static boolean fingerUnlockOpen;
    public static boolean faceUnlockEnabled;
    /**
     * Bluetooth address stored together with State.mBleProcessState by the registration broadcast
     * and compared with the address in later connection broadcasts; clearBleRecord empties it.
     */
    private static String bleMac = "";

    /**
     * Set back to this same value of -1000 each time the step sensor is unregistered in
     * updateStepRegistration.
     */
    int stepCountBase = -1000;
    /**
     * Handles the message codes used in this file: 0 matches the light sensor to the screen state,
     * 1 to 3 drive the step sensor and its timeout, and 100 to 103 pass an Integer in msg.obj to
     * NetworkManager.
     */
    private final class PemHandler extends Handler {

        public PemHandler(Looper loop) {
            // The third argument marks this handler's messages as asynchronous, so synchronisation
            // barriers on the looper do not hold them back.
            super(loop, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Passes the current screen flag, so the light sensor is registered while the
                    // screen is on and released while it is off.
                    updateLightSensorRegistration(StateBase.SCREEN);
                    break;
                case 1:
                    // A screen-on request is dropped if the screen has already gone off by the
                    // time this message runs.
                    if (StateBase.SCREEN == true) {
                        updateStepRegistration(true);
                        // Any pending code 2 is removed before a new one is posted, so only one
                        // timeout exists; each screen-on restarts the 540000 ms window, and the
                        // step sensor is released 9 minutes after the latest screen-on, not the
                        // first.
                        PemStateObserver.instance
                                .handler.removeMessages(2);
                        PemStateObserver.instance.handler
                                .sendMessageDelayed(handler.obtainMessage(2, 0, 0, null),
                                540000); //9min
                    }
                    break;
                case 2: //unregister step timeout broadcast
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", " onRgstStepSensor: unregister step sensor reason timeout");
                    }
                    // The timeout unregisters the step sensor even if other register requests are
                    // still counted, because updateStepRegistration only lowers the count.
                    updateStepRegistration(false);
                    break;
                case 3:
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", " running has stopped");
                    }
                    // Only the running flag is cleared here; the sensor registration is left as it
                    // is.
                    stepRunning = false;
                    break;
                case 100:
                    // check wifi auth state
                    NetworkManager.getInstance(PemCore.appContext)
                                  .updateWifiAuthState((Integer) msg.obj);
                    break;
                case 101:
                    // check wifi signal change
                    NetworkManager.getInstance(PemCore.appContext)
                                  .checkWifiSignal();
                    break;
                case 102:
                    // check wifi internet access state
                    NetworkManager.getInstance(PemCore.appContext)
                                  .updateWifiInternetAccess((Integer) msg.obj);
                    break;
                case 103:
                    // Like codes 100 and 102, this cast needs msg.obj to be an Integer, which
                    // postStateMessage supplies by boxing arg1.
                    NetworkManager.getInstance(PemCore.appContext)
                            .updateSimSignal((Integer) msg.obj);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Undoes startStepCountSensorInner; it acts only while the shared registration flag is set, so
     * a second call, or a call with no earlier start, does nothing.
     */
    private void stopStepCountSensorInner() {
        if (PemCore.isAndroid9) {
            VLog.e("pem", "stopStepCountSensorInner");
        }
        if (StateBase.mStepCounterSensorRegisted == true && sensorManager != null) {
            sensorManager.unregisterListener(stepCountListener);
            StateBase.mStepCounterSensorRegisted = false;
        }
    }


    /**
     * Runs on each poll. It first adds up every uid's bytes from the detailed NetworkStats, then
     * compares each known app's sum with its previous pass against a threshold scaled to the
     * elapsed time and marks the app as downloading or not. Last, it reports through
     * PemCore.notePem whether the total across all apps passed the large threshold.
     */
    private void updateDownloadStats() {
        // If the stats are null, no bytes are added, and the second loop sees a sum of zero for
        // every app.
        NetworkStats stats = PemUtils2.getNetworkStatsDetail();

        if (stats != null) {
            final int size = stats.size();
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getNetworkStatsDetail, size = " + size);
            }
            // Passing the previous Entry back to getValues lets NetworkStats reuse a single Entry
            // object for the whole loop.
            NetworkStats.Entry entry = null;
            for (int i = 0; i < size; i++) {
                entry = stats.getValues(i, entry);
                int uid = entry.uid;
                // A uid that is not tracked yet falls back to State.obtainAppState; entries that
                // still have no state are skipped.
                State.AppState state = (State.AppState) StateBase.AS.get(uid);
                if (state == null) {
                    state = State.obtainAppState(uid, null, true);
                }

                if (state == null) {
                    continue;
                }
                // Updating App Traffic Total
                state.netBytes += (entry.rxBytes + entry.txBytes);

                // Entries with no interface name still count toward netBytes but not toward the
                // per-interface split below.
                if (entry.iface == null) {
                    continue;
                }
                // Interfaces are split by name prefix: wlan and wifi bytes go to the Wi-Fi
                // accumulators (received bytes into cpuTimeLast, sent bytes into wifiTxBytes), and
                // rmnet, ccmni and r_rmnet bytes go to the mobile ones (received into mediaTime,
                // sent into cameraTime). Any other interface counts only in netBytes.
                if (entry.iface.startsWith("wlan") || entry.iface.startsWith("wifi")) {
                    state.cpuTimeLast += entry.rxBytes;
                    state.wifiTxBytes += entry.txBytes;
                } else if (entry.iface.startsWith("rmnet") || entry.iface.startsWith("ccmni") ||
                        entry.iface.startsWith("r_rmnet")) {
                    state.mediaTime += entry.rxBytes;
                    state.cameraTime += entry.txBytes;
                }
            }
        }

        final long now = SystemClock.elapsedRealtime();
        final long timew = (now - lastStatsTime);
        lastStatsTime = now;
        // Example: with passTime 10000 ms and smallThresholdBytes 3600, threshold = 10000 * 3600 /
        // 3600 = 10000 bytes. A longer gap between passes raises the threshold in proportion.
        long threshold = (timew * PemStateManager.smallThresholdBytes) / (3600);
        if (PemCore.isAndroid9) {
            VLog.v("pem", "updateDownload passTime = " + timew + ", threshold = " + threshold);
        }

        long cur;
        long sum = 0;
        long speed;

        // This loop covers every tracked app, including apps with no stats entry this pass, whose
        // sum is then 0.
        for (StateBase.AppState value : StateBase.AS.values()) {
            if (value == null) {
                continue;
            }
            State.AppState state = (State.AppState) value;
            // Copies this pass's per-interface counts into the fields other code reads and zeroes
            // the accumulators, so the next pass starts from nothing.
            state.cpuTime = state.cpuTimeLast;
            state.wifiTime = state.wifiTxBytes;
            state.mobileRxBytes = state.mediaTime;
            state.mobileTxBytes = state.cameraTime;

            state.wifiTxBytes = 0;
            state.cpuTimeLast = 0;
            state.cameraTime = 0;
            state.mediaTime = 0;

            // cur is how much the summed byte count changed since the last pass; netBytes is
            // zeroed so the next pass rebuilds it from new stats.
            cur = (state.netBytes - state.lastNetBytes);
            state.lastNetBytes = state.netBytes;
            state.netBytes = 0;

            if (cur >= threshold) {
                // speed is cur measured in units of the threshold: cur 25000 with threshold 10000
                // gives 2. When a very short gap makes the threshold 0 or 1, the raw byte count is
                // used instead, which also avoids dividing by zero.
                speed = (threshold > 1) ? cur / threshold : cur;
                if (!state.downloading) {
                    state.downloading = true;
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "updateDownload mDownload to true, uid:" +
                                state.uid + ", thisTimeBytes: " + cur);
                    }
                }

                // Listeners get onRecordUpdated on every pass while the app stays at or above the
                // threshold, not only when it first crosses it.
                for (int j = 0; j < IoRegistry.iImplItems.length; j++) {
                    IoRegistry.iImplItems[j].onRecordUpdated(state, speed);
                }
            } else {
                // Falling below the threshold sends onAppRemoved once, on the pass where
                // downloading turns false; apps that were not downloading send nothing and get
                // speed 0.
                if (state.downloading) {
                    state.downloading = false;
                    for (int k = 0; k < IoRegistry.iImplItems.length; k++) {
                        IoRegistry.iImplItems[k].onAppRemoved(state);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "updateDownload mDownload to false, uid:" +
                                state.uid + ", thisTimeBytes: " + cur);
                    }
                }
                speed = 0;
            }

            // sum adds cur for every app, including apps below the per-app threshold, and is
            // compared with the large threshold after the loop.
            sum += cur;
            state.downloadBytes = speed;

            if (PemCore.isAndroid9) {
                if (state.lastNetBytes > 0) {
                    VLog.v("pemm", "updateDownload uid:" + state.uid +
                            ", thisTimeBytes: " + cur + ", curBytes = " + state.lastNetBytes);
                }
            }
        }

        // 1 when the total change across all apps in this pass is above largeThresholdBytes,
        // otherwise 0.
        int bgDownloadState = sum > PemStateManager.largeThresholdBytes ? 1 : 0;
        if (PemCore.isAndroid9) {
            VLog.v("pem", "cur All App TotalNetBytes:" + sum + ", BgDownloadFgFreeze Threshold: " +
                    PemStateManager.largeThresholdBytes + ", cur bg Is DownlodingApp:" + bgDownloadState +
                    ", last bg Is DownlodingApp:" + lastDownloadState);
        }

        if (lastDownloadState != bgDownloadState) {

            // Only changes are reported. If notePem returns non-zero, lastDownloadState keeps its
            // old value, so the same change is sent again on the next pass.
            final int result = PemCore.notePem(30002, 1, bgDownloadState);

            if (result != 0) {
                //给Framework通知失败
                VLog.e("pem", "update backgroud download app state to framework error:"
                        + result);
            } else {
                VLog.v("pem", "download Bg, freeze Fg, last state is download:"
                        + (lastDownloadState == 0 ? "false" : "true")
                        + ", cur state:"
                        + (bgDownloadState != 0 ? "true" : "false"));

                lastDownloadState = bgDownloadState;

            }
        }
    }

    /**
     * Posts code 1, so step-sensor registration happens on the handler thread; does nothing before
     * start().
     */
    public static void notifyScreenOn() {
        if (instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessage(1);
        }
    }
    /**
     * Posts code 0 only while PemUtils2.needUpdateTime is false; updateLightSensorRegistration
     * checks that flag again when the message runs.
     */
    public static void notifyLightSensorState() {
        if (PemUtils2.needUpdateTime == false && instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Can be called more than once: the instance and each receiver are created only when missing,
     * and initialize() runs once, with the instance. NotificationUtils.init runs on every call.
     * The package and autostart receivers are registered only on SDK 26 or later, while the USB
     * and dynamic receivers are registered on every version.
     */
    public static void start() {

        PemStateObserver instance = PemStateObserver.instance;
        if (instance == null) {
            instance = new PemStateObserver();
            // The static field is set before initialize() so that code reached from initialize(),
            // such as updateInputMethod's retry, already finds the instance and its handler.
            PemStateObserver.instance = instance;
            instance.initialize();
        }
        if (dynamicReceiver == null) {
            dynamicReceiver = new DynamicBroadcastReceiver();
            dynamicReceiver.registerActions();
        }

        NotificationUtils.getInstance(PemCore.appContext).init();

        if (PemCore.sdkVersion >= 26 && packageReceiver == null) {
            packageReceiver = new PackageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // The package data scheme is needed because package broadcasts carry a package: URI,
            // and without it they would not match this filter.
            filter.addDataScheme("package");
            if (PemCore.appContext != null) {
                // Registered for all users, so package changes in any user profile arrive here.
                PemCore.appContext.registerReceiverAsUser(packageReceiver, UserHandle.ALL, filter,
                        null, null);
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "register dynamic PackageBroadcastReceiver for package change");
            }
        }


        if (PemCore.sdkVersion >= 26 && autoStartReceiver == null) {
            autoStartReceiver = new PemAutoStartReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.vivo.appfilter.autostart.over_limit");
            if (PemCore.appContext != null) {
                PemCore.appContext.registerReceiver(autoStartReceiver, filter);
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "register dynamic PemAutoStartReceiver");
            }
        }

        if (usbConnectReceiver == null) {
            usbConnectReceiver = new UsbConnectReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_STATE");
            if (PemCore.appContext != null) {
                PemCore.appContext.registerReceiver(usbConnectReceiver, filter);
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "register dynamic mUsbConnectReceiver");
            }
        }
    }

    /**
     * Keeps State.FOCUSED and State.ANOTHER as the two panes of a split screen as State.CSTATE
     * changes, and marks a pane by setting stateFlags[4] to 2. Three rule sets apply:
     * picture-in-picture, SDK above 23, and older SDKs.
     */
    public static void updateMultiScreenState() {

        if (State.PIP) { // pip not as multi-windows.
            // In picture-in-picture, the old focused pane becomes ANOTHER and the current state
            // becomes FOCUSED when there is no other pane yet or when the current state is the
            // other pane; in every other case nothing changes.
            if (State.ANOTHER == null) {
                State.ANOTHER = State.FOCUSED;
                State.FOCUSED = State.CSTATE;
                State.ANOTHER.stateFlags[4] = 2;
            } else if (State.CSTATE == State.ANOTHER) {
                State.ANOTHER = State.FOCUSED;
                State.FOCUSED = State.CSTATE;
                State.ANOTHER.stateFlags[4] = 2;
            }
        } else if (PemCore.sdkVersion > 23) {
            // Switching to the other pane swaps the two roles, and the pane just left is marked
            // with 2.
            if (State.CSTATE == State.ANOTHER) {
                State.ANOTHER = State.FOCUSED;
                State.FOCUSED = State.CSTATE;
                State.ANOTHER.stateFlags[4] = 2;
            } else if (State.FOCUSED.uid >= 10000 && State.CSTATE.uid >= 10000) {
                if (State.CSTATE != State.FOCUSED) {
                    if (State.ANOTHER.uid == 1000 && State.CSTATE.uid > 1000 &&
                            State.FOCUSED.uid > 1000) {
                        State.ANOTHER = State.FOCUSED;
                        State.ANOTHER.stateFlags[4] = 2;
                        State.FOCUSED = State.CSTATE;
                    }
                } else {
                    State.FOCUSED.stateFlags[4] = 2;
                }
            } else {
                // Any other case, such as a system uid in front, only makes the current state
                // FOCUSED and leaves ANOTHER alone.
                State.FOCUSED = State.CSTATE;
            }
        } else if (State.FOCUSED == null) {
            State.FOCUSED = State.CSTATE;
            State.ANOTHER = State.PSTATE;
            State.ANOTHER.stateFlags[4] = 2;
        } else if (State.CSTATE == State.ANOTHER) {
            // On a return to ANOTHER: if the focused pane was the previous state, it becomes
            // ANOTHER and is marked; otherwise the old focused pane becomes ANOTHER without a
            // mark.
            if (State.FOCUSED == State.PSTATE) {
                State.ANOTHER = State.PSTATE;
                State.ANOTHER.stateFlags[4] = 2;
            } else {
                State.ANOTHER = State.FOCUSED;
            }
            State.FOCUSED = State.CSTATE;
        } else if (State.CSTATE != State.FOCUSED) {
            State.FOCUSED.stateFlags[4] = 2;
        }

        if (PemCore.isAndroid9) {
            VLog.v("pem", "multiScreenState FOCUSED uid = " + State.FOCUSED.uid +
                    ", F:" + (int) State.FOCUSED.stateFlags[4] + ", ANOTHER = " + State.ANOTHER.uid
                    + ", F:" + (int) State.ANOTHER.stateFlags[4] + ", CSTATE = " + State.CSTATE.uid);
        }
    }

    /**
     * This wrapper and the sensor wrappers below forward to the instance methods and do nothing
     * before start() has created the instance.
     */
    public static void requestHallSensor() {
        if (instance != null) {
            instance.startHallSensorInner();
        }
    }

    public static void requestStepCountSensor() {
        if (instance != null) {
            instance.startStepCountSensorInner();
        }
    }

    /**
     * Unregisters the four static receivers, nulls them so a later start() registers new ones, and
     * releases NotificationUtils, undoing what start() set up; nothing happens without an app
     * context.
     */
    public static void unregisterDynamicReceivers() {
        if (PemCore.appContext != null) {
            PemCore.appContext.unregisterReceiver(dynamicReceiver);
            PemCore.appContext.unregisterReceiver(packageReceiver);
            PemCore.appContext.unregisterReceiver(autoStartReceiver);
            PemCore.appContext.unregisterReceiver(usbConnectReceiver);
            dynamicReceiver = null;
            packageReceiver = null;
            autoStartReceiver = null;
            usbConnectReceiver = null;
            NotificationUtils.getInstance(PemCore.appContext).release();
            if (PemCore.isAndroid9) {
                VLog.d("pem", "unregister all dynamic BroadcastReceiver");
            }
        }
    }

    public static void releaseHallSensor() {
        if (instance != null) {
            instance.stopHallSensorInner();
        }
    }
    public static void releaseStepCountSensor() {
        if (instance != null) {
            instance.stopStepCountSensorInner();
        }
    }

    /**
     * Forgets the recorded BLE process and address and clears the connected flag. It is called on
     * a disconnect, on an address mismatch, and when a matching connect finds no recorded process.
     */
    private static void clearBleRecord() {
        State.mHasBleEnable = false;
        bleMac = "";
        if (State.mBleProcessState != null) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "clearBleRecord disconnect ble from " + State.mBleProcessState.label +
                        " pkg = " + State.mBleProcessState.pkg.packageName + ", uid = " +
                        State.mBleProcessState.pkg.appState.uid);
            }
            State.mBleProcessState = null;
        }
    }



    /**
     * Move-to-wake counts only while finger unlock is also on, so fingerUnlockOpen must be current
     * before this runs; initialize() reads it first.
     */
    private boolean isUdfpMoveWakeEnabled() {
        int moveWake = Settings.System.getInt(PemCore.appContext.getContentResolver(), "udfp_move_wake", 0);
        boolean isMoveWake = moveWake > 0;
        return fingerUnlockOpen && isMoveWake;
    }

    /**
     * Reads the setting each time; any value other than 1, including a missing key (default 0),
     * means off.
     */
    final void updateFingerUnlockState() {
        fingerUnlockOpen = Settings.System.getInt(
                PemCore.appContext.getContentResolver(), "finger_unlock_open", 0) == 1;
    }

    final void updateFaceUnlockState() {
        faceUnlockEnabled = Settings.Secure.getInt(
                PemCore.appContext.getContentResolver(), "face_unlock_keyguard_enabled", 0) == 1;
    }

    /**
     * The listener objects are built once per instance and reused, because
     * SensorManager.unregisterListener finds registrations by listener object.
     */
    private SensorEventListener lightListener = new LightSensorListener(this);
    private SensorEventListener motionListener = new MotionSensorListener(this);
    /**
     * Runs once, from start(). The order matters: the handler is created first because
     * FoldStateObserver, updateInputMethod's retries and the stats poll all use it, and the unlock
     * flags are read before isUdfpMoveWakeEnabled decides whether to start the motion sensor. Each
     * block that can fail is caught and logged on its own, so the later steps still run.
     */
    private void initialize() {
        handler = new PemHandler(PemStateManager.getNetControlLooper());
        ContentResolver contentResolver = PemCore.appContext.getContentResolver();

        // The settings observers here deliver onChange on the PemCore handler, not on
        // this.handler.
        multiScreenObserver = new MultiScreenObserver(PemCore.getHandler());
        contentResolver.registerContentObserver(Settings.System.getUriFor(floatModeKey),
                                           true, multiScreenObserver);
        fpsObserver = new FpsModeObserver(PemCore.getHandler());
        contentResolver.registerContentObserver(Settings.Global.getUriFor(this.refreshRateModeKey),
                true, fpsObserver);

        this.brightnessObserver = new BrightnessModeObserver(PemCore.getHandler());
        contentResolver.registerContentObserver(Settings.System.getUriFor(
                "screen_brightness_mode"), true, this.brightnessObserver);
        this.carModeObserver = new CarModeObserver(PemCore.getHandler());
        contentResolver.registerContentObserver(Settings.System.getUriFor(
                "vivo_carlife_switch_setting"), true, this.carModeObserver);


        Context ctx = PemCore.appContext;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // One listener gets the service-state, call-state and signal-strength callbacks;
            // telephony registration is skipped if the service is not available.
            tm.listen(phoneStateListener,
                      PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        try {
            Context context = PemCore.appContext;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // A vendor ambient-light type found by reflection is looked up as a wake-up
                // sensor; when only TYPE_LIGHT is available, the default light sensor is used.
                final int lightType = getAmbientLightSensorType();
                if (lightType == Sensor.TYPE_LIGHT) {
                    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                } else {
                    lightSensor = sensorManager.getDefaultSensor(lightType, true);
                }
                initStepCounter();
                // The light sensor is registered for the current screen state unless verbose
                // logging is on and no sensor was found; updateLightSensorRegistration itself
                // ignores a null sensor.
                if (PemCore.isAndroid9 && lightSensor == null) {
                    VLog.e("pem", "getDefaultSensor TYPE_LIGHT fail!");
                } else {
                    updateLightSensorRegistration(StateBase.SCREEN);
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("pem", "getSystemService SENSOR_SERVICE fail!");
            }
        }  catch (Exception e) {
            VLog.e("pem", "init LightSensor fail:", e);
        }

        try {
            if (PemCore.appContext != null) {
                connectivityManager = (ConnectivityManager) PemCore.appContext
                                      .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Cellular internet networks are reported to networkCallback; Throwable is
                    // caught so that a failure here does not stop the rest of initialize().
                    connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
                }
            }
        } catch (Throwable e) {
            VLog.e("pem", "init ConnectivityManager fail:", e);
        }

        updateFingerUnlockState();
        updateFaceUnlockState();
        contentResolver.registerContentObserver(
            Settings.System.getUriFor("finger_unlock_open"),
            false,
            fingerUnlockObserver);
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("face_unlock_keyguard_enabled"),
            false,
            faceUnlockObserver);

        contentResolver.registerContentObserver(
            Settings.System.getUriFor("udfp_move_wake"),
            false,
            udfpWakeObserver);

        contentResolver.registerContentObserver(
            Settings.System.getUriFor("user_experience_improve_plan"),
            false,
            uepObserver);

        contentResolver.registerContentObserver(
            Settings.Global.getUriFor("gamecube_game_channel"),
            false,
            gameChannelObserver);

        // The motion sensor is registered here with the reason global, and stopMotionSensorInner
        // must be given that same reason to release it.
        if (isUdfpMoveWakeEnabled()) {
            startMotionSensorInner("global");
        }

        try {
            // A missing setting defaults to 1, and the value is normalised by
            // PolicyUtils.toStandardFps, as FpsModeObserver does for later changes.
            PemCore.mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                "vivo_screen_refresh_rate_mode", 1);
            PemCore.mode = PolicyUtils.toStandardFps(PemCore.mode);
            if(PemCore.isAndroid9) {
                VLog.v("pem", "initFPSMode, curMode = " + PemCore.mode);
            }
        } catch (Exception e) {
            VLog.e("pem", "falied to initFPSMode cause " + e);
        }

        try {
            // usingFallback is true only when the setting equals 1; a missing key reads as 0.
            PemCore.usingFallback = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                "user_experience_improve_plan", 0) == 1;
            if(PemCore.isAndroid9) {
                VLog.v("pem", "init IS_UEP_OPEN = " + PemCore.usingFallback);
            }
        } catch (Exception e) {
            VLog.e("pem", "falied to get IS_UEP_OPEN cause " + e);
        }

        try {
            // This getInt has no default, so a missing key throws and leaves PemUtils2.enabledFlag
            // unchanged; the value 0, which is the manual brightness mode, sets it true.
            PemUtils2.enabledFlag = Settings.System.getInt(PemCore.appContext
                            .getContentResolver(), "screen_brightness_mode") != 0
                            ? false : true;
        } catch (Exception e) {
            VLog.e("pem", "falied to get BRIGHTNESS MODE cause " + e);
        }

        try {
            gameChannelStr = Settings.Global.getString(
                PemCore.appContext.getContentResolver(), "gamecube_game_channel");
            if (PemCore.isAndroid9) {
                VLog.i("pem", "MultiChannel mChannelStr : " + gameChannelStr);
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.i("pem", "MultiChannel error cause.");
            }
        } finally {
            if (gameChannelStr == null) {
                gameChannelStr = new StringBuilder()
                                .append("vivo:gamecenter:huawei:uc:qihoo:mi:mz:wdj:lenovo:coolpad:bilibili")
                                .toString();
            }
        }

        // Fold state is watched only on foldable devices; its observer posts to this.handler, and
        // updateFoldState runs once here to get the starting value.
        if (PemCore.isFoldable) {
            try {
                PemCore.appContext.getContentResolver()
                    .registerContentObserver(
                        Settings.System.getUriFor("foldable_state_for_pem")
                        , false
                        ,new FoldStateObserver(this.handler));
                updateFoldState();
            }catch (Exception e){
                VLog.e("pem", "registerFoldStateIfNeeded:", e);
            }
        }
        // Starting lookup of the input method; if its package is not tracked yet, the retry goes
        // through this.handler, which is why the handler is created first.
        updateInputMethod(0);
        // periodical check network stats, every 10 seconds;
        handler.postDelayed(new StatsPollTask(), 30000);
    }


    /**
     * These observers are field initializers, so they are built when the instance is constructed.
     * The ones given new Handler() bind to the looper of the thread that calls start(), so that
     * thread needs a Looper.
     */
    private ContentObserver fingerUnlockObserver = new GlobalSettingObserver(this, new Handler());
    private ContentObserver faceUnlockObserver = new StateRefreshObserver(this, PemCore.getHandler());
    private ContentObserver uepObserver = new UserExperienceObserver(this, new Handler());

    private ContentObserver udfpWakeObserver = new UdfpWakeObserver(this, new Handler());

    private ContentObserver gameChannelObserver = new GameChannelObserver(this, new Handler());

    /**
     * Matches cellular networks that have internet capability; initialize() registers it with
     * networkCallback.
     */
    NetworkRequest networkRequest = new NetworkRequest.Builder()
     .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
     .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
     .build();


    private final ConnectivityManager.NetworkCallback networkCallback = new LteNetworkCallback(this);

    /**
     * Keeps State.mUsbConnected in step with the USB state broadcast; a missing connected extra
     * reads as false.
     */
    public static class UsbConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.hardware.usb.action.USB_STATE")) {
                State.mUsbConnected = intent.getExtras().getBoolean("connected", false);
            }
        }
    }

    /**
     * One receiver for many actions: each action first goes to the listeners registered for it in
     * IoRegistry.broadcastBuckets, and then selected actions update shared state here.
     */
    public static class DynamicBroadcastReceiver extends BroadcastReceiver {

        /**
         * Builds the filter and registers the static dynamicReceiver field, not this object, so
         * start() must assign that field before calling this method, as it does.
         */
        public void registerActions() {
            IntentFilter dynamicReceiverFilter = new IntentFilter();
            dynamicReceiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Most actions are added only on SDK 26 or later, matching the SDK check in onReceive;
            // the power-save, BLE, policy, headset and Wi-Fi actions below are added on every
            // version.
            if (PemCore.sdkVersion >= 26) {
                dynamicReceiverFilter.addAction("com.vivo.abe.malice.update.all");
                dynamicReceiverFilter.addAction("com.vivo.abe.malice.update.id");
                dynamicReceiverFilter.addAction("com.vivo.pem.power");
                dynamicReceiverFilter.addAction("com.vivo.pem.cbgpower");
                dynamicReceiverFilter.addAction("com.vivo.pem.bd");
                dynamicReceiverFilter.addAction("intent.action.super_power_save_send");
                dynamicReceiverFilter.addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_pemr");
                dynamicReceiverFilter.addAction(Intent.ACTION_USER_PRESENT);
                dynamicReceiverFilter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
                dynamicReceiverFilter.addAction("android.vivo.bbklog.action.CHANGED");
                dynamicReceiverFilter.addAction("com.vivo.abe.gamemode.refreshrate");
                dynamicReceiverFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
                dynamicReceiverFilter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
                dynamicReceiverFilter.addAction("android.media.STREAM_DEVICES_CHANGED_ACTION");
                dynamicReceiverFilter.addAction("vivo.intent.action.PACKAGE_FREEZE");
                dynamicReceiverFilter.addAction("vivo.intent.action.PACKAGE_UNFREEZE");
                dynamicReceiverFilter.addAction(Intent.ACTION_DATE_CHANGED);
                dynamicReceiverFilter.addAction(Intent.ACTION_TIME_CHANGED);
                dynamicReceiverFilter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
                dynamicReceiverFilter.addAction("com.android.camera.WHITELIST_CLOSE");
                dynamicReceiverFilter.addAction("com.android.camera.ACTION_CLOSE_CAMERA");
                dynamicReceiverFilter.addAction("com.android.camera.ACTION_OPEN_CAMERA");
                dynamicReceiverFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
                dynamicReceiverFilter.addAction("android.intent.action.SERVICE_STATE");
                dynamicReceiverFilter.addAction("android.engineMode.closehighprotect.action");
                dynamicReceiverFilter.addAction("com.vivo.pem.action.EXIT_SLEEPMODE");
            }
            dynamicReceiverFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            dynamicReceiverFilter
                .addAction("android.bluetooth.gatt.profile.action.CONNECTION_STATE_CHANGED");
            dynamicReceiverFilter
                .addAction("android.bluetooth.gatt.profile.action.REGITION_APP");
            dynamicReceiverFilter
                .addAction("vivo.app.action.POLICY_MANAGER_STATE_CHANGED");
            dynamicReceiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);

            //Smart WiFi Switch
            dynamicReceiverFilter.addAction("com.vivo.wifi.captive_portal_state");
            dynamicReceiverFilter.addAction("android.net.wifi.RSSI_CHANGED");
            dynamicReceiverFilter.addAction("vivo_smart_wifi_wifi_is_available");
            dynamicReceiverFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            /*the state about the wifi*/
            dynamicReceiverFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            dynamicReceiverFilter.addAction("android.intent.action.AIRPLANE_MODE");

            dynamicReceiverFilter.addAction("vivo.intent.action.CBS_UPDATE_RES");

            VLog.v("pem","register dynamic broadCastReceiver " +
                    "android.bluetooth.gatt.profile.action.CONNECTION_STATE_CHANGED");
            if (PemCore.appContext != null) {
                PemCore.appContext.registerReceiver(dynamicReceiver, dynamicReceiverFilter);
            }

            if (PemCore.isAndroid9) {
                VLog.v("pem","register dynamic broadCastReceiver for stats change");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Bucket dispatch happens for every action before any handling below, including
            // actions for which the method later returns early.
            IoRegistry.BroadcastBucket b = IoRegistry.broadcastBuckets.get(action);
            if (b != null && b.listeners != null) {
                for (int i = 0; i < b.listeners.length; i++) {
                    b.listeners[i].noteBroadcast(action, intent);
                }
            }
            if (PemCore.sdkVersion >= 26) {
                if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                    // While PemCore.pending is set, the three volume broadcasts are ignored, so
                    // the cached volumes stay as they were until a change arrives after the flag
                    // clears.
                    if (PemCore.pending == true) return;
                    try {
                        int type = intent
                                .getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        int value = intent
                                .getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);

                        // Only the music, ring and alarm streams are cached; any other stream type
                        // returns before listeners are told.
                        if (type == AudioManager.STREAM_MUSIC) {
                            StateBase.MEDIA_VOLUME = value;
                        } else if (type == AudioManager.STREAM_RING) {
                            StateBase.RING_VOLUME = value;
                        } else if (type == AudioManager.STREAM_ALARM) {
                            StateBase.ALARM_VOLUME = value;
                        } else {
                            return;
                        }

                        for (int j = 0; j < IoRegistry.volumeListeners.length; j++) {
                            IoRegistry.volumeListeners[j].onIntPair(type, value);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "Receiver VOLUME_CHANGED_ACTION value = " + value + ", type = " +
                                type);
                        }
                    } catch (Exception e) {
                        VLog.e("pem", " Error: VOLUME_CHANGED_ACTION abnormal !");
                    }

                } else if (action.equals("android.media.STREAM_DEVICES_CHANGED_ACTION")) {
                    if (PemCore.pending == true) return;
                    // The broadcast carries the new device value, not a volume, so on a device
                    // change the music volume is read back from AudioManager, and listeners hear
                    // about it only if it differs from the cached value.
                    int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_DEVICES", -1);
                    if (value != PemStateManager.stateIndex) {
                        PemStateManager.stateIndex = value;
                        value = PemCore.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (value != StateBase.MEDIA_VOLUME) {
                            StateBase.MEDIA_VOLUME = value;
                            for (int j = 0; j < IoRegistry.volumeListeners.length; j++) {
                                IoRegistry.volumeListeners[j]
                                        .onIntPair(AudioManager.STREAM_MUSIC, value);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "Receiver STREAM_DEVICES_CHANGED_ACTION MEDIA_VOLUME = " +
                                        StateBase.MEDIA_VOLUME);
                            }
                        }
                    }
                } else if (action.equals("android.media.STREAM_MUTE_CHANGED_ACTION")) {
                    if (PemCore.pending == true) return;
                    // The mute broadcast is handled by reading the ring volume back; listeners are
                    // told only when it differs from StateBase.RING_VOLUME.
                    int value = PemCore.audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (value != StateBase.RING_VOLUME) {
                        StateBase.RING_VOLUME = value;
                        for (int j = 0; j < IoRegistry.volumeListeners.length; j++) {
                            IoRegistry.volumeListeners[j].onIntPair(AudioManager.
                                        STREAM_RING, value);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "Receiver STREAM_MUTE_CHANGED_ACTION RING_VOLUME = " + StateBase
                                .RING_VOLUME);
                        }
                    }

                } else if (action.equals("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_pemr")) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Receiver ACTION_CONFIG_UPDATE");
                    }
                    ConfigManager.scheduleUpdate();
                } else if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                    // Reads the default input method from settings again, starting a new retry
                    // count at 0.
                    updateInputMethod(0);

                } else if (action.equals("android.vivo.bbklog.action.CHANGED")) {
                    String adbLogEnabled = intent.getStringExtra("adblog_status");

                    VLog.d("pem", "bbklog content = " + adbLogEnabled);

                    // Only the exact values on and off change the verbose-log flag; any other
                    // value leaves it, though the property check below can still force it on.
                    if ("on".equals(adbLogEnabled)) {
                        PemCore.isAndroid9 = true;
                    } else if ("off".equals(adbLogEnabled)) {
                        PemCore.isAndroid9 = false;
                    }


                    // An unset property reads as 0. The values 0 and false clear pemEnabled; any
                    // other value sets it and forces verbose logging on, whatever the extra said.
                    String property = SystemProperties.get("persist.sys.pem.log", "0");
                    if ("0".equals(property) || "false".equals(property)) {
                        PemCore.pemEnabled = false;
                    } else {
                        PemCore.pemEnabled = true;
                        PemCore.isAndroid9 = true;
                    }
                    // PemProvider.debugLogEnabled copies the final value of the verbose-log flag.
                    if (PemCore.isAndroid9) {
                        PemProvider.debugLogEnabled = true;
                    } else {
                        PemProvider.debugLogEnabled = false;
                    }

                    VLog.v("pem", "Broadcast ADBLOG_ON = " + PemCore.isAndroid9 + ", DEVELOP_MODE = " +
                            PemCore.pemEnabled);

                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    // After the keyguard is dismissed, the screen counts as unlocked, and every
                    // app in floatWinList has its lockFloatWindow mark cleared.
                    State.SCREEN_LOCK = false;

                    try {
                        for (int index = 0; index < State.floatWinList.size(); index++) {
                            State.AppState value = State.floatWinList.valueAt(index);
                            if (value != null) {
                                value.lockFloatWindow = false;
                            }
                        }
                    } catch (Exception e) {
                        VLog.d("pem", "error process ACTION_USER_PRESENT broadcast: " + e);
                    }
                    VLog.d("pem", "SCREEN_LOCK to false");

                } else if (action.equals("vivo.intent.action.PACKAGE_FREEZE")) {
                    String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                    // EXTRA_UID defaults to -1, so a broadcast with no uid, or with uid 0, changes
                    // nothing; only apps already in StateBase.AS are updated.
                    if (uid > 0) {
                        State.AppState state = (State.AppState) StateBase.AS.get(uid);
                        if (state == null) {
                            VLog.d("pem", "can not find appstate for uid: " + uid);
                        } else {
                            state.frozen = 1;
                        }
                    }

                    if (PemCore.isAndroid9) {
                        VLog.d("pem", "on receive " + action + " packageName=" + packageName
                                + ", uid: " + uid);
                    }
                } else if (action.equals("vivo.intent.action.PACKAGE_UNFREEZE")) {
                    String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                    if (uid > 0) {
                        State.AppState state = (State.AppState) StateBase.AS.get(uid);
                        if (state == null) {
                            VLog.d("pem", "can not find appstate for uid: " + uid);
                        } else {
                            state.frozen = 0;
                            // Unfreezing also resets frozenTime to 0.
                            state.frozenTime = 0;
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.d("pem", "on receive " + action + " packageName=" + packageName
                                + ", uid: " + uid);
                    }
                } else if (action.equals("com.android.camera.ACTION_CLOSE_CAMERA")
                        || action.equals("com.android.camera.WHITELIST_CLOSE")) {
                    // Closes count down but never below 0, so an extra close broadcast cannot make
                    // T_CAMERA negative.
                    StateBase.T_CAMERA--;
                    if (StateBase.T_CAMERA < 0) StateBase.T_CAMERA = 0;
                    State.PackageState state = null;
                    String pkg = intent.getStringExtra("packageName");
                    // With a package name, the recorded CAMERA_PKG is used and cleared if the name
                    // matches; otherwise the name is looked up. Without a name, the recorded
                    // package is used only when this close brings the count to 0 and one app
                    // camera was counted, for example T_CAMERA 1 and T_CAMERA_APP 1 before the
                    // broadcast.
                    if (pkg != null) {
                        if (State.CAMERA_PKG != null && pkg.equals(State.CAMERA_PKG.packageName)) {
                            state = State.CAMERA_PKG;
                            State.CAMERA_PKG = null;
                        } else {
                            state = PemStateManager.getPkgStateByName(pkg);
                        }
                    } else if (StateBase.T_CAMERA == 0 && StateBase.T_CAMERA_APP == 1) {
                        if (State.CAMERA_PKG != null) {
                            state = State.CAMERA_PKG;
                            State.CAMERA_PKG = null;
                            pkg = state.packageName;
                        }
                    }
                    if (state != null) {
                        state.cameraOpen = false;
                        // T_CAMERA_APP counts only app uids (10000 and up), matching the increase
                        // on open, and is also held at 0 or above.
                        if (state.appState.uid >= 10000) {
                            StateBase.T_CAMERA_APP--;
                            if (StateBase.T_CAMERA_APP < 0) {
                                StateBase.T_CAMERA_APP = 0;
                            }
                        }
                        for (int j = 0; j < IoRegistry.pkgListeners.length; j++) {
                            IoRegistry.pkgListeners[j].onPackageRemoved(state);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "noteCameraStop pkg = " + pkg + ", uid = " + state.appState
                                .uid);
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Receiver camera close app: " + pkg);
                    }
                } else if (action.equals("com.android.camera.ACTION_OPEN_CAMERA")) {
                    // The overall count rises even when the package cannot be resolved, while
                    // T_CAMERA_APP and CAMERA_PKG change only for a resolved package.
                    StateBase.T_CAMERA++;
                    String pkg = intent.getStringExtra("packageName");
                    if (pkg != null) {
                        State.PackageState state = PemStateManager.getPkgStateByName(pkg);
                        if (state != null) {
                            state.cameraOpen = true;
                            State.CAMERA_PKG = state;
                            if (state.appState.uid >= 10000) {
                                StateBase.T_CAMERA_APP++;
                            }

                            for (int j = 0; j < IoRegistry.pkgListeners.length; j++) {
                                IoRegistry.pkgListeners[j].onPackageAdded(state);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("pem", "cStart pkg = " + pkg + ", uid = " + state.appState.uid);
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Receiver camera open app: " + pkg);
                    }
                } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Any positive state extra counts as plugged in; a missing extra reads as 0,
                    // which means unplugged.
                    StateBase.HEADSET = intent.getIntExtra("state", 0) > 0;
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Receiver ACTION_HEADSET_PLUG HEADSET = " + StateBase.HEADSET);
                    }
                } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                    String simState = intent.getStringExtra("ss");
                    // Listeners hear only the IMSI state string; other SIM states are only logged.
                    if ("IMSI".equals(simState)) {
                        for (int j = 0; j < IoRegistry.qItems.length; j++) {
                            IoRegistry.qItems[j].onString(simState);
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "noteBroadcast sim state changed : " + simState);
                    }
                } else if (action.equals("android.intent.action.SERVICE_STATE")) {
                    // ServiceState is rebuilt from the broadcast extras; the subscription extra
                    // defaults to -1, which updateEarfcn rejects.
                    ServiceState serviceState  =  ServiceState.newFromBundle(intent.getExtras());
                    int subId =  intent.getIntExtra("subscription", -1);
                    if (serviceState != null) {
                        updateEarfcn(serviceState, subId);
                    }
                }
            }

            // The BLE, Wi-Fi and access-point actions from here on are handled on every SDK
            // version.
            if (action.equals("android.bluetooth.gatt.profile.action.CONNECTION_STATE_CHANGED")) {
                int connStatus = intent.getIntExtra("status", -1);
                String mBleMac = intent.getStringExtra("bd_addr");
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "BLE_STATE_CHANGED connStatus =>" + connStatus);
                }
                // Status 1 counts as connected only when the address matches the one recorded by
                // the registration broadcast and a process is recorded; a mismatch or a missing
                // process clears the record. Status 0 clears it, and any other value is ignored.
                if (connStatus == 1) {
                    if (mBleMac != null && mBleMac.equals(bleMac)) {
                        if (PemCore.isAndroid9) {
                            VLog.d("pem", "BLE_STATE_CHANGED two ble macs matched");
                        }
                        if (State.mBleProcessState != null) {
                            State.mHasBleEnable = true;
                            if (PemCore.isAndroid9) {
                                VLog.d("pem", "BLE_STATE_CHANGED ble connected :"
                                        + State.mBleProcessState.pkg.packageName);
                            }
                        } else {
                            if (PemCore.isAndroid9) {
                                VLog.d("pem",
                                        "BLE_STATE_CHANGED ble package is null, clear record");
                            }
                            clearBleRecord();
                        }
                    } else {
                        if (PemCore.isAndroid9 && !PemUtils2.debugEnabled) {
                            VLog.d("pem", "BLE_STATE_CHANGED ble do not match");
                        }
                        clearBleRecord();
                    }
                } else if (connStatus == 0) {
                    if (PemCore.isAndroid9) {
                        VLog.d("pem", "BLE_STATE_CHANGED ble disconnected! in v5 ,clearBleRecord");
                    }
                    clearBleRecord();
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.d("pem", "BLE_STATE_CHANGED ble status error, do nothing. :"
                                + connStatus);
                    }
                }
            } else if (action.equals("android.bluetooth.gatt.profile.action.REGITION_APP")) {
                int blePid = intent.getIntExtra("regition_app", -1);
                String mBleMac = intent.getStringExtra("bd_addr");
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "BLE_REGITION_APP blePid :" + blePid);
                }

                // A positive pid and an address are both needed; otherwise nothing is recorded.
                if (blePid <= 0
                        || mBleMac == null) {
                    return;
                }
                State.ProcessState procState = null;
                // The first app that is not visible and whose pidMap holds the pid supplies the
                // process; visible apps are skipped.
                for (StateBase.AppState value : StateBase.AS.values()) {
                    if (value == null || value.isVisible) {
                        continue;
                    }
                    procState = (State.ProcessState) value.pidMap.get(blePid);
                    if (procState != null) {
                        break;
                    }
                }
                if (procState == null) {
                    ProcCpuTracker.findRunningProcess(blePid);
                }
                if (procState == null) {
                    return;
                }
                // Stores the process and the address; a later connection broadcast must match this
                // address before mHasBleEnable is set.
                State.mBleProcessState = procState;
                bleMac = mBleMac;
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "BLE_REGITION_APP find proc = "
                          + procState.label
                          + " pkg = " + procState.pkg.packageName
                          + ", uid = " + procState.pkg.appState.uid);
                }
            } else if (action.equals("com.vivo.wifi.captive_portal_state")) {
                boolean authed = intent.getBooleanExtra("vivo_smart_wifi_portal_state", false);
                int mode = intent.getIntExtra("vivo_smart_wifi_portal_wifitype", -1);
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "cur Wifi, is master:" + (mode == 0) +
                            ", has certified:" + (authed == true));
                }
                // Only Wi-Fi type 0 is passed on, as message 100 with 0 when authenticated and 1
                // when not.
                if (mode == 0) {
                    postStateMessage(100, authed ? 0 : 1);
                }
            } else if (action.equals("android.net.wifi.RSSI_CHANGED")) {
                // Code 101 ignores its value; the handler only asks NetworkManager to check the
                // signal again.
                postStateMessage(101, 1);
            } else if (action.equals("vivo_smart_wifi_wifi_is_available")) {
                boolean internetAccess = intent
                        .getBooleanExtra("no_internet_access", false);
                // A no_internet_access value of true is sent as 1, and false or missing as 0, with
                // code 102.
                postStateMessage(102, internetAccess ? 1 : 0);
            }

            if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 0);
                // Access-point codes 10 and 11 clear PemCore.strictMode, and 12 and 13 set it; a
                // missing extra (0) or any other code leaves it unchanged.
                switch (state) {
                    case 11:
                    case 10:
                        PemCore.strictMode = false;
                        break;
                    case 12:
                    case 13:
                        PemCore.strictMode = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Carries the retry number, so updateInputMethod can stop after a fixed number of attempts.
     */
    private static final class InputMethodRetryTask implements Runnable {
        private int retryCount = 0;

        public InputMethodRetryTask(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            updateInputMethod(retryCount);
        }
    }

    /**
     * Reads the default input method, keeps the package part before the slash (the setting holds
     * package/class), and maps it to a tracked package. If the package is not tracked yet, it
     * tries again every 3000 ms while retryCount is below 10, so there are at most 10 retries. A
     * null setting throws inside the try and is only logged.
     */
    public static void updateInputMethod(int retryCount) {
        String method = null;
        try {
            String temp = Settings.Secure.getString(PemCore.appContext.getContentResolver(),
                    "default_input_method");
            String[] split = temp.split("/");
            method = split[0];
            State.PackageState pkg = PemUtils2.findAppState(method);
            if (pkg == null) {
                if (instance != null && instance.handler != null && retryCount < 10) {
                    instance.handler.postDelayed(new InputMethodRetryTask(retryCount + 1), 3000);
                }
                return;
            }
            // When the owning app changes, NetControl releases the app recorded before and blocks
            // the new one, and only then does the recorded app move.
            if (State.INPUT_METHOD_APP != pkg.appState) {
                NetControl.releaseApp(State.INPUT_METHOD_APP);
                NetControl.blockApp(pkg.appState);
                State.INPUT_METHOD_APP = pkg.appState;
            }
            // The package and the app are tracked separately, so switching between two packages of
            // the same app notifies the listeners without touching NetControl.
            if (State.INPUT_METHOD_PKG != pkg) {
                State.PackageState oldS = State.INPUT_METHOD_PKG;
                State.INPUT_METHOD_PKG = pkg;
                for (int j = 0; j < IoRegistry.oImplItems.length; j++) {
                    IoRegistry.oImplItems[j]
                            .onStateSwap(State.INPUT_METHOD_PKG, oldS);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteInputMethodChange, uid = " + State.INPUT_METHOD_APP.uid +
                            ", now = " + method +
                            ", old = " + (oldS == null ? "null" : oldS.packageName));
                }
            } else {
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "getInputMethod, uid = " + State.INPUT_METHOD_APP.uid +
                            ", pkg = " + method);
                }
            }

        } catch (Exception e) {
            VLog.e("pem", "default input method change, but getInputMethod fail!");
        }
    }

    /**
     * Watches the float-mode setting and posts a MultiScreenTask to the PemCore handler only when
     * the multi-screen flag actually flips.
     */
    private class MultiScreenObserver extends android.database.ContentObserver {

        public MultiScreenObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                int floatMode = Settings.System.getInt(PemCore.appContext
                                    .getContentResolver(),  floatModeKey, 0);
                // Only value 2 means multi-screen: a change from 0 to 1 leaves the flag false and
                // returns early, while 0 to 2 or 2 to 0 goes on.
                boolean mode = floatMode == modeTwo;
                if (mode == State.MULTI_SCREEN) { //0-> other not care;0->2 or 2->0
                    return;
                }
                State.MULTI_SCREEN = mode;
                String val = Settings.System.getString(PemCore.appContext.getContentResolver(),
                     focusedStackKey);
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "MultiScreenObserver focused = " + val);
                }

                // A missing focused-package setting is passed on as a null package; a failed
                // lookup is caught and logged, and nothing is posted.
                if (val == null) {
                    PemCore.getHandler().post(new MultiScreenTask(State.MULTI_SCREEN, null));
                } else {
                    State.PackageState s = PemUtils2.findAppState(val);
                    PemCore.getHandler().post(new MultiScreenTask(State.MULTI_SCREEN,s));
                }
            } catch (Exception e) {
                VLog.e("pem", "MultiScreenObserver error, can not find pkg!");
            }

        }
    }

    /**
     * Normalises the refresh-rate setting as initialize() does, and on a real change stores it in
     * PemCore.mode, sets PemCore.dirty and tells the IoRegistry.wItems listeners.
     */
    private class FpsModeObserver extends android.database.ContentObserver {

        public FpsModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                int vMode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                             refreshRateModeKey, modeOn);
                vMode = PolicyUtils.toStandardFps(vMode);
                if (vMode != PemCore.mode) {
                    PemCore.mode = vMode;
                    PemCore.dirty = true;
                    for (int j = 0; j < IoRegistry.wItems.length; j++) {
                        IoRegistry.wItems[j].onInt(PemCore.mode);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Fps Mode changed, curMode = " + PemCore.mode);
                    }
                }
            } catch (Exception e) {
                VLog.e("pem", "FPSModeObserver error cause:" + e);
            }
        }
    }

    /**
     * Unlike initialize(), a missing key (read as -1) leaves enabledFlag unchanged instead of
     * throwing; 0 sets it true and any other value sets it false.
     */
    private class BrightnessModeObserver extends android.database.ContentObserver {

        public BrightnessModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                int brightMode = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                        "screen_brightness_mode", -1);
                if (brightMode != -1) {
                    PemUtils2.enabledFlag = brightMode == 0;
                }
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "BrightnessModeObserver changed to brightmode = " + brightMode +
                        "  MANUL_BRIGHTNESS_MODE:" + PemUtils2.enabledFlag);
                }
            } catch (Exception e) {
                VLog.e("pem", "BrightnessModeObserver error cause:" + e);
            }
        }
    }

    /**
     * Holds the multi-screen flag and focused package captured when the setting changed, and
     * applies them later on the PemCore handler.
     */
    private final class MultiScreenTask implements Runnable {
        private final boolean multiScreenOn;
        private final State.PackageState focusedPkg;

        public MultiScreenTask(boolean val, State.PackageState s) {
            this.multiScreenOn = val;
            this.focusedPkg = s;
        }

        @Override
        public void run() {
            // When PemStateManager.statusFlag is set, the docked-state handling in noteDockedState
            // replaces the steps below.
            if (PemStateManager.statusFlag) {
                noteDockedState(multiScreenOn, focusedPkg);
                return;
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "run MUTIL_SCREEN enter = " + State.MULTI_SCREEN +
                        ", focusedUid = " + (focusedPkg == null ? -1 : focusedPkg.appState.uid) +
                        ", pkg = " + (focusedPkg == null ? "null" : focusedPkg.packageName));
            }

            // Entering multi-screen needs no work on this path; only leaving it clears the pane
            // state below.
            if (multiScreenOn) {
                return;
            }
            // If the package focused at exit belongs to the uid of the ANOTHER pane, that app is
            // reported as used by the user and the focused pane loses its mark; otherwise each
            // pane that is not the current state has its mark cleared.
            if (focusedPkg != null && State.ANOTHER != null &&
                    focusedPkg.appState.uid == State.ANOTHER.uid) {

                PemService.noteActivityByUser(State.ANOTHER.uid, State.ANOTHER.packageName);

                State.FOCUSED.stateFlags[4] = 0;
            } else {
                if (State.FOCUSED != null && State.FOCUSED != State.CSTATE) {
                    State.FOCUSED.stateFlags[4] = 0;
                }
                if (State.ANOTHER != null && State.ANOTHER != State.CSTATE) {
                    State.ANOTHER.stateFlags[4] = 0;
                }
            }
            if (PemCore.isAndroid9 && State.FOCUSED != null && State.ANOTHER != null) {
                VLog.v("pem", "MSG_MULTI_SCREEN FOCUSED = " + State.FOCUSED.uid +
                        ", F:" + (int) State.FOCUSED.stateFlags[4] + ", ANOTHER = " +
                        State.ANOTHER.uid + ", F:" + (int) State.ANOTHER.stateFlags[4]
                        + ", CSTATE = " + State.CSTATE.uid);
            }
            // Both pane references are reset on exit, so the next multi-screen session starts with
            // an empty pair.
            State.FOCUSED = null;
            State.ANOTHER = null;
        }
    }

    /**
     * On entry, it records the current package as MAIN_PKG and the current state as FOCUSED, sets
     * the value-2 bit on both, and sends onProcStart(1). On exit, it clears that bit on every pane
     * and package still set, sends onProcStop(1) and resets all four references.
     */
    private static void noteDockedState(boolean mode, State.PackageState pkg) {
        if (mode == true) {
            State.MAIN_PKG = State.CPKG;
            State.FOCUSED = State.CSTATE;
            State.MAIN_PKG.level |= 2;
            State.FOCUSED.stateFlags[4] |= 2;
            if (PemCore.isAndroid9) {
                VLog.v("pem", "noteActivityV7 noteDocked State.FOCUSED.uid = " +
                          State.FOCUSED.uid);
                VLog.v("pem", "noteActivityV7 noteDocked State.MAIN_PKG = " +
                          State.MAIN_PKG.packageName);
            }
            final int vSize = IoRegistry.qImplItems.length;
            for (int j = 0; j < vSize; j++) {
                IoRegistry.qImplItems[j].onProcStart(1);
            }

        } else {
            if (State.ANOTHER != null) {
                // The mask 0xfd clears only the value-2 bit: a mark of 3 becomes 1, and a mark of
                // 2 becomes 0.
                State.ANOTHER.stateFlags[4] &= 0xfd;
            }
            if (State.FOCUSED != null) {
                State.FOCUSED.stateFlags[4] &= 0xfd;
            }

            if (State.MAIN_PKG != null) {
                State.MAIN_PKG.level &= 0xfd;
            }
            if (State.ANOH_PKG != null) {
                State.ANOH_PKG.level &= 0xfd;
            }

            final int vSize = IoRegistry.qImplItems.length;
            for (int j = 0; j < vSize; j++) {
                IoRegistry.qImplItems[j].onProcStop(1);
            }
            if (pkg != null) {
                // The app focused at exit is reported as a user activity only when it was one of
                // the docked packages and is not already the current package.
                if (State.CPKG != pkg && (pkg == State.MAIN_PKG || pkg == State.ANOH_PKG)) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "noteDocked noteActivityByUser pkg = " + pkg.packageName);
                    }
                    PemService.noteActivityByUser(pkg);
                }
            }

            State.ANOTHER = null;
            State.FOCUSED = null;
            State.ANOH_PKG = null;
            State.MAIN_PKG = null;
        }

        if (PemCore.isAndroid9) {
            VLog.v("pem", " noteDocked MUTIL_SCREEN enter = " + State.MULTI_SCREEN +
                    ", FOCUSED = " + (State.FOCUSED == null ? -1 : State.FOCUSED.uid) +
                    ", ANOTHER = " + (State.ANOTHER == null ? -1 : State.ANOTHER.uid) +
                    ", CUR = " + State.CSTATE.uid + ", curpkg = " +
                    State.CPKG.packageName);
        }
    }

    /**
     * Delivers on the handler passed in initialize(), this.handler, and reads the fold state again
     * on each change.
     */
    private final class FoldStateObserver extends ContentObserver {

        public FoldStateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFoldState();
        }
    }

    /**
     * A missing key reads as 0, which sets PemCore.idle to true, and any non-zero value sets it
     * false. The IoRegistry.mItems listeners are told on every call, whether or not the value
     * changed.
     */
    private void updateFoldState() {
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        int foldSt = Settings.System.getInt(resolver, "foldable_state_for_pem", 0);
        PemCore.idle = foldSt == 0;
        if (PemCore.isAndroid9) {
            VLog.i("pem","updateFoldState: foldState = " + PemCore.idle);
        }
        for (int i = 0; i < IoRegistry.mItems.length; i++) {
            IoRegistry.mItems[i].onToggled(PemCore.idle);
        }
    }

    /**
     * Stores the LTE EARFCN of the serving cell for each phone slot in PemCore.cpuPair and tells
     * the lifecycle listeners which slot changed. A negative subscription id, an EARFCN of
     * Integer.MAX_VALUE (no value available), or a phone id outside 0 to 1 returns without storing
     * anything.
     */
    private static void updateEarfcn(ServiceState serviceState, int subId) {
        if (subId < 0) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getFcn error for sub = " + subId);
            }
            return;
        }
        // fcn stays -1 when the cell is not LTE or the lookup throws, so leaving LTE stores -1 and
        // notifies listeners; for example, cpuPair[0] going from 1300 to -1 calls
        // onModeChanged(0).
        int fcn = -1;
        try {
            CellIdentity ci = PemUtils.getCellIdentity(serviceState);
            if (ci != null) {
                if (ci instanceof CellIdentityLte) {
                    fcn = ((CellIdentityLte) ci).getEarfcn();
                    if (fcn == Integer.MAX_VALUE) {
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "getFcn error for fcn is Integer.MAX_VALUE");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getFcn error:", e);
            }
        }
        // Maps the subscription to its phone slot; only slots 0 and 1 are accepted as cpuPair
        // indices.
        int phone = SubscriptionManager.getPhoneId(subId);
        if (phone < 0 || phone > 1) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getFcn error for phone = " + phone);
            }
            return;
        }
        if (PemCore.cpuPair[phone] != fcn) {
            PemCore.cpuPair[phone] = fcn;
            int vSize = IoRegistry.lifecycleItems.length;
            for (int i = 0; i < vSize; i++) {
                IoRegistry.lifecycleItems[i].onModeChanged(phone);
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "EARSCN to " + PemCore.cpuPair[phone] + ", phone = " + phone +
                        ", sub = " + subId);
            }
        }
    }

    /**
     * Ignores changes while PemUtils2.carModeSupported is false. Otherwise it stores the raw
     * setting, -1 if absent, in PemUtils2.lastIndex and sends it to each IoRegistry.fImplItems
     * listener without checking whether it changed.
     */
    private class CarModeObserver extends ContentObserver {

        public CarModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if(PemUtils2.carModeSupported == false){
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "carmode not enabled!!!");
                }
                return;
            }
            try {
                int curModeTmp = Settings.System.getInt(PemCore.appContext
                                 .getContentResolver(), "vivo_carlife_switch_setting", -1);
                PemUtils2.lastIndex = curModeTmp;
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "CarModeObserver changed to Global.mCarMode = " +
                            curModeTmp);
                }
                for (int j = 0; j < IoRegistry.fImplItems.length; j++) {
                    IoRegistry.fImplItems[j].onEvent(curModeTmp);
                }
            } catch (Exception e) {
                VLog.e("pem", "GameModeObserver error cause:" + e);
            }
        }
    }

    /**
     * Caches the default step counter for updateStepRegistration. It returns 0 even when the
     * device has no such sensor, in which case stepCounter is null; it returns -1 only when the
     * lookup throws.
     */
    public int initStepCounter() {
        try {
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (PemCore.isAndroid9 && stepCounter == null) {
                VLog.e("pem", "get mStepCounter fail");
            }
            return -1;
        }
    }

    /**
     * Gets the sensor manager on first use. The registered flag is set only when the sensor
     * exists, so on a device without it every call looks it up again and registers nothing.
     */
    private void startHallSensorInner() {
        if (PemCore.isAndroid9) {
            VLog.d("pem", "startHallSensorInner");
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) PemCore.appContext.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }
        if (State.mHallSensorRegisted == false) {
            // vendor hall sensor type
            Sensor mHallSensor = sensorManager.getDefaultSensor(66581);
            if (mHallSensor != null) {
                sensorManager.registerListener(hallListener, mHallSensor, SensorManager.SENSOR_DELAY_GAME);
                if (PemCore.isAndroid9) {
                    VLog.d("pem", "startHallSensorInner success");
                }
                State.mHallSensorRegisted = true;
            }
        }
    }

    /**
     * Registers stepCountListener, which is separate from the stepEventListener that
     * updateStepRegistration uses. The shared flag is set even when no step counter exists, so
     * later calls do nothing until stopStepCountSensorInner clears it.
     */
    private  void startStepCountSensorInner() {
        if (PemCore.isAndroid9) {
            VLog.e("pem", "startStepCountSensorInner");
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) PemCore.appContext.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }
        if (StateBase.mStepCounterSensorRegisted == false) {
            Sensor mStepCount = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (mStepCount != null) {
                sensorManager.registerListener(stepCountListener, mStepCount, SensorManager.SENSOR_DELAY_NORMAL);
            }
            StateBase.mStepCounterSensorRegisted = true;
        }
    }

    /**
     * Acts only if a hall registration was recorded; clearing the flag lets startHallSensorInner
     * register again later.
     */
    private void stopHallSensorInner() {
        if (PemCore.isAndroid9) {
            VLog.d("pem", "stopHallSensorInner");
        }
        if (sensorManager != null && State.mHallSensorRegisted) {
            sensorManager.unregisterListener(hallListener);
            if (PemCore.isAndroid9) {
                VLog.d("pem", "stopHallSensor success");
            }
            State.mHallSensorRegisted = false;
        }
    }

    /**
     * Reads a static int field of Sensor by reflection and returns the standard TYPE_LIGHT if the
     * field is absent or cannot be read; getInt ignores its argument for a static field.
     */
    public int getAmbientLightSensorType() {
        int sensortype = Sensor.TYPE_LIGHT;
        try {
               Class<Sensor> c = (Class<Sensor>) Class.forName("android.hardware.Sensor");
               Field field = c.getDeclaredField("SENSOR_TYPE_AMBIENT_LIGHT_SCENE");
               sensortype = field.getInt(c);
            if (PemCore.isAndroid9) {
                VLog.v("pem", "get SENSOR_TYPE_AMBIENT_LIGHT_SCENE = " + sensortype);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PemCore.isAndroid9 && lightSensor == null) {
                VLog.e("pem", "get SENSOR_TYPE_AMBIENT_LIGHT_SCENE fail");
            }
        }
        return sensortype;
    }

    /**
     * Uses the same reflective lookup for the motion sensor type and returns -1 when it is absent,
     * so startMotionSensorInner, which needs a value above 0, skips registration.
     */
    public int getVivoMotionSensorType() {
        int vivoMotionType = -1;
        try {
            Class<Sensor> c = (Class<Sensor>) Class.forName("android.hardware.Sensor");
            Field type = c.getDeclaredField("TYPE_VIVOMOTION_DETECT");
            vivoMotionType = type.getInt(c);
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getVivoMotionSensorType = " + vivoMotionType);
            }
        } catch (Exception e) {
            VLog.e("pem", "getVivoMotionSensorType error:", e);
        }
        return vivoMotionType;
    }

    /**
     * stepEventListener and stepCountListener are separate objects with separate registration
     * flags, so the timed step registration and the request/release pair never undo each other.
     */
    private SensorEventListener stepEventListener = new StepCounterListener(this);
    private SensorEventListener stepCountListener = new StepCountListener(this);
    private SensorEventListener hallListener = new ProximitySensorListener(this);
    /**
     * elapsedRealtime when stepEventListener was last registered; 0 while it is unregistered.
     */
    long stepRegisterTime = 0;
    long stepLastTime = 0;
    public boolean modeFlag = false;

    /**
     * Synchronized because it is public and also runs from the handler. A register call while
     * already registered only raises the count, and an unregister call resets stepRunning,
     * stepRegisterTime and stepCountBase to their idle values.
     */
    public synchronized void updateStepRegistration(boolean register) {
        if (register) {
            stepRequestCount++;
            if (stepRegistered) {
                if (PemCore.isAndroid9) {
                    VLog.e("pem", "onRgstStepSensor have registered !!!");
                }
                return;
            }
            try {
                // stepCounter comes from initStepCounter; when it is null, nothing is registered
                // and stepRegistered stays false, so the next request tries again.
                if (stepCounter != null) {
                    sensorManager.registerListener(stepEventListener, stepCounter,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    stepRegistered = true;
                    stepRegisterTime = SystemClock.elapsedRealtime();
                    if (PemCore.isAndroid9) {
                        VLog.e("pem", "onRgstStepSensor register success time: " + stepRegisterTime);
                    }
                } else if (PemCore.isAndroid9) {
                    VLog.e("pem", "no to register, because is null! mStepCounter :" + stepCounter);
                }
            } catch (Exception e) {
                VLog.e("pem", "onRgstStepSensor step error:", e);
            }
        } else {
            stepRequestCount--;
            try {
                if (stepRegistered) {
                    sensorManager.unregisterListener(stepEventListener);
                    stepRegistered = false;
                    stepRunning = false;
                    stepRegisterTime = 0;
                    stepCountBase = -1000;
                    if (PemCore.isAndroid9) {
                        VLog.e("pem", "onRgstStepSensor unregister success !!!");
                    }
                }
            } catch (Exception e) {
                VLog.e("pem", "onRgstStepSensor step error:", e);
            }
        }
    }

    /**
     * Acts only when the wanted state differs from lightRegistered and PemUtils2.needUpdateTime is
     * not set. Registering also needs a sensor and the screen on, and lightRegistered is set true
     * whatever registerListener returns.
     */
    private synchronized void updateLightSensorRegistration(boolean register) {
        if (lightRegistered != register && !PemUtils2.needUpdateTime) {
            try {
                if (register) {
                    if (lightSensor != null && StateBase.SCREEN) {
                        boolean result = sensorManager.registerListener(lightListener, lightSensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                        lightRegistered = true;
                        if (PemCore.isAndroid9) {
                            VLog.e("pem", "onResStateChange registerListener result = " + result);
                        }
                    } else if (PemCore.isAndroid9) {
                        VLog.e("pem", "no to register, because Screen Off or mLightSensor is null!");
                    }
                } else if (lightRegistered) {
                    sensorManager.unregisterListener(lightListener);
                    lightRegistered = false;
                }
            } catch (Exception e) {
                VLog.e("pem", "onResStateChange error:", e);
            }
        }
    }

    /**
     * Drops a recognised channel suffix and appends a fixed suffix: for a.b.c, where c is a listed
     * channel, it returns a.b plus the suffix; if c is not listed, it returns a.b.c plus the
     * suffix.
     */
    public static String toVivoPackage(final String inputPkg) {
        int lastDivIndex = findChannelSuffixIndex(inputPkg);
        if (lastDivIndex > 0) {
            return inputPkg.substring(0, lastDivIndex) + ".vivo";
        }
        return inputPkg + ".vivo";
    }

    /**
     * Returns the index of the last dot when the text after it equals, ignoring case, any
     * colon-separated token in gameChannelStr; otherwise it returns -1. A dot only at index 0, no
     * dot at all, or an empty channel list also gives -1.
     */
    public static int findChannelSuffixIndex(final String pkg) {
        int lastDivIndex = -1;
        if (!TextUtils.isEmpty(gameChannelStr)) {
            lastDivIndex = pkg.lastIndexOf('.');
            if (lastDivIndex > 0) {
                String source = pkg.substring(lastDivIndex + 1);
                for (String stringChannel : gameChannelStr.split(":")) {
                    if (source.equalsIgnoreCase(stringChannel)) {
                        return lastDivIndex;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The reason given here is the key that a later releaseMotionSensor call must repeat.
     */
    public static void requestMotionSensor(String reason) {
        if (instance != null) {
            instance.startMotionSensorInner(reason);
        }
    }

    public static void releaseMotionSensor(String reason) {
        if (instance != null) {
            instance.stopMotionSensorInner(reason);
        }
    }

    /**
     * Static bridge in the package to the private updateSignalStrength, for callers that hold the
     * observer.
     */
    static void noteSignalStrength(PemStateObserver observer, SignalStrength strength) {
        observer.updateSignalStrength(strength);
    }

    /**
     * Releases only when the reason matches the one recorded at registration, so a caller cannot
     * release a registration made for a different reason.
     */
    public void stopMotionSensorInner(String reason) {
        if (PemCore.isAndroid9) {
            VLog.i("pem", "stopMotionSensorInner : " + reason);
        }
        if (StateBase.mMotionSensorRegisted == true && sensorManager != null &&
                StateBase.mMotionSensorRegistedReason.equals(reason)) {
            sensorManager.unregisterListener(motionListener);
            StateBase.mMotionSensorRegisted = false;
        }
    }
    /**
     * Registers only once; while it is registered, later requests with any reason are ignored, and
     * the recorded reason stays that of the first request.
     */
    public void startMotionSensorInner(String reason) {
        if (PemCore.isAndroid9) {
            VLog.i("pem", "startMotionSensorInner: " + reason);
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) PemCore.appContext.getSystemService(
                              Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }
        if (StateBase.mMotionSensorRegisted == false) {
            int motiontype = getVivoMotionSensorType();
            if (motiontype > 0) {
                Sensor mVivoMotionSensor = sensorManager.getDefaultSensor(
                                               motiontype, true);
                if (mVivoMotionSensor != null) {
                    sensorManager.registerListener(motionListener,  mVivoMotionSensor,
                                                   SensorManager.SENSOR_DELAY_NORMAL);
                    StateBase.mMotionSensorRegisted = true;
                    StateBase.mMotionSensorRegistedReason = reason;
                }
            }
        }
    }
    /**
     * Boxes arg1 into msg.obj because the handler reads codes 100 to 103 as (Integer) msg.obj. It
     * reads instance.handler directly, so start() must have run first.
     */
    public static void postStateMessage(int what, int arg1) {
        Handler handler = instance.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what, Integer.valueOf(arg1));
        handler.sendMessage(msg);
    }


    /**
     * Posts itself again 10000 ms after each pass on the same handler, so polling continues as
     * long as the looper runs; initialize() posts the first pass 30000 ms after start.
     */
    private final class StatsPollTask implements Runnable {
        @Override
        public void run() {
            updateDownloadStats();
            // Post next stats task
            handler.postDelayed(this, 10000);
        }
    }
    /**
     * Caches LTE RSRP and RSRQ and calls onReset on every lifecycle listener only when either
     * value changed; identical readings are dropped.
     */
    private void updateSignalStrength(SignalStrength strength) {
        final int lte_rsrp = strength.getLteRsrp();
        final int lte_rsrq = strength.getLteRsrq();
        if (StateBase.RSRP != lte_rsrp || StateBase.RSRQ != lte_rsrq) {
            StateBase.RSRP = lte_rsrp;
            StateBase.RSRQ = lte_rsrq;
            final int vSize = IoRegistry.lifecycleItems.length;
            for (int j = 0; j < vSize; j++) {
                IoRegistry.lifecycleItems[j].onReset();
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "RSRP:" + lte_rsrp + ", RSRQ:" + lte_rsrq);
            }
        }
    }
}

/*
 * Watches device temperature and steps a shared heat level up and down, then acts on apps and the
 * camera flash to match. dispatch queues msgStart on PolicyHandler, which runs on SceneMonitor2's
 * looper; initLevel restores the saved level and schedules msgCheckTemp, which re-queues itself
 * every checkPeriod. Each tick reads the core temperature, recomputes the level from
 * triggerThresholds and quitThresholds, notifies IoRegistry items, and writes the level to
 * settings. It then stops listed background apps and shows dialogs or force-stops the foreground
 * app. Level and app state live in static StateBase and State fields. setAttribute fills
 * thresholds, handleEvent turns screen, camera, package and mode events into messages, and accept
 * stops the loop.
 */
package com.vivo.pem.scene.policy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.vivo.pem.R;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.ForceStopUtils;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.netpolicy.ReflectUtils;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.monitor.PowerMonitor;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.dialog.DialogUtils;
import com.vivo.pem.scene.dialog.NaviUtils;
import com.vivo.pem.scene.dialog.TimeDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * high temperature policy
 */
public class HighTemperaturePolicy extends Policy {
    private final String TAG = "PEM_HTP";
    /**
     * Message codes for PolicyHandler. msgCheckTemp re-queues itself, so it drives the periodic
     * loop; the other codes run once per send.
     */
    private final int msgStart = 0, msgCheckTemp = 1, msgJudgePkg = 2, msgCameraCheck = 3, msgKillFront = 4, msgDeviceProvision = 5;
    private int defaultThreshold = 1000;
    /**
     * Six slots. The level is the number of slots the reading reaches, so levels run from 0 to 6.
     * While every slot holds 1000, only a reading of 1000 or more raises the level.
     */
    private int[] triggerThresholds = new int[] {defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold};
    /**
     * quitThresholds[0] is the full exit threshold. The other slots are used only when the level
     * is falling.
     */
    private int[] quitThresholds = new int[] {defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold, defaultThreshold};
    /**
     * Filled by the camera_id attribute. Each entry pairs a camera id with the reading at which
     * the camera dialog is shown.
     */
    private ArrayList<CameraThreshold> cameraThresholds = new ArrayList<>();
    /**
     * All messages run on SceneMonitor2's looper, so ticks, checks and kill decisions never
     * overlap one another.
     */
    private PolicyHandler handler = null;

    private static HighTemperaturePolicy sInstance;

    /**
     * Obtained lazily by whichever of loadDialogTimeStamp or saveDialogTimeStamp runs first, then
     * shared by both.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    private boolean cameraCheckEnabled = false;
    /**
     * The last core reading, -1 until the first tick. handleNavState and checkFrontPkg compare
     * against it.
     */
    private int currentTemp = -1;
    /**
     * Milliseconds between ticks. The period attribute supplies seconds.
     */
    private int checkPeriod = 30 * 1000;
    /**
     * The minimum gap, 30 minutes, between two common dialogs. It is measured from lastDialogTime,
     * which is persisted so it survives restarts.
     */
    private long dialogInterval = 30 * 60 * 1000;
    private long lastDialogTime = 0;
    /**
     * 1 once device setup has finished. A missing setting is read as 1.
     */
    private int deviceProvisioned = 0;
    private DeviceProvisionObserver deviceProvisionObserver;
    /**
     * Set by event 10000. While true, each tick only re-queues itself, and package checks are
     * skipped.
     */
    private boolean engineMode = false;

    /**
     * Starts at Double.MAX_VALUE, so the high flash limit cannot fire until fhnt sets it.
     */
    private static double sFrontLightHighTempThreshold = Double.MAX_VALUE;
    /**
     * Double.MIN_VALUE is the smallest positive double, so until flnt is set, "reading below the
     * low limit" holds only for readings of zero or less.
     */
    static double sFrontLightLowTempThreshold = Double.MIN_VALUE;
    private static boolean sFrontLightEnabled = false;
    /**
     * Runs UI work, such as the toast, on the main thread rather than on the policy looper.
     */
    final Handler mainHandler;
    static double sCurrentFlashTemp = Double.MIN_VALUE;
    /**
     * Tracks whether the last flash reading was 50 or below, so a cool-down is broadcast only
     * once.
     */
    private static boolean sFlashCooling = true;
    /**
     * The last value written by setCameraValue. A nonzero value means the reset to 0 is still
     * pending until the flash cools.
     */
    static int sLastCameraValue = 0;
    private final String action = "FlashIntents.FLASHSTATE_TORCH";
    private final BroadcastReceiver flashStateReceiver = new FlashStateReceiver(this);
    /**
     * Guards unregistering, since the receiver is registered only when the front-light feature is
     * on at start.
     */
    private boolean flashReceiverRegistered = false;
    /**
     * Static cache shared by getAppLabel and initLevel.
     */
    static PackageManager packageManager;

    /**
     * Set when a dialog was due while the screen was off. Event 3 shows it once the screen is back
     * on.
     */
    private boolean dialogPending = false;
    private final List<PowerMonitor.AppStats> items = new ArrayList<>();

    /**
     * handler gets the policy's work and mainHandler gets UI work, so both exist before dispatch
     * can queue anything.
     */
    public HighTemperaturePolicy(String name) {
        super(name);
        mainHandler = new Handler(Looper.getMainLooper());
        handler = new PolicyHandler(SceneMonitor2.getLooper());
    }

    class CameraThreshold {
        int cameraId;
        int threshold;

        public CameraThreshold(int id, int thred) {
            cameraId = id;
            threshold = thred;
        }
    }

    /**
     * Starts the policy. A call while already enabled returns true and does nothing else.
     * Otherwise it queues msgStart and registers the torch receiver if fhnt was configured.
     * NaviUtils is set up now if the device is provisioned; if not, an observer waits for setup to
     * finish.
     */
    @Override
    public boolean dispatch(int action, Object obj) {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "start  " + name);
        }
        if (enabled) return true;

        enabled = true;
        handler.sendEmptyMessage(msgStart);

        // Read once here: enabling fhnt after start does not register the receiver until the next
        // start.
        if (sFrontLightEnabled) {
            PemCore.appContext.registerReceiver(flashStateReceiver,
                    new IntentFilter("FlashIntents.FLASHSTATE_TORCH"));
            flashReceiverRegistered = true;
        }
        deviceProvisioned = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "device_provisioned", 1);
        if (deviceProvisioned == 1) {
            NaviUtils.init();
        } else {
            // The observer is built with the policy handler, so its onChange runs on the policy
            // looper.
            deviceProvisionObserver = new DeviceProvisionObserver(handler);
            PemCore.appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("device_provisioned"), false,
                    deviceProvisionObserver);
        }
        return false;
    }

    /**
     * Stops the policy and returns true if it was already stopped. Removing msgCheckTemp ends the
     * self-re-queuing loop, and removing msgStart keeps initLevel from starting a new one.
     */
    @Override
    public boolean accept(Object obj) {
        if (!enabled) return true;

        enabled = false;
        handler.removeMessages(msgJudgePkg);
        handler.removeMessages(msgStart);
        handler.removeMessages(msgCheckTemp);
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "stop " + name);
        }
        // Only unregistered if dispatch() registered it. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (flashReceiverRegistered) {
            flashReceiverRegistered = false;
            PemCore.appContext.unregisterReceiver(flashStateReceiver);
        }
        if (deviceProvisionObserver != null) {
            PemCore.appContext.getContentResolver().unregisterContentObserver(deviceProvisionObserver);
        }
        return false;
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean isProfile)
            throws IllegalArgumentException {
    }

    /**
     * Applies one configuration key, each parsed independently. Parse errors are logged for every
     * key except fhnt and flnt, whose NumberFormatException leaves the method.
     */
    @Override
    public void setAttribute(String key, String value)
            throws IllegalArgumentException {
        if (key.equals("trigger")) {
            try {
                // The raw string is stored before parsing, so it is saved even when parsing fails.
                putSystemString("pem_htp_thred", value);
                for (int i = 0; i < triggerThresholds.length; i++) {
                    // A value such as "40-42-44-46-48-50" fills the six slots in order. With only
                    // four parts, slot 4 throws, the error is caught, and slots 4 and 5 keep their
                    // earlier values.
                    triggerThresholds[i] = Integer.parseInt(value.split("-")[i]);
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "triggerThre " + i + " = " + triggerThresholds[i]);
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("quit")) {
            try {
                for (int i = 0; i < quitThresholds.length; i++) {
                    quitThresholds[i] = Integer.parseInt(value.split("-")[i]);
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "quitThre " + i + " = " + quitThresholds[i]);
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("period")) {
            try {
                int temp = Integer.parseInt(value);
                // Seconds to milliseconds: "45" becomes 45000.
                checkPeriod = temp * 1000;
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "mPeriod = " + checkPeriod);
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("camera_check")) {
            try {
                int temp = Integer.parseInt(value);
                cameraCheckEnabled = (temp > 0);
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "mCheckCamera = " + cameraCheckEnabled);
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("camera_id")) {
            // The old list is cleared first. A value of "0,60;2,55" yields two entries. A
            // malformed entry stops parsing but keeps the entries before it.
            if (cameraThresholds == null) {
                cameraThresholds = new ArrayList<>();
            } else {
                cameraThresholds.clear();
            }
            try {
                String[] args = value.split(";");
                for (int i = 0; i < args.length; i++) {
                    int id = Integer.parseInt(args[i].split(",")[0]);
                    int thred = Integer.parseInt(args[i].split(",")[1]);
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "id = " + id + ",thred = " + thred);
                    }
                    cameraThresholds.add(new CameraThreshold(id, thred));
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if ("fhnt".equals(key)) {
            sFrontLightHighTempThreshold = Double.parseDouble(value);
            // Only the high limit switches the front-light feature on; flnt alone does not.
            sFrontLightEnabled = true;
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "sFrontLightHighTempThreshold = " + sFrontLightHighTempThreshold);
            }
        } else if ("flnt".equals(key)) {
            sFrontLightLowTempThreshold = Double.parseDouble(value);
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "sFrontLightLowTempThreshold = " + sFrontLightLowTempThreshold);
            }
        }
    }

    @Override
    public Object handle(int code, Object obj) {

        return null;
    }

    /**
     * Shows a system-window alert with a five-second countdown on its negative button, labelled as
     * the button text followed by "(5 s)". The button is fetched only after show(), because an
     * AlertDialog creates its buttons when it is first shown. The same listener drives both the
     * button and the countdown.
     */
    private void showCountdownDialog() {
        LayoutInflater inflater = (LayoutInflater) PemCore.appContext.getSystemService(PemCore.appContext.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_time_view, null);
        TimeDialog timeDialog = new TimeDialog(5);
        HighTempDialogListener listener = new HighTempDialogListener(this);
        timeDialog.setNegativeListener(listener);
        String timeStampMsg = timeDialog.negativeText + "(" + timeDialog.countdownSeconds + " s)";
        AlertDialog alert = new AlertDialog.Builder(PemCore.appContext, 51314692).setView(customView)
                .setNegativeButton(timeStampMsg, listener)
                .setCancelable(false).create();
        // A system alert window type lets the dialog appear from the application context, which
        // has no activity window.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
        timeDialog.setNegativeButton(alert.getButton(DialogInterface.BUTTON_NEGATIVE));
        timeDialog.startCountdownWithDialog(alert);
    }

    /**
     * Shows the common warning, clears the pending flag, and queues msgKillFront three seconds
     * later. The foreground app is therefore re-checked for force-stop after the user has seen the
     * warning.
     */
    private void sendCommonDialog() {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "sendCommonDialog ---------");
        }
        DialogUtils.showCommonDialog();

        dialogPending = false;
        handler.sendEmptyMessageDelayed(msgKillFront, 3000L);
    }

    /**
     * True at level 3. Below that, true only when the current package has a positive killTemp that
     * is not above PemCore.thermalTemp. With killTemp 45 and thermalTemp 47 it returns true; killTemp
     * 0 or less never allows a kill.
     */
    private static boolean shouldKillProcess() {
        if (StateBase.HTP_LEVEL == 3) {
            return true;
        }
        if (State.CPKG != null) {
            int ban_temp = State.CPKG.processRecordState.sceneState.htpTemp;
            return !(ban_temp <= 0 || ban_temp > PemCore.thermalTemp);
        }
        return false;
    }
    /**
     * Without navigation, goes straight to checkFrontPkg. With navigation, a reading in
     * [trigger[3], trigger[4]) shows the countdown once, and a reading at trigger[4] or above goes
     * to checkFrontPkg. With 46 and 48 as those slots, 47 shows the countdown and 49 reaches
     * checkFrontPkg.
     */
    private void handleNavState() {
        if (!State.NAV_STATE) {
            checkFrontPkg();
        } else {
            if (currentTemp >= triggerThresholds[3] && currentTemp < triggerThresholds[4] && !NaviUtils.speedLow) {
                // The flag is set before showing, so later ticks in the same band do not show a
                // second countdown.
                NaviUtils.speedLow = true;
                showCountdownDialog();
            }
            if (currentTemp >= triggerThresholds[4]) {
                checkFrontPkg();
            }
        }
    }

    /**
     * Decides what happens to the foreground app. If 30 minutes have passed since the last dialog
     * and the app's kill temperature is at or below the reading: with the screen on, the common
     * dialog is shown and timed; with the screen off, a kill is queued unless navigating, and the
     * dialog is deferred. Otherwise, with navigation or the screen on, a per-app time dialog is
     * shown. Otherwise the kill is queued at once.
     */
    private void checkFrontPkg() {
        long curTime = System.currentTimeMillis();
        // Example: with the last dialog at 600000 ms and the current time at 1500000 ms, the gap
        // of 900000 is under 1800000, so this branch is skipped.
        if (curTime - lastDialogTime >= dialogInterval &&
                State.CPKG != null && State.CPKG.processRecordState.sceneState.htpTemp <= currentTemp) {
            if (StateBase.SCREEN) {
                sendCommonDialog();
                saveDialogTimeStamp(curTime);
            } else {
                if (!State.NAV_STATE) {
                    handler.sendEmptyMessage(msgKillFront);
                }
                dialogPending = true;
            }
        } else if (State.NAV_STATE || StateBase.SCREEN) {
            if (State.CPKG != null && State.CPKG.processRecordState.sceneState.htpLevel != 3 &&
                    State.CPKG.processRecordState.sceneState.htpTemp <= currentTemp) {
                DialogUtils.showTimeDialog(State.CPKG.appState.userId, State.CPKG.packageName, getAppLabel(State.CPKG.packageName), false);
            }
        } else {
            handler.sendEmptyMessage(msgKillFront);
        }
    }

    /**
     * Returns the app's display label, or null when the package lookup fails.
     */
    public String getAppLabel(String pkgName) {
        String label = null;
        try {
            if (packageManager == null) {
                packageManager = PemCore.appContext.getPackageManager();
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            PackageManager pm = packageManager;
            label = packageInfo.applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Reads each configured camera's temperature. Each camera whose reading reaches its threshold
     * produces its own showTimeDialog call, so two hot cameras produce two calls.
     */
    private void checkCameraTemp() {
        State.PackageState pkg = State.CAMERA_PKG;
        if (pkg != null) {
            String pkgName = pkg.packageName;
            int userId = pkg.appState.userId;
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "checkCamera, CAMERA_PKG = " + pkgName);
            }
            for (CameraThreshold item : cameraThresholds) {
                int temp = readCameraTemp(item.cameraId);
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "temp:" + temp + ",CameraId: " + item.cameraId + ",thred:" + item.threshold);
                }
                if (temp >= item.threshold) {
                    DialogUtils.showTimeDialog(userId, pkgName, getAppLabel(pkgName), true);
                }
            }
        } else {
            VLog.d(TAG, "checkCamera, CAMERA_PKG is null");
        }
    }

    /**
     * A missing or non-numeric property yields -1, which stays below any threshold of zero or
     * more.
     */
    private int readCameraTemp(int cameraId) {
        int temp = -1;
        try {
            String temp_s = SystemProperties.get("persist.vendor.camera.temperature" + cameraId, "-1");
            temp = Integer.parseInt(temp_s);
        } catch (Exception e) {
            //ignore
        }
        return temp;
    }

    /**
     * The third constructor argument makes messages asynchronous, so sync barriers on the looper
     * do not hold them back.
     */
    public final class PolicyHandler extends Handler {
        final HighTemperaturePolicy outer = HighTemperaturePolicy.this;

        public PolicyHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgStart:
                    initLevel();
                    break;
                case msgCheckTemp:
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "start check temp");
                    }
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "NAVI state: " + State.NAV_STATE);
                    }
                    // Re-queued before any early exit, so the loop keeps running through engine
                    // mode and the quit return below.
                    handler.sendEmptyMessageDelayed(msgCheckTemp, checkPeriod);
                    if (engineMode) {
                        VLog.d(TAG, "mModeEngine, close the function");
                        break;
                    }
                    // At level 3 the camera check is skipped.
                    if (cameraCheckEnabled && StateBase.HTP_LEVEL < 3) {
                        if (State.CAMERA_PKG != null) {
                            checkCameraTemp();
                        }
                    }
                    currentTemp = TemperatureMonitor.getCoreTemp();
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG,
                                           "temp = " + currentTemp + ",oldLevel:" + StateBase.HTP_LEVEL + ", thred:" + triggerThresholds[0] + ","
                                                   + triggerThresholds[1] + "," + triggerThresholds[2]);
                    }
                    int newLevel = 0;
                    if (StateBase.HTP_LEVEL != 0) {
                        int quitThred = quitThresholds[0];
                        // At or below the exit threshold, the level drops straight to 0 and the
                        // tick returns, skipping kills and flash handling until the next tick.
                        if (currentTemp <= quitThred) {
                            newLevel = 0;
                            notifyLevelChanged(newLevel);
                            StateBase.HTP_LEVEL = newLevel;
                            putSystemInt("pem_htp_level", StateBase.HTP_LEVEL);
                            if (PemCore.isAndroid9) {
                                VLog.d(TAG, "quitThred = " + quitThred + ",exit HTPmode");
                            }
                            return;
                        }
                    }
                    // triggerThresholds[level] is the step to the next level. If the level is 0 or
                    // that step is reached, the level is recounted from all trigger slots and can
                    // rise. Otherwise it is recounted from the quit slots below the current level,
                    // so it can only hold or fall. Example with triggers 40..50 step 2 and quits
                    // 38,40: at level 2, a reading of 44 gives 3, 43 keeps 2, and 39 gives 1.
                    if ((StateBase.HTP_LEVEL != 0 && StateBase.HTP_LEVEL < triggerThresholds.length && currentTemp >= triggerThresholds[StateBase.HTP_LEVEL]) || StateBase.HTP_LEVEL == 0) {
                        for (int thred : triggerThresholds) {
                            if (currentTemp >= thred) {
                                newLevel++;
                            }
                        }
                    } else {
                        for (int i = 0; i < StateBase.HTP_LEVEL; i++) {
                            if (currentTemp > quitThresholds[i]) {
                                newLevel++;
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "newLevel = " + newLevel);
                    }
                    // notifyLevelChanged runs before HTP_LEVEL is updated, so listeners get the
                    // new level while StateBase still holds the old one. The level is also written
                    // to settings so initLevel can restore it.
                    if (StateBase.HTP_LEVEL != newLevel) {
                        notifyLevelChanged(newLevel);
                        StateBase.HTP_LEVEL = newLevel;
                        putSystemInt("pem_htp_level", StateBase.HTP_LEVEL);
                    }
                    // At level 3 the per-uid list is bypassed, since level 3 runs its own
                    // background kill below.
                    if (StateBase.HTP_LEVEL < 3) {
                        killUnderTemp(currentTemp);
                    }
                    // Only levels 1 and 3 act here; levels 2, 0 and above 3 do nothing.
                    switch (StateBase.HTP_LEVEL) {
                        case 3:
                            // Called with a null list instead of the explicit uid list that
                            // killUnderTemp builds.
                            killBackgroundProcesses(null);
                            handleNavState();
                            break;
                        case 2:
                            break;
                        case 1:
                            onLevelOne();
                            break;
                        case 0:
                            break;
                        default:
                            break;
                    }
                    if (sFrontLightEnabled) {
                        sCurrentFlashTemp = TemperatureMonitor.readLightTemp(SystemClock.elapsedRealtime());
                        if (sFrontLightEnabled && PemCore.isAndroid9) {
                            VLog.v(TAG, "current flash temp: " + sCurrentFlashTemp);
                        }
                        // Above 50, a broadcast is sent on every tick. On the first reading at or
                        // below 50, one more is sent, then nothing until it goes above 50 again.
                        // Readings 52, 53, 49, 48 broadcast on the first three only.
                        if (sCurrentFlashTemp > 50) {
                            TemperatureMonitor.broadcastFlashTemp();
                            if (sFlashCooling) {
                                sFlashCooling = false;
                            }
                        } else {
                            if (!sFlashCooling) {
                                TemperatureMonitor.broadcastFlashTemp();
                                sFlashCooling = true;
                            }
                        }
                        // Runs only while the camera is in use and the flash is over the high
                        // limit. The toast goes to the main thread, and the follow-up runnable
                        // comes two seconds later on this looper.
                        if (StateBase.T_CAMERA > 0 && sCurrentFlashTemp > sFrontLightHighTempThreshold) {
                            mainHandler.post(new ToastRunnable(this));
                            handler.postDelayed(new StateResetRunnable(this), 2000);
                        }
                        if (sFrontLightEnabled && sLastCameraValue != 0) {
                            // Undoes a nonzero camera value once the flash has cooled below the
                            // low limit.
                            if (StateBase.T_CAMERA > 0 && sCurrentFlashTemp < sFrontLightLowTempThreshold) {
                                setCameraValue(0);
                            }
                        }
                    }
                    break;
                // The package comes from event 0's extra. A dialog is shown unless its level is 3
                // or its kill temperature is above PemCore.thermalTemp.
                case msgJudgePkg:
                    State.PackageState current_pkg = (State.PackageState) msg.obj;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "MSG_JUDGE_PKG --------- " + current_pkg.packageName
                                           + ",level:" + current_pkg.processRecordState.sceneState.htpLevel + ",killProcTemp:" + current_pkg.processRecordState.sceneState.htpTemp);
                    }
                    if (current_pkg.processRecordState.sceneState.htpLevel != 3 && current_pkg.processRecordState.sceneState.htpTemp <= PemCore.thermalTemp) {
                        DialogUtils.showTimeDialog(current_pkg.appState.userId, current_pkg.packageName, getAppLabel(current_pkg.packageName), false);
                    }
                    break;

                // Same per-camera check as checkCameraTemp, but for the package passed with event
                // 32.
                case msgCameraCheck:
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "camera check, pkgName" + pkg.packageName);
                    }
                    for (CameraThreshold item : cameraThresholds) {
                        int temp = readCameraTemp(item.cameraId);
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "CameraId: " + item.cameraId + ",temp:" + temp + ",, thred:" + item.threshold);
                        }
                        if (temp >= item.threshold) {
                            DialogUtils.showTimeDialog(pkg.appState.userId, pkg.packageName, getAppLabel(pkg.packageName), true);
                        }
                    }
                    break;
                // Re-checks the current foreground app before stopping it, since the state may
                // have changed while the message waited. It is force-stopped only if
                // shouldKillProcess agrees and either navigation is off or the app is not flagged
                // nvWhite. The common-dialog flag is cleared first.
                case msgKillFront:
                    int current_level = State.CSTATE.ptary.processRecordState.sceneState.htpLevel;
                    int killProcTemp = State.CSTATE.ptary.processRecordState.sceneState.htpTemp;
                    if (current_level < 3 && killProcTemp <= PemCore.thermalTemp) {
                        VLog.d(TAG, "auto kill front pkg:" + State.CSTATE.ptary.packageName + ",level" + State.CSTATE.ptary.processRecordState.sceneState.htpLevel);
                        if (DialogUtils.commonDialogShowing) {
                            DialogUtils.commonDialogShowing = false;
                        }
                        if (shouldKillProcess() && (!State.NAV_STATE || !State.CSTATE.ptary.processRecordState.sceneState.nvWhite)) {
                            ForceStopUtils.forceStopPackage(State.CSTATE.ptary.packageName, State.CSTATE.uid);
                        } else {
                            VLog.d(TAG, "auto kill front pkg, navigation state : " + State.NAV_STATE);
                        }
                    }
                    break;
                case msgDeviceProvision:
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "mDeviceProvision = " + deviceProvisioned);
                    }
                    // Once setup is done, navigation helpers are set up and the observer is
                    // removed, so this runs only once.
                    if (deviceProvisioned == 1) {
                        NaviUtils.init();
                        PemCore.appContext.getContentResolver().unregisterContentObserver(deviceProvisionObserver);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Runs on the policy looper from msgStart. The level saved in settings is restored, defaulting
     * to 0, so a restart resumes where it left off. The first tick comes one full period later.
     */
    private void initLevel() {
        packageManager = PemCore.appContext.getPackageManager();
        loadDialogTimeStamp();
        StateBase.HTP_LEVEL = Settings.System.getInt(PemCore.appContext.getContentResolver(), "pem_htp_level", 0);
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "PEM_HPM init, HTP_LEVEL = " + StateBase.HTP_LEVEL);
        }
        handler.sendEmptyMessageDelayed(msgCheckTemp, checkPeriod);
    }

    /**
     * Maps outside events to policy work and always returns false, except that event 32 at level 3
     * also returns false early. Event 3 releases a deferred dialog, 32 handles a camera opening
     * when arg1 is 1, 0 queues a check of the package in extra, and 10000 sets engine mode.
     */
    @Override
    public boolean handleEvent(int event, int arg1, Object extra) {
        switch (event) {
            case 3: // screen
                final long curTime = System.currentTimeMillis();
                // All four conditions are needed: a level or foreground app that allows kills, a
                // deferred dialog, the screen now on, and 30 minutes since the last dialog.
                if (shouldKillProcess() && dialogPending && StateBase.SCREEN
                        && curTime - lastDialogTime >= dialogInterval) {
                    sendCommonDialog();
                    saveDialogTimeStamp(curTime);
                }
                break;
            case 32: // camera
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "E_CAMERA, mCheckCamera = " + cameraCheckEnabled + " CameraOpen:" + (arg1 == 1) + ", HTP_LEVEL:" + StateBase.HTP_LEVEL);
                }
                if (sFrontLightEnabled && arg1 == 1) {
                    TemperatureMonitor.broadcastFlashTemp();
                }
                if (sFrontLightEnabled && sLastCameraValue != 0) {
                    if (StateBase.T_CAMERA > 0 && sCurrentFlashTemp < sFrontLightLowTempThreshold) {
                        setCameraValue(0);
                    }
                }
                // At level 3 the tick already handles everything, so the camera check is not
                // queued.
                if (StateBase.HTP_LEVEL == 3) {
                    return false;
                }
                if (cameraCheckEnabled && arg1 == 1) {
                    handler.sendMessage(handler.obtainMessage(msgCameraCheck, 0, 0, extra));
                }
                break;
            case 0: // judge the given package
                if (engineMode) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "in mModeEngine, break check");
                    }
                    break;
                }
                if (shouldKillProcess()) {
                    handler.sendMessage(handler.obtainMessage(msgJudgePkg, 1, 0, extra));
                }
                break;
            case 10000: // mode engine
                // Inverted: arg1 of 1 or more clears engineMode and resumes checks, while 0 or
                // less sets it.
                engineMode = !(arg1 > 0);
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "E_MODE_ENGINE, mModeEngine = " + engineMode + " arg:" + arg1);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void onLevelOne() {
    }

    /**
     * fpsMap maps uid to kill temperature. Every uid whose kill temperature is at or below the
     * reading is collected. The foreground uid is pulled out and routed through handleNavState
     * instead, so it gets a dialog or navigation handling. All the others are stopped in one
     * background batch. Nothing happens while fpsMap is null.
     */
    private void killUnderTemp(int temp) {
        if (SceneMonitor2.fpsMap != null) {
            List<Integer> pkgUids = null;
            boolean hasFront = false;
            for (int i = 0; i < SceneMonitor2.fpsMap.size(); ++i) {
                int killTemp = SceneMonitor2.fpsMap.valueAt(i);
                // Entries whose kill temperature is above the reading are skipped; the rest of the
                // map is still checked. With {10050:40, 10060:45, 10070:50} and a reading of 46,
                // only the first two uids are taken.
                if (killTemp > temp) continue;
                int uid = SceneMonitor2.fpsMap.keyAt(i);

                // SparseIntArray keys are unique, so the foreground uid matches at most once.
                if (!hasFront && State.CSTATE != null && State.CSTATE.uid == uid) {
                    hasFront = true;
                } else {
                    if (pkgUids == null) {
                        pkgUids = new ArrayList<>();
                    }
                    pkgUids.add(uid);
                }
            }
            if (pkgUids != null) {
                killBackgroundProcesses(pkgUids);
            }
            if (hasFront) {
                handleNavState();
            }
        }
    }

    /**
     * Passes the new level to every registered item in array order.
     */
    private void notifyLevelChanged(final int level) {
        for (int i = 0; i < IoRegistry.nImplItems.length; i++) {
            IoRegistry.nImplItems[i].onValue(level);
        }
    }

    /**
     * The field is set before the prefs are touched, so 30-minute gating works in memory even when
     * storage fails. apply() writes asynchronously. The log shows the previous value, because it
     * runs before the assignment.
     */
    private void saveDialogTimeStamp(long time) {
        try {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "saveDialogTimeStamp, mLastDialogTime = " + lastDialogTime);
            }
            lastDialogTime = time;
            if (prefs == null) {
                prefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "htpm");
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "try to get shared preferences for save htpm_dialog");
                }
            }
            if (prefs != null) {
                if (prefsEditor == null) {
                    prefsEditor = prefs.edit();
                }
                if (prefsEditor != null) {
                    prefsEditor.putLong("htpm_dialog", lastDialogTime);
                    prefsEditor.apply();
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "saveDialogTimeStamp Error " + e.toString());
            }
        }
    }

    /**
     * Defaults to 0 when nothing is stored, so the first dialog after setup passes the 30-minute
     * check at once.
     */
    private void loadDialogTimeStamp() {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "initDialogTimeStamp -------");
        }
        try {
            if (prefs == null) {
                prefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "htpm");
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "try to get shared preferences for initDialogTimeStamp");
                }
            }
            if (prefs != null) {
                lastDialogTime = prefs.getLong("htpm_dialog", 0);
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "mLastDialogTime = " + lastDialogTime + ",curTime = " + System.currentTimeMillis() + ", interval = "
                                       + (System.currentTimeMillis() - lastDialogTime));
                }
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Makes sure PemCore has an ActivityManager, then runs the kill on a new thread, so the policy
     * looper is not blocked. If no ActivityManager can be obtained, nothing is killed.
     */
    public static void killBackgroundProcesses(List<Integer> pkgUids) {
        if (PemCore.isAndroid9) {
            VLog.d("PEM_HTP", "killBgProcess  ");
        }
        if (PemCore.activityManager == null) {
            PemCore.activityManager = (ActivityManager) PemCore.appContext.getSystemService(PemCore.appContext.ACTIVITY_SERVICE);
        }
        if (PemCore.activityManager != null) {
            new Thread(new HtpKillRunnable(pkgUids)).start();
        }
    }

    private void putSystemInt(String key, int value) {
        Settings.System.putInt(PemCore.appContext.getContentResolver(), key, value);
    }

    private void putSystemString(String key, String value) {
        Settings.System.putString(PemCore.appContext.getContentResolver(), key, value);
    }

    /**
     * The first call creates the singleton and registers it with SceneMonitor2. Later calls only
     * rename it and drop fpsMap, so killUnderTemp does nothing until the map is set again.
     */
    public static Policy obtain(String scene) {
        if (PemCore.isAndroid9) {
            VLog.v("PEM_HTP", "HighTemperaturePolicy obtain " + scene);
        }
        Policy extraPolicy = sInstance;
        if (extraPolicy == null) {
            sInstance = new HighTemperaturePolicy(scene);
            SceneMonitor2.setExtraPolicy(sInstance);
        } else {
            extraPolicy.name = scene;
            SparseIntArray fpsMap = SceneMonitor2.fpsMap;
            if (fpsMap != null) {
                fpsMap.clear();
                SceneMonitor2.fpsMap = null;
            }
        }
        return sInstance;
    }

    /**
     * Re-reads the provisioning flag on every change and lets msgDeviceProvision decide, on the
     * policy looper, whether setup has finished.
     */
    private class DeviceProvisionObserver extends ContentObserver {
        public DeviceProvisionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            deviceProvisioned = Settings.Global.getInt(PemCore.appContext.getContentResolver(), "device_provisioned", 1);
            handler.sendEmptyMessage(msgDeviceProvision);
        }
    }

    /**
     * Looks up the camera manager's setValue through reflection and calls it with key 26.
     * sLastCameraValue changes only after a successful call, so a failed reset to 0 is tried again
     * on the next tick or camera event.
     */
    void setCameraValue(int value) {
        Class<?> mClass = ReflectUtils.classForName("android.hardware.vivocamera.VivoCameraManager");
        Method mMethod = ReflectUtils.findMethod(mClass, "setValue", new Class[] {int.class, int.class});
        Object mInstance = ReflectUtils.getSingletonInstance(mClass);
        if (mClass != null && mMethod != null && mInstance != null) {
            try {
                mMethod.invoke(mInstance, 26, value);
                sLastCameraValue = value;
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "setValue: key: 26, value: " + value);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                if (PemCore.isAndroid9) {
                    VLog.e(TAG, "invoke error ", e);
                }
            }
        } else {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "initMethod mClass == null or mMethod == null");
            }
        }
    }

}

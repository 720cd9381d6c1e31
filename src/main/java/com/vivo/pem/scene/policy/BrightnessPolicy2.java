/*
 * Caps screen brightness in two ways: by ambient-light rules for specially marked apps, and by
 * temperature-to-brightness tables chosen per package. setAttribute fills the configuration: lux
 * thresholds, minimum brightness, temperature tables and type rules. dispatch enables the policy
 * and posts message 0, so the handler thread resolves reflective setters on the power service and
 * a display-enhance manager and registers a settings observer. handleEvent reacts to package state
 * (0), lux changes (2), temperature checks (33) and car-mode process events (50/51), and most
 * writes pass through applyBrightness. accept disables the policy and sends -1 to restore if a
 * lux/app cap is active.
 */
package com.vivo.pem.scene.policy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.alarm.TypeUtils.TypeRegistration;
import com.vivo.pem.core.alarm.TypeUtils.TypeCallback;
import com.vivo.pem.core.alarm.TypeUtils.TypeKey;
import com.vivo.pem.scene.SceneMonitor2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * 高温条件下调节亮度
 */
public class BrightnessPolicy2 extends Policy implements TypeCallback{
    private static String TAG = "BrightnessPly";
    /**
     * Shared instance, created by the first getInstance call and only renamed on later calls.
     */
    private static BrightnessPolicy2 instance;
    /**
     * True while a lux/app cap from handleEvent case 0 or 2 is in effect; accept and the release
     * branches use it to know that -1 must be sent.
     */
    private boolean actionDone = false;
    private int minBrightness = -1; //application need min brightness
    private boolean special = false; //special brightness in app
    private int enterLux = -1;  //in this lux enter app need
    private int quitLux = -1;  //out this lux quit app need
    private final int reserved = 0;
    private final int priority2 = 1;
    private String brandPath = null;  //path read for the screen brand
    /**
     * Mirrors the "lock_screen_bright_on" setting (true when it equals 1); updated by
     * LockBrightObserver and read by getLockBrightness.
     */
    private boolean lockBrightOn = false;    //lock screen val
    private BrightnessHandler handler = null;
    private LockBrightObserver lockObserver = null;
    private PowerManager powerManager = null;           //for set brightness
    /**
     * Resolved by initSetBrightnessMethod on the power manager's inner service object;
     * setMaxMethodResolved stops a second lookup.
     */
    private Method setMaxBrightnessMethod = null;
    private Object powerService = null;
    private boolean setMaxMethodResolved = false;
    /**
     * Last value actually delivered; applyBrightness skips a request equal to it, and handler
     * message 1 re-sends it through the percent interface.
     */
    public int appliedBrightness = 0;
    /**
     * Keeps the TemperatureMonitor request and cancel for tag "brightness" paired, so each is made
     * once per table switch.
     */
    public boolean tempNotifyRequested = false;
    /**
     * Table row used while lock-screen mode is on; values of 0 or less disable both the
     * substitution in getLockBrightness and the observer's replay.
     */
    private int lockBrightLevel = -1;
    /**
     * Request as received by applyBrightness before lock substitution, so the observer can replay
     * it when the lock setting changes.
     */
    private int lastSetBrightness = 0;
    private Method setPercentMethod = null;
    private boolean percentMethodInited = false;
    /**
     * Debounce delay for message 1 posted by handleEvent case 1.
     */
    private long delayMs = 3000;
    private Class<?> displayEnhanceClass;
    private Object displayEnhanceManager;
    /**
     * When true, tables with index 10 or more read their second column as nits and convert it with
     * BrightnessUtils.getBriByNit.
     */
    private boolean useNitConfig;

    /**
     * Runs on SceneMonitor2's looper and is created as asynchronous (third constructor argument),
     * so all setup and the observer callbacks run on that thread.
     */
    public final class BrightnessHandler extends Handler {
        public BrightnessHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the one-time setup posted by dispatch; message 1 re-sends
            // appliedBrightness through the percent setter after the car-mode debounce.
            switch (msg.what) {
                case 0:
                    // Reads powerManager, which dispatch assigns before posting this message.
                    initSetBrightnessMethod();
                    registerLockObserver();
                    initBrightnessState();
                    initNewBrightnessMethod();
                    break;
                case 1:
                    setNewBrightness(appliedBrightness);
                    break;
            }
        }
    }

    public BrightnessPolicy2(String name) {
        super(name);
        // The handler exists from construction on, so dispatch can post to it and setAttribute can
        // pass it to TypeUtils.parseRules.
        handler = new BrightnessHandler(SceneMonitor2.getLooper());
    }

    private void initBrightnessState() {
        try {
            // Seeds the shared StateBase.BRIGHTNESS with the current system value, or -1 if the
            // setting is absent; applyBrightness compares requests against it.
            StateBase.BRIGHTNESS = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "initBrightnessState, brightness = "
                        + StateBase.BRIGHTNESS + "  is manul mode "
                        + PemUtils2.enabledFlag);
            }
        } catch (Exception e) {
            VLog.e(TAG, "falied to initBrightnessState cause " + e);
        }
    }

    /**
     * Converts the level to a fraction with BrightnessUtils.calDiscount and passes it to
     * setBrightnessPolicyLimitPercent; until initNewBrightnessMethod succeeds it only logs.
     */
    private void setNewBrightness(int brightness) {
        try {
            if (setPercentMethod != null) {
                float percent = BrightnessUtils.calDiscount(brightness);
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "setNewBrightness successefully ,val = "
                            + brightness + ", percent = " + percent);
                }
                setPercentMethod.invoke(displayEnhanceManager, percent);
            } else {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "setNewBrightness error mBriSetMethod is null");
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "setNewBrightness error " + e.toString());
        }
    }

    /**
     * Returns true only when a new value was delivered. For example, with downFlag false and
     * system brightness 200, a request of 150 proceeds and one of 255 is rejected.
     */
    private boolean applyBrightness(int thisSetBri) {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "down:" + downFlag + ", thisSetBri:" + thisSetBri +
                    ", systemBri:" + StateBase.BRIGHTNESS +
                    ", lastSetBri:" + lastSetBrightness +
                    ", is using percent interface:" + BrightnessUtils.isBrightnessForced() +
                    ", mLockBriLevel:" + lockBrightLevel);
        }
        // Without downFlag a cap may only lower brightness; -1, the restore value, passes whenever
        // StateBase.BRIGHTNESS is 0 or more.
        if (!downFlag && thisSetBri >= StateBase.BRIGHTNESS) {
            return false;
        }

        // Saved before lock substitution so a later lock-mode change can recompute from the
        // original request.
        lastSetBrightness = thisSetBri;
        thisSetBri = getLockBrightness(thisSetBri);
        // Compares after substitution, so two requests that map to the same lock level send
        // nothing the second time.
        if (appliedBrightness == thisSetBri) {
            return false;
        }

        try {
            // Uses the reflective power-service override when BrightnessUtils.isBrightnessForced
            // is false; otherwise setBrightness picks between the percent setter and
            // BrightnessUtils.setMaxBrightness.
            if (!BrightnessUtils.isBrightnessForced()) {
                //Dont use percent interface method
                if (setMaxBrightnessMethod == null) {
                    if (PemCore.isAndroid9) {
                        VLog.i(TAG, "pem set max brightness method is null. skip");
                    }
                    return false;
                }
                setMaxBrightnessMethod.invoke(powerService, thisSetBri);
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "set max system brightness to:" + thisSetBri);
                }
            } else {
                setBrightness(thisSetBri);
            }

            // Updated only after a delivery without exception, so a failed request is retried when
            // the same value comes again.
            appliedBrightness = thisSetBri;
            return true;
        } catch (Exception e) {
            VLog.d(TAG, "failed to set brightness cause " + e);
        }

        return false;
    }

    /**
     * Picks the row just below the first threshold above the current temperature, assuming temps
     * ascend. With temps {40,45,50}, brightness {-1,200,150} and 47°C, row 1 gives 200; at 52°C
     * the last row gives 150. Cooling from row 1 to 44°C holds, since 45-44=1 is under mBufferTemp
     * 2, while 43°C moves to row 0 and sends -1.
     */
    private void setBrightnessForTemp() {
        try {
            // Works on a copy so the car-mode shift never changes the configured table.
            final TempBrightnessTable tempCurTB = new TempBrightnessTable(currentTable);

            // In car mode with PemUtils2.lastIndex above 0, rows from 1 take the next row's
            // brightness and the last row keeps its own. For example {-1,200,150,100} becomes
            // {-1,150,100,100}.
            if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
                for (int i=1; i<currentTable.brightnesses.length-1; ++i) {
                    tempCurTB.brightnesses[i] = currentTable.brightnesses[i+1];
                }

                for (int i=0; i<currentTable.brightnesses.length; ++i) {
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "setBrightnessForTemp, tempCurTB.mBrightness "
                                + i + " , " + tempCurTB.brightnesses[i]
                                + ", mCurTB.mBrightness = " + currentTable.brightnesses[i]);
                    }
                }
            }

            for (int i=0; i<tempCurTB.size; ++i) {
                if (PemCore.thermalTemp < tempCurTB.temps[i]) {
                    if (i > 0) {
                        // Hysteresis: a row at or above i is kept until the temperature sits at
                        // least mBufferTemp below that row's threshold; staying in row i-1 skips
                        // this check and re-sends, which applyBrightness then drops as a repeat.
                        if (mCurTBIndex >= i) {
                            int tempDiffValue = tempCurTB.temps[mCurTBIndex] - PemCore.thermalTemp;
                            if (PemCore.isAndroid9) {
                                VLog.v(TAG, "setBrightnessForTemp, temp reduce " + tempDiffValue + ", mBufferTemp = " + mBufferTemp);
                            }
                            if (tempDiffValue < mBufferTemp) {
                                return;
                            }
                        }

                        // Row i-1 is the highest threshold not above the current temperature; a
                        // negative entry means no cap and is sent as -1.
                        mCurTBIndex = i - 1;
                        if (tempCurTB.brightnesses[mCurTBIndex] >= 0) {
                            applyBrightness(tempCurTB.brightnesses[mCurTBIndex]);
                        } else {
                            applyBrightness(-1);
                        }

                        // Marks a row as selected so cooling below the first threshold later takes
                        // the restore path.
                        tempActive = true;
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "setBrightnessForTemp to " + tempCurTB.brightnesses[mCurTBIndex]
                                    + ", curTemp = " + PemCore.thermalTemp
                                    + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
                        }
                        return;
                    } else {
                        // Temperature is below the first threshold: restore only if a row was
                        // active, again subject to the mBufferTemp hysteresis.
                        if (tempActive) {
                            if (mCurTBIndex >= i) {
                                int tempDiffValue = tempCurTB.temps[mCurTBIndex] - PemCore.thermalTemp;
                                if (PemCore.isAndroid9) {
                                    VLog.v(TAG, "setBrightnessForTemp, temp reduce " + tempDiffValue + ", mBufferTemp = " + mBufferTemp);
                                }
                                if (tempDiffValue < mBufferTemp) {
                                    return;
                                }
                            }

                            tempActive = false;
                            mCurTBIndex = -1;
                            applyBrightness(-1);
                            if (PemCore.isAndroid9) {
                                VLog.v(TAG, "setBrightnessForTemp -1 to recover bright, curTemp = " + PemCore.thermalTemp + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
                            }
                            return;
                        } else {
                            if (PemCore.isAndroid9) {
                                VLog.v(TAG, "setBrightnessForTemp not match any, so return, curTemp = " + PemCore.thermalTemp + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
                            }
                            return;
                        }
                    }
                } else if (i == tempCurTB.size-1) {
                    mCurTBIndex = i;
                    if (tempCurTB.brightnesses[i] >= 0) {
                        applyBrightness(tempCurTB.brightnesses[i]);
                    } else {
                        applyBrightness(-1);
                    }

                    tempActive = true;
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "setBrightnessForTemp max to " + tempCurTB.brightnesses[i]
                                + ", curTemp = " + PemCore.thermalTemp
                                + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
                    }
                    return;
                }
            }

            // Reached only for an empty table, since every pass of the loop returns at the latest
            // on its last row.
            VLog.v(TAG, "setBrightnessForTemp not match any, curTemp = " + PemCore.thermalTemp
                    + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
        } catch (Exception e) {
            VLog.v(TAG, "setBrightnessForTemp error ", e);
        }
    }

    /**
     * The first call creates the instance and registers it with SceneMonitor2.setFpsPolicy; later
     * calls only replace the name.
     */
    public static Policy getInstance(String name) {
        if (instance == null) {
            instance = new BrightnessPolicy2(name);
            //Register the new instance with the scene monitor
            SceneMonitor2.setFpsPolicy(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    /**
     * Parses the first line of the file at the given path as an integer; any exception is logged
     * and yields -1.
     */
    private int getScreenBrand(String brandName) {
        int brandVal = -1;
        try {
            String valString = PemCore.readFirstLine(brandName);
            brandVal = Integer.parseInt(valString);
        } catch (Exception e) {
            VLog.e(TAG, "get Screen Brand failed " + e);
        }

        return brandVal;
    }

    /**
     * Stops the policy and returns true in every case; when already disabled nothing changes.
     */
    @Override
    public boolean accept(Object obj) {
        if (!enabled) {
            return true;
        }

        enabled = false;
        // Only the lux/app cap tracked by actionDone is restored here.
        if (actionDone) {
            applyBrightness(-1);
            actionDone = false;
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, name + " stop");
        }

        return true;
    }
    /**
     * In car mode the level goes through the percent setter; otherwise through
     * BrightnessUtils.setMaxBrightness with tag "TEMP".
     */
    private void setBrightness(int brightness)
    {
        if (PemUtils2.carModeSupported) {
            setNewBrightness(brightness);
        } else {
            BrightnessUtils.setMaxBrightness(brightness, "TEMP", true);
        }
    }

    /**
     * Looks up the display-enhance singleton through its getInstance and the float limit setter;
     * percentMethodInited is set only after that succeeds, so a failure is retried on the next
     * message 0.
     */
    private void initNewBrightnessMethod() {
        try {
            if (!percentMethodInited) {
                displayEnhanceClass = Class.forName("vivo.common.AbsVivoDisplayEnhanceManager");
                Method getInstanceMethod = displayEnhanceClass.getDeclaredMethod("getInstance");
                getInstanceMethod.setAccessible(true);
                displayEnhanceManager = getInstanceMethod.invoke(null);
                setPercentMethod = displayEnhanceClass.getDeclaredMethod("setBrightnessPolicyLimitPercent", float.class);
            }
            if (setPercentMethod != null) {
                percentMethodInited = true;
            } else {
                if (PemCore.isAndroid9) {
                    VLog.e(TAG, "initNewBriMethod fail ");
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "initNewBriMethod error " + e.toString());
        }
    }

    /**
     * Starts the policy once; repeat calls while enabled return at once. Setup runs later on the
     * handler's looper, so an event handled right here may run before the setters are resolved,
     * and applyBrightness then declines.
     */
    @Override
    public boolean dispatch(int type, Object obj) {
        if (enabled) {
            return true;
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, name + " start");
        }
        powerManager = (PowerManager)
                PemCore.appContext.getSystemService(Context.POWER_SERVICE);
        if (handler != null)
        {
            handler.sendEmptyMessage(0);
        }
        enabled = true;

        // A package state passed in is evaluated at once as event 0.
        if (obj != null)
            handleEvent(0, 0, obj);

        return true;
    }

    @Override
    public Object handle(int type, Object obj) {
        return null;
    }

    /**
     * Returns true for every event code, handled or not.
     */
    @Override
    public boolean handleEvent(int what, int value, Object obj) {
        switch (what) {
            case 0: { // package state
                PackageState state = (PackageState)obj;
                int thisSetBri = minBrightness;
                if (state != null) {
                    // tempBt selects a temperature table; it is -2 when onAppChanged cleared it,
                    // which fails the range check below.
                    int tempIndex = state.processRecordState.sceneState.tempBt;
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "pkg :[" + state.packageName + "], temp-bri index:" + tempIndex);
                    }
                    // A usable table is made current, the row is reset so the next check selects
                    // from scratch, notifications are requested once, and the current temperature
                    // is evaluated through case 33.
                    if (tempIndex >= 0 && tempTables.length > tempIndex && tempTables[tempIndex] != null) {
                        currentTable = tempTables[tempIndex];  //point current TB
                        mCurTBIndex = -1; //TB change

                        if (!tempNotifyRequested) {
                            tempNotifyRequested = true;
                            TemperatureMonitor.requestTempNotify(true, "brightness");
                            if (PemCore.isAndroid9) {
                                VLog.v(TAG, "requestTempNotify true");
                            }
                        }

                        handleEvent(33, PemCore.thermalTemp, null);
                    } else if (tempNotifyRequested) {
                        currentTable = null;
                        tempNotifyRequested = false;
                        TemperatureMonitor.requestTempNotify(false, "brightness");
                        applyBrightness(-1);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "requestTempNotify false");
                        }
                    }

                    // With downFlag the lux/app rules are skipped and only temperature caps apply.
                    if (downFlag) {
                        break;
                    }

                    // limitSpecBrightness and limitBrightnessOut of 0 or more mark the app; a
                    // positive limitBrightness replaces minBrightness as the low-light cap.
                    special = state.processRecordState.sceneState.limitSpecBrightness >= 0 ? true : false;
                    outLimitApp = state.processRecordState.sceneState.limitBrightnessOut >= 0 ? true : false;
                    if (state.processRecordState.sceneState.limitBrightness > 0) {
                        thisSetBri = state.processRecordState.sceneState.limitBrightness;
                    }
                }

                if (!downFlag) {
                    // Low light with a special app caps first, bright light with an outside-limit
                    // app caps second, otherwise an active cap is released. For example enterLux
                    // 10, lux 5 and system brightness 120 with a cap of 80 sends 80.
                    if (StateBase.LIGHT_LUX <= enterLux && special &&
                            StateBase.BRIGHTNESS >= thisSetBri) {
                        applyBrightness(thisSetBri);
                        actionDone = true;
                    } else if (StateBase.LIGHT_LUX > quitLux && outLimitApp) {
                        applyBrightness(state.processRecordState.sceneState.limitBrightnessOut);
                        actionDone = true;
                    } else if (actionDone) {
                        applyBrightness(-1);
                        actionDone = false;
                    }

                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "mActionDone:" + actionDone + ",Lux:" + StateBase.LIGHT_LUX
                                + ",quitLux:" + quitLux + ",enterLux:" + enterLux + ",mode:"
                                + PemUtils2.enabledFlag + ",minB:" + minBrightness
                                + ",mSpecial:" + special + ",mOutLimitAPP: "
                                + outLimitApp + ", TB = " + state.processRecordState.sceneState.tempBt);
                    }
                }
                break;
            }
            case 1:
                // Car-mode debounce: each event cancels the pending message 1 and reposts it, so a
                // burst ends in one re-send delayMs (3000 ms) after the last event.
                if (PemUtils2.carModeSupported) {
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, delayMs);
                }
                break;
            case 2: // light lux changed
                if (!downFlag) {
                    // Lux rules are paused while a temperature table (useTemp true) is current;
                    // tables configured from index TT_LIMIT_BRI_BASE have useTemp false and leave
                    // them active.
                    if (currentTable != null && currentTable.useTemp) {
                        break;
                    }

                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "mActionDone:" + actionDone + ",Lux:" + StateBase.LIGHT_LUX
                                + ",quitLux:" + quitLux + ",enterLux:" + enterLux + ",mode:"
                                + PemUtils2.enabledFlag);
                    }

                    // Release needs lux at or above quitLux and capping needs lux at or below
                    // enterLux, so with enterLux below quitLux the band between them keeps the
                    // current state.
                    if (actionDone && StateBase.LIGHT_LUX >= quitLux && !outLimitApp) {
                        applyBrightness(-1);
                        actionDone = false;
                    }

                    if (!actionDone && special && StateBase.LIGHT_LUX <= enterLux) {
                        // Caps only when the system brightness is currently above minBrightness.
                        if (StateBase.BRIGHTNESS > minBrightness) {
                            applyBrightness(minBrightness);
                            actionDone = true;
                        }
                    }
                }
                break;
            case 33: // check temperature
                if (currentTable != null) {
                    setBrightnessForTemp();
                }
                break;
            case 51: // process status change
                if (PemUtils2.carModeSupported) {
                    // For this event obj must be an Integer process id.
                    int pid = (Integer) obj;
                    if (value == 0) {
                        // A matching id in value 0 clears PemUtils2.lastIndex to -1, which ends the row
                        // shift, and then re-evaluates.
                        if (PemUtils2.lastIndex > 0 && pid == PemUtils2.lastIndex) {
                            PemUtils2.lastIndex = -1;
                            if (PemCore.isAndroid9) {
                                VLog.d(TAG, "carmode exit for process remove, pid = " + pid);
                            }
                            if (currentTable != null) {
                                setBrightnessForTemp();
                            }
                        }
                    }
                }
                break;
            case 50: // process scene change
                // Re-evaluates the table so the car-mode row shift follows the current
                // PemUtils2.lastIndex.
                if (PemUtils2.carModeSupported) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "carmode change for pidScene: " + value);
                    }
                    if (currentTable != null) {
                        setBrightnessForTemp();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Active only with downFlag, a positive lockBrightLevel and lock mode on. Once the selected
     * row reaches lockBrightLevel, that row's brightness replaces the request; with level 1, row 2
     * and brightness {-1,200,150}, 150 becomes 200. A null currentTable throws inside the try and
     * the request is returned unchanged.
     */
    private int getLockBrightness(int thisSetBri) {
        if (downFlag && lockBrightLevel > 0
                && lockBrightOn) {
            try {
                final TempBrightnessTable tempCurTB = new TempBrightnessTable(currentTable);

                // Same car-mode row shift as setBrightnessForTemp, so both read the same row
                // values.
                if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
                    for (int i=1; i<currentTable.brightnesses.length-1; ++i) {
                        tempCurTB.brightnesses[i] = currentTable.brightnesses[i+1];
                    }

                    for (int i=0; i<currentTable.brightnesses.length; ++i) {
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "getLockBrightness, tempCurTB.mBrightness "
                                    + i + " , " + tempCurTB.brightnesses[i]
                                    + ", mCurTB.mBrightness = " + currentTable.brightnesses[i]);
                        }
                    }
                }

                if (lockBrightLevel <= mCurTBIndex && lockBrightLevel < tempCurTB.brightnesses.length) {
                    int lockBri =  tempCurTB.brightnesses[lockBrightLevel];
                    // A non-positive lock entry means no cap and becomes -1.
                    thisSetBri = lockBri > 0 ? lockBri : -1;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "lock to " + thisSetBri);
                    }
                }
            } catch (Exception e) {
                VLog.d(TAG, "failed to getLockBrightness cause " + e);
            }
        }
        return thisSetBri;
    }

    /**
     * Runs on the policy handler; when the lock setting flips it replays lastSetBrightness (or -1
     * if that is 0 or less) so the new lock state takes effect.
     */
    private class LockBrightObserver extends ContentObserver {
        public LockBrightObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                if (lockBrightLevel <= 0) {
                    return;
                }
                lockBrightOn = Settings.System.getInt(PemCore.appContext.getContentResolver(),
                        "lock_screen_bright_on", 0) == 1;
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "lockBright mode change:" + lockBrightOn);
                }
                applyBrightness((lastSetBrightness > 0) ? lastSetBrightness : -1);
            } catch (Exception e) {
                VLog.e(TAG, "BrightnessLockObserver error cause:" + e);
            }
        }
    }

    /**
     * Registers at most once, watching "lock_screen_bright_on" and its descendant URIs.
     */
    private void registerLockObserver() {
        if (lockObserver != null) {
            return;
        }
        lockObserver = new LockBrightObserver(handler);
        Uri brightCfgUri = Settings.System.getUriFor("lock_screen_bright_on");
        ContentResolver resolver = PemCore.appContext.getContentResolver();
        if (resolver != null) {
            resolver.registerContentObserver(brightCfgUri, true, lockObserver);
        }
    }

    /**
     * initialize set brightness method
     */
    private void initSetBrightnessMethod() {
        // Reads PowerManager's hidden mService field and looks up
        // setScreenBrightnessOverrideFromPem(int) on its runtime class; on any exception the
        // method stays null and applyBrightness skips the non-forced path.
        try {
            if (!setMaxMethodResolved) {
                Class<?> pmClazz = Class.forName(PowerManager.class.getName());
                Field mServiceField = pmClazz.getDeclaredField("mService");
                mServiceField.setAccessible(true);
                powerService = mServiceField.get(powerManager);
                setMaxBrightnessMethod = Class
                        .forName(powerService.getClass().getName())
                        .getDeclaredMethod("setScreenBrightnessOverrideFromPem",
                                int.class);
                setMaxBrightnessMethod.setAccessible(true);
                if (setMaxBrightnessMethod == null) {
                    if (PemCore.isAndroid9) {
                        VLog.e(TAG, "falied to get brightness set method");
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "get brightness set method sucess");
                    }
                    setMaxMethodResolved = true;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "falied to get brightness set method cause " + e);
        }
    }

    /**
     * Reads nothing from the parser; all settings arrive through setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean append)
            throws IllegalArgumentException {

    }

    /**
     * Set by "down" above 0. When true, applyBrightness accepts values not below the system
     * brightness, the lux/app rules are skipped and lock substitution is enabled.
     */
    private boolean downFlag = false;

    @Override
    public void setAttribute(String name, String value)
            throws IllegalArgumentException {
        // Unknown names are ignored; a non-numeric value throws NumberFormatException, a subclass
        // of the declared IllegalArgumentException.
        if (name.equals("minBrightness")) {
            minBrightness = Integer.valueOf(value);
        } else if (name.equals("enterLux")) {
            enterLux = Integer.valueOf(value);
        } else if (name.equals("quitLux")) {
            quitLux = Integer.valueOf(value);
        } else if (name.equals("specialBri")) {
            // specialBri changes minBrightness only when the camera effect property equals the
            // literal shown; the default "PD" never matches.
            String effect = SystemProperties.get("ro.vivo.product.camera.effect", "PD");
            if (effect.equals("PD1708C")) {
                minBrightness = Integer.valueOf(value);
            }
        } else if (name.equals("type")) {
            // Each key feeds both registrations: policySlotTemp reaches LimitBrightnessCallback
            // and policySlot reaches this class's callbacks; the numeric argument differs per key.
            TypeUtils.parseRules(value, 1, policySlotTemp, handler, Policy.collectNames);
            TypeUtils.parseRules(value, 1, policySlot, handler, Policy.collectNames);
        } else if (name.equals("suptype")) {
            TypeUtils.parseRules(value, 0, policySlotTemp, handler, Policy.collectNames);
            TypeUtils.parseRules(value, 0, policySlot, handler, Policy.collectNames);
        } else if (name.equals("subtype")) {
            TypeUtils.parseRules(value, 2, policySlotTemp, handler, Policy.collectNames);
            TypeUtils.parseRules(value, 2, policySlot, handler, Policy.collectNames);
        } else if (name.equals("down")) {
            downFlag = Integer.valueOf(value) > 0 ? true : false;
        } else if (name.equals("bTemp")) {
            mBufferTemp = Integer.valueOf(value);
        } else if (name.equals("use_nit_config")) {
            // Only takes effect when BrightnessUtils.enabled, and must come before the table
            // entries it should affect, because setTempArray reads it while parsing.
            useNitConfig = Integer.parseInt(value) == 1 && BrightnessUtils.enabled;
        } else if (name.startsWith(CFG_TEMPBRI_ARRAY)) {
            // For example "tempArray_3" splits into "temp" and "3" and configures table 3;
            // "tempByNitArray_" names do not start with "tempArray_", so they reach the next
            // branch.
            String [] tmp = name.split("Array_");
            if (tmp.length != 2) {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "tempArray_ error");
                }
            } else {
                setTempArray(Integer.valueOf(tmp[1]), value);
            }
        } else if (name.startsWith(CFG_TEMPBYNIT_ARRAY)) {
            String [] tmp = name.split("ByNitArray_");
            if (tmp.length != 2) {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "tempByNitArray_ error");
                }
            } else {
                setTempArray(Integer.valueOf(tmp[1]), value);
            }
        } else if ("brandPath".equals(name)) {
            // Must be set before "minBri", which reads the brand file at this path.
            brandPath = value;
        } else if ("minBri".equals(name)) {
            try {
                int brand = getScreenBrand(brandPath);
                // Entries are separated by ':' and read as brand-min-enter-quit; with brand 2,
                // "1-80-10-500:2-60-5-300" sets 60, 5 and 300. A later matching entry overwrites
                // an earlier one, and values set before a parse error stay.
                String [] splits = value.split(":");
                for (int i = 0; i < splits.length; i++) {
                    if (Integer.parseInt(splits[i].split("-")[0]) == brand) {
                        String [] threeSec = splits[i].split("-");
                        this.minBrightness = Integer.parseInt(threeSec[1]);
                        this.enterLux = Integer.parseInt(threeSec[2]);
                        this.quitLux = Integer.parseInt(threeSec[3]);
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "brand:" + splits[i]
                                    + ",minBrightness:" + this.minBrightness
                                    + ",enterLux:" + this.enterLux
                                    + ",quitLux" + this.quitLux);
                        }
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e.getMessage());
            }
        } else if ("lock_bright_level".equals(name)) {
            lockBrightLevel = Integer.valueOf(value);
        }
    }

    /**
     * Value format is "temp,brightness;..." in ascending temperature, e.g. "40,-1;45,200;50,150"
     * builds a three-row table. Indices of 100 or more are stored at index-100 with useTemp false,
     * and nit conversion applies to stored indices of 10 or more.
     */
    private void setTempArray(int index, String value) {
        boolean useTemp = true;
        if (index >= TT_LIMIT_BRI_BASE) {
            index = index - TT_LIMIT_BRI_BASE;
            useTemp = false;
        }

        if (tempTables.length <= index) {
            // Grows the array to index+1; setting the same index again replaces that table.
            resizeTempTable(index+1);
        }
        String[] tars = value.split(";");
        tempTables[index] = new TempBrightnessTable(tars.length, useTemp);
        for (int i=0; i<tars.length; ++i) {
            String[] val = tars[i].split(",");
            tempTables[index].temps[i] = Integer.valueOf(val[0]);
            if (useNitConfig && index >= 10) {
                tempTables[index].brightnesses[i] = BrightnessUtils.getBriByNit(Integer.valueOf(val[1]));
            } else {
                tempTables[index].brightnesses[i] = Integer.valueOf(val[1]);
            }

            if (PemCore.isAndroid9) {
                VLog.v(TAG, "TB[" + index
                        + "][" + i
                        + "] = " + tempTables[index].temps[i]
                        + ", " + tempTables[index].brightnesses[i]);
            }
        }
    }

    /**
     * Copies the existing tables into a larger array; the new slots stay null, which handleEvent
     * case 0 checks before use.
     */
    private void resizeTempTable(int newSize) {
        final TempBrightnessTable[] temp = new TempBrightnessTable[newSize];
        for (int i=0; i<tempTables.length; ++i) {
            temp[i] = tempTables[i];
        }
        tempTables = temp;
    }

    /**
     * Set in handleEvent case 0 from limitBrightnessOut and read by case 2 to keep an
     * outside-limit cap in bright light.
     */
    private boolean outLimitApp = false;   //outSideLimitApp
    /**
     * Field initializers run before the constructor body: policySlot delivers tempBt values
     * through this class, and policySlotTemp delivers limitBrightnessOut values through
     * LimitBrightnessCallback.
     */
    private TypeRegistration policySlot = TypeUtils.createRegistration(this);
    private TypeRegistration policySlotTemp = TypeUtils.createRegistration(new LimitBrightnessCallback());

    /**
     * Takes rule values of magnitude 100 or more: "150" sets limitBrightnessOut to 150, "-100" or
     * below also flags the key for removal, and values between -100 and 100 are rejected as null.
     * This is the counterpart of the outer createValue, which keeps only those smaller values.
     */
    public class LimitBrightnessCallback implements TypeCallback {
        @Override
        public void onAppChanged(PackageState state) {
            if (state == null) return;
            // Clears the special-brightness mark on every app change, so a low-light cap needs a
            // fresh rule.
            state.processRecordState.sceneState.limitSpecBrightness = -1;
        }

        @Override
        public void applyValue(PackageState state, Object note) {
            if (state != null && note != null) {
                state.processRecordState.sceneState.limitBrightnessOut = (Integer) note;
            }
        }

        @Override
        public Object createValue(TypeKey key, String value) {
            if (value == null) return null;

            Integer val = Integer.valueOf(value);
            if (val < 100 && val > -100) {
                return null;
            }

            if (PemCore.isAndroid9) {
                VLog.v(TAG, key.type + ":" + key.subType +
                        " islimitBrightness will to :" + value);
            }

            if (val <= -100) {
                key.remove = true; //need to remove
            }

            return val;
        }
    }

    /**
     * Resets tempBt to -2 unless tempBtEnabled, so an app without a matching rule selects no
     * table.
     */
    @Override
    public void onAppChanged(PackageState state) {
        if (state == null) {
            return;
        }

        if (!state.processRecordState.sceneState.tempBtEnabled) {
            state.processRecordState.sceneState.tempBt = -2;
        }
    }

    /**
     * Stores the rule value as the temperature-table index, unless tempBtEnabled is set.
     */
    @Override
    public void applyValue(PackageState state, Object note) {
        if (state == null) {
            return;
        }

        if (!state.processRecordState.sceneState.tempBtEnabled) {
            if (note != null) {
                state.processRecordState.sceneState.tempBt = (Integer) note;
            }
        }
    }

    /**
     * Accepts values strictly between -100 and 100: "3" selects tempTables[3], "-1" is returned
     * and flags the key for removal, and "150" is rejected as null.
     */
    @Override
    public Object createValue(TypeKey key, String value) {
        if (value == null) return null;
        Integer val = Integer.valueOf(value);
        if (val < 100 && val > -100) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, key.type + ":" + key.subType +
                        " tempBrightness will to :" + value);
            }
            if (val < 0) {
                key.remove = true; //need to remove
            }

            return val;
        } else {
            return null;
        }
    }

    /**
     * Parallel arrays with one row per threshold; the copy constructor makes new arrays, so edits
     * to a copy leave the source untouched.
     */
    public static class TempBrightnessTable {
        public final int size;
        public final boolean useTemp;
        public final int [] temps;
        public final int [] brightnesses;

        public TempBrightnessTable(int sizeN, boolean use) {
            size = sizeN;
            useTemp = use;
            temps = new int [size];
            brightnesses = new int [size];
        }

        public TempBrightnessTable(final TempBrightnessTable table) {
            size = table.size;
            useTemp = table.useTemp;
            temps = new int [size];
            brightnesses = new int [size];
            System.arraycopy(table.temps, 0, temps, 0, size);
            System.arraycopy(table.brightnesses, 0, brightnesses, 0, size);
        }
    }

    /**
     * Starts empty and is grown by setTempArray; unconfigured slots stay null.
     */
    public TempBrightnessTable [] tempTables = {};
    /**
     * Table for the current package, chosen in handleEvent case 0; null means no temperature
     * capping.
     */
    public TempBrightnessTable currentTable = null;
    public final static int CUR_TB_INIT_VALUE = -1;
    /**
     * True while a row is selected, so cooling below the first threshold knows it must restore.
     */
    public boolean tempActive = false;
    /**
     * Selected row of currentTable, -1 when none; reset to -1 whenever the table changes.
     */
    private int mCurTBIndex = CUR_TB_INIT_VALUE;
    /**
     * Hysteresis in degrees from "bTemp", default 2; a step down needs the temperature this far
     * below the current row's threshold.
     */
    private int mBufferTemp = 2;

    /**
     * Table indices from this value on are stored 100 lower as light-limit tables with useTemp
     * false.
     */
    final static int TT_LIMIT_BRI_BASE = 100;
    final static String CFG_TEMPBRI_ARRAY = "tempArray_";
    final static String CFG_TEMPBYNIT_ARRAY = "tempByNitArray_";
}

/*
 * Turns 5G use on or off for the default data SIM through two controls: a target in curNetType
 * applied by NetControl.changeDataNetworkEndc, and a target in saNetType applied by
 * NetControl.changeDataNetworkSA. handleEvent sends each event code to dispatchSaEvent,
 * dispatchNetEvent or both. Each of these asks computeSaType for 0 or 1, stores the result and
 * posts a possibly delayed message that PolicyHandler applies later, so a newer decision replaces
 * a pending one. dispatch starts the policy and accept stops it, setting both controls to 1.
 * Config arrives through setAttribute, and temperature hysteresis, a receive-speed probe and a
 * periodic notification check add further inputs.
 */
package com.vivo.pem.scene.policy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.vivo.pem.R;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.scene.SceneMonitor2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * 网络模式切换
 * 
 */
public class NetworkDualSimPolicy extends Policy implements EventListener, TypeUtils.TypeCallback {

    private static final String TAG = "NetworkDualSimPly";

    /**
     * User mode values as stored in the per-SIM settings. With ONLY_5G_MODE, computeDefaultType
     * returns 1 and the notification check can run. The other two modes let computeDefaultType
     * pick 0 when no download, re-register or scene network type calls for 5G.
     */
    private static final int ONLY_5G_MODE = 0;

    private static final int LET_USER_SELECT_MODE = 1;

    private static final int AUTO_MODE = 2;

    /**
     * Message codes for PolicyHandler. They only need to be distinct, because removeMessages and
     * hasMessages match on the code alone.
     */
    private static final int MSG_CHECK_NOT = 5;

    private static final int MSG_SET_5G = 2;

    private static final int MSG_SA_CHG = 9;

    private static final int MSG_SET_SIM_TYPE = 3;

    private static final int MSG_TMP = 1;

    private static final int MSG_LISTEN_STATE_CHANGE = 4;

    private static final int MSG_DEFAULT_DATA_CHG = 7;

    private static final int MSG_COLLECT_DATA = 8;

    private static final int MSG_USER_UNLOCK = 6;

    /**
     * Single instance created by getInstance, which also registers it once with
     * SceneMonitor2.setAlarmPolicy.
     */
    public static NetworkDualSimPolicy sInstance;

    /**
     * Used only by recordNetState to prefix the status string with the wall-clock time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Mode of the default data SIM, read by getSettingInit and updated by SimModeObserver and the
     * carrier helpers. A value above 999 makes dispatch return early and makes the observer call
     * accept.
     */
    private int userMode = LET_USER_SELECT_MODE;

    /**
     * Length of the notification check window in ms, by default 24 h = 86,400,000. The checkTime
     * key overrides it in seconds, multiplied by 1000.
     */
    private long checkInterval = 24 * 60 * 60 * 1000;

    /**
     * Set from the cust_mode switch or the notify key. MSG_CHECK_NOT and MSG_USER_UNLOCK do
     * nothing while it is false.
     */
    private boolean notifyEnabled = false;

    /**
     * Static with lastNotifyTime so that saveCfg, also static, can write both. canNotify
     * increments it once per notification sent.
     */
    private static int notifyCount = 0;

    /**
     * Wall-clock ms of the last notification. The initial -1 makes the first interval test in
     * canNotify pass.
     */
    private static long lastNotifyTime = -1;

    /**
     * canNotify stops for good once notifyCount reaches this value; no new check alarm is set in
     * that case.
     */
    private static int maxNotifyCount = 3;

    /**
     * Minimum wall-clock gap between notifications. The minBetween key gives it in seconds, so
     * 3600 becomes 3,600,000 ms.
     */
    private static long minNotifyInterval = 24 * 60 * 60 * 1000;

    /**
     * Set when canNotify found the screen locked. handle(5, …) then posts MSG_USER_UNLOCK to try
     * again.
     */
    private boolean screenLocked = false;

    /**
     * Snapshot of the cumulative NR time from adjustElapsedTime, taken when a check window starts.
     * checkNotify subtracts it to get the 5G time inside the window.
     */
    private long last5GTime = 0;

    /**
     * elapsedRealtime at the start of the current check window. It is the denominator base in
     * checkNotify.
     */
    private long lastCheckTime = 0;

    /**
     * Partial wake lock created in dispatch. onEvent(100) acquires it while the screen is off, and
     * the next apply step or a screen-on event releases it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Share of the window, in percent, that 5G must reach before checkNotify notifies. For
     * example, 13 h of 24 h gives 54, and 54 ≥ 50 notifies.
     */
    private long maxPercent = 50;

    /**
     * ENDC target picked by dispatchNetEvent and read by MSG_SET_5G when that message runs. -1
     * after reinitStatus means no decision yet.
     */
    private int curNetType = -1;

    /**
     * SA target picked by dispatchSaEvent and read by MSG_SA_CHG when that message runs.
     */
    private int saNetType = -1;

    /**
     * Delay in ms before a drop to 0 is applied. A newer decision that differs removes the pending
     * message, so a short dip back to 1 cancels the drop.
     */
    private int delayNot5G = 1 * 60 * 1000;

    /**
     * Delay for switches triggered by screen, download or network events while going down. The
     * country_code key overrides it with a raw ms value.
     */
    private int screenOffDelay = 1 * 60 * 1000;

    /**
     * Runs all deferred steps on SceneMonitor2's looper, so apply, probe, temperature polling and
     * notification checks never overlap.
     */
    private PolicyHandler policyHandler;

    /**
     * One observer per SIM slot, created once and registered again by getSettingInit on each
     * start.
     */
    private SimModeObserver simOneModeObserver = null;

    private SimModeObserver simTwoModeObserver = null;

    /**
     * Fetched lazily in dispatch. listenCellSite and accept use it.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Modem temperature thresholds from config.modemTemp, with tempLow = tempHigh - 3 as
     * hysteresis. For example, 45 sets the high state and only a reading below 42 clears it.
     */
    private int tempHigh = 0;

    private int tempLow = 0;

    /**
     * While true, computeSaType returns 0 for both paths.
     */
    private boolean highTempFlag = false;

    /**
     * Set by event 45 unless the mode is ONLY_5G_MODE. While true, computeSaType returns 0.
     */
    private boolean tmmWarn = false;
    /**
     * Mode used when the user never set one. It is written to the data_network_default keys and
     * copied into userMode when the setting is -1.
     */
    private int defaultMode = LET_USER_SELECT_MODE;

    /**
     * Last battery reading taken from TemperatureMonitor.batteryTemp.
     */
    private int batteryTemp = 0;

    /**
     * 0 means the battery temperature check is off; startBatteryTempMonitor and
     * stopBatteryTempMonitor test for > 0.
     */
    private int batteryTempHigh = 0;

    /**
     * Derived as batteryTempHigh - batteryTempStep, for example 42 - 2 = 40.
     */
    private int batteryTempLow = 0;

    /**
     * High battery temperature state. Like highTempFlag, it forces computeSaType to 0.
     */
    private boolean highBatteryTempFlag = false;

    private int batteryTempStep = 2;

    private final int modeOne = 1;

    private final int modeTwo = 2;

    private final int modeThree = 3;

    private final int modeFour = 4;

    private final int modeFive = 5;

    private final int modeSix = 6;

    private final int modeSeven = 7;

    private final int modeEight = 8;

    private final int modeNine = 9;

    /**
     * True for 90 s after a cell change (event 52). While set, computeDefaultType returns 1, and
     * events 3 and 23 with the screen off choose 1.
     */
    private boolean reaccessPending = false;

    /**
     * Read only by recordNetState here; the value 20 makes a curNetType above 0 still report as
     * "4G".
     */
    int lastCellType = -1;

    /**
     * Carrier code strings for the configured country, filled by the carrier_code key. The first
     * five characters of a SIM carrier string are looked up in it.
     */
    private ArrayList<String> carrierCodes = new ArrayList<String>();

    /**
     * Static so that sendNotification, which is static, can pick the target settings screen.
     */
    private static boolean hasCarrierCodes = false;

    /**
     * Registration handed to TypeUtils.parseRules for the suptype, type and subtype keys. Through
     * the TypeCallback methods below, rules set calBytes on package scene state.
     */
    private TypeUtils.TypeRegistration policyHelper = TypeUtils.createRegistration(this);


    /**
     * The handler is bound to SceneMonitor2's looper, so every message this class posts runs on
     * that thread.
     */
    public NetworkDualSimPolicy(String name) {
        super(name);
        policyHandler = new PolicyHandler(SceneMonitor2.getLooper());
    }

    /**
     * The first call creates and registers the instance. Later calls only rename it, so the object
     * and its state are reused.
     */
    public static Policy getInstance(String name) {
        Policy instance = sInstance;
        if (instance == null) {
            sInstance = new NetworkDualSimPolicy(name);
            SceneMonitor2.setAlarmPolicy(sInstance);
        } else {
            instance.name = name;
        }
        return sInstance;
    }

    /**
     * Does nothing unless battery_temp configured a threshold. It checks the current reading at
     * once with >= and raises event 47 with value 1, while later updates through checkBatteryTemp
     * need a strict > to set the flag.
     */
    private void startBatteryTempMonitor() {
        if (batteryTempHigh > 0) {
            TemperatureMonitor.requestBatteryTempNotify(true, "NetworkDualSimPly");
            batteryTemp = TemperatureMonitor.batteryTemp;
            if (batteryTemp >= batteryTempHigh) {
                highBatteryTempFlag = true;
                handleEvent(47, 1, State.CPKG);
            }
        }
    }

    private PhoneStateListener phoneStateListener;
    /**
     * Detaches any earlier listener before creating a new one. On SDK 29+ the listener is not
     * bound to a subscription; below that it is bound to the default data subId, or left null when
     * that id is unusable. Any exception clears the field.
     */
    private void listenCellSite() {
        try {
            if(phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if(PemCore.sdkVersion >= 29) {
                phoneStateListener = new DualSimDataRatListener(this);
            } else {
                int defaultSubId = SubscriptionManager.getDefaultDataSubscriptionId();
                if(SubscriptionManager.isUsableSubIdValue(defaultSubId)) {
                    phoneStateListener = new DualSimSubIdDataRatListener(this, defaultSubId);
                } else {
                    phoneStateListener = null;
                }
            }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (Exception e) {
            phoneStateListener = null;
            if(PemCore.isAndroid9) {
                VLog.e(TAG, "listenForCellSite  error:", e);
            }
        }
    }

    /**
     * Setting both applied values (curReal5G, curReal5GSA) to -1 makes the next apply message call
     * NetControl even if the new target equals the old one, because -1 never equals 0 or 1.
     */
    private void reinitStatus() {
        curReal5G = -1;
        curNetType = -1;
        curReal5GSA = -1;
        saNetType = -1;
        if(PemCore.isAndroid9) {
            VLog.d(TAG, "reinit status");
        }
    }

    /**
     * Starts a new notification window: it records the cumulative NR time and now, then replaces
     * alarm 97 so only one is pending. When it fires, onEvent posts MSG_CHECK_NOT, which leads to
     * checkNotify.
     */
    private void scheduleCheckAlarm() {
        long now = SystemClock.elapsedRealtime();
        last5GTime = adjustElapsedTime(now);
        lastCheckTime = now;
        AlarmFacade.cancelAlarm(3, 97, this);
        AlarmFacade.setAbsoluteAlarm(3, (now + checkInterval), 97, this);
        if(PemCore.isAndroid9) {
            VLog.v(TAG, "notify setCheckAlarm CHECK_TIME = " + checkInterval + ", mLast5GTime = " + last5GTime);
        }
    }

    /**
     * Mirrors startBatteryTempMonitor; it runs only when a threshold was set.
     */
    private void stopBatteryTempMonitor() {
        if (batteryTempHigh > 0) {
            TemperatureMonitor.requestBatteryTempNotify(false, "NetworkDualSimPly");
        }
    }

    /**
     * Hysteresis on battery temperature. With high 42 and low 40, a reading of 43 sets the flag
     * and raises 47/1, 41 leaves it unchanged, and 39 clears it and raises 47/0.
     */
    private void checkBatteryTemp() {
        batteryTemp = TemperatureMonitor.batteryTemp;
        if (batteryTemp > batteryTempHigh && !highBatteryTempFlag) {
            highBatteryTempFlag = true;
            handleEvent(47, 1, State.CPKG);
        } else if (batteryTemp < batteryTempLow && highBatteryTempFlag) {
            highBatteryTempFlag = false;
            handleEvent(47, 0, State.CPKG);
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "currBatteryTemp: " + batteryTemp + ", mBatteryTempHigh: " + batteryTempHigh
                    + ", mBatteryTempLow: " + batteryTempLow);
        }
    }

    /**
     * Polls the core temperature itself through MSG_TMP, every 10 s while the state is high and
     * every 20 s otherwise; accept removes MSG_TMP to end the loop. Since tempLow is tempHigh - 3,
     * at most one of the two transitions, and so at most one broadcast, happens per call.
     */
    private void checkTemperature() {
        int temp = TemperatureMonitor.readCoreTemp(SystemClock.elapsedRealtime());
        Intent intent = new Intent();
        intent.setAction("vivo.intent.action.TEMPERATURE_STATUS_CHANGE");
        if (temp >= tempHigh && !highTempFlag) {
            highTempFlag = true;
            handleEvent(23, 1, State.CPKG);
            intent.putExtra("temperature_high", true);
            PemCore.appContext.sendBroadcast(intent);
        }

        if (temp < tempLow && highTempFlag) {
            highTempFlag = false;
            handleEvent(23, 0, State.CPKG);
            intent.putExtra("temperature_high", false);
            PemCore.appContext.sendBroadcast(intent);
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "currTemp: " + temp + ", mTempHigh: " + tempHigh + ", mTempLow: " + tempLow);
        }
        if (highTempFlag) {
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_TMP, null), 10 * 1000);
        } else {
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_TMP, null), 20 * 1000);
        }
    }

    /**
     * SA decision for dispatchSaEvent. The battery threshold th = batteryLevelLimit + randomOffset
     * is capped at 97. For example, with limit 60 and offset 12, th is 72: on battery with the
     * screen on, a level of 75 or more gives 1, 72 to 74 keeps saNetType (or gives 0 on event 4),
     * and below 72 gives 0.
     */
    private int gainChangeTypeForSa(int event) {
        int retSA = saNetType;
        int th = batteryLevelLimit + randomOffset;
        if (th > 97) {
            th = 97;
        }
        //当前网络类型为0时，不使用sa
        if (State.CPKG != null && State.CPKG.processRecordState.sceneState.networkType == 0) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "gainChangeTypeforSA network type is 0, retSA = 0");
            }
            return 0;
        }
        //亮屏游戏、通话中或飞行模式事件时，保持当前sa状态
        if ((PemUtils2.isGamePackage(State.CPKG) && StateBase.SCREEN)
                || StateBase.UNDER_PHONE_UID != -1 || event == 44) {
            // A downgrade still waiting in the queue is dropped and the target goes back to 1, so
            // a game, a call or event 44 never lets a pending drop to 0 take effect.
            if (policyHandler.hasMessages(MSG_SA_CHG) && saNetType == 0) {
                policyHandler.removeMessages(MSG_SA_CHG);
                saNetType = 1;
            }
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "gainChangeTypeforSA playing game or calling retSA: " + saNetType
                        + ", call state:" + StateBase.UNDER_PHONE_UID
                        + ", airplane model close: "  + (event == 44));
            }
            return saNetType;
        }
        // ONLY_5G_MODE gives 1, except on battery with the screen off and strictMode clear, where
        // screenOffSa decides.
        if (userMode == ONLY_5G_MODE) {
            if (!StateBase.SCREEN && StateBase.BATTERY && !PemCore.strictMode) {
                retSA = screenOffSa ? 1 : 0;
            } else {
                retSA = 1;
            }
        } else if (StateBase.BATTERY) {
            if (!StateBase.SCREEN && !PemCore.strictMode) {
                if (userMode == LET_USER_SELECT_MODE) {
                    if (!screenOffSa) {
                        retSA = 0;
                    } else {
                        retSA = 1;
                    }
                } else {
                    retSA = 0;
                }
                // With CDRX detection configured and PemCore.offset above 0, the screen-off result
                // is raised to 1, unless ptnCdrxDisable is set while event 39 reported sleep mode.
                if (cdrxDetect && PemCore.offset > 0
                    && !(ptnCdrxDisable && inSleepMode)) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "mCdrxCount in = "+ PemCore.offset
                                + " mPtnCdrxDisable = " + ptnCdrxDisable
                                + " mInSleepMode = " + inSleepMode);
                    }
                    retSA = 1;
                }
            } else {
                if (StateBase.SCREEN) {
                    if (StateBase.BATTERY_LEVEL >= th) {
                        if (StateBase.BATTERY_LEVEL >= th + 3) {
                            // Each plug event (4) while at or above th + 3 draws a new offset in
                            // [0, 19], which moves th for the next evaluation.
                            if (event == 4) {
                                //范围设置在了0-20
                                randomOffset = (int) (Math.random() * 20);
                            }
                            retSA = 1;
                        } else if (event == 4) {
                            retSA = 0;
                        }
                    } else {
                        retSA = 0;
                    }
                    // In the fpsLimit mode, a battery level at or above psmBatteryLevel forces 1.
                    // With the default 101, this needs BATTERY_LEVEL ≥ 101.
                    if (SceneMonitor2.currentMode2 == SceneMonitor2.fpsLimit
                        && StateBase.BATTERY_LEVEL >= psmBatteryLevel) {
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "PsmBL: " + psmBatteryLevel);
                        }
                        retSA = 1;
                    }
                }
            }
        } else {
            // When StateBase.BATTERY is false, SA is always 1.
            retSA = 1;
        }

        if (PemCore.isAndroid9) {
            VLog.d(TAG, "gainChangeTypeforSA retSA: " + retSA + " th: " + th + " battery: "
                    + StateBase.BATTERY + " screen: " + StateBase.SCREEN + " BL: "
                    + StateBase.BATTERY_LEVEL + " cdrx:" + PemCore.offset);
        }
        return retSA;
    }

    //息屏时设置唤醒闹钟，到时再执行切网
    private void scheduleScreenOffAlarm(int time) {
        // Handler delays stop during deep sleep, so while the screen is off an alarm (code 100)
        // also fires after the delay. screenOffAlarmSet keeps only one alarm pending, and
        // onEvent(100) clears it.
        long alarmtime = SystemClock.elapsedRealtime() + time;
        if (StateBase.SCREEN == false && screenOffAlarmSet == false) {
            AlarmFacade.setAbsoluteAlarm(2, alarmtime, 100, this);
            screenOffAlarmSet = true;
        }
    }

    /**
     * Order of checks: a locked screen defers the notification and MSG_USER_UNLOCK retries it;
     * reaching maxNotifyCount ends notifications without a new alarm; a gap shorter than
     * minNotifyInterval only starts a new window; otherwise it counts, saves, notifies and starts
     * a new window.
     */
    private void canNotify() {

        screenLocked = false;
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "notify canNotify SCREEN_LOCK = " + State.SCREEN_LOCK
                    + ", mNotifyCnt = " + notifyCount
                    + ", mLastNotifyTime = " + lastNotifyTime);
        }
        if (State.SCREEN_LOCK) {
            screenLocked = true;
            return;
        }

        if (notifyCount >= maxNotifyCount) {
            return;
        }
        // Wall-clock time is used here because lastNotifyTime is saved by saveCfg, while the
        // window itself uses elapsedRealtime.
        long now = new Date().getTime();
        if ((now - lastNotifyTime) < minNotifyInterval) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "notify cannot for MIN_BETWEEN = " + minNotifyInterval);
            }
            scheduleCheckAlarm();
            return;
        }
        // The count and time are updated and saved before sending, so a notification that fails
        // still counts toward the cap.
        lastNotifyTime = now;
        notifyCount++;
        saveCfg();
        sendNotification();
        scheduleCheckAlarm();
    }


    private boolean saEnabled = false;
    private int curReal5G = -1;
    private int curReal5GSA = -1;
    private long lastTotalBytes = 0;
    private long uptimeMs = 3000;
    private int calCount = 0;
    private int ctcCount = 7; //首次统计的次数
    private int checkCount = 4; //后续统计的次数
    private boolean firstCheckBytes = false;
    private boolean checkBytesEnabled = false;
    private boolean lowSpeed = false;
    private long minSpeed = 400;
    private long lowSpeedStartTime = 0;
    private boolean goodSbs = false;
    private int[] mbsThresholds = null;
    private int[] lbsThresholds = null;
    private int[] dbsThresholds = null;
    private boolean shareEnabled = false;
    private int randomOffset = 0;

    private boolean screenOffAlarmSet = false;
    private boolean screenOffSa = false;

    private int psmBatteryLevel = 101;
    private int batteryLevelLimit = 0;
    //cdrx
    private boolean cdrxDetect = false;
    private boolean ptnCdrxDisable = false;
    private boolean inSleepMode = false;

    /**
     * Starts a first-round speed probe only when the current app's scene state has calBytes set.
     * It also needs the low-speed override to be off, ENDC not applied at 1, NET_STATE 2 (the
     * value checkCalBytes treats as mobile) and goodSbs true.
     */
    private void doForCheckBytes(State.PackageState cpkg) {
        if (cpkg == null) {
            return;
        }
        if (cpkg.processRecordState.sceneState.calBytes) {
            checkBytesEnabled = true;
            if (PemCore.isAndroid9) {
                int sim = StateBase.DEFAULT_SIM;
                // The cpuPair index is range-checked because DEFAULT_SIM can be outside 0..1.
                int earfcn = (sim >= 0 && sim < 2) ? PemCore.cpuPair[StateBase.DEFAULT_SIM] : -1;
                VLog.d(TAG, "doForCheckBytes mGoodSBS = " + goodSbs
                        + ", NET_STATE = " + StateBase.NET_STATE
                        + ", Global.EARSCN = " + earfcn
                        + ", GOOD_RSR = " + StateBase.GOOD_RSR
                        + ", mCurReal5G = " + curReal5G
                        + ", mLowSpeedTo5G = " + PemCore.lowSpeedTo5G
                        + ", DEFAULT_SIM = " + StateBase.DEFAULT_SIM);
            }
            if (!PemCore.lowSpeedTo5G && curReal5G <= 0 && StateBase.NET_STATE == 2 && goodSbs) {
                startCheckBytes(-1);
            }
        }
    }

    /**
     * Builds the status string stored in PemCore.imei. SA takes precedence over NSA, and NSA needs
     * curNetType > 0 with lastCellType other than 20. The last part is userMode.
     */
    private void recordNetState(int reason) {
        String _5g = "4G";
        if(saNetType > 0) {
            _5g = "SA";
        } else {
            if(curNetType > 0) {
                if(lastCellType != 20) {
                    _5g = "NSA";
                }
            }
        }
        String date = timeFormat.format(new Date());
        //12:11:31:5-NSA-2
        PemCore.imei = date + ":" + reason + "-" + _5g + "-" + userMode;
    }

    /**
     * Stops the policy; a second call returns at once. Both targets and applied controls end at 1,
     * so a stopped policy leaves 5G on. Pending apply, temperature and listener messages and
     * alarms 97 and 100 are removed. The settings observers stay registered.
     */
    @Override
    public boolean accept(Object arg) {
        if (!enabled) {
            return true;
        }

        enabled = false;

        policyHandler.removeMessages(MSG_TMP);
        policyHandler.removeMessages(MSG_SET_SIM_TYPE);
        policyHandler.removeMessages(MSG_SET_5G);
        policyHandler.removeMessages(MSG_SA_CHG);
        // Applied before the targets are set, so the comparison in changeNetworkDataType and
        // changeNetworkDataSA still sees the old applied values.
        changeNetworkDataType(1);
        changeNetworkDataSA(1);
        curNetType = 1;
        saNetType = 1;
        policyHandler.removeMessages(MSG_LISTEN_STATE_CHANGE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        AlarmFacade.cancelAlarm(3, 97, this);
        AlarmFacade.cancelAlarm(2, 100, this);
        screenOffAlarmSet = false;

        stopBatteryTempMonitor();

        if (PemCore.isAndroid9) {
            VLog.v(TAG, name + "  stop");
        }
        return true;
    }

    /**
     * Picks the settings key by comparing DEFAULT_CARRIER with each SIM's carrier; if neither
     * matches, nothing changes. For an unset key, the carrier code prefix decides between
     * LET_USER_SELECT_MODE (listed) and ONLY_5G_MODE (not listed). Each branch ends with event 50.
     */
    public void updateDefaultModeFromCarrier() {
        String modeKey = null;
        if (StateBase.SIM1_CARRIER != null
                && StateBase.DEFAULT_CARRIER.equals(StateBase.SIM1_CARRIER)) {
            modeKey = "data_network_access_change";
        } else if (StateBase.SIM2_CARRIER != null
                && StateBase.DEFAULT_CARRIER.equals(StateBase.SIM2_CARRIER)) {
            modeKey = "data_network_access_change_sim2";
        }
        int mode;
        if (modeKey != null) {
            mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                    modeKey, -1);

            //如果用户从未设置过该选项，则使用默认的配置
            if(mode == -1) {
                String defaultCarrier = StateBase.DEFAULT_CARRIER;
                if (defaultCarrier != null) {
                    // The code is the first five characters of the carrier string, for example the
                    // first 5 of a 6-character value.
                    String performCode = defaultCarrier.substring(0, 5);
                    if (carrierCodes != null
                            && carrierCodes.contains(performCode)) {
                        defaultMode = LET_USER_SELECT_MODE;
                        userMode = defaultMode;
                    } else {
                        defaultMode = ONLY_5G_MODE;
                        userMode = defaultMode;
                    }
                    handleEvent(50, defaultMode, State.CPKG);
                }
            } else {
                userMode = mode;
                handleEvent(50, defaultMode, State.CPKG);
            }
        }
    }

    /**
     * Clears the applied state first, so the next decision is always sent to NetControl. Only with
     * carrier codes configured, and for each SIM whose user setting is unset, it derives a default
     * mode and writes it to that SIM's data_network_default key. SIM2 is handled after SIM1, so
     * its result is the one left in defaultMode.
     */
    public void updateCarrierDefaultMode() {
        reinitStatus();
        if (!hasCarrierCodes) {
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, " updateCarrierDefaultMode  mDefaultMode: " + defaultMode
                    + ", DEFAULT_SIM: " + StateBase.DEFAULT_SIM + ", sim1 car: "
                    + StateBase.SIM1_CARRIER + ", sim2 car: " + StateBase.SIM2_CARRIER);
        }

        int curr_mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                "data_network_access_change", -1);
        if (curr_mode == -1) {
            if (StateBase.SIM1_CARRIER != null) {
                String performCode = StateBase.SIM1_CARRIER.substring(0, 5);
                if (carrierCodes != null && carrierCodes.contains(performCode)) {
                    // A listed carrier changes the mode and raises event 50 only when this SIM is
                    // the default data SIM.
                    if (StateBase.DEFAULT_SIM == 0) {
                        defaultMode = LET_USER_SELECT_MODE;
                        userMode = LET_USER_SELECT_MODE;
                        handleEvent(50, defaultMode, State.CPKG);
                    }
                } else {
                    if (defaultMode != ONLY_5G_MODE) {
                        defaultMode = ONLY_5G_MODE;
                        userMode = defaultMode;
                    }
                }
                Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                        "data_network_default", defaultMode);
            }
        }

        int curr_mode_sim2 = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                "data_network_access_change_sim2", -1);
        if (curr_mode_sim2 == -1) {
            if (StateBase.SIM2_CARRIER != null) {
                String performCode = StateBase.SIM2_CARRIER.substring(0, 5);
                if (carrierCodes != null && carrierCodes.contains(performCode)) {
                    if (StateBase.DEFAULT_SIM == 1) {
                        defaultMode = LET_USER_SELECT_MODE;
                        userMode = LET_USER_SELECT_MODE;
                        handleEvent(50, defaultMode, State.CPKG);
                    }
                } else {
                    if (defaultMode != ONLY_5G_MODE) {
                        defaultMode = ONLY_5G_MODE;
                        userMode = defaultMode;
                    }
                }
                Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                        "data_network_default_sim2", defaultMode);
            }
        }

        if (PemCore.isAndroid9) {
            VLog.d(TAG, " updateCarrierDefaultMode after mDefaultMode: " + defaultMode);
        }
    }

    /**
     * Starts the policy. Settings are read before the test-mode check, and that early return
     * leaves enabled false, so a later dispatch tries again. Temperature polling, battery
     * monitoring, the cell listener and the wake lock are set up. Events 24 and 42 then compute
     * the first ENDC and SA targets, and enabled is set only at the end, so alarm callbacks
     * through onEvent are ignored until then.
     */
    @Override
    public boolean dispatch(int delayTime, Object arg) {
        if (enabled) {
            return true;
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, name + " start !!");
        }

        // The modem threshold is re-read on each start, and handle(3, …) refreshes it while
        // running.
        tempHigh = SceneMonitor2.config.modemTemp;
        tempLow = tempHigh - 3;

        getSettingInit();

        if (userMode > 999) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "test mode  ,so dont control endc !!");
            }
            return true;
        }

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) PemCore.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }
        checkTemperature();
        startBatteryTempMonitor();
        // Posted instead of called, so listener setup runs on the handler thread.
        policyHandler.sendMessage(policyHandler.obtainMessage(MSG_LISTEN_STATE_CHANGE, null));
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) PemCore.appContext
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "NetworkDualSimPolicy");
            }
        } catch (Exception e) {

            VLog.e(TAG, "obtain PARTIAL_WAKE_LOCK error:", e);
        }
        handleEvent(24, 1, State.CPKG);
        handleEvent(42, 0, null);

        if (notifyEnabled) {
            scheduleCheckAlarm();
        }

        enabled = true;
        return true;
    }

    /**
     * Calls NetControl only when the target differs from the last applied SA value. The wake lock
     * taken in onEvent(100) is released here whether or not anything changed.
     */
    private void changeNetworkDataSA(int type) {
        if (type != curReal5GSA) {
            NetControl.changeDataNetworkSA(type);
            curReal5GSA = type;
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "changeNetworkDataSA : has changed networkType to:"
                        + (saNetType > 0 ? " 5G" : " 4G") + ", mCurReal5GSA = " + curReal5GSA);
            }
        }

        //息屏状态下切网完成后释放唤醒锁
        if (StateBase.SCREEN == false && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Bit 0x1 sends the event to the SA path and 0x2 to the ENDC path. Events 39 and 45 update
     * their flag before the evaluation so it uses the new value. Event 46 only re-checks battery
     * temperature, which can raise event 47. In ONLY_5G_MODE, event 45 is ignored and tmmWarn
     * keeps its value.
     */
    @Override
    public boolean handleEvent(int type, int value, Object obj) {
        int mask = 0;
        switch (type) {
            // 切换应用
            case 0:
            // 屏幕状态
            case 3:
            // 省电模式
            case 5:
            // 温度
            case 23:
            // 默认数据卡切换
            case 25:
            // 电池温度过高
            case 47:
            // 用户模式修改
            case 50:
                mask |= 0x1;
                mask |= 0x2;
                break;
            // 充电插拔
            case 4:
            // 电量
            case 42:
            // 飞行模式
            case 44:
            // cdrx变化
            case 48:
                mask |= 0x1;
                break;
            // 睡眠模式
            case 39:
                mask = 0x01;
                inSleepMode = (value == 1);
                break;
            case 45:
                if(userMode == ONLY_5G_MODE) {
                    return true;
                }
                tmmWarn = value == 1 ? true :false;
                mask |= 0x1;
                mask |= 0x2;
                break;
            // 电池温度变化
            case 46:
                checkBatteryTemp();
                return true;
            // 下载、网络切换、信号、频点、小区变化等
            default:
                mask |= 0x2;
                break;
        }

        if ((mask & 0x01) > 0) {
            dispatchSaEvent(type, value);
        }
        if ((mask & 0x02) > 0) {
            dispatchNetEvent(type, value, obj);
        }
        return true;
    }

    /**
     * Static, so it reads only static state and PemCore.appContext. The notification opens a phone
     * settings screen chosen by hasCarrierCodes. It uses the fixed id 50303 and cancels before
     * notifying, so at most one is shown.
     */
    public static void sendNotification() {
        Context context = PemCore.appContext;
        if (context == null) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "sendNotification error, context is null!");
            }
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        if (hasCarrierCodes) {
            intent.setComponent(new ComponentName("com.android.phone",
                    "com.android.phone.SimInfoSettings"));
        } else {
            intent.setComponent(new ComponentName("com.android.phone",
                    "com.android.phone.AdvancedSettings"));
        }
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added only
        // there.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent,
                (PemCore.sdkVersion >= 31)?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                PemUtils.createPemNotification(notificationManager, context, pintent);
        builder.setContentTitle(context.getString(R.string.set_5g));
        builder.setContentText(context.getString(R.string.remind));
        builder.setContentIntent(pintent);
        builder.setAutoCancel(true);
        if (notificationManager != null) {
            notificationManager.cancel(50303);
            notificationManager.notify(50303, builder.build());
        }

    }

    /**
     * Does nothing unless the sa key enabled it. An upgrade, or event 23, 47 or 0, is applied at
     * once; a downgrade waits delayNot5G. For events 3 and 42, a downgrade waits screenOffDelay
     * and, with the screen off, also sets the wake alarm. For example, the screen going off on
     * battery gives 0 after 60 s.
     */
    private void dispatchSaEvent(int type, int value) {
        if(PemCore.isAndroid9) {
            VLog.d(TAG, "SaPly state:" + saEnabled + ", event:["
                    + getEventName(type)
                    + "], current network sa: is" + (saNetType > 0 ? " 5G" : " 4G"));
        }
        if (!saEnabled) {
            return;
        }
        // 亮屏时取消息屏定时器
        if (type == 3 && StateBase.SCREEN
                && screenOffAlarmSet) {
            screenOffAlarmSet = false;
            AlarmFacade.cancelAlarm(2, 100, this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        boolean isDispatch = true;
        // isDispatch = true makes computeSaType skip its MOBILE_ON and per-event logic and use
        // gainChangeTypeForSa after the shared temperature, tmm and fpsLimit checks.
        int retSA = computeSaType(type, value, isDispatch);
        if (retSA == saNetType) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "so will be not changed sa");
            }
            return;
        }
        // Stored before posting because the handler reads saNetType when it runs, so the newest
        // target is the one applied.
        saNetType = retSA;

        int delayTime = 0;
        //降级到非sa时延时执行，升级立即执行
        if (type == 23 || type == 47 || type == 0 || saNetType > 0) {
            delayTime = 0;
        } else {
            delayTime = delayNot5G;
        }
        if (type == 3 || type == 42) {
            delayTime = saNetType > 0 ? 0 : screenOffDelay;
            if (StateBase.SCREEN == false) {
                scheduleScreenOffAlarm(screenOffDelay);
            }
        }
        policyHandler.removeMessages(MSG_SA_CHG);
        policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_SA_CHG, null),
                delayTime);
        recordNetState(type);
        if (PemCore.isAndroid9) {
            VLog.d(TAG, " and will be changed networkType sa to"
                    + (saNetType > 0 ? " 5G " : " 4G ") + "after " + delayTime / 1000 + "S");
        }
    }

    /**
     * 默认数据卡切换后，按该卡的设置更新用户模式和默认模式
     */
    public void updateUserModeForDefaultSimChanged() {
        String moudeKey = null, dataKey = null;

        if (StateBase.DEFAULT_SIM == 0) {
            moudeKey = "data_network_access_change";
            dataKey = "data_network_default";
        } else if (StateBase.DEFAULT_SIM == 1) {
            moudeKey = "data_network_access_change_sim2";
            dataKey = "data_network_default_sim2";
        }
        if (moudeKey != null) {
            int mode_sim = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                    moudeKey, -1);
            int default_sim = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                    dataKey, -1);
            if (PemCore.isAndroid9) {
                VLog.d(TAG, " getUserAndSystemMode  mode_sim:" + mode_sim + ", default_sim:"
                        + default_sim);
            }
            if (default_sim == -1) {
                default_sim = LET_USER_SELECT_MODE;
            }

            if (mode_sim == -1) {
                defaultMode = default_sim;
                userMode = defaultMode;
            } else {
                userMode = mode_sim;
                defaultMode = default_sim;
            }
            handleEvent(50, userMode, State.CPKG);
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, " updateUserModeForDefaultSimChanged  mDefaultMode:" + defaultMode
                    + ", mUserMode:" + userMode
                    + ", defaultSim:" + StateBase.DEFAULT_SIM);
        }
    }

    /**
     * Sets goodSbs when the default SIM's cpuPair entry is in the configured list for
     * DATA_CARRIER. For carrier 0 with exactly two values it is an inclusive range: mbs "100,200"
     * accepts 150, while three values accept only exact matches. useRSR evaluates the band even
     * when GOOD_RSR is false, but the stored result is still ANDed with GOOD_RSR.
     */
    private void updateSbs(boolean useRSR) {
        boolean sbs = false;
        if (StateBase.DEFAULT_SIM >= 0 && StateBase.DEFAULT_SIM < 2) {
            if(StateBase.GOOD_RSR || useRSR) {
                sbs = false;
                int[] th = null;
                switch (StateBase.DATA_CARRIER) {
                    case 0:
                        if (mbsThresholds != null && mbsThresholds.length == 2) {
                            if (PemCore.cpuPair[StateBase.DEFAULT_SIM] >= mbsThresholds[0]
                                    && PemCore.cpuPair[StateBase.DEFAULT_SIM] <= mbsThresholds[1]) {
                                sbs = true;
                            }
                        } else {
                            th = mbsThresholds;
                        }
                        break;
                    case 1:
                        th = lbsThresholds;
                        break;
                    case 2:
                        th = dbsThresholds;
                        break;
                    default:
                        break;
                }
                if (th != null) {
                    for (int i : th) {
                        if (i == PemCore.cpuPair[StateBase.DEFAULT_SIM]) {
                            sbs = true;
                            break;
                        }
                    }
                }
                // Leaving the good band ends the low-speed override. Its duration is added to
                // lowSpeedTo5GTime.
                if (!sbs && PemCore.lowSpeedTo5G == true) {
                    PemCore.lowSpeedTo5G = false;
                    PemCore.lowSpeedTo5GTime += SystemClock.elapsedRealtime() - lowSpeedStartTime;
                    if(PemCore.isAndroid9) {
                        VLog.d(TAG, "updateSBS fcn is change, so mLowSpeedTo5G to false, mLowSpeedTo5GTime = "
                                + PemCore.lowSpeedTo5GTime);
                    }
                }
            }
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "updateSBS GOOD_RSR = " + StateBase.GOOD_RSR
                    + ", sbs = " + sbs
                    + ", EARSCN = " + PemCore.cpuPair[StateBase.DEFAULT_SIM]
                    + ", DATA_CARRIER = " + StateBase.DATA_CARRIER
                    + ", DEFAULT_SIM = " + StateBase.DEFAULT_SIM);
            }
            sbs = sbs & StateBase.GOOD_RSR;
        } else {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "updateSBS sbs to false, because DEFAULT_SIM = " + StateBase.DEFAULT_SIM);
            }
        }

        if (sbs != goodSbs) {
            goodSbs = sbs;
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "updateSBS mGoodSBS to " + goodSbs);
            }
        }
    }

    /**
     * Alarm callbacks, ignored while the policy is stopped. Alarm 100 holds the wake lock and
     * posts both apply messages at once; whichever runs first releases the lock. Alarm 97 hands
     * the notification check to the handler thread.
     */
    @Override
    public void onEvent(int event, int startTime, long arg) {
        if (!enabled) {
            return;
        }

        if (event == 100) {
            screenOffAlarmSet = false;
            if (StateBase.SCREEN == false) {
                //息屏时持有唤醒锁，切网完成后释放
                wakeLock.acquire();
            }
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_SET_5G, null), 0);
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_SA_CHG, null), 0);

        } else if (event == 97) {
            policyHandler.sendEmptyMessage(MSG_CHECK_NOT);
        }
    }

    /**
     * Shared decision for both paths; directReturn marks the SA path. fpsLimit mode returns 0 for
     * ENDC, and for SA below psmBatteryLevel. Temperature flags and tmmWarn return 0. SA then goes
     * to gainChangeTypeForSa. ENDC returns 0 with mobile data off and 1 during the low-speed
     * override with the screen on, then decides per event.
     */
    private int computeSaType(int event, int value, boolean directReturn) {
        int retSA = 0;
        if(SceneMonitor2.currentMode2 == SceneMonitor2.fpsLimit) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "mCurrMode " + SceneMonitor2.currentMode2);
            }
            if(!directReturn || StateBase.BATTERY_LEVEL < psmBatteryLevel) {
                return retSA;
            }
        }

        if (highBatteryTempFlag || highTempFlag) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "high temp, Warn: " + highTempFlag + " high battery temp, Warn = "
                        + highBatteryTempFlag);
            }
            return retSA;
        }

        if(tmmWarn) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "TmmPolicy Warn: " + tmmWarn);
            }
            return retSA;
        }

        if (directReturn) {
            return gainChangeTypeForSa(event);
        }

        if(!StateBase.MOBILE_ON) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, " ON:" + StateBase.MOBILE_ON);
            }
            return retSA;
        }
        if(PemCore.lowSpeedTo5G && StateBase.SCREEN) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "return 5G, because mLowSpeedTo5G = " + PemCore.lowSpeedTo5G
                    + ", State.SCREEN = " + StateBase.SCREEN);
            }
            return 1;
        }
        // Event codes without a case, such as 45, 47, 35 or 36, fall to default and keep
        // curNetType, so dispatchNetEvent sees no change.
        switch (event) {
            // 切换应用、下载
            case -1:
            case 0:
            case 22:
                if (StateBase.SCREEN) {
                    retSA = computeDefaultType();
                }
                break;
            // 开关屏
            case 3:
                if (StateBase.SCREEN) {
                    retSA = computeDefaultType();
                }
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "Global.IS_WIFI_AP_OPEN: " + PemCore.strictMode);
                }
                if ((!StateBase.SCREEN && StateBase.APP_DOWNLOAD > 0) || reaccessPending
                        || (!StateBase.SCREEN && PemCore.strictMode)) {
                    retSA = 1;
                }
                break;
            // 省电模式
            case 5:
                if (value < 1) {
                    retSA = computeDefaultType();
                }
                break;
            // 温度
            case 23:
                if (value < 1) {
                    if (StateBase.SCREEN) {
                        retSA = computeDefaultType();
                    } else if (StateBase.APP_DOWNLOAD > 0 || reaccessPending) {
                        retSA = 1;
                    }
                }
                break;
            // 网络切换
            case 24:
                // Event 24 with value 0 picks 1 only when airplane mode is off, PemCore.logEnabled
                // is set and the screen is on; otherwise it picks 0.
                if (value > 0) {
                    retSA = computeDefaultType();
                } else if (!PemUtils2.isAirplaneModeOn() && PemCore.logEnabled && StateBase.SCREEN) {
                    retSA = 1;
                }
                break;
            // 用户模式修改
            case 50:
                retSA = computeDefaultType();
                break;
                // 重注册网络
            case 51:
                if (StateBase.SCREEN) {
                    retSA = computeDefaultType();
                }
                if (!StateBase.SCREEN && StateBase.APP_DOWNLOAD > 0) {
                    retSA = 1;
                }
                break;
            // 小区变化
            case 52:
                // A cell change asks for 1; dispatchNetEvent then keeps reaccessPending set for 90
                // s.
                retSA = 1;
                break;
            default:
                retSA = curNetType;
                break;
        }

        if (PemCore.isAndroid9) {
            VLog.d(TAG, "DOWNLOAD: " + StateBase.APP_DOWNLOAD
                    + ", networkType: " + State.CPKG.processRecordState.sceneState.networkType
                    + ", SCREEN: " + StateBase.SCREEN
                    + ", mUserMode: " + userMode + ", mRst: " + reaccessPending
                    + ", ret: " + retSA);
        }
        return retSA;
    }

    /**
     * Returns 0 only when all hold: not ONLY_5G_MODE, no active download, no pending re-register,
     * scene network type ≤ 1, and not AUTO_MODE with type 1. For example, LET_USER_SELECT_MODE
     * with type 1 gives 0, AUTO_MODE with type 1 gives 1, and type 2 gives 1 in every mode.
     */
    private int computeDefaultType() {
        boolean extraCondition = false;
        //返回0表示使用4G，1表示使用5G
        if (userMode != ONLY_5G_MODE && StateBase.APP_DOWNLOAD <= 0
                && !reaccessPending
                && !(userMode == AUTO_MODE && State.CPKG.processRecordState.sceneState.networkType == 1)
                && State.CPKG.processRecordState.sceneState.networkType <= 1) {
            extraCondition = true;
        }
        int sa = extraCondition ? 0 : 1;
        return sa;
    }

    /**
     * A negative argument starts a first round and takes the current mobile receive total as the
     * baseline. Otherwise it is a follow-up round seeded with that byte count. Any earlier
     * MSG_COLLECT_DATA is removed so only one probe chain runs.
     */
    private void startCheckBytes(long initalBytes) {
        //先置为低速，统计期间速度超过minSpeed则置为false
        calCount = 0;
        lowSpeed = true;
        firstCheckBytes = initalBytes < 0; //条件成立表示首次统计
        // The result is read once per sample, every uptimeMs, by checkCalBytes.
        lastTotalBytes = initalBytes < 0 ? TrafficStats.getMobileRxBytes() : initalBytes;
        policyHandler.removeMessages(MSG_COLLECT_DATA);
        policyHandler.sendEmptyMessageDelayed(MSG_COLLECT_DATA, uptimeMs);
    }

    /**
     * ENDC path. Event 53 carries a city string for changeCityThreshold. Other events need a
     * current package and a non-null obj; callers pass State.CPKG. With shareEnabled, the band and
     * probe state are refreshed before deciding. Event 25 is deferred 5 s to MSG_DEFAULT_DATA_CHG
     * instead of being decided here.
     */
    private void dispatchNetEvent(int type, int arg, Object obj) {

        if (type == 53) {
            changeCityThreshold(obj);
            return;
        }
        if(PemCore.isAndroid9) {
            VLog.d(TAG, "event:[" + getEventName(type)
                + "], current network: is "
                    + (curNetType > 0 ? " 5G" : " 4G"));
        }

        int delayTime;

        // handleEvent(42, 0, null) from dispatch uses bit 0x1 only, so no ENDC call reaches this
        // check with a null obj.
        if (State.CPKG == null || obj == null) return;
        // 亮屏时取消息屏定时器
        if (type == 3 && StateBase.SCREEN
                && screenOffAlarmSet) {
            AlarmFacade.cancelAlarm(2, 100, this);
            screenOffAlarmSet = false;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (shareEnabled) {
            switch (type) {
                case 0:
                    // An app switch stops any running probe chain before deciding whether the new
                    // app starts one.
                    checkBytesEnabled = false;
                    doForCheckBytes(State.CPKG);
                    break;
                case 25:
                case 35:
                    updateSbs(false);
                    break;
                case 36:
                    updateSbs(true);
                    doForCheckBytes(State.CPKG);
                    break;
                default:
                    break;
            }
        }
        if (type == 25) {
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_DEFAULT_DATA_CHG, null),
                    5 * 1000);
            return;
        }
        int tryType = computeSaType(type,arg,false);
        if (tryType == curNetType) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "so will be not changed");
            }
            return;
        }

        curNetType = tryType;

        // Same rule as the SA path: temperature events and upgrades apply at once, and a downgrade
        // waits delayNot5G.
        if (type == 23 || type == 47 || curNetType > 0) {
            delayTime = 0;
        } else {
            delayTime = delayNot5G;
        }

        if (type == 3 || type == 22 || type == 24) {
            delayTime = curNetType > 0 ? 0 : screenOffDelay;

            if (StateBase.SCREEN == false) {
                scheduleScreenOffAlarm(screenOffDelay);
            }
        }

        // For event 52 no apply message is posted here. The stored curNetType is applied by the
        // next MSG_SET_5G, and MSG_SET_SIM_TYPE ends the 90 s wait by raising event 51.
        if( type == 52 ) {
            delayTime = curNetType > 0 ? 0 : delayNot5G;
            //等待重注册完成，90秒后结束等待并重新评估网络类型
            reaccessPending = true;
            policyHandler.sendMessageDelayed(policyHandler.obtainMessage(MSG_SET_SIM_TYPE, null),
                    90*1000);
        }
        if (type != 52) {
            policyHandler.removeMessages(MSG_SET_5G);
            policyHandler.sendMessageDelayed(
                    policyHandler.obtainMessage(MSG_SET_5G, null), delayTime);
            recordNetState(type);
            if (PemCore.isAndroid9) {
                VLog.d(TAG, " and will be changed networkType " +
                        (curNetType > 0 ? " 5G " : " 4G ") + "after " + delayTime / 1000 + "S");
            }
        }
    }

    /**
     * Used only in log lines. An unmapped code logs a stack trace and returns "ERROR".
     */
    public String getEventName(int reason) {
        String res = "";
        if(reason == 0) {
            res = "app switch";
        } else if(reason == 42) {
            res = "battery level";
        } else if(reason == 22) {
            res = "download";
        } else if(reason == 3) {
            res = "screen state";
        } else if(reason == 23) {
            res = "temp change";
        } else if(reason == 24) {
            res = "net change";
        } else if(reason == 50) {
            res = "user mode change";
        } else if(reason == 5) {
            res = "psm mode";
        } else if(reason == 51) {
            res = "reaccess net";
        } else if(reason == 52) {
            res = "cell site change";
        } else if(reason == 25) {
            res = "default data card chg";
        } else if(reason == -1) {
            res = "null for change net";
        } else if(reason == 35) {
            res = "rsrq or rsrp";
        } else if(reason == 36) {
            res = "fcn change";
        } else if(reason == 4) {
            res = "plug";
        } else if(reason == 47) {
            res = "battery temp thermal";
        } else if(reason == 46) {
            res = "battery temp change";
        } else if(reason == 48) {
            res = "cdrx change";
        } else if(reason == 39) {
            res = "sleep mode";
        } else if(reason == 44) {
            res = "airplane mode";
        } else if(reason == 45) {
            res = "tmm note";
        } else {
            VLog.e(TAG, VLog.getStackTraceString(new Throwable("reason not found")));
            res = "ERROR";
        }
        return res;
    }

    /**
     * With PemCore.dozeMode, defaultMode becomes ONLY_5G_MODE and both SIM keys are written
     * whatever enabled says. Otherwise both keys get the current defaultMode only when enabled is
     * true.
     */
    private void setNetworkDefaultMode(boolean enabled) {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "setNetworkDefaultMode need : " + enabled);
        }
        if(PemCore.dozeMode) {
            VLog.d(TAG, "RW, default mode change to ONLY_5G_MODE");
            defaultMode = ONLY_5G_MODE;
            Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                    "data_network_default", defaultMode);
            Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                    "data_network_default_sim2", defaultMode);
        } else {
            if (enabled) {
                Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                        "data_network_default", defaultMode);
                Settings.Global.putInt(PemCore.appContext.getContentResolver(),
                        "data_network_default_sim2", defaultMode);
            }
        }
    }

    /**
     * Calls NetControl only on change. After applying a value ≤ 0 with shareEnabled, it checks
     * whether a speed probe should start. Like the SA step, it releases the screen-off wake lock.
     */
    private void changeNetworkDataType(int type) {
        if (type != curReal5G) {
            NetControl.changeDataNetworkEndc(type);
            curReal5G = type;
            if(shareEnabled && curReal5G <= 0) {
                doForCheckBytes(State.CPKG);
            }
            if(PemCore.isAndroid9) {
                VLog.d(TAG, " changeNetworkDataType : has changed networkType: "
                        + (curNetType > 0 ? " 5G" : " 4G")+ ", mCurReal5G = " + curReal5G);
            }
        }
        if (StateBase.SCREEN == false && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * 解析策略配置参数
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {

        // Numeric keys parsed outside try throw NumberFormatException, a subclass of the declared
        // IllegalArgumentException, to the caller. default_mode is used only when operatorCust is
        // "N". When registered, 10 is subtracted: "12" becomes 2, and "5" becomes -5 and is
        // ignored.
        if (key.equals("default_mode")) {
            if ("N".equals(PemCore.operatorCust)) {
                int mode = Integer.parseInt(value);
                if (PemCore.registered) {
                    mode -= 10;
                    if (mode < 0) {
                        return;
                    }
                }
                defaultMode = mode;
                setNetworkDefaultMode(true);

            }
        } else if(key.equals("cust_mode")) {
            if (!"N".equals(PemCore.operatorCust)) {
                try {
                    // Format "key:mode,switch;…". When registered, the key must be "EX-" plus
                    // operatorCust, otherwise operatorCust itself. The first match sets
                    // defaultMode and notifyEnabled, so "X:0,1" gives mode 0 with notifications
                    // on.
                    String[] retArray = value.split(";");
                    for (String ret : retArray) {
                        if (ret.contains(":")) {
                            String cust_key = ret.split(":")[0];
                            int cust_mode = Integer.parseInt(ret.split(":")[1].
                                    split(",")[0]);
                            int cust_switch = Integer.parseInt(ret.split(":")[1].
                                    split(",")[1]);

                            if (PemCore.registered) {
                                if (PemCore.operatorCust != null
                                        && ("EX-" + PemCore.operatorCust).equals(cust_key)) {
                                    defaultMode = cust_mode;
                                    notifyEnabled = (cust_switch > 0);
                                    break;
                                }
                            } else {
                                if (PemCore.operatorCust != null && PemCore.operatorCust.equals(cust_key)) {
                                    defaultMode = cust_mode;
                                    notifyEnabled = (cust_switch > 0);
                                    break;
                                }
                            }
                        }
                    }
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "cust_mode,  mDefaultMode ="
                                + defaultMode + ",check notify : "
                                + notifyEnabled);
                    }
                    setNetworkDefaultMode(SceneMonitor2.config.networkDualSimRun);
                    if(Policy.collectNames) {
                        if (notifyEnabled) {
                            scheduleCheckAlarm();
                        }
                    }

                    // Returning here skips nothing else, because no other branch follows inside
                    // this key.
                    return;
                } catch (Exception e) {
                    VLog.e(TAG, "fail to parser cust_mode, value = " + value + ", e = " + e.toString());
                }
            }
        } else if(key.equals("country_code")) {
            if (PemCore.registered) {
                try {
                    String[] retArray = value.split(";");
                    // Cleared before the loop so that a list without the operator's country leaves
                    // networkDualSimRun off.
                    SceneMonitor2.config.networkDualSimRun = false;
                    for (String ret : retArray) {
                        if (ret.contains(":")) {
                            String country = ret.split(":")[0];
                            // The value after ':' is taken as ms and used directly as
                            // screenOffDelay.
                            int sTime = Integer.parseInt(ret.split(":")[1]);

                            if (PemCore.operatorCust != null && PemCore.operatorCust.equals(country)) {
                                screenOffDelay = sTime;
                                SceneMonitor2.config.networkDualSimRun = true;
                                break;
                            }
                        }
                    }

                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "parserArgs : mScreenOffTime: " + screenOffDelay
                                + ", mNetworkDualSimRun:" + SceneMonitor2.config.networkDualSimRun);
                    }
                    setNetworkDefaultMode(SceneMonitor2.config.networkDualSimRun);
                } catch (Exception e) {
                    VLog.e(TAG, "fail to parser country_code, value = " + value + ", e = " + e.toString());
                }
            }
        } else if (key.equals("maxNotify")) {
            maxNotifyCount = Integer.parseInt(value);
        } else if (key.equals("minBetween")) {
            minNotifyInterval = Long.parseLong(value) * 1000;
        } else if (key.equals("checkTime")) {
            checkInterval = Long.parseLong(value) * 1000;
            if(Policy.collectNames) {
                if (notifyEnabled) {
                    scheduleCheckAlarm();
                }
            }
        } else if (key.equals("notify")) {
            notifyEnabled = (Integer.parseInt(value) > 0);
            if(Policy.collectNames) {
                if (notifyEnabled) {
                    scheduleCheckAlarm();
                }
            }
        }  else if (key.equals("percent")) {
            maxPercent = Long.parseLong(value);
        }  else if (key.equals("mbs")) {
            // Comma list of integers. For mbs, exactly two values are treated as a range by
            // updateSbs.
            String[] thArray = value.split(",");
            mbsThresholds = new int[thArray.length];
            for (int i = 0; i < thArray.length; i++) {
                mbsThresholds[i] = Integer.parseInt(thArray[i]);
            }
        } else if (key.equals("lbs")) {
            String[] thArray = value.split(",");
            lbsThresholds = new int[thArray.length];
            for (int i = 0; i < thArray.length; i++) {
                lbsThresholds[i] = Integer.parseInt(thArray[i]);
            }
        } else if (key.equals("dbs")) {
            String[] thArray = value.split(",");
            dbsThresholds = new int[thArray.length];
            for (int i = 0; i < thArray.length; i++) {
                dbsThresholds[i] = Integer.parseInt(thArray[i]);
            }
        } else if (key.equals("ctc")) {
            // Samples in the first probe round, 7 by default. With a 3000 ms period, that round
            // lasts 21 s.
            ctcCount = Integer.parseInt(value);
        } else if (key.equals("check")) {
            checkCount = Integer.parseInt(value);
        } else if (key.equals("btt")) {
            // Sampling period in ms. checkCalBytes also divides by it, so speeds are bytes per ms.
            uptimeMs = Long.parseLong(value);
        } else if (key.equals("share")) {
            shareEnabled = Integer.parseInt(value) > 0 ? true: false;
        } else if (key.equals("suptype")) {
            TypeUtils.parseRules(value, 0, policyHelper,  policyHandler, Policy.collectNames);
        } else if (key.equals("type")) {
            TypeUtils.parseRules(value, 1, policyHelper, policyHandler, Policy.collectNames);
        } else if (key.equals("subtype")) {
            TypeUtils.parseRules(value, 2, policyHelper, policyHandler, Policy.collectNames);
        } else if (key.equals("speed")) {
            // Threshold in bytes per ms. For example, 1,500,000 bytes in 3000 ms is 500, which
            // beats the default 400 and marks the round as fast.
            minSpeed = Long.parseLong(value);
        } else if (key.equals("sa")) {
            saEnabled = Integer.parseInt(value) > 0;
        } else if (key.equals("bat_level")) {
            // A nonzero limit draws randomOffset once, in [0, 19], so th in gainChangeTypeForSa
            // falls in [limit, limit + 19], capped at 97.
            batteryLevelLimit = Integer.parseInt(value);
            if(batteryLevelLimit != 0) {
                randomOffset = (int) (Math.random() * 20);
            }
        } else if (key.equals("psm_bat_level")) {
            psmBatteryLevel = Integer.parseInt(value);
        } else if (key.equals("carrier_code")) {
            if (PemCore.registered) {
                try {
                    // Format "country//name:c1,c2-name:c3;…". Only the operator's country is read.
                    // Codes are appended, so repeating the key adds entries again, and
                    // hasCarrierCodes is set once any code exists.
                    String[] retArray = value.split(";");
                    for (String ret : retArray) {
                        if (ret.contains("//")) {
                            String country = ret.split("//")[0];
                            if (PemCore.isAndroid9) {
                                VLog.d(TAG, "parserArgs : countryCode: " + country);
                            }

                            if(PemCore.operatorCust != null && PemCore.operatorCust.equals(country)) {
                                String carrierCodeAll = ret.split("//")[1];
                                String[] carrierCodeArray = carrierCodeAll.split("-");
                                for(String code : carrierCodeArray) {
                                    if (code.contains(":")) {
                                        String codeArray[] = code.split(":")[1].split(",");
                                        for(String code_num : codeArray) {
                                            carrierCodes.add(code_num);
                                            if (PemCore.isAndroid9) {
                                                VLog.d(TAG, "parserArgs : mCarrierCode: "
                                                        + code_num);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    if(carrierCodes != null && carrierCodes.size() > 0) {
                        hasCarrierCodes = true;
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "fail to parser country_code, value = " + value + ", e = " + e.toString());
                }
            }
        } else if (key.equals("net_thre")) {
            try {
                // Each parse replaces the whole map. Entries are "cityA-cityB:threshold" keyed by
                // threshold, so a repeated threshold keeps only the last city list.
                mCityNetThre = new HashMap<Integer, ArrayList<String>>();
                String[] retArray = value.split(";");
                for (String ret : retArray) {
                    String citys[] = ret.split(":")[0].split("-");
                    int netThre = Integer.parseInt(ret.split(":")[1]);
                    VLog.d(TAG, "citys = " + Arrays.toString(citys) + ", thre = " + netThre);
                    ArrayList<String> cityList = new ArrayList<String>();
                    for (int i = 0; i < citys.length; i++) {
                        VLog.d(TAG, "city[" + i + "] = " + citys[i]);
                        cityList.add(citys[i]);
                    }
                    mCityNetThre.put(netThre, cityList);
                }
                VLog.d(TAG, "mCityNetThre = " + mCityNetThre.toString());
            } catch (Exception e) {
                VLog.e(TAG, "fail to parser net_tred, value = " + value + ", e = " + e.toString());
            }
            //息屏状态的参数设置
        } else if (key.equals("screenOffSa")) {
            screenOffSa = Integer.parseInt(value) > 0 ? true: false;
        } else if (key.equals("cdrxDetect")) {
            cdrxDetect = Integer.parseInt(value) > 0 ? true: false;
        } else if (key.equals("ptn_cdrx_disable")) {
            ptnCdrxDisable = Integer.parseInt(value) > 0 ? true: false;
        } else if (key.equals("battery_temp")) {
            // battery_step only takes effect once battery_temp set a positive threshold, so
            // battery_temp must come first. For example, 42 then a step of 3 gives low 39.
            batteryTempHigh = Integer.parseInt(value);
            batteryTempLow = batteryTempHigh - batteryTempStep;
        } else if (key.equals("battery_step")) {
            if(batteryTempHigh > 0) {
                batteryTempStep = Integer.parseInt(value);
                batteryTempLow = batteryTempHigh - batteryTempStep;
            }
        }
    }

    /**
     * Writes a fixed first line, then "count,lastTime" from the static notification fields.
     */
    public static void saveCfg() {
        StringBuilder builder = new StringBuilder();
        builder.append("001").append("\n");
        builder.append(notifyCount).append(",");
        builder.append(lastNotifyTime).append("\n");
        PemCore.writeFile("/data/bbkcore/pem/user/netNotify", builder.toString());
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "notify saveCfg, ctx = " + builder.toString());
        }
    }


    public static HashMap<Integer, ArrayList<String>> mCityNetThre;
    /**
     * The first matching city sets SceneMonitor2.config.downloadMpl. HashMap iteration order is
     * unspecified, so if a city appears under two thresholds, which one wins is not defined.
     */
    private void changeCityThreshold(Object o) {
        String city = (String) o;
        VLog.d(TAG, "change5GThre, city = " + city);
        if(mCityNetThre != null) {
            for (Map.Entry<Integer, ArrayList<String>> entry : mCityNetThre.entrySet()) {
                int tempThre = entry.getKey();
                ArrayList<String> tempCityList = entry.getValue();
                VLog.d(TAG, "cityList = " + tempCityList.toString() + ",thre = "
                        + tempThre);
                for(String tempcity : tempCityList) {
                    if(city.equals(tempcity)) {
                        SceneMonitor2.config.downloadMpl = tempThre;
                        VLog.d(TAG, "city match, new thre = " + tempThre);
                        return;
                    }
                }
            }
        } else {
            VLog.d(TAG, "cityMap is empty ");
        }
    }
    /**
     * Config for this policy comes only through setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser p, boolean realTime) throws IllegalArgumentException {

    }

    @Override
    public void onAppChanged(State.PackageState pkg) {
        if(pkg != null && !pkg.processRecordState.sceneState.calBytesValid) {
            pkg.processRecordState.sceneState.calBytes = false;
        }
    }

    @Override
    public void applyValue(State.PackageState pkg, Object o) {
        // The object is the Integer returned by createValue; a positive value enables the speed
        // probe for that package.
        if(pkg != null && !pkg.processRecordState.sceneState.calBytesValid && o != null) {
            pkg.processRecordState.sceneState.calBytes = (Integer) o > 0;
        }
    }

    @Override
    public Object createValue(TypeUtils.TypeKey key, String data) {
        if(data == null) return null;
        if (PemCore.isAndroid9) {
            VLog.v(TAG, key.type + ":" + key.subType + " calBytes will to :" + data);
        }
        int calBytes = Integer.parseInt(data);
        if(calBytes < 0) {
            key.remove = true;
        }
        return calBytes;
    }

    @Override
    public Object handle(int event, Object data) {
        if(event == 3) {
            tempHigh = SceneMonitor2.config.modemTemp;
            tempLow = tempHigh - 3;
        } else if (event == 5 && screenLocked) {
            policyHandler.sendEmptyMessage(MSG_USER_UNLOCK);
        }
        return null;
    }

    /**
     * Cumulative NR time in ms, the stored total plus the running segment. For example, a total of
     * 600,000 while active for 120,000 gives 720,000. Only differences of two calls are used.
     */
    private long adjustElapsedTime(long elapsedRealtime) {
        if(PemCore.nr5gActive) {
            return elapsedRealtime - PemCore.nrStartTime + PemCore.nrTotalTime;
        } else {
            return PemCore.nrTotalTime;
        }
    }

    public final class PolicyHandler extends Handler {

        public PolicyHandler(Looper looper) {
            // The third argument true makes this handler's messages asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LISTEN_STATE_CHANGE:
                    listenCellSite();
                    break;
                // Reads the target when the message runs, not when it was posted.
                case MSG_SET_5G:
                    changeNetworkDataType(curNetType);
                    break;
                case MSG_SA_CHG:
                    changeNetworkDataSA(saNetType);
                    break;
                case MSG_SET_SIM_TYPE:
                    finishNetRegister();
                    break;
                case MSG_TMP:
                    checkTemperature();
                    break;
                case MSG_CHECK_NOT:
                    // Checked again because alarm 97 can fire after accept or after notifications
                    // were turned off.
                    if (enabled && notifyEnabled) {
                        checkNotify();
                    }
                    break;
                case MSG_USER_UNLOCK:
                    // Same conditions as checkNotify, so an unlock after a mode change does not
                    // notify.
                    if (enabled && notifyEnabled && userMode == NetworkDualSimPolicy.ONLY_5G_MODE && defaultMode >= 0) {
                        canNotify();
                    }
                    break;
                case MSG_DEFAULT_DATA_CHG:
                    if (hasCarrierCodes) {
                        updateDefaultModeFromCarrier();
                    } else {
                        // Without carrier codes, a default data change replays the start events,
                        // recomputing both targets for the new SIM.
                        handleEvent(24, 1, State.CPKG);
                        handleEvent(42, 0, null);
                    }
                    break;
                case MSG_COLLECT_DATA:
                    checkCalBytes();
            }
        }
    }

    /**
     * One sample per message. A cleared checkBytesEnabled, a reached count, or a non-mobile
     * network stops the chain without a conclusion. A first round with no sample above minSpeed
     * sets the low-speed override, reevaluates with event -1, and starts a follow-up round. If the
     * follow-up is also slow, the override is withdrawn.
     */
    private void checkCalBytes() {
        // cnt is chosen on every call, so the follow-up started by startCheckBytes uses
        // checkCount.
        int cnt = firstCheckBytes ? ctcCount : checkCount;
        if(!checkBytesEnabled) return;
        if(calCount < cnt) {
            calCount += 1;
        } else {
            return;
        }

        if(StateBase.NET_STATE != 2) {
            if(PemCore.isAndroid9) {
                VLog.d(TAG, "checkCalBytes net change, now isnot mobile, so return");
            }
            return;
        }
        long curBytes = TrafficStats.getMobileRxBytes();
        // A negative total is treated as 0.
        curBytes = curBytes < 0 ? 0 : curBytes;
        // Integer division, so speeds below 1 byte per ms read as 0.
        long speed = (curBytes - lastTotalBytes) / uptimeMs;
        if(PemCore.isAndroid9) {
            VLog.d(TAG, "checkCalBytes speed = " + speed
                    + ", curBytes = " + curBytes
                    + ", mLastTotalBytes = " + lastTotalBytes
                    + ", uptime = " + uptimeMs);
        }
        lastTotalBytes = curBytes;
        if (speed > minSpeed) {
            lowSpeed = false;
        }
        if (calCount < cnt) {
            policyHandler.sendEmptyMessageDelayed(MSG_COLLECT_DATA, uptimeMs);
        } else {
            if (firstCheckBytes) {
                PemCore.lowSpeedTo5G = lowSpeed;
                if (PemCore.lowSpeedTo5G) {
                    handleEvent(-1, 0, State.CPKG);
                    // Seeding with curBytes lets the follow-up measure from this sample. It also
                    // resets calCount and clears firstCheckBytes.
                    startCheckBytes(curBytes);
                    lowSpeedStartTime = SystemClock.elapsedRealtime();
                }
            } else {
                // If the follow-up round is still slow, the override is withdrawn, its duration is
                // added to lowSpeedTo5GTime, and the type is recomputed.
                if (lowSpeed) {
                    PemCore.lowSpeedTo5G = false;
                    PemCore.lowSpeedTo5GTime +=
                            (SystemClock.elapsedRealtime() - lowSpeedStartTime);
                    if(PemCore.isAndroid9) {
                        VLog.d(TAG, "checkCalBytes can not up, " +
                                "so mLowSpeedTo5G to false, mLowSpeedTo5GTime = "
                                + PemCore.lowSpeedTo5GTime);
                    }
                    handleEvent(-1, 0, State.CPKG);
                }
            }
        }
        if(PemCore.isAndroid9) {
            VLog.d(TAG, "checkCalBytes speed = " + speed
                + ", COOL_LOAD = " + StateBase.COOL_LOAD
                + ", mLowSpeed = " + lowSpeed
                + ", mMinSpeed = " + minSpeed
                + ", mCalCnt = " + calCount
                + ", mLowSpeedTo5G = " + PemCore.lowSpeedTo5G
                + ", mFirstCheckBytes= " + firstCheckBytes
                + ", mGoodSBS = " + goodSbs
                + ", totalCnt = " + cnt);
        }
    }

    /**
     * 检查闹钟到时后调用，判断是否需要发送通知。
     */
    private void checkNotify() {
        if(PemCore.isAndroid9) {
            VLog.v(TAG, "notify checkNotify, mUserMode = " + userMode
                    + ", mDefaultMode = " + defaultMode
                    + ", mStartCheckTime = " + 0
                    + ", CHECK_TIME = " + checkInterval);
        }
        if (userMode == 0 && defaultMode >= 0) {
            //The time since system boot, in milliseconds
            long checkTime = SystemClock.elapsedRealtime();
            long startCheckTime = 0;
            // startCheckTime is 0 here, so this compares against time since boot. totalCheckTime
            // below is measured from the time the previous check alarm was set.
            if ((checkTime - startCheckTime) < checkInterval) {
                scheduleCheckAlarm();
                return;
            }
            long in5GTime = adjustElapsedTime(checkTime) - last5GTime;
            long totalCheckTime = checkTime - lastCheckTime;
            long percent = 100 * in5GTime / totalCheckTime;
            if(PemCore.isAndroid9) {
                VLog.v(TAG, "notify checkNotify, in5GTime = " + in5GTime
                    + ", totalCheckTime = " + totalCheckTime
                    + ", MAX_PERCENT = " + maxPercent);
            }
            if (percent < maxPercent) {
                scheduleCheckAlarm();
                return;
            }
            canNotify();
        }
    }

    /**
     * The flag is cleared before event 51, so computeDefaultType can return 0 again in that
     * evaluation.
     */
    private void finishNetRegister() {
        if(PemCore.isAndroid9) {
            VLog.d(TAG, " finishNetRegister : retry access new network!");
        }
        reaccessPending = false;
        handleEvent(51, 0, State.CPKG);
    }

    /**
     * Built with policyHandler, so onChange runs on the handler thread. Changes for a slot that is
     * not the default data SIM, and unset values, are ignored.
     */
    public class SimModeObserver extends ContentObserver {

        private int simSlot = 0;

        public SimModeObserver(Handler handler, int sim) {
            super(handler);
            simSlot = sim;
        }

        @Override
        public void onChange(boolean selfChange) {
            int mode = -1;
            try {
                if (StateBase.DEFAULT_SIM != simSlot) {//只处理默认数据卡的设置变化
                    return;
                }
                if (simSlot == 0) {
                    mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                            "data_network_access_change", -1);
                } else if (simSlot == 1) {
                    mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                            "data_network_access_change_sim2", -1);
                }
                if (mode == -1) {
                    return;
                }
                // The same > 999 rule as in dispatch; here it stops the running policy through
                // accept.
                if (mode > 999) {//测试模式，停止策略
                    accept(null);
                } else {
                    // Event 50 is raised only on a real change, so writing the same value again
                    // triggers no reevaluation.
                    if (userMode != mode) {
                        userMode = mode;
                        handleEvent(50, mode, State.CPKG);
                    }
                }
            } catch (Exception e) {
                if (PemCore.isAndroid9) {
                    VLog.e(TAG, "modeContentObserver onChange sim" + simSlot + " error:", e);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "modeContentObserver onChange mode = " + userMode + " sim = " + simSlot);
            }
        }

    }

    /**
     * Reads the mode of the default data SIM; any slot other than 1 uses the SIM1 key. The
     * observers are unregistered before registering, so repeated dispatch calls do not register
     * them twice. On any exception, userMode falls back to LET_USER_SELECT_MODE.
     */
    private void getSettingInit() {
        int mode = -1;
        try {
            mode = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                    StateBase.DEFAULT_SIM == 1 ? "data_network_access_change_sim2"
                            : "data_network_access_change", -1);
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "getSettingInit mode = " + mode
                        + ", default_mode = " + defaultMode);
            }
            // The setting of the default data SIM is read here. -1 means the user
            // never chose, so the configured default applies.
            userMode = (mode == -1) ? defaultMode : mode;
            if (simOneModeObserver == null) {
                simOneModeObserver = new SimModeObserver(policyHandler, 0);
            }
            PemCore.appContext.getContentResolver().unregisterContentObserver(simOneModeObserver);
            PemCore.appContext.getContentResolver().registerContentObserver(Settings.Global
                    .getUriFor("data_network_access_change"), false, simOneModeObserver);
            if (simTwoModeObserver == null) {
                simTwoModeObserver = new SimModeObserver(policyHandler, 1);
            }
            PemCore.appContext.getContentResolver().unregisterContentObserver(simTwoModeObserver);
            PemCore.appContext.getContentResolver().registerContentObserver(Settings.Global
                    .getUriFor("data_network_access_change_sim2"), false, simTwoModeObserver);

        } catch (Exception e) {
            userMode = LET_USER_SELECT_MODE;
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "getSettingInit error:", e);
            }
        }
    }

}

/*
 * Picks a data network type, 1 or 0 (logged as 5G or 4G), from temperature, screen, charging,
 * hotspot, mobile-data and download state. It also turns the dual-SIM NR switch off and back on
 * around power save mode. Events arrive through handleEvent and onEvent, and computeNetworkType
 * picks a target. The target is stored in a field and applied later by a delayed PolicyHandler
 * message, so switches, temperature polls and NR switch steps all run in order on SceneMonitor2's
 * looper. dispatch starts the policy and accept stops it, and the enabled flag guards both. NR
 * switch flags that must survive a restart are kept in shared preferences, and a settings observer
 * records changes to the card's preferred network mode made during power save.
 */
package com.vivo.pem.scene.policy;

import static com.vivo.pem.core.PemCore.appContext;
import static com.vivo.pem.core.PemCore.imei;
import static com.vivo.pem.core.PemCore.isAndroid9;
import static com.vivo.pem.core.PemCore.operatorCust;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.netpolicy.NetControl;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.vgc.VgcSdkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Singleton policy that is also its own alarm listener: scheduleWakeup registers it under alarm id
 * 100, and onEvent reacts to that id.
 */
public class NetworkEuPolicy extends com.vivo.pem.scene.policy.Policy implements com.vivo.pem.core.EventListener {
   
    /**
     * Built on the first getInstance call and returned by every later one.
     */
    private static NetworkEuPolicy instance;
    /**
     * Both loaded lazily by ensurePrefs; the single editor is reused by every saveStatus call.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * All timed and deferred work goes through this handler, so it runs one message at a time on
     * SceneMonitor2's looper, the same thread that runs the settings observer callbacks.
     */
    private final PolicyHandler handler = new PolicyHandler(SceneMonitor2.getLooper());
    private VgcSdkManager vgcSdkManager = VgcSdkManager.getInstance();

    /**
     * Cached value; handlePowerSaveModeChanged compares against it so only real transitions post
     * an NR switch message. SettingsObserver and handleEvent25 read it as the current mode.
     */
    private boolean isPowerSaveMode = false;
    /**
     * Stays -1 until initSubscription sees a valid default data subscription; the move away from
     * -1 is what posts the first delayed network check.
     */
    private int subscriptionId = -1;
    /**
     * Last seen value of the preferred network mode setting, with 20 used when the setting is
     * absent; SettingsObserver only acts when a new read differs from it.
     */
    private int defaultCardNetworkMode = -1;
    /**
     * Settings key for the current data subscription, e.g. subscription 3 gives
     * "preferred_network_mode3"; empty until initSubscription runs.
     */
    private String keyPreferredNetworkMode = "";
    private boolean observerRegistered = false;
    private ContentObserver settingsObserver = null;


    /**
     * Builds the time prefix of the tag written to PemCore.imei after each scheduled switch.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    private int currTemp = 0;//当前温度
    /**
     * tempHigh comes from config modemTemp and tempLow is always 3 below it, giving a hysteresis
     * band: with 45, the warning starts at 45 and clears only below 42.
     */
    private int tempHigh = 0;//阈值
    private int tempLow = 0;//阈值
    /**
     * Once true, computeNetworkType returns 0 for both ENDC and SA targets before any other rule
     * is checked.
     */
    private boolean tempWarn = false;
    private boolean wifiApEnable = false;
    /**
     * Serves both as the downgrade delay after screen, download and net-change events and as the
     * alarm offset passed to scheduleWakeup; setAttribute can replace it with any positive value.
     */
    private int screenOffTime = 60000;//60秒
    //当前时间确定的网络类型
    private int currNetworkType = -1;
    /**
     * Desired and applied values start at -1, so the first computed target and the first applied
     * value always count as a change.
     */
    private int currSaNetworkType = -1;//当前SA网络状态，0代表4G，1代表5G
    /**
     * Downgrade delay for events not handled by the screen-off rules; upgrades to 1 never wait.
     */
    private int delayTime = 60000;
    private int currRealNetworkType = -1;//实际生效的网络状态
    private int currRealSaNetworkType = -1;//实际生效的SA网络状态，0代表4G，1代表5G
    private PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    private boolean isRunning = false;
    /**
     * Created once in dispatch. onEvent acquires it for the alarm wakeup when the screen is off,
     * and setRealNetworkType and setRealSaNetworkType release it when the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True only while this policy has itself turned the NR switch off for power save; persisted so
     * a restart still knows to turn it back on.
     */
    private boolean forceClose5GSwitch = false; // 强制关闭5GSwitch标志
    /**
     * Subscription ids, stored as strings, whose preferred network mode changed while power save
     * was on; exiting power save does not re-enable the NR switch for an id in this set.
     */
    private Set<String> nrSwitchStateChangedDuringPsm = new HashSet<String>(); // 省电模式下，SwitchState状态发生变化
    /**
     * Accumulates carriers from every cust_carrier attribute. When the current carrier is listed,
     * handleEvent skips its per-event handling and computeNetworkType returns 1 unless the
     * temperature warning is on.
     */
    private List<String> custCarriers = null;
    private boolean custCarrierEnable = false;
    private boolean nrSwitchPendingRestore = false; // 进入省电模式时5G Switch状态为2，待数据卡变化后重新处理
    private boolean nrSwitchPendingDisable = false; // 退出省电模式时5G Switch状态为2，待数据卡变化后重新打开
    private boolean ignoreNextSettingsChange = false; // 关闭5G-switch时,会收到pem自己调用系统接口产生的设置变化,需要忽略
    // 是否运行SA策略
    private boolean saPolicyEnabled = false;

    /**
     * Later calls only rename the existing instance; registration with SceneMonitor2 happens once,
     * on creation.
     */
    public static Policy getInstance(String name) {
        if (instance == null) {
            instance = new NetworkEuPolicy(name);
            SceneMonitor2.setIdlePolicy2(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    /**
     * Restores the persisted NR switch flags so a power save cycle that began before a restart can
     * still be finished.
     */
    private NetworkEuPolicy(String name) {
        super(name);
        if (powerManager != null) {
            isPowerSaveMode = powerManager.isPowerSaveMode();
        }

        forceClose5GSwitch = (boolean) getStatus("force_close_5g_switch", false);
        nrSwitchStateChangedDuringPsm.clear();
        // getStatus falls back to the cleared local set when prefs are unavailable or hold no such
        // key, so the field is never null afterwards.
        nrSwitchStateChangedDuringPsm = (Set) getStatus("nr_switch_state_changed_during_psm", nrSwitchStateChangedDuringPsm);
    }

    /**
     * Polls the core temperature and re-posts itself every 10 s while warning and 20 s otherwise,
     * until accept removes CALC_TEMP. Crossing a threshold feeds event 23 into handleEvent and
     * broadcasts the new state.
     */
    private void checkTemperature() {
        long now = SystemClock.elapsedRealtime();
        currTemp = TemperatureMonitor.readCoreTemp(now);
        Intent intent = new Intent();
        intent.setAction("vivo.intent.action.TEMPERATURE_STATUS_CHANGE");
        if (currTemp >= tempHigh) {
            if (!tempWarn) {
                tempWarn = true;
                // tempWarn is set before the call so computeNetworkType sees it and returns 0;
                // event 23 is scheduled with no delay, so the downgrade is immediate.
                handleEvent(23, 1, State.CPKG);
                
                // 发送温度过高广播
                intent.putExtra("temperature_high", true);
                appContext.sendBroadcast(intent);
            }
        }
        if (currTemp < tempLow) {
            if (tempWarn) {
                tempWarn = false;
                // After the flag clears, the recomputation falls back to the normal screen,
                // hotspot and download rules.
                handleEvent(23, 0, State.CPKG);
                
                // 发送温度正常广播
                intent.putExtra("temperature_high", false);
                appContext.sendBroadcast(intent);
            }
        }
        int interval = 0;
        if (isAndroid9) {
            VLog.d("NetworkEUPolicy", "currTemp: " + currTemp + ", mTempHigh: " + tempHigh + ", mTempLow: " + tempLow);            
        }
        if (tempWarn) {//温度过高,缩短间隔为10s
            interval = 10000;
        } else {//温度正常，间隔为20s
            interval = 20000;
        }
        Message msg = handler.obtainMessage(PolicyHandler.CALC_TEMP, null);
        handler.sendMessageDelayed(msg, interval);
    }

    /**
     * Sets an elapsed-time wakeup alarm n ms from now, with id 100 routed back to onEvent; nothing
     * is scheduled while the screen is on or isRunning is true.
     */
    private void scheduleWakeup(int n) {
        long triggerAtTime = (SystemClock.elapsedRealtime() + n);
        if (!(StateBase.SCREEN) && !isRunning) {
            AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, 100, this);
        }
    }

    /**
     * Clears the persisted force-close flag and the changed-subscription set, plus the restore and
     * ignore flags. nrSwitchPendingDisable is left alone, so a deferred re-enable set just before
     * this call survives it.
     */
    private void resetNrSwitchState() {
        forceClose5GSwitch = false;
        saveStatus("force_close_5g_switch", false);

        nrSwitchStateChangedDuringPsm.clear();
        saveStatus("nr_switch_state_changed_during_psm", nrSwitchStateChangedDuringPsm);

        nrSwitchPendingRestore = false;
        ignoreNextSettingsChange = false;
    }

    /**
     * Safe to call repeatedly; the flag makes a second call a no-op, and failures are only logged.
     */
    private void unregisterSettingsObserver() {
        try {
            if (observerRegistered) {
                appContext.getContentResolver().unregisterContentObserver(settingsObserver);
                observerRegistered = false;
            }
        } catch (Exception e) {
            VLog.e("NetworkEUPolicy", "unregisterContentObserver error:", e);
        }
    }

    /**
     * Turns message codes into method calls. In the dual-card messages arg2 carries a subscription
     * id and arg1 carries an enter/exit or power save flag.
     */
    private final class PolicyHandler extends Handler {
        // 定义handler的类型
        private static final int CALC_TEMP = 1;
        private static final int SWITCH_NETWORK = 2;
        private static final int DUAL_CARD_INIT = 3;
        private static final int DUAL_CARD_MESSAGE_HANDLER = 4;
        private static final int DUAL_CARD_NR_SWITCH_STATE_HANDLER = 5;
        private static final int DUAL_CARD_START_NETWORK_HANDLER = 6;
        private static final int DUAL_CARD_POWER_SAVE_MODE_HANDLER = 7;
        private static final int SWITCH_SA_NETWORK = 8;

        public PolicyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALC_TEMP:
                    checkTemperature();
                    return;
                case SWITCH_NETWORK:
                    // Applies whatever target is stored when the message is delivered, not the one
                    // current when it was posted.
                    setRealNetworkType(currNetworkType);
                    return;
                case DUAL_CARD_INIT:
                    initSubscription();
                    return;
                case DUAL_CARD_MESSAGE_HANDLER:
                    setNrSwitchStateIfNeeded(msg.arg1, msg.arg2);
                    return;
                case DUAL_CARD_NR_SWITCH_STATE_HANDLER:
                    handleNrSwitchStateChanged(msg.arg2);
                    return;
                case DUAL_CARD_START_NETWORK_HANDLER:
                    triggerNetworkCheck(msg.arg2);
                    return;
                case DUAL_CARD_POWER_SAVE_MODE_HANDLER:
                    // arg1 is 1 when power save was on at the time the data card changed.
                    restoreNrSwitchState(msg.arg1 == 1, msg.arg2);
                    return;
                case SWITCH_SA_NETWORK:
                    setRealSaNetworkType(currSaNetworkType);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads the power save state afresh instead of using the cached field. Outside power save it
     * runs the exit path, which turns the NR switch back on only when a forced close was persisted
     * and not overridden, then clears the flags.
     */
    private void triggerNetworkCheck(int subscriptionId) {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        boolean isPowerSaveMode = false;
        if (powerManager != null) {
            isPowerSaveMode = powerManager.isPowerSaveMode();
        }

        // 若系统处于省电模式，则不需要处理nr switch
        if (!isPowerSaveMode) {
            setNrSwitchStateIfNeeded(1, subscriptionId);
        }
    }

    // 获取系统当前所使用的真实的卡槽Id
    private void initSubscription() {
        // On an invalid subscription nothing changes, and a later DUAL_CARD_INIT retries.
        int newSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (newSubscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (isAndroid9) {
                VLog.e("NetworkEUPolicy", "initSettingsInternal, err!");
            }
            return;
        }

        if (subscriptionId != newSubscriptionId) {
            // Only the first valid subscription posts the start check, 10 s later, which finishes
            // any power save cycle left open across a restart.
            if (subscriptionId == -1) {
                handler.removeMessages(PolicyHandler.DUAL_CARD_START_NETWORK_HANDLER);
                Message msg = handler.obtainMessage(PolicyHandler.DUAL_CARD_START_NETWORK_HANDLER, 0, newSubscriptionId);
                handler.sendMessageDelayed(msg, 10000L);
            }
            subscriptionId = newSubscriptionId;
            keyPreferredNetworkMode = "preferred_network_mode" + subscriptionId;
            // registerSettingsObserver skips work while observerRegistered is true, so the old key
            // must be unregistered first or the observer would keep watching it.
            unregisterSettingsObserver();

            registerSettingsObserver();
        }
    }

    /**
     * Takes the current mode as the baseline before listening, so onChange reacts only to later
     * changes. The observer object is created once and re-registered for each new key.
     */
    private void registerSettingsObserver() {
        try {
            if (!observerRegistered) {
                ContentResolver contentResolver = appContext.getContentResolver();
                defaultCardNetworkMode = Settings.Global.getInt(contentResolver, keyPreferredNetworkMode, 20);
                if (isAndroid9) {
                    VLog.i("NetworkEUPolicy", "registerContentObserverIfNeeded, mKeyPreferredNetworkMode = " + keyPreferredNetworkMode + ", mDefaultCardNetworkMode = " + defaultCardNetworkMode);
                }

                if (settingsObserver == null) {
                    settingsObserver = new SettingsObserver(handler);
                }
                contentResolver.registerContentObserver(Settings.Global.getUriFor(keyPreferredNetworkMode), false, settingsObserver);
                observerRegistered = true;
            }
        } catch (Exception e) {
            VLog.e("NetworkEUPolicy", "registerContentObserver error:", e);
        }
    }

    /**
     * Callbacks run on the policy handler's thread because the observer is built with that
     * handler.
     */
    private final class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            int curNetworkMode = Settings.Global.getInt(appContext.getContentResolver(), keyPreferredNetworkMode, 20);
            if (isAndroid9) {
                VLog.i("NetworkEUPolicy", "onChange: network mode from " + defaultCardNetworkMode + " to " + curNetworkMode);
            }
            if (defaultCardNetworkMode != curNetworkMode) {
                defaultCardNetworkMode = curNetworkMode;
                if (isAndroid9) {
                    VLog.i("NetworkEUPolicy", "onChange: mIsPowerSaveMode = " + isPowerSaveMode + ", sbd = " + subscriptionId);
                }
                // Outside power save, or while the policy is stopped, only the baseline is
                // updated; inside it, repeated changes collapse into one pending record for the
                // current subscription.
                if (enabled && isPowerSaveMode) {
                    handler.removeMessages(PolicyHandler.DUAL_CARD_NR_SWITCH_STATE_HANDLER);
                    Message msg = handler.obtainMessage(PolicyHandler.DUAL_CARD_NR_SWITCH_STATE_HANDLER, 0, subscriptionId);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Stops the policy and always returns true. Both applied types are forced to 1 and both
     * desired types reset to -1, so the next start recomputes from scratch.
     */
    @Override
    public boolean accept(Object state) {
        if (!enabled) {
            return true;
        }
        enabled = false;
        handler.removeMessages(PolicyHandler.CALC_TEMP);
        handler.removeMessages(PolicyHandler.SWITCH_NETWORK);
        handler.removeMessages(PolicyHandler.SWITCH_SA_NETWORK);
        setRealNetworkType(1);
        setRealSaNetworkType(1);
        currNetworkType = -1;
        currSaNetworkType = -1;
        Settings.System.putInt(appContext.getContentResolver(), "pem_network_policy_start", 0);
        if (isAndroid9) {
            VLog.v("NetworkEUPolicy", name + " stop");
        }
        return true;
    }

    /**
     * Handles a default data card change. The restore step is deferred 8 s, and arg2 holds the
     * subscription id known now, before the DUAL_CARD_INIT posted below replaces it.
     */
    private void handleEvent25() {
        if (isAndroid9) {
            VLog.i("NetworkEUPolicy", "handleDataCardChanged, mIsPowerSaveMode = " + isPowerSaveMode);
        }
        handler.removeMessages(PolicyHandler.DUAL_CARD_POWER_SAVE_MODE_HANDLER);
        Message msg = handler.obtainMessage(PolicyHandler.DUAL_CARD_POWER_SAVE_MODE_HANDLER, isPowerSaveMode ? 1 : 0, subscriptionId);
        handler.sendMessageDelayed(msg, 8000L);

        // 重新初始化卡槽
        initSettingsIfNeeded();
    }

    /**
     * Starts the policy once; while enabled, further calls return at once. Thresholds and the
     * temperature loop are set up before the synthetic events so the first decision already sees
     * any high temperature.
     */
    @Override
    public boolean dispatch(int state, Object obj) {
        if (enabled) {
            return true;
        }
        if (isAndroid9) {
            VLog.v("NetworkEUPolicy", name + " start !!");
        }
        tempHigh = SceneMonitor2.config.modemTemp;
        tempLow = tempHigh - 3;
        initSettingsIfNeeded();
        checkTemperature();
        try {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetworkEUPolicy");
            }
        } catch (Exception e) {
            VLog.e("NetworkEUPolicy", "NetworkEUPolicy obtain PARTIAL_WAKE_LOCK error:", e);
        }
        // Event 24 with data 1 seeds the ENDC target. Event 4 carries a null state, so it only
        // reaches the SA handling before handleEvent returns early.
        handleEvent(24, 1, State.CPKG);
        handleEvent(4, 0, null);
        enabled = true;
        Settings.System.putInt(appContext.getContentResolver(), "pem_network_policy_start", 1);
        return true;
    }

    /**
     * Collapses repeated requests into a single pending DUAL_CARD_INIT.
     */
    private void initSettingsIfNeeded() {
        handler.removeMessages(PolicyHandler.DUAL_CARD_INIT);
        handler.sendEmptyMessage(PolicyHandler.DUAL_CARD_INIT);
    }

    /**
     * Main event entry. Unless a listed carrier is active, it updates the hotspot state, handles
     * power save (returning at once) and data card changes, and runs the SA logic. It then
     * recomputes the ENDC target and schedules a change only when that target moves.
     */
    @Override
    public boolean handleEvent(int event, int data, Object state) {
        if (isAndroid9) {
            VLog.d("NetworkEUPolicy", ": " + eventName(event) + " event, arg = " + data + ", current network: is " + (currNetworkType > 0 ? " 5G" : " 4G"));
        }
        //特殊情况处理:如cust_carrier
        if (!custCarrierEnable) {

            // wifi热点状态变化
            if (event == 43) {
                handleWifiApState(data);
            }

            // 省电模式变化
            if (event == 37) {
                handlePowerSaveModeChanged();
                return true;
            }

            // sub card change when switch sim card
            if (event == 25) {
                handleEvent25();
            }

            //处理SA
            onSaEvent(event, data, state);
            // Events without a state object stop here, after the hotspot, card and SA updates,
            // without touching the ENDC target.
            if (State.CPKG == null || state == null) {
                return false;
            }
            if (event == 3 && StateBase.SCREEN && isRunning) {
                AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 100, this);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        //判断当前时间应该确定的网络类型,结合是否screenOff打标时间
        int curNetworkType = computeNetworkType(event, data, false);
        //如果未改变return.否则设置
        if (curNetworkType == currNetworkType) {
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "so will be not changed!");
            }
            return false;
        }
        // The new target differs from the stored one, so it is saved and a fresh delay is picked.
        // When the target is unchanged, a pending switch keeps its original delay.
        currNetworkType = curNetworkType;
        int newNtType = currNetworkType;
        //超过阈值或后台流量震荡,及时变网
        int delay = 0;
        // Example: screen off, a screen event yielding 0, and screenOffTime 60000 give a switch
        // after 60 s plus a wakeup alarm at the same time. A result of 1 switches at once, and
        // event 23 (temperature) always switches at once.
        switch (event) {
            case 3:
            case 22:
            case 24:
                if (newNtType > 0) {
                    delay = 0;
                } else {
                    delay = screenOffTime;
                }
                if (!StateBase.SCREEN) {
                    scheduleWakeup(screenOffTime);
                }
                break;
            case 23:
                delay = 0;
                break;
            default:
                if (newNtType > 0) {
                    delay = 0;
                } else {
                    delay = delayTime;
                }
                break;
        }
        // Replaces any pending switch, so only the latest target and delay count.
        handler.removeMessages(PolicyHandler.SWITCH_NETWORK);
        handler.sendEmptyMessageDelayed(PolicyHandler.SWITCH_NETWORK, delay);
        // Writes a tag of the form time:event-type-0 into the shared PemCore.imei field, e.g.
        // "21:05:10:3-0-0".
        imei = formatter.format(new Date()) + ":" + event + "-" + currNetworkType + "-0";
        if (isAndroid9) {
            VLog.d("NetworkEUPolicy", " and will be changed networkType " + (currNetworkType > 0 ? " 5G " : " 4G ") + "after " + delay / 1000 + "S");
        }
        return true;
    }

    /**
     * Calls NetControl only when the value differs from the last one applied; the screen-off wake
     * lock release happens either way.
     */
    private void setRealSaNetworkType(int newNtType) {
        if (newNtType != currRealSaNetworkType) {
            NetControl.changeDataNetworkSA(newNtType);
            currRealSaNetworkType = newNtType;
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "changeNetworkDataSA : has changed networkType to:" + (currSaNetworkType > 0 ? " 5G" : " 4G") + ", mCurReal5GSA = " + currRealSaNetworkType);
            }
        }
        if (!StateBase.SCREEN && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * Values other than the two handled leave the hotspot flag as it was.
     */
    private void handleWifiApState(int wifiApState) {
        if (wifiApState == 13) {// WIFI_AP_STATE_ENABLED
            wifiApEnable = true;
        } else if (wifiApState == 11) {// WIFI_AP_STATE_DISABLED
            wifiApEnable = false;
        }
    }

    /**
     * The first change after this policy turned the switch off is taken to be its own and ignored.
     * Any later change marks the subscription so exiting power save will not turn its NR switch
     * back on.
     */
    private void handleNrSwitchStateChanged(int subscriptionId) {
        if (ignoreNextSettingsChange) {
            ignoreNextSettingsChange = false;
            if (isAndroid9) {
                VLog.i("NetworkEUPolicy", "ignore settings changed first time, caused by pem.");
            }
            return;
        }

        nrSwitchStateChangedDuringPsm.add(String.valueOf(subscriptionId));
        saveStatus("nr_switch_state_changed_during_psm", nrSwitchStateChangedDuringPsm);

        if (isAndroid9) {
            VLog.i("NetworkEUPolicy", "handleNRSwitchStateChanged, sbd = " + subscriptionId);
        }
    }

    /**
     * Fetches the manager lazily and acts only on a real mode change, posting 0 when entering
     * power save and 1 when exiting.
     */
    private void handlePowerSaveModeChanged() {
        if (powerManager == null) {
            powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        }

        if (powerManager == null) {
            return;
        }

        boolean newMode = powerManager.isPowerSaveMode();
        if (isPowerSaveMode == newMode) {
            return;
        }
        isPowerSaveMode = newMode;
        if (isAndroid9) {
            VLog.i("NetworkEUPolicy", "handlePowerSaveModeChanged, mIsPowerSaveMode = " + newMode);
        }

        Message msg = null;
        handler.removeMessages(PolicyHandler.DUAL_CARD_MESSAGE_HANDLER);
        msg = handler.obtainMessage(PolicyHandler.DUAL_CARD_MESSAGE_HANDLER, newMode ? 0 : 1, subscriptionId);
        handler.sendMessage(msg);
    }

    /**
     * Runs only with the sa attribute set, and only for events 3, 4, 23 and 43 (screen state,
     * plug, temp change and wifi ap in eventName). It keeps its own target and SWITCH_SA_NETWORK
     * message, separate from the ENDC path. The return value reports whether a switch was
     * scheduled.
     */
    private boolean onSaEvent(int event, int data, Object state) {
        if (!saPolicyEnabled) {//非SA模式
            return false;
        }
        if (event != 3 && event != 4 && event != 23 && event != 43) {//SA只处理锁屏、充电、温度、wifi热点事件
            return false;
        }
        //判断当前时间应该确定的网络类型,结合是否screenOff打标时间
        if (isAndroid9) {
            // Logs the SA decision input before any change is made.
            VLog.d("NetworkEUPolicy", "SaPly state:" + saPolicyEnabled + ", event:" + "[" + eventName(event) + "]" + ", current network sa: is" + (currSaNetworkType > 0 ? " 5G" : " 4G"));
        }
        if (event == 3 && StateBase.SCREEN && isRunning) {
            isRunning = false;
            AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, 100, this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // The SA branch of computeNetworkType ignores the event and data and decides from
        // temperature, carrier, hotspot, BATTERY and SCREEN.
        int curSaNetworkType = computeNetworkType(event, data, true);
        //如果未改变直接返回不必处理
        if (curSaNetworkType == currSaNetworkType) {
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "so will be not changed sa");
            }
            return false;
        }
        currSaNetworkType = curSaNetworkType;
        int newNtType = currSaNetworkType;
        //超过阈值或后台流量震荡,及时变网
        int delay = 0;
        // Upgrades and temperature events apply at once; other downgrades wait delayTime.
        if (event == 23 || event == 47 || newNtType > 0) {
            delay = 0;
        } else {
            delay = delayTime;
        }

        // Only a screen event with the screen off sets the wakeup alarm, so a deferred downgrade
        // still happens while the device sleeps.
        if (event == 3 && !StateBase.SCREEN) {
            scheduleWakeup(screenOffTime);
        }

        // Replaces any pending SA switch; the handler applies currSaNetworkType as it stands at
        // delivery.
        handler.removeMessages(PolicyHandler.SWITCH_SA_NETWORK);
        Message msg = handler.obtainMessage(PolicyHandler.SWITCH_SA_NETWORK, null);
        handler.sendMessageDelayed(msg, delay);
        imei = formatter.format(new Date()) + ":" + event + "-" + "SA" + "-" + currSaNetworkType + "-0";

        if (isAndroid9) {
            VLog.d("NetworkEUPolicy", " and will be changed networkType sa to" + (currSaNetworkType > 0 ? " 5G " : " 4G ") + "after " + delay / 1000 + "S");
        }
        return true;
    }

    /**
     * Returns 1 or 0 by priority: temperature warning gives 0, a listed carrier or active hotspot
     * gives 1, then the SA rules or the mobile data and screen rules, and last the per-event
     * screen-off rules.
     */
    private int computeNetworkType(int event, int data, boolean isSa) {
        int networkType = 0;//默认4G模式
        if (tempWarn) {//温度过高,即切为4G
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "mTempWarn: " + tempWarn);
            }
            return networkType;
        }
        if (custCarrierEnable) {
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "mCustCarrierEnable: " + custCarrierEnable);
            }
            return 1;
        }
        if (wifiApEnable) {
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "mWifiApEnable: " + wifiApEnable);
            }
            return 1;
        }
        if (isSa && saPolicyEnabled) {
            // SA path: 1 when StateBase.BATTERY is false or the screen is on, otherwise 0.
            if (!StateBase.BATTERY) {
                return 1;
            }
            if (StateBase.SCREEN) {//亮屏一定开5g
                return 1;
            }
            return networkType;
        }
        if (!(StateBase.MOBILE_ON)) {//数据流量关闭策略
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", " ON:" + StateBase.MOBILE_ON);
            }
            return networkType;
        }

        // From here on mobile data is on. With the screen on the result is always 1, so the switch
        // below runs only with the screen off.
        boolean screenOn = StateBase.SCREEN;
        if (screenOn) {
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "return 5G, because mLowSpeedTo5G = "
                        + PemCore.lowSpeedTo5G + ", State.SCREEN = " + StateBase.SCREEN);
            }
            return 1;
        }
        //关屏时生效，对于后台存在流量消耗时生效
        switch (event) {
            // Screen off: events 23 with data below 1, 24 with data above 0, and 3 return 1 when
            // StateBase.APP_DOWNLOAD is positive. Example: screen off, mobile data on, two
            // downloads and event 3 give 1; the same state with event 22 gives 0.
            case 23:
                if (data < 1) {
                    if (screenOn) {
                        networkType = getFiveGNetworkType();
                    } else {
                        if (!screenOn
                                && StateBase.APP_DOWNLOAD > 0) {
                            networkType = 1;
                        }
                    }
                }
                break;
            case 24:
                if (data > 0) {
                    if (screenOn) {
                        networkType = getFiveGNetworkType();
                    } else {
                        if (!screenOn
                                && StateBase.APP_DOWNLOAD > 0) {
                            networkType = 1;
                        }
                    }
                } else {
                    if (!PemUtils2.isAirplaneModeOn() && PemCore.logEnabled && StateBase.SCREEN) {
                        networkType = 1;
                    }
                }
                break;
            case 22:
                if (screenOn) {
                    networkType = getFiveGNetworkType();
                }
                break;
            case 3:
                if (screenOn) {
                    networkType = getFiveGNetworkType();
                }
                if (!StateBase.SCREEN && StateBase.APP_DOWNLOAD > 0) {
                    networkType = 1;
                }
                break;
            default:
                break;
        }
        if (isAndroid9) {
            VLog.d("NetworkEUPolicy", "DOWNLOAD: " + StateBase.APP_DOWNLOAD
                    + ", SCREEN: " + StateBase.SCREEN + ", ret: " + networkType);
        }
        return networkType;
    }

    /**
     * Same change check and wake lock release as setRealSaNetworkType, applied through the ENDC
     * call.
     */
    private void setRealNetworkType(int newNtType) {
        if (newNtType != currRealNetworkType) {
            NetControl.changeDataNetworkEndc(newNtType);
            currRealNetworkType = newNtType;
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", " changeNetworkDataType : has changed networkType: " + (currNetworkType > 0 ? " 5G" : " 4G") + ", mCurReal5G = " + currRealNetworkType);
            }
        }
        if (!StateBase.SCREEN && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * Returns 1 for every call.
     */
    private int getFiveGNetworkType() {
        return 1;
    }

    /**
     * Numeric values are parsed with Integer.valueOf, so a non-numeric value for screen_off_time,
     * delay_time or sa throws to the caller. Only country_code catches its own errors.
     * Non-positive times are ignored.
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if ("screen_off_time".equals(key)) {
            int n = Integer.valueOf(value);
            if (n > 0) {
                screenOffTime = n;
                if (isAndroid9) {
                    VLog.d("NetworkEUPolicy", "parserArgs: mScreenOffTime = " + screenOffTime + ", mNetworkEURun = " + SceneMonitor2.config.networkEuRun);
                }
            }
        } else if ("delay_time".equals(key)) {
            int n = Integer.valueOf(value);
            if (n > 0) {
                delayTime = n;
                if (isAndroid9) {
                    VLog.d("NetworkEUPolicy", "parserArgs: mDelayTime = " + delayTime + ", mNetworkEURun = " + SceneMonitor2.config.networkEuRun);
                }
            }
        } else if ("country_code".equals(key)) {
            // The format is "country:screenOffMs,delayMs" entries separated by ';'.
            // "AA:90000,30000" sets screenOffTime 90000 and delayTime 30000 only when operatorCust
            // equals "AA". The first match wins. With no match, the policy stays disabled.
            try {
                String[] codeArray = value.split(";");
                // Disabling first means a value with no matching entry leaves the policy off. If a
                // matching entry fails to parse, the error is logged and the policy stays off,
                // though screenOffTime may already hold the new number.
                setPolicyEnabled(false);//每次先关闭EU,确认是否在某个地区需要打开
                for (int i = 0; i < codeArray.length; i++) {
                    if (!codeArray[i].contains(":")) {
                        continue;
                    }
                    String country = codeArray[i].split(":")[0];
                    if (operatorCust != null && operatorCust.equals(country)) {
                        String screenAndDelay = codeArray[i].split(":")[1];
                        screenOffTime = Integer.parseInt(screenAndDelay.split(",")[0]);
                        delayTime = Integer.parseInt(screenAndDelay.split(",")[1]);
                        setPolicyEnabled(true);
                        break;
                    }
                }
                if (isAndroid9) {
                    VLog.d("NetworkEUPolicy", "parserArgs: mScreenOffTime: " + screenOffTime + ", mDelayTime: " + delayTime + ", mNetworkEURun: " + SceneMonitor2.config.networkEuRun);
                }
            } catch (Exception e) {
                VLog.e("NetworkEUPolicy", "fail to parser country_code, value = " + value, e);
            }
        } else if (key.equals("sa")) {
            // Any value above 0 turns the SA path on; 0 or a negative value turns it off.
            saPolicyEnabled = Integer.valueOf(value) > 0;
        } else if ("cust_carrier".equals(key)) {
            // Carriers are colon-separated and added without duplicates across calls; a null or
            // empty value keeps the list but still recomputes the flag below.
            if (value != null && value.length() != 0) {
                if (custCarriers == null) {
                    custCarriers = new ArrayList<String>();
                }

                String[] carriers = value.split(":");
                for (int i = 0; i < carriers.length; ++i) {
                    if (custCarriers.contains(carriers[i])) {
                        continue;
                    } else {
                        custCarriers.add(carriers[i]);
                    }
                }
            }
            // The current carrier comes from the configuration key with a fixed default. The flag
            // stays false until at least one carrier has been added.
            String curCarrier = vgcSdkManager.getString("pem_networkeu_cust_carrier", "VIVO");
            custCarrierEnable = custCarriers != null && custCarriers.contains(curCarrier);
            if (isAndroid9) {
                VLog.e("NetworkEUPolicy", "mCustCarrierEnable = " + custCarrierEnable);
            }
        }
    }

    /**
     * Does nothing; all configuration comes through setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser xmlResourceParser, boolean hasCountryCodeTag) throws IllegalArgumentException {
    }

    /**
     * Static, so it can be called during attribute parsing. When PemUtils2.networkEuDisabled is
     * set it changes nothing, including the global setting; otherwise it updates both the config
     * flag and pem_5g_policy_enable.
     */
    public static void setPolicyEnabled(boolean enbale) {
        if (PemUtils2.networkEuDisabled){
            if (isAndroid9) {
                VLog.d("NetworkEUPolicy", "customized disable networkeu policy...");
            }
            return;
        }
        SceneMonitor2.config.networkEuRun = enbale;
        Settings.Global.putInt(appContext.getContentResolver(), "pem_5g_policy_enable", enbale ? 1 : 0);
    }

    /**
     * Alarm callback for id 100. It keeps the device awake while the stored targets are applied at
     * once, so a deferred downgrade lands during the wakeup. A still-pending delayed message later
     * reapplies the stored target, which the setReal methods skip unless it changed.
     */
    @Override
    public void onEvent(int event, int delta, long time) {
        if (!enabled) {
            return;
        }
        switch (event) {
            case 100:
                if (!StateBase.SCREEN) {
                    wakeLock.acquire();
                }
                handler.sendMessageDelayed(handler.obtainMessage(PolicyHandler.SWITCH_NETWORK, null), 0);
                handler.sendMessageDelayed(handler.obtainMessage(PolicyHandler.SWITCH_SA_NETWORK, null), 0);
                break;
            default:
                break;
        }
    }

    /**
     * 进入省电模式时关闭5G Switch，退出时按需恢复
     */
    private void setNrSwitchStateIfNeeded(int enable, int subscriptionId) {
        // enable 0 enters power save and 1 exits. Example: entering with the switch at 1 on
        // subscription 1 turns it off and persists the force flag. If the user then changes that
        // card's mode, subscription "1" is recorded and exiting leaves the switch off; with no
        // such change, exiting with the switch at 0 turns it back on.
        int currentNrSwitchState = NetControl.getInstance().fetchNrSwitchState();
        if (isAndroid9) {
            VLog.i("NetworkEUPolicy", "setNrSwitchStateIfNeeded, " + (enable == 0 ? "enter" : "exit") + " Power Save Mode, enable = " + enable + ", currentNrSwitchState = " + currentNrSwitchState + ", mForceClose5GSwitch = " + forceClose5GSwitch + ", sbd = " + subscriptionId + ", mNrSwitchStateChangedDuringPSM = " + nrSwitchStateChangedDuringPsm);
        }

        if (enable == 0) {      // 进入省电模式
            nrSwitchPendingDisable = false;
            ignoreNextSettingsChange = false;

            // The ignore flag is set before any observer callback can be handled, since this
            // method and those callbacks both run on the handler's thread.
            if (currentNrSwitchState == 1) {  // 5G Switch is ON
                forceClose5GSwitch = true;
                saveStatus("force_close_5g_switch", true);
                setNrSwitch(false);
                ignoreNextSettingsChange = true; // 忽略第一次关闭5G Switch时导致的设置变化!
            } else if (currentNrSwitchState == 2) {
                nrSwitchPendingRestore = true;
            }
        } else if (enable == 1) {       // 退出省电模式
            // The switch is re-enabled only if this policy turned it off and the subscription was
            // not marked during power save. The flags are reset in every exit case.
            if (forceClose5GSwitch) {
                if (!nrSwitchStateChangedDuringPsm.contains(String.valueOf(subscriptionId))) {
                    if (currentNrSwitchState == 0) {
                        setNrSwitch(true);
                    } else if (currentNrSwitchState == 2) {
                        nrSwitchPendingDisable = true;
                    }
                }
            }
            resetNrSwitchState();
        }
    }

    private void setNrSwitch(boolean enable) {
        // 设置NR Switch状态
        NetControl.getInstance().setDualSimNrSwitch(enable);
    }

    // 数据卡切换后，根据省电模式状态补做之前未完成的5G Switch处理
    private void restoreNrSwitchState(boolean powerSaveMode, int subscriptionId) {
        // powerSaveMode is the state when the data card changed, not when this runs 8 s later.
        // Each pending flag is acted on once and then cleared.
        if (powerSaveMode) {
            if (nrSwitchPendingRestore) {
                setNrSwitchStateIfNeeded(0, subscriptionId);
                nrSwitchPendingRestore = false;
            }
        } else {
            if (nrSwitchPendingDisable) {
                nrSwitchPendingDisable = false;
                setNrSwitch(true);
            }
        }
    }

    /**
     * Only Boolean and Set values are stored; other types are skipped without notice, and failures
     * are logged.
     */
    private void saveStatus(String key, Object value) {
        try {
            ensurePrefs();

            if (prefsEditor == null) {
                return;
            }

            if (value instanceof Boolean) {
                prefsEditor.putBoolean(key, (boolean) value).apply();
            } else if (value instanceof Set) {
                prefsEditor.remove(key).apply();
                prefsEditor.putStringSet(key, (Set<String>) value).apply();
            }
        } catch (Exception e) {
            VLog.e("NetworkEUPolicy", "saveStatusAboutNrSwitch failed!", e);
        }
    }

    /**
     * Returns the stored value, or the given default when prefs are unavailable, the key is
     * missing or reading fails; the caller casts the result.
     */
    private Object getStatus(String key, Object value) {
        try {
            ensurePrefs();

            if (prefs != null) {
                if (value instanceof Boolean) {
                    value = prefs.getBoolean(key, (boolean) value);
                } else if (value instanceof Set) {
                    value = prefs.getStringSet(key, (Set<String>) value);
                }
            }
        } catch (Exception e) {
            VLog.e("NetworkEUPolicy", "getStatusAboutNrSwitch failed!", e);
        }

        if (isAndroid9) {
            VLog.i("NetworkEUPolicy", "getStatusAboutNrSwitch, key = " + key + ", value = " + value);
        }
        return value;
    }

    /**
     * Both stay null if PemStateManager returns null, and the callers then skip storage.
     */
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "status_about_nr_switch");
        }

        if (prefs != null && prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
    }

    /**
     * Labels for logging; unknown codes return null, which the log strings print as "null".
     */
    public String eventName(int event) {
        if (event == 0) {
            return "app switch";
        } else if (event == 22) {
            return "download";
        } else if (event == 3) {
            return "screen state";
        } else if (event == 23) {
            return "temp change";
        } else if (event == 24) {
            return "net change";
        } else if (event == 50) {
            return "user mode change";
        } else if (event == 5) {
            return "psm mode";
        } else if (event == 51) {
            return "reaccess net";
        } else if (event == 52) {
            return "cell site change";
        } else if (event == 25) {
            return "default data card chg";
        } else if (event == -1) {
            return "null for change net";
        } else if (event == 35) {
            return "rsrq or rsrp";
        } else if (event == 36) {
            return "fcn change";
        } else if (event == 37) {
            return "power save mode changed";
        } else if (event == 4) {
            return "plug";
        } else if (event == 43) {
            return "wifi ap";
        } else {
            return null;
        }
    }

    /**
     * Code 3 reloads the temperature thresholds from config, keeping the fixed 3-degree gap; every
     * call returns null.
     */
    @Override
    public Object handle(int what, Object args) {
        if (what == 3) {
            tempHigh = SceneMonitor2.config.modemTemp;
            tempLow = tempHigh - 3;
        }
        return null;
    }
}

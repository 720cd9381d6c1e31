/*
 * Turns Wi-Fi on automatically in two cases: shortly after the policy starts, if the device booted
 * less than three minutes ago, and when the screen has stayed off with no user input for a
 * configured interval. dispatch starts the policy and accept stops it. handleEvent and the alarm
 * callback onEvent only post messages, so the checks and the shared flags run on the SceneMonitor2
 * looper through AutoWifiHandler. An open that falls due during sleep mode is held in
 * pendingSleepOpen and made when sleep mode ends. Opens made by the policy are passed to logEvent,
 * as are the first screen-on and the close that follow one.
 */
package com.vivo.pem.scene.policy;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.NetworkManager;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class AutoWifiPolicy extends Policy implements EventListener {
    /**
     * Tag for this policy's alarm. setAlarm, cancelAlarm and the re-arm in tryOpenWifiOnAlarm all
     * use it with alarm type 2, and onEvent ignores callbacks carrying any other value.
     */
    private static final int MAGIC_ALARM = 6666;
    private static final int MSG_FIRST_CHECK = 100;
    private static final int MSG_ON_SCREEN = 102;
    private static final int MSG_ON_SLEEPMODE = 104;
    private static final int MSG_ON_TIME_CHECK = 101;
    private static final int MSG_ON_WIFI_STATE = 103;
    private static volatile AutoWifiPolicy instance;
    /**
     * Screen-off delay before the first check, and the length of the no-input period that
     * tryOpenWifiOnAlarm requires; only setAttribute sets it, and it is 0 until then.
     */
    private long intervalMillis;
    /**
     * elapsedRealtime of the last open made by openWifi; the durations logged on screen-on and on
     * Wi-Fi close are measured from it.
     */
    private long openWifiTime;
    /**
     * Set by each open and cleared by the next screen-on, so only the first screen-on after an
     * open is logged as event 4.
     */
    private boolean openWifiPending = false;

    // 标记是否有 SLEEP_MODE_START 但尚未 SLEEP_MODE_STOP 的消息
    private boolean sleepMode = false;

    // 标记是否需要在 SLEEP_MODE_STOP 消息到达时执行自动打开wifi
    private boolean pendingSleepOpen = false;

    /**
     * True from an open by this policy until the next Wi-Fi closed state; both duration logs
     * depend on it.
     */
    private boolean wifiOpenedByPolicy = false;
    private final Handler handler;
    private final NetworkManager wifiHelper;

    private AutoWifiPolicy(String pName) {
        super(pName);
        wifiHelper = NetworkManager.getInstance(PemCore.appContext);
        handler = new AutoWifiHandler(SceneMonitor2.getLooper());
    }

    /**
     * Runs every posted message on the SceneMonitor2 looper, so the checks and the flags they
     * change are handled one at a time.
     */
    private class AutoWifiHandler extends Handler {
        public AutoWifiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (PemCore.isAndroid9) {
                VLog.d("AutoWifiPolicy", "handleMessage what:" + msg.what);
            }
            switch (msg.what) {
                case MSG_FIRST_CHECK /*100*/:
                    openWifiIfEarlyBoot();
                    return;
                case MSG_ON_TIME_CHECK /*101*/:
                    tryOpenWifiOnAlarm();
                    return;
                case MSG_ON_SCREEN /*102*/:
                    onScreenStateChanged();
                    return;
                case MSG_ON_WIFI_STATE /*103*/:
                    onWifiStateChanged(msg.arg1);
                    return;
                case MSG_ON_SLEEPMODE /*104*/:
                    onSleepModeChanged(msg.arg1);
                     return;
                default:
                   return;
            }
        }
    }

    /**
     * Asks WifiManager for the saved networks, and a null or empty list gives true. Any exception
     * gives false, which lets openWifi go ahead.
     */
    private boolean hasNoConfiguredWifi() {
        boolean z = false;
        try {
            List<WifiConfiguration> wifiList = ((WifiManager) PemCore.appContext.getSystemService("wifi")).getPrivilegedConfiguredNetworks();
            if (PemCore.isAndroid9) {
                StringBuilder sb = new StringBuilder();
                sb.append("wifiList.size():");
                sb.append(wifiList == null ? 0 : wifiList.size());
                VLog.d("AutoWifiPolicy", sb.toString());
            }
            if (wifiList == null || wifiList.isEmpty()) {
                z = true;
            }
            return z;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A positive value from event 39 means sleep mode started; zero or a negative value means it
     * stopped.
     */
    private void onSleepModeChanged(int sleepMode2) {
        if (sleepMode2 > 0) {
            onSleepModeStart();
        } else {
            onSleepModeStop();
        }
    }

    public void onSleepModeStart() {
        VLog.v("AutoWifiPolicy", "onSleepModeStart");
        sleepMode = true;
    }

    /**
     * When an open was held back, the alarm is cancelled first so no further check stays pending,
     * and then the open is made with reason 2, as the alarm path would have done.
     */
    public void onSleepModeStop() {
        VLog.v("AutoWifiPolicy", "onSleepModeStop");
        sleepMode = false;
        if (pendingSleepOpen) {
            cancelAlarm();
            openWifi(2);
            pendingSleepOpen = false;
        }
    }

    /**
     * The first call creates the single instance and registers it with
     * SceneMonitor2.setSplitPolicy; later calls only rename it.
     */
    public static Policy obtain(String printer) {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", " AutoWifiPolicy obtain " + printer);
        }
        if (instance == null) {
            instance = new AutoWifiPolicy(printer);
            SceneMonitor2.setSplitPolicy(instance);
        } else {
            instance.name = printer;
        }
        return instance;
    }

    /**
     * Starts the policy. The first call after a stop posts the boot check to run 5 seconds later;
     * calls while already enabled do nothing.
     */
    @Override
    public boolean dispatch(int event, Object args) {
        if (enabled) {
            return true;
        }
        scheduleFirstCheck();
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", name + " start");
        }
        enabled = true;
        return true;
    }

    /**
     * Stops the policy. It cancels the alarm, drops a held sleep-mode open and removes every
     * queued message type, so no check runs after the stop. Calls while already stopped do
     * nothing.
     */
    @Override
    public boolean accept(Object info) {
        if (!enabled) {
            return true;
        }
        enabled = false;
        cancelAlarm();
        pendingSleepOpen = false;
        handler.removeMessages(MSG_FIRST_CHECK);
        handler.removeMessages(MSG_ON_TIME_CHECK);
        handler.removeMessages(MSG_ON_SCREEN);
        handler.removeMessages(MSG_ON_WIFI_STATE);
        handler.removeMessages(MSG_ON_SLEEPMODE);
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", name + " stop");
        }
        return true;
    }

    /**
     * Type 3 is a screen change whose on/off value is read later from StateBase.SCREEN. Types 38
     * and 39 pass their value to the handler in arg1. Other types are ignored, and the result is
     * always true.
     */
    @Override
    public boolean handleEvent(int type, int value, Object AppState) {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "event, what:" + type + ", arg:" + value);
        }
        if (type != 3) {
            if (type == 38) {
                this.handler.sendMessage(this.handler.obtainMessage(MSG_ON_WIFI_STATE, value, 0));
            } else if (type == 39) {
                this.handler.sendMessage(this.handler.obtainMessage(MSG_ON_SLEEPMODE, value, 0));
            }
        } else {
            handler.sendEmptyMessage(MSG_ON_SCREEN);
        }
        return true;
    }

    /**
     * Alarm callback. A matching tag posts MSG_ON_TIME_CHECK, so the check runs on the handler
     * thread and not on the caller's.
     */
    @Override
    public void onEvent(int magic, int reason, long delay) {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "noteAlarmTrigger, magic:" + magic + ", type:" + reason + ", delay:" + delay);
        }
        if (magic == MAGIC_ALARM) {
            scheduleAlarmCheck();
        }
    }

    @Override
    public Object handle(int arg1, Object arg2) {
        return null;
    }

    /**
     * Only interval_time_in_min is read, as minutes: a value of 5 gives 5 * 60 * 1000 = 300000 ms.
     * A non-numeric value throws NumberFormatException.
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "parserArgs, key:" + key + ", value:" + value);
        }
        if ("interval_time_in_min".equals(key)) {
            this.intervalMillis = Integer.valueOf(value).intValue() * 60 * 1000;
        }
    }

    @Override
    public void parseArgs(XmlPullParser paramsXml, boolean hasEvent) throws IllegalArgumentException {
    }

    /**
     * Only writes a debug log. The second argument is a wall-clock time for opens and an elapsed
     * duration for types 3 and 4.
     */
    private void logEvent(int type, long date) {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "noteDate event: " + type + ", time:" + date);
        }
    }

    /**
     * Screen on cancels the alarm and any held sleep-mode open, and logs the time from the
     * policy's open to this screen-on once. Screen off arms the alarm for intervalMillis.
     */
    private void onScreenStateChanged() {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "onScreenStateChanged:" + StateBase.SCREEN);
        }
        if (StateBase.SCREEN) {
            cancelAlarm();
            this.pendingSleepOpen = false;
            if (this.wifiOpenedByPolicy && this.openWifiPending) {
                this.openWifiPending = false;
                logEvent(4, SystemClock.elapsedRealtime() - this.openWifiTime);
                return;
            }
            return;
        }
        setAlarm();
    }

    /**
     * Value 1 is handled as closed and 3 as opened; any other value is ignored.
     */
    private void onWifiStateChanged(int state) {
        if (state != 1) {
            if (state == 3) {
                onWifiOpened();
            }
        } else {
            onWifiClosed();
        }
    }

    /**
     * Maps the open reason to the logged type: 1 stays 1, 2 stays 2, and anything else becomes 0.
     */
    private int toReasonCode(int type) {
        if (type != 1) {
            return type != 2 ? 0 : 2;
        }
        return 1;
    }

    /**
     * Logs how long Wi-Fi stayed on only when this policy opened it; the flag is then cleared
     * whoever closed it.
     */
    private void onWifiClosed() {
        if (this.wifiOpenedByPolicy) {
            logEvent(3, SystemClock.elapsedRealtime() - this.openWifiTime);
        }
        this.wifiOpenedByPolicy = false;
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "onWifiClosed");
        }
    }

    private void onWifiOpened() {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "onWifiOpened");
        }
    }

    /**
     * Alarm of type 2 due intervalMillis from now, reported back to onEvent with MAGIC_ALARM.
     */
    private void setAlarm() {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "setAlarm ..");
        }
        AlarmFacade.setRelativeAlarm(2, this.intervalMillis, MAGIC_ALARM, this);
    }

    private void cancelAlarm() {
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "cancelAlarm");
        }
        AlarmFacade.cancelAlarm(2, MAGIC_ALARM, this);
    }

    /**
     * Opens only after intervalMillis has passed with no input. Example: an interval of 300000,
     * last input at 1000000 and now at 1200000 give checkTime 1300000, so the alarm is set again
     * for 100000 ms. Once the interval has passed, sleep mode holds the open in pendingSleepOpen;
     * otherwise the open is made with reason 2.
     */
    private void tryOpenWifiOnAlarm() {
        long curTime = SystemClock.elapsedRealtime();
        long checkTime = StateBase.mLastInputTime + this.intervalMillis;
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "tryOpenWifiOnAlarm mLastInputTime = " + StateBase.mLastInputTime + ", curTime = " + curTime);
        }
        if (checkTime > curTime) {
            // user input happened since the alarm was set: wait for the rest of the interval
            AlarmFacade.setRelativeAlarm(2, checkTime - curTime, MAGIC_ALARM, this);
        } else if (this.sleepMode) {
            if (PemCore.isAndroid9) {
                VLog.d("AutoWifiPolicy", "tryOpenWifiOnAlarm mWaitingForSleepModeStop");
            }
            this.pendingSleepOpen = true;
        } else {
            openWifi(2);
        }
    }

    /**
     * Posts the boot check 5000 ms after the policy starts.
     */
    private void scheduleFirstCheck() {
        handler.sendEmptyMessageDelayed(MSG_FIRST_CHECK, 5000);
    }

    private void scheduleAlarmCheck() {
        handler.sendEmptyMessage(MSG_ON_TIME_CHECK);
    }

    /**
     * An elapsedRealtime below 180000 ms means less than three minutes since boot; only then does
     * the boot check open Wi-Fi, with reason 1.
     */
    private void openWifiIfEarlyBoot() {
        if (getBootTime() < 180000) {
            openWifi(1);
        }
    }

    private long getBootTime() {
        long curTime = SystemClock.elapsedRealtime();
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "bootTime:" + curTime);
        }
        return curTime;
    }

    /**
     * Does nothing when Wi-Fi is already on or no network is saved. Otherwise it marks the open as
     * the policy's, records its time for the later duration logs and enables Wi-Fi.
     */
    private void openWifi(int reason) {
        if (wifiHelper.isWifiEnabled() || hasNoConfiguredWifi()) {
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.d("AutoWifiPolicy", "openWifi ...  reason: " + reason);
        }
        this.wifiOpenedByPolicy = true;
        this.openWifiPending = true;
        this.openWifiTime = SystemClock.elapsedRealtime();
        this.wifiHelper.enableWifi();
        logEvent(toReasonCode(reason), System.currentTimeMillis());
    }
}

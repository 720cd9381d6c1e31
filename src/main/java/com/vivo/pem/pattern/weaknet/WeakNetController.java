/*
 * Runs a timed sleep mode that switches Wi-Fi and mobile data off and on in turns, freezes app
 * packages while the network is down, and restores radios, location and packages when the mode
 * stops. The static startSleepMode and stopSleepMode drive one shared instance. changeWeakState
 * steps weakState through its three values, each time setting an absolute alarm whose onEvent
 * callback advances the cycle and posting a close or open message to WeakNetHandler. Relative
 * 10-second alarms come back through onEvent as FrozenRunnable passes that walk StateBase.AS and
 * queue freeze or unfreeze messages on FrozenHandler. Which radios were switched off is kept in
 * SharedPreferences, together with the weak-mode and location flags, so the first message after
 * init can reopen them.
 */
package com.vivo.pem.pattern.weaknet;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.FrozenManager;
import com.vivo.pem.core.alarm.NetworkManager;
import com.vivo.pem.core.alarm.TimeWindowUtils;
import com.vivo.pem.core.alarm.VirtualDisplayUtils;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.pattern.ModeStateControl;
import com.vivo.pem.pattern.PatternMonitor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import vivo.util.VLog;

public class WeakNetController implements EventListener
{
    /**
     * Formats the local time sent with the start and stop events; the stop event appends "-" and
     * the stop reason.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static WeakNetController instance;
    /**
     * Uptime recorded at stop; openMobile measures its 12,000 ms mobile-data delay from here.
     */
    private static long openNetStartTime;
    /**
     * Set at start and cleared by the first closeNetwork, so only that first close records which
     * radios were on.
     */
    private static boolean needNetSwitch;
    /**
     * True when Wi-Fi was off at start; openMobile then enables mobile data at once.
     */
    private static boolean mobileOnly;
    /**
     * Shared run flag. Freeze passes, onNetStateChanged, closeNetwork and FrozenHandler's freezes
     * all do nothing while it is false.
     */
    private static boolean started;
    private final FrozenManager frozenManager;
    /**
     * These final ints are fixed by the constructor and serve as message codes and alarm magics.
     * The handler switches use the literals 1, 2, 3, 6, 50, 51 and 60, and FrozenRunnable uses 4
     * and 5, so any change here must be mirrored there.
     */
    private final int stateFrozen;
    private final int stateNormal;
    private final int stateWeak;
    private final int alarmMagicOther;
    private final int alarmMagicSns;
    private final int msgCheckNet;
    /**
     * Cycle position 1, 2 or 3. It is 0 until init's startup message sets it to stateWeak.
     */
    private int weakState;
    /**
     * Created on the first startup message and kept for later use.
     */
    private PowerManager.WakeLock wakeLock;
    private final int msgFreezeOther;
    private final int msgFreezeSns;
    private SharedPreferences prefs;
    /**
     * Together with wifiChanged, records which radio this code switched off and must reopen; it is
     * persisted as the "wifi" and "mobile" keys.
     */
    private boolean mobileChanged;
    /**
     * Set by freezeOtherApps and cleared by unfreezeOtherApps, so each pass runs at most once
     * between them.
     */
    private boolean otherFrozenPending;
    /**
     * True while location is off because changeLocSwitch turned it off.
     */
    private boolean locSwitchChanged;
    /**
     * Cached on first save and reused by both save methods.
     */
    private SharedPreferences.Editor prefsEditor;
    private NetworkManager netManager;
    private boolean inited;
    private boolean wifiChanged;
    private final int msgUnfreeze;
    private boolean snsFrozenPending;
    /**
     * True while the network is closed; closeNetwork returns early while it is set.
     */
    private boolean weakMode;
    /**
     * Together with waitMobileOpen, marks a radio reopened after stop that checkNetOpen has not
     * yet confirmed.
     */
    private boolean waitWifiOpen;
    private boolean waitMobileOpen;
    /**
     * Uptime of the last reopen; checkNetOpen stops retrying 180,000 ms after it.
     */
    private long lastOpenTime;
    /**
     * Uptime of the last Wi-Fi attempt. Together with mobileOpenTime it spaces retries at least
     * 2000 ms apart.
     */
    private long wifiOpenTime;
    private long mobileOpenTime;
    private WeakNetHandler netHandler;
    private FrozenHandler frozenHandler;
    /**
     * Package names exempted by shouldFreeze, refreshed only while PemCore.customized.
     */
    private List<String> customizedApps;
    private ModeStateControl modeControl;

    public WeakNetController()
    {
        this.stateNormal = 1;
        this.stateWeak = 2;
        this.stateFrozen = 3;
        this.alarmMagicOther = 4;
        this.alarmMagicSns = 5;
        this.msgCheckNet = 6;
        this.msgFreezeOther = 50;
        this.msgFreezeSns = 51;
        this.msgUnfreeze = 60;
        this.prefs = null;
        this.prefsEditor = null;
        this.frozenManager = FrozenManager.getInstance();
        this.inited = false;
        this.weakMode = false;
        this.wifiChanged = false;
        this.mobileChanged = false;
        this.locSwitchChanged = false;
        this.customizedApps = null;
        this.snsFrozenPending = false;
        this.otherFrozenPending = false;
        this.waitWifiOpen = false;
        this.waitMobileOpen = false;
        this.lastOpenTime = 0L;
        this.wifiOpenTime = 0L;
        this.mobileOpenTime = 0L;
        this.modeControl = null;
    }

    /**
     * Reverses the flagged-package pass. It runs only if a freeze pass set snsFrozenPending, and
     * it clears that flag first so a later freeze pass can run again. It queues msgUnfreeze for
     * each package that both has the frozen flag and passes isFrozenExempt.
     */
    private void unfreezeSnsApps()
    {
        if (!this.snsFrozenPending)
        {
            return;
        }

        this.snsFrozenPending = false;

        Iterator iterator = StateBase.AS.values().iterator();
        while (iterator.hasNext())
        {
            State.AppState uid = (State.AppState) iterator.next();
            // Same filter as every pass here: records with uid under 10000, or with
            // srcUid in [99000, 1000000), are skipped.
            if (uid == null || uid.uid < 10000 || uid.srcUid >= 99000 && uid.srcUid < 1000000) continue;

            Iterator iterator2 = uid.serviceMap.entrySet().iterator();
            while (iterator2.hasNext())
            {
                Map.Entry stateEntry = (Map.Entry) iterator2.next();
                State.PackageState state = (State.PackageState) stateEntry.getValue();
                if (state != null && isFrozenExempt(state) && hasFrozenFlag(state))
                {
                    sendFreezeMessage(" forceUnfrozenSnsApp to unfrozen ", msgUnfreeze, state);
                }
            }
        }
    }

    /**
     * Decides whether changeWeakState may post the open message. Without the long-sleep config it
     * always allows it; with the config it allows it only while State.mLeatherIsClose is false.
     * The next alarm is scheduled either way, so a refusal skips only this one opening.
     */
    private boolean canOpenNet()
    {
        if (!PatternMonitor.config.longSleepModeEnabled)
        {
            if (PemCore.pemEnabled) VLog.d("PEM_PTM", "has not the startOpenNetTime config, so return directly");
            return true;
        }
        else
        {
            if (PemCore.pemEnabled) VLog.d("PEM_PTM", "has registed Hall Sensor and the leatherIsClose: " + State.mLeatherIsClose);
            return !State.mLeatherIsClose;
        }
    }

    /**
     * Handles messages 1 and 3. Clearing weak mode first runs onNetStateChanged, which unfreezes
     * flagged packages only while started. A radio is reopened only if its changed flag shows this
     * code switched it off. Wait flags are set only after the mode has stopped: during the cycle
     * reopening is not checked, while after stop the message-6 loop confirms it and retries.
     */
    private void openNetwork()
    {
        setWeakMode(false);

        if (wifiChanged)
        {
            netManager.enableWifi();
            waitWifiOpen = !started;

            if (waitWifiOpen) wifiOpenTime = SystemClock.uptimeMillis();

        }

        if (mobileChanged)
        {
            waitMobileOpen = !started;
            // Passing 0 means the 12-second test in openMobile is never met here. Outside
            // mobileOnly, mobile data opens on this call only when Wi-Fi is on or the
            // wifi-to-mobile setting is positive.
            openMobile(0);

        }

        if (waitWifiOpen || waitMobileOpen)
        {
            // netCheckPending is raised before each check message is queued, and lastOpenTime
            // starts the three-minute retry window.
            ModeStateControl.netCheckPending = true;
            netHandler.sendEmptyMessage(msgCheckNet);
            lastOpenTime = SystemClock.uptimeMillis();

        }

        VLog.v("PEM_PTM", "open network, mWifiChanged=" + wifiChanged
                + ", mMobileChanged=" + mobileChanged
                + ", mWaitCheckWifiOpen=" + waitWifiOpen
                + ", mWaitCheckMobileOpen=" + waitMobileOpen);
    }

    /**
     * Restores the flags written by saveChangeRecord and saveLocChangeRecord, opening the weak_net
     * preferences lazily. Missing keys read as false. If the preferences can't be opened or
     * reading throws, the fields keep their current values and only a log line records it.
     */
    private void readChangeRecord()
    {
        try
        {
            if (prefs == null)
            {
                prefs = PemStateManager.getPemSharedPreferences("data/system/pem/", "weak_net");
                if (PemCore.pemEnabled) VLog.d("PEM_PTM", "try to get shared preferences for readChangeRecord");
            }

            if (prefs != null)
            {
                wifiChanged = prefs.getBoolean("wifi", false);
                mobileChanged = prefs.getBoolean("mobile", false);
                weakMode = prefs.getBoolean("weakmode", false);
                locSwitchChanged = prefs.getBoolean("locSwitch", false);
            }
        }
        catch (Exception ex)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", "readChangeRecord error:", ex);
        }

        if (PemCore.pemEnabled)
            VLog.v("PEM_PTM", "readChangeRecord mWifiChanged: "
                    + wifiChanged
                    + ", mMobileChanged: "
                    + mobileChanged
                    + ", isInWeaknet: "
                    + weakMode
                    + ", isLocSwitchChanged: " + locSwitchChanged);
    }

    /**
     * Run for alarm magic 5: first the unflagged pass, then the flagged pass. Each pass skips on
     * its own when its pending flag is set or sleep mode is off.
     */
    private void freezeAll()
    {
        freezeOtherApps();
        freezeSnsApps();
    }

    /**
     * Queues msgFreezeOther for each package that lacks the frozen flag and that shouldFreeze
     * accepts. The pending flag is set before the walk and stays set until unfreezeOtherApps
     * clears it, so repeat calls in one session do nothing. Apps seen later can still be handled
     * through dealWithApp.
     */
    private void freezeOtherApps()
    {
        if (!started)
        {
            return;
        }

        if (this.otherFrozenPending)
        {
            return;
        }
        this.otherFrozenPending = true;

        Iterator iterator = StateBase.AS.values().iterator();
        while (iterator.hasNext())
        {
            State.AppState uid = (State.AppState) iterator.next();
            if (uid == null || uid.uid < 10000 || uid.srcUid >= 99000 && uid.srcUid < 1000000) continue;

            Iterator iterator2 = uid.serviceMap.entrySet().iterator();
            while (iterator2.hasNext())
            {
                Map.Entry stateEntry = (Map.Entry) iterator2.next();
                State.PackageState state = (State.PackageState) stateEntry.getValue();
                if (state != null && !hasFrozenFlag(state) && shouldFreeze(state))
                {
                    sendFreezeMessage(" forceFrozenOtherApp to frozen ", msgFreezeOther, state);
                }
            }
        }
    }

    /**
     * Counterpart of freezeOtherApps for packages that carry the frozen flag. It queues
     * msgFreezeSns, which FrozenHandler turns into freezeWithFlags. It runs from alarm magic 4,
     * set 10 s after each network close, and from freezeAll.
     */
    private void freezeSnsApps()
    {
        if (!started)
        {
            return;
        }
        if (snsFrozenPending)
        {
            return;
        }
        snsFrozenPending = true;

        Iterator stateIterator = StateBase.AS.values().iterator();
        while (stateIterator.hasNext())
        {
            State.AppState uid = (State.AppState) stateIterator.next();
            if (uid == null || uid.uid < 10000 || uid.srcUid >= 99000 && uid.srcUid < 1000000) continue;

            Iterator iterator2 = uid.serviceMap.entrySet().iterator();
            while (iterator2.hasNext())
            {
                Map.Entry stateEntry = (Map.Entry) iterator2.next();
                State.PackageState state = (State.PackageState) stateEntry.getValue();
                if (state == null || !hasFrozenFlag(state) || !shouldFreeze(state))
                {
                    continue;
                }
                sendFreezeMessage(" forceFrozenSnsApp to frozen ", msgFreezeSns, state);
            }
        }
    }

    /**
     * Resets the cycle instead of arming it. weakState returns to stateWeak, so the next
     * changeWeakState takes the closing branch with its random offset. The pending alarms with
     * magics 2 and 3, the two magics changeWeakState schedules, are cancelled.
     */
    private void registerAlarms()
    {
        this.weakState = this.stateWeak;
        AlarmFacade.cancelAlarm(2, 2, this);
        AlarmFacade.cancelAlarm(2, 3, this);
    }

    /**
     * Lazily creates the single controller that every static entry point works on.
     */
    public static WeakNetController getInstance()
    {
        if (instance == null)
        {
            instance = new WeakNetController();
        }

        return instance;
    }

    /**
     * Ignored while already started or while PemCore.factoryMode is set. mobileOnly is read here,
     * before the close message is posted.
     */
    public static void startSleepMode()
    {
        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "SleepMode, before is entered:" + started
                + ", factory mode:" + PemCore.factoryMode);
        if (!started && !PemCore.factoryMode)
        {
            // started is set before the weak state is applied so that closeNetwork, run later from
            // the posted message, passes its started check.
            started = true;

            needNetSwitch = true;
            PatternMonitor.requestSpeedupUpdate();
            PemCore.logEnabled = false;

            mobileOnly = !StateBase.WIFI_ON;
            WeakNetController controller = getInstance();
            PemUtils2.noteSleepMode(true);
            controller.notifySleepMode(true);
            // With weakMode false and weakState at stateWeak, this takes the closing branch with a
            // random delay of up to 119 s. If weakMode is already true, nothing is scheduled.
            controller.applyWeakState("start", true);
            // Ten seconds later, alarm magic 5 runs freezeAll.
            controller.scheduleSnsCheck();
            PemUtils2.sendEvent(12,1, timeFormat.format(new Date()) ,0 , 0);

            if (PemCore.pemEnabled) VLog.v("PEM_PTM", "SleepMode start");
        }
    }

    /**
     * Reads the property on every call and publishes it in PemCore.bspTestMode. When it is "yes", sleep
     * mode is stopped with reason 4 and closeNetwork does nothing.
     */
    private boolean isBsptestMode()
    {
        PemCore.bspTestMode = "yes".equals(SystemProperties.get("persist.vivo.bsptest_mode",
                "no"));

        if (PemCore.bspTestMode)
        {
            if (modeControl != null)
            {
                modeControl.stopSleepMode(4);
            }
        }

        return PemCore.bspTestMode;
    }

    /**
     * Handles message 2. It runs only while started, outside weak mode and outside the test mode.
     * Setting weak mode arms the 10-second alarm that freezes flagged packages. Later closes in
     * the same session reuse the recorded flags. A radio the user turns on mid-session is
     * therefore left on, and one recorded earlier is closed and reopened again.
     */
    private void closeNetwork()
    {
        if (!started)
        {
            return;
        }
        else
        {
            if (weakMode)
            {
                return;
            }
            if (isBsptestMode())
            {
                return;
            }
        }

        setWeakMode(true);

        if (needNetSwitch)
        {
            // A radio still waiting to be confirmed after the last stop counts as on, so it is
            // recorded for closing and later reopening.
            wifiChanged = netManager.isWifiEnabled() || waitWifiOpen;
            mobileChanged = netManager.isMobileDataEnabled()|| waitMobileOpen;

            needNetSwitch = false;
            waitWifiOpen = false;
            waitMobileOpen = false;
            // Location goes off, if the config allows, only on this first close, and the radio
            // record is persisted with the new weakMode.
            changeLocSwitch(false);
            saveChangeRecord(wifiChanged, mobileChanged);

        }

        if (wifiChanged)
        {
            netManager.closeWifi();
        }

        if (mobileChanged)
        {
            netManager.closeMobileData();
        }

        VLog.v("PEM_PTM", "close network"
                + ", mWifiChanged=" + wifiChanged + ", mMobileChanged=" + mobileChanged);
    }

    /**
     * Relative 10-second alarm with magic 5; onEvent hands it to FrozenRunnable, which runs
     * freezeAll.
     */
    private void scheduleSnsCheck()
    {
        AlarmFacade.setExactRelativeAlarm(2, 10000L, alarmMagicSns,this);
    }

    /**
     * Relative 10-second alarm with magic 4; FrozenRunnable runs only freezeSnsApps for it.
     */
    private void scheduleOtherCheck()
    {
        AlarmFacade.setExactRelativeAlarm(2, 10000L, alarmMagicOther,this);
    }

    /**
     * Undoes freezeOtherApps, but only for records whose freezeReason is 1. It unfreezes unflagged
     * packages that are exempt.
     */
    private void unfreezeOtherApps()
    {
        if (!otherFrozenPending)
        {
            return;
        }
        otherFrozenPending = false;

        Iterator stateIterator = StateBase.AS.values().iterator();
        while (stateIterator.hasNext())
        {
            State.AppState record = (State.AppState) stateIterator.next();
            if (record == null || record.uid < 10000)
            {
                continue;
            }
            State.AppState uid = record;
            // The srcUid range skip is the same as in the other passes; only the freezeReason test
            // is extra.
            if (uid.freezeReason != 1 || uid.srcUid >= 99000 && uid.srcUid < 1000000)
            {
                continue;
            }
            Iterator iterator2 = uid.serviceMap.entrySet().iterator();
            while (iterator2.hasNext())
            {
                Map.Entry stateEntry = (Map.Entry) iterator2.next();
                State.PackageState state = (State.PackageState) stateEntry.getValue();
                if (state == null || hasFrozenFlag(state) || !isFrozenExempt(state))
                {
                    continue;
                }
                sendFreezeMessage(" forceUnfrozenOtherApp to unfrozen ", msgUnfreeze, state);
            }
        }
    }

    /**
     * Lets outside callers report that a radio came up. The type goes in arg1 and msgCheckNet in
     * arg2, so the handler accepts arg1; checkNetOpen reads 1 as Wi-Fi and 2 as mobile data.
     * Before init there is no handler and the call is dropped.
     */
    public static void postNetCheck(int type)
    {
        WeakNetController controller = getInstance();

        if (controller.netHandler != null)
        {
            controller.netHandler.sendMessage(controller.netHandler.obtainMessage(
                controller.msgCheckNet, type, controller.msgCheckNet));
        }
    }

    /**
     * Writes only the locSwitch key. It shares the lazily opened preferences and the cached editor
     * with saveChangeRecord. apply writes asynchronously, and failures are only logged.
     */
    private void saveLocChangeRecord(boolean locSwitch)
    {
        try
        {
            if (prefs == null)
            {
                prefs = PemStateManager.getPemSharedPreferences("data/system/pem/",
                        "weak_net");
                if (PemCore.pemEnabled) VLog.d("PEM_PTM", "try to get shared preferences for saveLocChangeRecord");
            }

            if (prefs != null)
            {
                if (prefsEditor == null)
                {
                    prefsEditor = prefs.edit();
                }

                if (prefsEditor != null)
                {
                    prefsEditor.putBoolean("locSwitch", locSwitch);
                    prefsEditor.apply();
                }
            }

            if (PemCore.pemEnabled)
                VLog.v("PEM_PTM",
                        "saveLocChangeRecord: isLocSwitchChanged = " + locSwitch);
        }
        catch (Exception ex)
        {
            if (PemCore.pemEnabled) VLog.e("PEM_PTM", "saveLocChangeRecord error:", ex);
        }
    }

    /**
     * Starts a cycle step only while the network is open. At start it is called with first set to
     * true, so the next alarm gets a random offset.
     */
    private void applyWeakState(String reason, boolean first)
    {
        if (weakMode)
        {
            VLog.v("PEM_PTM", "already in weak mode");
            return;
        }
        changeWeakState(reason, first);
    }

    /**
     * Publishes the mode as 1 or 0 in the system setting pem_in_sleepmode. init and stop write 0;
     * start writes 1.
     */
    public void notifySleepMode(boolean sleepMode)
    {
        if (PemCore.pemEnabled)
        {
            VLog.v("PEM_PTM",
                    "notify for sleepmode:" + sleepMode + ", ScreenLock:" + State.SCREEN_LOCK);
        }
        Settings.System.putInt(PemCore.appContext.getContentResolver(), "pem_in_sleepmode",
                sleepMode ? 1 : 0);
    }

    /**
     * Alarm callback. Magics 4 and 5 come from the 10-second freeze alarms, and their
     * FrozenRunnable is posted to netHandler's looper. Any other magic is a cycle alarm (2 or 3
     * from scheduleNextAlarm). It advances changeWeakState only after init and while sleep mode
     * runs, so an alarm arriving after stop is ignored.
     */
    @Override
    public void onEvent(int magic, int param, long time)
    {
        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "noteAlarmTrigger magic: " + magic);

        if (magic == alarmMagicOther || magic == alarmMagicSns)
        {
            if (netHandler != null)
            {
                netHandler.post(new FrozenRunnable(magic));
            }
        }
        else if (inited && started)
        {
            changeWeakState("alarm_trggerd" , false);
        }
    }

    /**
     * Turning location off is skipped unless the config asks for it and no BLE use is flagged.
     * Off: only a location that is currently on is switched off, and locSwitchChanged records that
     * this code did it. On: location is restored only if this code turned it off and it is still
     * off, and the record is then cleared.
     */
    private void changeLocSwitch(boolean on)
    {
        if (!on && (!PatternMonitor.config.sleepOffLocation || State.mHasBleEnable))
        {
            return;
        }

        if (PemCore.locationManager == null)
        {
            // The location manager is fetched once and cached in PemCore for later calls.
            PemCore.locationManager = ((LocationManager) PemCore.appContext.getSystemService("location"));
        }
        if (PemCore.locationManager == null)
        {
            if (PemCore.pemEnabled) VLog.e("PEM_PTM", "changeLocSwitch: loc manager is null");
            return;
        }

        UserHandle user = android.os.Process.myUserHandle();
        if (on)
        {
            if ((locSwitchChanged) && (!PemCore.locationManager.isLocationEnabledForUser(user)))
            {
                if (PemCore.pemEnabled) VLog.v("PEM_PTM", "changeLocSwitch: on");
                PemCore.locationManager.setLocationEnabledForUser(true, user);
            }
            if (locSwitchChanged)
            {
                saveLocChangeRecord(false);
            }
            locSwitchChanged = false;
        }
        else if (PemCore.locationManager.isLocationEnabledForUser(user))
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", "changeLocSwitch: off");
            PemCore.locationManager.setLocationEnabledForUser(false, user);
            locSwitchChanged = true;
            saveLocChangeRecord(true);
        }
    }

    /**
     * Creates both handlers on the given looper, and the network manager, only once. Repeat calls
     * just replace modeControl and queue the startup message again. sendFreezeMessage uses
     * frozenHandler, so init must run before any freeze pass. Message 1, 300 ms later, restores
     * the saved record, gives back location and reopens radios left off.
     */
    public void init(Looper looper, ModeStateControl controller)
    {
        if (netHandler == null)
        {
            netHandler = new WeakNetHandler(looper);
        }
        if (frozenHandler == null)
        {
            frozenHandler = new FrozenHandler(looper);
        }
        if (netManager == null)
        {
            netManager = NetworkManager.getInstance(PemCore.appContext);
        }

        modeControl = controller;

        inited = true;
        netHandler.sendEmptyMessageDelayed(stateNormal, 300);
        notifySleepMode(false);

        if (PemCore.pemEnabled) VLog.d("PEM_PTM", "WeakNetController init");
    }

    /**
     * Ignored unless started. Clearing started first means openNetwork's weak-mode change skips
     * onNetStateChanged, reopened radios get wait flags, and freezes still queued are dropped by
     * FrozenHandler. That is why both unfreeze passes are called here directly. openNetStartTime
     * starts the 12-second delay openMobile may apply. param appears only in the stop event.
     */
    public static void stopSleepMode(int param)
    {
        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "SleepMode, before is entered:" + started);
        if (started)
        {
            started = false;
            PemCore.logEnabled = true;
            openNetStartTime = SystemClock.uptimeMillis();

            WeakNetController controller = getInstance();
            controller.unfreezeSnsApps();
            controller.unfreezeOtherApps();
            controller.exitWeakMode("stop", false);
            controller.notifySleepMode(false);
            PemUtils2.sendEvent(12,0, timeFormat.format(new Date())+"-"+param ,0 , 0);

            if (PemCore.pemEnabled) VLog.v("PEM_PTM", "SleepMode stop");
            PemUtils2.noteSleepMode(false);
        }
    }

    /**
     * onNetStateChanged runs only on a real change, so a repeated open or close does not rerun the
     * freeze or unfreeze steps.
     */
    private void setWeakMode(boolean mode)
    {
        if (weakMode != mode)
        {
            weakMode = mode;
            onNetStateChanged(mode);
        }
    }

    /**
     * One step of the cycle. State 1 moves to 3, arms an alarm offNetTime ahead and posts message
     * 3 (openNetwork) if canOpenNet allows. States 2 and 3 move to 1, arm an alarm about
     * openNetTime ahead and post message 2 (closeNetwork). Each alarm's magic comes back through
     * onEvent to call this again. The network is therefore closed for about openNetTime and open
     * for offNetTime.
     */
    private void changeWeakState(String reason, boolean first)
    {
        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "change weaknet state for: " + reason
                + ", mState: " + weakState + ", needRandom: " + first);

        switch (weakState)
        {
            case 1:
                long closeTime = SystemClock.elapsedRealtime() + PatternMonitor.config.offNetTime;
                weakState = stateFrozen;
                scheduleNextAlarm(closeTime,stateFrozen);
                if (netHandler != null && canOpenNet())
                {
                    netHandler.sendEmptyMessage(stateFrozen);
                }
                break;
            case 2:
                // Only the first step of a session adds 0 to 119 s of jitter. For example, with an
                // openNetTime of 1,800,000 ms and a random value of 45, the alarm fires 1,845,000
                // ms from now.
                int random=0;
                if (first)
                {
                    random = new Random().nextInt(120);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                long currentTime = calendar.getTimeInMillis();
                long openTime = 0L;
                // With the long-sleep config and the current time outside the configured window,
                // the next alarm moves to the window's next start (plus spread) instead of
                // openNetTime ahead.
                if (PatternMonitor.config.longSleepModeEnabled && !TimeWindowUtils.isInSchedule(currentTime,
                        PatternMonitor.config.startOpenNetTimeWindow))            // 在原睡眠模式开网时间
                {
                    openTime = SystemClock.elapsedRealtime() + nextOpenTimeInSleep(currentTime, calendar);
                    if (PemCore.pemEnabled)
                        VLog.d("PEM_PTM", "in origin sleep time, not open net in sleep time, next open net time is : " + PemUtils2.dateFormat.format(new Date(System.currentTimeMillis() + openTime - SystemClock.elapsedRealtime())));
                }
                else
                {
                    openTime = SystemClock.elapsedRealtime() + random*1000 + PatternMonitor.config.openNetTime;
                    if (PemCore.pemEnabled)
                        VLog.d("PEM_PTM", "not in origin sleep time so open the net normally, next open net time is : " + PemUtils2.dateFormat.format(new Date(System.currentTimeMillis() + openTime - SystemClock.elapsedRealtime())));
                }

                weakState = stateNormal;
                scheduleNextAlarm(openTime,stateWeak);
                if (netHandler != null)
                {
                    netHandler.sendEmptyMessage(stateWeak);
                }
                break;
            case 3:
                // Reached after an open. It closes again with no jitter and no window check.
                long openNetTime = SystemClock.elapsedRealtime() + PatternMonitor.config.openNetTime;
                weakState = stateNormal;
                scheduleNextAlarm(openNetTime,stateWeak);
                if (netHandler != null)
                {
                    netHandler.sendEmptyMessage(stateWeak);
                }
        }
    }

    /**
     * A package has the frozen flag when its source matches level 7, 8 or 10. A package
     * without a source never has it.
     */
    private boolean hasFrozenFlag(State.PackageState pkgState)
    {
        if (pkgState.source == null)
        {
            return false;
        }

        return pkgState.source.matchesLevel(7) || pkgState.source.matchesLevel(
                8) || pkgState.source.matchesLevel(10);
    }

    /**
     * Restores location first, then posts message 3 so openNetwork reopens the recorded radios.
     * registerAlarms then resets weakState and cancels the cycle alarms, so a later start begins
     * from the closing branch.
     */
    private void exitWeakMode(String reason, boolean m)
    {
        if (locSwitchChanged)
        {
            changeLocSwitch(true);
        }

        if (inited && netHandler != null)
        {
            netHandler.sendEmptyMessage(stateFrozen);
        }

        registerAlarms();

        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "exitWeakMode for " + reason);
    }

    /**
     * Runs only while started. A close arms the 10-second alarm whose pass freezes flagged
     * packages; an open unfreezes flagged, exempt packages at once. Unflagged packages frozen by
     * freezeAll stay frozen until stopSleepMode calls unfreezeOtherApps.
     */
    private void onNetStateChanged(boolean weak)
    {
        if (!started)
        {
            return;
        }

        if (weak)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", " forceFrozenALLApp for net close");
            scheduleOtherCheck();

        }
        else
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", " forceFrozenALLApp for net open");
            unfreezeSnsApps();
        }
    }

    /**
     * True for every package on SDK levels below 30. Otherwise it is true for packages whose
     * pattern state is enabled, for the input-method package record and for system packages. The
     * unfreeze passes release only packages that pass this test.
     */
    private boolean isFrozenExempt(State.PackageState pkgState)
    {
        return PemCore.sdkVersion < 30
                || pkgState != null && pkgState.processRecordState.patternState.enabled
                || pkgState == State.INPUT_METHOD_PKG
                || pkgState.isSystem;
    }

    /**
     * Returns the delay in ms from currentTimeMillis to the window's start hour and minute today,
     * or tomorrow if that moment has passed, plus 0 to 3599 s of random spread. Seconds and
     * milliseconds keep their current values. Example: at 23:30 with a window start of 06:00,
     * today's 06:00 is earlier, so tomorrow's is used, giving 23,400,000 ms plus the spread.
     */
    private long nextOpenTimeInSleep(long currentTimeMillis, Calendar calendar)
    {
        calendar.setTime(new Date());
        // 设置睡眠模式开网时间
        calendar.set(Calendar.HOUR_OF_DAY, PatternMonitor.config.startOpenNetTimeWindow.startHour);
        calendar.set(Calendar.MINUTE, PatternMonitor.config.startOpenNetTimeWindow.startMinute);
        if (calendar.getTimeInMillis() < currentTimeMillis)
        {
            calendar.add(Calendar.DATE, 1);
        }
        if (PemCore.pemEnabled)
            VLog.d("PEM_PTM", "now is: " + PemUtils2.dateFormat.format(new Date(currentTimeMillis)) + " , target time is : " + PemUtils2.dateFormat.format(new Date(calendar.getTimeInMillis())));
        // random during 1 hour
        return calendar.getTimeInMillis() - currentTimeMillis + new Random().nextInt(60 * 60) * 1000;
    }

    /**
     * delay is an absolute elapsedRealtime time as changeWeakState builds it, not a duration;
     * magic is the state the alarm reports back.
     */
    private void scheduleNextAlarm(long delay, int magic)
    {
        if (PemCore.pemEnabled)
            VLog.v("PEM_PTM",
                    "scheduleNextAlarm: " + delay + ", now is " + SystemClock.elapsedRealtime());
        AlarmFacade.setAbsoluteAlarm(2, delay, magic, this);
    }

    /**
     * Confirms radios reopened after stop. Type 1 or an enabled Wi-Fi reading clears waitWifiOpen;
     * type 2 or enabled mobile data clears waitMobileOpen. Each clear persists the remaining wait
     * flags as the wifi and mobile record, so a restart reopens only what is still pending.
     * Anything still pending is retried at most every 2000 ms and rechecked every 300 ms. At
     * 180,000 ms after lastOpenTime the record is cleared and polling stops.
     */
    public void checkNetOpen(int type)
    {
        VLog.v("PEM_PTM",
                "checkNetOpen, mWaitCheckWifiOpen=" + waitWifiOpen
                        + ", mWaitCheckMobileOpen=" + waitMobileOpen
                        + ", type=" + type);
        if (waitWifiOpen || waitMobileOpen)
        {
            if (waitWifiOpen && (type == 1 || netManager.isWifiEnabled()))
            {
                waitWifiOpen = false;
                saveChangeRecord(waitWifiOpen, waitMobileOpen);
                VLog.v("PEM_PTM", "checkNetOpen, mWaitCheckWifiOpen to false");
            }
            if (waitMobileOpen && (type == 2 || netManager.isMobileDataEnabled()))
            {
                waitMobileOpen = false;
                saveChangeRecord(waitWifiOpen, waitMobileOpen);
                VLog.v("PEM_PTM", "checkNetOpen, mWaitCheckMobileOpen to false");
            }
        }
        else
        {
            return;
        }

        if (waitWifiOpen || waitMobileOpen)
        {
            long now = SystemClock.uptimeMillis();

            if (waitWifiOpen && (now - wifiOpenTime >= 2000))
            {
                netManager.enableWifi();
                wifiOpenTime = now;
                VLog.v("PEM_PTM", "checkNetOpen, try open wifi again");
            }
            if (waitMobileOpen && (now - mobileOpenTime >= 2000))
            {
                // Retries pass the current uptime, so once 12 s have passed since stop, mobile
                // data can open even with Wi-Fi off. Example: a stop at uptime 100,000 and a retry
                // at 112,300 give 12,300, which is at least 12,000.
                openMobile(now);
                VLog.v("PEM_PTM", "checkNetOpen, try open mobile again");
            }

            long betweenTime = now - lastOpenTime;
            if (betweenTime < 3 * 60 * 1000)
            {
                ModeStateControl.netCheckPending = true;
                netHandler.sendEmptyMessageDelayed(msgCheckNet, 300);
                VLog.v("PEM_PTM", "checkNetOpen, try wait again, betweenTime = " + betweenTime);
            }
            else
            {
                saveChangeRecord(false, false);
                VLog.v("PEM_PTM", "checkNetOpen, try too much, so not to open again");
            }
        }
    }

    /**
     * The parameters shadow the fields of the same name and are written as given, together with
     * the current weakMode field. The preferences are opened lazily and the editor is cached;
     * apply commits asynchronously, and any exception is only logged.
     */
    private void saveChangeRecord(boolean wifiChanged, boolean mobileChanged)
    {
        try
        {
            if (prefs == null)
            {
                prefs = PemStateManager.getPemSharedPreferences("data/system/pem/",
                        "weak_net");
                if (PemCore.pemEnabled) VLog.d("PEM_PTM", "try to get shared preferences for saveChangeRecord");
            }

            if (prefs != null)
            {
                if (prefsEditor == null)
                {
                    prefsEditor = prefs.edit();
                }

                if (prefsEditor != null)
                {
                    prefsEditor.putBoolean("wifi", wifiChanged);
                    prefsEditor.putBoolean("mobile", mobileChanged);
                    prefsEditor.putBoolean("weakmode", weakMode);
                    prefsEditor.apply();
                }
            }

            if (PemCore.pemEnabled)
                VLog.v("PEM_PTM", "saveChangeRecord wifi = " + wifiChanged + ", mobile = " + mobileChanged);
        }
        catch (Exception ex)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", "saveChangeRecord error:", ex);
        }
    }

    /**
     * Order matters. whiteLevel above 0 always exempts and -1 always forces, ahead of the
     * platform, system, lock-screen, customized and virtual-display checks. The customized list
     * applies only while PemCore.customized.
     */
    private boolean shouldFreeze(State.PackageState pkgState)
    {
        if (pkgState == null)
        {
            return false;
        }

        // patternState.count acts as the white level. Positive values return false and -1 returns
        // true; 0 and values below -1 fall through to the remaining checks.
        if (pkgState.processRecordState.patternState.count > 0)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " is mFrozenWhite");
            return false;
        }
        else if (pkgState.processRecordState.patternState.count == -1)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " will be force frozen");
            return true;

        }

        if (pkgState.packageName != null&& pkgState.packageName.contains(PemCore.platformProvider))
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " is platform service");
            return false;
        }
        if (pkgState.isSystem)
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " is System App");
            return false;
        }
        if (pkgState.source != null && pkgState.source.matchesLevel(30 + 16))
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " is lock screen app");
            return false;
        }
        if (PemCore.customized && customizedApps != null
                && customizedApps.contains(pkgState.packageName))
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", pkgState.packageName + " is customized app");
            return false;
        }
        // The virtual-display check is the last exemption; a package that passes every check above
        // is frozen.
        if (VirtualDisplayUtils.hasVirtualDisplay(pkgState.packageName))
        {
            if (PemCore.pemEnabled) VLog.v("PEM_PTM",
                    pkgState.packageName + " hasVirtualDisplay!");
            return false;
        }

        return true;
    }

    /**
     * Single-app form of the freeze passes for callers outside this class. It applies shouldFreeze
     * first, then sends flagged packages to msgFreezeSns and the rest to msgFreezeOther. Unlike
     * the passes, it does not look at the pending flags, and it returns quietly on a null
     * serviceMap.
     */
    public void dealWithApp(State.AppState uid)
    {
        if (!started || uid == null
                || uid.uid < 10000
                || uid.srcUid >= 99000 && uid.srcUid < 1000000)
        {
            return;
        }

        Map serviceMap = uid.serviceMap;
        if (serviceMap == null)
        {
            return;
        }
        Iterator iterator = serviceMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry e = (Map.Entry) iterator.next();
            State.PackageState state = (State.PackageState) e.getValue();
            if (state == null || !shouldFreeze(state))
            {
                continue;
            }
            if (hasFrozenFlag(state))
            {
                sendFreezeMessage(" dealWithApp forceFrozenSnsApp to frozen ",
                        msgFreezeSns,
                        state);
            }
            else
            {
                sendFreezeMessage(" dealWithApp forceFrozenOtherApp to frozen ",
                        msgFreezeOther,
                        state);
            }
        }
    }

    /**
     * Queues the package on FrozenHandler with the reason in the TAG bundle; the handler logs it
     * ahead of the package name. Messages run in order on that looper, so a freeze queued before
     * stop can run after it, which is why FrozenHandler checks started again.
     */
    private void sendFreezeMessage(String reason, int message, State.PackageState pkgState)
    {
        Message msg = frozenHandler.obtainMessage(message, pkgState);
        Bundle bundle = new Bundle();
        bundle.putString("TAG", reason);
        msg.setData(bundle);
        frozenHandler.sendMessage(msg);
    }

    /**
     * nowTime is the caller's uptime, or 0 on the first open. If mobile data was the only radio at
     * start, it is enabled at once, even during sleep mode. Otherwise it is enabled only after
     * stop, and only once 12,000 ms have passed since stop, Wi-Fi is on, or the wifi-to-mobile
     * setting is positive. Example: with Wi-Fi off, the setting at 0 and a stop at uptime 50,000,
     * now 55,000 waits and now 62,000 opens.
     */
    private void openMobile(long nowTime)
    {
        int wifi2Data = Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                "vivo_wifi_2_mobile_enabled",
                0);
        if (PemCore.pemEnabled) VLog.v("PEM_PTM", "mStartWifiOff = " + mobileOnly + ",mStart = " + started + ",mOpenNetStartTime = " + openNetStartTime);
        if (mobileOnly)
        {
            VLog.v("PEM_PTM", "only mobileData on,open immediately");
            netManager.enableMobileData();
            if (waitMobileOpen)
            {
                mobileOpenTime = nowTime;
                if (nowTime == 0)
                {
                    mobileOpenTime = SystemClock.uptimeMillis();
                }
            }
        }
        else if ((nowTime - openNetStartTime >= 12000) || StateBase.WIFI_ON
                || wifi2Data > 0)
        {
            if (!started)
            {
                VLog.v("PEM_PTM", "sleepMode end, open mobile data");
                netManager.enableMobileData();
                mobileOpenTime = nowTime;
            }
        }
    }

    /**
     * Runs the network steps on the looper passed to init; its message codes equal the state
     * fields and msgCheckNet. The true constructor argument marks its messages asynchronous.
     */
    final class WeakNetHandler extends Handler
    {
        public WeakNetHandler(Looper looper)
        {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                // Startup path queued by init: restore the saved record, give back location and
                // reopen radios, then set weakState for the next start.
                case 1:
                    if (wakeLock == null)
                    {
                        PowerManager pManager = (PowerManager) PemCore.appContext.getSystemService(
                                "power");
                        wakeLock = pManager.newWakeLock(1, "PEM_PTM");
                    }

                    readChangeRecord();
                    if (locSwitchChanged)
                    {
                        changeLocSwitch(true);
                    }
                    openNetwork();
                    weakState = stateWeak;
                    break;
                case 2:
                    closeNetwork();
                    break;
                case 3:
                    openNetwork();
                    break;
                case 6:
                    // arg1 carries the network type only when arg2 marks the message as a net check
                    int type = 0;
                    if (message.arg2 == msgCheckNet)
                    {
                        type = message.arg1;
                    }
                    checkNetOpen(type);
            }
        }
    }

    /**
     * Carries out queued freeze and unfreeze requests on init's looper. Freezes check started when
     * they run, and when the mode has ended they are only tagged as failed. Unfreezes always run.
     */
    final class FrozenHandler extends Handler
    {
        public FrozenHandler(Looper looper)
        {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message)
        {
            State.PackageState pkgState = (State.PackageState) message.obj;
            String tag = message.getData().getString("TAG", "");

            switch (message.what)
            {
                case 50:
                    if (started)
                        frozenManager.freezeWithReason(pkgState, 1);
                    else
                        tag += " failed for state";

                    break;
                case 51:
                    if (started)
                        frozenManager.freezeWithFlags(pkgState, 1, 253);
                    else
                        tag += " failed for state";

                    break;
                case 60:
                    frozenManager.unfreezeApp(pkgState);
            }
            if (PemCore.pemEnabled) VLog.v("PEM_PTM", tag + pkgState.packageName);
        }
    }

    /**
     * Carries the alarm magic from onEvent to the netHandler looper so the StateBase.AS walks run
     * there. Magic 4, armed after each network close, runs only the flagged pass. Magic 5, armed
     * at start, runs both passes.
     */
    private final class FrozenRunnable implements Runnable
    {
        private final int magic;

        public FrozenRunnable(int magic)
        {
            this.magic = magic;

            // customizedApps is refreshed when onEvent builds the runnable, before it is posted,
            // and only while PemCore.customized.
            if (PemCore.customized)
            {
                customizedApps = PemUtils2.getFlagsList();
                if (PemCore.pemEnabled) VLog.v("PEM_PTM", "FrozenRun ,getCustomizedList");
            }
        }

        @Override
        public void run()
        {
            switch (magic)
            {
                case 4:
                    freezeSnsApps();
                    break;
                case 5:
                    freezeAll();
            }
        }
    }
}

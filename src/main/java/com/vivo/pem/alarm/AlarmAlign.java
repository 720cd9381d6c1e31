/*
 * Builds an alarm-alignment policy and hands it to AlarmManager as a broadcast PendingIntent,
 * using a negative control code in place of the alarm type. Config parsing fills per-package
 * wake-up and no-wake action lists and global timing values. init() then packs those lists, the
 * timing values and the current screen-or-power state into the intent extras. After start(), all
 * init and state work runs on one HandlerThread, and init is retried until it succeeds. Screen or
 * battery notes queue work only once init has succeeded. Later screen-or-power flips, sleep-mode
 * changes and stop() send further codes through the same set() call, and config updates reschedule
 * init so the list is sent again.
 */
package com.vivo.pem.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ClockPolicy;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.ModuleRegistry.ProcessRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Each listener role only stores values or queues handler messages; AlarmManager calls happen only
 * in init, the handler, stop and the sleep-mode hook.
 */
public final class AlarmAlign extends ConfigParser implements DeviceStateListener, BroadcastListener, SleepModeListener
{    
    private static final String TAG = "AlarmAlign";
    private static final String ACTION_VIVO_POLICY_MANAGER_STATE_CHANGED = "vivo.app.action.POLICY_MANAGER_STATE_CHANGED";
    /**
     * These keys serve both as per-package config tags and as intent extra prefixes. An index is
     * appended per entry, so package 3 goes under "pkg3" and its first action under "action3-0",
     * while the bare "size" and "nwsize" keys hold the totals.
     */
    private static final String TAG_SIZE = "size";
    private static final String TAG_ACTION = "action";
    private static final String TAG_PKG = "pkg";
    private static final String TAG_NW_SIZE = "nwsize";
    private static final String TAG_NW_ACTION = "nwaction";
    private static final String TAG_NW_PKG = "nwpkg";
    
    /**
     * time, ex_time and sleepAlarmTime are global tags, and the rm_ and vgc_ tags are per-package
     * tags. run_gms, adebug and screen appear only as extras in the init intent.
     */
    private static final String TAG_TIME = "time";
    private static final String TAG_TIME_EX = "ex_time";
    private static final String TAG_VGC_ACTION = "vgc_action";
    private static final String TAG_RM_ACTION = "rm_action";
    private static final String TAG_RM_NWACTION = "rm_nwaction";
    private static final String TAG_RUN_GMS = "run_gms";
    private static final String TAG_A_DEBUG = "adebug";
    private static final String TAG_SCREEN = "screen";
    private static final String TAG_SLEEP_ALARM_TIME = "sleepAlarmTime";

    /**
     * MSG_SCREEN_STATE and MSG_PLUG_STATE share one handling path in AlarmHandler.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_SCREEN_STATE = 1;
    private static final int MSG_PLUG_STATE = 2;
    /**
     * These negative codes go in the type argument of AlarmManager.set, always with 0 as the
     * trigger time. START carries the full list, STOP and the two screen codes carry mPi, and
     * SLEEP_ALARM_TIME carries a time extra.
     */
    private static final int START = -10000;
    private static final int STOP = -20000;
    private static final int SCREEN_OFF = -12306;
    private static final int SCREEN_ON = -12305;
    private static final int SLEEP_ALARM_TIME = -12307;
    /**
     * Created in start(); every queued init and every state update runs on its thread.
     */
    private AlarmHandler mHandler; 
    private AlarmManager mAlarmManager;
    /**
     * Reusable broadcast with the com.vivo.pem.update action and no extras. It is created once in
     * init, and the stop and screen-or-power paths that use it only run after init has succeeded.
     */
    private PendingIntent mPi;
    private static final String USB_POWER_SUPPLY_ONLINE_PATH = "/sys/class/power_supply/usb/online";
    private static final String USB_POWER_SUPPLY_PRESENT_PATH = "/sys/class/power_supply/usb/present";
    /**
     * These static flags are only ever set to true, by checkUsbPowerPathExist during init. While
     * both are false, isPlugPower falls back to the battery flag.
     */
    private static boolean existOnlinePath = false;
    private static boolean existPresentPath = false;
    
    public AlarmConfig mConfig = new AlarmConfig();
    
    /**
     * Becomes true only after the START call returns normally. stop, noteBatteryState and
     * noteScreenState do nothing until then.
     */
    private boolean hasInit = false;
    /**
     * Holds the last screen-on-or-plugged value that was sent. init overwrites it so the handler
     * only calls AlarmManager when the value changes.
     */
    private boolean mLastState = true;
    private boolean RUN_GMS = false;
    /**
     * Set by the first sleepAlarmTime global tag and never cleared here; until then
     * noteSleepModeState returns at once.
     */
    private boolean mSleepAlignIsOn = false;
    /**
     * Sleep alarm time in milliseconds, -1 until a sleepAlarmTime tag arrives.
     */
    private long mSleepAlarmTime = -1;

    
    public AlarmAlign()
    {
        
    }
    
    private void checkUsbPowerPathExist()
    {
        // Each file is probed only once per init; the result stays in the static flags.
        if (new File(USB_POWER_SUPPLY_ONLINE_PATH).exists())
        {
            existOnlinePath = true;
        }
        
        if (new File(USB_POWER_SUPPLY_PRESENT_PATH).exists())
        {
            existPresentPath = true;
        }
        
        if (PemCore.isAndroid9)
        {
            VLog.v(TAG, "path[" + USB_POWER_SUPPLY_ONLINE_PATH + "] " + 
                  (!existOnlinePath ? "no exist:" : "exist") + ", path:[" +
                  USB_POWER_SUPPLY_PRESENT_PATH + "] " + 
                  (!existPresentPath ? "no exist:" : "exist"));
        }
    }
    
    /**
     * Reads the alarm white-list restriction through reflection. The restriction id comes from a
     * public static field on DevicePolicyManager and is passed, with a null admin component, to
     * getRestrictionInfoList on the shared PemUtils2 instance. Any reflection or invocation
     * exception yields null.
     */
    private List<String> getCustomizedApps()
    {
        try
        {
            Class<?> devicePolicyManagerClazz = Class.forName("android.app.admin.DevicePolicyManager");
            Field listAppAlarmWhiteField = devicePolicyManagerClazz.getField("VIVO_RESTRICTION_LIST_APP_ALARM_WHITE");
            // For a static field Field.get ignores its argument, so the class object only fills
            // the slot.
            int listAppAlarmWhiteId = (int)listAppAlarmWhiteField.get(devicePolicyManagerClazz);
            if (PemCore.isAndroid9)
            {
                VLog.i(TAG, "getCustomizedApps,id = " + listAppAlarmWhiteId);
            }
            Method getRestrictionInfoListMethod = devicePolicyManagerClazz.getMethod(
                "getRestrictionInfoList", ComponentName.class, int.class);
            // The cast is unchecked; the list is returned as given, and null passes through to the
            // caller.
            List<String> result = (List<String>)getRestrictionInfoListMethod.invoke(PemUtils2.devicePolicyManager, null, listAppAlarmWhiteId);
            if (result != null)
            {
                for (String pkg : result)
                {
                    VLog.d(TAG, "getCustomizedApps : " + pkg);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            if (PemCore.isAndroid9)
            {
                VLog.e(TAG, "getCustomizedApps ERROR, e = " + e);
            }
            return null;
        }
    }

    // The white list must hold the clock app and the daemon service with its night alarm action.
    private boolean checkWhiteOk(Intent intent)
    {
        // tsize is the total written under "size" by getWhiteList. When that extra is missing it
        // is 0, the loop is skipped, and the method returns false.
        int tsize = intent.getIntExtra(TAG_SIZE, 0);
        String pkg;
        int j;
        String action;
        int size;
        // When the clock check is skipped the clock counts as already found, so only the service
        // entry with the night action decides the result.
        boolean isHasDClock = ClockPolicy.skipClockCheck();
        boolean isHasDService = false;
        boolean isOk = false;
        
        // Example: with tsize 2, pkg0 the clock and pkg1 the service whose action1-1 is the night
        // action, the clock sets isHasDClock, then the service sets isHasDService and isOk, giving
        // true.
        for (int i = 0; i < tsize; i ++)
        {
            pkg = intent.getStringExtra(TAG_PKG + i);
            // A gap in the package indices ends the scan with false.
            if (pkg == null)
            {
                if (PemCore.isAndroid9)
                {
                    VLog.v(TAG, "checkWhiteOk error, because pkgName is null");
                }
                isOk = false;
                break;
            }
            
            // Whichever of the two packages appears second ends the loop; the first only records
            // that it was seen.
            if (!isHasDClock && pkg.equals("com.android.BBKClock"))
            {
                if (isHasDService)
                {
                    isOk = true;
                    break;
                }
                isHasDClock = true;
            }
            else if (!isHasDService && pkg.equals("com.vivo.daemonService"))
            {
                // The service's action count is read from "size" plus its index. A missing count
                // is 0, so no action is scanned and the service stays unmatched.
                size = intent.getIntExtra(TAG_SIZE + i, 0);
                for (j = 0; j < size; j ++)
                {
                    action = intent.getStringExtra(TAG_ACTION + i + "-" + j);
                    if (action == null)
                    {
                        if (PemCore.isAndroid9)
                        {
                            VLog.v(TAG, "checkWhiteOk error, because action is null");
                        }
                        // A null action returns false at once, even when the clock was already
                        // seen.
                        return false;
                    }
                    
                    if (action.equals("android.intent.action.ALARM_KICK_NIGHT_PEARL"))
                    {
                        isHasDService = true;
                        break;
                    }
                }
                // isOk can become true here while isHasDService stays false if the night action
                // was absent; the final check turns that case into false.
                if (isHasDClock)
                {
                    isOk = true;
                    break;
                }
            }
        }
        // The result needs both isOk and the night action. For example, if the clock is found but
        // the service lacks the action, isOk is true and the result is still false.
        return isOk&&isHasDService;
    }
    
    /**
     * Builds the START intent on the handler thread and sends it through AlarmManager. If any step
     * throws, init is queued again after 30 seconds.
     */
    @SuppressLint("WrongConstant") 
    private void init()
    {
        Intent intent;
        PendingIntent pi;
        StringBuilder log;
        try 
        {
            // Once locked is seen true, RUN_GMS stays true until an enable_gms tag resets it.
            RUN_GMS = RUN_GMS || PemCore.locked;
            log = new StringBuilder();
            intent = new Intent("com.vivo.pem");
            intent.putExtra(TAG_RUN_GMS, RUN_GMS);
            intent.putExtra(TAG_TIME, mConfig.time);
            intent.putExtra(TAG_TIME_EX, mConfig.exTime);
            intent.putExtra(TAG_A_DEBUG, 1);
            // Must run before checkWhiteOk, which reads back the very extras written here.
            getWhiteList(intent, log);
            // On failure no alarm call is made and hasInit keeps its previous value.
            if (!checkWhiteOk(intent))
            {
                if (PemCore.isAndroid9)
                {
                    VLog.v(TAG, "checkWhiteOk fail, so will stop AlarmAligin!");
                }
                return;
            }
            else
            {
                if (PemCore.isAndroid9)
                {
                    VLog.v(TAG, "checkWhiteOk sucess!");
                }
            }   
             
            // Must run before isPlugPower, which reads the flags this sets.
            checkUsbPowerPathExist();
            // Example: screen off but USB online gives true, so the policy starts in the screen-on
            // state.
            mLastState = StateBase.SCREEN || isPlugPower();
            intent.putExtra(TAG_SCREEN, mLastState);
            
            if(PemCore.isAndroid9)
            {
                log.append("init TIME = ").append(mConfig.time).append(", EX_TIME = ")
                    .append(mConfig.exTime).append(", mLastState = ")
                    .append(mLastState).append(", RUN_GMS = ").append(RUN_GMS);
                VLog.v(TAG, log.toString());
            }

            // Both branches use request code 0 and FLAG_UPDATE_CURRENT, so a repeated init
            // replaces the extras of the same broadcast PendingIntent. Newer SDK levels add one
            // more flag bit.
            if (PemCore.sdkVersion <=30)
            {
                pi = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                // mPi is kept across inits, so stop and state changes reuse the first one created.
                if (mPi == null)
                {
                    mPi = PendingIntent.getBroadcast(PemCore.appContext, 0,
                        new Intent("com.vivo.pem.update"), PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
            else
            {
                pi = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | 0x02000000);
                
                if (mPi == null)
                {
                    mPi = PendingIntent.getBroadcast(PemCore.appContext, 0,
                        new Intent("com.vivo.pem.update"), PendingIntent.FLAG_UPDATE_CURRENT | 0x02000000);
                }
            }
            
            // Fetched lazily here; setSleepAlarmTimeToFramework relies on the value set by this
            // line.
            if (mAlarmManager == null)
            {
                mAlarmManager = (AlarmManager) PemCore.appContext.getSystemService(Context.ALARM_SERVICE);
            }
            // hasInit is set only if this call returns normally; a throw lands in the catch and
            // schedules a retry.
            mAlarmManager.set(START, 0, pi);
            hasInit = true;
        }
        catch (Exception e)
        {
            VLog.e(TAG, "init fail:", e);
            // Each failure queues one more attempt. A config update or broadcast can replace the
            // attempt through the shared MSG_INIT code.
            mHandler.sendEmptyMessageDelayed(MSG_INIT, 30 * 1000);
        }
    }
    
    /**
     * ORs the results of PemUtils2.writeFileEnabledCheck for whichever USB power files exist. With
     * neither file present, it returns the inverse of StateBase.BATTERY.
     */
    private boolean isPlugPower()
    {
        boolean ret = false;
        if (!existOnlinePath && !existPresentPath)
        {
            ret = !StateBase.BATTERY;
        }
        else
        {
            if (existOnlinePath)
            {
                ret = PemUtils2.writeFileEnabledCheck(USB_POWER_SUPPLY_ONLINE_PATH);
                if (PemCore.isAndroid9)
                {
                    VLog.v(TAG, "path:" + USB_POWER_SUPPLY_ONLINE_PATH +", value:" + ret);
                }
            }
            
            if (existPresentPath)
            {
                // Using |= keeps a true result from the online file even when the present file
                // reads false.
                ret |= PemUtils2.writeFileEnabledCheck(USB_POWER_SUPPLY_PRESENT_PATH);
                if (PemCore.isAndroid9)
                {
                    VLog.v(TAG, "path:" + USB_POWER_SUPPLY_PRESENT_PATH + ", value:" + ret);
                }
            }
        }

        return ret;
    }
    
    /**
     * Sends a time in milliseconds as the time extra of a separate com.vivo.pem.alarm broadcast,
     * using the SLEEP_ALARM_TIME code. Any exception is caught and logged, with no retry.
     */
    @SuppressLint("WrongConstant")
    private void setSleepAlarmTimeToFramework(long sleepAlarmTime)
    {
        try
        {
            Intent intent = new Intent("com.vivo.pem.alarm");
            intent.putExtra(TAG_TIME, sleepAlarmTime);
            PendingIntent pi = null;
            if (PemCore.sdkVersion <=30)
            {
                pi = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pi = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | 0x02000000);
            }
            mAlarmManager.set(SLEEP_ALARM_TIME, 0, pi);
            
            if (PemCore.isAndroid9)
            {
                // Logs the value in seconds; for example, 600000 ms logs as 600.
                VLog.d(TAG, "set the new AlarmAlign to Frameworks, STEP = " + (sleepAlarmTime/1000));
            }
        }
        catch (Exception e)
        {
            VLog.e(TAG, "setSleepAlarmAlignToFramework fail:", e);
        }

    }
    
    @Override
    public String getTag()
    {
        return "alarm";
    }

    /**
     * Creates the worker thread only on the first call; later calls reuse it and simply queue
     * another init.
     */
    @Override
    public void start()
    {
        if (mHandler == null)
        {
            HandlerThread mThread = new HandlerThread("pem_alarmalign");
            mThread .start();
            mHandler = new AlarmHandler(mThread .getLooper());
        }
        
        mHandler.sendEmptyMessage(MSG_INIT);
        VLog.v(TAG, "AlarmAlign start!");
    }

    /**
     * Acts only after a successful init. It clears hasInit and the queued init, screen and plug
     * messages before sending STOP, so no queued work resends state afterward and later notes are
     * ignored until init succeeds again.
     */
    @Override
    public void stop()
    {
        if (!hasInit)
        {
            return;
        }
        
        hasInit = false;
        mHandler.removeMessages(MSG_INIT);
        mHandler.removeMessages(MSG_SCREEN_STATE);
        mHandler.removeMessages(MSG_PLUG_STATE);
        
        try 
        {
            mAlarmManager.set(STOP, 0, mPi);
        }
        catch (Exception e)
        {
            VLog.e(TAG, "stop fail:", e);
        }
        VLog.v(TAG, "AlarmAlign stop!");
    }
    
    /**
     * Returns the same single action for every boot phase.
     */
    @Override
    public String[] getBroadcastActions(int bootPhase) 
    {
        return new String[]{ACTION_VIVO_POLICY_MANAGER_STATE_CHANGED};
    }

    @Override
    public void noteBroadcast(String action, Intent intent) 
    {
        // Re-init matters only when customized, because only then does getWhiteList add the
        // policy-managed apps.
        if (ACTION_VIVO_POLICY_MANAGER_STATE_CHANGED.equals(action) && PemCore.customized)
        {
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }
    
    @Override
    public void noteBatteryState() 
    {
        // Ignored before init, because the handler path needs mPi and mAlarmManager.
        if (hasInit)
        {
            mHandler.sendEmptyMessage(MSG_PLUG_STATE);
        }
    }

    @Override
    public void noteScreenState() 
    {
        if (hasInit)
        {
            mHandler.sendEmptyMessage(MSG_SCREEN_STATE);
        }
    }
    
    /**
     * Writes every non-visible app's top-level packages into the intent under indexed keys.
     * Wake-up lists use index t and no-wake lists use index h, and the two counters advance
     * separately. Example: package A with two actions and package B with none give pkg0=A,
     * size0=2, action0-0, action0-1, pkg1=B and size=2.
     */
    private void getWhiteList(Intent intent, StringBuilder log) 
    {
        int t = 0;
        int h = 0;
        int size;
        for (StateBase.AppState appState : StateBase.AS.values()) 
        {
            // Visible apps are left out of both lists.
            if (appState == null || appState.isVisible)
            {
                continue;
            }

            for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) 
            {
                State.PackageState pkgState = (State.PackageState)entry.getValue();

                // Only package states without a parent are listed.
                if (pkgState == null || pkgState.parent != null)
                {
                    continue;
                }
                // A non-null list, even an empty one, puts the package on the list; a pkg tag of 0
                // sets it to null to remove the package.
                if (pkgState.processRecordState.alarmState.actions != null)
                {
                    intent.putExtra(TAG_PKG + t, pkgState.packageName);
                    if (PemCore.isAndroid9)
                    {
                        log.append("find pkg ").append(pkgState.packageName).append(", uid = ")
                            .append(appState.uid).append("\n");
                    }
                    
                    // An empty list writes the package name but no count, so a reader gets the
                    // default count of 0.
                    if ((size = pkgState.processRecordState.alarmState.actions.size()) > 0) 
                    {
                        intent.putExtra(TAG_SIZE + t, size);
                        for (int j = 0; j < size; j ++) 
                        {
                            String action = pkgState.processRecordState.alarmState.actions.get(j);
                            intent.putExtra(TAG_ACTION + t + "-" + j, action);
                            if (PemCore.isAndroid9)
                            {
                                log.append("find action ").append(action).append("\n");
                            }
                        }
                    }
                    // t counts packages, not actions.
                    t ++;
                }
                
                if (pkgState.processRecordState.alarmState.nowakeActions != null)
                {
                    intent.putExtra(TAG_NW_PKG + h, pkgState.packageName);
                    if (PemCore.isAndroid9)
                    {
                        log.append("find nowake pkg ").append(pkgState.packageName).append(", uid = ")
                            .append(appState.uid).append("\n");
                    }
                    if ((size = pkgState.processRecordState.alarmState.nowakeActions.size()) > 0)
                    {
                        intent.putExtra(TAG_NW_SIZE + h, size);
                        for (int j = 0; j < size; j ++)
                        {
                            String action = pkgState.processRecordState.alarmState.nowakeActions.get(j);
                            intent.putExtra(TAG_NW_ACTION + h + "-" + j, action);
                            if (PemCore.isAndroid9)
                            {
                                log.append("find nowake action ").append(action).append("\n");
                            }
                        }
                    }
                    h ++;
                }
            }
        }
        
        // Customized apps continue the same index after the configured packages, each with a count
        // of 0 and no actions.
        if (PemCore.customized)
        {
            List<String> customizedApps = getCustomizedApps(); 
            if (customizedApps != null)
            {
                for (int i = 0; i < customizedApps.size(); i ++)
                {
                    String pkg = customizedApps.get(i);
                    intent.putExtra(TAG_PKG + t, pkg);
                    intent.putExtra(TAG_SIZE + t, 0);
                    t ++;
                    if (PemCore.isAndroid9)
                    {
                        log.append("add custom ").append(pkg).append(" to AlarmAlign white list!").append("\n");
                    }
                }
            }
        }
        
        // The totals are written last, once both counters are final.
        intent.putExtra(TAG_SIZE, t);
        intent.putExtra(TAG_NW_SIZE, h);
        if (PemCore.isAndroid9)
        {
             log.append("TAG_SIZE = ").append(t).append(", ")
                .append("TAG_NW_SIZE = ").append(h).append("\n");
        }
    }

    
    /**
     * Applies one per-package tag to the package's alarm lists. It returns 0 when nothing changed,
     * and otherwise 2 when debug is set. A non-numeric pkg or nwpkg value throws
     * NumberFormatException, which is an IllegalArgumentException.
     */
    @Override
    public int parserConfig(String tag, String value, State.PackageState pkgState, boolean debug)
            throws IllegalArgumentException 
    {
        if (TAG_PKG.equals(tag)) 
        {
            // A positive value creates an empty list only if none exists. An existing list is left
            // as it is and 0 is returned.
            if (Integer.parseInt(value) > 0)
            {
                if (pkgState.processRecordState.alarmState.actions != null)
                {
                    return 0;  
                }
                pkgState.processRecordState.alarmState.actions = new ArrayList<String>();
            } 
            else 
            {
                // Zero or a negative value drops the list, which takes the package off the wake-up
                // list in getWhiteList.
                pkgState.processRecordState.alarmState.actions = null;
            }
        }
        
        else if (TAG_NW_PKG.equals(tag)) 
        {
            if (Integer.parseInt(value) > 0)
            {
                if (pkgState.processRecordState.alarmState.nowakeActions != null)
                {
                    return 0;  
                }
                pkgState.processRecordState.alarmState.nowakeActions = new ArrayList<String>();
            } 
            else 
            {
                pkgState.processRecordState.alarmState.nowakeActions = null;
            }
        }
        
        else if (TAG_ACTION.equals(tag)) 
        {
            // An action tag also creates the list, so it puts the package on the list even without
            // a pkg tag.
            if (pkgState.processRecordState.alarmState.actions == null) 
            {
                pkgState.processRecordState.alarmState.actions = new ArrayList<String>();
            }
            // Duplicates are rejected, so each action appears once.
            if (pkgState.processRecordState.alarmState.actions.contains(value)) 
            {
                return 0;
            }
            pkgState.processRecordState.alarmState.actions.add(value);
        }
        
        else if (TAG_NW_ACTION.equals(tag)) 
        {
            if (pkgState.processRecordState.alarmState.nowakeActions == null) 
            {
                pkgState.processRecordState.alarmState.nowakeActions = new ArrayList<String>();
            }
            if (pkgState.processRecordState.alarmState.nowakeActions.contains(value)) 
            {
                return 0;
            }
            pkgState.processRecordState.alarmState.nowakeActions.add(value);
        }
        
        else if (TAG_RM_NWACTION.equals(tag)) 
        {
            // Returns 0 when the list is null or lacks the value, so no change is reported.
            if (pkgState.processRecordState.alarmState.nowakeActions != null && pkgState.processRecordState.alarmState.nowakeActions.contains(value)) 
            {
                pkgState.processRecordState.alarmState.nowakeActions.remove(value);
            }
            else
            {
                return 0;
            }
        }
        
        else if (TAG_RM_ACTION.equals(tag)) 
        {
            if (pkgState.processRecordState.alarmState.actions != null && pkgState.processRecordState.alarmState.actions.contains(value))
            {
                pkgState.processRecordState.alarmState.actions.remove(value);
            }
            else
            {
                return 0;
            }
        }
        
        else if (TAG_VGC_ACTION.equals(tag)) 
        {
            if (PemCore.isAndroid9)
            {
                VLog.v(TAG, "isVGC: " + PemCore.logcatEnabled + ", value: " + value);
            }

            // vgc_action adds a wake-up action only when logcatEnabled is true; otherwise the tag
            // is ignored.
            if (PemCore.logcatEnabled) 
            {
                if (pkgState.processRecordState.alarmState.actions == null) 
                {
                    pkgState.processRecordState.alarmState.actions = new ArrayList<String>();
                }
                if (pkgState.processRecordState.alarmState.actions.contains(value)) 
                {
                    return 0;
                }
                pkgState.processRecordState.alarmState.actions.add(value);
            }
        }
        
        // Tags not handled above also reach this line and report 2 under debug.
        return debug ? 2 : 0;
    }

    /**
     * Stores one global timing or mode value. It returns 0 for an unchanged value or an unknown
     * tag, and otherwise 1 when debug is set.
     */
    @Override
    public int parserGlobalConfig(String tag, String value, boolean debug) 
            throws IllegalArgumentException
    {
        long t;
        if (TAG_TIME.equals(tag)) 
        {
            // The config gives seconds; for example, "300" becomes 300000 ms.
            t = Long.parseLong(value) * 1000;
            if (mConfig.time == t)
            {
                return 0;
            }
            mConfig.time = t;
        }
        
        else if(TAG_TIME_EX.equals(tag))
        {
            // ex_time is stored without scaling.
            t = Long.parseLong(value);
            if (mConfig.exTime == t)
            {
                return 0;
            }
            mConfig.exTime = t;  
        }
        
        else if ("enable_gms".equals(tag)) 
        {
            // Any value above 0 turns it on; for example, "1" gives true and "0" gives false.
            boolean isRun = Integer.parseInt(value) > 0;
            if (isRun == RUN_GMS)
            {
                return 0;
            }
            RUN_GMS = isRun;
        }
        
        else if (TAG_SLEEP_ALARM_TIME.equals(tag))
        {
            // The flag turns on even when the value repeats, so sleep-mode notes start acting
            // after the first occurrence.
            mSleepAlignIsOn = true;
            // Seconds to milliseconds; for example, "600" gives 600000.
            t = Integer.parseInt(value) * 1000;
            if (mSleepAlarmTime == t)
            {
                return 0;
            }
            mSleepAlarmTime = t;
        }
        
        else 
        {
            return 0;
        }
        
        // Global tags report 1 under debug, while per-package tags report 2.
        return debug ? 1 : 0;
    }

    @Override
    public void noteSleepModeState(boolean isSleepModeOn) {
        
        // Does nothing until a sleepAlarmTime tag has been parsed.
        if (!mSleepAlignIsOn)
        {
            return;
        }
        
        // Entering sleep sends the sleep time, and leaving sends the regular time back. For
        // example, with defaults and sleepAlarmTime 600, on sends 600000 and off sends 240000.
        if (isSleepModeOn)
        {
           setSleepAlarmTimeToFramework(mSleepAlarmTime);
        }
        else
        {
            setSleepAlarmTimeToFramework(mConfig.time);
        }
    }
    
    @Override
    public void noteUpdateConfig(boolean changed, int attr)
    {
        // Removing the queued init first collapses bursts of updates into one init.
        mHandler.removeMessages(MSG_INIT);
        // Bit 2 of attr asks for an immediate init; otherwise init waits 120 seconds. For example,
        // attr 3 gives 0 ms and attr 1 gives 120000 ms.
        mHandler.sendEmptyMessageDelayed(MSG_INIT, (attr & 2) > 0 ? 0 : 120000);
    }
    
    /**
     * time is in milliseconds (240000 by default, that is 240 s) after parsing; exTime is kept as
     * configured, 300 by default.
     */
    public static class AlarmConfig
    {
        public long time = 240000;
        public long exTime = 300;
    }

    /**
     * Holds a wake-up action list and a no-wake action list, both null until assigned.
     */
    public static class ActionLists
    {
        public List<String> actions = null;
        public List<String> nowakeActions = null;
    }
    
    final class AlarmHandler extends Handler 
    {
        public AlarmHandler(Looper looper) 
        {
            // No callback is given, so every message reaches handleMessage.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                // Screen and plug changes are handled alike, because both feed one combined state.
                case MSG_SCREEN_STATE:
                case MSG_PLUG_STATE:
                    boolean currState = false;
                    try 
                    {
                        // Either the screen being on or being plugged in makes the state true.
                        currState = StateBase.SCREEN || isPlugPower();
                        // A call goes out only on a flip, so repeated notes with no change cost
                        // nothing.
                        if (mLastState != currState) 
                        {
                            mAlarmManager.set(currState ? SCREEN_ON : SCREEN_OFF, 0, mPi);
                            // Updated only after set returns, so a failed call is tried again
                            // against the old value.
                            mLastState = currState;
                        }
                    }
                    catch (Exception e) 
                    {
                        VLog.e(TAG, "update fail:", e);
                        // The retry always uses MSG_SCREEN_STATE, which runs this same path for
                        // both causes after 3 seconds.
                        mHandler.sendEmptyMessageDelayed(MSG_SCREEN_STATE, 3000);
                    }
                    break;
                
                case MSG_INIT:
                    init();
                    break;
            }
        }
    }
    /**
     * This overload ignores its arguments and reports no change.
     */
    @Override
    public int parserConfig( String tag, String action, ProcessRecord r, boolean debug )
            throws IllegalArgumentException 
    {
        return 0;
    }
}

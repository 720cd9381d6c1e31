/*
 * Throttles CPU use by processes of the app marked through the game-hang call. Lists of loaded
 * processes arrive through onListReady and go to a private handler thread. That thread snapshots
 * their CPU time, waits cpuloadInterval milliseconds, samples each pid's load share and sends
 * qualifying processes to PemUtils2.limitCpu. Applied limits are recorded in cpulimitTracker, so
 * later rounds skip them and they can be lifted per uid on each tick or when game-hang mode ends,
 * and all at once when the screen turns on. The pipeline runs only after start() has created the
 * handler thread and the "enable" key has set enabled.
 */
package com.vivo.pem.cpu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.text.TextUtils;

import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.ListCallback;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.AppState;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateBase.PidPair;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.ModuleRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

/**
 * Registers for many listener callbacks but acts only in screen state, tick, usage stop, candidate
 * list, package change and doWhich; the other callbacks have empty bodies.
 */
public class ProcessController extends ConfigParser
        implements DeviceStateListener, TimeTickListener, AppStateListener,
            PackageStateListener, AppListener, AppObserver, UsageListener2,
            ListCallback, PackageChangeListener{
    private static final String TAG = "ProcessController";
    private static final String TAG_PROCESS_CONTROLLER = "process_controller";
    /**
     * Kernel cpuset task file; writing a pid into it moves that task to the background cpuset, and
     * its existence at start() decides cpusetEnabled.
     */
    private static final String BACKGROUND_CPUSET = "/dev/cpuset/background/tasks";
    /**
     * Only its existence is checked, at start(), to set cpulimitEnabled; the limits themselves go
     * through PemUtils2.limitCpu.
     */
    private static final String CPULIMIT_ENABLE = "/proc/pem/cpulimit";
    /**
     * Default milliseconds between the CPU time snapshot and the load sample.
     */
    private static final long CPULOAD_INTERVAL = 2000;
    /**
     * Default target in percent; handleCandidates turns 2 into a load share cap of 0.02.
     */
    private static final int CPULOAD_LIMIT_TARGET = 2;
    private static final int CPULIMIT_EXTRA = 2;
    private static final int MSG_RECORD_TIME = 1;
    private static final int MSG_JUDGE_LOAD_WITH_TICK = 2;
    private static final int MSG_RESET_CPU_LIMIT = 3;
    private static final int UNDEFINED = -1;
    /**
     * Code passed to doWhich to enter or leave game-hang mode.
     */
    private static final int GAME_APP_HANG = 130;
    /**
     * Factor applied to limitTarget before dividing by 100; at 1.0 the target percent is used
     * unchanged.
     */
    private static final double MULTIPLE = 1.0;
    /**
     * Default minimum load, in percent, a process must reach in filterCandidates before it can be
     * limited.
     */
    private static final int LIMIT_THRESHOLD = 10;
    private static final int THERMAL_LIMIT = 42;
    /**
     * For downloading processes, a cap below this fraction of the measured share is raised to it,
     * so a download is cut by at most a quarter.
     */
    private static final double SLOW_LIMIT = 0.75;
    private Context context;
    private Handler handler;
    /**
     * Set once in start() from the kernel files; cpusetEnabled gates the background cpuset move
     * and cpulimitEnabled gates applying and lifting limits.
     */
    private boolean cpusetEnabled = false;
    private boolean cpulimitEnabled = false;
    private ControllerSettings settings = new ControllerSettings();
    private boolean started = false;
    /**
     * Copy of StateBase.SCREEN, refreshed in noteScreenState.
     */
    private boolean screenOn = false;
    /**
     * onListReady skips any process either tracker holds, and the lists returned by removeUid and
     * clearAll are handed to applyLimits; entries are added only to cpulimitTracker, in
     * handleCandidates.
     */
    private CpuLimitRegistry cpusetTracker = new CpuLimitRegistry();
    private CpuLimitRegistry cpulimitTracker = new CpuLimitRegistry();
    /**
     * add for game app hang.
     */
    @Override
    public boolean doWhich(int i2, Object obj, Object arg2) {
        // Returns true only when the controller is started, arg2 is non-null, the code is
        // GAME_APP_HANG and setGameAppHang accepts the request; obj is used as the reply parcel
        // and arg2 as the data parcel.
        boolean gameAppHang = true;
        if (!started || arg2 == null) {
            gameAppHang = false;
        } else {
            VLog.v(TAG, "doWhich, which = " + i2);
            switch (i2) {
                case GAME_APP_HANG:
                    gameAppHang = setGameAppHang((Parcel)obj, (Parcel)arg2);
                    break;
                default:
                    gameAppHang = false;
                    break;
            }
        }
        return gameAppHang;
    }

    /**
     * Returns -1 when PemCore.whitelist is still null after PemUtils2.INSTANCE.isEnabled() is
     * called, or when reading or parsing the file at PemCore.thermalTempPath fails; otherwise
     * returns the integer parsed from that file.
     */
    private int getTemperature() {
        int temperature = -1;
        if (PemCore.whitelist == null) {
            PemUtils2.INSTANCE.isEnabled();
            if (PemCore.whitelist == null) {
                logDebug(TAG, "getThermalPath fail, so return!");
                return temperature;
            }
        }
        try {
            String ss = FileReaderUtil.readFile(PemCore.thermalTempPath);
            temperature = Integer.parseInt(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temperature;
    }

    /**
     * Posts the lifting of a uid's limits to the handler thread so tracker changes happen there;
     * uids of zero or below are ignored.
     */
    private void removeUidRecords(int uid) {
        logDebug(TAG, "noteRemoveUid uid " + uid);
        if (uid > 0) {
            handler.post(new UidUpdateTask(uid));
        }
    }

 /**
  * Lifts limits for up to two app states, the second one first; either may be null and is then
  * skipped. Does nothing when the kernel limit file was missing at start.
  */
 private class StateUpdateTask implements Runnable {
        public final StateBase.AppState state1;
        public final StateBase.AppState state2;

        public StateUpdateTask(StateBase.AppState record1, StateBase.AppState record2) {
            state1 = record1;
            state2 = record2;
        }

        @Override
        public void run() {
            if (!cpulimitEnabled) {
                return;
            }
            if (state2 != null) {
                // Each entry removed from a tracker goes through applyLimits. uid of each
                // record is used as the uid.
                applyLimits(cpusetTracker.removeUid(state2.uid));
                applyLimits(cpulimitTracker.removeUid(state2.uid));
            }

            if(state1 != null){
                applyLimits(cpusetTracker.removeUid(state1.uid));
                applyLimits(cpulimitTracker.removeUid(state1.uid));
            }
        }
    }

    /**
     * Same lifting as StateUpdateTask for a single uid, used when game-hang mode ends for that
     * uid.
     */
    private class UidUpdateTask implements Runnable {
        public final int uid;

        public UidUpdateTask(int uid1) {
            uid = uid1;
        }

        @Override
        public void run() {
            if (!cpulimitEnabled) {
                return;
            }
            if (uid > 0) {
                applyLimits(cpusetTracker.removeUid(uid));
                applyLimits(cpulimitTracker.removeUid(uid));
            }
        }
    }

    /**
     * Builds a shell line such as "echo 1234 > /dev/cpuset/background/tasks" and runs it through
     * PemCore.dmServiceProxy; any failure is only printed, so the process stays in its current
     * cpuset.
     */
    private void moveToBackground(int pid) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("echo ").append(pid).append(" > ").append(BACKGROUND_CPUSET);
        try {
            PemCore.dmServiceProxy.runShell(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void noteScreenState() {
        // Acts only on the switch to screen on, and only while enabled; all CPU limits are then
        // reset on the handler thread.
        screenOn = StateBase.SCREEN;
        if (screenOn != true){
            return;
        }

        if (settings.enabled == false) {
            return;
        }

        handler.sendMessage(handler.obtainMessage(MSG_RESET_CPU_LIMIT, null));
        return;
    }

    @Override
    public void noteUpdateConfig(boolean z, int i) {
    }

    @Override
    public int parserGlobalConfig(String key, String v, boolean save) throws IllegalArgumentException {
        // Each key returns 16 when its value changes and save is true, else 0; unknown keys,
        // unchanged or out-of-range values and values that fail to parse also give 0, since parse
        // errors are caught below.
        boolean v2 = false;
        try{
            if (key.equals("debug")) {
                v2 = Integer.valueOf(v) > 0;
                if (v2 != settings.debugEnabled) {
                    settings.debugEnabled = v2;
                    return save ? 16 : 0;
                }
               return 0;
            }
            else if (key.equals("enable")) {
                v2 = Integer.valueOf(v) > 0;
                if (v2 != settings.enabled) {
                    settings.enabled = v2;
                    return save ? 16 : 0;
                }
            }
            else if (key.equals("limit_threshold")) {
                int val = Integer.valueOf(v);
                // Accepted only from 1 to 99; for example 10 requires a sampled share of at least
                // 0.10 in filterCandidates.
                if (val != settings.limitThreshold && val > 0 && val < 100) {
                    settings.limitThreshold = val;
                    return save ? 16 : 0;
                }
            }
            else if (key.equals("limit_temp")) {
                int val = Integer.valueOf(v);
                if (val != settings.limitTemp && val > 0) {
                    settings.limitTemp = val;
                    return save ? 16 : 0;
                }
            }
            else if (key.equals("cpuload_interval")) {
                long interval = Long.valueOf(v);
                // Delay in milliseconds between MSG_RECORD_TIME and MSG_JUDGE_LOAD_WITH_TICK; only
                // positive values are accepted.
                if (interval != settings.cpuloadInterval && interval > 0) {
                    settings.cpuloadInterval = interval;
                    return save ? 16 : 0;
                }
            }
            else if (key.equals("limit_target")) {
                int val = Integer.valueOf(v);
                // Percent a limited process is held to; for example 5 becomes a cap of 0.05 in
                // handleCandidates.
                if (val != settings.limitTarget && val > 0 && val < 100) {
                    settings.limitTarget = val;
                    return save ? 16 : 0;
                }
            }
            else if (key.equals("gamelimit")) {
                v2 = Integer.valueOf(v) > 0;
                if (v2 != settings.gameLimitEnabled) {
                    settings.gameLimitEnabled = v2;
                    return save ? 16 : 0;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int parserConfig(String s, String value, PackageState state, boolean z) throws IllegalArgumentException {
        int i = 0;
        if ("cpulimit".equals(s)) {
            int limit = Integer.valueOf(value).intValue();
            CpuLimitConfig cpulimit = state.processRecordState.frequencyState;
            if (limit != cpulimit.cpuLimit) {
                cpulimit.cpuLimit = limit;
                if (z) {
                    return 16;
                }
            }
        }
        return i;
    }

    @Override
    public int parserConfig(String s, String s1, ModuleRegistry.ProcessRecord record, boolean z) throws IllegalArgumentException {
        return 0;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        started = true;
        context = PemCore.appContext;
        // Kernel support is probed only here, so a file that appears later is seen only after
        // stop() and start() again.
        cpusetEnabled = new File(BACKGROUND_CPUSET).exists();
        cpulimitEnabled = new File(CPULIMIT_ENABLE).exists();
        logDebug(TAG, "init success CPUSET_ENABLE=" + cpusetEnabled + "," + "CPULIMIT_ENABLE=" + cpulimitEnabled + "," +
            "pid=" + Binder.getCallingPid() + ",tid=" + Thread.currentThread().getId());
        // Every message and posted task runs on this one thread, so tracker updates made from
        // those paths never overlap each other.
        HandlerThread thread = new HandlerThread("pem_process_controller");
        thread.start();
        handler = new ControllerHandler(thread.getLooper());
    }

    @Override
    public void stop() {
        // quitSafely lets messages already due run and drops delayed ones, such as a pending load
        // sample. Trackers are emptied only if the controller was enabled, and enabled is then
        // forced false, so after a restart the "enable" key must set it again.
        started = false;
        handler.getLooper().quitSafely();
        handler = null;
        context = null;
        if (settings.enabled) {
            cpusetTracker.clearAll();
            cpulimitTracker.clearAll();
        }
        settings.enabled = false;
    }


    /**
     * false is third app;true is system app.
     */
    private boolean isSystemApp(String pkg) {
        // Returns true only when the package has FLAG_SYSTEM; a null or empty name or an unknown
        // package counts as third party. It reads context, which is set only between start() and
        // stop().
        if (pkg == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getPackageInfo(pkg,
                    16384).applicationInfo;
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onUsageStart(State.ProcessState proc) {

    }

    @Override
    public void onUsageStop(State.ProcessState proc) {
        // Removes the process from both trackers on the calling thread without applying anything,
        // so a later process with the same uid and pid is not treated as already limited.
        if (!settings.enabled) {
            return;
        }
        int pid = proc.pid;
        int uid = proc.pkg.appState.uid;
        cpusetTracker.remove(uid, pid);
        cpulimitTracker.remove(uid, pid);
    }

    @Override
    public void onListReady(ArrayList<ProcCpuTracker.Stats> candidates) {
        if (!settings.enabled) {
            return;
        }
        logDebug(TAG, "noteProcessUpdate pid="+Binder.getCallingPid() + ",tid=" + Thread.currentThread().getId());
        if (started == false) {
            logDebug(TAG, "pc is not init.");
            return;
        }

        ArrayList<ProcCpuTracker.Stats> final_stats = new ArrayList<>();
        for (ProcCpuTracker.Stats stat : candidates) {
            if(!cpusetTracker.isLimited(stat.uid, stat.pid) && !cpulimitTracker.isLimited(stat.uid, stat.pid)){
                final_stats.add(stat);
            }
        }
        handler.sendMessage(handler.obtainMessage(MSG_RECORD_TIME, final_stats));
    }

    /**
     * Reads each pid through ProcessInfo and moves it to the background cpuset only when
     * ProcessInfo reports it as foreground; a failure for one pid is printed and the loop goes on.
     */
    private void setBackgroundProcesses(ArrayList<ProcCpuTracker.Stats> clearProcess) {
        for (int i = 0; i < clearProcess.size(); i++) {
            ProcCpuTracker.Stats stat = clearProcess.get(i);
            int pid = stat.pid;
            ProcessInfo info = null;
            try {
                info = new ProcessInfo(pid);
                if (info.foreground) {
                    logDebug(TAG, "real set bg, pid=" + pid + ",uid=" + stat.uid + ",name=" + info.cmdline);
                    moveToBackground(pid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onTick(long nowUptime) {
        // In multi-screen mode, limits for both State.FOCUSED and State.ANOTHER are lifted;
        // otherwise only for State.CSTATE. It runs on every tick, so an app state held in these
        // fields loses its limits by the next tick.
        if (!settings.enabled) {
            return;
        }
        if (State.MULTI_SCREEN == true) {
                handler.post(new StateUpdateTask(State.FOCUSED, State.ANOTHER));
        }else {
                handler.post(new StateUpdateTask(State.CSTATE, null));
        }
    }

    @Override
    public void onAppAdded(StateBase.AppState state) {

    }

    @Override
    public void onAppStarted(StateBase.AppState app) {
    }

    @Override
    public void onAppStopped(StateBase.AppState state) {

    }

    @Override
    public void onAppRemoved(StateBase.AppState state) {

    }

    @Override
    public void onPackageChanged(StateBase.PackageState record, PidPair change) {
        // Runs only with gameLimitEnabled. A positive cpuLimit, for example from the cpulimit
        // package key, is kept. Otherwise a package whose source order equals Process.SYSTEM_UID
        // gets cpuLimit 1, which lets it pass the cpuLimit check in filterCandidates.
        if (!settings.gameLimitEnabled) {
            return;
        }
        if (record.source == null) {
            return;
        }
        PackageState state = (PackageState) record;
        CpuLimitConfig cpulimit = state.processRecordState.frequencyState;
        // keep custom setting first
        if (cpulimit.cpuLimit > 0) {
            return;
        }
        if (state.source.order == Process.SYSTEM_UID) {
            cpulimit.cpuLimit = 1;
        }
    }

    @Override
    public void onAppAdded2(StateBase.AppState state) {

    }

    @Override
    public void onAppRemoved2(StateBase.AppState state) {

    }

    @Override
    public void onAppForeground(StateBase.AppState state) {

    }

    @Override
    public void onAppBackground(StateBase.AppState state) {

    }
    /**
     * add for game app hang.
     */
    private boolean setGameAppHang(Parcel reply, Parcel data) {
        // Reads two ints from data in this order, start then uid; a negative uid writes 0 to reply
        // and fails. Otherwise 1 is written and true returned.
        boolean ret = false;
        int start = data.readInt();
        int uid = data.readInt();

        VLog.v(TAG, "setGameAppHang, start = " + start + ", uid = " + uid);

        if (uid < 0) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "setGameAppHang fail, because uid < 0, callUid = " + PemCore.callingUid + ", start = " + start);
            }
            reply.writeInt(0);
            return ret;
        }

        // Positive start enters game-hang mode for the uid. For example start=1, uid=10123 makes
        // filterCandidates send third-party processes of uid 10123 to the limiting list. Any other
        // start clears the mode, stores the uid in GAMEHANGUID_END and lifts its limits on the
        // handler thread.
        if (start > 0) {
            State.GAMEHANG = true;
            State.GAMEHANGUID = uid;
        }else {
            State.GAMEHANG = false;
            State.GAMEHANGUID_END = uid;
            State.GAMEHANGUID = -1;
            removeUidRecords(uid);
        }

        reply.writeInt(1);
        ret = true;
        return ret;
    }

    @Override
    public String getTag() {
        return TAG_PROCESS_CONTROLLER;
    }

    @Override
    public void noteBatteryState() {

    }

    /**
     * Runs the two-step load measurement. MSG_RECORD_TIME snapshots the list and schedules
     * MSG_JUDGE_LOAD_WITH_TICK after cpuloadInterval with that same list. That step samples each
     * pid, splits and logs the processes, then limits the game-hang list. MSG_RESET_CPU_LIMIT
     * empties cpulimitTracker and passes its entries to applyLimits.
     */
    final class ControllerHandler extends Handler {
        public ControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_TIME:
                    ArrayList<ProcCpuTracker.Stats> candidates = (ArrayList<ProcCpuTracker.Stats>) msg.obj;
                    CpuLoadSampler.snapshot(candidates);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_JUDGE_LOAD_WITH_TICK, candidates), settings.cpuloadInterval);

                    break;
                case MSG_JUDGE_LOAD_WITH_TICK:
                    ArrayList<ProcCpuTracker.Stats> candidates1 = (ArrayList<ProcCpuTracker.Stats>) msg.obj;
                    // Maps pid to sampled load share; a pid missing from this map is skipped by
                    // filterCandidates and the logging loops.
                    Map<Integer, Double> percents =  CpuLoadSampler.sampleLoad(candidates1);
                    // top and floating window apps are left out of both lists
                    ArrayList<ProcCpuTracker.Stats> NotGamehangcandidates = new ArrayList<ProcCpuTracker.Stats>();
                    ArrayList<ProcCpuTracker.Stats> gamehangcandidates = new ArrayList<ProcCpuTracker.Stats>();
                    filterCandidates(candidates1, NotGamehangcandidates, gamehangcandidates, settings.limitThreshold, percents);

                    for (int i = 0; i < candidates1.size(); i++) {
                        ProcCpuTracker.Stats s = candidates1.get(i);
                        if (percents.containsKey(s.pid)) {
                            double percent = percents.get(s.pid);
                            int tagsIndex = percent < 0 ? -1 : (percent == 0 ? 0 : 1);
                        }
                    }
                    // Shares are logged as whole percents, so 0.237 prints as 23; processes in
                    // this first list are only logged, never limited.
                    for (int i = 0; i < NotGamehangcandidates.size(); i++) {
                        ProcCpuTracker.Stats s = NotGamehangcandidates.get(i);
                        if (percents.containsKey(s.pid)) {
                            double percent = percents.get(s.pid);
                            if (percent <= 0) {
                                continue;
                            }
                            String context = "System:uid=" + s.uid + ",name=" + s.processName + ",pid=" + s.pid
                                    + ",percent=" + (int)(percent*100) + "=====";
                            logDebug(TAG, context);
                        }
                    }

                    for (int i = 0; i < gamehangcandidates.size(); i++) {
                        ProcCpuTracker.Stats s = gamehangcandidates.get(i);
                        if (percents.containsKey(s.pid)) {
                            double percent = percents.get(s.pid);
                            if (percent <= 0) {
                                continue;
                            }
                            String context = "Third:uid=" + s.uid + ",name=" + s.processName + ",pid=" + s.pid
                                    + ",percent=" + (int)(percent*100) + "=====";
                            logDebug(TAG, context);
                        }
                    }

                    // The temperature is read only for the debug log.
                    int temp = getTemperature();
                    logDebug(TAG, "temp = " + temp);
                    if (!screenOn) {
                        int limit_temp = settings.limitTemp;
                    }
                    // Only processes of the game-hang uid reach the cpuset move and CPU limiting.
                    handleCandidates(gamehangcandidates, percents);

                    break;
                case MSG_RESET_CPU_LIMIT:
                    if (!cpulimitEnabled) {
                        break;
                    }
                    // Every recorded limit is removed from the tracker, and the returned entries
                    // are passed to applyLimits.
                    applyLimits(cpulimitTracker.clearAll());
                    break;
            }
        }
    }

    /**
     * Splits loaded processes into system processes and processes of the game-hang app.
     */
    private void filterCandidates(ArrayList<ProcCpuTracker.Stats> candidates, ArrayList<ProcCpuTracker.Stats> clearcandidates,
                                  ArrayList<ProcCpuTracker.Stats> gamehangcandidates, int limitThreshold, Map<Integer, Double> percents){
        // A process stays only when its package cpuLimit is 0 or more, its sampled share is
        // positive and share times 100 reaches limitThreshold. The default cpuLimit of -1 excludes
        // it. For example, with threshold 10 a share of 0.08 gives 8 and is skipped, while 0.12
        // gives 12 and is kept.
        for (ProcCpuTracker.Stats s : candidates) {
            PackageState p = s.procState.pkg;
            AppState a = p.appState;
            if (p.processRecordState.frequencyState.cpuLimit < 0 || !percents.containsKey(s.pid)) {
                continue;
            }

            double percent = percents.get(s.pid);
            if (percent <= 0) {
                continue;
            }
            if (percent*100 < limitThreshold) {
                continue;
            }
            // A positive stateFlags[4] is logged as top app, and the process is never limited.
            if (a.stateFlags[4] > 0) {
                logDebug(TAG, "filter by top app - " + s.pid + "," + s.processName);
                continue;
            }

            if (a.floatWinCount > 0) {
                logDebug(TAG, "filter by float window - " + s.pid + "," + s.processName);
                continue;
            }

            // system processes and system apps go to the first list, the game-hang app to the second

            if (s.uid < Process.FIRST_APPLICATION_UID) {
                clearcandidates.add(s);
            }else if (isSystemApp(p.packageName)) {
                clearcandidates.add(s);
            } else{
                // Third-party processes are kept only while game-hang mode is on and their uid
                // matches GAMEHANGUID; all others go to neither list.
                if (State.GAMEHANG == true && s.uid == State.GAMEHANGUID) {
                    gamehangcandidates.add(s);
                }
            }
        }
    }

    /**
     * When cpuset is supported, first moves foreground candidates to the background cpuset. Then
     * builds one CpuLimit per process whose share reaches limitTarget/100, applies them in one
     * call and records them. With the default target 2 the cap is 0.02, so a process at 0.015 is
     * left alone.
     */
    private void handleCandidates(ArrayList<ProcCpuTracker.Stats> candidates, Map<Integer, Double> percents) {
        if (cpusetEnabled) {
                setBackgroundProcesses(candidates);
        }
        Iterator<ProcCpuTracker.Stats> iterator = candidates.iterator();
        List<CpuLimit> cpulimits = new ArrayList<>();
        while (iterator.hasNext()) {
            ProcCpuTracker.Stats s = iterator.next();
            PackageState p = s.procState.pkg;
            AppState a = p.appState;

            double percent = 0;
            // A pid without a sample keeps percent 0 and so stays below any positive target.
            if (percents.get(s.pid) != null) {
                percent = (double) percents.get(s.pid);
            }

            // A positive stateFlags[0] is logged as record and exempts the process from limiting.
            boolean recording = a.stateFlags[0] > 0;
            if (recording) {
                logDebug(TAG, "filter process " + s.processName + " " + s.pid + " because record.");
                continue;
            }

            // The cap for downloading processes is raised to SLOW_LIMIT times the share when the
            // plain target would cut deeper. With target 0.02 and share 0.05, 0.4 is below 0.75,
            // so the cap becomes 0.0375. At share 0.025 the ratio is 0.8 and the cap stays 0.02.
            if (a.downloading) {
                logDebug(TAG, "filter process " + s.processName + " " + s.pid + " because download.");
                double limit = settings.limitTarget*MULTIPLE/100;
                if (percent < limit) {
                    continue;
                }

                double limit2 = limit;
                if ((limit/percent) < SLOW_LIMIT) {
                    limit2 = SLOW_LIMIT*percent;
                }
                cpulimits.add(new CpuLimit(s.pid, s.uid, s.processName, percent,
                        limit2, settings.gameLimitEnabled));
                continue;
            }

            double limit = settings.limitTarget*MULTIPLE/100;
            if (percent < limit) {
                continue;
            }
            cpulimits.add(new CpuLimit(s.pid, s.uid, s.processName, percent,
                    limit, settings.gameLimitEnabled));
        }

        // Limits are applied and recorded only when the kernel limit file existed at start;
        // otherwise the built list is dropped.
        if (cpulimitEnabled) {
            applyLimits(cpulimits);
            cpulimitTracker.addAll(cpulimits);
        }
    }

    /**
     * Flattens the limits into three parallel arrays, where index i of pids, sleeps and runs
     * describes one process, and passes them in a single PemUtils2.limitCpu call; a null or empty
     * list makes no call.
     */
    private void applyLimits(List<CpuLimit> cpulimits) {
        if (cpulimits == null || cpulimits.size() <= 0) {
            return;
        }

        int size = cpulimits.size();
        int[] pids = new int[size];
        int[] sleeps = new int[size];
        int[] runs = new int[size];

        for (int i = 0; i < cpulimits.size(); i++) {
            CpuLimit l = cpulimits.get(i);
            pids[i] = l.pid;
            sleeps[i] = l.sleepTime;
            runs[i] = l.runTime;
            logDebug(TAG, "real set " + l.toString());
        }
        PemUtils2.limitCpu(pids, sleeps, runs);
    }

    /**
     * Output sent here is printed only while the "debug" key is positive; the direct VLog.v calls
     * in doWhich and setGameAppHang always print.
     */
    private void logDebug(String tag, String msg) {
        if (settings.debugEnabled) {
            VLog.v(tag, msg);
        }
    }

    /**
     * Per-package limit setting. The default UNDEFINED (-1) keeps the package out of
     * filterCandidates until the cpulimit key or onPackageChanged sets it to 0 or more.
     */
    public static class CpuLimitConfig {
        public int cpuLimit = UNDEFINED;
    }

    /**
     * Holds a pid and uid, both -1 until set.
     */
    public static class PidUidPair {
        public int pid = UNDEFINED;
        public int uid = UNDEFINED;
    }

    /**
     * Values read on the handler thread and changed by parserGlobalConfig; enabled starts false,
     * so no load lists are processed until the "enable" key is set positive.
     */
    public class ControllerSettings {
        public boolean debugEnabled = false;
        public boolean enabled = false;
        public int limitThreshold = LIMIT_THRESHOLD;
        public int limitTemp = THERMAL_LIMIT;
        public long cpuloadInterval = CPULOAD_INTERVAL;
        public int limitTarget = CPULOAD_LIMIT_TARGET;
        public int extraLimit = CPULIMIT_EXTRA;
        public boolean gameLimitEnabled = false;
    }
}

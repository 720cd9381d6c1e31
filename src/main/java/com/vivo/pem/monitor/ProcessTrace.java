/*
 * Samples per-process CPU time on a dedicated handler thread at the configured pttTime period and
 * acts on processes that use more CPU than their thresholds allow. getInstance binds a single
 * instance to a PowerMonitor, init queues codeInit, and the init branch sets baselines, starts
 * periodic ticks and launches per-pid QuickRunnable polls, the binder check and temperature
 * handling. On each tick checkProcesses refreshes the tracker and network stats. Processes with
 * uids below 10000 go through shouldSkipKill and handleProcessAction, which may signal, kill or
 * broadcast. App processes go through download tracking and isKillCandidate, and the chosen uids
 * collect in pendingKills, which sendBatch flushes as one broadcast at the end of the tick. Most
 * fields are changed only on the handler thread, while quickRunners is also changed from callers'
 * threads and so is a concurrent map.
 */
package com.vivo.pem.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.SparseArray;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.netpolicy.ReflectUtils;
import com.vivo.pem.ModuleRegistry.ProcessRecord;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vivo.util.VLog;

public final class ProcessTrace
{
    private final String tag = "ProcessTrace";

    /**
     * Action of the single batched broadcast that sendBatch sends for the uids collected in
     * pendingKills during a tick.
     */
    private final String CHECK_PROCESS_ACTION = "action.vivo.powercontrol";

    /**
     * Action broadcast by a QuickRunnable when one polled process is above its CPU percentage
     * threshold.
     */
    private final String ACTION_QUICK = "com.vivo.abe.hp.exception.thread";

    /**
     * The quick broadcast always carries exactly one thread entry, so only the index-0 keys are
     * used, together with a "size" extra of 1.
     */
    private final String EXTRA_THREAD_PID_0 = "threadpid0";
    private final String EXTRA_THREAD_NAME_0 = "threadname0";

    /**
     * Kill candidates for the current tick, keyed by uid so that each uid appears at most once.
     * Filled by checkProcesses and emptied by sendBatch at the end of the same tick.
     */
    private final SparseArray<UidEntry> pendingKills = new SparseArray<UidEntry>();

    /**
     * Values of Message.what that MessageHandler.handleMessage compares against to choose a
     * branch.
     */
    private final int codeInit = 0;
    private final int codeTick = 1;
    private final int codeSpare2 = 2;
    private final int codeSpare3 = 3;
    private final int codeNoteAdd = 4;
    private final int codeQuickAdd = 5;
    private final int codeQuickRemove = 6;
    private final int codeTemperature = 7;
    private final int codeBinderCheck = 8;

    /**
     * True from a successful init until stop() or an init failure. It lets ticks and binder checks
     * run, and it makes any further codeInit message be ignored.
     */
    private boolean running = false;
    /**
     * Set when updateFlags throws. The next tick then skips all per-process evaluation and only
     * retries updateFlags.
     */
    private boolean needsReset = false;
    /**
     * Clock readings at the previous tick. elapsedRealtime keeps counting during deep sleep and
     * uptimeMillis does not, so the two intervals differ when the device slept.
     */
    private long lastRealtime;
    private long lastUptime;
    /**
     * Length of the last tick interval on both clocks. passUpTime is the denominator for every CPU
     * percentage computed in checkProcesses.
     */
    private long passTime;
    private long passUpTime;
    /**
     * elapsedRealtime of the tick before the current one. The screen and layer rules compare it
     * with change timestamps to tell whether a change happened during this interval.
     */
    private long lastTick;

    /**
     * Partial wake lock held only while init or a tick runs with the screen off, so the CPU cannot
     * suspend in the middle of the work.
     */
    private PowerManager.WakeLock wakeLock;

    private final ProcCpuTracker tracker;
    private MessageHandler handler;
    /**
     * Whether the screen was on at any point in the current interval. noteScreenOn can only set
     * it, and updateFlags resets it to the current screen state at the end of each tick.
     */
    private boolean screenWasOn = false;
    public static boolean mEverVolumeOn = true;
    /**
     * Download threshold in bytes for the current interval, recomputed from the configured hourly
     * rate on each tick.
     */
    private long downloadRate;
    /**
     * Comma-joined names of system processes whose count reached batteryFlag. sendBatch sends it
     * in its own broadcast and then sets it back to null.
     */
    private String pendingReason = null;

    /**
     * Maps a pid to its QuickRunnable. addQuickRunner and onProcessRemoved use it from callers'
     * threads, and putIfAbsent makes sure a pid never gets two runnables.
     */
    private Map<Integer, QuickRunnable> quickRunners = new ConcurrentHashMap<>();

    /**
     * Singleton created by the first getInstance call that passes a non-null PowerMonitor.
     */
    public static ProcessTrace instance = null;
    private PowerMonitor powerMonitor = null;

    /**
     * Temperature value last broadcast. It starts at 0, and only broadcastTemperatureIfChanged
     * updates it.
     */
    private int lastTemp = 0;
    /**
     * Reflection handles filled by initCameraMethod. While setTempMethod is null, setTemperature
     * does nothing.
     */
    private Method setTempMethod;
    private Object vcmObject;

    /**
     * Records whether a temperature notify request is active for the camera case, so that
     * requestTempNotify is called once when the camera app becomes active and once when it stops.
     */
    private boolean cameraTempSet = false;

    /**
     * Single-bit masks tested against killLevel.alarmCount. Bits 0 to 7 drive the screen and power
     * rules, and bits 8 to 11 pair with the GPS, media, audio and camera globals in
     * hasActiveSensor.
     */
    private final int flagBit0 = 1 << 0;
    private final int flagBit1 = 1 << 1;
    private final int flagBit2 = 1 << 2;
    private final int flagBit3 = 1 << 3;
    private final int flagBit4 = 1 << 4;
    private final int flagBit5 = 1 << 5;
    private final int flagBit6 = 1 << 6;
    private final int flagBit7 = 1 << 7;
    private final int flagBit8 = 1 << 8;
    private final int flagBit9 = 1 << 9;
    private final int flagBit10 = 1 << 10;
    private final int flagBit11 = 1 << 11;

    /**
     * Takes the low 8 bits of killLevel.flags, which handleProcessAction uses as the signal
     * number.
     */
    private final int flagMask = 0xFF;

    /**
     * One pending kill candidate: the uid, the CPU milliseconds measured when it was first queued
     * in this tick, and the app state that sendBatch reads back.
     */
    public final class UidEntry
    {
        public int uid;
        public long cpuTime;
        public State.AppState state;

        public UidEntry(int uid, long cpuTime, State.AppState state)
        {
            this.uid = uid;
            this.cpuTime = cpuTime;
            this.state = state;
        }
    }

    /**
     * Polls one pid at its own gatherStats.intervalMs, separate from the main tick. It compares
     * the CPU percentage with gatherStats.killCount as the threshold and re-posts itself until
     * killCount drops to 0 or flagA is set.
     */
    private final class QuickRunnable implements Runnable
    {
        /**
         * The Long.MAX_VALUE start makes the first delta negative, so the first run only records a
         * baseline and never broadcasts. qt starts at 0, so the first interval equals the whole
         * uptime.
         */
        public long cpu = Long.MAX_VALUE;
        public long qt = 0;
        public final State.ProcessState p;

        public QuickRunnable(State.ProcessState p)
        {
            this.p = p;

            if (PemCore.isAndroid9)
            {
                VLog.v("PowerMonitor", "UpdateQuickRun create " + p.label + ", pid = " + p.pid + ", uid = " + p.pkg.appState.uid + ", pkg = " + p.pkg.packageName + ", quickThrd = " + p.processRecord.gatherStats.killCount);
            }
        }

        @Override
        public void run()
        {
            long now = SystemClock.uptimeMillis();

            // Measured from the previous run, so the interval includes any delay in the handler
            // queue as well as intervalMs.
            long passTime = now - qt;

            qt = now;

            // Guards the division below. An interval of zero or less is treated as one second.
            if (passTime <= 0)
            {
                passTime = 1000;
            }

            // PemUtils2.getUidCpuTime is called with the pid. The difference from the previous
            // reading is the CPU milliseconds used since the last run.
            long cpuPass = PemUtils2.getUidCpuTime(p.pid);
            long deltaProcess = cpuPass - cpu;
            cpu = cpuPass;

            if (PemCore.verbose)
            {
                VLog.v("PowerMonitor", "UpdateQuickRun for " + p.label + ", trd = " + p.processRecord.gatherStats.killCount + ", time = " + p.processRecord.gatherStats.intervalMs + ", cpu = " + deltaProcess);
            }

            State.ProcessState ps = p;

            // The poll continues only while a positive threshold is configured and flagA is clear.
            // Otherwise the else branch drops the runnable from the map.
            if (ps.processRecord.gatherStats.killCount > 0 && !ps.flagA)
            {
                // Worked case: 300 ms of CPU in a 1000 ms interval gives 300*100/1000 = 30, which
                // broadcasts when killCount is 20. A pid of 0 or less is never reported.
                if (deltaProcess * 100 / passTime > ps.processRecord.gatherStats.killCount && ps.pid > 0)
                {
                    if (PemCore.isAndroid9)
                    {
                        VLog.v("PowerMonitor", p.label + ", uid = " + p.pkg.appState.uid +
                                ", pid = " + p.pid + ", pkg = " + p.pkg.packageName + ", processTime = " + deltaProcess +
                                ", passTime = " + passTime + ", mQqTrd = " + p.processRecord.gatherStats.killCount);
                    }

                    Intent intent = new Intent(ACTION_QUICK);

                    intent.putExtra("size", 1);
                    intent.putExtra(EXTRA_THREAD_PID_0, p.pid);
                    intent.putExtra(EXTRA_THREAD_NAME_0, p.label);

                    // Sent to all users, and only receivers that hold the pem broadcast permission
                    // get it.
                    PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");

                    if (PemCore.isAndroid9)
                    {
                        VLog.d("PowerMonitor", "sendBroadcast ACTION_QUICK for " + p.label);
                    }
                }

                // Re-posts itself after every check, whether or not it broadcast, so polling goes
                // on at intervalMs.
                handler.postDelayed(this, p.processRecord.gatherStats.intervalMs);
            }
            else
            {
                // Removing the entry lets addQuickRunner or codeNoteAdd create a new runnable for
                // this pid later.
                quickRunners.remove(p.pid);
            }
        }
    }

    /**
     * Creates the pem_processtrace thread and binds the handler to its looper, so all message
     * branches and QuickRunnable runs happen on that one thread.
     */
    public ProcessTrace()
    {
        HandlerThread t = new HandlerThread("pem_processtrace");
        t.start();

        handler = new MessageHandler(t.getLooper());

        // The tracker is created here but gets its baseline only in the init branch, through
        // tracker.init().
        tracker = new ProcCpuTracker();
    }

    /**
     * The third constructor argument marks all of this handler's messages as asynchronous.
     */
    final class MessageHandler extends Handler
    {

        public MessageHandler(Looper looper)
        {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Accepted only while not running, so a duplicate or retried codeInit after a
            // successful init does nothing.
            if (msg.what == codeInit && !running)
            {
                try
                {
                    // The wake lock is created on first use and kept for later ticks.
                    if (wakeLock == null)
                    {
                        PowerManager pm = (PowerManager) PemCore.appContext.getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ProcessTrace");
                    }

                    // Held only with the screen off, and released at the end of this branch.
                    if (!StateBase.SCREEN)
                    {
                        wakeLock.acquire();
                    }

                    // Baselines come first: tracker.init and updateNetworkStats set the starting
                    // point for the first tick's deltas, and updateFlags records the current app
                    // states.
                    tracker.init();
                    powerMonitor.updateNetworkStats(true);
                    updateFlags();

                    running = true;

                    // Starting point for the first tick's passTime and passUpTime.
                    lastRealtime = SystemClock.elapsedRealtime();
                    lastUptime = SystemClock.uptimeMillis();

                    screenWasOn = StateBase.SCREEN;
                    mEverVolumeOn = StateBase.MEDIA_VOLUME > 0;

                    // Ticks are scheduled only when pttTime is positive. Each tick then schedules
                    // the next one.
                    if (powerMonitor.config.pttTime > 0)
                    {
                        handler.sendEmptyMessageDelayed(codeTick, powerMonitor.config.pttTime);
                    }

                    // Starts a QuickRunnable for each process that already exists and has a
                    // positive killCount. Later processes are added through addQuickRunner or
                    // noteAddQuick.
                    for (StateBase.AppState pi : StateBase.AS.values())
                    {
                        if (pi == null || pi.pidMap.size() == 0)
                        {
                            continue;
                        }

                        for (Map.Entry<Integer, StateBase.PidRecord> e : pi.pidMap.entrySet())
                        {
                            State.ProcessState p = (State.ProcessState) e.getValue();

                            if (p != null && p.processRecord.gatherStats.killCount > 0 && !quickRunners.containsKey(p.pid))
                            {
                                QuickRunnable r = new QuickRunnable(p);
                                // The containsKey check above is only a shortcut. putIfAbsent is
                                // what decides, so the runnable is posted only by whoever claimed
                                // the pid.
                                if (quickRunners.putIfAbsent(p.pid, r) == null)
                                {
                                    handler.post(r);
                                }
                            }
                        }
                    }

                    // The binder check is scheduled only when freezing is enabled and PemUtils2
                    // reports the async space as available. It then repeats itself every 30
                    // minutes.
                    if (powerMonitor.config.frozenEnable > 0)
                    {
                        if (PemUtils2.isProcAsyncSpaceAvailable())
                        {
                            handler.sendEmptyMessageDelayed(codeBinderCheck, 3000);
                        }
                        else
                        {
                            VLog.d(tag, "binder node Unvalaible");
                        }
                    }
                    else
                    {
                        if (PemCore.isAndroid9)
                        {
                            VLog.d(tag, "frozen is disabled, so no check binder node.");
                        }
                    }

                    // With hntThreshold below 1000 temperature messages are used, and the camera
                    // branch is triggered now if the camera app is already active. Otherwise the
                    // control property is set to "on" once.
                    if (powerMonitor.config.hntThreshold < 1000)
                    {
                        if (StateBase.T_CAMERA_APP > 0)
                        {
                            handler.sendMessage(handler.obtainMessage(codeTemperature, 1, 1));
                        }

                        if (PemCore.isAndroid9)
                        {
                            VLog.d(tag, "int temperature broadcast hnt = " +
                                    powerMonitor.config.hntThreshold + ", nnt = " + powerMonitor.config.nntThreshold);
                        }
                    }
                    else
                    {
                        SystemProperties.set("persist.sys.pem.temperature_ctlinfo", "on");
                    }

                    // Looks up the reflection handles used by setTemperature. A failure there is
                    // logged and leaves them null.
                    initCameraMethod();

                    if (wakeLock.isHeld())
                    {
                        wakeLock.release();
                    }
                }
                catch (Exception e)
                {
                    // retry later
                    handler.sendEmptyMessageDelayed(codeInit, 30 * 1000);

                    // The release at the end of the try was skipped, so release here. running
                    // is cleared, so the retry scheduled above will be accepted.
                    running = false;
                    handler.removeMessages(codeTick);
                    if (wakeLock != null && wakeLock.isHeld())
                    {
                        wakeLock.release();
                    }

                    VLog.e(tag, "ProcessTrace init error:", e);
                }
            }
            else if (msg.what == codeTick && running)
            {
                // Each tick does its work under the wake lock when the screen is off.
                if (!StateBase.SCREEN)
                {
                    wakeLock.acquire();
                }

                checkProcesses();

                if (wakeLock.isHeld())
                {
                    wakeLock.release();
                }

                // The next tick is scheduled after the work ends, so the real period is pttTime
                // plus the time checkProcesses takes.
                if (powerMonitor.config.pttTime > 0)
                {
                    handler.sendEmptyMessageDelayed(codeTick, powerMonitor.config.pttTime);
                }
            }
            else if (msg.what == codeNoteAdd)
            {
                // msg.obj is the ProcessRecord from noteAddQuick. The loop searches all apps for
                // the first process whose label matches.
                if (msg.obj == null)
                {
                    return;
                }

                ProcessRecord pr = (ProcessRecord) msg.obj;

                for (StateBase.AppState pi : StateBase.AS.values())
                {
                    if (pi == null || pi.pidMap.size() == 0)
                    {
                        continue;
                    }

                    for (Map.Entry<Integer, StateBase.PidRecord> e : pi.pidMap.entrySet())
                    {
                        State.ProcessState p = (State.ProcessState) e.getValue();

                        if (p != null && pr.label.equals(p.label))
                        {
                            // Returns after the first label match, whether or not a runnable was
                            // started, so at most one pid per label gets a runnable from this
                            // path.
                            if (quickRunners.containsKey(p.pid))
                            {
                                return;
                            }

                            QuickRunnable r = new QuickRunnable(p);
                            if (quickRunners.putIfAbsent(p.pid, r) == null)
                            {
                                handler.post(r);
                            }

                            return;
                        }
                    }
                }
            }
            else if (msg.what == codeQuickAdd)
            {
                if (msg.obj == null)
                {
                    return;
                }

                // The runnable's pid was already claimed by addQuickRunner. removeCallbacks before
                // post means it is never queued twice.
                QuickRunnable r = (QuickRunnable) msg.obj;
                handler.removeCallbacks(r);
                handler.post(r);
            }
            else if (msg.what == codeQuickRemove)
            {
                if (msg.obj == null)
                {
                    return;
                }

                State.ProcessState p = (State.ProcessState) msg.obj;

                // Removes the map entry first and then cancels any queued run. A run that already
                // started finds no entry and ends on its own at its next check.
                QuickRunnable r = quickRunners.remove(p.pid);

                if (r != null)
                {
                    handler.removeCallbacks(r);
                }
            }
            else if (msg.what == codeTemperature)
            {
                // arg1 is 0 when onTempChanged sends an empty message, which leads to a plain
                // broadcast. arg1 is 1 from init and checkTemperature, which switches camera-time
                // notification on or off.
                if (msg.arg1 <= 0)
                {
                    broadcastTemperatureIfChanged();
                }
                else if (StateBase.T_CAMERA_APP > 0)
                {
                    // When the camera app first becomes active, temperature notify is requested
                    // and the current value is broadcast.
                    if (!cameraTempSet)
                    {
                        cameraTempSet = true;
                        TemperatureMonitor.requestTempNotify(true, "hnt");
                        broadcastTemperatureIfChanged();
                    }
                }
                else if (cameraTempSet)
                {
                    cameraTempSet = false;
                    TemperatureMonitor.requestTempNotify(false, "hnt");
                }
            }
            else if (msg.what == codeBinderCheck)
            {
                if (PemCore.isAndroid9)
                {
                    VLog.d(tag, "MSG_CHECK_BINDER_INFOS");
                }

                // Once stop() clears running, the next binder check returns here without
                // rescheduling, which ends the 30-minute cycle.
                if (!running)
                {
                    return;
                }

                // Each uid returned by PemUtils2.readAsyncUids that has a known app state is
                // passed to FrozenMonitor.isFrozenPermitted together with its package name.
                ArrayList<Integer> list = PemUtils2.readAsyncUids();

                if (list != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        State.AppState state = (State.AppState) StateBase.AS.get(list.get(i));
                        if (state != null)
                        {
                            FrozenMonitor.getInstance().isFrozenPermitted(state.packageName, state.uid);
                            if (PemCore.isAndroid9)
                            {
                                VLog.d(tag, "need to force unfreeze package for full binder: " +
                                        state.packageName + ", uid = " + state.uid);
                            }
                        }
                    }
                }

                // check binder node every 30 min.
                handler.sendEmptyMessageDelayed(codeBinderCheck, 30 * 60 * 1000);
            }
        }
    }

    /**
     * Only ever sets screenWasOn to true. This keeps a screen-on moment between ticks, which
     * updateFlags would otherwise overwrite with the screen state at the end of the tick.
     */
    public void noteScreenOn()
    {
        if (StateBase.SCREEN)
        {
            screenWasOn = true;
        }
    }

    /**
     * Sends the camera-mode temperature message, but only when temperature control is active,
     * meaning hntThreshold is below 1000.
     */
    public void checkTemperature()
    {
        if (powerMonitor.config.hntThreshold < 1000)
        {
            handler.sendMessage(handler.obtainMessage(codeTemperature, 1, 1));
        }
    }

    /**
     * The argument is only compared with lastTemp. The broadcast itself reads PemCore.thermalTemp.
     */
    public void onTempChanged(int temp)
    {
        // lastTemp changes only when a broadcast is sent, so repeated reports of an already
        // broadcast value cause no message.
        if (temp == lastTemp)
        {
            return;
        }

        if (powerMonitor.config.hntThreshold < 1000)
        {
            handler.sendEmptyMessage(codeTemperature);
        }
    }

    /**
     * The first successful call fixes the PowerMonitor. Later calls return the same instance and
     * ignore the argument, and a first call with null returns null.
     */
    public static ProcessTrace getInstance(PowerMonitor o)
    {
        if (instance == null)
        {
            if (o == null)
            {
                return null;
            }
            else
            {
                // The instance is stored before powerMonitor is set, and the constructor already
                // starts the handler thread.
                instance = new ProcessTrace();
                instance.powerMonitor = o;
                if (PemCore.isAndroid9)
                {
                    VLog.v("PowerMonitor", "ProcessTrace obtain PT_TIME = " + instance.powerMonitor.config.pttTime);
                }
            }
        }

        return instance;
    }

    /**
     * Queues codeInit one second later, and only when pttTime is positive. With pttTime at 0 or
     * less, no init, tick or quick runner is started here.
     */
    public void init()
    {
        if (powerMonitor.config.pttTime > 0)
        {
            handler.sendEmptyMessageDelayed(codeInit, 1000);
        }

        if (PemCore.isAndroid9)
        {
            VLog.v("ProcessTrace", "ProcessTrace init, PT_TIME = " + powerMonitor.config.pttTime);
        }
    }

    /**
     * Stops the periodic work. Queued QuickRunnable runs and temperature messages stay queued, and
     * the binder check ends at its next run because running is false.
     */
    public void stop()
    {
        running = false;
        handler.removeMessages(codeInit);
        handler.removeMessages(codeTick);
    }

    /**
     * Returns true when any of alarmCount bits 8 to 11 is set and its paired global is active: GPS
     * for bit 8, media for bit 9, audio for bit 10 and camera for bit 11.
     */
    private boolean hasActiveSensor(State.ProcessState p)
    {
        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "trd = " + p.processRecord.gatherStats.killLevel.uid + ", check = " + p.processRecord.gatherStats.killLevel.alarmCount +
                    ",GPS: " + StateBase.T_GPS + ",M: " + StateBase.T_MEDIA + ",A: " + StateBase.T_AUDIO + ",Cam: " + StateBase.T_CAMERA);
        }

        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit8) > 0) && (StateBase.T_GPS > 0))
        {
            return true;
        }

        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit9) > 0) && (StateBase.T_MEDIA > 0))
        {
            return true;
        }

        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit10) > 0) && (StateBase.T_AUDIO > 0))
        {
            return true;
        }

        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit11) > 0) && (StateBase.T_CAMERA > 0))
        {
            return true;
        }

        return false;
    }

    /**
     * Traced cases: with bits 1 and 3 set, the screen on, lastTick 5000 and SCREEN_ON_TIME 6000,
     * the screen came on during the interval and the rule matches. With the screen off, only bit 3
     * and an interval that contains SCREEN_OFF_TIME give a match. With the screen on and bit 1
     * clear, it always matches.
     */
    private boolean isScreenRuleMatch(State.ProcessState p)
    {
        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit1) > 0) && (StateBase.SCREEN))
        {
            if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit3) > 0) && lastTick < StateBase.SCREEN_ON_TIME)
            {
                return true;
            }
        }
        else if (!StateBase.SCREEN)
        {
            if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit3) > 0) && lastTick < StateBase.SCREEN_OFF_TIME)
            {
                return true;
            }
        }
        else if (StateBase.SCREEN)
        {
            return true;
        }

        return false;
    }

    /**
     * Same structure as isScreenRuleMatch, using pkg.layer and pkg.layerTime with bits 5 and 7.
     * The final else covers a nonzero layer with bit 5 clear and always matches.
     */
    private boolean isPowerRuleMatch(State.ProcessState p)
    {
        if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit5) > 0) && p.pkg.layer > 0)
        {
            if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit7) > 0) && lastTick < p.pkg.layerTime)
            {
                return true;
            }
        }
        else if (p.pkg.layer == 0)
        {
            if (((p.processRecord.gatherStats.killLevel.alarmCount & flagBit7) > 0) && lastTick < p.pkg.layerTime)
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Copies four entries of stateFlags into everStates for each app. It runs at init and at the
     * end of every tick, after the candidates have been judged, so a tick's checks read the values
     * stored by the previous tick.
     */
    private void updateFlags()
    {
        try
        {
            for (StateBase.AppState pi : StateBase.AS.values())
            {
                if (pi == null)
                {
                    continue;
                }

                State.AppState s = (State.AppState) pi;

                s.dr.levelRule.everStates[2] = s.stateFlags[2] > 0;
                s.dr.levelRule.everStates[1] = s.stateFlags[1] > 0;
                s.dr.levelRule.everStates[0] = s.stateFlags[0] > 0;
                s.dr.levelRule.everStates[4] = s.stateFlags[4] > 0;
            }

            // Resets the interval markers to the current state for the next interval.
            screenWasOn = StateBase.SCREEN;
            mEverVolumeOn = StateBase.MEDIA_VOLUME > 0;

            // Cleared only when the whole copy succeeded. An exception partway through leaves some
            // apps updated and makes the next tick retry.
            needsReset = false;
        }
        catch (Exception e)
        {
            VLog.e("PowerMonitor", "updatePtsState error:", e);

            needsReset = true;
        }
    }

    /**
     * Runs once per tick on the handler thread. The order matters: clock deltas, tracker and
     * network refresh, per-process evaluation, updateFlags, and finally sendBatch.
     */
    private void checkProcesses()
    {
        long now = SystemClock.elapsedRealtime();
        passTime = now - lastRealtime;
        // lastTick takes the previous tick's time before lastRealtime advances, so the rule
        // methods compare changes against the start of this interval.
        lastTick = lastRealtime;
        lastRealtime = now;

        long uptime = SystemClock.uptimeMillis();
        passUpTime = uptime - lastUptime;
        lastUptime = uptime;

        // Scales the hourly rate to this interval. For example, a config of 36,000,000 and a
        // passTime of 60,000 ms give 36,000,000*60,000/3,600,000 = 600,000 bytes.
        downloadRate = passTime * powerMonitor.config.downloadRate / 3600000L;

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "mPassTime = " + passTime + ", mPassUpTimeMs = " + passUpTime
                    + ", mDownloadRate = " + downloadRate + ", mEverVolumeOn = " + mEverVolumeOn);
        }

        tracker.update();

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "mTracker.update end");
        }

        // Refreshed after the tracker, so that netBytes and the CPU deltas cover the same
        // interval.
        powerMonitor.updateNetworkStats(true);

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "mPowerMonitor.updateRxBytes end");
        }

        PemUtils2.dispatchAppStats(tracker.getStatsList());

        // A failed flag copy is retried here instead of evaluating processes. No batch is sent on
        // this tick.
        if (needsReset)
        {
            updateFlags();
            return;
        }

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "for count power start");
        }

        StringBuilder logMessage = new StringBuilder();

        final int N = tracker.size();

        // a system process' count is cleared once it has not exceeded its threshold for this long
        long extraJudge = powerMonitor.config.pttTime * 2 + 10000;

        // Visits every tracked entry. Entries with no CPU change since the last update or with no
        // matching process state are skipped.
        for (int i = 0; i < N; i++)
        {
            ProcCpuTracker.Stats stats = tracker.getStatsAt(i);

            if (!stats.changed)
            {
                continue;
            }

            // Converts jiffies to milliseconds. For example, 50 jiffies at 10 ms each give 500 ms.
            long processTime = stats.timeDelta * tracker.jiffyMs;

            State.ProcessState p = stats.procState;

            if (p == null)
            {
                if (PemCore.isAndroid9)
                {
                    VLog.e(tag, "can not find proc, so will continue for "
                            + stats.processName + ", pid = " + stats.pid
                            + ", uid = " + stats.uid);
                }

                continue;
            }

            // Uids below 10000, Android's first application uid, take the system-process path.
            // That path never adds anything to pendingKills.
            if (stats.uid < 10000)
            {
                final PowerMonitor.UidStats uidstats = p.processRecord.gatherStats.killLevel;

                // Clears a stale count. With pttTime 60,000 the limit is 130,000 ms, so a count
                // that has not grown for two ticks plus 10 seconds starts again from 0.
                if (uidstats.count > 0 && uptime - uidstats.timeStamp > extraJudge)
                {
                    uidstats.count = 0;
                }

                // killLevel.uid serves as the percentage threshold here. For example, 500 ms in a
                // 10,000 ms passUpTime gives 5, which goes on to handleProcessAction when the
                // threshold is 3.
                if (processTime * 100 / passUpTime > stats.procState.processRecord.gatherStats.killLevel.uid)
                {
                    handleProcessAction(stats);
                }

                continue;
            }

            // App path: the per-process delta is judged against the rules of the owning app.
            final State.AppState p2 = p.pkg.appState;

            final PowerMonitor.AppState apps = p2.dr.levelRule;

            // downloading becomes true when this interval's bytes reach the scaled threshold and
            // false when they fall below it. When downloadMonitoring is on, each change is
            // reported to powerMonitor, with bytes per elapsed millisecond while it lasts.
            if (apps.stats.netBytes >= downloadRate)
            {
                if (!apps.downloading)
                {
                    apps.downloading = true;

                    if (PemCore.isAndroid9)
                    {
                        logMessage.append("UID:").append(p2.uid).append(", mDownload to true").append(", totalBytes = ")
                                .append(p2.dr.levelRule.stats.netBytes).append("\n");
                    }
                }

                if (powerMonitor.downloadMonitoring)
                {
                    powerMonitor.noteVivoResourceState(p2.uid, 5, 1, (p2.dr.levelRule.stats.netBytes / passTime));
                }
            }
            else if (apps.downloading)
            {
                apps.downloading = false;

                if (powerMonitor.downloadMonitoring)
                {
                    powerMonitor.noteVivoResourceState(p2.uid, 5, 0, 0);
                }

                if (PemCore.isAndroid9)
                {
                    logMessage.append("UID:").append(p2.uid).append(", mDownload to false").append(", totalBytes = ")
                            .append(p2.dr.levelRule.stats.netBytes).append("\n");
                }
            }

            // Cleared on every tick and set again below only when the app exceeds its main
            // threshold, so the cpu-idle path further down handles apps that stay under that
            // threshold.
            if (apps.cpuIdle != null)
            {
                apps.cpuIdle.cpuIdleEnabled = false;
            }

            // trdApp.count is the app's main percentage threshold. The log buffer is reset so that
            // it holds only this process's details.
            if ((processTime * 100 / passUpTime) > p2.dr.levelRule.trdApp.count)
            {
                logMessage.setLength(0);

                if (PemCore.isAndroid9)
                {
                    logMessage.append(stats.processName).append(", U:").append(stats.uid).append(", processTime:")
                            .append(processTime).append(", trd = ").append(p2.dr.levelRule.trdApp.count).append("\n");
                }

                if (isKillCandidate(p2, uptime, logMessage))
                {
                    // A second process of the same uid in the same tick reuses the existing entry,
                    // so the cpuTime queued first is kept.
                    UidEntry entry = pendingKills.get(stats.uid);

                    if (entry == null)
                    {
                        entry = new UidEntry(stats.uid, processTime, p2);
                    }

                    pendingKills.put(stats.uid, entry);

                    if (PemCore.isAndroid9)
                    {
                        VLog.v(tag, "add send :" + stats.processName);
                    }
                }

                // Marks the app as handled by the main threshold and restarts its idle count,
                // which keeps the cpu-idle branch from running for it on this tick.
                if (apps.cpuIdle != null)
                {
                    apps.cpuIdle.cpuIdleEnabled = true;
                    apps.cpuIdle.cpuIdleCnt = 0;
                }

                if (PemCore.isAndroid9 && logMessage.length() > 0)
                {
                    VLog.v(tag, logMessage.toString());
                }
            }

            if (p2.dr.levelRule.cpuIdle != null && p.processRecord.gatherStats.killEnabled)
            {
                StringBuilder tempLog = new StringBuilder();

                tempLog.append("into check process time ").append(" UID:").append(p2.uid)
                        .append(", process time: ").append(processTime)
                        .append(", kill or not :").append(processTime * 100 / passUpTime > p2.dr.levelRule.cpuIdle.cpuIdleThreshold)
                        .append(" " + p2.dr.levelRule.cpuIdle.toString()).append(" ,st name:").append(stats.processName)
                        .append(", app name: ").append(p2.packageName)
                        .append(",main proc? " + p.processRecord.gatherStats.killEnabled).append("\n");

                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, tempLog.toString());
                }
            }

            // Cpu-idle path: it applies only to main processes (killEnabled) that were under the
            // main threshold this tick but above cpuIdleThreshold. Each qualifying tick in a row
            // increases cpuIdleCnt.
            if (p2.dr.levelRule.cpuIdle != null && !p2.dr.levelRule.cpuIdle.cpuIdleEnabled && p.processRecord.gatherStats.killEnabled
                    && ((processTime * 100 / passUpTime) > p2.dr.levelRule.cpuIdle.cpuIdleThreshold))
            {
                logMessage.append("into check CpuIdleKill : ");

                if (isKillCandidate(p2, uptime, logMessage))
                {
                    p2.dr.levelRule.cpuIdle.cpuIdleCnt++;

                    if (PemCore.isAndroid9)
                    {
                        VLog.v(tag, " app idle cnt ++ : " + p2.dr.levelRule.cpuIdle.cpuIdleCnt);
                    }

                    // Example: with cpuIdleCntTrd at 3, the third qualifying tick queues the uid
                    // and resets the count. A uid already queued on this tick is not replaced.
                    if (p2.dr.levelRule.cpuIdle.cpuIdleCnt >= p2.dr.levelRule.cpuIdle.cpuIdleCntTrd && (pendingKills.get(stats.uid) == null))
                    {
                        pendingKills.put(stats.uid, new UidEntry(stats.uid, processTime, p2));
                        if (PemCore.isAndroid9)
                        {
                            VLog.v(tag, "add to kill for cpu idle :" + stats.processName);
                        }
                        p2.dr.levelRule.cpuIdle.cpuIdleCnt = 0;
                    }
                }
                else
                {
                    // A tick where the app is not a kill candidate resets the count, so only
                    // consecutive qualifying ticks add up.
                    p2.dr.levelRule.cpuIdle.cpuIdleCnt = 0;
                }

                if (PemCore.isAndroid9 && logMessage.length() > 0)
                {
                    VLog.v(tag, logMessage.toString());
                }
            }
            else if ((p2.dr.levelRule.cpuIdle != null) && (p2.dr.levelRule.cpuIdle.cpuIdleCnt != 0) && p.processRecord.gatherStats.killEnabled)
            {
                p2.dr.levelRule.cpuIdle.cpuIdleCnt = 0;
            }
        }

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "for count power end");
        }

        // Records this tick's end state for the next tick's isKillCandidate checks and resets
        // screenWasOn and mEverVolumeOn.
        updateFlags();

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "updatePtsState end");
        }

        // Sends every candidate collected on this tick in one broadcast and empties pendingKills.
        sendBatch(pendingKills, CHECK_PROCESS_ACTION);
    }

    /**
     * Replaces any queued codeSpare2 message with one due in 30 seconds, so repeated calls
     * collapse into a single message.
     */
    public void scheduleCheck()
    {
        if (handler != null)
        {
            handler.removeMessages(codeSpare2);
            handler.sendEmptyMessageDelayed(codeSpare2, 30 * 1000);
        }
    }

    /**
     * May be called from any thread. The pid is claimed in the map here, and the runnable is
     * handed to the handler thread through codeQuickAdd.
     */
    public void addQuickRunner(State.ProcessState p)
    {
        if ((p.processRecord.gatherStats.killCount > 0) && (handler != null))
        {
            if (quickRunners.containsKey(p.pid))
            {
                return;
            }

            QuickRunnable r = new QuickRunnable(p);
            if (quickRunners.putIfAbsent(p.pid, r) == null)
            {
                handler.sendMessage(handler.obtainMessage(codeQuickAdd, r));
            }
        }
    }

    /**
     * The lookup by label is delayed 10 seconds, and the handler then starts a runnable for the
     * first process found with that label.
     */
    public void noteAddQuick(ProcessRecord pr)
    {
        if (PemCore.isAndroid9)
        {
            VLog.d("PowerMonitor", "noteAddQuick " + pr.label + ", thrd = "
                    + pr.gatherStats.killCount);
        }

        if (handler != null)
        {
            handler.sendMessageDelayed(handler.obtainMessage(codeNoteAdd, pr), 10 * 1000);
        }
    }

    /**
     * Sends a removal message only when a runnable exists for this pid. The removal itself happens
     * on the handler thread.
     */
    public void onProcessRemoved(final State.ProcessState p)
    {
        if (quickRunners.size() > 0 && quickRunners.containsKey(p.pid))
        {
            if (handler != null)
            {
                handler.sendMessage(handler.obtainMessage(codeQuickRemove, p));
            }
        }

        try
        {
            // Clears the idle count of the app's main process so that consecutive idle ticks do
            // not carry over to a new process. Any exception along the access chain is logged.
            if ((null != p.pkg.appState.dr.levelRule.cpuIdle) && (p.pkg.appState.dr.levelRule.cpuIdle.cpuIdleCnt != 0) && p.processRecord.gatherStats.killEnabled)
            {
                p.pkg.appState.dr.levelRule.cpuIdle.cpuIdleCnt = 0;

                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, "clear data UID: " + p.pkg.appState.uid + " ,proc name :" + p.label + " ,pkg name:" + p.pkg.packageName);
                }
            }
        }
        catch (Exception e)
        {
            VLog.e(tag, "clear data failed");
        }
    }

    /**
     * Applies the configured actions to one system process that is over its threshold. Each action
     * fires when killLevel.count reaches its own level, so one call may record a reason,
     * broadcast, signal and kill.
     */
    private void handleProcessAction(ProcCpuTracker.Stats stats)
    {
        long processTime = stats.timeDelta * tracker.jiffyMs;

        final State.ProcessState p = stats.procState;

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, stats.processName + ", U:" + stats.uid + ", processTime:"
                    + processTime + ", trd = " + p.processRecord.gatherStats.killLevel.uid
                    + ", check = " + p.processRecord.gatherStats.killLevel.alarmCount + ", mLastUpdateTmp = "
                    + lastTick + ", Layer = " + p.pkg.layer + ", pkgName = " + p.pkg.packageName);
        }

        // Only the process named volte_ua causes a stats event, with type 6, and only when
        // statsEnabled is set. The event is sent before the skip check.
        if ("volte_ua".equals(stats.processName))
        {
            final String reason = stats.processName + ", U:" + stats.uid + ", processT:" + processTime + ", passUpT:"
                    + passUpTime + ", trd = " + p.processRecord.gatherStats.killLevel.uid + ", check = "
                    + p.processRecord.gatherStats.killLevel.alarmCount + ", kill = " + (int) p.processRecord.gatherStats.killLevel.flagB;

            if (powerMonitor.config.statsEnabled)
            {
                PemUtils2.sendEvent(6,
                        screenWasOn ? 1 : 0, reason, passUpTime, passTime);
            }
        }

        // shouldSkipKill is also where killLevel.count is increased, so it has to run before the
        // level comparisons below.
        if (shouldSkipKill(p))
        {
            return;
        }

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, stats.processName + ", Pid:" + stats.pid + ", mCnt = " + p.processRecord.gatherStats.killLevel.count);
        }

        if (p.processRecord.gatherStats.killLevel.batteryFlag > 0)
        {
            if (PemCore.isAndroid9)
            {
                VLog.d(tag, stats.processName + ", Pid:" + stats.pid + ", mRestart = " + (int) p.processRecord.gatherStats.killLevel.batteryFlag);
            }

            // Example: with count 3 and batteryFlag 2, the name is appended to pendingReason and
            // later reported by sendBatch.
            if (p.processRecord.gatherStats.killLevel.count >= p.processRecord.gatherStats.killLevel.batteryFlag)
            {
                if (pendingReason == null)
                {
                    pendingReason = stats.processName;
                }
                else
                {
                    pendingReason += "," + stats.processName;
                }
            }
        }

        if (p.processRecord.gatherStats.killLevel.broadcastLevel > 0)
        {
            if (PemCore.isAndroid9)
            {
                VLog.d(tag, stats.processName + ", Pid:" + stats.pid + ", mBroadcast = " + (int) p.processRecord.gatherStats.killLevel.broadcastLevel);
            }

            // Broadcasts an action built from the process label, with the pid and the CPU
            // milliseconds of this interval, to receivers that hold the pem permission.
            if (p.processRecord.gatherStats.killLevel.count >= p.processRecord.gatherStats.killLevel.broadcastLevel)
            {
                final String action = "action.pem.hp." + p.label;
                Intent intent = new Intent(action);
                intent.putExtra("pid", stats.pid);
                intent.putExtra("cpu", processTime);
                PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");

                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, "sendBroadcast action = " + action);
                }
            }
        }

        if (p.processRecord.gatherStats.killLevel.chargeFlag > 0)
        {
            if (PemCore.isAndroid9)
            {
                VLog.d(tag, stats.processName + ", Pid:" + stats.pid + ", mSignal = " + (int) p.processRecord.gatherStats.killLevel.chargeFlag);
            }

            if (p.processRecord.gatherStats.killLevel.count >= p.processRecord.gatherStats.killLevel.chargeFlag)
            {
                // low byte of the flags holds the signal, 28 when unset
                int sig = (p.processRecord.gatherStats.killLevel.flags & flagMask);

                if (sig == 0)
                {
                    sig = 28;
                }

                // Process.sendSignal sends the signal to the pid.
                Process.sendSignal(stats.pid, sig);

                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, "sendSignal pid = " + stats.pid + ", sig = " + sig);
                }
            }
        }

        if (p.processRecord.gatherStats.killLevel.flagB > 0)
        {
            if (PemCore.isAndroid9)
            {
                VLog.d(tag, stats.processName + ", Pid:" + stats.pid + ", mKill = " + (int) p.processRecord.gatherStats.killLevel.flagB);
            }

            if (p.processRecord.gatherStats.killLevel.count >= p.processRecord.gatherStats.killLevel.flagB)
            {
                try
                {
                    // Kills through a shell command built from PemCore.killCommand followed by the
                    // pid. A failure is logged and does not stop the method.
                    PemCore.dmServiceProxy.runShell(PemCore.killCommand + stats.pid);

                    if (PemCore.isAndroid9)
                    {
                        VLog.v(tag, "to kill " + stats.processName + ", pid = " + stats.pid);
                    }
                }
                catch (Exception e)
                {
                    VLog.e(tag, "kill error for " + stats.processName + "", e);
                }
            }
        }
    }

    /**
     * Counts matched rules. checkCount counts every match, and killCount counts only matches whose
     * check-only bit (2 for the screen rule, 6 for the power rule) is clear. The method returns
     * true, meaning skip, whenever any rule or active sensor matched.
     */
    private boolean shouldSkipKill(State.ProcessState ps)
    {
        boolean result = false;

        int checkCount = 0;
        int killCount = 0;

        // Bit 0 turns the screen rule on, and bit 2 makes it check-only.
        if (((ps.processRecord.gatherStats.killLevel.alarmCount & flagBit0) > 0) && isScreenRuleMatch(ps))
        {
            if ((ps.processRecord.gatherStats.killLevel.alarmCount & flagBit2) >= 1)
            {
                checkCount++;
            }
            else
            {
                killCount++;
                checkCount++;
            }
        }

        // Bit 4 turns the power rule on, and bit 6 makes it check-only.
        if (((ps.processRecord.gatherStats.killLevel.alarmCount & flagBit4) > 0) && isPowerRuleMatch(ps))
        {
            checkCount++;
            if ((ps.processRecord.gatherStats.killLevel.alarmCount & flagBit6) < 1)
            {
                killCount++;
            }
        }

        // When no kill-type rule matched, killLevel.count grows and is stamped with lastUptime,
        // which is this tick's uptime and therefore fits the staleness test in checkProcesses. For
        // example, bits 0 and 2 with a screen match give checkCount 1 and killCount 0, so the
        // count grows and the process is skipped.
        if (killCount < 1)
        {
            final PowerMonitor.UidStats uidstats = ps.processRecord.gatherStats.killLevel;
            uidstats.count++;
            uidstats.timeStamp = lastUptime;
        }

        if (hasActiveSensor(ps))
        {
            checkCount++;
        }

        if (checkCount > 0)
        {
            result = true;
        }

        return result;
    }

    /**
     * Builds one intent with indexed uid and cpuTime extras. Each index comes from the array
     * position, so an entry that is filtered out leaves a gap, and "size" is the full number of
     * entries.
     */
    private void sendBatch(SparseArray<UidEntry> list, String action)
    {
        int size = list.size();

        if (size > 0)
        {
            Intent intent = new Intent(action);

            for (int i = 0; i < size; i++)
            {
                UidEntry entry = list.valueAt(i);

                // An entry is included only if it has a state and either has no cpuIdle settings
                // or has stateFlags[4] at 0 or less.
                if (entry.state != null && (entry.state.dr.levelRule.cpuIdle == null || entry.state.stateFlags[4] <= 0))
                {
                    intent.putExtra("uid" + i, entry.uid);
                    intent.putExtra("cpuTime" + i, entry.cpuTime);

                    if (PemCore.isAndroid9)
                    {
                        VLog.v(tag, "sendBroadcast UID:" + entry.uid + ", cpuTime:" + entry.cpuTime
                                + ", name:" + entry.state.packageName);
                    }

                    // Clears the idle count of a uid that is being sent, so its cpu-idle counting
                    // starts again from zero.
                    if ((null != entry.state.dr.levelRule.cpuIdle) && (entry.state.dr.levelRule.cpuIdle.cpuIdleCnt > 0))
                    {
                        if (PemCore.isAndroid9)
                        {
                            VLog.v(tag, " app idle cnt : " + entry.state.dr.levelRule.cpuIdle.cpuIdleCnt + " ,but sendbroadcast to kill");
                        }

                        entry.state.dr.levelRule.cpuIdle.cpuIdleCnt = 0;
                    }
                }
            }

            intent.putExtra("size", size);
            intent.putExtra("passtimeMs", passTime);
            intent.putExtra("passuptimeMs", passUpTime);
            PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");

            if (PemCore.isAndroid9)
            {
                VLog.v(tag, "sendBroadcast size = " + size + ", mPassUpTimeMs = " + passUpTime
                        + ", mPassTimeMs = " + passTime + ", action = " + action);
            }

            // Emptied only after a send, which means the next tick always starts with no
            // candidates.
            list.clear();
        }

        // The system reason list goes out in a separate broadcast even when no uids were queued,
        // and is then cleared.
        if (pendingReason != null)
        {
            Intent intent = new Intent("action.vivo.systempower.exception");
            intent.putExtra("reason", pendingReason);
            PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");

            if (PemCore.isAndroid9)
            {
                VLog.v(tag, "sendBroadcast action = action.vivo.systempower.exception, reason = " + pendingReason);
            }

            pendingReason = null;
        }
        else
        {
            if (PemCore.isAndroid9)
            {
                VLog.v(tag, "sendBroadcast end");
            }
        }
    }

    /**
     * Applies exemptions in order and returns false at the first one that matches, after appending
     * the reason to logMessage. now is the tick's uptimeMillis, so bgStartTime and noKillTime are
     * compared on that clock.
     */
    private boolean isKillCandidate(final State.AppState state, long now, StringBuilder logMessage)
    {
        if (PemCore.isAndroid9)
        {
            logMessage.append("isValid uid:" + state.uid + ", M:" + state.stateFlags[2] + ", BM:"
                    + state.dr.levelRule.everStates[2] + ", A:" + state.stateFlags[1] + ", BA:" + state.dr.levelRule.everStates[1]
                    + ", RECORD:" + state.stateFlags[0] + ", BRE:" + state.dr.levelRule.everStates[0] +
                    ", cD:" + state.dr.levelRule.checkFlags[5] + ", cF:" + state.dr.levelRule.checkFlags[4] + ", cW:"
                    + state.dr.levelRule.checkFlags[6] + ", cS:" + state.dr.levelRule.checkFlags[7]
                    + ", cG:" + state.dr.levelRule.checkFlags[3] + ", cR:" + state.dr.levelRule.checkFlags[0]
                    + ", cM:" + state.dr.levelRule.checkFlags[2] + ", cA:" + state.dr.levelRule.checkFlags[1] + "\n");
        }

        if (state.isVisible)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid sandBox uid:" + state.uid + ", is sandboxed_process, name = " + state.packageName + "\n");
            }

            return false;
        }

        // everStates[4] comes from the previous tick's updateFlags. Together with screenWasOn it
        // exempts an app that was in that state while the screen was on during the interval.
        if (state.dr.levelRule.everStates[4] && screenWasOn)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isFrontground uid:" + state.uid + ", F:" + state.stateFlags[4] + ", BF:"
                        + state.dr.levelRule.everStates[4] + ", ScreenOn:" + StateBase.SCREEN + ", mEverScreenOn:" + screenWasOn + "\n");
            }

            return false;
        }

        // Exempt when a power config with nonzero flags exists, unless usePem is set.
        if (state.dr.levelRule.powerConfig != null && state.dr.levelRule.powerConfig.flags > 0 && !state.dr.levelRule.usePem)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid white = " + state.dr.levelRule.powerConfig.flags + ", uid:" + state.uid + ", usepem:"
                        + state.dr.levelRule.usePem + "\n");
            }

            return false;
        }

        // bgTime is a grace period. For example, with bgTime at 60,000 and 30,000 ms since
        // bgStartTime the app is exempt, and it is also exempt while stateFlags[4] is positive.
        if (state.dr.levelRule.bgTime > 0 && (state.stateFlags[4] > 0
                || state.dr.levelRule.bgTime > now - state.bgStartTime))
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid bgTime uid:" + state.uid + ", bgt:" + (now - state.bgStartTime) + ", bgTime:"
                        + state.dr.levelRule.bgTime + " will no need to kill!" + "\n");
            }

            return false;
        }

        if (state.floatWinCount > 0 && state.dr.levelRule.checkFlags[8])
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid floatWindow uid:" + state.uid + ", F:" + state.floatWinCount + "\n");
            }

            return false;
        }

        if (state.dr.levelRule.checkFlags[7] && StateBase.SCREEN)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid ScreenOn uid:" + state.uid + ", ScreenOn:" + StateBase.SCREEN + "\n");
            }

            return false;
        }

        // checkFlags[4] exempts the uids stored as LOCK_UID and UNDER_PHONE_UID.
        if (state.dr.levelRule.checkFlags[4] && (state.uid == StateBase.LOCK_UID || state.uid == StateBase.UNDER_PHONE_UID))
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid lock uid:" + state.uid + ", LOCK_UID:" +
                        StateBase.LOCK_UID + ", UNDER_PHONE_UID:" + StateBase.UNDER_PHONE_UID + "\n");
            }

            return false;
        }

        if (state.uid == StateBase.WALL_UID && state.dr.levelRule.checkFlags[6])
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid wallpaper uid:" + state.uid + ", WALL_UID:" + StateBase.WALL_UID + "\n");
            }

            return false;
        }

        if (state.uid == State.INPUT_METHOD_APP.uid)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid input method uid:" + state.uid + "\n");
            }
            return false;
        }

        if (state.dr.levelRule.checkFlags[3] && (state.stateFlags[3] > 0))
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isGps uid:" + state.uid + ", G:" + state.stateFlags[3] + "\n");
            }

            return false;
        }

        // check download state.
        if (state.dr.levelRule.checkFlags[5] && state.dr.levelRule.downloading)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid download uid:" + state.uid + ", rxBytes:" + state.dr.levelRule.stats.netBytes + ", mDownloadRate:" +
                        downloadRate + ", DOWNLOAD_RATE:" + powerMonitor.config.downloadRate + "\n");
            }

            return false;
        }

        // noKillTime is a deadline on the uptime clock. The app stays exempt until now passes it.
        if (state.dr.levelRule.noKillTime > now)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid NoKill uid:" + state.uid + ", mNoKillTime:" + state.dr.levelRule.noKillTime
                        + ", curTime:" + now + "\n");
            }
            return false;
        }

        // Exempt when one of the stored everStates entries 0, 1 or 2 is set and its matching
        // checkFlags entry allows the exemption.
        if ((state.dr.levelRule.checkFlags[1] && state.dr.levelRule.everStates[1])
                || (state.dr.levelRule.everStates[0] && state.dr.levelRule.checkFlags[0])
                || (state.dr.levelRule.everStates[2] && state.dr.levelRule.checkFlags[2]))
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid return, uid:" + state.uid + ", RECORD:" + state.dr.levelRule.busyFlags[0]
                        + ", MEDIA:" + state.dr.levelRule.busyFlags[2] + ", AUDIO:" + state.dr.levelRule.busyFlags[1] + "\n");
            }

            return false;
        }

        // Exempts the app that owns the recorded BLE process while BLE is enabled.
        if (State.mHasBleEnable && State.mBleProcessState != null && State.mBleProcessState.pkg.appState.uid == state.uid)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid hold bluetooth, uid = " + state.uid +
                        ", processName = " + State.mBleProcessState.label + "\n");
            }

            return false;
        }

        if (state.dr.levelRule.customizedWhite && PemCore.customizedWhiteEnabled)
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid CustomizedWhite, return false");
            }

            return false;
        }

        // Exempt when PemUtils2.isCtsPackage reports the app's ptary as a CTS package.
        if (PemUtils2.isCtsPackage(state.ptary))
        {
            if (PemCore.isAndroid9)
            {
                logMessage.append("isValid CTS uid:" + state.uid + ", name:" + state.packageName + "\n");
            }
            return false;
        }

        return true;
    }

    /**
     * Uses reflection to find a class by name, its setValue(int, int) method and its singleton.
     * When the class or method is missing, or the singleton is null, setTempMethod ends up null,
     * which turns setTemperature off.
     */
    private void initCameraMethod()
    {
        try
        {
            if (PemCore.isAndroid9)
            {
                VLog.v(tag, "initMethod");
            }

            Class mClass = ReflectUtils.classForName("android.hardware.vivocamera.VivoCameraManager");

            setTempMethod = ReflectUtils.findMethod(mClass, "setValue", new Class[]
                    {int.class, int.class});

            if (mClass == null || setTempMethod == null)
            {
                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, "initMethod mClass == null or mMethod == null");
                }

                return;
            }

            vcmObject = ReflectUtils.getSingletonInstance(mClass);
            if (vcmObject == null)
            {
                setTempMethod = null;

                if (PemCore.isAndroid9)
                {
                    VLog.v(tag, "initMethod mVcmObj == null");
                }
            }
        }
        catch (Exception e)
        {
            VLog.e(tag, "initMethod error:", e);
        }
    }

    /**
     * Calls setValue on the singleton with the fixed first argument 0x11 and the temperature. An
     * exception is logged and the caller continues.
     */
    private void setTemperature(int temperature)
    {
        try
        {
            if (setTempMethod != null)
            {
                ReflectUtils.invokeMethod(vcmObject, setTempMethod, 0x11, temperature);

                if (PemCore.isAndroid9)
                {
                    VLog.d(tag, "setTemp " + temperature);
                }
            }
        }
        catch (Exception e)
        {
            VLog.e(tag, "Unable to setTemp:", e);
        }
    }

    /**
     * Three bands give hysteresis. With hnt 45 and nnt 40 (degrees): 46 gives "off", 42
     * gives "hold" and 39 gives "on". lastTemp is updated first, so repeat calls at the same
     * temperature send nothing.
     */
    private void broadcastTemperatureIfChanged()
    {
        if (PemCore.thermalTemp == lastTemp)
        {
            return;
        }

        lastTemp = PemCore.thermalTemp;

        String ctlinfo;

        // hntThreshold is tested first, so a value at or above it gives "off" even when it is also
        // at or below nntThreshold.
        if (lastTemp >= powerMonitor.config.hntThreshold)
        {
            ctlinfo = "off";
        }
        else if (lastTemp <= powerMonitor.config.nntThreshold)
        {
            ctlinfo = "on";
        }
        else
        {
            ctlinfo = "hold";
        }

        // The intent carries the raw temperature, the chosen band and the thresholds, so receivers
        // can decide for themselves.
        Intent intent = new Intent("com.vivo.pem.temperature_has_changed");
        intent.putExtra("temperature", PemCore.thermalTemp);
        intent.putExtra("ctlInfo", ctlinfo);
        intent.putExtra("hnt", powerMonitor.config.hntThreshold);
        intent.putExtra("nnt", powerMonitor.config.nntThreshold);
        intent.putExtra("fnt", TemperatureMonitor.lightTemp);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");

        try
        {
            // Stores the same band in the persistent property that init sets to "on" when
            // temperature control is inactive.
            SystemProperties.set("persist.sys.pem.temperature_ctlinfo", ctlinfo);
        }
        catch (Exception e)
        {
            VLog.e(tag, e.getMessage());
        }

        // The temperature is pushed to the camera service only when config.setTemp is on. It has
        // no effect if initCameraMethod could not find the handles.
        if (powerMonitor.config.setTemp)
        {
            setTemperature(PemCore.thermalTemp);
        }

        if (PemCore.isAndroid9)
        {
            VLog.d(tag, "broadcastTemperatureIfChanged ctlInfo = " + ctlinfo
                    + ", mCurTemp = " + PemCore.thermalTemp + ", hnt = " + powerMonitor.config.hntThreshold
                    + ", nnt = " + powerMonitor.config.nntThreshold + ", fnt = " + TemperatureMonitor.lightTemp);
        }
    }
}

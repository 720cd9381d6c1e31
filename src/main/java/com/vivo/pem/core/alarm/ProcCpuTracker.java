/*
 * Keeps an ordered list of per-process cumulative CPU times and ties each process into the
 * StateBase uid, package and pid maps, telling IoRegistry.processListeners when a process record
 * starts, is relabelled or stops. Each update() rereads a whole snapshot, from the pem proc file
 * when it is open or from /proc otherwise, and merges it into the Stats list with one cursor. The
 * reader, its buffer, the initializing flag and the retry handler are static and shared by every
 * instance, and the reader is locked while it is read. Build an instance before calling
 * initProcesses(), because only the constructor sets the retry handler.
 */
package com.vivo.pem.core.alarm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.system.Os;
import android.system.OsConstants;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import libcore.io.IoUtils;

import vivo.util.VLog;

public class ProcCpuTracker {
    /**
     * Shared handle on the pem process list. The constructor or initOtherProcessForN opens it
     * lazily, and closeProcessReader sets it to null after a read error so that update() switches
     * to scanning /proc. Reads made in initOtherProcessForN and update() hold its monitor.
     */
    public static FileInputStream processReader = null;
    /**
     * Scratch space for readFirstToken, which is synchronized because every call fills this same
     * array; only the first 256 bytes of a file are ever examined.
     */
    private static byte[] smallBuffer = new byte[256];
    /**
     * Runs RetryRunnable on the net-control looper; only the constructor assigns it.
     */
    private static Handler retryHandler = null;

    /**
     * Descriptor and stream for writing to /proc/pem/pem_ioctl, both set by initIoctl. ioctlFd
     * stays null when the stream could not be opened or its descriptor could not be fetched.
     */
    public static FileDescriptor ioctlFd = null;
    public static FileOutputStream ioctlStream = null;

    /**
     * Retries loading the non-app processes from the pem file once a minute after initProcesses()
     * failed to load them. The count is checked before it is incremented, so reposting stops once
     * retryCount reaches 60 and the task runs at most 61 times.
     */
    private static final class RetryRunnable implements Runnable {
        int retryCount = 0;

        @Override
        public void run() {
            if (!initOtherProcessForN() && retryCount < 60) {
                // Reposting the same instance keeps retryCount across attempts.
                retryHandler.postDelayed(this, 60000L);
                if(PemCore.isAndroid9) VLog.v("ProcCpuTracker", "initProcess retry times:" 
                + retryCount);
            } else{
            if(PemCore.isAndroid9) VLog.v("ProcCpuTracker", "initProcess success for retry times:" 
                + retryCount);
            }
            retryCount++;
        }
    }

    /**
     * Read buffer for update(). It is static, so every instance shares it, and it is created on
     * first use inside the reader lock; updateProcessesFromReader uses its own local buffer
     * instead.
     */
    private static byte[] buffer = null;
    /**
     * Passed to the update methods as first: while it is true, newly inserted entries get added
     * but not changed. init() sets it around its first update(); it starts out true, so updates
     * before init() also count as first.
     */
    public static boolean initializing = true;

    /**
     * One tracked process or thread in the list. rtime holds the last cumulative CPU time seen,
     * timeDelta the growth since the previous update, and active whether that time moved; added,
     * changed and removed report what the latest merge did to the entry.
     */
    public class Stats {
        /**
         * Paths of the /proc files behind this entry. cmdlinePath is null for thread entries, and
         * both paths are null for entries built from a pem file line; a null cmdlinePath makes
         * readFirstToken return null.
         */
        final String cmdlinePath;
        final String statPath;
        public final int pid;
        public final int uid;
        public State.ProcessState procState;
        public String processName;
        public long rtime;
        public int timeDelta;
        public boolean active;
        public boolean changed;
        public boolean added;
        public boolean removed;
        /**
         * Stays true while no usable name is known; the two placeholder names app_process and
         * <pre-initialized> do not count as usable.
         */
        public boolean needsName = true;
        /**
         * statLoaded and statName are set only by updateFromProcPids, when the task-format stat
         * read succeeds; only loaded entries are read again on later /proc scans.
         */
        public boolean statLoaded;
        public String statName;

        /**
         * Builds an entry from /proc. With a negative tgid it is the process under /proc/<pid>;
         * otherwise it is thread pid under /proc/<tgid>/task, which has no cmdline. When a
         * ProcessState for the pid already exists, its label becomes the name; otherwise the name
         * is resolved from disk and getProcessState registers a new record.
         */
        Stats(int _pid, int tgid) {
            pid = _pid;
            if (tgid < 0) {
                File procFile = new File("/proc", Integer.toString(pid));
                statPath = new File(procFile, "stat").toString();
                cmdlinePath = new File(procFile, "cmdline").toString();
            }
            else {
                File procFile = new File("/proc", Integer.toString(tgid));
                File taskFile = new File(new File(procFile, "task"),
                        Integer.toString(pid));
                statPath = new File(taskFile, "stat").toString();
                cmdlinePath = null;
            }
            // uid of the live process, read from the kernel at construction.
            uid = Process.getUidForPid(pid);
            // AS maps a uid to its AppState. A missing one is created here, although processName
            // is still null at this point.
            StateBase.AppState uidStats = StateBase.AS.get(this.uid);
            if (uidStats == null) {
                uidStats = PemStateManager.obtainAppState(this.uid, this.processName, false);
            }
            procState = (State.ProcessState) uidStats.pidMap.get(_pid);
            if (procState == null) {
                // procState is still null here, so updateProcessName only picks a name and skips
                // the listener relabelling.
                updateProcessName(this, cmdlinePath);
                procState = getProcessState(this.uid, pid, this.processName);
            } else {
                this.processName = procState.label;
                if (this.processName != null &&
                        !this.processName.equals("app_process") &&
                        !this.processName.equals("<pre-initialized>")) {
                    this.needsName = false;
                }
            }
        }

        /**
         * Builds an entry from a pem file line, which already carries the uid and the name, so no
         * /proc paths are kept. The given name is used unless a ProcessState for the pid already
         * exists, in which case its label wins.
         */
        Stats(int _pid, int _uid, String procName) {
            pid = _pid;
            uid = _uid;
            cmdlinePath = null;
            statPath = null;
            StateBase.AppState uidStats = StateBase.AS.get(uid);
            if (uidStats == null)
                uidStats = PemStateManager.obtainAppState(this.uid, procName, false);
            this.procState = (State.ProcessState) uidStats.pidMap.get(pid);
            if (this.procState == null) {
                this.processName = procName;
                this.procState = getProcessState(uid, pid, processName);
            } else {
                this.processName = this.procState.label;
            }
            if (this.processName != null &&
                    !this.processName.equals("app_process") &&
                    !this.processName.equals("<pre-initialized>")) {
                this.needsName = false;
            }
        }
    }

    /**
     * Sets up the parse formats and output arrays, the clock tick length and the retry handler. It
     * then opens the pem process file once for all instances; the file used from API 28 on carries
     * a uid and a name on each line.
     */
    public ProcCpuTracker(){
        forceSlowPath = false;
        // Format for /proc/<pid>/stat on later scans. Fields are split at spaces (32), field 1 is
        // the parenthesised command name, and only fields 13 and 14 are written out, into
        // procTimes[0] and procTimes[1], which updateFromProcPids adds together.
        statFormat = new int[] {PROC_SPACE_TERM,
                PROC_SPACE_TERM | PROC_PARENS,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM | PROC_OUT_LONG, // 13: utime
                PROC_SPACE_TERM | PROC_OUT_LONG // 14: stime
        };
        statOffset = 0;
        statIndex = 1 - statOffset;
        procTimes = new long[2];

        // Format for the first read of a new entry. The parenthesised name is output as well;
        // updateFromProcPids takes the name from taskName[0] and utime and stime from taskTimes[1]
        // and taskTimes[2].
        taskFormat = new int[] {PROC_SPACE_TERM,
                PROC_SPACE_TERM | PROC_PARENS | PROC_OUT_STRING,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM | PROC_OUT_LONG, // 13: utime
                PROC_SPACE_TERM | PROC_OUT_LONG, // 14: stime
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM,
                PROC_SPACE_TERM | PROC_OUT_LONG
        };
        taskTimes = new long[4];
        taskName = new String[4];
        stats = new ArrayList<Stats>();
        // Length of one clock tick in milliseconds, by integer division. At 100 ticks per second
        // this is 1000 / 100 = 10, so a delta of 30 ticks is 300 ms.
        jiffyMs = 1000L / Os.sysconf(OsConstants._SC_CLK_TCK);
        // This is the only assignment of the static handler, and each new instance replaces it.
        retryHandler = new Handler(PemStateManager.getNetControlLooper());
        // if the pem process file can not be opened, update() reads the pids from "/proc" instead.
        try {
            // Opened only once, and later instances reuse the shared stream.
            if (processReader == null) {
                if (PemCore.sdkVersion >= 28) {
                    processReader = new FileInputStream("/proc/pem/aprocess");
                } else {
                    processReader = new FileInputStream("/proc/pem/process");
                }
            }
        } catch (Exception e) {
            VLog.v("ProcCpuTracker", e.toString());
        }
        if (PemCore.isAndroid9) {
            VLog.v("ProcCpuTracker", "ProcCpuTracker JM = " + jiffyMs +
                    ", open process " + ((processReader==null)?"fail":"ok"));
		}
    }

    /**
     * Opens the pem ioctl node for writing and keeps its descriptor. Each failure is only logged,
     * so ioctlFd is set only when both the open and getFD succeed.
     */
    public static void initIoctl() {
        if (PemCore.isAndroid9)
            VLog.d("pem", "initPemioctl");
        try {
            ioctlStream = new FileOutputStream(new File("/proc/pem/pem_ioctl"));
        } catch (Exception e) {
            VLog.e("pem", "open pem_ioctl fail err:" + e);
        }
        if (ioctlStream != null) {
            try {
                ioctlFd = ioctlStream.getFD();
            } catch (Exception e) {
                VLog.e("pem", "open pem_ioctl getFD fail err:" + e);
            }
        }
    }

    /**
     * Seeds the state maps in a fixed order. App processes from ActivityManager come first and are
     * filed under their packages. Then every other pid is loaded from the pem file or /proc, and
     * getProcessState finds the pids that are already mapped and reuses their records. If the
     * second step fails, RetryRunnable is scheduled for a minute later. The system process is
     * relabelled last, after the uid 1000 records exist.
     */
    public static void initProcesses() {
        findRunningProcess(-1);
        if(!initOtherProcessForN()){
            retryHandler.postDelayed(new RetryRunnable(), 60*1000l);
        } else {
            if(PemCore.isAndroid9) VLog.d("ProcCpuTracker", "initProcess success");
        }
        initIoctl();
        renameSystemProcess();
    }

    /**
     * Closes the shared reader under its own lock and drops the reference, so the next update()
     * takes the /proc path and initOtherProcessForN reopens the file. The update paths reach this
     * while already holding that monitor, which Java lets them re-enter.
     */
    private static void closeProcessReader() {
        synchronized (processReader) {
            IoUtils.closeQuietly(processReader);
        }
        processReader = null;

        if (PemCore.isAndroid9) {
            VLog.v("pem", "dealErrorReadProcess, because read mProcessReader error!");
        }
    }

    /**
     * Under uid 1000 and package android, relabels each record named system to system_server and
     * looks up its cached process record for the new label. Nothing happens if that uid or package
     * is not yet known.
     */
    private static void renameSystemProcess() {
        StateBase.AppState ps = StateBase.AS.get(1000);
        if (ps == null) {
            return;
        }
        StateBase.PackageState s = ps.serviceMap.get("android");
        if (s == null) {
            return;
        }
        for (Map.Entry<Integer, StateBase.PidRecord> entry : s.pidMap.entrySet()) {
            State.ProcessState p = (State.ProcessState) entry.getValue();
            if (p != null && "system".equals(p.label)) {
                p.label = "system_server";
                p.processRecord = PemStateManager.getAppCacheForUid(p.label, s.mainState.uid);
                if (PemCore.isAndroid9) {
                    VLog.v("pem",  "add process uid = 1000, pid = " + p.pid 
                        + ", change processName from system to system_server");
                }
            }
        }
    }

    /**
     * Registers each pid listed in /proc through getProcessState and names it from cmdline, or
     * from comm when cmdline is empty. Any exception stops the scan and reports failure, which
     * makes initProcesses schedule a retry.
     */
    private static boolean initOtherProcess() {
        ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            // A null result means there are no pids, and a negative entry ends the list, so the
            // loop stops there.
            int[] procIds = Process.getPids("/proc", null);
            int N = procIds == null ? 0 : procIds.length;
            for (int i = 0; i < N; i++) {
                int uid;
                if (procIds[i] >= 0) {
                    uid = Process.getUidForPid(procIds[i]);
                    // cmdline holds NUL-separated arguments, so its first token is the program
                    // name; passing NUL twice makes NUL the only separator.
                    String procName = readFirstToken("/proc/" + procIds[i] + "/cmdline",
                            (char) 0, (char) 0);

                    if (procName == null || procName.length() < 1) {
                        // comm ends in a newline (10), which is cut off here.
                        procName = readFirstToken("/proc/" + Integer.toString(procIds[i]) + "/comm",
                                (char) 0, (char) 10);
                    } else {
                        // Keeps only the part after the last slash, so /system/bin/foo becomes
                        // foo. A name whose only slash is its first character, such as /init, or
                        // whose last character is a slash, is kept whole.
                        int posPkg = procName.lastIndexOf("/");
                        if (posPkg > 0 && posPkg < (procName.length() - 1)) {
                            procName = procName.substring(posPkg + 1);
                        }
                    }
                    getProcessState(uid, procIds[i], procName);
                } else {
                    break;
                }
            }
        } catch (Exception exe) {
            VLog.e("pem", "initOtherProcess error:", exe);
            return false;
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return true;
    }

    // each line reads "pid,<skipped>,uid,name"
    private static boolean updateProcessesFromReader() {
        // Parses the whole API 28 pem file and registers each line through getProcessState; the
        // results are not kept in any Stats list. uidEnd counts commas. Digits before the first
        // comma build pid, digits after the second build uid, the second field is skipped, and
        // after the third comma every byte up to the newline is the name. For
        // 1234,56,10087,com.app this gives pid 1234, uid 10087 and name com.app.
        int uidEnd = 0;
        int lastStartPos = 0;
        int pid = 0;
        int uid = 0;
        String procName = null;
        // A fresh local buffer on each call; the static buffer used by update() is not touched.
        byte[] buffer = new byte[8192];
        try {
            // Rewinds to the start, so each call rereads the full snapshot through the same open
            // stream.
            processReader.getChannel().position(0);
            int redLen = -1;
            do {
                redLen = processReader.read(buffer);
                for (int i = 0; i < redLen; i++) {
                    // While the first three fields are parsed, any byte at or above '0' (0x30)
                    // counts as a digit. Commas and newlines are below it and are handled next.
                    if (buffer[i] >= 0x30 && uidEnd < 3) {
                        if (uidEnd == 0) {
                            pid = pid * 10 + (buffer[i] - 0x30);
                        } else if (uidEnd == 2) {
                            uid = uid * 10 + (buffer[i] - 0x30);
                        }
                        continue;
                    }
                    if (buffer[i] == '\n') {
                        // The name runs from just after the third comma up to the newline,
                        // prefixed by any part carried over from the previous read.
                        String strBuf = new String(buffer, lastStartPos, i - lastStartPos);
                        if (procName != null) {
                            strBuf = procName + strBuf;
                            procName = null;
                        }
                        getProcessState(uid, pid, strBuf);
                        // Reset for the next line; lastStartPos moves on at the next comma.
                        uidEnd = 0;
                        pid = uid = 0;
                        continue;
                    }
                    if (buffer[i] == ',') {
                        uidEnd++;
                        lastStartPos = i + 1;
                        continue;
                    }
                }
                // A read shorter than the buffer, including -1 at end of file, means the snapshot
                // is complete.
                if (redLen < 8192) {
                    return true;
                }
                // keep the unfinished name for the next read
                if (uidEnd == 3) {
                    // When the buffer ended inside a name, the bytes read so far are saved and the
                    // next chunk's name starts at offset 0. A pid or uid cut at the boundary needs
                    // no saving, because its running total stays in the local int.
                    procName = new String(buffer, lastStartPos, redLen - lastStartPos);
                    lastStartPos = 0;
                }
            } while (true);
        } catch (Exception err) {
            // Any failure closes the shared reader, so the next update() falls back to /proc.
            VLog.e("pem", "updateProcess error:", err);
            closeProcessReader();
            return false;
        }
    }

    /**
     * Loads the non-app processes from the source that fits the platform: a /proc scan before API
     * 28, and from 28 on the pem aprocess file. The file is opened here if the constructor could
     * not open it or closeProcessReader dropped it. Returns false when the file cannot be opened
     * or read.
     */
    private static boolean initOtherProcessForN() {
        if (PemCore.sdkVersion < 28)
            return initOtherProcess();

        try {
            if (processReader == null) {
                processReader = new FileInputStream("/proc/pem/aprocess");
            }
        } catch (Exception e) {
            VLog.v("ProcCpuTracker", "initOtherProcessForN fail, because can not open " +
                    "/proc/pem/aprocess, error:" + e.toString());
            return false;
        }

        // Parsing moves the shared file position, so it runs under the same lock that update()
        // takes.
        synchronized (processReader) {
            return updateProcessesFromReader();
        }
    }

    private final int[] statFormat;
    private final int[] taskFormat;

    private final long[] procTimes;
    private final long[] taskTimes;
    private final String[] taskName;

    private final int statOffset;
    private final int statIndex;

    private final boolean forceSlowPath;

    private final ArrayList<Stats> stats;

    /**
     * Pid array from the previous /proc scan, passed back to Process.getPids on the next scan;
     * null until the first such scan.
     */
    private int[] lastPids;

    public final int size() {
        return stats.size();
    }

    /**
     * Returns the live list that update() edits in place, so callers see each later merge in it.
     */
    public ArrayList<Stats> getStatsList() {
        return stats;
    }

    public final Stats getStatsAt(int i) {
        return stats.get(i);
    }

    public final long jiffyMs;

    /**
     * Runs the first update with initializing set, so entries found now get added but not changed,
     * while later update() calls flag new entries as changed too. The flag is static, so this
     * affects every instance.
     */
    public void init() {
        if (PemCore.isAndroid9) VLog.v("ProcCpuTracker", "Init: " + this);
        initializing = true;
        update();
        initializing = false;
    }

    /**
     * Chooses the snapshot source. The open pem file is parsed as pid,time before API 28 and as
     * pid,time,uid,name from 28 on, and the /proc pid scan is used when the reader is null. Errors
     * are logged and not rethrown, and StrictMode disk reads are allowed only for the duration of
     * the call, then the old policy is restored.
     */
    public void update() {
        ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            if(processReader != null){
                // Holding the reader's monitor keeps initOtherProcessForN and other instances from
                // moving the file position or using the static buffer during a parse.
                synchronized(processReader){
                    if(buffer == null){
                        buffer = new byte[8192];
                    }
                    if(PemCore.sdkVersion < Build.VERSION_CODES.P){
                        updateProcesses(initializing, stats);
                    }else{
                        updateStatsFromStatus(initializing, stats);
                    }
                }
            }else{
                // The returned pid array is kept so the next scan can pass it back.
                lastPids = updateFromProcPids("/proc", initializing, lastPids, stats);
            }
        }catch(Exception exe){
            VLog.e("ProcCpuTracker", "update error:", exe);
        }finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Asks ActivityManager for the running app processes and registers them through
     * initAndroidProcess. With a negative pid it registers all of them and returns null. Otherwise
     * it registers only the first process with that pid and returns its record, or null when
     * nothing matches or registration fails.
     */
    public static State.ProcessState findRunningProcess(int pid) {
        if (PemCore.activityManager == null) {
            PemCore.activityManager = (ActivityManager) PemCore.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        }

        for (ActivityManager.RunningAppProcessInfo process :
                PemCore.activityManager.getRunningAppProcesses()) {

            if (process == null) {
                continue;
            }

            if (pid < 0) {
                initAndroidProcess(process);
            } else {
                if (pid == process.pid) {
                    return initAndroidProcess(process);
                }
            }
        }
        return null;
    }

    /**
     * Chooses the package a process is filed under: the first entry of pkgList that
     * PemStateManager already knows, else the first entry. The placeholder unknow is returned for
     * an empty or null list. For pkgList [a, b] with only b known, the result is b.
     */
    private static String pickProcessName(String[] pkgList){
        if(pkgList == null || pkgList.length == 0){
            return "unknow";
        }
        for(String pkg:pkgList){
            if(PemStateManager.getPkgStateByName(pkg) != null){
                return pkg;
            }
        }
        return pkgList[0];
    }

    /**
     * Finds or creates the uid's AppState and the chosen package's PackageState, then reuses the
     * pid's existing record or creates one. A reused record filed under another package is moved
     * to this one unless the package is unknow. A new record goes into both pid maps and is
     * announced with onUsageStart. Any exception yields null.
     */
    private static State.ProcessState initAndroidProcess(ActivityManager.RunningAppProcessInfo process) {
        State.ProcessState ps = null;
        try {
            StateBase.AppState puAppStates = StateBase.AS.get(process.uid);
            final String pkgName = pickProcessName(process.pkgList);
            if (puAppStates == null) {
                puAppStates = PemStateManager.obtainAppState(process.uid, pkgName, false);
            }
            StateBase.PackageState packageState = puAppStates.serviceMap.get(pkgName);

            if (packageState == null) {
                packageState = PemStateManager.obtainPkgState(puAppStates.uid, pkgName, true,
                        (State.AppState) puAppStates);
            }

            StateBase.PidRecord pidRecord = puAppStates.pidMap.get(process.pid);

            // When no package state could be obtained, the record the uid already has for this
            // pid, which may be null, is returned unchanged.
            if (packageState == null)
            {
                return (State.ProcessState) pidRecord;
            }

            if (pidRecord != null) {
                // The record leaves the old owner's map before it joins the new one, so it stays
                // in a single package map.
                if (packageState != pidRecord.owner && !"unknow".equals(pkgName)) {
                    pidRecord.owner.pidMap.remove(process.pid);
                    pidRecord.owner = packageState;
                    pidRecord.owner.pidMap.put(process.pid,pidRecord);
                }
                ps = (State.ProcessState) pidRecord;
            } else {
                ps = new State.ProcessState((State.PackageState) packageState, process.processName, process.pid);
                puAppStates.pidMap.put(process.pid, ps);
                packageState.pidMap.put(process.pid, ps);
                for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                IoRegistry.processListeners[ui].onUsageStart(ps);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem",  "add process " + process.processName +
                    ", pid = " + process.pid + ", uid = " + process.uid +
                    ",initAndroidProcess pkgName = " + pkgName);
                }
            }
        } catch (Exception exe) {
            VLog.v("pem", "failed to initAndroidProcess:");
            return null;
        }
        return ps;
    }

    // each line reads "pid,time,uid,name"
    public void updateStatsFromStatus(boolean first, ArrayList<Stats> stats) {
        // Merges the API 28 pem file into stats in one pass, walking the file and the list
        // together with nextBreakIndex as the list cursor. An entry matching the line is updated,
        // and an entry whose pid is lower than the line's, or 10000 or more higher, is taken as
        // gone. Any other line is a new process, inserted at the cursor. breaks counts commas:
        // field 0 is pid, 1 the cumulative time, 2 the uid and 3 the name.
        Stats ps;
        int nextBreakIndex = 0;
        int pid = 0;
        long ptime = 0;
        int uid = 0;
        int breaks = 0;
        // statsSize tracks the list length as entries are inserted and removed, so the final sweep
        // knows where the unvisited tail ends.
        int statsSize = stats.size();
        int lastStartPos = 0;
        String procName = null;
        try {
            processReader.getChannel().position(0);
            int redLen = -1;

            do {
                redLen = processReader.read(buffer);
                for (int i = 0; i < redLen; i++) {
                    if (buffer[i] >= 0x30 && breaks < 3) {
                        if (breaks == 0) {
                            pid = pid * 10 + (buffer[i] - 0x30);
                        } else if (breaks == 1) {
                            ptime = ptime * 10 + (buffer[i] - 0x30);
                        } else {
                            uid = uid * 10 + (buffer[i] - 0x30);
                        }
                    } else if (buffer[i] == '\n') {
                        String strBuf = new String(buffer, lastStartPos, i - lastStartPos);
                        if (procName != null) {
                            strBuf = procName + strBuf;
                            procName = null;
                        }
                        // Past the end of the list there is nothing to compare against, so the
                        // line can only be a new entry.
                        if (nextBreakIndex < statsSize) {
                            ps = stats.get(nextBreakIndex);
                        } else {
                            ps = null;
                        }
                        if (ps != null && ps.pid == pid) {
                            ps.added = false;
                            ps.changed = false;
                            nextBreakIndex++;
                            // An unchanged time means no CPU was used since the last update. The
                            // entry is marked inactive with a zero delta, and its name is not
                            // rechecked this round.
                            if (ptime == ps.rtime) {
                                ps.timeDelta = 0;
                                if (ps.active) {
                                    ps.active =
                                        false;
                                }
                                pid = uid = breaks = 0;
                                ptime = 0;
                                continue;
                            }
                            if (!ps.active) {
                                ps.active = true;
                            }
                            // Only an entry still waiting for a name adopts the one from the line.
                            // Placeholder names are ignored, so a later update can still supply a
                            // real one.
                            if (ps.needsName &&
                                !strBuf.equals("app_process") &&
                                !strBuf.equals("<pre-initialized>")) {
                                ps.processName = strBuf;
                                ps.needsName = false;
                                // When the record in the state maps has another label and flagB is
                                // set, listeners see it stop under the old label and start again
                                // under the new one; the cached process record is refreshed in
                                // between.
                                if (ps.procState != null && !ps.procState.label.equals(strBuf)
                                        && ps.procState.flagB) {
                                    for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                                        IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem",  "receive event: one process " + ps.procState.label +
                                            ", pid = " + ps.procState.pid +
                                            ", uid = " + ps.uid +
                                            ", because newName = " + strBuf);
                                    }
                                    ps.procState.label = strBuf;
                                    ps.procState.processRecord = PemStateManager.getAppCacheForUid(strBuf,
                                            ps.procState.pkg.appState.uid);
                                    for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                                        IoRegistry.processListeners[ui].onUsageStart(ps.procState);
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem",  "add process " + ps.procState.label +
                                        ", pid = " + ps.procState.pid + ", uid = " + ps.uid +
                                        ",getName pkg = " + ps.procState.pkg.packageName);
                                    }
                                }
                            }
                            // The delta is the growth in cumulative time: with rtime 500 and a
                            // line time of 530, timeDelta is 30 and rtime becomes 530.
                            ps.timeDelta = (int)(ptime - ps.rtime);
                            ps.rtime = ptime;
                            ps.changed = true;
                            pid = uid = breaks = 0;
                            ptime = 0L;
                            continue;
                        }
                        // The entry at the cursor is not in the file at this point, so it is
                        // dropped. If lines and list are both in file order, a lower pid can match
                        // no later line; a gap of 10000 or more in the other direction is treated
                        // the same way.
                        if (ps != null && (ps.pid <= pid || (ps.pid - pid) >= 10000)) {
                            ps.timeDelta = 0;
                            ps.removed = true;
                            ps.changed = true;
                            stats.remove(nextBreakIndex);
                            if (ps.procState != null) {
                                // Unlinking from the maps and onUsageStop happen at most once per
                                // record, because flagA is checked first and set here. Records
                                // without flagB stay in the maps.
                                if (!ps.procState.flagA && ps.procState.flagB) {
                                    ps.procState.pkg.appState.pidMap.remove(ps.pid);

                                    ps.procState.flagA = true;
                                    ps.procState.pkg.pidMap.remove(ps.pid);
                                    for (int ui = 0;
                                        ui < IoRegistry.processListeners.length;
                                        ui++) {
                                        IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                                    }

                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem", "only log, receive event: remove process "
                                            + ps.procState.label + ", pid = " + ps.procState.pid
                                            + ", uid = " + ps.procState.pkg.appState.uid
                                            + ", reason = updateProcess, pkg = "
                                            + ps.procState.pkg.packageName);
                                    }
                                }
                            }
                            statsSize--;
                            // handle the same line again against the next entry
                            i--;
                            // pid, time and uid keep their parsed values, so the repeated newline
                            // sees the same line; only the comma count is reset. The newline is
                            // below '0', so it never reaches the digit branch.
                            breaks = 0;
                            continue;
                        }
                        // A line that produced pid 0, such as a blank line, is skipped without
                        // touching the list.
                        if(pid == 0){
                            uid = breaks = 0;
                            ptime = 0L;
                            continue;
                        }
                        // A new process is inserted at the cursor, which keeps the list in file
                        // order, and the cursor moves past it. Its first delta is 0 because there
                        // is no earlier time to compare with, and it counts as changed only
                        // outside the first update.
                        ps = new Stats(pid, uid, strBuf);
                        stats.add(nextBreakIndex, ps);
                        nextBreakIndex++;
                        statsSize++;
                        ps.rtime = ptime;
                        ps.timeDelta = 0;
                        VLog.v("ProcCpuTracker", "Stats added " + ps.processName +
                                " pid=" + ps.pid + " uid=" + ps.uid + ", rtime=" + ps.rtime);
                        ps.added = true;
                        if (!first) {
                            ps.changed = true;
                        }
                        pid = uid = breaks = 0;
                        ptime = 0L;
                    } else if (buffer[i] == ',') {
                        lastStartPos = i + 1;
                        breaks++;
                    }
                }
                if (redLen < 8192) {
                    break;
                }
                // keep the unfinished name for the next read
                if (breaks == 3) {
                    // This is the same carry-over as in updateProcessesFromReader: the partial
                    // name is saved, and the next chunk's name starts at offset 0.
                    procName = new String(buffer, lastStartPos, redLen - lastStartPos);
                    lastStartPos = 0;
                }
            } while (true);

            // Entries left past the cursor had no line in this snapshot. Each is marked removed,
            // taken out of the list and unlinked from the maps in the same way as a removal in the
            // middle of the file.
            while (nextBreakIndex < statsSize) {
                ps = stats.get(nextBreakIndex);
                ps.timeDelta = 0;
                ps.removed = true;
                ps.changed = true;
                stats.remove(nextBreakIndex);
                if (ps.procState != null) {
                    if (!ps.procState.flagA && ps.procState.flagB) {
                        ps.procState.pkg.appState.pidMap.remove(ps.pid);
                        ps.procState.flagA = true;
                        ps.procState.pkg.pidMap.remove(ps.pid);
                        for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                            IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                        }

                        if (PemCore.isAndroid9) {
                            VLog.v("pem",  "receive event: one process " + ps.procState.label +
                                ", pid = " + ps.procState.pid +
                                ", uid = " + ps.procState.pkg.appState.uid +
                                ", reason = updateProcess, pkg = " + ps.procState.pkg.packageName);
                        }
                    }
                }

                statsSize--;
            }
        } catch (Exception err) {
            // Any read or parse failure closes the shared reader, so from the next update() on
            // this list is merged against the /proc scan.
            VLog.e("pem", "updateProcess error:", err);
            closeProcessReader();
            return;
        }
    }

    /**
     * Creates a record under the given package, adds it to both the uid's and the package's pid
     * maps and announces it with onUsageStart. getProcessState calls it only after finding no
     * record for the pid.
     */
    private static State.ProcessState addSinglePkgProc(State.PackageState packageState, int pid, String processName) {
        State.ProcessState ps = new State.ProcessState(packageState, processName, pid);
        packageState.appState.pidMap.put(pid, ps);
        packageState.pidMap.put(pid, ps);
        for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
            IoRegistry.processListeners[ui].onUsageStart(ps);
        }

        if (PemCore.isAndroid9) {
            VLog.v("pem", "add process " + processName + ", pid = " + pid +
                    ", uid = " + packageState.appState.uid +
                    ", addSinglePkgProc pkgName = " + packageState.packageName);
        }
        return ps;
    }

    /**
     * Returns the record for a pid, creating it when needed, and an existing record in the uid's
     * pid map always wins. For app uids (10000 and up), ActivityManager is tried next; failing
     * that, the process is filed under the uid's package when the uid has exactly one. Otherwise
     * the process goes into a per-uid fallback package, which is created as not installed if it is
     * absent.
     */
    public static State.ProcessState getProcessState(int processUID, int processPID, String processName) {
        State.ProcessState ps = null;
        StateBase.AppState puAppStates = StateBase.AS.get(processUID);
        if (puAppStates == null) {
            puAppStates = PemStateManager.obtainAppState(processUID, processName, false);
        }
        StateBase.PidRecord p = puAppStates.pidMap.get(processPID);
        if (p != null) {
            return (State.ProcessState) p;
        } else if (processUID >= 10000) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "getProcessState to fun initAndroidProcess uid = "
                     + processUID + ", pid = " + processPID + ", name = " + processName);
            }
            State.ProcessState state = findRunningProcess(processPID);
            if (state != null) {
                if (PemCore.isAndroid9) {
                    VLog.v("pem",  "getProcessState to fun initAndroidProcess ok pkg = " + state.owner.packageName);
                }
                // ActivityManager filed the process under a package of another uid, so a package
                // state with the same name is obtained under this uid as well.
                if (state.owner.mainState.uid != processUID) {
                    State.AppState uidState = (State.AppState) puAppStates;
                    PemStateManager.obtainPkgState(puAppStates.uid, state.owner.packageName, true, uidState);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "findSpecialProc pkg = " + PemCore.findActiveEntry(uidState));
                    }
                }

                return state;
            }

            // Only a uid with exactly one package gives a clear owner. With more packages, or when
            // no active entry is found, the fallback below applies.
            if (puAppStates.serviceMap.size() == 1) {
                State.PackageState singlePkg = (State.PackageState) PemCore.findActiveEntry(puAppStates);
                if (singlePkg != null) {
                    return addSinglePkgProc(singlePkg, processPID, processName);
                }
            }
        }

        // Only a missing name is replaced, so pid 4321 becomes proc:4321; an empty name is kept as
        // it is.
        if (processName == null) {
            processName = "proc:" + processPID;
        }

        String pkg = null;
        // Fallback package names by uid: root for 0, native for 1000 and def for every other uid.
        if (processUID == 0) {
            pkg = "root";
        } else if (processUID == 1000) {
            pkg = "native";
        } else {
            pkg = "def";
        }
        StateBase.PackageState packageState = puAppStates.serviceMap.get(pkg);
        if (packageState == null) {
            packageState = new State.PackageState((State.AppState) puAppStates, pkg);
            puAppStates.serviceMap.put(pkg, packageState);
            packageState.installed = false;
        }
        ps = new State.ProcessState((State.PackageState) packageState, processName, processPID);
        puAppStates.pidMap.put(processPID, ps);
        packageState.pidMap.put(processPID, ps);
        for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
            IoRegistry.processListeners[ui].onUsageStart(ps);
        }

        if (PemCore.isAndroid9) {
            VLog.v("pem",  "add process " + processName + ", pid = " + processPID +
                ", uid = " + processUID + ", pkgName = " + pkg);
        }
        return ps;
    }

    /**
     * Field flags for Process.readProcFile. 32 is the space character used as the field
     * terminator, and the other three mark a field as parenthesised or as written to the string or
     * long output arrays.
     */
    private static final int PROC_SPACE_TERM = 32;
    private static final int PROC_PARENS = 0x200;
    private static final int PROC_OUT_STRING = 0x1000;
    private static final int PROC_OUT_LONG = 0x2000;

    // each line reads "pid,time"
    public void updateProcesses(boolean first,ArrayList<Stats> stats){
        // Merges the pre-API-28 pem file, one pid,time pair per line, into stats with the same
        // cursor walk as updateStatsFromStatus. Here, though, names come from /proc through
        // updateProcessName, and entries are built with their /proc paths. isDigit stays true
        // until the comma, so digits before it go into pid and digits after it into ptime.
        Stats ps;
        int pid = 0;
        int NextBreak = 0;
        int statsSize = stats.size();
        boolean isDigit = true;
        long ptime = 0;
        try {
            processReader.getChannel().position(0);
            do {
                int redLen = processReader.read(buffer);
                for (int i = 0; i < redLen; i++) {
                    // Bytes at or above '0' are treated as digits. ptime is zeroed at the comma
                    // and pid after each newline, so both totals start fresh on each line.
                    if (buffer[i] >= 0x30) {
                        if (isDigit) {
                            pid = pid * 10 + (buffer[i] - 0x30);
                        } else {
                            ptime = (buffer[i] - 0x30) + ptime * 10;
                        }
                    } else if (buffer[i] == '\n') {
                        if (NextBreak < statsSize) {
                            ps = stats.get(NextBreak);
                        } else {
                            ps = null;
                        }
                        if (ps != null && ps.pid == pid) {
                            ps.added = false;
                            ps.changed = false;
                            NextBreak++;
                            if (ptime == ps.rtime) {
                                ps.timeDelta = 0;
                                if (ps.active) {
                                    ps.active = false;
                                }
                            } else {
                                if (!ps.active) {
                                    ps.active = true;
                                }
                                // An entry that still has no usable name retries the /proc lookup,
                                // but only on updates where its time moved.
                                if (ps.needsName) {
                                    updateProcessName(ps, ps.cmdlinePath);
                                }

                                ps.timeDelta = (int)(ptime - ps.rtime);
                                ps.rtime = ptime;
                                ps.changed = true;
                            }
                        } else {
                            // The same removal rule as in the API 28 parser: a lower pid at the
                            // cursor, or one 10000 or more higher, is taken as gone.
                            if (ps != null && (ps.pid <= pid
                                    || (ps.pid - pid) >= 10000)) {
                                ps.timeDelta = 0;
                                ps.removed = true;
                                ps.changed = true;
                                stats.remove(NextBreak);
                                if (ps.procState != null && !ps.procState.flagA && ps.procState.flagB) {
                                    ps.procState.pkg.appState.pidMap.remove(ps.pid);
                                    ps.procState.flagA = true;
                                    ps.procState.pkg.pidMap.remove(ps.pid);
                                    for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                                        IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem", "receive event: one process " + ps.procState.label
                                                + ", pid = " + ps.procState.pid
                                                + ", uid = " + ps.procState.pkg.appState.uid
                                                + ", reason = updateProcess, pkg = "
                                                + ps.procState.pkg.packageName);
                                    }
                                }
                                statsSize--;
                                // handle the same line again against the next entry
                                i--;
                                // isDigit goes back to true while pid and ptime keep their values,
                                // so the repeated newline is matched against the next entry with
                                // the same numbers.
                                isDigit = true;
                                continue;
                            }
                            // A new entry takes its name from an existing record or from
                            // /proc/<pid>. Unlike the other two paths, its first timeDelta is its
                            // whole cumulative time, so a line time of 250 gives timeDelta 250.
                            ps = new Stats(pid, -1);
                            stats.add(NextBreak, ps);
                            NextBreak++;
                            statsSize++;
                            ps.rtime = ptime;
                            ps.timeDelta = (int)(ptime);
                            if (ps.needsName) {
                                updateProcessName(ps, ps.cmdlinePath);
                            }
                            ps.added = true;
                            if (!first) {
                                ps.changed = true;
                            }
                        }
                        isDigit = true;
                        pid = 0;
                    } else if (buffer[i] == ',') {
                        isDigit = false;
                        ptime = 0;
                    }
                }
                // A read of -1 closes the reader and returns before the tail sweep, so this round
                // leaves the entries past the cursor as they were.
                if (redLen < 0) {
                    closeProcessReader();
                    return;
                }
                if (redLen < 8192) {
                    break;
                }
            } while (true);

            // Entries past the cursor were not in the file, so they are removed as in the other
            // parsers.
            while (NextBreak < statsSize) {
                ps = stats.get(NextBreak);
                ps.timeDelta = 0;
                ps.removed = true;
                ps.changed = true;
                stats.remove(NextBreak);
                if (ps.procState != null && !ps.procState.flagA && ps.procState.flagB) {
                    ps.procState.pkg.appState.pidMap.remove(ps.pid);
                    ps.procState.flagA = true;
                    ps.procState.pkg.pidMap.remove(ps.pid);
                    for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                        IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "receive event: one process " + ps.procState.label
                                + ", pid = " + ps.procState.pid
                                + ", uid = " + ps.procState.pkg.appState.uid
                                + ", reason = updateProcess, pkg = " + ps.procState.pkg.packageName);
                    }
                }
                statsSize--;

            }
        } catch (Exception err) {
            VLog.e("pem", "updateProcess error:", err);
            closeProcessReader();
            return;
        }
    }

    /**
     * Merge used while the pem reader is closed. It lists the pids in root, walks them against
     * stats with the same cursor, and reads CPU time from each process's stat file. A matched
     * entry is read again only if its first stat read worked, and a lower pid at the cursor is
     * taken as gone; there is no 10000-gap rule here. Returns the pid array so that update() can
     * pass it back next time.
     */
    private int[] updateFromProcPids(String root, boolean first, int[] lastPids, ArrayList<Stats> stats) {
        int[] pids = Process.getPids(root, lastPids);
        int NP = (pids == null) ? 0 : pids.length;
        int NS = stats.size();
        int NextBreak = 0;
        Stats ps;
        for (int i = 0; i < NP; i++) {
            int pid = pids[i];
            if (pid < 0) {
                break;
            }

            if (NextBreak < NS) {
                ps = stats.get(NextBreak);
            } else {
                ps = null;
            }

            if (ps != null && ps.pid == pid) {
                ps.added = false;
                ps.changed = false;
                NextBreak++;
                // An entry whose first stat read failed is never read again, so its time stays 0
                // and it is not flagged as changed again while it exists.
                if (ps.statLoaded) {
                    final long[] procTimes = this.procTimes;
                    if (Process.readProcFile(ps.statPath, statFormat, null, procTimes, null)) {
                        // The cumulative time is utime plus stime in clock ticks. For example, 120
                        // + 30 gives 150, and with rtime 140 the delta is 10.
                        long time = procTimes[0] + procTimes[1];
                        if (time == ps.rtime) {
                            ps.timeDelta = 0;
                            if (ps.active) {
                                ps.active = false;
                            }
                            continue;
                        }
                        if (!ps.active) {
                            ps.active = true;
                        }
                        if (ps.needsName) {
                            updateProcessName(ps, ps.cmdlinePath);
                        }
                        ps.timeDelta = (int)(time - ps.rtime);
                        ps.rtime = time;
                        ps.changed = true;
                    }
                }

            } else if (ps != null && ps.pid <= pid) {
                ps.timeDelta = 0;
                ps.removed = true;
                ps.changed = true;
                stats.remove(NextBreak);
                if (ps.procState != null && !ps.procState.flagA && ps.procState.flagB) {
                    ps.procState.pkg.appState.pidMap.remove(ps.pid);
                    ps.procState.flagA = true;
                    ps.procState.pkg.pidMap.remove(ps.pid);
                    for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                        IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "receive event:one process " + ps.procState.label
                                + ", pid = " + ps.procState.pid
                                + ", uid = " + ps.procState.pkg.appState.uid
                                + ", reason = updateProcess, pkg = " + ps.procState.pkg.packageName);
                    }
                }
                NS--;
                // check the same pid again against the next entry
                i--;
            } else {
                // A new pid gets a Stats entry built from /proc/<pid>. One task-format read then
                // supplies its kernel name and its starting time from utime and stime, and the
                // name is kept as statName for updateProcessName to fall back on.
                ps = new Stats(pid, -1);
                stats.add(NextBreak, ps);
                NextBreak++;
                NS++;
                final String[] procStatName = this.taskName;
                final long[] procTimes = this.taskTimes;
                final Stats taskStats = ps;
                if (Process.readProcFile(ps.statPath.toString(), taskFormat, procStatName, procTimes, null)) {
                    long utime = procTimes[1];
                    long stime = procTimes[2];
                    taskStats.statLoaded = true;
                    taskStats.statName = procStatName[0];
                    taskStats.rtime = utime + stime;
                } else {
                    // On failure the entry is still kept, with rtime 0 and statName <unknown>.
                    // Because statLoaded stays false, it is not flagged as changed even outside
                    // the first update.
                    if (PemCore.isAndroid9) VLog.w("ProcCpuTracker", "Skipping unknown process pid " + pid);
                    ps.statName = "<unknown>";
                    ps.rtime = 0;
                }
                if (ps.needsName) {
                    updateProcessName(ps, ps.cmdlinePath);
                }
                ps.timeDelta = 0;
                ps.added = true;
                if (!first && ps.statLoaded) {
                    ps.changed = true;
                }

            }
        }

        // Entries left past the cursor match no pid in the new array, so they are removed and
        // unlinked as above.
        while (NextBreak < NS) {
            ps = stats.get(NextBreak);
            ps.timeDelta = 0;
            ps.removed = true;
            ps.changed = true;
            stats.remove(NextBreak);
            if (ps.procState != null && !ps.procState.flagA && ps.procState.flagB) {
                ps.procState.pkg.appState.pidMap.remove(ps.pid);
                ps.procState.flagA = true;
                ps.procState.pkg.pidMap.remove(ps.pid);
                for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                    IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "receive event: one process " + ps.procState.label
                            + ", pid = " + ps.procState.pid
                            + ", uid = " + ps.procState.pkg.appState.uid
                            + ", reason = updateProcess, pkg = " + ps.procState.pkg.packageName);
                }
            }
            NS--;

        }


        return pids;
    }


    /**
     * Returns the text at the start of a file up to the first byte equal to either splitter, or
     * every byte read if neither appears. At most 256 bytes are read, so a longer token is cut
     * there. A null path, an empty file or any IOException, including a missing file, gives null.
     * StrictMode disk reads are allowed only inside the call.
     */
    private static synchronized String readFirstToken(String path, char splitter1, char splitter2) {
        ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        if (path == null) {
            StrictMode.setThreadPolicy(savedPolicy);
            return null;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            int read = is.read(smallBuffer);
            if (read <= 0) {
                return null;
            }
            int whitePos = 0;
            while (whitePos < read) {
                if (smallBuffer[whitePos] == splitter1
                        || smallBuffer[whitePos] == splitter2) {
                    break;
                }
                whitePos++;
            }
            // For cmdline bytes com.app NUL --arg, the result is com.app.
            return new String(smallBuffer, 0, whitePos);
        } catch (IOException ex) { return null; }
        finally {
            IoUtils.closeQuietly(is);
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }


    /**
     * Resolves a usable name for an entry and, when it differs from the label in the state maps,
     * relabels that record with listener stop and start events. The sources are consulted only
     * when the current name is missing or a placeholder, and are tried in this order: the first
     * token of cmdline, then the stat name, then comm.
     */
    private void updateProcessName(Stats ps, String cmdlinefile) {
        String strName = ps.processName;
        if (strName == null ||
                strName.equals("app_process") ||
                strName.equals("<pre-initialized>")) {
            String cmdline = readFirstToken(cmdlinefile, (char) 0, (char) 0);
            // A cmdline of one character or fewer is ignored. Otherwise the text after the last
            // slash is used, as in initOtherProcess, so /system/bin/foo gives foo.
            if (cmdline != null && cmdline.length() > 1) {
                int posPkg = cmdline.lastIndexOf("/");
                if (posPkg > 0 && posPkg < (cmdline.length() - 1)) {
                    strName = cmdline.substring(posPkg + 1);
                } else {
                    strName = cmdline;
                }
            }
            // The stat name and comm are tried only when there was no name at all. An entry stuck
            // on a placeholder that cmdline cannot replace keeps the placeholder and stays in
            // needsName.
            if (strName == null) {
                strName = ps.statName;
                if (strName == null) {
                    strName = readFirstToken("/proc/" + ps.pid + "/comm", (char) 0, (char) 10);
                }
            }
        }
        if (strName != null && !strName.equals("app_process") &&
                !strName.equals("<pre-initialized>")) {
            ps.needsName = false;

            // Relabelling is limited to records with flagB set. Listeners are told that the record
            // stopped under its old label and started again under the new one, and processRecord
            // is looked up for the new name in between.
            if (ps.procState != null && !ps.procState.label.equals(strName) && ps.procState.flagB) {
                for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                    IoRegistry.processListeners[ui].onUsageStop(ps.procState);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem",  "receive event: one process " + ps.procState.label +
                    ", pid = " + ps.procState.pid + ", uid = " + ps.uid +
                    ", because newName = " + strName);
                }

                ps.procState.label = strName;
                ps.procState.processRecord = PemStateManager.getAppCacheForUid(strName,
                        ps.procState.pkg.appState.uid);
                for (int ui = 0; ui < IoRegistry.processListeners.length; ui++) {
                    IoRegistry.processListeners[ui].onUsageStart(ps.procState);
                }

                if (PemCore.isAndroid9) {
                    VLog.v("pem", "add process " + ps.procState.label +
                        ", pid = " + ps.procState.pid + ", uid = " + ps.uid +
                        ",getName pkg = " + ps.procState.pkg.packageName);
                }
            }
        }
        // Any change to the stored name, including a change to null, sets added, even on an entry
        // that is not new.
        if (ps.processName == null || !ps.processName.equals(strName)) {
            ps.added = true;
            ps.processName = strName;
        }
    }
}

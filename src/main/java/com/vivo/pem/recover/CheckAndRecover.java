/*
 * Watches a kernel per-thread CPU usage file and reports threads of background apps that use too
 * much CPU. A FileObserver on /sys/rsc/ktop fires on each change, readUsage reads the data lines
 * and posts them to a dedicated handler thread, and parseUsage filters and reports them through a
 * reportEvent method found by reflection. parseUsage also counts repeated high-usage samples per
 * thread to report sustained load. On each timer tick the pids of the current package are written
 * to /sys/rsc/ktop_fpid. start must run before config updates or timer ticks arrive, because those
 * paths post to the handler it creates.
 */
package com.vivo.pem.recover;

import android.content.ContentValues;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.netpolicy.ReflectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import vivo.util.VLog;

public final class CheckAndRecover extends ConfigParser implements TimeCallback {
    private final String LOG_TAG = "PEM_CR";
    /**
     * Thresholds read by parseUsage; the defaults apply until parserGlobalConfig or the
     * per-process parser overrides them.
     */
    public static class Config {
        public boolean enabled = false;
        //设置关注的百分率
        public int percent = 10;
        //持续占用高CPU的阈值
        public int muchPercent = 50;
        /**
         * Number of samples, each at or above muchPercent, needed before a sustained-usage report
         * is sent.
         */
        public int muchCount = 12;
        //大核集群占用率阈值
        public int bigcorePercent = 5;
        //关注时间窗口（该窗口内满足阈值时间的累积将被认为是一直占用）
        public long betweenMs = 21000;
        /**
         * Report threshold per process label; it replaces percent only in the report check, not in
         * the first skip filter. With percent 10 and an entry of 30, usage 20 passes the filter
         * but is not reported.
         */
        public Map<String, Integer> percentByProcess = new HashMap<>();
    }
    public Config config = new Config();
    /**
     * Keys matched against incoming config keys; keyPercent is also used by the per-process
     * parser.
     */
    private final String keyEnable = "enable";
    private final String keyPercent = "percent";
    private final String keyBigcore= "bigcore";
    private final String keyMuchper= "muchper";
    private final String keyMuchcnt= "muchcnt";
    private final String keyBetween= "between";

    /**
     * Accumulator for one thread, kept in threadUsages under its thread id; uid and tgid are
     * stored to detect a thread id reused by another process.
     */
    public class ThreadUsage {
        public int threadId = 0;
        public int tgid = 0;
        public int uid = 0;
        public int count = 0;
        public int sumUsage = 0;
        public long lastTime = 0;
    }
    private RecoverHandler handler;
    /**
     * Message codes handled by RecoverHandler; noteUpdateConfig posts the update codes after a
     * delay.
     */
    private final int MSG_INIT = 0;
    private final int MSG_WRITE_IGNORE = 1;
    private final int MSG_PARSE_USAGE = 2;
    private final int MSG_UPDATE_ENABLE = 10;
    private final int MSG_UPDATE_PERCENT = 11;
    /**
     * 120000 ms; a record not updated for this long is dropped at the end of parseUsage.
     */
    private final long threadTimeout = 2 * 60 * 1000;

    /**
     * Guards enableWatch and disableWatch so each acts only when the state actually changes.
     */
    private boolean watching = false;  // 当前是否是侦听状态
    /**
     * Stays open while watching; writeIgnorePids writes every pid list through this one stream.
     */
    private FileOutputStream fpidStream = null;
    /**
     * Reused between calls and touched only on the handler thread.
     */
    private StringBuilder ignoreBuilder = new StringBuilder(16);
    private SparseArray<ThreadUsage> threadUsages = new SparseArray<>();

    /**
     * Both are set by init and used by reportUsage as the target and method of the reflective
     * call.
     */
    private static Method reportMethod = null;
    private Object epmObject;

    /**
     * Runs every message on the pem_cr thread, so parsing, threadUsages and the watch state are
     * changed from one thread only.
     */
    final class RecoverHandler extends Handler {
        public RecoverHandler(Looper looper) {
            // The third argument marks messages from this handler as asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    init();
                    break;
                case MSG_UPDATE_ENABLE:
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, "MSG_UPDATE_ENABLE enable = " + config.enabled + ", mEnable = " + watching);
                    }
                    // A config change to enabled goes through the full init so the report target
                    // is resolved again before watching starts.
                    if (config.enabled) {
                        init();
                    } else {
                        disableWatch();
                    }
                    break;
                case MSG_UPDATE_PERCENT:
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, "MSG_UPDATE_PERCENT percent = " + config.percent);
                    }
                    // Pushes the new threshold to the kernel node, so the kernel side uses the
                    // same percent as parseUsage.
                    PemCore.writeFile("/sys/rsc/ktop_percent", Integer.toString(config.percent));
                    break;
                case MSG_WRITE_IGNORE:
                    writeIgnorePids((State.PackageState) msg.obj);
                    break;
                case MSG_PARSE_USAGE:
                    // The object is the line list built by readUsage.
                    parseUsage((ArrayList<String>)msg.obj);
                    break;
            }
        }
    }

    /**
     * Resolves reportEvent(int, long, ContentValues) and its singleton, and starts watching only
     * when both are found. It does nothing while disabled. Any failure returns early and leaves
     * watching off, so reportUsage never runs without a target.
     */
    private void init() {
        try {
            if (PemCore.isAndroid9) {
                VLog.v(LOG_TAG, "init enable = " + config.enabled + ", mEnable = " + watching);
            }
            if (config.enabled) {
                Class<?> mClass = ReflectUtils.classForName("vivo.app.epm.ExceptionPolicyManager");
                reportMethod = ReflectUtils.findMethod(mClass, "reportEvent", new Class[] { int.class, long.class,
                        ContentValues.class });
                if (mClass == null || reportMethod == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, "init mClass == null or mReportEvent == null");
                    }
                    return;
                }
                epmObject = ReflectUtils.getSingletonInstance(mClass);
                if (epmObject == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, "init mObj == null");
                    }
                    return;
                }
                enableWatch();
            }
        } catch (Exception e) {
            VLog.e(LOG_TAG, "init error:", e);
        }
    }

    private void disableWatch() {
        if (watching) {
            if (PemCore.isAndroid9) {
                VLog.v(LOG_TAG, "disable watch");
            }
            // The observer is stopped but kept, and enableWatch restarts the same instance later.
            PemCore.closeQuietly(fpidStream);
            if (observer != null) {
                observer.stopWatching();
            }
            watching = false;
        }
    }

    private void enableWatch() {
        if (!watching) {
            if (PemCore.isAndroid9) {
                VLog.v(LOG_TAG, "to enable watch");
            }
            try {
                // The pid stream is opened and the percent written before the observer starts, so
                // the first events already use the current threshold.
                fpidStream = new FileOutputStream(new File("/sys/rsc/ktop_fpid"));
                if (fpidStream == null) {
                    VLog.e(LOG_TAG, "enable watch fail, because can not open /sys/rsc/ktop_fpid");
                    return;
                }
                PemCore.writeFile("/sys/rsc/ktop_percent", Integer.toString(config.percent));
                // Created once and restarted on each later enable.
                if (observer == null) {
                    observer = new KtopObserver("/sys/rsc/ktop", FileObserver.MODIFY);
                }
                observer.startWatching();
                watching = true;
            } catch (Exception e) {
                VLog.e(LOG_TAG, "enable watch fail, error:", e);
                PemCore.closeQuietly(fpidStream);
            }
        }
    }

    private FileObserver observer;

    private class KtopObserver extends FileObserver {
        public KtopObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            // Runs on the observer's thread; only the file read happens here, and parsing is
            // handed to the handler thread.
            readUsage();
        }
    }

    private void readUsage() {
        BufferedReader reader = null;
        try {
            // The first three lines of the file are not data rows, so they are read and discarded.
            reader = new BufferedReader(new FileReader(new File("/sys/rsc/ktop")));
            // skip the first three lines
            reader.readLine();
            reader.readLine();
            reader.readLine();
            ArrayList<String> array = new ArrayList<>();
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null){
                    break;
                }
                array.add(line);
            }
            // An empty snapshot is not posted.
            if (array.size() > 0) {
                handler.sendMessage(handler.obtainMessage(MSG_PARSE_USAGE, array));
            }
        } catch (Exception e) {
            VLog.e(LOG_TAG, "readUsage error:", e);
        } finally {
            PemCore.closeQuietly(reader);
        }
    }

    @Override
    public void noteUpdateConfig(boolean bGlobal, int updated) {
        // Bit 1 means enable changed and bit 2 means percent changed, matching
        // parserGlobalConfig's return values. Removing the pending message before a 10 s delayed
        // send merges a burst of updates into one handled message.
        if ((updated & 1) > 0) {
            handler.removeMessages(MSG_UPDATE_ENABLE);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_ENABLE, 10 * 1000);
        }

        if ((updated & 2) > 0) {
            handler.removeMessages(MSG_UPDATE_PERCENT);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_PERCENT, 10 * 1000);
        }
    }

    @Override
    public int parserGlobalConfig(String key, String value, boolean bGlobal)
            throws IllegalArgumentException {
        if (PemCore.isAndroid9) {
            VLog.v(LOG_TAG, key + " = " + value);
        }
        if (keyEnable.equals(key)) {
            // Any value above 0 enables; a non-numeric value throws NumberFormatException, which
            // is an IllegalArgumentException.
            boolean enable = Integer.valueOf(value) > 0;
            if (enable != config.enabled) {
                config.enabled = enable;
                // A change bit is returned only for global config; otherwise 0 is returned, so
                // noteUpdateConfig posts nothing.
                return bGlobal ? 1 : 0;
            }
        } else if (keyPercent.equals(key)) {
            int percent = Integer.valueOf(value);
            if (percent != config.percent) {
                config.percent = percent;
                return bGlobal ? 2 : 0;
            }
        } else if (keyMuchper.equals(key)) {
            // These keys take effect at the next parseUsage without any notification.
            config.muchPercent = Integer.valueOf(value);
        } else if (keyMuchcnt.equals(key)) {
            config.muchCount = Integer.valueOf(value);
        } else if (keyBigcore.equals(key)) {
            config.bigcorePercent = Integer.valueOf(value);
        } else if (keyBetween.equals(key)) {
            // The value is in seconds: "21" becomes 21000 ms.
            config.betweenMs = 1000 * Long.valueOf(value);
        }
        return 0;
    }

    @Override
    public int parserConfig(String key, String value, State.PackageState pkgState, boolean bAdded)
            throws IllegalArgumentException {
        return 0;
    }

    @Override
    public int parserConfig(String key, String value, ModuleRegistry.ProcessRecord proc, boolean bAdded)
            throws IllegalArgumentException {
        // Only the percent key is used per process; a repeated label replaces the earlier value.
        if (keyPercent.equals(key)) {
            int percent = Integer.valueOf(value);
            config.percentByProcess.put(proc.label, percent);
        }
        return 0;
    }

    @Override
    public String getTag() {
        return "cr";
    }

    @Override
    public void start() {
        // The thread is created once; a repeated start reuses it and posts MSG_INIT again.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("pem_cr");
            thread.start();
            handler = new RecoverHandler(thread.getLooper());
        }
        handler.sendEmptyMessage(MSG_INIT);
        VLog.v(LOG_TAG, "CheckAndRecover start!");
    }

    @Override
    public void stop() {
        // Only the watch is stopped; the handler thread keeps running.
        disableWatch();
        VLog.v(LOG_TAG, "CheckAndRecover stop!");
    }

    /**
     * Each line is tab-separated: column 1 is usage, 2 the thread name, 6 the thread id, 7 tgid, 8
     * the process name, 10 uid, and the first space-separated token of 11 is the big-core share. A
     * short or non-numeric line throws, which the catch logs, and the rest of the batch and the
     * timeout sweep are then skipped.
     */
    private void parseUsage(ArrayList<String> usages) {
        try {
            // Uptime measures the sustained-usage windows; elapsedRealtime is compared against the
            // package's totalTime.
            long uptimeMillis = SystemClock.uptimeMillis();
            int tgid, uid, pid, usage, bigcore, percent;
            if (PemCore.isAndroid9) {
                VLog.v(LOG_TAG, "parserString muchper = " + config.muchPercent + ", muchcnt = " + config.muchCount);
            }
            ThreadUsage threadUsage;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            for (int i = 0; i < usages.size(); i++) {
                String[] array = usages.get(i).split("\t");
                usage = Integer.parseInt(array[1].trim());
                //当使用率低于底线时，不处理
                if (usage < config.percent) {
                    continue;
                }
                //对于非应用进程，不处理，对于应用程序的进程，忽略前台的
                uid = Integer.parseInt(array[10].trim());
                // Only uids with a known app state go on.
                StateBase.AppState appState = StateBase.AS.get(uid);
                if (appState == null) {
                    continue;
                }
                tgid = Integer.parseInt(array[7].trim());
                String procName = array[8].trim();
                State.ProcessState procState = (State.ProcessState) appState.pidMap.get(tgid);
                if (procState != null) {
                    // The package's level or typeId marks it as foreground, and its threads are
                    // skipped.
                    if (procState.pkg.level > 0 || procState.pkg.typeId > 0) { //前台进程
                        if (PemCore.isAndroid9) {
                            VLog.v(LOG_TAG, procName + ", tgid = " + tgid + ", pkgName = " + procState.pkg.packageName
                                    + ", uid = " + uid + " ignore, because LAYER = " + (int) procState.pkg.level
                                    + ", floatWindow = " + procState.pkg.typeId);
                        }
                        continue;
                    }
                    // With totalTime taken as the time the package went to background, a result of
                    // 5000 ms is under 9000, so the thread is skipped.
                    long backgroudTime = elapsedRealtime - procState.pkg.totalTime;
                    if (backgroudTime < 9 * 1000) { 
                        if (PemCore.isAndroid9) {
                            VLog.v(LOG_TAG, procName + ", tgid = " + tgid + ", pkgName = " + procState.pkg.packageName + ", uid = "
                                    + uid + " ignore, because backgroudTime = " + backgroudTime);
                        }
                        continue;
                    }
                } else if (uid >= 10000) {
                    // application uid without a known process state
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, procName + ", tgid = " + tgid + ", uid = " + uid + " ignore, because cannot find ProcessState and uid >= 10000");
                    }
                    continue;
                }

                Integer iPer = config.percentByProcess.get(procName);
                percent = iPer == null ? config.percent : iPer;
                pid = Integer.parseInt(array[6].trim());
                bigcore = Integer.parseInt(array[11].trim().split(" ")[0]);
                String threadName = array[2].trim();

                // Both conditions must hold, and the big-core check is strict: usage 15, percent
                // 10, bigcore 5 and bigcorePercent 5 gives no report.
                if (usage >= percent && bigcore > config.bigcorePercent) {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("tgid", tgid);
                    values.put("procName", procName);
                    values.put("pid", pid);
                    values.put("threadName", threadName);
                    values.put("usage", usage);
                    values.put("bigcore", bigcore);
                    reportUsage(values);
                }

                // Sustained tracking counts samples only at or above muchPercent; lower samples
                // neither add to a record nor reset it.
                if (usage >= config.muchPercent) {
                    threadUsage = threadUsages.get(pid);
                    // A new record replaces one that is missing or whose thread id now belongs to
                    // another uid or tgid.
                    if (threadUsage == null || uid != threadUsage.uid || tgid != threadUsage.tgid) {
                        threadUsage = new ThreadUsage();
                        threadUsage.threadId = pid;
                        threadUsage.uid = uid;
                        threadUsage.tgid = tgid;
                        threadUsages.put(pid, threadUsage);
                    } else if (uptimeMillis - threadUsage.lastTime > config.betweenMs) {
                        threadUsage.count = 0;
                        threadUsage.sumUsage = 0;
                    }
                    ++threadUsage.count;
                    threadUsage.sumUsage += usage;
                    threadUsage.lastTime = uptimeMillis;
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, pid + ", cnt = " + threadUsage.count + ", per = " + threadUsage.sumUsage);
                    }

                    // With muchCount 12, the twelfth sample in an unbroken run reports the mean,
                    // such as 720 / 12 = 60, and then clears the record.
                    if (threadUsage.count >= config.muchCount) {
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        values.put("tgid", tgid);
                        values.put("procName", procName);
                        values.put("pid", pid);
                        values.put("threadName", threadName);
                        values.put("usage", threadUsage.sumUsage / threadUsage.count);
                        values.put("bigcore", 0);  // default 0
                        threadUsage.count = 0;  // clear
                        threadUsage.sumUsage = 0;
                        reportUsage(values);
                    }
                }

                if (PemCore.isAndroid9) {
                    VLog.v(LOG_TAG, threadName + ", pid = " + pid + ", procName = " + procName
                            + ", tgid = " + tgid + ", uid = " + uid + ", usage = " + usage
                            + ", bigcore = " + bigcore + ", percent = " + percent
                            + ", bigCorePercent = " + config.bigcorePercent);
                }
            }
            // drop thread records that have not been seen for a while
            for (int j = 0; j < threadUsages.size(); j++) {
                threadUsage = threadUsages.valueAt(j);
                if (threadUsage != null && uptimeMillis - threadUsage.lastTime >= threadTimeout) {
                    threadUsages.removeAt(j--);
                    if (PemCore.isAndroid9) {
                        VLog.v(LOG_TAG, "Time out so del threadid = " + threadUsage.threadId
                                + ", pid = " + threadUsage.tgid + ", uid = " + threadUsage.uid);
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(LOG_TAG, "parserString error:", e);
        }
    }

    @Override
    public void onTime(long now) {
        if (watching) {
            // Posts the current package so its pids are written to the kernel ignore list, only
            // while watching.
            handler.sendMessage(handler.obtainMessage(MSG_WRITE_IGNORE, State.CPKG));
        }
    }

    /**
     * Writes the package's pids as one space-separated string with the trailing space removed:
     * pids 100 and 200 give "100 200". It returns early for a null or empty package.
     */
    private void writeIgnorePids(State.PackageState pkgState) {
        if (pkgState == null || pkgState.pidMap.size() <= 0) {
            return;
        }
        ignoreBuilder.setLength(0);
        // write ignore pid
        Set<Entry<Integer, StateBase.PidRecord>> keySet = pkgState.pidMap.entrySet();
        for (Entry<Integer, StateBase.PidRecord> entry : keySet) {
            StateBase.PidRecord pid = entry.getValue();
            if (pid != null) {
                ignoreBuilder.append(pid.pid).append(" ");
            }
        }
        if (ignoreBuilder.length() > 0) {
            ignoreBuilder.deleteCharAt(ignoreBuilder.length() - 1);
            String ignoredPids = ignoreBuilder.toString();
            try {
                fpidStream.write(ignoredPids.getBytes());
            } catch (Exception e) {
                VLog.e(LOG_TAG, "writeIgnorePkgPid fail:", e);
                return;
            }
            if (PemCore.isAndroid9) {
                VLog.v(LOG_TAG, "writeIgnorePkgPid = " + ignoredPids);
            }
        }
    }

    private void reportUsage(ContentValues values) {
        try {
            int eventId = 2003;
            // Passes the event id, the current wall-clock time and the values to reportEvent; a
            // failure is only logged.
            ReflectUtils.invokeMethod(epmObject, reportMethod, eventId, System.currentTimeMillis(), values);
            if (PemCore.isAndroid9) {
                VLog.d(LOG_TAG, "report " + eventId);
            }
        } catch (Exception e) {
            VLog.e(LOG_TAG, "Unable to reportEvent:", e);
        }
    }
}

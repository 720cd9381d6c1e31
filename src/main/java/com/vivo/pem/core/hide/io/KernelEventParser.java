/*
 * Reads event records from the kernel file /proc/pem/event and turns each one into updates of
 * per-app state or calls into registered monitors. start() creates a handler thread and posts an
 * EventListener, which polls the file, reads chunks of up to 4096 bytes and passes each chunk to
 * parseEvent. parseEvent splits a chunk into records and stores each record's field offsets in the
 * shared static arrays argStarts and argEnds. It then calls dispatchEvent, which reads those
 * offsets back before the next record overwrites them. All parsing runs on that one handler
 * thread, and the binder event can also send a throttled report through RmsHelper to a service
 * looked up in ServiceManager.
 */
package com.vivo.pem.core.hide.io;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.FrozenManager;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.recover.FailSwitch;

import java.io.File;
import java.io.FileInputStream;

import vivo.util.VLog;

public final class KernelEventParser {
    /**
     * Start (inclusive) and end (exclusive) offsets of the fields of the record being parsed, at
     * most nine per record. They are reused for every record, so they hold valid data only from
     * the moment parseEvent fills them until dispatchEvent returns.
     */
    private static int[] argStarts = new int[9];
    private static int[] argEnds = new int[9];

    /**
     * Opened on the first run that finds /proc/pem and then kept, so the retries scheduled after
     * an error reuse the same stream.
     */
    private static FileInputStream eventReader;
    /**
     * A single poll entry, replaced with a new StructPollfd on every run of the listener.
     */
    private static StructPollfd[] pollFds = new StructPollfd[1];

    private static Handler handler;
    /**
     * Time of the last 'u' log line. It is shared across all uids, so the log shows at most one
     * request line per second whatever the number of apps.
     */
    private static long lastNetTime = 0;
    /**
     * Advances only inside the log-building expressions, that is only while PemCore.isAndroid9 is
     * set.
     */
    private static int netRequestCount = 0;

    private static String parseErrorPrefix = "parserEvent error: ";

    /**
     * Only the first call has an effect, because a non-null handler skips thread creation.
     */
    public static void start() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("pem_kernel_event");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            // The first listen attempt runs one second after start.
            handler.postDelayed(new EventListener(), 1000);
        }
    }

    /**
     * Parses an ASCII decimal with an optional leading '-' from data[start, end). It returns -1
     * for an empty or out-of-range span and throws IllegalArgumentException on any other byte,
     * which dispatchEvent catches. For example "-42" builds 4, then 42, and returns -42. Values
     * past the int range wrap by Java int arithmetic.
     */
    private static int parseInt(int start, int end, byte[] data) {
        if (start >= end || data == null || end > data.length) return -1;

        boolean negative = false;
        if (data[start] == '-') {
            negative = true;
            start++;
        }
        int result = 0;
        while (start < end) {
            if (data[start] < '0' || data[start] > '9') {
                throw new IllegalArgumentException();
            }

            result *= 10;
            result += (data[start] - '0');
            start++;
        }
        return negative ? -result : result;
    }

    /**
     * Parses an ASCII decimal that may contain a '.'. Every digit is accumulated into result as if
     * there were no point, and scale counts the powers of ten after it. For "12.5", result ends at
     * 125 and scale at 10, giving 12.5. With no point, scale stays 0 and no division happens.
     */
    private static double parseDouble(int start, int end, byte[] data) {
        if (start >= end || data == null || end > data.length) return -1;

        boolean negative = false;
        if (data[start] == '-') {
            negative = true;
            start++;
        }

        double result = 0;
        double scale = 0;
        while (start < end) {
            if (data[start] == '.') {
                // Setting scale to 1 here means each later digit multiplies it by 10, while digits
                // before the point leave it at 0.
                scale = 1;
            } else {
                scale *= 10;
                if (data[start] < '0' || data[start] > '9') {
                    throw new IllegalArgumentException();
                }
                result *= 10;
                result += (data[start] - '0');
            }

            start++;
        }

        if (scale > 0) {
            result /= scale;
        }

        return negative ? -result : result;
    }

    /**
     * Each record is an event-ID byte, one skipped byte, then fields separated by ',' and closed
     * by ';'. For example, "u?10,20,30;" with any byte at index 1 gives fields [2,4), [5,7) and
     * [8,10), and a dispatch with argCount 3. Fields after the last ';' in the chunk are not
     * dispatched.
     */
    private static void parseEvent(byte[] data, int count) {
        int argCount = 0;
        int index = 2;
        int prefixIndex = 2;
        byte eventID = data[0];

        // A chunk shorter than three bytes is dispatched with no fields, so each handler reaches
        // its argument-count check.
        if (count < 3) {
            dispatchEvent(0, eventID, data);
            return;
        }

        while(index < count) {
            if (data[index] == ',') {
                argStarts[argCount] = prefixIndex;
                argEnds[argCount] = index;
                argCount++;
                prefixIndex = index+1;
            }

            if (data[index] == ';') {
                argStarts[argCount] = prefixIndex;
                argEnds[argCount] = index;
                // argCount counts only the commas, so one is added for the field closed by ';'.
                dispatchEvent(argCount+1, eventID, data);
                // default use last eventID
                if (count > index + 1) {
                    // If the ';' is the last byte read, the previous event ID is kept.
                    eventID = data[index+1];
                }
                // Skips the next ID byte and its following byte so that the next field starts
                // right after them. The loop's increment then moves index one past that start.
                index = index+3;
                prefixIndex = index;
                argCount = 0;
            }
            index++;
        }
    }

    /**
     * Any exception, including a malformed number from parseInt, is caught at the end, so a bad
     * record is logged and dropped without stopping the listener loop.
     */
    private static void dispatchEvent(int argCount, byte eventID, byte[] data) {
        try {
            switch (eventID) {
                case 'u':
                    if (argCount < 3) {
                        VLog.v("pem", parseErrorPrefix + "net request!");
                        break;
                    }

                    // Fields are uid, pid and source port. A pid of 0 ends the case before any
                    // state changes.
                    int tuid = parseInt(argStarts[0], argEnds[0], data);
                    int tpid = parseInt(argStarts[1], argEnds[1], data);
                    int sport = parseInt(argStarts[2], argEnds[2], data);
                    if (tpid == 0) {
                        if (PemCore.isAndroid9) VLog.v("pem",
                            "Total Cnt:" + (++netRequestCount) + ", Uid:" + tuid
                            + ", Pid:" + tpid + ", Sport:" + sport
                            + ", pid is 0, so skip this item!!");
                        break;
                    }

                    State.AppState as = (State.AppState) StateBase.AS.get(tuid);
                    // Falls back to State.obtainAppState when StateBase.AS has no entry for the
                    // uid.
                    if (as == null) as = State.obtainAppState(tuid, null, false);
                    long curTime = System.currentTimeMillis();
                    long diff = curTime - as.lastTime;
                    // Score grows by the time since this uid's previous request, capped at 10
                    // seconds. A gap of 3000 ms adds 3000, and a gap of 25000 ms adds 10000.
                    if (diff <= 10000) as.score += diff;
                    else if (diff > 10000) as.score += 10000;
                    as.lastTime = curTime;
                    if (curTime - lastNetTime >= 1000) {
                        if (PemCore.isAndroid9) VLog.v("pem",
                            "Net Request Total Cnt:" + (++netRequestCount)
                                + ", Uid:" + as.uid
                                + ", Pid:" + tpid
                                + ", App Request Cnt:" + as.appRequestCount
                                + ", Mobile Cnt:" + as.mobileRequestCount
                                + ", Cur Score:" + as.score);
                        lastNetTime = curTime;
                    }
                    as.appRequestCount++;
                    // Requests made while WIFI_ON is false are also counted as mobile requests.
                    if (!StateBase.WIFI_ON) as.mobileRequestCount++;
                    break;

                case 't':
                    if (argCount < 1) {
                        if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                        break;
                    }
                    // The first field selects a test sub-command, 0 to 5. Any other value only
                    // logs.
                    int what = parseInt(argStarts[0], argEnds[0], data);
                    if (what == 0) {
                        if (argCount < 2) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                            break;
                        }

                        int isLogOn = parseInt(argStarts[1], argEnds[1], data);
                        // Both flags follow the second field: a positive value turns them on, and
                        // zero or a negative value turns them off. The log line after this
                        // therefore appears only when they are turned on.
                        if (isLogOn > 0) {
                            PemCore.isAndroid9 = true;
                            PemCore.pemEnabled = true;
                        } else {
                            PemCore.isAndroid9 = false;
                            PemCore.pemEnabled = false;
                        }
                        if (PemCore.isAndroid9) VLog.v("pem","Check Event change to " +
                                    "ADBLOG_ON = " + PemCore.isAndroid9 + ", DEVELOP_MODE = " + PemCore.pemEnabled);
                        break;
                    }

                    if (what == 1) {
                        if (argCount < 3) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                            break;
                        }

                        int dpi = parseInt(argStarts[1], argEnds[1], data);
                        // Package names are decoded with Java's default charset from the byte span
                        // of the third field.
                        String pkgName = new String(data, argStarts[2],
                                                   argEnds[2] - argStarts[2]);
                        State.PackageState s = PemStateManager.getPkgStateByName(pkgName);
                        if (s == null) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check Event add ddc pkg" +
                                                          " fail, because can not find PkgState " +
                                                          "for " + pkgName);
                            break;
                        }

                        BaseMonitor m = MonitorRegistry.monitors.get("ddc");
                        // Sends code 111 with the package state and dpi, and does nothing if no
                        // "ddc" monitor is registered.
                        if (m != null) m.doWhich(111, s, dpi);
                        if (PemCore.isAndroid9) VLog.v("pem", "Check Event add ddc pkg, dpi = " +
                                                  dpi + ", pkgName = " + pkgName);
                        break;
                    }

                    if (what == 2) {
                        if (argCount < 2) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                            break;
                        }
                        String arg1 = new String(data, argStarts[1], argEnds[1] - argStarts[1]);
                        String arg2 = "";
                        // The third field is optional here, so arg2 stays empty when only two
                        // fields arrive.
                        if (argCount > 2) {
                            arg2 = new String(data, argStarts[2], argEnds[2] - argStarts[2]);
                        }
                        BaseMonitor m = MonitorRegistry.monitors.get("ptn");
                        if (m != null) m.doWhich(2, arg1, arg2);
                        if (PemCore.isAndroid9) VLog.v("pem", "Check Event go to note, arg1 = " +
                                                  arg1 + ", arg2 = " + arg2);
                        break;
                    }

                    if (what == 3) {
                        if (argCount < 3) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                            break;
                        }
                        int flags = parseInt(argStarts[1], argEnds[1], data);
                        String pkgName = new String(data, argStarts[2],
                                                    argEnds[2] - argStarts[2]);
                        FrozenManager.getInstance().freezePackageWithFlag(pkgName, flags);
                        if (PemCore.isAndroid9) VLog.v("pem",
                                "Test forceFrozenPackageWithFlag flags = " + flags
                                        + ", pkgName = " + pkgName);
                        break;
                    }

                    if (what == 4) {
                        if (argCount < 3) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                        }
                        // The second field is passed both as the first argument and as the last
                        // argument of doWhich on the "eco" monitor.
                        int enter = parseInt(argStarts[1], argEnds[1], data);
                        BaseMonitor m = MonitorRegistry.monitors.get("eco");
                        if (m != null) m.doWhich(enter, 0,  enter);
                        if (PemCore.isAndroid9) VLog.v("pem", "Check Event go to test eco, enter = "
                                                  + enter);
                        break;
                    }

                    if (what == 5) {
                        if (argCount < 3) {
                            if (PemCore.isAndroid9) VLog.v("pem", "Check error args!");
                            break;
                        }
                        // Latitude and longitude come from the second and third fields and go
                        // through parseDouble, so "-33.5" reads as -33.5.
                        double lat = parseDouble(argStarts[1], argEnds[1], data);
                        double lon = parseDouble(argStarts[2], argEnds[2], data);
                        OverseasHelper.reportLocation(lat, lon);
                        break;
                    }

                    if (PemCore.isAndroid9) VLog.v("pem", "can not support Test Event what = " +
                                          what);
                    break;

                case 'n':
                    if (argCount < 3) {
                        if (PemCore.isAndroid9) VLog.v("pem", "EVENT_NETWAKE error args!");
                        break;
                    }

                    // Fields are uid, pid and a name. The pid and name are parsed but only the uid
                    // selects the state whose wake counters grow.
                    int uid = parseInt(argStarts[0], argEnds[0], data);
                    int pid = parseInt(argStarts[1], argEnds[1], data);
                    String name = new String(data, argStarts[2],
                                             argEnds[2] - argStarts[2]);
                    State.AppState pas = (State.AppState) StateBase.AS.get(uid);
                    if (pas == null) pas = State.obtainAppState(uid, null, false);
                    pas.netWakeCount++;
                    if (!StateBase.WIFI_ON) pas.mobileWakeCount++;
                    if (PemCore.isAndroid9) VLog.v("pem", pas.packageName + ", uid = " + pas.uid +
                                                  ", net wake cnt = " + pas.netWakeCount +
                                                  ", mobile wake = " + pas.mobileWakeCount);
                    break;

                case 'p':
                    if (argCount < 2) {
                        VLog.v("pem", "EVENT_TFREQ error args!");
                        break;
                    }

                    // Field order is frequency then uid. Unlike the 'u' and 'n' events, no state
                    // is created for an unknown uid, so the monitor is only called for apps
                    // already in StateBase.AS.
                    int tfreq = parseInt(argStarts[0], argEnds[0], data);
                    int tUid = parseInt(argStarts[1], argEnds[1], data);
                    State.AppState pa = (State.AppState) StateBase.AS.get(tUid);
                    if (pa != null) {
                        BaseMonitor m = MonitorRegistry.monitors.get("scene");
                        if (m != null) m.doWhich(107, pa, tfreq);
                    }
                    VLog.v("pem", "EVENT_TFREQ new tfreq = " + tfreq + ", uid = " + tUid);
                    break;
                case 'i':
                    if (argCount < 1) {
                        VLog.v("pem", parseErrorPrefix + "mpss info!");
                        break;
                    }

                    // The whole first field is passed as text to FailSwitch.disable.
                    String mpssInfo = new String(data, argStarts[0], argEnds[0] - argStarts[0]);
                    if (PemCore.isAndroid9) VLog.d("pem", "SM8250 MPSS INFO:" + mpssInfo);
                    FailSwitch.disable(mpssInfo);
                    break;

                case 'b':
                    if (argCount < 2) {
                        VLog.v("pem", "EVENT_BINDER error args!");
                        break;
                    }

                    int tid = -1;
                    int packageUid = -1;
                    String cmd = "b";
                    // Two fields are read as uid then tid with the command "b". Three fields add a
                    // leading command string. Any other count keeps uid and tid at -1.
                    if (argCount == 2) {
                        packageUid = parseInt(argStarts[0], argEnds[0], data);
                        tid = parseInt(argStarts[1], argEnds[1], data);
                    } else if (argCount == 3) {
                        cmd = new String(data, argStarts[0], argEnds[0] - argStarts[0]);
                        packageUid = parseInt(argStarts[1], argEnds[1], data);
                        tid = parseInt(argStarts[2], argEnds[2], data);
                    }

                    // When cgroup freezing is supported, the event is logged and nothing is
                    // reported or killed.
                    if (PemUtils2.supportCgroupFreeze) {
                        VLog.e("pem", "skip EVENT_BINDER " + cmd + " pid = " + tid + ", uid = " + packageUid);
                        break;
                    }

                    RmsHelper.reportBinderCrowd(packageUid, tid);

                    State.AppState t = (State.AppState) StateBase.AS.get(packageUid);
                    VLog.v("pem", "EVENT_BINDER " + cmd + " pid = " + tid + ", uid = " + packageUid);
                    if (t != null) {
                        BaseMonitor m = MonitorRegistry.monitors.get("power");
                        if (m != null) {
                            // "b" and "bk" both force-stop the app, after killTimeout is set back to -1.
                            // "bf" takes the other path, and any other cmd only logs.
                            boolean needKillByBinderKill = "bk".equals(cmd);
                            boolean needKillByBinder = "b".equals(cmd);
                            if (needKillByBinder | needKillByBinderKill) {
                                VLog.v("pem", "EVENT_BINDER full , will kill " + t.packageName);
                                t.dr.levelRule.killTimeout = -1;
                                m.doWhich(136, 0, t.dr.levelRule.stats);
                            }
                            boolean needFlowByBinderFull = "bf".equals(cmd);
                            if (needFlowByBinderFull) {
                                m.doWhich(134, 0, t);
                            }
                        }
                    }
                    break;

                default:
                    if (PemCore.isAndroid9) VLog.v("pem", "can not parser eventID = " +
                                            (int) eventID);
                    break;
            }
        } catch (Exception e) {
            VLog.e("pem", "parserEvent error:", e);
        }
    }

    /**
     * Sends binder-crowding statistics to a system service, throttled so that repeated events for
     * the same uid are sent at most once a minute.
     */
    private static class RmsHelper {
        private static long lastBinderTime = SystemClock.uptimeMillis();
        private static int lastBinderUid = -1;

        public static void reportBinderCrowd(int uid, int pkgNum) {
            // Sends when more than 60 s have passed or the uid differs from the last one sent. The
            // same uid 30 s later is dropped, while a different uid is sent at once and becomes
            // the new last uid.
            if ((SystemClock.uptimeMillis() - lastBinderTime > 60 * 1000) || lastBinderUid != uid) {
                lastBinderTime = SystemClock.uptimeMillis();
                lastBinderUid = uid;
                // The second argument here is the tid passed in by dispatchEvent.
                gather("binder_crowd", uid, pkgNum, 1);
            }
        }

        public static void gather(String kv, Object... objs) {
            // A null result means the service is not registered, and the report is silently
            // skipped.
            IBinder binder = android.os.ServiceManager.checkService("rms_statistics");
            if (binder == null) {
                return;
            }

            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                ArgPack argPack = new ArgPack(objs);
                _data.writeString(kv);
                // The transaction carries the key string followed by the packed arguments. Only
                // RemoteException is caught here, so other failures reach dispatchEvent's handler.
                argPack.writeToParcel(_data, 0);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, IBinder.FLAG_ONEWAY);
                _reply.readException();
            } catch (RemoteException e) {
                VLog.e("RmsHelper", "gather exception", e);
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }
    }

    private final static class EventListener implements Runnable {

        /**
         * One read can hold several records, and parseEvent handles each of them.
         */
        private byte[] readBuffer = new byte[4096];

        @Override
        public void run() {
            int errorFlag = OsConstants.POLLERR | OsConstants.POLLHUP;

            try {
                // Without /proc/pem the listener returns without scheduling a retry, so events are
                // never read in this process.
                if (!new File("/proc/pem").exists()) {
                    if (PemCore.isAndroid9) VLog.v("pem", "EventHub, can not find /proc/pem, so return!");
                    return;
                }

                if (eventReader == null) {
                    eventReader = new FileInputStream("/proc/pem/event");
                }

                if (eventReader == null) {
                    if (PemCore.isAndroid9) VLog.v("pem", "EventHub, mEventReader create error!");
                    handler.postDelayed(this, 5*60*1000);
                    return;
                }

                StructPollfd pf = new StructPollfd();
                pf.fd = eventReader.getFD();
                pf.events = (short) OsConstants.POLLIN;
                pollFds[0] = pf;

                // Notify kernel to start write event
                PemUtils2.writeKernelCmd("#s");
                if (PemCore.isAndroid9) VLog.v("pem", "EventHub, start listener!");

                while (true) {
                    // Blocks with no timeout, so this runnable holds the handler thread for as
                    // long as reads succeed. Errors and hang-ups are logged, and a retry is
                    // scheduled after five minutes.
                    Os.poll(pollFds, -1);

                    // Readable data is handled before error flags, so a chunk that arrives
                    // together with POLLHUP is still read.
                    if ((pf.revents & OsConstants.POLLIN) != 0) {
                        int count = eventReader.read(readBuffer);
                        if (count > 0) {
                            parseEvent(readBuffer, count);
                        }
                    } else if ((pf.revents & errorFlag) != 0) {
                        if (PemCore.isAndroid9) VLog.v("pem", "EventHub, poll POLLERR or POLLHUP");
                        handler.postDelayed(this, 5*60*1000);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception in setup, polling or reading schedules the same runnable again
                // five minutes later on the same handler.
                handler.postDelayed(this, 5*60*1000);
                VLog.e("pem", "EventHub, readEvent error:", e);
            }
        }
    }
}

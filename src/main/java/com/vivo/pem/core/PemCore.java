/*
 * Keeps process-wide static state and static helpers for file I/O, reflection, binder calls and
 * battery statistics, together with abstract hooks that a subclass instance fills in. The static
 * initializer sets defaults and creates the shared Handler. The constructor publishes the newest
 * object in instance, and getBatteryStats calls instance.applyStats on each parsed snapshot. The
 * file and reflection helpers log failures and return null, false, -1 or partial text instead of
 * throwing, and closeQuietly releases streams in their finally blocks. Two nested record types
 * carry CPU figures for each app and each process.
 */
package com.vivo.pem.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.vivo.services.daemon.VivoDmServiceProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public abstract class PemCore {

    public static Method setPemFlagMethod;

    public static Method getNetworkStateMethod;

    /**
     * Read by getBatteryStats only when sdkVersion is above 30. While it is null, that path
     * returns null without touching the battery stats service.
     */
    public static Method getStatisticsStreamMethod;

    /**
     * Filled in lazily by setInterceptGms on its first call, already made accessible, and reused
     * on every later call.
     */
    public static Method setInterceptGmsMethod;

    public static VivoDmServiceProxy dmServiceProxy;

    public static String platform;

    /**
     * Target of the raw transaction in notePem. While it is null, transact throws a
     * NullPointerException that notePem catches, so notePem returns -1.
     */
    public static IBinder batteryStatsBinder;

    public static long lastUpdateTime;

    public static String productVersion;

    public static String imei;

    public static String thermalTempPath;

    public static double osVersion;

    public static ActivityManager activityManager;

    public static boolean noteQuickApp;

    public static String[] whitelist;

    public static boolean ignored;

    public static boolean registered;

    public static int[] cpuPair;

    public static String extraInfo;

    public static boolean nr5gActive;

    public static SharedPreferences prefs;

    public static boolean paused;

    public static long lastTimestamp;

    public static boolean idle;

    /**
     * Created in the static initializer and handed out by getHandler. Being private, it is not
     * replaced anywhere else.
     */
    private static Handler handler;

    public static String bootDate;

    public static boolean customized;

    public static boolean inBackground;

    public static int callingUid;

    public static boolean screenOn;

    public static String killCommand;

    public static boolean overseas;

    /**
     * Updated by PemUtils.updateNrState together with nr5gActive, nrTotalTime and nrStartTime. The
     * two times are SystemClock.elapsedRealtime milliseconds, and nrTotalTime grows only when a
     * stretch in state 3 ends.
     */
    public static int nrState;

    public static long nrTotalTime;

    public static long nrStartTime;

    public static boolean factoryMode;

    /**
     * Needed by setInterceptGms and by most PemUtils helpers. Nothing in this class assigns it, so
     * it must be set before those run.
     */
    public static Context appContext;

    public static int minCount;

    public static boolean sdx50m;

    public static int minVersion;

    public static boolean logEnabled;

    public static String operatorCust;

    public static boolean bspTestMode;

    public static String procPath;

    /**
     * Not assigned in this class, so it stays 0 until something sets it. Meanwhile getBatteryStats
     * takes its SDK-30-or-lower branch.
     */
    public static int sdkVersion;

    public static int offset;

    public static boolean enabledByDefault;

    public static boolean initialized;

    public static boolean strictMode;

    /**
     * Used by getBatteryStats on SDK 30 or lower to find getStatisticsStream by reflection. If it
     * is null, the getClass call throws and getBatteryStats logs the error and returns null.
     */
    public static IBatteryStats batteryStatsService;

    public static LocationManager locationManager;

    public static int thermalTemp;

    public static boolean verbose;

    public static boolean pmBoosterMode;

    public static boolean logcatEnabled;

    public static String platformProvider;

    public static int maxVersion;

    public static boolean dozeMode;

    public static String romVersion;

    public static AudioManager audioManager;

    public static boolean pemEnabled;

    public static int deviceLevel;

    public static PemCore instance;

    public static boolean pending;

    public static boolean debugMode;

    public static int mode;

    public static int maxCount;

    public static String tag;

    public static int sensorInfo;

    public static boolean stopped;

    public static String deviceType;

    /**
     * In-memory copy of the persisted pattern bits. setPatternFlag changes it under the class lock
     * and writes it back to the system property.
     */
    public static long patternFlags;

    public static boolean loaded;

    public static int versionCode;

    public static Context mContext;

    public static boolean locked;

    /**
     * Fetched from appContext by setInterceptGms on its first call while it is still null.
     */
    public static AlarmManager alarmManager;

    public static boolean dirty;

    public static final boolean isFoldable;

    public static boolean isAndroid9;

    public static boolean usingFallback;

    public static boolean nr5gEnabled;

    public static int intervalMs;

    public static String panelType;

    public static boolean killEnabled;

    public static boolean lowSpeedTo5G;

    public static long lowSpeedTo5GTime;

    public static boolean customizedWhiteEnabled;

    public static boolean foldedState;

    public static boolean traceEnabled;
    // read by monitor.PowerMonitor (abe white list trusted for uids above 10000)
    public static boolean abeWhiteTrusted;

    public static int currentTemp;

    public static String thermalModemPath;

    public static String modemSkinPath;

    public static String[] thermalTempPaths;

    static {
        osVersion = -1.0D;
        enabledByDefault = true;
        platformProvider = "unknow";
        minCount = -1;
        maxCount = -1;
        minVersion = -1;
        maxVersion = -1;
        patternFlags = 0L;
        dmServiceProxy = null;
        logcatEnabled = false;
        callingUid = -1;
        romVersion = null;
        screenOn = false;
        // The trailing space lets a pid be appended directly to form the command string.
        killCommand = "kill -9 ";
        // The no-argument Handler binds to the Looper of the thread that first initializes this
        // class. On a thread without a Looper the constructor throws, and class initialization
        // fails.
        handler = new Handler();
        pending = false;
        mode = -1;
        stopped = false;
        nrStartTime = 0L;
        nrTotalTime = 0L;
        prefs = null;
        logEnabled = true;
        // updateNrState in PemUtils compares each reading with this value, so starting at -1 makes
        // the first real reading count as a change.
        nrState = -1;
        sdx50m = false;
        nr5gActive = false;
        overseas = false;
        paused = false;
        dirty = false;
        locked = false;
        dozeMode = false;
        ignored = false;
        lastTimestamp = 0L;
        sensorInfo = -1;
        nr5gEnabled = false;
        thermalTempPath = null;
        procPath = null;
        extraInfo = null;
        // A two-element array, with both slots starting at zero.
        cpuPair = new int[2];
        usingFallback = false;
        factoryMode = false;
        inBackground = false;
        pemEnabled = false;
        // 1,800,000 ms is 30 minutes.
        intervalMs = 1800000;
        offset = 0;
        deviceLevel = 0;
        noteQuickApp = false;
        whitelist = null;
        verbose = false;
        // Read once at class initialization, which is why the field can be final. It is true only
        // when the property is exactly "foldable"; an unset property falls back to "phone" and
        // gives false.
        isFoldable = "foldable".equals(SystemProperties.get("ro.vivo.device.type", "phone"));
        strictMode = false;
    }

    /**
     * Each construction overwrites the static instance, so the static paths such as
     * getBatteryStats reach only the most recently constructed subclass object.
     */
    public PemCore() {
        instance = this;
    }

    /**
     * Walks the app's serviceMap in the map's own iteration order and returns the first non-null
     * entry whose isRunning flag is false. A null app, a null or empty map, or a map without such
     * an entry yields null.
     */
    public static StateBase.PackageState findActiveEntry(StateBase.AppState mAppInfo) {
        if (mAppInfo != null && mAppInfo.serviceMap != null && mAppInfo.serviceMap.size() != 0) {
            for (Map.Entry<String, StateBase.PackageState> entry : mAppInfo.serviceMap.entrySet()) {
                StateBase.PackageState info = entry.getValue();
                if (info != null && !info.isRunning) {
                    return info;
                }
            }
        }

        return null;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Hook that getBatteryStats calls with which set to 0 on every freshly parsed stats object,
     * before returning that object to its caller.
     */
    public abstract void applyStats(BatteryStatsImpl batteryStatsImpl, int which);

    public abstract void appendDump(StringBuilder builder, String prefix);

    /**
     * Replaces the file's contents with the string's bytes in the platform default charset.
     * Returns false for a null path or value, or when opening or writing throws; the exception is
     * logged together with the value.
     */
    public static boolean writeFile(String filePath, String value) {
        if (filePath != null && value != null) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(new File(filePath));
                byte[] contentInBytes = value.getBytes();
                fileOutputStream.write(contentInBytes);
                // The finally block still closes the stream before true reaches the caller. A
                // failure while closing is swallowed and does not change the result.
                return true;
            } catch (Exception e) {
                VLog.e("pem", "writeFile " + filePath + ", ctx = " + value + " fail:", e);
            } finally {
                closeQuietly(fileOutputStream);
            }
        }

        return false;
    }

    /**
     * Returns the first line without its line terminator. The result is null for a null path, for
     * any error (which is logged), and for an empty file, because readLine returns null at end of
     * file.
     */
    public static String readFirstLine(String filePath) {
        if (filePath == null) {
            return null;
        }
        BufferedReader bufferedReader = null;
        try {
            File file = new File(filePath);
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = bufferedReader.readLine();
            return line;
        } catch (Exception e) {
            VLog.e("pem", "readLine " + filePath + " error:" + e.getMessage());
        } finally {
            closeQuietly(bufferedReader);
        }

        return null;
    }

    /**
     * Class.forName also initializes the class it loads. Only ClassNotFoundException is turned
     * into a null return; errors raised while linking or initializing reach the caller.
     */
    public static Class loadClass(String className) {
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            VLog.e("pem", "getClass ClassNotFoundException, class = " + className);
        }

        return cls;
    }

    /**
     * Joins every line with no separator, so a file holding "a", newline, "b" yields "ab". On an
     * error the text read so far is returned, possibly empty; null comes back only for a null
     * path.
     */
    public static String readFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        FileInputStream fileInputStream = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
        } catch (Exception e) {
            VLog.e("pem", "catNode error:" + e.toString());
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * Fetches the battery statistics stream, copies it into a Parcel, rebuilds a BatteryStatsImpl
     * from it, passes that to instance.applyStats and returns it. Every failure path returns null:
     * a missing method, a null descriptor, a read error, or any exception, which the outer catch
     * logs.
     */
    public static BatteryStats getBatteryStats() {
        BatteryStatsImpl stats;
        try {
            ParcelFileDescriptor fd;
            // On SDK 30 and below the method is looked up by name on every call. If it is absent,
            // getMethod throws NoSuchMethodException, which the outer catch logs.
            if (sdkVersion <= 30) {
                fd = (ParcelFileDescriptor) invokeMethod(batteryStatsService, batteryStatsService.getClass().getMethod("getStatisticsStream"));
            } else if (getStatisticsStreamMethod == null) {
                return null;
            } else {
                // Above SDK 30 the stream is requested by reflection with a boolean argument.
                fd = (ParcelFileDescriptor) invokeMethod(batteryStatsService, getStatisticsStreamMethod, true);
            }
            // invokeMethod returns null when the reflective call fails, so that case also ends at
            // the final return null.
            if (fd != null) {
                ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                byte[] data = null;
                Parcel parcel = null;
                try {
                    // The starting buffer size comes from the shared-memory region behind the
                    // descriptor. readStream grows the buffer if available() reports more bytes
                    // than the remaining room, and the whole returned array is unmarshalled.
                    data = readStream(in, MemoryFile.getSize(fd.getFileDescriptor()));
                    parcel = Parcel.obtain();
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    stats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
                    // Runs while the parcel is still held. If instance is null, the
                    // NullPointerException passes through the inner finally, which still recycles
                    // the parcel and closes the stream, and then reaches the outer catch, which
                    // returns null.
                    instance.applyStats(stats, 0);
                    return stats;
                } catch (IOException e) {
                    VLog.e("pem", "Unable to read statistics stream", e);
                    return null;
                } finally {
                    if (parcel != null) {
                        parcel.recycle();
                    }
                    closeQuietly(in);
                }
            }
        } catch (Exception e) {
            VLog.e("pem", "getStats Exception:", e);
        }
        return null;
    }

    /**
     * When isRealTime is false, this delegates to readFile and lines are joined with nothing
     * between them. When it is true, every line, including the last, gets a trailing newline, so a
     * file holding "a", newline, "b" without a final newline yields "a\nb\n".
     */
    public static String readFileWithTag(String filePath, boolean isRealTime) {
        if (filePath == null) {
            return null;
        }
        if (!isRealTime) {
            return readFile(filePath);
        }
        StringBuffer sb = new StringBuffer();
        FileInputStream fileInputStream = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp + "\n");
            }
        } catch (Exception e) {
            VLog.e("pem", "catNode error in addTag:" + e.toString());
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(reader);
        }
        return sb.toString();
    }

    public abstract void reportEvent(int uid, int dataType, Object data, long timestamp, long count);

    public abstract void reportProcess(String processName, long timestamp, long duration, long count, int flags, HashMap<String, String> extras);

    // Raw IBatteryStats transaction 15 on the battery stats binder.
    public static int notePem(int level, int protocol, int flag) {
        // Stays -1 when building the request, the transaction or reading the reply throws,
        // including the NullPointerException raised while batteryStatsBinder is null.
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first, then three ints in the order level, protocol, flag.
            // A Parcel is read back sequentially, so this order must match what the receiving side
            // reads.
            data.writeInterfaceToken("com.android.internal.app.IBatteryStats");
            data.writeInt(level);
            data.writeInt(protocol);
            data.writeInt(flag);
            batteryStatsBinder.transact(15, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, before
            // the int result is read. That exception lands in the catch below.
            reply.readException();
            result = reply.readInt();
        } catch (Exception e) {
            VLog.e("pem", "get notePem method error:", e);
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    public abstract boolean isEnabled();

    public abstract boolean isActive();

    public abstract void onAppAdded(StateBase.AppState info);

    public abstract StateBase.PackageState getRecord(String processName);

    public abstract Looper getLooper();

    /**
     * Makes the method accessible before every call and returns its result, with primitives boxed.
     * The three reflective exceptions are logged and turn into null, so a null result can mean
     * either a failure or a genuine null return. A null method throws NullPointerException to the
     * caller.
     */
    public static Object invokeMethod(Object obj, Method method, Object... args) {
        Object value = null;
        try {
            method.setAccessible(true);
            value = method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            VLog.e("pem", "invokeMethod IllegalAccessException, method = " + method.getName());
        } catch (IllegalArgumentException e) {
            VLog.e("pem", "invokeMethod IllegalArgumentException, method = " + method.getName());
        } catch (InvocationTargetException e) {
            VLog.e("pem", "invokeMethod InvocationTargetException, method = " + method.getName());
        }
        return value;
    }

    public abstract void onProcessesUpdated(List<StateBase.AppState> list);

    public abstract void onAppsAdded(List<StateBase.AppState> list);

    public abstract void onAppsRemoved(List<StateBase.AppState> list);

    /**
     * Reads until a read returns 0 or -1, then returns the whole buffer. A full buffer also ends
     * the loop, because the next read asks for zero bytes and gets 0. With size 0 the loop ends at
     * once with an empty array. If the stream ends early, the unused tail of the buffer stays
     * zero-filled.
     */
    public static byte[] readStream(FileInputStream fs, int size) throws IOException {
        byte[] buffer = new byte[size];
        int total = 0;

        while (true) {
            int read = fs.read(buffer, total, buffer.length - total);
            if (read <= 0) {
                return buffer;
            }

            total += read;
            int remain = fs.available();
            // Example: with size 100, a first read of 60 bytes and available() reporting 80, the
            // 80 bytes exceed the 40 free slots. The buffer grows to 140 and the 60 bytes read so
            // far are copied over.
            if (remain > buffer.length - total) {
                byte[] tmp = new byte[total + remain];
                System.arraycopy(buffer, 0, tmp, 0, total);
                buffer = tmp;
            }
        }
    }

    /**
     * Ignores null, and swallows any exception thrown by close, so it can run in every finally
     * block without hiding the original error.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Calls the setInterceptGMS(int) method on AlarmManager by reflection, resolving it only once,
     * and returns its boolean answer. Returns false and logs when the method is missing or the
     * call fails.
     */
    public static boolean setInterceptGms(int pid) {
        if (alarmManager == null) {
            // appContext must already be set. This lookup sits outside the try block, so a null
            // context throws to the caller.
            alarmManager = (AlarmManager) appContext.getSystemService("alarm");
        }
        boolean result = false;
        try {
            if (setInterceptGmsMethod == null) {
                Class cls = Class.forName("android.app.AlarmManager");
                setInterceptGmsMethod = cls.getMethod("setInterceptGMS", int.class);
                setInterceptGmsMethod.setAccessible(true);
            }
            result = ((Boolean) setInterceptGmsMethod.invoke(alarmManager, pid)).booleanValue();
            VLog.v("GMS", "set " + pid + " to frameworks :" + result);
        } catch (Exception e) {
            VLog.e("GMS", "get interceptalarm method failed " + e.getMessage());
        }
        return result;
    }

    /**
     * Checks whether a name is one of the hyphen-separated entries of a list.
     *
     * @param processName the name to search for.
     * @param serviceNames a string containing names separated by hyphens.
     * @return true if the name is found in the list, false otherwise.
     */
    public static boolean containsToken(String processName, String serviceNames) {
        if (serviceNames != null && processName != null) {
            // Tokens must match exactly. With the list "a-b-c", the name "b" gives true but "a-b"
            // gives false, since split breaks the list at every hyphen; a name containing a hyphen
            // therefore never matches.
            String[] ss = serviceNames.split("-");

            for (int i = 0; i < ss.length; ++i) {
                if (processName.equals(ss[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    public static synchronized void setPatternFlag(long flag, boolean remove) {
        if (remove) {
            // Example: with patternFlags at 5, flag 4 and remove true give 1, while flag 2 and
            // remove false give 7. The new value is then written to the property as a decimal
            // string.
            patternFlags &= ~flag;
        } else {
            patternFlags |= flag;
        }

        // The field is loaded from the property once at start (PemStateManager.initPemEnvironment),
        // so bits persisted earlier are kept.
        SystemProperties.set("persist.sys.pem.pattern.enable", String.valueOf(patternFlags));
    }

    /**
     * Gets the persisted pattern flags.
     *
     * @return the persisted value of pattern flags, or 0 if an error occurs.
     */
    public static long getPatternFlags() {
        try {
            // Reads the system property, not the in-memory patternFlags field.
            return SystemProperties.getLong("persist.sys.pem.pattern.enable", 0L);
        } catch (Exception e) {
            VLog.e("pem", "getGlobalProperties:", e);
            return 0L;
        }
    }

    public abstract SharedPreferences getPrefs(String name, String path);

    public static final class AppCpuRecord {
        /**
         * The empty default never survives, because the only constructor overwrites it, possibly
         * with null.
         */
        public String name = "";
        public int uid;
        public long cpuTime;
        public boolean refreshed;
        public String cldaExtra;
        public String extra;
        public String extraTag;
        public long bootTime;
        public long sleepTime;
        public long wakeCount;

        /**
         * The suspended argument is stored in refreshed. Arguments follow the order extra,
         * cldaExtra and then wakeCount, sleepTime, which differs from the field order, so
         * positional calls must follow this parameter list.
         */
        public AppCpuRecord(String name, int uid, long cpuTime, boolean suspended, String extra, String cldaExtra, String extraTag, long bootTime, long wakeCount, long sleepTime) {
            this.name = name;
            this.uid = uid;
            this.cpuTime = cpuTime;
            this.refreshed = suspended;
            this.extra = extra;
            this.cldaExtra = cldaExtra;
            this.extraTag = extraTag;
            this.bootTime = bootTime;
            this.wakeCount = wakeCount;
            this.sleepTime = sleepTime;
        }

        /**
         * Returns a string representation of the AppCpuRecord.
         *
         * @return A string representing the AppCpuRecord object.
         */
        @Override
        public final String toString() {
            // Prints only name, uid, cpuTime, extra and cldaExtra. The timing, wake-count, tag and
            // refreshed fields are left out.
            return "name " + this.name + " uid " + this.uid + " cputime " + this.cpuTime + " extra " + this.extra + " cldaExtra " + this.cldaExtra;
        }
    }

     public static class CpuRecord {
        public long time;
        public String label;

        public CpuRecord(long time, String label) {
            this.time = time;
            this.label = label;
        }
    }

    public static class ProcessCpuInfo extends CpuRecord {
        public String processName;
        public int uid;
        public int pid;

        public long cpuTime;

        /**
         * Passes cpuTime and processName to CpuRecord as time and label, so each value is held
         * twice. Changing one copy later leaves the other as it was.
         */
        public ProcessCpuInfo(String processName, int uid, int pid, long cpuTime) {
            super(cpuTime, processName);
            this.processName = processName;
            this.uid = uid;
            this.pid = pid;
            this.cpuTime = cpuTime;
        }

        @Override
        public String toString() {
            return "ProcessCpuinfo{cputime=" + this.cpuTime + ", uid=" + this.uid + ", pid=" + this.pid + ", processname='" + this.processName + "'}";
        }
    }
}

/*
 * Attributes screen and GPU energy to the app uid that is in the foreground. It builds this on
 * system-wide collectors: screen-on and wake timers, brightness buckets or an OLED pixel integral,
 * and GPU frequency counters. StatsHandler handles events on its own thread and moves all of these
 * forward together. The last* baselines record the system totals at the moment the current uid was
 * last credited, and syncData moves each rise into that uid's UidStats. Queries take a which
 * selector: 0 gives the total, 2 subtracts the snapshot, and any other value subtracts the base
 * loaded from a parcel.
 */
package com.vivo.pem.stats;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.SparseArray;

import com.android.internal.os.PowerProfile;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import vivo.util.VLog;

/**
 * Singleton reached through the static instance field. Its getters and the parcel methods only
 * give meaningful values after start has finished.
 */
public final class ExtBatteryStats {
    private final String wifiApKey = "wifi.ap";
    /**
     * Power-profile array key; publish reads one value per GPU frequency index from it.
     */
    private final String gpuActiveKey = "gpu.active";
    /**
     * Power-profile key whose positive value turns on OLED pixel accounting, but only below SDK
     * 28.
     */
    private final String oledKey = "screen.is.oled";
    /**
     * Power-profile key whose integer value picks the GPU counter files in publish: 0, 1 or 2.
     * Values above 2 turn GPU stats off.
     */
    private final String gpuConfigKey = "gpu.config";
    private final String logTag = "ExtBatteryStats";

    /**
     * Set by init and set back to null by start when the device is not supported, so static
     * callers check enabled before using it.
     */
    public static ExtBatteryStats instance;
    /**
     * UidStats of the uid whose activity resumed most recently; syncData credits it with the
     * system-wide rises since the baselines below.
     */
    private UidStats currentUid = null;
    /**
     * Per-uid entries keyed by uid, created on the first resume. writeStats, readStats and message
     * 3 synchronize on this array.
     */
    private final SparseArray<UidStats> uidStats = new SparseArray<>();
    /**
     * These four baselines hold system screen power, realtime, GPU power and weighted GPU time at
     * the moment the current uid was last credited. Every per-uid delta is measured against them.
     */
    private double lastScreenPower = 0.0;
    private long lastResumeTime = 0;
    private double lastGpuPower = 0.0;
    private long lastGpuTime = 0;
    /**
     * Becomes true only at the end of a successful start, so public getters return zero until
     * every collector exists.
     */
    public static boolean enabled;
    private PowerProfile powerProfile;
    private StateTimer screenOnTimer;
    private StateTimer wakeTimer;
    private boolean brightnessEnabled = false;
    private BrightnessStats brightnessStats;
    private boolean wakeEnabled = true;
    private GpuStats gpuStats;
    private boolean gpuEnabled = false;
    /**
     * Handler on the pem_extbatterystats thread; it stays null when start returns early.
     */
    public static StatsHandler handler;
    public static boolean oledEnabled;
    private OledStats oledStats;

    /**
     * Registered for WIFI_AP_STATE_CHANGED at the end of start and unregistered in stop.
     */
    private BroadcastReceiver apReceiver = new ApStateReceiver(this);

    /**
     * After this call, instance is null if the platform check or the power profile rules the
     * device out.
     */
    public static void init() {
        instance = new ExtBatteryStats();
        instance.start();
    }

    private void start() {
        boolean torun = isSupported();
        if (PemCore.isAndroid9) {
            VLog.v(logTag, "ExtBatteryStats torun = " + torun);
        }

        if (torun) {
            powerProfile = new PowerProfile(PemCore.appContext);
            // The profile must carry a positive is.pem entry. Otherwise the profile and the
            // instance are dropped and enabled stays false.
            torun = torun && powerProfile.getAveragePower("is.pem") > 0;
        }

        if (!torun) {
            powerProfile = null;
            instance = null;
            enabled = torun;
            if (PemCore.isAndroid9) {
                VLog.v(logTag, "ExtBatteryStats RUN = " + enabled);
            }
            return;
        }

        // OLED pixel accounting is forced off from SDK 28 on. TFT_RUN is its complement, so
        // brightness buckets take over.
        boolean OLED_RUN = powerProfile.getAveragePower(oledKey) > 0;
        if (PemCore.sdkVersion >= 28) {
            OLED_RUN = false;
        }
        boolean TFT_RUN = !OLED_RUN;
        boolean gpuPathConfig = PemUtils2.gpuFreqArrayPath != null;
        // The non-short-circuit | evaluates both sides. Example: gpu.config 0 with
        // gpuFreqArrayPath set gives GPU_RUN true, and publish then uses the PemUtils2 paths.
        boolean GPU_RUN = powerProfile.getAveragePower(gpuConfigKey) > 0 | gpuPathConfig;
        if (PemCore.isAndroid9) {
            VLog.v(logTag, "OLED_RUN = " + OLED_RUN + ", TFT_RUN = " + TFT_RUN
                    + ", GPU_RUN = " + GPU_RUN + ", gpuPathConfig " + gpuPathConfig);
        }

        // The stats thread and the static handler are created before any collector.
        HandlerThread thread = new HandlerThread("pem_extbatterystats");
        thread.start();
        handler = new StatsHandler(thread.getLooper());

        if (OLED_RUN) {
            instance.oledStats = new OledStats();
            instance.oledStats.startThread();
            oledEnabled = true;
        }

        if (TFT_RUN) {
            instance.brightnessStats = new BrightnessStats();
            brightnessEnabled = true;
        }
        // GpuStats is built even when GPU_RUN is false, because syncData, reset and the screen
        // messages call it unconditionally. Its getters return zero while gpuEnabled is false.
        instance.gpuStats = new GpuStats();
        if (GPU_RUN) {
            gpuEnabled = instance.gpuStats.publish();
            if (PemCore.isAndroid9) {
                VLog.d(logTag, "gpu stats publish success ? " + gpuEnabled);
            }
        }

        instance.screenOnTimer = new StateTimer();
        instance.wakeTimer = new StateTimer();
        // The receiver is registered last, just before enabled is set.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        PemCore.appContext.registerReceiver(apReceiver, mIntentFilter);
        enabled = torun;
    }

    /**
     * Does nothing unless start finished. quitSafely lets messages that are already due run before
     * the stats looper ends.
     */
    public void stop() {
        if (!enabled) {
            return;
        }
        enabled = false;
        PemCore.appContext.unregisterReceiver(apReceiver);
        if (oledEnabled) {
            instance.oledStats.stopThread();
        }
        handler.getLooper().quitSafely();
    }

    /**
     * The do/while(false) runs once. SDK 30 and above check PemCore.osVersion, and older versions
     * check the platform version.
     */
    public static boolean isSupported() {
        boolean torun = false;
        do {
            // With the core default flag off, the loop ends without a version check and false is
            // returned.
            torun = PemCore.enabledByDefault;
            if (torun) {
                if (PemCore.sdkVersion >= 30) {
                    torun = checkPlatformPower();
                } else {
                    torun = checkPowerLevel();
                }
                break;
            }
        } while (false);
        return torun;
    }

    /**
     * Example: a platform version of 2.4 gives false, and 2.5 gives true.
     */
    public static boolean checkPowerLevel() {
        return PemUtils2.getPlatformVersion() >= 2.5;
    }

    /**
     * Same 2.5 threshold as checkPowerLevel, read from PemCore.osVersion instead.
     */
    public static boolean checkPlatformPower() {
        return PemCore.osVersion >= 2.5;
    }

    /**
     * Returns the uid's committed screen power. While the uid is foreground with the screen on and
     * on battery, it adds the uncommitted rise in system screen power since lastScreenPower.
     * Nothing is written back. Example: committed 300, baseline 1200 and current 1500 give 600; a
     * current value of 1100 gives 300.
     */
    private double computeScreenPower(UidStats uidEntry, long now) {
        if (uidEntry.foreground && StateBase.SCREEN && StateBase.BATTERY) {
            double curScreenPower = getSystemPower(now, 0);
            if (curScreenPower > lastScreenPower) {
                return uidEntry.screenPower + (curScreenPower - lastScreenPower);
            }
        }
        return uidEntry.screenPower;
    }

    /**
     * Moves the system-wide rises in screen and GPU power since the baselines into currentUid. It
     * then advances all four baselines to now, so the same interval is never credited twice. Time
     * moves only together with power: if screen power did not rise, screen time is not added
     * either.
     */
    private void syncData(long curRealTime) {
        double curScreenPower = getSystemPower(curRealTime, 0);
        if (currentUid != null) {
            if (curScreenPower > lastScreenPower) {
                currentUid.screenPower += (curScreenPower - lastScreenPower);
                currentUid.screenTime += (curRealTime - lastResumeTime);
            }
        }

        long curGpuTime = gpuStats.getWeightedTime(curRealTime, 0);
        double curGpuPower = gpuStats.getGpuPower(curRealTime, 0);
        if (currentUid != null) {
            if (curGpuPower > lastGpuPower) {
                currentUid.gpuPower += (curGpuPower - lastGpuPower);
                currentUid.gpuTime += (curGpuTime - lastGpuTime);
            }
        }

        if (PemCore.isAndroid9 && currentUid != null) {
            VLog.v(logTag, "syncData mVUid.mUid = " + currentUid.uid
                    + ", mVUid.mTotalScreenPower = " + currentUid.screenPower/3600.0 + "mAh"
                    + ", curScreenPower = " + curScreenPower + "mAs"
                    + ", mLastResumeScreenPower = " + lastScreenPower + "mAs"
                    + ", curRealTime = " + curRealTime + "ms"
                    + ", mLastResumeScreenTime = " + lastResumeTime + "ms"
                    + ", mVUid.mTotalGpuPower = " + currentUid.gpuPower/3600.0 + "mAh"
                    + ", curGpuPower = " + curGpuPower + "mAs"
                    + ", mLastResumeGpuPower = " + lastGpuPower + "mAs"
                    + ", curGpuTime = " + curGpuTime + "ms"
                    + ", mLastResumeGpuTime = " + lastGpuTime + "ms");
        }

        // Baselines advance even when no uid is current, so time with no foreground uid is
        // credited to nobody.
        lastScreenPower = curScreenPower;
        lastResumeTime = curRealTime;
        lastGpuPower = curGpuPower;
        lastGpuTime = curGpuTime;
    }

    /**
     * Like computeScreenPower but for elapsed realtime since lastResumeTime. A clock that is not
     * past the baseline adds nothing.
     */
    private long computeScreenTime(ExtBatteryStats.UidStats uidEntry, long curRealTime) {
        if (uidEntry.foreground && StateBase.SCREEN && StateBase.BATTERY) {
            if (curRealTime > lastResumeTime) {
                return uidEntry.screenTime + (curRealTime - lastResumeTime);
            }
        }
        return uidEntry.screenTime;
    }

    /**
     * A negative uid asks for the system-wide total, and an unknown uid gives 0. which 2 subtracts
     * the uid's snapshot; any other non-zero value subtracts the base set when the entry was read
     * from a parcel.
     */
    public double getScreenPower(int uid, long curRealTime, int which) {
        if (!enabled) return 0.0;
        if (uid < 0) {
            return getSystemPower(curRealTime, which);
        }
        ExtBatteryStats.UidStats uidEntry = uidStats.get(uid);
        if (uidEntry == null) {
            return 0.0;
        }
        double param = computeScreenPower(uidEntry, curRealTime);
        if (which == 2) {
            param -= uidEntry.screenPowerSnapshot;
        } else if (which != 0) {
            param -= uidEntry.screenPowerBase;
        }

        return param;
    }

    /**
     * Zeroes every uid counter but keeps the entries. Message 0 calls it after zeroing the timers
     * and GPU arrays, so the baselines taken here start from those zeroed totals.
     */
    public void reset(long curRealTime) {
        // This first pass drops null values from the sparse array.
        for (int i = 0; i < uidStats.size(); i++) {
            if (uidStats.valueAt(i) == null) {
                uidStats.removeAt(i);
            }
        }

        for (int i = 0, size = uidStats.size(); i < size; i++) {
            ExtBatteryStats.UidStats uidEntry = uidStats.valueAt(i);
            if (uidEntry == null) continue;
            uidEntry.screenPowerBase = 0.0;
            uidEntry.screenPowerSnapshot = 0.0;
            uidEntry.screenPower = 0.0;
            uidEntry.screenTimeBase = 0;
            uidEntry.screenTimeSnapshot = 0;
            uidEntry.screenTime = 0;
            uidEntry.gpuPowerBase = 0.0;
            uidEntry.gpuPowerSnapshot = 0.0;
            uidEntry.gpuPower = 0.0;
            uidEntry.gpuTimeBase = 0;
            uidEntry.gpuTimeSnapshot = 0;
            uidEntry.gpuTime = 0;
        }

        // The screen power baseline goes to 0 to match the zeroed screen collectors. The GPU time
        // baseline is re-read rather than assumed to be zero.
        lastResumeTime = curRealTime;
        lastScreenPower = 0.0;
        lastGpuTime = gpuStats.getWeightedTime(curRealTime, 0);
        lastGpuPower = 0.0;
    }

    /**
     * Same selection as getScreenPower; a negative uid returns the screen-on timer itself.
     */
    public long getScreenTime(int uid, long curRealTime, int which) {
        if (!enabled) return 0;
        if (uid < 0) {
            return screenOnTimer.getTime(curRealTime, which);
        }
        ExtBatteryStats.UidStats uidEntry = uidStats.get(uid);
        if (uidEntry == null) {
            return 0;
        }
        long param = computeScreenTime(uidEntry, curRealTime);
        if (which == 2) {
            param -= uidEntry.screenTimeSnapshot;
        } else if (which != 0) {
            param -= uidEntry.screenTimeBase;
        }
        return param;
    }

    /**
     * Captures all four baselines at the current realtime before marking the uid foreground, so
     * its share starts from this moment. Creates the entry the first time the uid is seen.
     */
    private void activateUid(int uid) {
        lastResumeTime = SystemClock.elapsedRealtime();
        lastScreenPower = getSystemPower(lastResumeTime, 0);
        lastGpuTime = gpuStats.getWeightedTime(lastResumeTime, 0);
        lastGpuPower = gpuStats.getGpuPower(lastResumeTime, 0);

        currentUid = uidStats.get(uid);
        if (currentUid == null) {
            currentUid = new ExtBatteryStats.UidStats(uid);
            uidStats.put(uid, currentUid);
        }
        currentUid.foreground = true;
    }

    /**
     * Per-uid counters in three layers: the running value, a base set to the value read from a
     * parcel, and a snapshot taken by message 9.
     */
    final class UidStats {
        public int uid = -1;
        public boolean foreground = false;
        public double screenPower = 0.0;
        public double screenPowerBase = 0.0;
        public double screenPowerSnapshot = 0.0;
        public long screenTime = 0;
        public long screenTimeBase = 0;
        public long screenTimeSnapshot = 0;
        public double gpuPower = 0.0;
        public double gpuPowerBase = 0.0;
        public double gpuPowerSnapshot = 0.0;
        public long gpuTime = 0;
        public long gpuTimeBase = 0;
        public long gpuTimeSnapshot = 0;

        UidStats(int uid) {
            this.uid = uid;
        }

        UidStats() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Each base copies the
         * loaded running value, so which values other than 0 and 2 report only what accrued after
         * the load. Example: screenPower loaded as 500 and rising to 650 reports 150.
         */
        void readFromParcel(Parcel in) {
            this.uid = in.readInt();
            this.screenPower = in.readDouble();
            this.screenPowerBase = this.screenPower;
            this.screenPowerSnapshot = in.readDouble();
            this.screenTime = in.readLong();
            this.screenTimeBase = this.screenTime;
            this.screenTimeSnapshot = in.readLong();
            this.gpuPower = in.readDouble();
            this.gpuPowerBase = this.gpuPower;
            this.gpuPowerSnapshot = in.readDouble();
            this.gpuTime = in.readLong();
            this.gpuTimeBase = this.gpuTime;
            this.gpuTimeSnapshot = in.readLong();
        }

        /**
         * Base values are not written; readFromParcel rebuilds them from the running values.
         */
        void writeToParcel(Parcel out) {
            out.writeInt(this.uid);
            out.writeDouble(this.screenPower);
            out.writeDouble(this.screenPowerSnapshot);
            out.writeLong(this.screenTime);
            out.writeLong(this.screenTimeSnapshot);
            out.writeDouble(this.gpuPower);
            out.writeDouble(this.gpuPowerSnapshot);
            out.writeLong(this.gpuTime);
            out.writeLong(this.gpuTimeSnapshot);
        }
    }

    /**
     * Accumulates milliseconds of realtime while started. Intervals count only on battery, except
     * through accumulate.
     */
    final class StateTimer {
        private boolean enabled = false;
        private long total = 0;
        private long baseTotal = 0;
        private long snapshotTotal = 0;
        private long lastTimestamp = 0;

        /**
         * Adds the open interval since lastTimestamp without committing it, and only on battery.
         */
        private long computeTime(long curRealTime) {
            if (enabled && StateBase.BATTERY) {
                return total + (curRealTime - lastTimestamp);
            }
            return total;
        }

        /**
         * Folds the open interval into total whatever the battery state, unlike update.
         */
        public void accumulate(long curRealTime) {
            if (enabled) {
                total += (curRealTime - lastTimestamp);
                lastTimestamp = curRealTime;
            }
        }

        public void update(long curRealTime) {
            if (enabled && StateBase.BATTERY) {
                total += (curRealTime - lastTimestamp);
                lastTimestamp = curRealTime;
            }
        }

        /**
         * A second start while running keeps the earlier timestamp, so repeated start events do
         * not lose time.
         */
        public void start(long now) {
            if (!enabled) {
                enabled = true;
                lastTimestamp = now;
            }
        }

        /**
         * The open interval is added only on battery. Off battery, the timer stops without
         * counting it.
         */
        public void stop(long now) {
            if (enabled) {
                enabled = false;
                if (StateBase.BATTERY) {
                    total += (now - lastTimestamp);
                }
            }
        }

        /**
         * Records total as the reference for which 2 and restarts the open interval at now.
         */
        public void snapshot(long now) {
            snapshotTotal = total;
            lastTimestamp = now;
        }

        void reset(long now) {
            total = 0;
            snapshotTotal = 0;
            baseTotal = 0;
            lastTimestamp = now;
        }

        /**
         * which 0 gives the full total, 2 the amount since the snapshot, and other values the
         * amount since readFromParcel.
         */
        public long getTime(long now, int which) {
            long param = computeTime(now);
            if (which == 2) param -= snapshotTotal;
            else if (which != 0) param -= baseTotal;
            return param;
        }

        /**
         * baseTotal is not written; readFromParcel rebuilds it from total.
         */
        public void writeToParcel(Parcel out) {
            out.writeLong(total);
            out.writeLong(snapshotTotal);
        }

        public void readFromParcel(Parcel in) {
            total = in.readLong();
            baseTotal = total;
            snapshotTotal = in.readLong();
            // The open interval restarts at the current realtime, so time before the load is not
            // counted again.
            lastTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Splits screen-on time across five equal brightness buckets, each with its own StateTimer.
     * Only the bucket of the current brightness runs.
     */
    final class BrightnessStats {
        private int currentBucket = -1;
        /**
         * Bucket width is 255 / 5 = 51 levels.
         */
        private int bucketSize = 255 / 5;
        private final StateTimer[] buckets = new ExtBatteryStats.StateTimer[5];

        BrightnessStats() {
            bucketSize = 255 / 5;
            for (int i = 0; i < 5; ++i) {
                buckets[i] = new StateTimer();
            }
        }

        public void setBrightness(int brightness, long now) {
            // Example: brightness 130 gives 130 / 51 = 2. Brightness 255 gives 5, clamped to
            // bucket 4, and -60 gives -1, clamped to 0.
            int bt = brightness / bucketSize;
            if (bt < 0) {
                bt = 0;
            } else if (bt >= 5) {
                bt = 5 - 1;
            }
            // With the screen off, the bucket index is still recorded but no timer starts;
            // startCurrent picks it up at screen on.
            if (currentBucket != bt) {
                if (StateBase.SCREEN) {
                    if (currentBucket >= 0) {
                        buckets[currentBucket].stop(now);
                    }
                    buckets[bt].start(now);
                }
                currentBucket = bt;
            }
        }

        public void stopCurrent(long now) {
            if (currentBucket >= 0) {
                buckets[currentBucket].stop(now);
            }
        }

        public void startCurrent(long now) {
            if (currentBucket >= 0) {
                buckets[currentBucket].start(now);
            }
        }

        public void updateCurrent(long now) {
            if (currentBucket >= 0) {
                buckets[currentBucket].update(now);
            }
        }

        public void snapshotAll(long now) {
            for (int i = 0; i < 5; ++i) {
                buckets[i].snapshot(now);
            }
        }

        void resetAll(long now) {
            for (int i = 0; i < 5; ++i) {
                buckets[i].reset(now);
            }
        }

        public void writeToParcel(Parcel out) {
            for (int i = 0; i < 5; ++i) {
                buckets[i].writeToParcel(out);
            }
        }

        /**
         * bucket must be in 0 to 4, as the array is indexed directly.
         */
        public long getTime(int bucket, long now, int which) {
            return buckets[bucket].getTime(now, which);
        }

        public void accumulateCurrent(long now) {
            if (currentBucket >= 0) {
                buckets[currentBucket].accumulate(now);
            }
        }

        public void readFromParcel(Parcel in) {
            for (int i = 0; i < 5; ++i) {
                buckets[i].readFromParcel(in);
            }
        }
    }

    /**
     * Tracks time spent at each GPU frequency by reading kernel counter files. It keeps
     * per-frequency totals with base and snapshot copies. It turns them into weighted time and
     * energy using per-frequency powers from the power profile.
     */
    final class GpuStats {
        private final int maxEntries = 100;
        private int freqCount;
        /**
         * Counter file paths for gpu.config 1 and 2. The frequency list path is derived by
         * replacing the active_time suffix.
         */
        private final String procActiveTimePath = "/proc/gpufreq/gpu_active_time";
        private final String kgslActiveTimePath = "/sys/class/kgsl/kgsl-3d0/gpu_active_time";
        private String freqArrayPath;
        private String activeTimePath;
        /**
         * All four per-frequency arrays have freqCount entries. lastActiveTime holds the divided
         * raw counter from the previous read.
         */
        private long[] activeTime;
        private long[] activeTimeBase;
        private long[] activeTimeSnapshot;
        private long[] lastActiveTime;
        /**
         * 256-byte buffer allocated by publish; readFileToken reads at most this much of any file.
         */
        private byte[] readBuffer;
        private int gpuConfig;
        /**
         * While false, reads only refresh lastActiveTime and add nothing to activeTime.
         */
        private boolean accumulating;
        private long lastUpdate = 0;
        /**
         * gpuPowers holds the profile power per frequency, and gpuWeights holds it as a percentage
         * of the first frequency's power.
         */
        private double[] gpuPowers;
        private long[] gpuWeights;

        GpuStats() {
            // A freqCount of -1 makes publish allocate the arrays on its first run.
            ExtBatteryStats.GpuStats.this.freqCount = -1;
            ExtBatteryStats.GpuStats.this.accumulating = true;
        }

        /**
         * Counts the space-separated tokens of the frequency list that parse as longs; tokens that
         * fail to parse are logged and skipped. An unreadable file gives 0.
         */
        private int countFreqs() {
            int length = 0;

            String input = readFileToken(freqArrayPath, '\0');
            if (input != null) {
                StringTokenizer st = new StringTokenizer(input, " ");
                while (st.hasMoreElements()) {
                    String s = st.nextToken();
                    try {
                        long freq = Long.parseLong(s);
                        if (PemCore.isAndroid9) {
                            VLog.v(logTag, "tmpLength = " + length + ", freq = " + freq);
                        }
                        ++length;
                    } catch (NumberFormatException e) {
                        VLog.e(logTag, "Unable to parse ", e);
                    } catch (Exception e) {

                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v(logTag, "tmpLength = " + length);
                }
            }
            return length;
        }

        /**
         * Reads at most freqCount counters and divides each by 1000. While accumulating, it adds
         * the rise since the previous read. It is synchronized so that concurrent callers do not
         * apply the same rise twice.
         */
        private synchronized void updateActiveTime() {
            String input = readFileToken(activeTimePath, '\0');
            if (input != null) {
                StringTokenizer st = new StringTokenizer(input, " ");
                int i = 0;
                // The loop stops once freqCount counters have been stored; any extra tokens are
                // ignored.
                while (st.hasMoreElements() && i < freqCount) {
                    String s = st.nextToken();
                    try {
                        long ms = Long.parseLong(s)/1000;
                        if (accumulating) {
                            // Example: a previous divided value of 5000 and a new one of 8000 add
                            // 3000 to that frequency.
                            activeTime[i] += (ms - lastActiveTime[i]);
                        }
                        lastActiveTime[i] = ms;
                        ++i;
                    } catch (NumberFormatException e) {
                        VLog.e(logTag, "Unable to parse ", e);
                    } catch (Exception e) {

                    }
                }
            }

        }

        /**
         * Counts up to now, then stops accumulating, even off battery.
         */
        public void pause() {
            updateActiveTime();
            accumulating = false;
        }

        /**
         * Counts up to now only on battery, then stops accumulating.
         */
        public void suspend() {
            if (StateBase.BATTERY) {
                updateActiveTime();
            }
            accumulating = false;
        }

        /**
         * After suspend or pause, the read runs while accumulating is still false. It only
         * refreshes the raw counters, so the screen-off period is skipped.
         */
        public void resume() {
            if (StateBase.BATTERY) {
                updateActiveTime();
            }
            accumulating = true;
        }

        public void update() {
            if (StateBase.BATTERY) {
                updateActiveTime();
            }
        }

        /**
         * Brings the totals up to date, copies them as the which-2 reference and turns
         * accumulation back on.
         */
        public void snapshot() {
            updateActiveTime();
            accumulating = true;
            for (int i = 0; i < freqCount; ++i) {
                activeTimeSnapshot[i] = activeTime[i];
            }
        }

        /**
         * Chooses the counter files from gpu.config, sizes the arrays from the frequency list,
         * primes the raw counters and loads per-frequency powers. It returns false and clears
         * gpuEnabled when the config is above 2 or no frequency can be parsed.
         */
        public boolean publish() {
            gpuConfig = (int) powerProfile.getAveragePower(gpuConfigKey);
            if (gpuConfig > 2) {
                gpuEnabled = false;
                if (PemCore.isAndroid9) {
                    VLog.e(logTag, "GpuStats publish flags = " + gpuConfig);
                }
                return false;
            }

            if (gpuConfig == 1) {
                freqArrayPath = procActiveTimePath.replace("active_time", "freq_array");
                activeTimePath = procActiveTimePath;
            }

            if (gpuConfig == 2) {
                freqArrayPath = kgslActiveTimePath.replace("active_time", "available_frequencies");
                activeTimePath = kgslActiveTimePath;
            }

            if (gpuConfig == 0) {
                freqArrayPath = PemUtils2.gpuFreqArrayPath;
                activeTimePath = PemUtils2.gpuActiveTimePath;
            }

            // The buffer must exist before countFreqs and updateActiveTime read files.
            readBuffer = new byte[256];
            int length = countFreqs();
            // Arrays are kept when the count matches a previous publish, so accumulated totals
            // survive.
            if (freqCount <= 0 || freqCount != length) {
                freqCount = length;
                if (freqCount <= 0) {
                    gpuEnabled = false;
                    if (PemCore.isAndroid9) {
                        VLog.e(logTag, "GpuStats parserLength error, mLength = " + freqCount);
                    }
                    return false;
                }
                if (PemCore.isAndroid9) {
                    VLog.v(logTag, "mLength = " + freqCount);
                }
                activeTime = new long[freqCount];
                activeTimeBase = new long[freqCount];
                activeTimeSnapshot = new long[freqCount];
                lastActiveTime = new long[freqCount];
            }
            // The first read only records the current counters, so time before publish is not
            // counted.
            boolean wasAccumulating = accumulating;
            accumulating = false;
            updateActiveTime();
            accumulating = wasAccumulating;
            gpuWeights = new long[freqCount];
            gpuPowers = new double[freqCount];
            for (int i = 0; i < freqCount; i++) {
                // A zero profile power becomes 1, and weights are percentages of index 0. Example:
                // powers 200, 300 and 500 give weights 100, 150 and 250.
                gpuPowers[i] = powerProfile.getAveragePower(gpuActiveKey, i);
                if (PemCore.isAndroid9) {
                    VLog.v(logTag, "mPower[" + i + "] = " + gpuPowers[i]);
                }
                if (gpuPowers[i] == 0) {
                    gpuPowers[i] = 1;
                }
                gpuWeights[i] = (long) (gpuPowers[i] * 100 / gpuPowers[0]);
            }

            return true;
        }

        /**
         * The counters are read first, so the new zero starts from the current raw values.
         */
        void reset() {
            updateActiveTime();
            for (int i = 0; i < freqCount; ++i) {
                activeTime[i] = 0;
                activeTimeSnapshot[i] = 0;
                activeTimeBase[i] = 0;
            }
        }

        /**
         * Returns a fresh array of freqCount entries, or null while GPU stats are off. which 2
         * subtracts the snapshot, any other non-zero value subtracts the base, and 0 copies the
         * totals. Each loop is bounded by the shorter array.
         */
        public long[] getActiveTimes(int which) {
            if (gpuEnabled) {
                long[] actTime = new long[freqCount];
                if (StateBase.BATTERY) {
                    updateActiveTime();
                }

                if (which == 2) {
                    int num = activeTime.length > activeTimeSnapshot.length ? activeTimeSnapshot.length : activeTime.length;
                    for (int i = 0; i < num; ++i) {
                        actTime[i] = activeTime[i] - activeTimeSnapshot[i];
                    }
                } else if (which != 0) {
                    int num = activeTime.length > activeTimeBase.length ? activeTimeBase.length : activeTime.length;
                    for (int i = 0; i < num; ++i) {
                        actTime[i] = activeTime[i] - activeTimeBase[i];
                    }
                } else if (activeTime != null) {
                    System.arraycopy(activeTime, 0, actTime, 0, activeTime.length > actTime.length ? actTime.length : activeTime.length);
                }

                return actTime;
            }
            return null;
        }

        /**
         * Sums each frequency's time scaled by its weight percentage, then divides by 1000.
         * Example: weights 100 and 200 with times 3000 and 1000 give 3000 + 2000 = 5000, so the
         * result is 5. Integer division drops remainders at both steps.
         */
        public long getWeightedTime(long curRealTime, int which) {
            long param = 0;
            if (gpuEnabled) {
                long[] activeTimes = getActiveTimes(which);
                int length = gpuWeights.length > activeTimes.length ? activeTimes.length : gpuWeights.length;

                for (int i = 0; i < length; i++) {
                    param += gpuWeights[i] * activeTimes[i] / 100;
                }
                param = param / 1000;
            }
            return param;
        }

        /**
         * Writes a marker, the frequency count, then the totals and snapshot arrays only when the
         * count is positive; readFromParcel expects this layout.
         */
        public void writeToParcel(Parcel out) {
            out.writeInt(90529);
            out.writeInt(ExtBatteryStats.GpuStats.this.freqCount);
            if (ExtBatteryStats.GpuStats.this.freqCount > 0) {
                out.writeLongArray(ExtBatteryStats.GpuStats.this.activeTime);
                out.writeLongArray(ExtBatteryStats.GpuStats.this.activeTimeSnapshot);
            }
        }

        /**
         * Sums power times time over all frequencies and divides by 1,000,000; the logs label the
         * result mAs. which 0 uses the live totals without reading the files. Example: power 200
         * for a time of 5,000,000 gives 1000.
         */
        public double getGpuPower(long curRealTime, int which) {
            double param = 0;
            if (gpuEnabled) {
                long[] activeTimes;
                if (which == 0)
                    activeTimes = activeTime;
                else {
                    if (StateBase.BATTERY) {
                        updateActiveTime();
                    }
                    activeTimes = getActiveTimes(which);
                }

                int length = gpuPowers.length > activeTimes.length ? activeTimes.length : gpuPowers.length;

                for (int i = 0; i < length; i++) {
                    param += gpuPowers[i] * activeTimes[i] / 1000000;
                }
            }
            return param;
        }

        /**
         * The data is ignored unless the marker matches. A stored count is adopted only if none is
         * known yet, and a count that differs from the known one stops the read after the count.
         */
        public void readFromParcel(Parcel in) {
            if (in.readInt() != 90529) {
                return;
            }
            int v = in.readInt();
            if (freqCount <= 0) {
                freqCount = v;
            }
            if (PemCore.isAndroid9) {
                VLog.v(logTag, "mLength = " + freqCount);
            }
            if (freqCount <= 0 || freqCount != v) {
                return;
            }
            if (activeTime == null) {
                activeTime = new long[freqCount];
                activeTimeBase = new long[freqCount];
                activeTimeSnapshot = new long[freqCount];
                lastActiveTime = new long[freqCount];
            }
            in.readLongArray(activeTime);
            // The base copies the loaded totals, so which values other than 0 and 2 count only
            // time after the load.
            System.arraycopy(activeTime, 0, activeTimeBase, 0, activeTimeBase.length > activeTime.length ? activeTime.length : activeTimeBase.length);
            in.readLongArray(activeTimeSnapshot);
        }


        /**
         * Reads one chunk of up to readBuffer.length bytes and returns the text before the first
         * endChar, or the whole chunk if none is found. Returns null on any exception or an empty
         * read. StrictMode allows disk reads for this call, and the previous policy is restored in
         * finally.
         */
        private String readFileToken(String path, char endChar) {
            FileInputStream fis = null;
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                fis = new FileInputStream(path);
                int num = fis.read(readBuffer);
                fis.close();
                if (num > 0) {
                    int i;
                    for (i = 0; i < num; i++) {
                        if (readBuffer[i] == endChar) {
                            break;
                        }
                    }
                    return new String(readBuffer, 0, i);
                }
            } catch (Exception e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                StrictMode.setThreadPolicy(oldPolicy);
            }
            return null;
        }

    }

    /**
     * Integrates OLED panel power from a native per-pixel power reading on its own handler thread.
     * Each closing message ends a time piece: the piece's energy is added to accumulatedPower, and
     * the current reading starts the next piece.
     */
    final class OledStats {
        /**
         * Stays true until the native library loads; while true, every message except msgInit is
         * dropped.
         */
        public boolean enabled = true;
        public OledHandler handler;
        /**
         * After the first failed load, up to three reloads are scheduled, so at most four attempts
         * are made.
         */
        private int retryCount = 3;
        /**
         * resumePower is the base loaded from a parcel, and snapshotPower is the which-2
         * reference.
         */
        double resumePower;
        double snapshotPower;
        double accumulatedPower;
        /**
         * lastTime, in uptime milliseconds, and pixPower mark the start of the open piece; the
         * handler updates them under this object's monitor.
         */
        long lastTime;
        double pixPower;
        public final String samplesKey = "samples";
        public final String selfKey = "self";
        public final String whiteKey = "white";
        public final String blackKey = "black";
        public final String redKey = "red";
        public final String greenKey = "green";
        public final String blueKey = "blue";
        public final int msgPieceStart = 1;
        public final int msgPieceScreenOn = 2;
        public final int msgPieceTick = 3;
        public final int msgPieceEnd = 4;
        public final int msgPeriodic = 5;
        public final int msgPause = 6;
        public final int msgInit = 7;
        /**
         * While on battery with the screen on, a periodic piece is posted every 60,000 ms.
         */
        public final long periodMs = 60 * 1000;

        /**
         * Closes the open piece now with a periodic message, on battery with the screen on;
         * requestTick does the same.
         */
        public void requestPieceUpdate() {
            if (StateBase.BATTERY && StateBase.SCREEN) {
                requestMessage(ExtBatteryStats.OledStats.this.msgPeriodic);
            }
        }

        /**
         * Sends msgPieceEnd, which closes the open piece like a periodic message.
         */
        public void requestScreenOn() {
            if (StateBase.SCREEN) {
                requestMessage(ExtBatteryStats.OledStats.this.msgPieceEnd);
            }
        }

        public void requestTick() {
            if (StateBase.BATTERY && StateBase.SCREEN) {
                requestMessage(ExtBatteryStats.OledStats.this.msgPeriodic);
            }
        }

        /**
         * msgPause closes the piece using only its starting reading.
         */
        public void requestPause() {
            if (StateBase.BATTERY) {
                requestMessage(ExtBatteryStats.OledStats.this.msgPause);
            }
        }

        /**
         * Cancels any pending periodic piece and opens a new piece after 100 ms, without adding
         * energy.
         */
        public void requestPeriodic() {
            if (StateBase.BATTERY) {
                if (handler.hasMessages(ExtBatteryStats.OledStats.this.msgPeriodic)) {
                    handler.removeMessages(ExtBatteryStats.OledStats.this.msgPeriodic);
                }
                Message msg = handler.obtainMessage(ExtBatteryStats.OledStats.this.msgPieceTick);
                handler.sendMessageDelayed(msg, 100);
            }
        }

        /**
         * Takes the snapshot from the current total, then opens a fresh piece.
         */
        public void recordSnapshot() {
            snapshotPower = getPower(0);
            requestMessage(ExtBatteryStats.OledStats.this.msgPieceScreenOn);
        }

        /**
         * msgInit is the first message, so the library load comes before any piece.
         */
        public void startThread() {
            HandlerThread thread = new HandlerThread("oledstats_thread");
            thread.start();
            handler = new OledHandler(thread.getLooper());
            handler.sendEmptyMessage(msgInit);
        }

        /**
         * Synchronized with the handler's updates, so a reset cannot interleave with adding a
         * piece.
         */
        synchronized void resetPower() {
            snapshotPower = 0;
            resumePower = 0;
            accumulatedPower = 0;
        }

        public void stopThread() {
            handler.getLooper().quitSafely();
        }

        /**
         * Returns true when the caller must drop the message: any message other than msgInit while
         * the library is absent, or a failed load. On success, the profile coefficients go to
         * native code, enabled turns false and, on battery, a first piece is opened. Retries:
         * counts 3, 2 and 1 schedule reloads 10,000 ms apart, and a failure at count 0 schedules
         * none.
         */
        private boolean loadNativeLib(Message msg) {
            if (msg.what != msgInit) return true;
            try
            {
                System.loadLibrary("vivopem_jni");
                nativeSetParam((int)powerProfile.getAveragePower(samplesKey),
                        powerProfile.getAveragePower(selfKey),
                        powerProfile.getAveragePower(whiteKey),
                        powerProfile.getAveragePower(blackKey),
                        powerProfile.getAveragePower(redKey),
                        powerProfile.getAveragePower(greenKey),
                        powerProfile.getAveragePower(blueKey));
                enabled = false;

                if (StateBase.BATTERY) {
                    requestMessage(msgPieceStart);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "loadlib vivopem_jni ok, curVersion = " + PemCore.versionCode);
                }
                return false;
            } catch (Throwable e) {
                VLog.e(logTag, "loadlib curVersion = " + PemCore.versionCode
                        + ", E:", e);
                if (retryCount > 0) {
                    handler.sendEmptyMessageDelayed(msgInit, 10000);
                }
                --retryCount;
            }
            return true;
        }

        final class OledHandler extends Handler {

            public OledHandler(Looper looper) {
                // The third argument marks this handler's messages asynchronous, so sync barriers
                // on the looper do not hold them back.
                super(looper, null, true);
            }

            @Override
            public void handleMessage(Message msg) {
                if (enabled) {
                    if (loadNativeLib(msg)) {
                        return;
                    }
                }

                // Pieces are timed with uptimeMillis, which does not advance in deep sleep.
                long curtime = SystemClock.uptimeMillis();
                long timePieceOffset = curtime - lastTime;
                // Periodic requests within 1 s of the last piece are dropped, and the periodic
                // chain is posted again.
                if (timePieceOffset < 1000 && msg.what == msgPeriodic) {
                    if (StateBase.BATTERY && StateBase.SCREEN && !hasMessages(msgPeriodic)) {
                        sendMessageDelayed(obtainMessage(msgPeriodic), periodMs);
                    }
                    return;
                }
                // The native reading is taken for every message that gets here, including msgInit
                // right after a load, which then falls to default.
                double curpixpower = nativeGetPixPower();
                switch (msg.what) {
                    case msgPieceStart:
                    case msgPieceScreenOn:
                    case msgPieceTick: {
                        synchronized (ExtBatteryStats.OledStats.this) {
                            // Opening messages only record the start of a new piece and add no
                            // energy.
                            lastTime = curtime;
                            pixPower = curpixpower;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d("ExtBatteryStats", "["+msg.what+"] curtime="+curtime+",mTimePiece="+lastTime+",curpixpower="+curpixpower+",mPixPowerPiece="+pixPower);
                        }

                        if (StateBase.BATTERY && StateBase.SCREEN) {
                            sendMessageDelayed(obtainMessage(msgPeriodic), periodMs);
                        }
                    }
                    break;

                    case msgPieceEnd:
                    case msgPeriodic:
                    case msgPause: {
                        // On pause the end reading equals the start, so the piece is a rectangle
                        // at the last reading.
                        if (msg.what == msgPause) {
                            curpixpower = pixPower;
                        }

                        // Trapezoid over the piece. Example: start 300, end 400 and 2000 ms give
                        // (300 + 400) / 2 * 2000 / 1000 = 700.
                        double piece = (curpixpower + pixPower) / 2 * timePieceOffset / 1000;
                        synchronized (ExtBatteryStats.OledStats.this) {
                            // A zero lastTime or pixPower means no piece was open, as after
                            // readFromParcel, so nothing is added.
                            if (lastTime != 0 && pixPower != 0) {
                                accumulatedPower += piece;
                            }
                            if (PemCore.isAndroid9) {
                                VLog.d("ExtBatteryStats", "["+msg.what+"] curtime="+curtime+",mTimePiece="+lastTime+",curpixpower="+curpixpower+",piece="+piece);
                            }

                            lastTime = curtime;
                            pixPower = curpixpower;
                        }

                        // Re-arms the next periodic piece; off battery or with the screen off, the
                        // chain stops here.
                        if (StateBase.BATTERY && StateBase.SCREEN) {
                            sendMessageDelayed(obtainMessage(msgPeriodic), periodMs);
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        /**
         * Cancels the pending periodic piece before posting, so only one periodic chain remains
         * once the handler re-arms it.
         */
        public void requestMessage(int whatId) {
            if (handler.hasMessages(msgPeriodic)) {
                handler.removeMessages(msgPeriodic);
            }
            if (PemCore.isAndroid9) {
                VLog.v(logTag, "send msg : " + whatId);
            }
            Message msg = handler.obtainMessage(whatId);
            handler.sendMessage(msg);
        }

        /**
         * Writes the live total, including the open piece, followed by the snapshot.
         */
        void writeToParcel(Parcel out) {
            out.writeDouble(getPower(0));
            out.writeDouble(snapshotPower);
        }

        public double getPower(int which) {
            double param = getTotalPower();
            if (which == 2) param -= snapshotPower;
            else if (which != 0) param -= resumePower;
            return param;
        }

        /**
         * On battery with the screen on, adds the open piece, estimated as the starting reading
         * times elapsed seconds. Example: pixPower 300 and 1500 ms since lastTime add 450.
         */
        public double getTotalPower() {
            if (StateBase.BATTERY && StateBase.SCREEN) {
                synchronized (this) {
                    long curtime = SystemClock.uptimeMillis();
                    double power = pixPower*(curtime - lastTime)/1000;
                    return accumulatedPower + power;
                }
            }
            synchronized (this) {
                return accumulatedPower;
            }
        }

        /**
         * The loaded total becomes both the running total and the base. lastTime and pixPower are
         * cleared so the first closing message after the load adds nothing.
         */
        void readFromParcel(Parcel in) {
            lastTime = 0;
            pixPower = 0;
            resumePower = (accumulatedPower = in.readDouble());
            snapshotPower = in.readDouble();
        }
    }

    /**
     * OLED builds return the pixel integral. Otherwise the result is screen-on time times
     * screen.on, plus each brightness bucket's time times its midpoint share of screen.full, all
     * divided by 1000. Example: screen.full 500 gives bucket powers 50, 150, 250, 350 and 450.
     */
    private double getSystemPower(long curRealTime, int which) {
        if (oledEnabled) {
            return oledStats.getPower(which);
        }

        double param = screenOnTimer.getTime(curRealTime, which) * powerProfile.getAveragePower("screen.on");
        double screenFullPower = powerProfile.getAveragePower("screen.full");
        for (int i = 0; i < 5; i++) {
            double p = (i+0.5f) * screenFullPower / 5;
            param += p * brightnessStats.getTime(i, curRealTime, which);
        }
        return param / 1000.0;
    }

    /**
     * Same uid and which selection as getScreenPower, but it returns 0 whenever GPU stats are off.
     */
    public double getGpuPower(int uid, long curRealTime, int which) {
        if (gpuEnabled) {
            if (uid < 0) {
                return gpuStats.getGpuPower(curRealTime, which);
            }
            ExtBatteryStats.UidStats uidEntry = uidStats.get(uid);
            if (uidEntry == null) {
                return 0.0;
            }
            double param = computeGpuPower(uidEntry, curRealTime);
            if (which == 2) {
                param -= uidEntry.gpuPowerSnapshot;
            } else if (which != 0) {
                param -= uidEntry.gpuPowerBase;
            }
            return param;
        }
        return 0.0;
    }

    /**
     * Unlike the screen variant, this adds the pending GPU rise without requiring the screen on.
     */
    private double computeGpuPower(ExtBatteryStats.UidStats uidEntry, long curRealTime) {
        if (uidEntry.foreground && StateBase.BATTERY) {
            double curGpuPower = gpuStats.getGpuPower(curRealTime, 0);
            if (curGpuPower > lastGpuPower) {
                return uidEntry.gpuPower + (curGpuPower - lastGpuPower);
            }
        }
        return uidEntry.gpuPower;
    }

    /**
     * Reads the wake timer at the current realtime; returns 0 while stats are off.
     */
    public static long getWakeTime(int which) {
        if (enabled && instance.wakeEnabled) {
            return instance.wakeTimer.getTime(SystemClock.elapsedRealtime(), which);
        }
        return 0;
    }

    /**
     * Fills four parallel arrays for the given uids at one shared realtime, so all values describe
     * the same moment. Returns false when stats are off, any array is null or any output array is
     * shorter than uids. A negative uid entry yields system totals.
     */
    public static boolean fillUidStats(int which, int[] uids, long[] gpuTime, long[] screenTime, double[] gpuPower, double[] screenPower) {
        if (!enabled || uids == null || gpuTime == null || screenTime == null || gpuPower == null || screenPower == null
                || uids.length > gpuTime.length || uids.length > screenTime.length || uids.length > gpuPower.length || uids.length > screenPower.length) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();

        for (int i = 0; i < uids.length; ++i) {
            gpuTime[i] = instance.getGpuTime(uids[i], now, which);
            gpuPower[i] = instance.getGpuPower(uids[i], now, which);
            screenTime[i] = instance.getScreenTime(uids[i], now, which);
            screenPower[i] = instance.getScreenPower(uids[i], now, which);
        }

        return true;
    }

    /**
     * Runs on the pem_extbatterystats thread; each what code is an event that moves timers,
     * collectors and uid attribution forward together.
     */
    public final class StatsHandler extends Handler {

        public StatsHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            // One timestamp is used for all collectors within an event.
            final long now = SystemClock.elapsedRealtime();
            switch (msg.what) {
                // reset all statistics
                case 0: {
                    screenOnTimer.reset(now);
                    wakeTimer.reset(now);
                    if (oledEnabled) {
                        oledStats.resetPower();
                    }
                    if (gpuEnabled) {
                        gpuStats.reset();
                    }
                    if (brightnessEnabled) {
                        brightnessStats.resetAll(now);
                    }
                    // The uid reset runs last, so its baselines read the freshly zeroed totals.
                    reset(now);
                    break;
                }

                // start (arg1 == 13) or stop (arg1 == 11) the wake timer
                case 1: {
                    if (msg.arg1 == 13) {
                        instance.wakeTimer.start(now);
                    } else if (msg.arg1 == 11) {
                        instance.wakeTimer.stop(now);
                    }
                    break;
                }

                // brightness change
                case 2: {
                    if (oledEnabled) {
                        oledStats.requestTick();
                    }
                    if (brightnessEnabled) {
                        brightnessStats.setBrightness(msg.arg1, now);
                    }
                    break;
                }

                // drop the stats of a uid
                case 3: {
                    synchronized (uidStats) {
                        // The current uid reference is left as it is; only the map entry goes.
                        uidStats.remove(msg.arg1);
                    }
                    break;
                }

                // activity of uid arg1 resumed
                case 4: {
                    // Nothing happens when the same uid resumes again.
                    if (currentUid == null || currentUid.uid != msg.arg1) {
                        if (currentUid == null) {
                            if (PemCore.isAndroid9) {
                                VLog.v(logTag, "ACTIVITY_RESUMED mVUid == null");
                            }
                            // With no current uid, activateUid takes the baselines and makes arg1
                            // current, so the switch below is skipped.
                            activateUid(msg.arg1);
                            if (currentUid == null) {
                                return;
                            }
                        }

                        if (currentUid.uid != msg.arg1) {
                            // The leaving uid is credited up to now before currentUid changes.
                            // syncData also moves the baselines to now, so the new uid starts from
                            // zero.
                            currentUid.foreground = false;
                            if (StateBase.SCREEN && StateBase.BATTERY) {
                                syncData(now);
                            }

                            currentUid = uidStats.get(msg.arg1);
                            if (currentUid == null) {
                                currentUid = new ExtBatteryStats.UidStats(msg.arg1);
                                uidStats.put(msg.arg1, currentUid);
                            }
                            currentUid.foreground = true;
                        }
                    }
                    break;
                }

                case 5:
                case 14: {
                    // Both codes close the open OLED piece.
                    if (oledEnabled) {
                        oledStats.requestPieceUpdate();
                    }
                    break;
                }

                // bring the running timers up to date
                case 7: {
                    // update adds the open intervals only on battery.
                    screenOnTimer.update(now);
                    wakeTimer.update(now);

                    if (brightnessEnabled) {
                        brightnessStats.updateCurrent(now);
                    }
                    if (gpuEnabled) {
                        gpuStats.update();
                    }
                    if (StateBase.BATTERY && StateBase.SCREEN) {
                        // Credits the foreground uid after the collectors are up to date, so it
                        // sees their latest totals.
                        syncData(now);
                    }
                    break;
                }

                // screen timer start (arg1 == 2) or stop (arg2 == 2)
                case 8: {
                    if (msg.arg1 == 2) {
                        screenOnTimer.start(now);

                        if (oledEnabled) {
                            oledStats.requestPeriodic();
                        }
                        if (brightnessEnabled) {
                            brightnessStats.startCurrent(now);
                        }
                        if (gpuEnabled) {
                            gpuStats.resume();
                        }

                        // Baselines are re-taken at screen on, so the screen-off interval is not
                        // credited to the foreground uid.
                        lastResumeTime = now;
                        lastScreenPower = getSystemPower(lastResumeTime, 0);
                        lastGpuTime = gpuStats.getWeightedTime(now, 0);
                        lastGpuPower = gpuStats.getGpuPower(now, 0);
                    } else if (msg.arg2 == 2) {
                        screenOnTimer.stop(now);

                        if (oledEnabled) {
                            oledStats.requestPause();
                        }
                        if (brightnessEnabled) {
                            brightnessStats.stopCurrent(now);
                        }
                        if (gpuEnabled) {
                            gpuStats.suspend();
                        }

                        // At screen off, the current uid is credited up to now.
                        if (currentUid != null && StateBase.BATTERY) {
                            syncData(now);
                        }
                    }
                    break;
                }

                // take a snapshot (arg1 == 0) or pause accumulating
                case 9: {
                    if (msg.arg1 == 0) {
                        screenOnTimer.snapshot(now);
                        wakeTimer.snapshot(now);

                        if (oledEnabled) {
                            oledStats.recordSnapshot();
                        }

                        if (gpuEnabled) {
                            gpuStats.snapshot();
                        }

                        if (brightnessEnabled) {
                            brightnessStats.snapshotAll(now);
                        }

                        // The baselines move to now before the per-uid snapshots are computed.
                        lastResumeTime = now;
                        lastScreenPower = getSystemPower(lastResumeTime, 0);
                        lastGpuTime = gpuStats.getWeightedTime(now, 0);
                        lastGpuPower = gpuStats.getGpuPower(now, 0);

                        final int size = uidStats.size();
                        for (int i = 0; i < size; i++) {
                            final ExtBatteryStats.UidStats uid = uidStats.valueAt(i);
                            if (uid != null) {
                                uid.screenPowerSnapshot = computeScreenPower(uid, now);
                                uid.screenTimeSnapshot = computeScreenTime(uid, now);
                                uid.gpuPowerSnapshot = computeGpuPower(uid, now);
                                uid.gpuTimeSnapshot = computeGpuTime(uid, now);
                            }
                        }
                    } else {
                        // accumulate counts the open interval whatever the battery state.
                        screenOnTimer.accumulate(now);
                        wakeTimer.accumulate(now);
                        if (oledEnabled) {
                            oledStats.requestScreenOn();
                        }
                        if (brightnessEnabled) {
                            brightnessStats.accumulateCurrent(now);
                        }
                        if (gpuEnabled) {
                            gpuStats.pause();
                        }
                        if (StateBase.SCREEN) {
                            // Credits the current uid only when the screen is on.
                            syncData(now);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Weighted-time counterpart of computeGpuPower, measured against lastGpuTime.
     */
    private long computeGpuTime(ExtBatteryStats.UidStats uidEntry, long curRealTime) {
        if (uidEntry.foreground && StateBase.BATTERY) {
            long curGpuTime = gpuStats.getWeightedTime(curRealTime, 0);
            if (curGpuTime > lastGpuTime) {
                return uidEntry.gpuTime + (curGpuTime - lastGpuTime);
            }
        }
        return uidEntry.gpuTime;
    }

    /**
     * Same uid and which selection as getGpuPower, in weighted GPU time.
     */
    public long getGpuTime(int uid, long curRealTime, int which) {
        if (gpuEnabled) {
            if (uid < 0)
            {
                return gpuStats.getWeightedTime(curRealTime, which);
            }
            ExtBatteryStats.UidStats uidEntry = uidStats.get(uid);
            if (uidEntry == null) {
                return 0;
            }

            long param = computeGpuTime(uidEntry, curRealTime);
            if (which == 2) {
                param -= uidEntry.gpuTimeSnapshot;
            } else if (which != 0) {
                param -= uidEntry.gpuTimeBase;
            }
            return param;
        }
        return 0;
    }

    /**
     * Layout: marker, uid count, uid entries, screen timer, wake timer, then the OLED, brightness
     * and GPU sections only when they are enabled. readStats needs the same enabled set to parse
     * it.
     */
    public void writeStats(Parcel out, long curRealTime) {
        out.writeInt(90526);

        synchronized (uidStats) {
            final int size = uidStats.size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                final ExtBatteryStats.UidStats uid = uidStats.valueAt(i);
                if (uid != null) {
                    uid.writeToParcel(out);
                }
            }
        }
        screenOnTimer.writeToParcel(out);
        wakeTimer.writeToParcel(out);
        if (oledEnabled) {
            oledStats.writeToParcel(out);
        }
        if (brightnessEnabled) {
            brightnessStats.writeToParcel(out);
        }
        if (gpuEnabled) {
            gpuStats.writeToParcel(out);
        }
    }

    /**
     * A wrong marker, or more than 10000 entries, stops the read at once. Loaded entries replace
     * existing ones with the same uid.
     */
    public void readStats(Parcel in) {
        if (in.readInt() != 90526) {
            return;
        }

        synchronized (uidStats) {
            int size = in.readInt();
            if (size > 10000) {
                return;
            }
            for (int i = 0; i < size; i++) {
                ExtBatteryStats.UidStats uid = new ExtBatteryStats.UidStats();
                uid.readFromParcel(in);
                uidStats.put(uid.uid, uid);
            }
        }
        screenOnTimer.readFromParcel(in);
        wakeTimer.readFromParcel(in);
        if (oledEnabled) {
            oledStats.readFromParcel(in);
        }
        if (brightnessEnabled) {
            brightnessStats.readFromParcel(in);
        }
        if (gpuEnabled) {
            gpuStats.readFromParcel(in);
        }
    }

    /**
     * Native entry points of the library loaded by OledStats; loadNativeLib calls nativeSetParam
     * once with the profile values before any piece is measured.
     */
    static private native void nativeSetParam(int window, double self, double white, double black, double red, double green, double blue);

    static private native double nativeGetPixPower();
}

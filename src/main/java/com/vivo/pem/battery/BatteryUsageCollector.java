/*
 * Turns battery and power statistics into usage items, one for each interval that ends at an app
 * switch, a screen-off or a screen-on, and reports items whose average current or rates look
 * abnormal. collectData is the hub. It measures the interval since the matching start time and
 * reads the fuel-gauge and charge-counter nodes. It then works out the average current with
 * charging periods cut out, and calls collectPowerInfo to diff BatteryStats against baselineStats,
 * either for one uid or over all uids and kernel wakelocks, ORing bits into
 * item.powerExceptReason. Start readings kept in instance fields after each item become the next
 * item's start; snapshotStartState seeds them at the beginning. Items go into lists chosen by
 * callers, uploadSplitData serializes lists with Gson into size-limited chunks, and a handler
 * thread and executor created in the constructor run the collection and upload tasks while onIndex
 * feeds signal-level changes into a shared history.
 */
package com.vivo.pem.battery;

import android.content.pm.PackageManager;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.SparseArray;

import com.vivo.analysis.VivoCloudData;
import com.vivo.pem.core.CallbackHolder;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.NetworkManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

/**
 * Builds one usage item per interval for app, screen-off and screen-on events, and marks intervals
 * whose rates pass the static thresholds by ORing bits into item.powerExceptReason. Static fields are shared by
 * every instance.
 */
public class BatteryUsageCollector implements CallbackHolder.IndexCallback {

    public static boolean enabled = false;
    public static int shortIntervalMs = 10 * 1000;
    public static int longIntervalMs = 30 * 1000;
    public static Handler collectHandler = null;
    /**
     * One formatter for every timestamp string in items; it uses the default locale and default
     * time zone, so timeStartStr and timeEndStr show local wall time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
                         "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    static int cycleCount = 0;
    static int lastCycleCount = 0;
    /**
     * Counters raised by other code between items; collectData takes their rise since the previous
     * item as item.ltePower (A) and item.nrPower (B), and uploadDataByDay sets them and their
     * last-seen copies back to zero.
     */
    public static int eventCountA = 0;
    public static int eventCountB = 0;
    /**
     * Ratio of uid CPU milliseconds to interval milliseconds; above it collectUidStats sets bit 1.
     * The audio, camera and GPS thresholds below work the same way on their own timers with bits
     * 4, 16 and 2.
     */
    public static float cpuThreshold = (float) 0.8;
    /**
     * Kilobytes per second of mobile and Wi-Fi traffic combined for one uid; above it
     * collectUidStats sets bit 8.
     */
    public static float networkThreshold = 500;
    public static float audioThreshold = (float) 0.8;
    public static float cameraThreshold = (float) 0.8;
    public static float gpsThreshold = (float) 0.8;
    /**
     * 125 / 60.0F is about 2.083 and 250 / 60.0F about 4.167. They are compared with item.ltePower and
     * item.nrPower per whole minute.
     */
    public static float chargeRateHighThreshold = 125 / 60.0F;
    public static float chargeRateLowThreshold = 250 / 60.0F;
    /**
     * Compared with the longest single kernel wakelock rise in seconds, scaled to ms and divided
     * by item.timeLast; above it collectKernelStats sets 0x100.
     */
    public static float kernelWakelockThreshold = (float) 0.8;
    /**
     * Wakeup-reason count per whole minute for screen-off items; above it collectKernelStats sets
     * 0x400.
     */
    public static float wakeupReasonThreshold = 10;
    /**
     * Mobile plus Wi-Fi radio wakeups of the app processor per whole minute, summed over all uids;
     * above it collectNetWakeup sets 0x200.
     */
    public static float netWakeupThreshold = 20;
    /**
     * Node read by readSubsystemUsage for screen-off items; it stays empty unless the constructor
     * matches a known platform, and an empty path yields an empty map.
     */
    static String apmReqInfoPath = "";
    static boolean initialized = true;
    /**
     * Select the parser in readSubsystemUsage: the apm_req_info table layout or the master_stats
     * block layout. Both are static, so the most recently constructed instance decides for all of
     * them.
     */
    private static boolean useApmReqInfo = false;
    private static boolean useQcomSubsystem = false;
    private static boolean lowPowerMode = false;
    /**
     * Fold state as last seen by collectData; on foldable devices snapshotStartState sets it true
     * when the setting foldable_state_for_pem is 0.
     */
    private static boolean foldableState = false;

    public static float nightIdleThreshold = (float) 36;
    public static float dayIdleThreshold = (float) 37;
    public static float hourlyThreshold = (float) 72;
    public static float shortThreshold = (float) 142;


    /**
     * Charge counter node; its readings at an item's start and end become coulombStart and
     * coulombEnd and drive item.aveEleCurrent.
     */
    private final String chargeCounterPath = "/sys/class/power_supply/battery/charge_counter";
    /**
     * Fuel-gauge nodes: age_amount is read for each item, amount_total once in snapshotStartState,
     * and amount at each item's start and end. readIntNode turns a missing or unparsable node into
     * 0.
     */
    private final String ageAmountPath = "/sys/class/fuelsummary/age_amount";
    private final String amountTotalPath = "/sys/class/fuelsummary/amount_total";
    private final String amountPath = "/sys/class/fuelsummary/amount";
    private final int hourIntervalMs = 1000 * 60 * 60;
    /**
     * Latest level from onIndex. It starts at 4, which the weak-signal check in collectData counts
     * as good because only levels up to 2 are weak.
     */
    private static int signalStrength = 4;
    /**
     * Time in ms mapped to signal level since the last item; onIndex adds changes, and collectData
     * stamps now, evaluates the map and then clears it back to one entry. It is static, so all
     * instances share it.
     */
    private static final LinkedHashMap<Long, Integer> signalHistory = new LinkedHashMap<>();
    /**
     * Last raw total_req_time for each master in the table parser; static, so deltas continue
     * across calls and instances, and a value of 0 makes the first reading count in full.
     */
    private static long lastAudioCount = 0;
    private static long lastChubCount = 0;
    private static long lastCpCount = 0;
    private static long lastWlbtCount = 0;
    private static long lastApCount = 0;
    private static long lastVtsCount = 0;
    private static long lastGnssCount = 0;
    /**
     * Last parsed master_stats values; null until the first read, which only stores values and
     * yields no deltas.
     */
    private static Map<String,Long> lastSubsystemStats;
    /**
     * Upper limit that uploadSplitData applies to its size estimate for one chunk.
     */
    private final long maxUploadBytes = 20 * 1024L;
    private final String dailyUsageEventId = "A31|10026";
    private final String hourlyStandbyEventId = "A31|10028";
    private final String dailyAppEventId = "A31|10027";
    private final String hourlyAppEventId = "A31|10029";
    private final String hourlyUsageEventId = "A31|10031";
    private final String dailyStandbyEventId = "A31|10030";
    private final String dailyStandbyListKey = "daily_standby_list";
    private final String dailyAppListKey = "daily_app_list";
    private final String dailyUsingListKey = "daily_using_list";
    private final String hourlyStandbyListKey = "hourly_standby_list";
    private final String hourlyAppListKey = "hourly_app_list";
    private final String hourlyUsingListKey = "hourly_using_list";
    /**
     * Looper thread for PowerEventHandler; the constructor starts it before building the handler
     * on its looper.
     */
    private final HandlerThread handlerThread = new HandlerThread("battery_usage_thread");

    /**
     * Charging flags at the end of the last app item and the last screen-off item, in the 0/1 form
     * collectData writes to chargeStEnd. They start at 0, the value written when StateBase.BATTERY
     * is true.
     */
    private int lastChargingFlagActive = 0, lastChargingFlagScreenOff = 0;

    /**
     * Item lists kept in insertion order; collectData appends to whichever list its caller passes.
     */
    final List<UsageItem> standbyItems = new LinkedList<UsageItem>();
    final List<UsageItem> appItems = new LinkedList<UsageItem>();
    final List<UsageItem> usingItems = new LinkedList<UsageItem>();
    /**
     * Charge samples gathered during the current interval; collectData copies them into
     * item.chargeMiddleList and then clears the list, so each sample belongs to exactly one item.
     */
    final List<UsageItem.ChargeSample> pendingChargeEvents = new LinkedList<>();

    /**
     * Passed as the which argument to every BatteryStats read; 0 is
     * BatteryStats.STATS_SINCE_CHARGED, so values are cumulative since the last charge and must be
     * diffed against a baseline.
     */
    int statsType = 0;
    /**
     * Delay before StartCollectTask first runs, one minute after construction.
     */
    private final int pollIntervalMs = 1000 * 60;
    /**
     * Gate checked by collectData and uploadDataByDay; it starts false, and stop clears it.
     */
    boolean collectingData = false;
    private int lastEventCountA = 0;
    private int lastEventCountB = 0;
    /**
     * When true, the next item carries cpuInfo. It starts true and uploadDataByDay sets it again,
     * so the first item after each daily upload holds the CPU table.
     */
    private boolean needsDeviceInfo = true;
    /**
     * True while collectData builds an item, so onIndex leaves signalStrength and signalHistory
     * alone during that time.
     */
    private boolean collectingEvent = false;
    /**
     * Start times in ms of the open app interval and the open screen-off interval; collectData
     * measures item.timeLast from one of them and then moves it to now.
     */
    long lastAppEventTime, lastScreenOffTime;

    final Runnable periodicTask = new HourlyUploadTask(this);

    /**
     * Package names by uid, filled from PackageManager.getNameForUid in collectKernelStats. A null
     * name is stored too, and because get then returns null again, the lookup repeats for that
     * uid.
     */
    private final Map<Integer, String> uidNameCache = new HashMap<>();

    /**
     * BatteryStats snapshots that the per-uid and kernel diffs subtract; snapshotStartState sets
     * both to the same snapshot.
     */
    BatteryStats baselineStats;
    BatteryStats baselineKernelStats;
    /**
     * Elapsed-time argument passed when reading baseline timers, while current timers are read at
     * the present time.
     */
    long statsStartRealtime;
    long lastStatsRealtime;
    /**
     * Wakeup-reason counts used as the zero point; collectWakeupReasons subtracts it from whatever
     * map it fills, and collectKernelStats replaces it after each screen-off item.
     */
    private Map<String, Integer> wakeupReasonBaseline = new HashMap<>();
    /**
     * Per-package radio wakeup values carried from one screen-off item to the next by
     * collectNetWakeup; netWakeupByPem does the same for count2 in collectPemNetWakeup.
     */
    final Map<String, Long> netWakeupByPackage = new HashMap<>();
    final Map<String, Integer> netWakeupByPem = new HashMap<>();
    private static final String TAG = "PemBatteryUsage";

    /**
     * Read once in snapshotStartState and copied into every item.
     */
    private int totalAmount;
    /**
     * Start readings for the app interval (Active) and for the screen-off interval (ScreenOff);
     * collectData uses them as an item's start values and stores the item's end values back into
     * them.
     */
    private int lastChargeCounterActive, lastChargeCounterScreenOff;
    private float lastBatteryLevelActive, lastBatteryLevelScreenOff;
    private int lastAmountActive, lastAmountScreenOff;
    /**
     * Cloud reporting client, fetched on first use by the report methods and reused after that.
     */
    private VivoCloudData cloudData = null;
    /**
     * Per-package counters seen by the previous calculateNetworkDiff; each call replaces them with
     * a copy of currentNetworkBytes.
     */
    private Map<String, long[]> lastNetworkBytes = new HashMap<String, long[]>();
    private final Map<String, long[]> currentNetworkBytes = new HashMap<String, long[]>();
    private BatteryStats initialStats;
    private GsonBuilder gsonBuilder;
    /**
     * Serializes items for logs and uploads; serializeSpecialFloatingPointValues lets NaN and
     * infinite floats such as aveEleCurrent be written instead of throwing.
     */
    private Gson gson;
    /**
     * Runs the daily upload tasks that uploadDataByDay queues.
     */
    ExecutorService executor;
    /**
     * Key-value table from readCpuInfo; null on other platforms or after a read error.
     */
    private final Map<String, String> cpuInfo;

    /**
     * Turns the cumulative per-package counters in currentNetworkBytes into growth since the
     * previous call. A known package keeps its delta when any component is above zero, and a
     * package seen for the first time keeps its raw counters when any is above zero. Example: last
     * {100, 5, 0, 0} and current {160, 5, 0, 0} give {60, 0, 0, 0}. The result is ordered by
     * sortNetworkUsage, which returns null if sorting throws.
     */
    private Map<String, long[]> calculateNetworkDiff() {
        Map<String, long[]> diff = new HashMap<>();
        try {
            for (Map.Entry<String, long[]> entry : currentNetworkBytes.entrySet()) {
                String key = entry.getKey();
                long[] currentBytes = entry.getValue();
                long[] diffBytes = new long[4];
                long[] lastBytes = lastNetworkBytes.get(key);
                if (lastBytes != null) {
                    diffBytes[0] = currentBytes[0] - lastBytes[0];
                    diffBytes[1] = currentBytes[1] - lastBytes[1];
                    diffBytes[2] = currentBytes[2] - lastBytes[2];
                    diffBytes[3] = currentBytes[3] - lastBytes[3];
                    if (diffBytes[0] > 0 || diffBytes[1] > 0 || diffBytes[2] > 0 || diffBytes[3] > 0) {
                        diff.put(key, diffBytes);
                    }
                } else {
                    if (currentBytes[0] > 0 || currentBytes[1] > 0 || currentBytes[2] > 0 || currentBytes[3] > 0) {
                        diff.put(key, currentBytes);
                    }
                }
            }

            // Update last network bytes
            lastNetworkBytes = new HashMap<>(currentNetworkBytes);

        } catch (Exception e) {
            // If the loop throws, lastNetworkBytes keeps its old value, and the partial diff is
            // still sorted and returned.
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "calculateByteDiff error!", e);
            }
        }

        return sortNetworkUsage(diff);
    }

    /**
     * Parses the asv_info node into ordered key-value pairs, but only when PemCore.platform
     * contains the checked tag; on other platforms it returns null at once. A line "a: b, c: d"
     * yields "a" to "b" and "a c" to "d", and a line without a comma is split on its colon alone.
     * Any exception, such as a line with no colon, drops the whole table and returns null.
     */
    private Map<String, String> readCpuInfo() {
        if(PemCore.platform.contains("ERD")){
            try {
                Map<String, String> getCpuInfo = new LinkedHashMap<>();
                String info = PemCore.readFileWithTag("/sys/kernel/asv/asv_info", true);

                logDebug(info);

                String[] lines = info.split("\n");

                logDebug("lines.length: " + lines.length);

                for(String line:lines){

                    line = line.trim();

                    if (line == null || "".equals(line)){
                        continue;
                    }

                    if(line.contains(",")){
                        String[] items = line.split(",");
                        // Only the first two comma parts, and the text between the first and
                        // second colon of each part, are used; anything past them is ignored.
                        String[] temp = items[0].split(":");
                        getCpuInfo.put(temp[0].trim(), temp[1].trim());
                        String[] subTemp = items[1].split(":");
                        getCpuInfo.put(temp[0].trim() + " " + subTemp[0].trim(), subTemp[1].trim());
                    } else {
                        String[] temp = line.split(":");
                        getCpuInfo.put(temp[0].trim(), temp[1].trim());
                    }

                }

                return getCpuInfo;

            } catch (Exception e) {
                logDebug("getCpuInfo error!");
            }
        } else {
            return null;
        }

        return null;
    }


    /**
     * Sets up the parser paths, the handler thread, the executor and the signal listener, and
     * schedules collection. Message 0 goes to PowerEventHandler at once, while StartCollectTask
     * runs after pollIntervalMs. collectingData starts false, so collectData builds nothing until
     * it is set.
     */
    public BatteryUsageCollector() {
        initialized = true;
        
        // snapshotStartState later uses this snapshot, taken at construction, as the wakeup-reason
        // zero point.
        initialStats = PemCore.getBatteryStats();

        gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        gson = gsonBuilder.create();

        if (PemCore.platform != null) {
            // matches needs the whole platform string to equal the pattern, so any other name
            // selects no subsystem parser and apmReqInfoPath keeps its current value.
            if (PemCore.platform.matches("ERD9630")) {
                apmReqInfoPath = "/d/flexpmu-dbg/apm_req_info";
                useApmReqInfo = true;
            } else if (PemCore.platform.matches("ERD9815")) {
                apmReqInfoPath = "/sys/kernel/flexpmu_dbg/apm_req_info";
                useApmReqInfo = true;
            } else if (PemCore.platform.matches("SM8350")) {
                apmReqInfoPath = "/sys/power/rpmh_stats/master_stats";
                useQcomSubsystem = true;
            }
        }

        // The thread must be started before getLooper can return a looper for the handler.
        handlerThread.start();
        collectHandler = new PowerEventHandler(this, handlerThread.getLooper());
        // collectHandler is static, so a second instance replaces the handler that other code
        // posts to.
        collectHandler.sendEmptyMessage(0);

        executor = Executors.newCachedThreadPool();

        collectHandler.postDelayed(new StartCollectTask(this), pollIntervalMs);

        // Registers onIndex for signal-level callbacks; stop removes the registration.
        NetworkManager.getInstance(PemCore.appContext).addListener(this);

        cpuInfo = readCpuInfo();
        VcodeSdkUtils.init(PemCore.appContext, PemCore.isAndroid9);


        if (PemCore.isAndroid9) {
            VLog.d(TAG, "BatteryUsage start!");
        }
    }

    /**
     * Seeds the start readings of both interval kinds from one set of node reads, so the first app
     * item and the first screen-off item start from the same moment and values. A negative
     * StateBase.BATTERY_LEVEL is stored as 0.
     */
    final void snapshotStartState() {
        lastAppEventTime = System.currentTimeMillis();
        lastScreenOffTime = lastAppEventTime;

        lastChargeCounterActive = readIntNode(chargeCounterPath);
        totalAmount = readIntNode(amountTotalPath);

        lastAmountActive = readIntNode(amountPath);
        lastAmountScreenOff = lastAmountActive;

        lastChargeCounterScreenOff = lastChargeCounterActive;
        lastBatteryLevelActive = Math.max(StateBase.BATTERY_LEVEL, 0);
        lastBatteryLevelScreenOff = lastBatteryLevelActive;


        // Kernel and uid diffs share one baseline snapshot, while the wakeup-reason zero point
        // comes from initialStats, taken in the constructor.
        baselineStats = PemCore.getBatteryStats();
        baselineKernelStats = baselineStats;
        // With wakeupReasonBaseline empty, this stores each reason's positive absolute count from
        // initialStats.
        collectWakeupReasons(wakeupReasonBaseline, initialStats);
        
        if (PemCore.isFoldable) {
            foldableState  = Settings.System.getInt(PemCore.appContext.getContentResolver(), "foldable_state_for_pem", 0) == 0;
        }
    }

    /**
     * Stores cpuTime, wifiTime, mobileRxBytes and mobileTxBytes in that order, keyed by package
     * name, with "null" for a missing name. Several uids with one name overwrite each other.
     * Entries are never removed, so a package that goes away diffs to zero.
     */
    final void updateNetworkData(){
        // Values come from StateBase.AS. If an entry throws partway through, currentNetworkBytes
        // is left partly updated, and calculateNetworkDiff diffs whatever it holds.
        try {
            for (Map.Entry<Integer, StateBase.AppState> entry : StateBase.AS.entrySet()) {
                StateBase.AppState appInfo = entry.getValue();
                if(appInfo != null){
                    currentNetworkBytes.put(appInfo.packageName != null ? appInfo.packageName : "null",
                            new long[]{appInfo.cpuTime, appInfo.wifiTime, appInfo.mobileRxBytes, appInfo.mobileTxBytes});
                }
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "updateNetworkData error!", e);
            }
            return;
        }
    }

    /**
     * Stops taking items and removes every pending message and runnable from collectHandler, which
     * includes StartCollectTask and the periodic task if either is posted.
     */
    public void stop() {
        collectingData = false;
        if (collectHandler != null) {
            collectHandler.removeCallbacksAndMessages(null);
        }
        logDebug("BatteryUsage stop!");
        NetworkManager.getInstance(PemCore.appContext).removeListener(this);
        ModemSupport.stop();
    }

    /**
     * Synchronized with collectData on this instance, so no item is added while the three daily
     * tasks are being queued. The tasks run on the executor afterwards and may start after the
     * counters below are reset. If the executor is shut down, nothing is queued and the counters
     * keep their values.
     */
    public synchronized void uploadDataByDay() {
        if (!collectingData) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "upload data by day, mCollectData: " + collectingData);
            }
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "upload data by day");
        }
        if (!executor.isShutdown()) {
            executor.submit(new DailyAppListTask(this));
            executor.submit(new ClearScreenListTask(this));
            executor.submit(new DailyStandbyListTask(this));
        } else {
            VLog.e(TAG, "upload by day, executor service has shutdown");
            return;
        }
        // reset daily counters
        eventCountA = 0;
        eventCountB = 0;
        // The last-seen copies are zeroed together with the counters; if only the counters were
        // zeroed, the next item's ltePower and nrPower would come out negative.
        lastEventCountA = 0;
        lastEventCountB = 0;
        needsDeviceInfo = true;
    }

    /**
     * Writes to the debug log only when PemCore.isAndroid9 is true, the same flag that guards the
     * other log calls here.
     */
    static void logDebug(String log) {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, log);

        }
    }

    /**
     * Reads the subsystem node at path and returns, for each subsystem, the rise in its counter
     * since the previous call, in insertion order. The static flags set by the constructor decide
     * which parser runs; with neither flag set, or with an empty path, the map is empty. Baselines
     * are static, so the first call after start reports full counter values for the table layout
     * and nothing for the block layout.
     */
    static Map<String, Long> readSubsystemUsage(String path){

        //read apm_req_info subsystem info
        String[] subsystemInfoPerCycle = null;
        String[] head = null;
        int masterIndex = -1,resourceIndex = -1, typeIndex = -1;
        String info = null;

        Map<String, Long> data = new LinkedHashMap<String,Long>(7);

        String apmReqPath = path;

        if(apmReqPath != null
                && !"".equals(apmReqPath)){

            //cat the apm_req_info node
            info = PemCore.readFileWithTag(apmReqPath, true);

            //split to lines
            subsystemInfoPerCycle = info.split("\\n");

            //init parameters

            long field = -1;
            String master = null;

            if(useApmReqInfo){
                if(subsystemInfoPerCycle != null && subsystemInfoPerCycle.length >= 3){
                    try {

                        //get head info
                        String headLine = subsystemInfoPerCycle[1];
                        headLine = headLine.trim();
                        headLine = headLine.replaceAll("\\(.*?\\)","");
                        headLine = headLine.replaceAll(" +", " ");
                        head = headLine.split(" ");

                        //get Master resource located index of info
                        for(int i = 0; i < head.length; i++){
                            if(head[i].contains("Master")){
                                masterIndex = i;
                            }
                            if(head[i].contains("resource")){
                                resourceIndex = i;
                            }
                            if(head[i].contains("total_req_time")){
                                typeIndex = i;
                            }
                        }

                        // Without a Master or a total_req_time column, the rows cannot be read.
                        // The resource column is optional; without it, every row counts instead of
                        // only MIF rows.
                        if(masterIndex == -1 ||typeIndex == -1){
                            VLog.e(TAG,"catNodeByApmReqInfo error");
                            return data;
                        }

                        // read usage info per cycle
                        for(int i = 2; i < subsystemInfoPerCycle.length; i++){
                            //get one master's usage info
                            String[] usageInfo =  subsystemInfoPerCycle[i].trim().replaceAll(":","")
                                    .replaceAll(" +", " ").split(" ");

                            if(usageInfo != null && usageInfo.length > 0){

                            }else{
                                VLog.e(TAG,"catNodeByApmReqInfo error");
                                return data;
                            }
                            //just read MIF clocks
                            if(resourceIndex == -1 || usageInfo[resourceIndex].equals("MIF") ){
                                // A row shorter than the header, or a non-number in this column,
                                // throws into the catch below, and the map keeps the entries put
                                // so far.
                                field = Long.parseLong(usageInfo[typeIndex]);
                                master = usageInfo[masterIndex];

                                // Names are tested with contains in this order and the first match
                                // wins, so a master whose name holds more than one tag counts
                                // under the earliest. Each delta is the raw value minus the last
                                // stored one, and a negative delta, as after a counter reset, uses
                                // the raw value. Example: last 500 and now 800 give 300; last 800
                                // and now 200 give 200.
                                if(master.contains("AUD")){
                                    long res = field - lastAudioCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("AUD",res);
                                    lastAudioCount = field;
                                } else if(master.contains("CHUB")){
                                    long res = field - lastChubCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("CHUB",res);
                                    lastChubCount = field;
                                } else if(master.contains("CP")){
                                    long res = field - lastCpCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("CP",res);
                                    lastCpCount = field;
                                } else if(master.contains("WLBT")){
                                    long res = field - lastWlbtCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("WLBT",res);
                                    lastWlbtCount = field;
                                } else if(master.contains("AP")){
                                    long res = field - lastApCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("AP",res);
                                    lastApCount = field;
                                } else if(master.contains("VTS")){
                                    long res = field - lastVtsCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("VTS",res);
                                    lastVtsCount = field;
                                } else if(master.contains("GNSS")){
                                    long res = field - lastGnssCount;
                                    if (res < 0) {
                                        res = field;
                                    }
                                    data.put("GNSS",res);
                                    lastGnssCount = field;
                                }
                            }
                        }
                    } catch (Exception e) {
                        VLog.e(TAG, "catNodeByApmReqInfo error for exception" + e.getMessage());
                    }
                }
            }

            // qcom subsystem
            if(useQcomSubsystem){

                // Block layout: a line with one token that does not start with V names the current
                // subsystem, and a following line with exactly three tokens holds its counter as
                // hex after ":0x" in the third token, so "x:0x1F4" parses to 500. Lines with any
                // other token count are ignored.
                Map<String, Long> curSystemInfo = new LinkedHashMap<String,Long>(7);

                if(subsystemInfoPerCycle != null && subsystemInfoPerCycle.length > 0){
                } else {
                    return data;
                }

                try {

                    String headItem = "";

                    for(String item : subsystemInfoPerCycle){

                        String[] items = item.trim().split(" ");

                        if (items.length == 1 && !items[0].startsWith("V")) {
                            headItem = items[0];
                        } else if (items.length == 3){
                            curSystemInfo.put(headItem, Long.parseLong(items[2].split(":0x")[1],16));
                        }
                    }

                    if (lastSubsystemStats != null){

                        for(Map.Entry<String, Long> entry: curSystemInfo.entrySet()) {

                            // The delta is divided by 19200000 with integer division, so a rise
                            // smaller than that counts as 0. Example: 38400000 to 96000000 gives
                            // 3. A negative delta returns the raw value without the division. The
                            // lookup needs the same names as the previous call; a new name throws,
                            // and the catch keeps whatever was put so far.
                            long timeDelta = (entry.getValue() - lastSubsystemStats.get(entry.getKey())) / 19200000L;
                            long res = timeDelta >= 0 ? timeDelta : entry.getValue();
                            data.put(entry.getKey(), res);
                        }

                    }

                    // Stored even when there were no previous values, so the second call is the
                    // first that reports.
                    lastSubsystemStats = new LinkedHashMap<String,Long>(curSystemInfo);

                } catch (Exception e) {
                    VLog.e(TAG, "read qcom subsystem info error", e);
                }
            }
        }

        return data;

    }


    /**
     * Reached only through reportByType. item.timeLast / 60000 truncates to whole minutes, so 150000 ms
     * counts as 2. Example: item.ltePower = 5 over 2 minutes is 2.5, above 2.083, which sets 0x20.
     */
    private void reportAppUsageException(UsageItem item) {
        if ((float)item.ltePower / (item.timeLast / 60000) > chargeRateHighThreshold) {
            item.powerExceptReason |= 0x20;
        }
        if ((float)item.nrPower / (item.timeLast / 60000) > chargeRateLowThreshold) {
            item.powerExceptReason |= 0x40;
        }
        // The client is fetched once and then reused by all three report methods.
        if (cloudData == null) {
            cloudData = VivoCloudData.getInstance(PemCore.appContext);
        }

        // A JSON error leaves dt with the fields put before it, and that partial object is still
        // sent.
        JSONObject dt = new JSONObject();
        try {
            dt.put("extype", 5);
            dt.put("moduleid", 100);
            dt.put("forepack", item.pkgName);
            dt.put("foreacti", StateBase.P_ACTIVITY);
            dt.put("ave_current", item.aveEleCurrent);
            dt.put("reason", item.powerExceptReason);
            dt.put("ver", item.pkgVersionName);
            // The location is added only while PemCore.overseas is false.
            if (!PemCore.overseas) {
                dt.put("loc",cloudData.getLocation());
            }
            dt.put("otime", System.currentTimeMillis());
            dt.put("cdsFlag", 1);
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "json ex :" + e.toString());
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "noteAPPUsageCurExcept dt " + dt.toString());
        }
        if (cloudData != null) {
            ArrayList<String> reportData = new ArrayList<>();
            reportData.add(VivoCloudData.initOneData("00001|012", dt));
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "noteAPPUsageCurExcept send data for cloud4");
            }
            cloudData.sendData(100, reportData);
        }
    }

    /**
     * The threshold depends on item.timeLast and the start hour. At 18000000 ms (5 h) or more it is type
     * 1 (start hour 7..22, threshold 37) or type 0 (otherwise, threshold 36). At one hour or more
     * it is type 2 with 72, and shorter intervals are type 3 with 142. A report needs item.aveEleCurrent at or
     * above the threshold. Bits 0x800 and 0x1000 are set only on reported items.
     */
    private void reportScreenOffException(UsageItem item) {
        int type;
        boolean needReport = false;
        if (cloudData == null) {
            cloudData = VivoCloudData.getInstance(PemCore.appContext);
        }
        if (item.timeLast >= 18000000) {
            Calendar calendar = Calendar.getInstance();
            // The hour comes from item.timeStart, the interval start, in the default time zone.
            calendar.setTimeInMillis(item.timeStart);
            if (calendar.get(Calendar.HOUR_OF_DAY) < 23 && calendar.get(Calendar.HOUR_OF_DAY) >= 7) {
                type = 1;
                if (item.aveEleCurrent >= dayIdleThreshold) {
                    needReport = true;
                }
            } else {
                type = 0;
                if (item.aveEleCurrent >= nightIdleThreshold) {
                    needReport = true;
                }
            }
        } else if (item.timeLast >= 60 * 60 * 1000) {
            type = 2;
            if (item.aveEleCurrent >= hourlyThreshold) {
                needReport = true;
            }

        } else {
            type = 3;
            if (item.aveEleCurrent >= shortThreshold) {
                needReport = true;
            }
        }
        if (!needReport) {
            return;
        }

        // Uses the same per-minute rates and limits as the app check, but records them under 0x800
        // and 0x1000 so that screen-off causes stay apart from app causes.
        if ((float)item.ltePower / (item.timeLast / 60000) > chargeRateHighThreshold) {
            item.powerExceptReason |= 0x800;
        }
        if ((float)item.nrPower / (item.timeLast / 60000) > chargeRateLowThreshold) {
            item.powerExceptReason |= 0x1000;
        }


        JSONObject dt = new JSONObject();
        try {
            dt.put("extype", 6);
            dt.put("subextype", type);
            dt.put("moduleid", 100);
            dt.put("ave_current", item.aveEleCurrent);
            dt.put("reason", item.powerExceptReason);
            if (!PemCore.overseas) {
                dt.put("loc",cloudData.getLocation());
            }
            dt.put("otime", System.currentTimeMillis());
            dt.put("cdsFlag", 1);
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "json ex :" + e.toString());
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "noteScreenOffExcept dt " + dt.toString());
        }

        if (cloudData != null) {
            ArrayList<String> reportData = new ArrayList<>();
            reportData.add(VivoCloudData.initOneData("00001|012", dt));
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "noteScreenOffExcept send data for cloud4");
            }
            cloudData.sendData(100, reportData);
        }

    }

    /**
     * Sends an extype 7 record with the level drop per minute computed by reportByType and the
     * average current; it adds no reason bits.
     */
    private void reportBatteryLevelException(UsageItem item, float speedPerMin) {
        if (cloudData == null) {
            cloudData = VivoCloudData.getInstance(PemCore.appContext);
        }

        JSONObject dt = new JSONObject();
        try {
            dt.put("extype", 7);
            dt.put("ave_current", item.aveEleCurrent);
            dt.put("blspeedpermin", speedPerMin);
            if (!PemCore.overseas) {
                dt.put("loc",cloudData.getLocation());
            }
            dt.put("otime", System.currentTimeMillis());
            dt.put("cdsFlag", 1);
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "json ex :" + e.toString());
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "noteBatteryLevelExcept dt " + dt.toString());
        }

        if (cloudData != null) {
            ArrayList<String> reportData = new ArrayList<>();
            reportData.add(VivoCloudData.initOneData("00001|012", dt));
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "noteBatteryLevelExcept send data for cloud4");
            }
            cloudData.sendData(100, reportData);
        }
    }

    /**
     * Example for screen-on: item.levelDiff = 20 over 90000 ms. 90000 / 60000 = 1, giving 20 per minute ≥
     * 10, so it is reported. App-out items need item.aveEleCurrent above 500.
     */
    private void reportByType(UsageItem.EventType eventType, UsageItem item) {
        float speedPerMin;
        switch (eventType) {
            case TYPE_SCREEN_ON:
                speedPerMin = item.levelDiff / (item.timeLast / 60000);
                if (speedPerMin >= 10) {
                    reportBatteryLevelException(item, speedPerMin);
                }
                break;
            case TYPE_SCREEN_OFF:
                reportScreenOffException(item);
                break;
            case TYPE_APP_OUT:
                // App items are judged on current alone; screen-off items go on to their own
                // duration-based limits.
                if (item.aveEleCurrent > 500) {
                    reportAppUsageException(item);
                }
                break;
        }

    }

    /**
     * Sends the entries from index onward as Gson JSON strings joined with no separator, in chunks
     * held under maxUploadBytes. Before an entry is appended, (chunk length plus entry length)
     * times 2 plus 40 is checked; if it is over the limit, the chunk so far is sent and a new
     * chunk starts with that entry. Example: a 9000-character chunk and a 1300-character entry
     * give 20640 > 20480, so the 9000 characters go out and the 1300 start the next chunk. The
     * last chunk is always sent.
     */
    final void uploadSplitData(String event, String key, List<?> data, int index) {
        if (index >= data.size()) {
            logDebug("no data need to update! size = "
                         + data.size() + ", index = " +  index);
            return;
        }

        // One random value from 1 to 4 is drawn per call and passed with every chunk of that call.
        int decideValue = new Random().nextInt(4) + 1;
        StringBuilder dataPerSplit = new StringBuilder();
        StringBuilder dataPerList = new StringBuilder();

        HashMap<String, String> dt = new HashMap<String, String>();

        // Read once per call; when persist.sys.log.ctrl is "yes", chunks for the two event IDs
        // checked below also carry the logtype property under "lt".
        String specialInfoCtrl = SystemProperties.get("persist.sys.log.ctrl", "no");
        String specialInfoType = SystemProperties.get("persist.sys.vivolog.logtype", "4230411");

        for (; index < data.size(); index++) {
            dataPerList.append(gson.toJson(data.get(index)));
            if (( dataPerSplit.length() + dataPerList.length()) * 2L
                    + 40 > maxUploadBytes) {
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "upload split data");
                }
                dt.put(key, dataPerSplit.toString());
                if(("A31|10030".equals(event) || "A31|10029".equals(event))
                                && "yes".equals(specialInfoCtrl)) {
                    dt.put("lt", specialInfoType);
                }

                VcodeSdkUtils.notePowerEventRegular(event, dt, decideValue);
                dataPerSplit.setLength(0);
                dt.clear();
            }

            dataPerSplit.append(dataPerList);
            dataPerList.setLength(0);
        }
        dt.put(key, dataPerSplit.toString());
        if(("A31|10030".equals(event) || "A31|10029".equals(event))
                        && "yes".equals(specialInfoCtrl)) {
            dt.put("lt", specialInfoType);
        }
        VcodeSdkUtils.notePowerEventRegular(event, dt, decideValue);
    }

    /**
     * Captures one charge-state sample. isIn picks between the two state strings, and collectData
     * treats the isIn string as the point where a battery period ends. Time, amount, charge
     * counter and level are read at the moment of the call.
     */
    UsageItem.ChargeSample createChargeSnapshot(boolean isIn) {
        UsageItem.ChargeSample chargeInfo = new UsageItem.ChargeSample();
        chargeInfo.state = isIn ? "插电" : "拔电";
        chargeInfo.timestamp = System.currentTimeMillis();
        chargeInfo.time = formatTime(chargeInfo.timestamp);
        chargeInfo.amount = readIntNode(amountPath);
        chargeInfo.coulomb = readIntNode(chargeCounterPath);
        
        chargeInfo.level = StateBase.BATTERY_LEVEL;

        return chargeInfo;
    }

    /**
     * Returns 0 for a missing, empty or non-integer node, so callers cannot tell a failed read
     * from a real zero.
     */
    private int readIntNode(String path) {
        String str = PemCore.readFile(path);
        if (str == null || "".equals(str)) {
            return 0;
        }
        int ret = 0;
        try {
            ret = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "exception node path: " + path + ", result: " + str);
            }
        }
        return ret;
    }

    /**
     * App-out measures the previous package and screen-on the current one, passing
     * mainState.uid as the uid. Other types collect nothing.
     */
    private void collectPowerInfo(UsageItem.EventType eventType,
                                  UsageItem item, BatteryStats stats) {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "collectPowerInfo, uid: "
                        +  StateBase.mStateBase.getPPKG().mainState.uid + ", type = " + eventType);
        }

        switch (eventType) {
            case TYPE_APP_OUT:
                collectUidStats(StateBase.mStateBase.getPPKG().mainState.uid, item, stats);
                break;
            case TYPE_SCREEN_OFF:
                collectKernelStats(item, stats);
                break;
            case TYPE_SCREEN_ON:
                collectUidStats(StateBase.mStateBase.getCPKG().mainState.uid, item, stats);
                break;
            default:
        }
    }

    /**
     * Each figure is the current value minus baselineStats for the same uid. Without a baseline
     * uid the full value is used. If the uid is absent from stats, item.powerInfoMap stays the empty map.
     */
    private void collectUidStats(int uid, UsageItem item, BatteryStats stats) {
        // Returns with item untouched when either snapshot is missing.
        if (stats == null || baselineStats == null) {
            return;
        }
        StringBuilder objs1 = new StringBuilder();
        SparseArray<? extends BatteryStats.Uid> statsUidArray = stats.getUidStats();
        SparseArray<? extends BatteryStats.Uid> baselineUidArray = baselineStats.getUidStats();
        BatteryStats.Uid currentUid = statsUidArray.get(uid);
        BatteryStats.Uid baselineUid = baselineUidArray.get(uid);
        // Current timers are read at this time, elapsedRealtime converted from ms to µs.
        long rtimeUs = SystemClock.elapsedRealtime() * 1000;
        long duration = item.timeLast;
        if (currentUid != null) {
            Map<String, Object> uidMap = new LinkedHashMap<>();
            //cpu time
            long baseCpu = baselineUid != null ? (baselineUid.getUserCpuTimeUs(statsType)
                               + baselineUid.getSystemCpuTimeUs(statsType)) / 1000 : 0;
            // This value is in ms. It is reported as ms on ERD and as seconds elsewhere, while the
            // threshold ratio always uses ms. Example: 50000 ms over item.timeLast 60000 is 0.83 > 0.8,
            // which sets bit 1.
            long cpuTime = (currentUid.getUserCpuTimeUs(statsType)
                                + currentUid.getSystemCpuTimeUs(statsType)) / 1000 - baseCpu;
            long reportedCpuTime;
            if (PemCore.platform.contains("ERD")) {
                reportedCpuTime = cpuTime;
            } else {
                reportedCpuTime = cpuTime / 1000;
            }
            if (reportedCpuTime > 0) {
                uidMap.put("cputime", reportedCpuTime);
                if (duration > 0 && (float)cpuTime / duration > cpuThreshold) {
                    item.powerExceptReason |= 1;
                }
            }
            //wakelock time
            long wakelockTimeUs = 0;
            // Only the wake-time timer of type 0, the partial wakelock, is used. Each wakelock's
            // µs total is cut to ms, diffed against the same name in the baseline and summed; the
            // division after the loop turns the sum into whole seconds for wakelocktime.
            Map<String, ? extends BatteryStats.Uid.Wakelock> wakelocks = currentUid.getWakelockStats();
            Map<String, ? extends BatteryStats.Uid.Wakelock> baselineWakelocks = null;
            if (baselineUid != null) {
                baselineWakelocks = baselineUid.getWakelockStats();
            }
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> entry :
                    wakelocks.entrySet()) {
                String key = entry.getKey();
                BatteryStats.Uid.Wakelock baseWakelock = null;
                if (baselineWakelocks != null) {
                    baseWakelock = baselineWakelocks.get(key);
                }
                BatteryStats.Timer baseTimer = null;
                if (baseWakelock != null) {
                    baseTimer = baseWakelock.getWakeTime(0);
                }
                BatteryStats.Uid.Wakelock wl = entry.getValue();
                BatteryStats.Timer timer = wl.getWakeTime(0);
                if (timer != null) {
                    wakelockTimeUs += (timer.getTotalTimeLocked(rtimeUs, statsType) / 1000
                                           - (baseTimer != null ? baseTimer.getTotalTimeLocked(
                                                  statsStartRealtime, statsType) / 1000 : 0));
                }
            }
            wakelockTimeUs /= 1000;
            if (wakelockTimeUs > 0) {
                uidMap.put("wakelocktime", wakelockTimeUs);
            }
            //network bytes
            if (cpuTime > 0) {
                // Traffic is read only when CPU time rose; indices 0 to 3 are mobile rx, mobile
                // tx, Wi-Fi rx and Wi-Fi tx, as the names show. The limit check divides the byte
                // total by whole seconds times 1024. Example: 41943040 bytes over 60000 ms give
                // 41943040 / 61440 = 682.7 > 500, which sets bit 8.
                long baseMobileBytesRx = baselineUid != null ? baselineUid.getNetworkActivityBytes(0,
                                             statsType) : 0;
                long baseMobileBytesTx = baselineUid != null ? baselineUid.getNetworkActivityBytes(1,
                                             statsType) : 0;
                long baseWifiBytesRx = baselineUid != null ? baselineUid.getNetworkActivityBytes(2,
                                           statsType) : 0;
                long baseWifiBytesTx = baselineUid != null ? baselineUid.getNetworkActivityBytes(3,
                                           statsType) : 0;
                long mobileRxBytes = currentUid.getNetworkActivityBytes(0, statsType)
                                         - baseMobileBytesRx;
                long mobileTxBytes = currentUid.getNetworkActivityBytes(1, statsType)
                                         - baseMobileBytesTx;
                long wifiRxBytes = currentUid.getNetworkActivityBytes(2, statsType)
                                       - baseWifiBytesRx;
                long wifiTxBytes = currentUid.getNetworkActivityBytes(3, statsType)
                                       - baseWifiBytesTx;
                uidMap.put("MRB", mobileRxBytes);
                uidMap.put("MTB", mobileTxBytes);
                uidMap.put("WRB", wifiRxBytes);
                uidMap.put("WTB", wifiTxBytes);
                if (duration >= 1000 && (float)(mobileRxBytes + mobileTxBytes + wifiRxBytes + wifiTxBytes)
                        / (duration / 1000 * 1024L) > networkThreshold) {
                    item.powerExceptReason |= 8;
                }
            }
            //audio time
            long audioTimeUs = 0;
            BatteryStats.Timer audioTimer = currentUid.getAudioTurnedOnTimer();
            BatteryStats.Timer baseAudioTimer = null;
            if (baselineUid != null) {
                baseAudioTimer = baselineUid.getAudioTurnedOnTimer();
            }
            if (audioTimer != null) {
                audioTimeUs = audioTimer.getTotalTimeLocked(rtimeUs, statsType) / 1000
                                  - (baseAudioTimer != null ? baseAudioTimer.getTotalTimeLocked(
                                         statsStartRealtime, statsType) / 1000 : 0);
            }
            // The µs total is cut to ms and then to seconds, and the check scales the seconds back
            // to ms against duration. Example: 50 s of audio over 60000 ms give 50000 / 60000 =
            // 0.83 > 0.8, which sets bit 4. Seconds truncate, so 800 ms of audio reads as 0 and is
            // left out.
            audioTimeUs /= 1000;
            if (audioTimeUs > 0) {
                uidMap.put("audiotime", audioTimeUs);
                if (audioTimeUs * 1000.f / duration > audioThreshold) {
                    item.powerExceptReason |= 4;
                }
            }
            //camera time
            long cameraTimeUs = 0;
            BatteryStats.Timer cameraTimer = currentUid.getCameraTurnedOnTimer();
            BatteryStats.Timer baseCameraTimer = null;
            if (baselineUid != null) {
                baseCameraTimer = baselineUid.getCameraTurnedOnTimer();
            }
            if (cameraTimer != null) {
                cameraTimeUs = cameraTimer.getTotalTimeLocked(rtimeUs, statsType) / 1000
                                   - (baseCameraTimer != null ? baseCameraTimer.getTotalTimeLocked(
                                          statsStartRealtime, statsType) / 1000 : 0);
            }
            // Same arithmetic as audio, with bit 16 for the camera.
            cameraTimeUs /= 1000;
            if (cameraTimeUs > 0) {
                uidMap.put("cameratime", cameraTimeUs);
                if (cameraTimeUs * 1000.f / duration > cameraThreshold) {
                    item.powerExceptReason |= 16;
                }
            }
            //GPS time (sensor key -10000)
            long gpsTimeUs = 0;
            SparseArray<? extends BatteryStats.Uid.Sensor> currentSensors
                = currentUid.getSensorStats();
            SparseArray<? extends BatteryStats.Uid.Sensor> baseSensors = null;
            if (baselineUid != null) {
                baseSensors = baselineUid.getSensorStats();
            }
            // The current totals over all entries with this key are summed first, then the
            // baseline totals are subtracted as a whole rather than entry by entry; the check that
            // follows works as for audio.
            for (int sensorIdx = 0, N = currentSensors.size(); sensorIdx < N; sensorIdx++) {
                int sensorKey = currentSensors.keyAt(sensorIdx);
                if (sensorKey == -10000) {
                    BatteryStats.Uid.Sensor sensor = currentSensors.valueAt(sensorIdx);
                    BatteryStats.Timer timer = sensor.getSensorTime();
                    if (timer != null) {
                        gpsTimeUs += timer.getTotalTimeLocked(rtimeUs, statsType) / 1000;
                    }
                }
            }
            if (baseSensors != null) {
                for (int sensorIdx = 0, N = baseSensors.size(); sensorIdx < N; sensorIdx++) {
                    int sensorKey = baseSensors.keyAt(sensorIdx);
                    if (sensorKey == -10000) {
                        BatteryStats.Uid.Sensor sensor = baseSensors.valueAt(sensorIdx);
                        BatteryStats.Timer timer = sensor.getSensorTime();
                        if (timer != null) {
                            gpsTimeUs -= timer.getTotalTimeLocked(statsStartRealtime, statsType) / 1000;
                        }
                    }
                }
            }
            gpsTimeUs /= 1000;
            if (gpsTimeUs > 0) {
                uidMap.put("gpstime", gpsTimeUs);
                if (gpsTimeUs * 1000.f / duration > gpsThreshold) {
                    item.powerExceptReason |= 2;
                }
            }
            //WiFi time
            long wifiTimeUs = 0;
            BatteryStats.ControllerActivityCounter baseWifi = null;
            BatteryStats.ControllerActivityCounter wifi = currentUid.getWifiControllerActivity();
            if (baselineUid != null) {
                baseWifi = baselineUid.getWifiControllerActivity();
            }
            // Idle, scan, receive and the first transmit counter are summed, the baseline sum is
            // subtracted, and only a positive rise is kept, divided by 1000 for wifitime.
            if (wifi != null) {
                long idle = wifi.getIdleTimeCounter().getCountLocked(statsType);
                long scan = wifi.getScanTimeCounter().getCountLocked(statsType);
                long rx = wifi.getRxTimeCounter().getCountLocked(statsType);
                long tx = wifi.getTxTimeCounters()[0].getCountLocked(statsType);
                wifiTimeUs = idle + scan + rx + tx;
            }
            if (baseWifi != null) {
                long idle = baseWifi.getIdleTimeCounter().getCountLocked(statsType);
                long scan = baseWifi.getScanTimeCounter().getCountLocked(statsType);
                long rx = baseWifi.getRxTimeCounter().getCountLocked(statsType);
                long tx = baseWifi.getTxTimeCounters()[0].getCountLocked(statsType);
                wifiTimeUs -= idle + scan + rx + tx;
            }
            if (wifiTimeUs > 0) {
                uidMap.put("wifitime", wifiTimeUs / 1000);
            }
            //Bluetooth time
            long bluetoothTimeUs = 0;
            BatteryStats.ControllerActivityCounter baseBluetooth = null;
            BatteryStats.ControllerActivityCounter bluetooth = currentUid.getBluetoothControllerActivity();
            if (baselineUid != null) {
                baseBluetooth = baselineUid.getBluetoothControllerActivity();
            }
            // Bluetooth has no scan counter here; its positive rise is divided by 1000000 for
            // bluetoothtime.
            if (bluetooth != null) {
                long idle = bluetooth.getIdleTimeCounter().getCountLocked(statsType);
                long rx = bluetooth.getRxTimeCounter().getCountLocked(statsType);
                long tx = bluetooth.getTxTimeCounters()[0].getCountLocked(statsType);
                bluetoothTimeUs = idle + rx + tx;
            }
            if (baseBluetooth != null) {
                long idle = baseBluetooth.getIdleTimeCounter().getCountLocked(statsType);
                long rx = baseBluetooth.getRxTimeCounter().getCountLocked(statsType);
                long tx = baseBluetooth.getTxTimeCounters()[0].getCountLocked(statsType);
                bluetoothTimeUs -= idle + rx + tx;
            }
            if (bluetoothTimeUs > 0) {
                uidMap.put("bluetoothtime", bluetoothTimeUs / 1000000);
            }
            // uidMap replaces the empty map that collectData set; time keys are added only for
            // positive values, so a uid with no activity gives an empty map.
            item.powerInfoMap = uidMap;
            logDebug("uid: " + currentUid.getUid()  + gson.toJson(uidMap));
        }
    }

    /**
     * Builds screen-off totals over all uids and the top app wakelocks. It replaces item.powerInfoMap with
     * five totals, may set item.appWakelocks, and writes wakeup reasons into item.wakeupReason.
     */
    private void collectKernelStats(UsageItem item, BatteryStats stats) {
        if (stats == null || baselineKernelStats == null) {
            return;
        }

        StringBuilder objs1 = new StringBuilder();

        long rtimeUs = SystemClock.elapsedRealtime() * 1000;
        //kernel wake lock
        List<String> kernelWakelockArrayList = new ArrayList<>();
        long kernelWakelockTimeUs = 0;
        Map<String, ? extends BatteryStats.Timer> kernelWakelocks =
            stats.getKernelWakelockStats();
        Map<String, ? extends BatteryStats.Timer> baseKernelWakelocks =
            baselineKernelStats.getKernelWakelockStats();
        // For each named kernel wakelock, the rise since the baseline is computed in whole
        // seconds. Every positive rise is listed in kernelWakelockArrayList, and
        // kernelWakelockTimeUs keeps the largest single rise, not the sum.
        for (Map.Entry<String, ? extends BatteryStats.Timer> entry : kernelWakelocks.entrySet()) {
            String name = entry.getKey();
            if (name != null) {
                BatteryStats.Timer timer = entry.getValue();
                BatteryStats.Timer baseTimer = baseKernelWakelocks.get(name);
                long totalTime = timer.getTotalTimeLocked(rtimeUs, statsType) / 1000
                                     - (baseTimer != null ? baseTimer.getTotalTimeLocked(
                                            statsStartRealtime, statsType) / 1000 : 0);
                totalTime /= 1000;
                if (totalTime > 0) {
                    if (totalTime > kernelWakelockTimeUs) {
                        kernelWakelockTimeUs = totalTime;
                    }
                    JSONObject dtWakelockInfo = new JSONObject();
                    try {
                        dtWakelockInfo.put("name", name);
                        dtWakelockInfo.put("time", String.valueOf(totalTime));
                    } catch (JSONException e) {
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "kernel_wakelockinfo excetion:" + e.toString());
                        }
                    }
                    kernelWakelockArrayList.add(dtWakelockInfo.toString());
                }
            }
        }
        // Example: a longest rise of 3000 s over an item.timeLast of 3600000 ms gives 3000000 /
        // 3600000 = 0.83 > 0.8, which sets 0x100.
        if (kernelWakelockTimeUs * 1000f / item.timeLast > kernelWakelockThreshold) {
            item.powerExceptReason |= 0x100;
        }

        //for app
        List<BatteryStats.Uid> collectedUids = new ArrayList<>();
        SparseArray<? extends BatteryStats.Uid> statsUidArray = stats.getUidStats();
        SparseArray<? extends BatteryStats.Uid> baselineUidArray = baselineStats.getUidStats();
        // Number of uid entries, used as the loop bound.
        int uidMask = statsUidArray.size();

        Map<String, Long> appWakelocks = new HashMap<>();

        // the last three are per-uid values, reset for each uid
        long mobileRxBytesTotal = 0,
             mobileTxBytesTotal = 0,
             wifiRxBytesTotal = 0,
             wifiTxBytesTotal = 0,
             wakelockTimeUsTotal = 0,
             processCpuTimeUsTotal = 0,
             gpsTimeUsTotal = 0,
             wakelockTimeUs = 0,
             cpuTimeUs = 0,
             gpsTimeUs = 0;
        PackageManager pm = null;
        // Totals cover each uid with a known package name. Per-uid wakelock time in ms goes into
        // wake_power, and each wakelock with a positive whole-second rise goes into appWakelocks,
        // keyed by wakelock name, "--" and package name.
        for (int i = 0; i < uidMask; i++) {
            objs1.setLength(0);
            wakelockTimeUs = 0;
            cpuTimeUs = 0;
            gpsTimeUs = 0;
            BatteryStats.Uid currentUid = statsUidArray.valueAt(i);
            int uid = currentUid.getUid();
            // Negative uids are skipped before any lookup.
            if (uid < 0) {
                continue;
            }
            BatteryStats.Uid baselineUid = baselineUidArray.get(uid);
            String packageName = uidNameCache.get(uid);
            if (packageName == null) {
                if (pm == null) {
                    pm = PemCore.appContext.getPackageManager();
                }
                if (pm != null) {
                    packageName = pm.getNameForUid(uid);
                    uidNameCache.put(uid, packageName);
                }
            }

            // A uid that PackageManager cannot name is left out of every total.
            if (packageName == null) {
                continue;
            }
            Map<String, ? extends BatteryStats.Uid.Wakelock> wakelocks =
                currentUid.getWakelockStats();
            Map<String, ? extends BatteryStats.Uid.Wakelock> baselineWakelocks = null;
            if (baselineUid != null) {
                baselineWakelocks = baselineUid.getWakelockStats();
            }
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> entry :
                    wakelocks.entrySet()) {
                String key = entry.getKey();
                BatteryStats.Uid.Wakelock baseWakelock = null;
                if (baselineWakelocks != null) {
                    baseWakelock = baselineWakelocks.get(key);
                }
                BatteryStats.Timer baseTimer = null;
                if (baseWakelock != null) {
                    baseTimer = baseWakelock.getWakeTime(0);
                }
                BatteryStats.Uid.Wakelock wl = entry.getValue();
                BatteryStats.Timer timer = wl.getWakeTime(0);
                if (timer != null) {
                    long v = timer.getTotalTimeLocked(rtimeUs, statsType) / 1000
                                 - (baseTimer != null ? baseTimer.getTotalTimeLocked(
                                        statsStartRealtime, statsType) / 1000 : 0);
                    wakelockTimeUs += v;
                    v /= 1000;
                    if (v > 0) {
                        appWakelocks.put(key + "--" + uidNameCache.get(uid), v);
                    }
                }
            }
            wakelockTimeUsTotal += wakelockTimeUs;
            //cpu time
            if (PemCore.sdkVersion < 23) {
                // Before API 23, CPU time is summed from per-process user and system times
                // multiplied by 10, minus the baseline process of the same name. From API 23 on,
                // it is the uid's µs total cut to ms and clamped at 0.
                Map<String, ? extends BatteryStats.Uid.Proc> procs = currentUid.getProcessStats();
                Map<String, ? extends BatteryStats.Uid.Proc> baseProcs = null;
                if (baselineUid != null) {
                    baseProcs = baselineUid.getProcessStats();
                }
                if (procs.size() > 0) {
                    for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> entry :
                            procs.entrySet()) {
                        String key = entry.getKey();
                        BatteryStats.Uid.Proc p = entry.getValue();
                        BatteryStats.Uid.Proc basePrc = null;
                        if (baseProcs != null) {
                            basePrc = baseProcs.get(key);
                        }
                        cpuTimeUs += (p.getUserTime(statsType) + p.getSystemTime(statsType)) * 10;
                        cpuTimeUs -= (basePrc != null ? (basePrc.getUserTime(statsType)
                                                 + basePrc.getSystemTime(statsType)) * 10 : 0);
                    }
                }

            } else {
                long baseCpu = baselineUid != null ? (baselineUid.getUserCpuTimeUs(statsType)
                                   + baselineUid.getSystemCpuTimeUs(statsType)) / 1000 : 0;
                long cpuTime  = (currentUid.getUserCpuTimeUs(statsType)
                                     + currentUid.getSystemCpuTimeUs(statsType)) / 1000 - baseCpu;
                cpuTimeUs = (cpuTime > 0) ? cpuTime : 0;
            }
            // Only uids above 9999, the application uid range, add to cpu_power; lower uids still
            // add wakelock, traffic and GPS figures.
            if(uid > 9999){
                processCpuTimeUsTotal += cpuTimeUs;
            }
            // Traffic and GPS are gathered only for uids whose CPU time rose, and a pair of values
            // counts into the totals when either of its two values is positive.
            if (cpuTimeUs > 0) {
                cpuTimeUs /= 1000;
                wakelockTimeUs /= 1000;
                long baseMobileBytesRx = 0,
                     baseMobileBytesTx = 0,
                     baseWifiBytesRx = 0,
                     baseWifiBytesTx = 0;

                if (baselineUid != null) {
                    baseMobileBytesRx = baselineUid.getNetworkActivityBytes(0, statsType);
                    baseMobileBytesTx = baselineUid.getNetworkActivityBytes(1, statsType);
                    baseWifiBytesRx = baselineUid.getNetworkActivityBytes(2, statsType);
                    baseWifiBytesTx =  baselineUid.getNetworkActivityBytes(3, statsType);
                }
                long mobileRxBytes = currentUid.getNetworkActivityBytes(0, statsType)
                                         - baseMobileBytesRx;
                long mobileTxBytes = currentUid.getNetworkActivityBytes(1, statsType)
                                         - baseMobileBytesTx;
                long wifiRxBytes = currentUid.getNetworkActivityBytes(2, statsType)
                                       - baseWifiBytesRx;
                long wifiTxBytes = currentUid.getNetworkActivityBytes(3, statsType)
                                       - baseWifiBytesTx;
                if (mobileRxBytes > 0 || mobileTxBytes > 0) {
                    objs1.append("MRB=" + mobileRxBytes + ",MTB=" + mobileTxBytes + "\n");
                    mobileTxBytesTotal += mobileTxBytes;
                    mobileRxBytesTotal += mobileRxBytes;
                }
                if (wifiRxBytes > 0 || wifiTxBytes > 0) {
                    objs1.append("WRB=" + wifiRxBytes + ",WTB=" + wifiTxBytes + "\n");
                    wifiRxBytesTotal += wifiRxBytes;
                    wifiTxBytesTotal += wifiTxBytes;
                }
                SparseArray<? extends BatteryStats.Uid.Sensor> currentSensors
                    = currentUid.getSensorStats();
                SparseArray<? extends BatteryStats.Uid.Sensor> baseSensors = null;
                if (baselineUid != null) {
                    baseSensors = baselineUid.getSensorStats();
                }
                for (int sensorIdx = 0, N = currentSensors.size(); sensorIdx < N; sensorIdx++) {
                    int sensorKey = currentSensors.keyAt(sensorIdx);
                    if (sensorKey == -10000) {
                        BatteryStats.Uid.Sensor sensor = currentSensors.valueAt(sensorIdx);
                        BatteryStats.Timer timer = sensor.getSensorTime();
                        if (timer != null) {
                            gpsTimeUs += timer.getTotalTimeLocked(rtimeUs, statsType) / 1000;
                        }
                    }
                }
                if (baseSensors != null) {
                    for (int sensorIdx = 0, N = baseSensors.size(); sensorIdx < N; sensorIdx++) {
                        int sensorKey = baseSensors.keyAt(sensorIdx);
                        if (sensorKey == -10000) {
                            BatteryStats.Uid.Sensor sensor = baseSensors.valueAt(sensorIdx);
                            BatteryStats.Timer timer = sensor.getSensorTime();
                            if (timer != null) {
                                gpsTimeUs -= timer.getTotalTimeLocked(statsStartRealtime, statsType) / 1000;
                            }
                        }
                    }
                }
                // gpsTimeUsTotal gets the ms value before the per-uid division, so gps_power is in
                // ms.
                gpsTimeUsTotal += gpsTimeUs;
                gpsTimeUs /= 1000;
            }
        }

        // collectWakeupReasons fills item.wakeupReason with rises over wakeupReasonBaseline and
        // returns their sum. Example: 900 wakeups over 3600000 ms give 900 / 60 = 15 per minute >
        // 10, which sets 0x400. Items shorter than one minute never set it because of the second
        // condition.
        if ((float)collectWakeupReasons(item.wakeupReason, stats) / (item.timeLast / (60 * 1000)) > wakeupReasonThreshold
                && item.timeLast >= 60 * 1000) {
            item.powerExceptReason |= 0x400;

        }

        // The baseline becomes the absolute positive counts from stats, so the next item measures
        // from here.
        wakeupReasonBaseline = new HashMap<String, Integer>();
        collectWakeupReasons(wakeupReasonBaseline, stats);

        // Five totals replace whatever powerInfoMap held: wake_power and gps_power in ms,
        // cpu_power in ms from API 23 on, and Wi-Fi and mobile bytes.
        HashMap<String, Long> appEnergy = new HashMap<>();
        appEnergy.put("cpu_power", processCpuTimeUsTotal);
        appEnergy.put("wake_power", wakelockTimeUsTotal);
        appEnergy.put("gps_power", gpsTimeUsTotal);
        appEnergy.put("wifi_data", wifiRxBytesTotal + wifiTxBytesTotal);
        appEnergy.put("mobile_data", mobileRxBytesTotal + mobileTxBytesTotal);
        item.powerInfoMap = new HashMap<String, Object>(appEnergy);
        if (appWakelocks.size() > 0) {
            // Keeps the ten largest entries in the order EntryLongComparator gives; the value is
            // null if sorting throws.
            item.appWakelocks = sortTopEntries(appWakelocks, 10);
            logDebug("sorted appWakelocks:" + item.appWakelocks.toString());
        }

    }

    /**
     * Returns a LinkedHashMap so the comparator's order survives. A count larger than the map
     * keeps all entries, and an exception returns null.
     */
    public HashMap<String, Long> sortTopEntries(Map<String, Long> map, int count) {
        try {
            List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(map.entrySet());
            Collections.sort(list, new EntryLongComparator(this));
            HashMap<String, Long> ret = new LinkedHashMap<String, Long>();
            for (int i = 0; i < Math.min(list.size(), count); i++) {
                ret.put(list.get(i).getKey(), list.get(i).getValue());
            }
            return ret;
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "sortByValueSLSize error!", e);
            }
            return null;
        }
    }

    /**
     * Subtracts the wakeupReasonBaseline field, whichever map is passed to be filled, and returns
     * the sum of the positive counts. Example: baseline 40 and current 55 put 15, while a reason
     * absent from the baseline puts its full count. Reasons at or below their baseline are left
     * out, and a null stats returns 0 and fills nothing.
     */
    private int collectWakeupReasons(Map<String, Integer> wakeupReasons,
                                     BatteryStats stats) {
        int ret = 0;
        if (stats == null) {
            return ret;
        }
        Map<String, ? extends BatteryStats.Timer> wakeupReasonStats
            = stats.getWakeupReasonStats();
        if (wakeupReasonStats.size() > 0) {
            for (Map.Entry<String, ? extends BatteryStats.Timer> entry :
                    wakeupReasonStats.entrySet()) {
                BatteryStats.Timer timer = entry.getValue();
                int count = timer.getCountLocked(statsType);
                if (wakeupReasonBaseline.containsKey(entry.getKey())) {
                    count -= wakeupReasonBaseline.get(entry.getKey());
                    if (count > 0) {
                        wakeupReasons.put(entry.getKey(), count);
                        ret += count;
                    }
                } else if (count > 0) {
                    ret += count;
                    wakeupReasons.put(entry.getKey(), count);
                }
            }
        } else {
            logDebug("wakeupReasonStats.size() == 0");
        }
        return ret;
    }

    /**
     * For each uid, mobile and Wi-Fi radio wakeups of the app processor are added together. A
     * known package's stored value is replaced by this count minus the value stored last time, or
     * by the raw count if that is negative. A null or empty name goes under "L" when first seen,
     * and uids with no wakeups leave their entry as it was. Entries at or below zero are dropped
     * before the copy goes into item.netWakeupCount. item.extraTime holds the raw total over all
     * uids, which the per-minute check divides by whole minutes.
     */
    private void collectNetWakeup(BatteryStats stats, UsageItem item) {
        if (stats == null) {
            return;
        }
        SparseArray<? extends BatteryStats.Uid> statsUidArray = stats.getUidStats();
        int uidMask = statsUidArray.size();
        long totalWakeup = 0;

        for (int i = 0; i < uidMask; i++) {
            BatteryStats.Uid currentUid = statsUidArray.valueAt(i);
            long wakeup = currentUid.getMobileRadioApWakeupCount(statsType)
                + currentUid.getWifiRadioApWakeupCount(statsType);
            String packageName = PemCore.appContext.getPackageManager().getNameForUid(currentUid.getUid());
            if (wakeup > 0) {
                if (netWakeupByPackage.containsKey(packageName)) {
                    long temp = wakeup - netWakeupByPackage.get(packageName);
                    netWakeupByPackage.put(packageName,temp >= 0 ? temp : wakeup);
                } else {
                    if (packageName != null && !"".equals(packageName)) {
                        netWakeupByPackage.put(packageName, wakeup);
                    } else {
                        netWakeupByPackage.put("L", wakeup);
                    }
                }
            }
            totalWakeup += wakeup;
        }
        logDebug("mNetWakeupTime size: " + netWakeupByPackage.size());
        Iterator<Map.Entry<String, Long>> iterable = netWakeupByPackage.entrySet().iterator();
        while (iterable.hasNext()) {
            Map.Entry<String, Long> entry = iterable.next();
            if (entry.getValue() <= 0) {
                iterable.remove();
            }
        }
        item.netWakeupCount = new HashMap<>(netWakeupByPackage);
        item.extraTime = totalWakeup;
        if ((float)totalWakeup  / (item.timeLast / (60 * 1000)) > netWakeupThreshold) {
            item.powerExceptReason |= 0x200;
        }
    }

    /**
     * Does the same with count2 from StateBase.AS. A change from the stored value stores the
     * difference, or count2 itself when the difference is negative, and no change removes the
     * package. A package seen for the first time stores count2. Non-positive entries are removed,
     * and item.netWakeupCountPem gets a copy.
     */
    private void collectPemNetWakeup(UsageItem item) {
        for (StateBase.AppState appInfo : StateBase.AS.values()) {
            if (netWakeupByPem.containsKey(appInfo.packageName)) {
                int temp = appInfo.count2 - netWakeupByPem.get(appInfo.packageName);
                if (temp != 0) {
                    netWakeupByPem.put(appInfo.packageName, temp > 0 ? temp : appInfo.count2);
                } else {
                    netWakeupByPem.remove(appInfo.packageName);
                }
            } else {
                netWakeupByPem.put(appInfo.packageName, appInfo.count2);
            }
        }
        logDebug("mNetWakeupTimePem size: " + netWakeupByPem.size());
        Iterator<Map.Entry<String, Integer>> iterable = netWakeupByPem.entrySet().iterator();
        while (iterable.hasNext()) {
            Map.Entry<String, Integer> entry = iterable.next();
            if (entry.getValue() <= 0) {
                iterable.remove();
            }
        }
        item.netWakeupCountPem = new HashMap<>(netWakeupByPem);
    }

    final synchronized void collectData(UsageItem.EventType eventType, List<UsageItem> items,
            BatteryStats stats, boolean collectPower, boolean fromStandby,
            Map<String, Long> screenOffStats) {
        // When collection is off, the call returns before collectingEvent is set, so signal
        // changes keep being recorded.
        if (!collectingData) {
            logDebug("collectData, mCollectData: " + collectingData);
            return;
        }
        // Set for the whole build so that onIndex neither changes signalStrength nor adds to
        // signalHistory while the history is read and reset below.
        collectingEvent = true;
        long now = System.currentTimeMillis();
        UsageItem item = new UsageItem();
        // fold state prefix for the package name; on a change the previous state is used
        String foldPrefix = "";
        if (PemCore.isFoldable) {
            // Example: with foldableState false and PemCore.idle now true, this item gets "0_",
            // and later items get "1_" until idle changes again.
            if (PemCore.idle ^ foldableState) {
                if (PemCore.idle) {
                    foldPrefix = "0_";
                } else {
                    foldPrefix = "1_";
                }
                foldableState = PemCore.idle;
            } else if (PemCore.idle) {
                foldPrefix = "1_";
            } else {
                foldPrefix = "0_";
            }
        }
        boolean isAppEvent;
        switch (eventType) {
            // App-out items describe the package just left; with no previous package, the name
            // fields stay unset.
            case TYPE_APP_OUT: {
                item.type = UsageItem.EventType.TYPE_APP_OUT.getType();
                StateBase.PackageState prevPackage = StateBase.mStateBase.getPPKG();
                if (prevPackage != null) {
                    item.pkgName = foldPrefix + prevPackage.packageName;
                    item.appName = prevPackage.label == null ? "L" : prevPackage.label;
                    item.pkgVersionCode = 0;
                    item.pkgVersionName = prevPackage.version;
                }
                isAppEvent = true;
                break;
            }
            case TYPE_SCREEN_OFF:
                item.type = UsageItem.EventType.TYPE_SCREEN_OFF.getType();
                isAppEvent = false;
                break;
            case TYPE_SCREEN_ON: {
                // A screen-on from standby closes the screen-off interval. Any other screen-on
                // closes an app interval for the current package and is stored with the app-out
                // type.
                if (fromStandby) {
                    item.type = UsageItem.EventType.TYPE_SCREEN_ON.getType();
                    isAppEvent = false;
                    break;
                }
                item.type = UsageItem.EventType.TYPE_APP_OUT.getType();
                StateBase.PackageState curPackage = StateBase.mStateBase.getCPKG();
                if (curPackage != null) {
                    item.pkgName = foldPrefix + curPackage.packageName;
                    item.appName = curPackage.label == null ? "L" : curPackage.label;
                    item.pkgVersionCode = 0;
                    item.pkgVersionName = curPackage.version;
                }
                isAppEvent = true;
                break;
            }
            default:
                isAppEvent = false;
                break;
        }
        item.timestamp = now;
        item.timeEndStr = formatTime(now);
        long startTime;
        // App items measure from lastAppEventTime and all others from lastScreenOffTime, and the
        // same choice picks the start readings below.
        if (isAppEvent) {
            startTime = lastAppEventTime;
        } else {
            startTime = lastScreenOffTime;
        }
        item.timeStart = startTime;
        item.timeStartStr = formatTime(startTime);
        item.timeLast = now - startTime;
        item.amountTotal = totalAmount;
        item.ageAmount = readIntNode(ageAmountPath);
        item.amountStart = isAppEvent ? lastAmountActive : lastAmountScreenOff;
        item.coulombStart = isAppEvent ? lastChargeCounterActive : lastChargeCounterScreenOff;
        item.levelStart = isAppEvent ? lastBatteryLevelActive : lastBatteryLevelScreenOff;
        item.amountEnd = readIntNode(amountPath);
        item.coulombEnd = readIntNode(chargeCounterPath);
        item.levelEnd = StateBase.BATTERY_LEVEL;
        // Each diff is start minus end, so a falling reading gives a positive diff.
        item.amountDiff = item.amountStart - item.amountEnd;
        item.levelDiff = item.levelStart - item.levelEnd;
        item.coulombDiff = item.coulombStart - item.coulombEnd;
        // These are rises since the previous item of any type, because every type shares the
        // last-seen copies.
        item.ltePower = eventCountA - lastEventCountA;
        item.nrPower = eventCountB - lastEventCountB;
        lastEventCountA = eventCountA;
        lastEventCountB = eventCountB;
        // The current level is stamped at now so the loop below can close the last stretch.
        signalHistory.put(now, signalStrength);
        item.signalStrengthRecord = new LinkedHashMap<>(signalHistory);
        if (item.timeLast >= 600000L) {
            // share of time spent with a weak signal (level <= 2)
            Map.Entry<Long, Integer> firstEntry = item.signalStrengthRecord.entrySet().iterator().next();
            // Each entry's level applies until the next entry's time. Example: level 1 at t, level
            // 4 at t+400 s, now at t+700 s. That gives 400 s weak and 300 s good, a share of 0.57
            // ≥ 0.5, which sets 0x80. The start point is removed from item.signalStrengthRecord, so the stored
            // history lacks it. If all the time is zero the ratio is NaN and no bit is set.
            long lastTime = firstEntry.getKey();
            int lastLevel = firstEntry.getValue();
            item.signalStrengthRecord.remove(firstEntry.getKey());
            double weakSignalTime = 0.0;
            double goodSignalTime = 0.0;
            for (Map.Entry<Long, Integer> entry : item.signalStrengthRecord.entrySet()) {
                if (lastLevel <= 2) {
                    weakSignalTime += (double) (entry.getKey() - lastTime);
                } else {
                    goodSignalTime += (double) (entry.getKey() - lastTime);
                }
                lastTime = entry.getKey();
                lastLevel = entry.getValue();
            }
            if (weakSignalTime / (goodSignalTime + weakSignalTime) >= 0.5) {
                item.powerExceptReason |= 0x80;
            }
        }
        // The history restarts with one entry at now, the start of the next interval of any type.
        signalHistory.clear();
        signalHistory.put(now, signalStrength);
        // Each type moves only the start readings of the interval it closes: app-out moves the app
        // interval, screen-off moves both, screen-on from standby moves the screen-off interval,
        // and any other screen-on moves the app interval. chargeStEnd is 0 when StateBase.BATTERY
        // is true and 1 otherwise.
        switch (eventType) {
            case TYPE_APP_OUT:
                lastAppEventTime = now;
                lastChargeCounterActive = item.coulombEnd;
                lastBatteryLevelActive = item.levelEnd;
                item.chargeStStart = lastChargingFlagActive;
                item.chargeStEnd = StateBase.BATTERY ? 0 : 1;
                lastChargingFlagActive = item.chargeStEnd;
                lastAmountActive = item.amountEnd;
                break;
            case TYPE_SCREEN_OFF:
                item.chargeStStart = lastChargingFlagScreenOff;
                item.chargeStEnd = StateBase.BATTERY ? 0 : 1;
                lastScreenOffTime = now;
                lastChargeCounterScreenOff = item.coulombEnd;
                lastBatteryLevelScreenOff = item.levelEnd;
                lastChargingFlagScreenOff = item.chargeStEnd;
                lastAmountScreenOff = item.amountEnd;
                // Screen-off also restarts the app interval, so the next app item does not include
                // the time the screen was off.
                lastAppEventTime = now;
                lastChargeCounterActive = item.coulombEnd;
                lastBatteryLevelActive = item.levelEnd;
                lastChargingFlagActive = item.chargeStEnd;
                lastAmountActive = item.amountEnd;
                break;
            case TYPE_SCREEN_ON:
                item.chargeStEnd = StateBase.BATTERY ? 0 : 1;
                if (fromStandby) {
                    item.chargeStStart = lastChargingFlagScreenOff;
                    lastScreenOffTime = now;
                    lastChargeCounterScreenOff = item.coulombEnd;
                    lastBatteryLevelScreenOff = item.levelEnd;
                    lastChargingFlagScreenOff = item.chargeStEnd;
                    lastAmountScreenOff = item.amountEnd;
                    break;
                }
                item.chargeStStart = lastChargingFlagActive;
                lastAppEventTime = now;
                lastChargeCounterActive = item.coulombEnd;
                lastBatteryLevelActive = item.levelEnd;
                lastChargingFlagActive = item.chargeStEnd;
                lastAmountActive = item.amountEnd;
                break;
            default:
                break;
        }
        item.chargeMiddleList = new LinkedList<>(pendingChargeEvents);
        // The average current is the counter change per ms times 3600. Example: a coulombDiff of
        // 100000 over 3600000 ms gives 100. Items of a minute or less get 0, and an item that
        // began with flag 1 and saw no sample gets -1 for both values.
        if (item.timeLast > 60000L) {
            if (item.chargeStStart == 0 && item.chargeMiddleList.size() == 0) {
                item.aveEleCurrent = Math.abs((float) item.coulombDiff / item.timeLast * 3600.0F);
            } else if (item.chargeStStart == 1 && item.chargeMiddleList.size() == 0) {
                item.coulombDiff = -1;
                item.aveEleCurrent = -1.0F;
            } else {
                // only count the periods spent on battery
                long segmentStart = item.timeStart;
                int segmentCoulomb = item.coulombStart;
                long dischargeTime = 0L;
                // A start flag of 1 means the first sample opens the first battery period, so it
                // is taken off the list and used as the segment start.
                if (item.chargeStStart == 1) {
                    UsageItem.ChargeSample firstSnapshot = item.chargeMiddleList.iterator().next();
                    item.chargeMiddleList.remove(firstSnapshot);
                    segmentStart = firstSnapshot.timestamp;
                    segmentCoulomb = firstSnapshot.coulomb;
                }
                int dischargeCoulomb = 0;
                // A sample with the isIn state closes the open battery period and adds its time
                // and counter change; any other sample opens a new period. Example: unplugged
                // start at 3000000, plug-in at 20 min at 2900000, unplug at 40 min at 2950000, and
                // end at 60 min on battery at 2900000 give 2400000 ms and -150000, so the average
                // is 150000 / 2400000 * 3600 = 225.
                for (UsageItem.ChargeSample snapshot : item.chargeMiddleList) {
                    if ("插电".equals(snapshot.state)) {
                        dischargeTime += snapshot.timestamp - segmentStart;
                        dischargeCoulomb += snapshot.coulomb - segmentCoulomb;
                    } else {
                        segmentStart = snapshot.timestamp;
                        segmentCoulomb = snapshot.coulomb;
                    }
                }
                // An end flag of 0 leaves the last period open, so it runs to the item's end
                // reading.
                if (item.chargeStEnd == 0) {
                    dischargeCoulomb += item.coulombEnd - segmentCoulomb;
                    dischargeTime += item.timestamp - segmentStart;
                }
                item.coulombDiff = dischargeCoulomb;
                item.aveEleCurrent = Math.abs((float) dischargeCoulomb / dischargeTime * 3600.0F);
            }
        } else {
            item.coulombDiff = 0;
            item.aveEleCurrent = 0.0F;
        }
        // Subsystem usage is read only for screen-off items over a minute, so the static baselines
        // in readSubsystemUsage move forward once per such item.
        if (eventType == UsageItem.EventType.TYPE_SCREEN_OFF && item.timeLast > 60000L) {
            item.totalReqTime = readSubsystemUsage(apmReqInfoPath);
        }
        pendingChargeEvents.clear();
        // These are fresh containers for the collectors below to fill; collectKernelStats later
        // replaces powerInfoMap entirely.
        item.strategyRecord = new LinkedList<>();
        item.powerInfoMap = new LinkedHashMap<>();
        item.wakeupReason = new HashMap<>();
        // collectPower lets a caller skip the BatteryStats work; without it, powerInfoMap stays
        // empty and no stats-based bits are set.
        if (collectPower && stats != null) {
            collectPowerInfo(eventType, item, stats);
        }
        // Net wakeups are counted only for screen-off items longer than ten minutes, and both maps
        // carry their values from one such item to the next.
        if (item.timeLast > 600000L && eventType == UsageItem.EventType.TYPE_SCREEN_OFF && stats != null) {
            collectNetWakeup(stats, item);
            collectPemNetWakeup(item);
        }
        if (eventType == UsageItem.EventType.TYPE_SCREEN_OFF && item.timeLast > 60000L && screenOffStats != null) {
            item.top = screenOffStats;
        }
        if (needsDeviceInfo) {
            item.cpuInfo = cpuInfo;
            needsDeviceInfo = false;
        }
        // Per-package traffic diff for intervals over ten seconds, except the screen-off interval
        // closed by a screen-on from standby. calculateNetworkDiff moves its baseline only when
        // called, so the traffic of a skipped item folds into the next item.
        if (!fromStandby && item.timeLast > 10000L) {
            updateNetworkData();
            item.byteInfo = calculateNetworkDiff();
        }
        // The item is stored before any report is sent, so bits set while reporting (0x20, 0x40,
        // 0x800, 0x1000) still appear on the stored object.
        items.add(item);
        long end = System.currentTimeMillis();
        logDebug(eventType.getType() + ": " + gson.toJson(item) + "\nspend:" + (end - now));
        collectingEvent = false;
        // A positive v is only possible when item.timeLast > 60000, so every report divides by at least
        // one whole minute.
        if (item.aveEleCurrent > 0.0F) {
            reportByType(eventType, item);
        }
    }

    private String formatTime(long t) {
        return dateFormat.format(t);
    }

    @Override
    public void onIndex(int i) {
        logDebug("noteSignalStrength: " + i);
        // A change that arrives while collectingEvent is true is dropped without updating
        // signalStrength, so the same level reported again later is recorded then.
        if (i != signalStrength && !collectingEvent) {
            logDebug("signal strength changed : " + i);
            signalStrength = i;
            signalHistory.put(System.currentTimeMillis(), signalStrength);
        }
    }

    /**
     * Orders entries with EntryLongArrayComparator and copies them into a LinkedHashMap to keep
     * that order. It returns null if sorting throws, and calculateNetworkDiff passes that null on
     * to item.byteInfo.
     */
    public HashMap<String,long[]> sortNetworkUsage(Map<String, long[]> map) {
        try {
            List<Map.Entry<String, long[]>> list = new LinkedList<Map.Entry<String, long[]>>(map.entrySet());
            Collections.sort(list, new EntryLongArrayComparator(this));
            HashMap<String, long[]> ret = new LinkedHashMap<String, long[]>();
            for (Map.Entry<String, long[]> entry : list) {
                ret.put(entry.getKey(), entry.getValue());
            }
            return ret;
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "sortByValue error!", e);
            }
            return null;
        }
    }
}

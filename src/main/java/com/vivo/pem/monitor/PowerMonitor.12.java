/*
 * Watches per-app power use and turns the heaviest apps into power-control broadcasts and cloud
 * usage records. onEvent maps four event ids to handler message codes. An audio check runs as a
 * chain of delayed messages with code 14, each carrying the retry count in arg1, the pass time in
 * arg2 and an AppStats in obj. sendPowerBroadcast packs a list of AppStats into one intent with
 * indexed extras and then empties the list. reportToCloud appends records to configList. Calls
 * share lastCheckTime2 (the pass time, in seconds), lastAudioTime (logged as uptime), the cycle
 * counter checkCount and the reusable logBuilder.
 */
package com.vivo.pem.monitor;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.media.AudioSystem;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.SparseArray;
import com.vivo.pem.core.AppKiller;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.UsageListener2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

public final class PowerMonitor extends ConfigParser implements DeviceStateListener, BroadcastListener,
        LevelListener, TimeTickListener, AppStateListener, PackageStateListener, AppListener, AppObserver,
        ParcelableData, BaseStateListener, UsageListener2, PackageChangeListener, StateChangeListener2,
        StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback, EventListener, NameProvider,
        PriorityListener, PackageEventListener {
    /**
     * Computed once when the class loads: a positive sys.sps.version property selects the first
     * package name, and zero or a missing property selects the second.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ? "com.vivo.sps" : "com.vivo.abe";
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private double cpuPowerFactor;
    private double drainRate;
    private long lastCheckTime2;
    private long lastAudioTime;
    private long downloadRate;
    private long lastSampleTime;
    private long lastAudioTime2;
    private long lastAlarmTime;
    private long bootTimeMs;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    /**
     * Receives the message codes from onEvent and the delayed audio-check messages, so it must be
     * set before events arrive while enabled is true.
     */
    MessageHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    public Defaults config = new Defaults();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<AppStats> activeRequests = new ArrayList<>();
    /**
     * Starts as null, while reportToCloud adds to it without a check, so it must be assigned
     * before any app reaches the reporting threshold.
     */
    private List<PemCore.AppCpuRecord> configList = null;
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    boolean enabled = false;
    private boolean screenOn = false;
    private boolean enabled2 = false;
    /**
     * When non-null, every sendPowerBroadcast call first sends the kill broadcast, even for an
     * empty list.
     */
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;
    /**
     * One buffer shared across calls: it is cleared at the start of each non-empty
     * sendPowerBroadcast and handed to the dump at the end.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Keyed by TimeSource name and read by getPowerRatio; a source with no entry falls back to
     * that method's default.
     */
    private Map<String, Double> drainMap = new HashMap<>();
    private FrozenMonitor batchFilter = FrozenMonitor.getInstance();
    /**
     * The current check cycle, compared with each app's lastKillCycle to decide whether its real
     * pids are sent again.
     */
    private int checkCount = 0;

    /**
     * Runs on the handler it is given and recomputes the sleep white-list power on every change,
     * whatever changed.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.updateSleepWhitePower();
        }
    }

    /**
     * A per-app sample passed through handler messages and into broadcasts. Several fields go out
     * under other names: bgTime as gpsTime, bgTime2 as mobileRxBytes, mobileBytes as
     * mobileTxBytes, netBytes and kbNet as wifiRxBytes and wifiTxBytes, audioTime as mobileActive.
     */
    public static final class AppStats {
        public int uid;
        public double cpuPower;
        public long cpuTime;
        public long bgTime;
        public long wakeTime;
        public long alarmTime;
        public long netBytes;
        public long kbNet;
        public long audioTime;
        public long bgTime2;
        public long mobileBytes;
        public long audioTime2;
        public long cameraTime;
        public long freezeCount;
        public long flashlightTime;
        public long bluetoothTime;
        public long lastAudio;
        public double cpuPower2 = 0.0;
        public long idleSince = 0L;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.AppState state;

        AppStats(State.AppState appState) {
            state = appState;
        }
    }

    /**
     * When flags is above zero, handleAudioCheck takes powerFactors[7] for its high-power figure;
     * reportToCloud writes flags in binary.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1.0;
        public double drainLimit = -1.0;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    public static class Sample {
        public long time;
        public double value;
        public long elapsed;

        public Sample(long time, double value, long elapsed) {
            this.time = time;
            this.value = value;
            this.elapsed = elapsed;
        }
    }

    /**
     * Holds one entry of an app's powerFactors; the entry is multiplied by a pass time in seconds
     * to give a power value, e.g. 0.02 × 300 = 6.0.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    public static class IntValue {
        public int count;

        public IntValue(int count) {
            this.count = count;
        }
    }

    /**
     * Returns the ratio stored for the source's name, or 0.1 when none is stored. As a side
     * effect, a stored ratio for an enabled source marks the app's stats as foreground; a disabled
     * source still returns its ratio.
     */
    private double getPowerRatio(TimeSource source, State.AppState app) {
        Double ratio = drainMap.get(source.name());
        if (ratio != null) {
            if (source.isEnabled()) {
                app.pemInfo.appState.stats.isForeground = true;
            }
            return ratio;
        }
        return 0.1;
    }

    /**
     * Suffix match: it returns the first listed package whose name ends with pkgName, so "mail"
     * would match "a.b.mail". With no match, or a null list or name, it returns pkgName unchanged.
     */
    private String findMatchingPackage(List<ApplicationInfo> list, String pkgName) {
        if (list != null && pkgName != null) {
            for (ApplicationInfo info : list) {
                if (info.packageName != null && info.packageName.endsWith(pkgName)) {
                    return info.packageName;
                }
            }
        }
        return pkgName;
    }

    @Override
    public void onEvent(int eventId, int arg, long timeMs) {
        if (enabled) {
            if (eventId == 9528) {
                handler.sendEmptyMessage(10);
            } else if (eventId == 9527) {
                handler.sendEmptyMessage(1);
            } else if (eventId == 9529) {
                handler.sendEmptyMessage(15);
            } else if (eventId == 9530) {
                handler.sendEmptyMessage(31);
            }
        }
    }

    // Asks the audio system whether the app's audio is really audible; after repeated
    // checks that find it so, the app is handed to power control.
    private void handleAudioCheck(Message message) {
        // obj must be an AppStats. arg1 counts the retries so far and arg2 holds the pass time in
        // seconds.
        AppStats stats = (AppStats) message.obj;
        State.AppState app = stats.state;
        // The check goes on only if flag 4 is clear or the screen is off; otherwise control drops
        // to the quit path at the end, which stops any running mute probe.
        if (!app.pemInfo.appState.flags[4] || !PemConfig.SCREEN) {
            AppState appState = app.pemInfo.appState;
            // Without flag 5 or active audio there is nothing to verify, and the quit path runs.
            if (appState.flags[5] || appState.audioActive) {
                // For the first five tries a mute probe may be started before the result is read;
                // from the sixth try on, the result is read directly.
                if (message.arg1 <= 5) {
                    AppState appState2 = app.pemInfo.appState;
                    if (!appState2.muteActive) {
                        // Audio is marked active but counter 1 is still zero, so the check stops
                        // here without re-posting; clearing checkPending lets a later event start
                        // it again.
                        if (stats.state.counters[1] == 0 && appState2.audioActive) {
                            app.checkPending = false;
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "ckmute wait audio start, uid:" + app.uid + " invalidAudioCnt: " + app.pemInfo.appState.invalidAudioCnt);
                            }
                            return;
                        }
                        // A non-negative result means the probe started. muteActive then makes the
                        // message posted 2000 ms later, with the same arg1, skip this block and
                        // read the result. A negative result falls through and reads at once.
                        int result = AudioSystem.setParameters("startckmute=" + stats.state.uid);
                        if (result >= 0) {
                            app.pemInfo.appState.muteActive = true;
                            Handler msgHandler = this.handler;
                            msgHandler.sendMessageDelayed(msgHandler.obtainMessage(14, message.arg1, message.arg2, message.obj), 2000L);
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "startckmute uid:" + app.uid + ", C:" + result + ", cnt:" + message.arg1
                                        + ", passtime:" + message.arg2);
                            }
                            return;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("PowerMonitor", "startckmute is not support");
                        }
                    }
                }
                // Whatever the outcome, the probe is stopped next and muteActive is cleared, so no
                // probe outlives this pass.
                String audioParam = AudioSystem.getParameters("ckmute=" + stats.state.uid);
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor",
                            "isRealAudio uid:" + app.uid + ", C:" + audioParam + ", kill:" + message.arg1 + ", passtime:"
                            + message.arg2);
                }
                app.pemInfo.appState.muteActive = false;
                AudioSystem.setParameters("stopckmute=" + stats.state.uid);
                // A null or empty reply ends the check and resets the invalid-audio count.
                if (audioParam != null && audioParam.length() > 0) {
                    check: {
                        // A non-zero reply counts as invalid audio whenever audio is marked
                        // active.
                        if (!audioParam.equals("0")) {
                            AppState appState2 = app.pemInfo.appState;
                            if (appState2.audioActive) {
                                appState2.invalidAudioCnt++;
                                VLog.d("PowerMonitor", "audioBlack, invalidAudioCnt = " + app.pemInfo.appState.invalidAudioCnt);
                            }
                            // The app goes on to power control when audio is inactive and arg1 has
                            // reached 5, or when audio is active and invalidAudioCnt is above 2,
                            // e.g. after three non-zero replies. Every other case breaks out to
                            // the retry below.
                            if (app.pemInfo.appState.audioActive || message.arg1 < 5) {
                                AppState appState3 = app.pemInfo.appState;
                                if (!appState3.audioActive || appState3.invalidAudioCnt <= 2) {
                                    break check;
                                }
                            }
                            // The broadcast gets a fresh entry that copies only the two CPU power
                            // values, so its other counters go out as zero.
                            List<AppStats> list = new ArrayList<>();
                            AppStats entry = new AppStats(stats.state);
                            entry.cpuPower2 = stats.cpuPower2;
                            entry.cpuPower = stats.cpuPower;
                            list.add(entry);
                            long passTime = message.arg2;
                            AppState appState3 = app.pemInfo.appState;
                            PowerConfig powerConfig = appState3.powerConfig;
                            // Used only for logging. It takes factor 7 when the power config has
                            // flags, otherwise factor 2 on battery and factor 3 off it, times the
                            // pass time; e.g. 0.02 × 300 s = 6.0.
                            double highPower = (powerConfig != null && powerConfig.flags > 0 ? appState3.powerFactors[7] : app.pemInfo.appState.powerFactors[PemConfig.BATTERY ? 2 : 3]).factor * passTime;
                            // With at least three passes configured and freezing supported, the
                            // single entry first goes through forceFreezePackages. Whatever
                            // remains is sent only if the app started more than the pass time ago;
                            // e.g. a lastCheckTime2 of 600 needs 600000 ms since startTime.
                            if (config.minPassCount >= 3 && batchFilter.isFrozenSupported()) {
                                List<AppStats> filtered = batchFilter.forceFreezePackages(list);
                                if (filtered.size() > 0 && SystemClock.elapsedRealtime() - app.startTime > lastCheckTime2 * 1000L) {
                                    // Type 1 on battery and type 2 otherwise; only type 1 adds the
                                    // GPS, Wi-Fi, wakelock and mobile-active extras.
                                    sendPowerBroadcast(filtered, PemConfig.BATTERY ? 1 : 2, "action.vivo.powercontrol");
                                }
                            } else {
                                sendPowerBroadcast(list, PemConfig.BATTERY ? 1 : 2, "action.vivo.powercontrol");
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "sendBroadcast UID:" + stats.state.uid + ", P:" + formatPower(false, stats.cpuPower) + ", wakeLockTime:"
                                        + stats.wakeTime + ", cpuTime:" + stats.cpuTime + ", gpsTime:" + stats.bgTime + ", mobileActive:"
                                        + stats.audioTime + ", mobileRxBytes:" + stats.bgTime2 + ", mobileTxBytes:" + stats.mobileBytes
                                        + ", wifiRxBytes:" + stats.netBytes + ", wifiTxBytes:" + stats.kbNet + ", name = " + stats.state.name);
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor",
                                        "sendBroadcast uid = " + stats.state.uid + ", highPower = " + highPower + ", passTime = " + passTime
                                        + ", action = action.vivo.powercontrol");
                            }
                            // The event tag has the form name:K=1,C=<retry count>.
                            String tag = stats.state.name + ":K=1,C=" + message.arg1;
                            if (config.reportEvents) {
                                PemUtils2.sendEvent(14, screenOn ? 1 : 0, tag, lastAudioTime, lastCheckTime2);
                            }
                            AppState appState5 = app.pemInfo.appState;
                            // Once the app has been handed on, the audio state is reset so that
                            // the next check starts from zero.
                            appState5.audioActive = false;
                            appState5.invalidAudioCnt = 0;
                            if (app.checkPending) {
                                app.checkPending = false;
                            }
                            return;
                        }
                        // A "0" reply ends the check when audio is inactive or five retries have
                        // passed; with active audio and fewer retries it falls through to the
                        // retry.
                        if (!app.pemInfo.appState.audioActive || message.arg1 >= 5) {
                            VLog.d("PowerMonitor", "isRealAudio, result = " + audioParam);
                            AppState appState3 = app.pemInfo.appState;
                            appState3.audioActive = false;
                            appState3.invalidAudioCnt = 0;
                            if (app.checkPending) {
                                app.checkPending = false;
                            }
                            return;
                        }
                    }
                    // Retries with arg1 raised by one, and each try waits longer than the one
                    // before; e.g. arg1 = 2 with a 3000 ms interval waits 2 × 3000 + 1000 = 7000
                    // ms.
                    Handler msgHandler = this.handler;
                    msgHandler.sendMessageDelayed(msgHandler.obtainMessage(14, message.arg1 + 1, message.arg2, message.obj),
                            message.arg1 * config.retryIntervalMs + 1000L);
                    return;
                }
                app.pemInfo.appState.invalidAudioCnt = 0;
                if (app.checkPending) {
                    app.checkPending = false;
                }
                return;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("PowerMonitor",
                    "isRealAudio quit check, uid:" + app.uid + ", F:" + app.pemInfo.appState.flags[4] + ", CM:" + app.pemInfo.appState.flags[5] + ", A:"
                    + (int) app.counters[1] + ", B:" + app.pemInfo.appState.audioActive);
        }
        AppState appState = app.pemInfo.appState;
        // A probe started on an earlier pass is stopped here, so that it is not left running once
        // the check quits.
        if (appState.muteActive) {
            appState.muteActive = false;
            AudioSystem.setParameters("stopckmute=" + stats.state.uid);
        }
        if (app.checkPending) {
            app.checkPending = false;
        }
    }

    /**
     * Sent to all users, received only by holders of the broadcast permission, and it carries just
     * the uid.
     */
    private void sendGameHangBroadcast(int uid) {
        Intent intent = new Intent("aciton.vivo.pem.killgamehanging");
        intent.putExtra("uid", uid);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sendBroadcastforGamehang uid = " + uid);
        }
    }

    /**
     * Called from the audio check with a single entry, and takes a type that controls which extras
     * are added.
     */
    private void sendPowerBroadcast(List<AppStats> list, int type, String action) {
        if (uidMap != null) {
            sendKillBroadcast();
        }
        int size = list.size();
        // An empty list returns before any logging or clearing takes place.
        if (size <= 0) {
            return;
        }
        logBuilder.setLength(0);
        Intent intent = new Intent(action);
        // Starts at cpuPowerFactor. For the high-power action it is lowered to the smallest
        // factor-3 × pass-time product found among the entries that are sent.
        double highPower = cpuPowerFactor;
        // Counts the entries left out, so the extras stay contiguous: entry index i fills slot i −
        // skipped. For example, with entries 0, 1 and 2 where 1 is skipped, entry 2 goes into slot
        // 1.
        int skipped = 0;
        for (int index = 0; index < size; index++) {
            AppStats entry = list.get(index);
            PemConfig.PemAppInfo current = State.CSTATE;
            PemConfig.PemAppInfo owner;
            // An entry is used only when a current-app state exists, the entry has a state, it is
            // not the current app while the screen is on, and it is not already killed.
            if (current != null && (owner = entry.state) != null && (current.uid != owner.uid || !PemConfig.SCREEN) && !entry.isKilled) {
                String pids = getPidList(entry.state);
                // For the high-power action, entries whose pid string is empty or "null" are
                // skipped; for other actions they are sent anyway.
                if (!action.equals("action.vivo.highpower") || !TextUtils.isEmpty(pids) && !pids.equals("null")) {
                    if (action.equals("action.vivo.powercontrol")) {
                        // When AppKiller's kill call returns true for the app, the entry is
                        // skipped and takes no slot.
                        if (AppKiller.killGoogleProcesses(entry.state, "PowerMonitor")) {
                            skipped++;
                            continue;
                        }
                        int cycle = checkCount;
                        AppState appState2 = entry.state.pemInfo.appState;
                        // An app sent in this cycle or the one before gets pid "-1". Otherwise the
                        // cycle is recorded and its real pids are sent; e.g. at cycle 7, a
                        // lastKillCycle of 6 gives -1, while 5 sends the pids and sets it to 7.
                        if (cycle - appState2.lastKillCycle <= 1) {
                            intent.putExtra("pids" + (index - skipped), "-1");
                            if (PemCore.isAndroid9) {
                                logBuilder.append("UID:").append(entry.state.uid).append(", send in the last cycle, so send pid -1")
                                        .append("\n");
                            }
                        } else {
                            appState2.lastKillCycle = cycle;
                            intent.putExtra("pids" + (index - skipped), pids);
                        }
                    } else {
                        intent.putExtra("pids" + (index - skipped), pids);
                    }
                    int slot = index - skipped;
                    intent.putExtra("uid" + slot, entry.state.uid);
                    intent.putExtra("power" + slot, entry.cpuPower);
                    intent.putExtra("cpuTime" + slot, entry.cpuTime);
                    intent.putExtra("mobileRxBytes" + slot, entry.bgTime2);
                    intent.putExtra("mobileTxBytes" + slot, entry.mobileBytes);
                    // Type 1 adds the extra per-app fields; the mobileActiveCount extra carries
                    // the AppStats uid field.
                    if (type < 2) {
                        intent.putExtra("gpsTime" + slot, entry.bgTime);
                        intent.putExtra("wifiRxBytes" + slot, entry.netBytes);
                        intent.putExtra("wifiTxBytes" + slot, entry.kbNet);
                        intent.putExtra("wakelockTime" + slot, entry.wakeTime);
                        intent.putExtra("mobileActive" + slot, entry.audioTime);
                        intent.putExtra("mobileActiveCount" + slot, entry.uid);
                        if (PemCore.isAndroid9) {
                            logBuilder.append("sendBroadcast UID:").append(entry.state.uid).append(", P:").append(formatPower(false, entry.cpuPower))
                                    .append(", wakeLockTime:").append(entry.wakeTime).append(", cpuTime:").append(entry.cpuTime)
                                    .append(", gpsTime:").append(entry.bgTime).append(", mobileActive:").append(entry.audioTime)
                                    .append(", mobileRxBytes:").append(entry.bgTime2).append(", mobileTxBytes:").append(entry.mobileBytes)
                                    .append(", mobileActiveCount:").append(", wifiRxBytes:").append(entry.netBytes)
                                    .append(", wifiTxBytes:").append(entry.kbNet).append(", name:").append(entry.state.name)
                                    .append(", pids:").append(pids).append("\n");
                        }
                    } else if (PemCore.isAndroid9) {
                        logBuilder.append("sendBroadcast UID:").append(entry.state.uid).append(", P:").append(formatPower(false, entry.cpuPower))
                                .append(", cpuTime:").append(entry.cpuTime).append(", RxBytes:").append(entry.bgTime2)
                                .append(", TxBytes:").append(entry.mobileBytes).append(", name:").append(entry.state.name).append(", pids:")
                                .append(pids).append("\n");
                    }
                    if ("action.vivo.highpower".equals(action)) {
                        DoubleValue[] factors = entry.state.pemInfo.appState.powerFactors;
                        double factor = factors[3].factor;
                        long passTime = lastCheckTime2;
                        // Keeps the minimum; e.g. factor 0.01 × 600 s = 6.0 replaces a starting
                        // value of 8.0.
                        if (factor * passTime < highPower) {
                            highPower = passTime * factors[3].factor;
                        }
                    }
                    if (entry.state.uid == State.GAMEHANGUID && action.equals("action.vivo.powercontrol")) {
                        sendGameHangBroadcast(State.GAMEHANGUID);
                    }
                } else {
                    skipped++;
                    if (PemCore.isAndroid9) {
                        logBuilder.append("pids is empty, UID:").append(entry.state.uid).append("\n");
                    }
                }
            } else {
                skipped++;
            }
        }
        // Sent only when at least one entry filled a slot, and size is the number of filled slots
        // rather than the list length.
        if (size > skipped) {
            intent.putExtra("size", size - skipped);
            // lastCheckTime2 is in seconds, so it is multiplied by 1000 to give milliseconds.
            intent.putExtra("passtimeMs", lastCheckTime2 * 1000L);
            intent.putExtra("highpower", highPower);
            intent.putExtra("type", type);
            PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
        }
        if (PemCore.isAndroid9) {
            logBuilder.append("sendBroadcast size = ").append(size).append(", mPasstime = ").append(lastCheckTime2).append(", mUptime = ")
                    .append(lastAudioTime).append(", type = ").append(type).append(", action = ").append(action).append("\n");
        }
        // The caller's list is emptied by every non-empty call, so callers cannot read their
        // entries afterwards.
        list.clear();
        if (PemCore.isAndroid9) {
            PemUtils2.instance2.appendDump(logBuilder, "PowerMonitor");
        }
    }

    /**
     * Addressed to a single package, and carries the screen state, the power value and the pass
     * time in seconds.
     */
    private void sendHybridBroadcast(String pkgName, double power, long passTime) {
        Intent intent = new Intent("aciton.vivo.pem.vivohybridpower");
        intent.setPackage("com.vivo.hybrid");
        intent.putExtra("pkgname", pkgName);
        intent.putExtra("sceenon", PemConfig.SCREEN);
        intent.putExtra("power", power);
        intent.putExtra("passtimeSeconds", passTime);
        PemCore.appContext.sendBroadcast(intent);
        if (PemCore.isAndroid9) {
            VLog.d("PowerMonitor", "sendBroadcastforVivoHybrid pkgname = " + pkgName);
        }
    }

    // Records usage details of an app whose CPU share over the uptime reaches the configured threshold.
    private void reportToCloud(AppStats stats, boolean foreground) {
        long passTime = lastAudioTime;
        // With an uptime below 50 nothing is recorded, which also keeps the divisor below from
        // being tiny.
        if (passTime < 50L) {
            return;
        }
        // Only application uids (10000 and above) are considered. The ratio uses integer division;
        // e.g. cpuTime 60000 with passTime 100 gives 60000 / 1000 = 60, which is compared with
        // cpuRatioThreshold.
        if (stats.state.uid >= 10000 && stats.cpuTime / (passTime * 10L) >= config.cpuRatioThreshold) {
            // Three outputs are built: builder lists only the non-zero extras, cloudBuilder holds
            // comma-separated fields in a fixed order, and object is the JSON form.
            StringBuilder builder = new StringBuilder();
            StringBuilder cloudBuilder = new StringBuilder();
            JSONObject object = new JSONObject();
            done: {
                JSONException failure;
                // A JSONException from any put jumps to the log below and skips the remaining
                // fields, but the record is still added with whatever was built so far.
                parse: {
                    try {
                        object.put("pkg", stats.state.name);
                        cloudBuilder.append(stats.state.name);
                    } catch (JSONException e) {
                        failure = e;
                        break parse;
                    }
                    try {
                        // The flags are written in binary, e.g. 5 becomes "101". A null config
                        // writes 0, and an exception writes -1.
                        if (stats.state.pemInfo.appState.powerConfig != null) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", "abewhite " + String.valueOf(stats.state.pemInfo.appState.powerConfig.flags));
                            }
                            cloudBuilder.append(",");
                            cloudBuilder.append(String.valueOf(Integer.toBinaryString(stats.state.pemInfo.appState.powerConfig.flags)));
                        } else {
                            cloudBuilder.append(",0");
                        }
                    } catch (Exception e) {
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            cloudBuilder.append(",-1");
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", e.toString());
                            }
                        } catch (JSONException inner) {
                            failure = inner;
                            break parse;
                        }
                    }
                    try {
                        cloudBuilder.append(",");
                        cloudBuilder.append(stats.state.pemInfo.appState.flags[4] ? 1 : 0);
                    } catch (Exception e) {
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            cloudBuilder.append(",0");
                            if (PemCore.isAndroid9) {
                                VLog.v("PowerMonitor", e.toString());
                            }
                        } catch (JSONException inner) {
                            failure = inner;
                            break parse;
                        }
                    }
                    try {
                        // Milliseconds become whole seconds by integer division, e.g. 2500 ms
                        // gives 2.
                        object.put("cpu", String.valueOf(stats.cpuTime / 1000L));
                        cloudBuilder.append(",");
                        cloudBuilder.append(stats.cpuTime / 1000L);
                        long wakeSec = stats.wakeTime / 1000L;
                        if (wakeSec > 0L) {
                            object.put("wk", String.valueOf(wakeSec));
                            builder.append(",WK=");
                            builder.append(wakeSec);
                            cloudBuilder.append(",");
                            cloudBuilder.append(wakeSec);
                        } else {
                            // Zero values still write ",0" to cloudBuilder, so every field keeps
                            // its position there, while builder and the JSON leave them out.
                            cloudBuilder.append(",0");
                        }
                        long gpsSec = stats.bgTime / 1000L;
                        if (gpsSec > 0L) {
                            object.put("gps", String.valueOf(gpsSec));
                            builder.append(",G=");
                            builder.append(gpsSec);
                            cloudBuilder.append(",");
                            cloudBuilder.append(gpsSec);
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.netBytes <= 0L && stats.kbNet <= 0L) {
                            cloudBuilder.append(",0");
                        } else {
                            object.put("wr", String.valueOf(stats.netBytes));
                            object.put("wt", String.valueOf(stats.kbNet));
                            builder.append(",WR=");
                            builder.append(stats.netBytes);
                            builder.append(",WT=");
                            builder.append(stats.kbNet);
                            cloudBuilder.append(",");
                            // Receive and transmit bytes are kept apart in the JSON and the text
                            // but summed in cloudBuilder; the mobile pair below is handled the
                            // same way.
                            cloudBuilder.append(stats.netBytes + stats.kbNet);
                        }
                        if (stats.mobileBytes <= 0L && stats.bgTime2 <= 0L) {
                            cloudBuilder.append(",0");
                        } else {
                            object.put("mr", String.valueOf(stats.bgTime2));
                            object.put("mt", String.valueOf(stats.mobileBytes));
                            builder.append(",MR=");
                            builder.append(stats.bgTime2);
                            builder.append(",MT=");
                            builder.append(stats.mobileBytes);
                            cloudBuilder.append(",");
                            cloudBuilder.append(stats.mobileBytes + stats.bgTime2);
                        }
                        // The audio counter and flag 3 go only into builder and the JSON, so
                        // cloudBuilder's field count does not depend on them.
                        if (stats.state.counters[1] > 0) {
                            object.put("au", String.valueOf(stats.state.counters[1]));
                            builder.append(",A=");
                            builder.append(stats.state.counters[1]);
                        }
                        if (stats.state.pemInfo.appState.flags[1]) {
                            object.put("ba", "1");
                            builder.append(",BA=true");
                            cloudBuilder.append(",");
                            cloudBuilder.append("1");
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.state.pemInfo.appState.flags[0]) {
                            object.put("bre", "1");
                            builder.append(",BRE=true");
                            cloudBuilder.append(",");
                            cloudBuilder.append("1");
                        } else {
                            cloudBuilder.append(",0");
                        }
                        if (stats.state.pemInfo.appState.flags[3]) {
                            builder.append(",BG=true");
                            object.put("bgps", "1");
                        }
                        // The version label and camera state come from the process info, and each
                        // is added only when that info is present.
                        PemConfig.PemProcessInfo info = PemUtils2.onAppAdded(stats.state);
                        if (info != null && info.label != null) {
                            builder.append(",VER=" + info.label);
                            object.put("ver", info.label);
                        }
                        if (info != null && info.cameraOpen) {
                            builder.append(",CAMERA=true");
                            object.put("camera", "1");
                        }
                        break done;
                    } catch (JSONException e) {
                        failure = e;
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PowerMonitor", "json exception :" + failure.toString());
                }
            }
            AppState appState = stats.state.pemInfo.appState;
            if (!appState.stateFlags[5] || !appState.hasAudio) {
                String cState = State.CSTATE != null ? State.CSTATE.packageName : null;
                String cName = stats.state.name;
            }
            if (PemCore.isAndroid9) {
                VLog.v("PowerMonitor", "cloud4 string :" + cloudBuilder.toString());
            }
            // Times are stored in seconds, the second argument is always -1, and foreground is
            // passed through unchanged.
            PemCore.AppCpuRecord record = new PemCore.AppCpuRecord(stats.state.name, -1, stats.cpuTime / 1000L, foreground,
                    builder.toString(), cloudBuilder.toString(), object.toString(), stats.wakeTime / 1000L, stats.bgTime / 1000L,
                    stats.alarmTime / 1000L);
            configList.add(record);
        }
    }
}

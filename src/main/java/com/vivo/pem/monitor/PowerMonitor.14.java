/*
 * Decides, for one background app at a time, whether its recent power use makes it a candidate to
 * act on (the log text calls it a kill), and holds the state and small value types that decision
 * reads. isValid runs a fixed chain of exemption checks and returns false at the first one that
 * protects the app; it returns true only on the early background-time rule, the customized-white
 * kill band, an abnormal download or the final fall-through. It reads shared instance state
 * (screenOn, lastCheckTime2, lastAlarmTime, downloadRate, config) and may change the caller's
 * AppStats and the app's flags, or post message 14 to handler. SettingsObserver reloads settings
 * whenever the watched content changes.
 */
package com.vivo.pem.monitor;

import android.database.ContentObserver;
import android.net.INetworkStatsService;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.SparseArray;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.FlagCallback;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.NameProvider;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.PackageEventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.PemConfig;
import com.vivo.pem.core.State;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PowerMonitor extends ConfigParser
        implements DeviceStateListener, BroadcastListener, LevelListener, TimeTickListener,
        AppStateListener, PackageStateListener, AppListener, AppObserver, ParcelableData, BaseStateListener,
        UsageListener2, PackageChangeListener, StateChangeListener2, StatePairListener, IntPairListener, ProcLifecycleListener, FlagCallback,
        EventListener, NameProvider, PriorityListener, PackageEventListener {
    /**
     * Chosen once at class load: a positive sys.sps.version property selects the first package
     * name, and an absent or zero property selects the second.
     */
    public static final String servicePackage = SystemProperties.getInt("sys.sps.version", 0) > 0 ?
            "com.vivo.sps" : "com.vivo.abe";
    /**
     * Static, so these values are shared by every PowerMonitor instance in the process.
     */
    private static Map<String, AppConfig> appConfigs = new HashMap<>();
    private static List<String> alarmAppNames = new ArrayList<>();
    private static double accumulatedPower = 0.0;
    private static double threshold = 30.0;
    private double drainRate;
    /**
     * Pass time in seconds. isValid multiplies it by 1000 to compare with millisecond timestamps,
     * and multiplies it by per-second power factors to get thresholds. It must be nonzero when the
     * audio-black percentage is computed, because that step uses long division.
     */
    private long lastCheckTime2;
    private long lastAudioTime;
    private long elapsedMicros;
    private long audioFactor;
    private long downloadRate;
    private long lastBlackTime;
    private long lastAudioTime2;
    /**
     * Same unit as lastCheckTime2. isValid turns it into a percentage of the pass, and a value of
     * 0 or less skips the audio-black test.
     */
    private long lastAlarmTime;
    private long bootTimeMs;
    private PowerManager.WakeLock wakeLock;
    private BatteryStats batteryStats;
    /**
     * Receives message 14 from isValid, which asks for a mute check on an audio app.
     */
    MonitorHandler handler;
    private SettingsObserver settingsObserver;
    private INetworkStatsService networkStatsService = null;
    private Map<String, Boolean> frozenFlags = new HashMap<>();
    private Map<String, Boolean> alarmFlags = new HashMap<>();
    private Map<String, Boolean> frozenBlackMap = new HashMap<>();
    private Map<String, Boolean> autoStartPkgs = new HashMap<>();
    private Map<String, Boolean> audioWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhiteMap = new HashMap<>();
    private final Map<String, Boolean> alarmWhitelist = new HashMap<>();
    private final Map<String, Boolean> gpsMap = new HashMap<>();
    /**
     * Supplies the thresholds isValid reads: checkInterval in ms, the various power rates per
     * hour, realtimeBgTime, audioBlackPercent, test mode and the no-kill-all deadline.
     */
    public Defaults config = new Defaults();
    private final List<AppStats> pendingEvents = new ArrayList<>();
    private final List<State.StateRecord> appStates = new ArrayList<>();
    private List<PemCore.ProcessCpuInfo> eventList = new ArrayList<>();
    /**
     * Logged as EverScreenOn. It is separate from PemCore.screenOn, which only the test-mode check
     * reads.
     */
    private boolean screenOn = false;
    private boolean enabled2 = false;
    private SparseArray<Integer> uidMap = null;
    private int killCount = 0;

    /**
     * Runs its callbacks on the Handler passed to the constructor. Every change triggers a full
     * reload, whatever the value of selfChange.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PowerMonitor.this.reloadSettings();
        }
    }

    /**
     * Returns false when any exemption holds and true when the app should be acted on. The order
     * of checks matters, because the first matching rule decides. Each call assumes
     * appState.data.powerState is set, with checkFlags of at least 10 entries, busyFlags of 6,
     * activeCounts of 5 and factors of 9. When PemCore.isAndroid9 is set, each decision appends a
     * one-line reason to sb.
     */
    private boolean isValid(State.StateRecord appState, AppStats stats, long curTime, StringBuilder sb) {
        // Dumps every flag and count the later checks read, so a logged decision can be matched to
        // its inputs.
        if (PemCore.isAndroid9) {
            sb.append("isValid uid:").append(appState.uid).append(", EverScreenOn:").append(this.screenOn).append(", BF:").append(appState.data.powerState.busyFlags[4]).append(", cM:").append(appState.data.powerState.checkFlags[2]).append(", BM:").append(appState.data.powerState.busyFlags[2]).append(", cA:").append(appState.data.powerState.checkFlags[1]).append(", BA:").append(appState.data.powerState.busyFlags[1]).append(", cR:").append(appState.data.powerState.checkFlags[0]).append(", BRE:").append(appState.data.powerState.busyFlags[0]).append(", cG:").append(appState.data.powerState.checkFlags[3]).append(", BG:").append(appState.data.powerState.busyFlags[3]).append(", L:").append(appState.activeCounts[4]).append(", M:").append(appState.activeCounts[2]).append(", A:").append(appState.activeCounts[1]).append(", RE:").append(appState.activeCounts[0]).append(", G:").append(appState.activeCounts[3]).append(", cD:").append(appState.data.powerState.checkFlags[5]).append(", cF:").append(appState.data.powerState.checkFlags[4]).append(", cW:").append(appState.data.powerState.checkFlags[6]).append(", cS:").append(appState.data.powerState.checkFlags[7]).append(", cF:").append(appState.data.powerState.checkFlags[8]).append(", CM:").append(appState.data.powerState.busyFlags[5]).append(", CMute:").append(appState.data.powerState.checkFlags[9]).append(", Run:").append(PemUtils2.isObserverActive()).append(",Stc: ").append(appState.data.powerState.stateCount).append(", Cv: ").append(appState.data.powerState.checkVpn).append("\n");
        }
        // Sandboxed processes are excluded before any other rule is looked at.
        if (appState.sandboxed) {
            if (PemCore.isAndroid9) {
                sb.append("isValid sandBox uid:").append(appState.uid).append(", is sandboxed_process, name = ").append(appState.name).append("\n");
            }
            return false;
        }
        // While a per-app no-kill deadline is still ahead, the app stays protected unless
        // game-hang handling applies. The per-app rate is used when it is positive; otherwise the
        // configured game-hang rate is used, but only for apps isGameHangApp accepts.
        if (appState.data.powerState.noKillTime > curTime) {
            double gameHangPowerLimit;
            if (State.GAMEHANG && appState.data.powerState.noKillPowerRate > 0.0) {
                // Converts a per-hour rate into a limit for one check interval. For example,
                // checkInterval 600000 ms with a rate of 60 gives 60 * 600000 / 3600000 = 10.
                gameHangPowerLimit = (this.config.checkInterval * appState.data.powerState.noKillPowerRate) / 3600000.0;
            } else if (!State.GAMEHANG || !isGameHangApp(appState)) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid NoKill uid:").append(appState.uid).append(", mNoKillTime:").append(appState.data.powerState.noKillTime).append(", curTime:").append(curTime).append("\n");
                }
                return false;
            } else {
                gameHangPowerLimit = (this.config.checkInterval * this.config.gameHangPowerRate) / 3600000.0;
            }
            // Power below the limit keeps the app protected. Power at or above it falls through to
            // the remaining checks instead of returning true.
            if (appState.data.powerState.powerInfo.power < gameHangPowerLimit) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid NoKill uid:").append(appState.uid).append(", mNoKillTime:").append(appState.data.powerState.noKillTime).append(", curTime:").append(curTime).append(", info.power = ").append(appState.data.powerState.powerInfo.power).append(", gamehangpower threshold = ").append(gameHangPowerLimit).append("\n");
                }
                return false;
            }
        }
        // A global deadline in config protects every app until curTime passes it.
        if (this.config.notKillAllTime > curTime) {
            if (PemCore.isAndroid9) {
                sb.append("isValid NoKill all:").append(appState.uid).append(", notKillAllTime:").append(this.config.notKillAllTime).append(", curTime:").append(curTime).append("\n");
            }
            return false;
        }
        if (this.config.testMode && PemCore.screenOn) {
            if (PemCore.isAndroid9) {
                sb.append("isValid in test  mode now").append("\n");
            }
            return false;
        }
        // Both must hold: the app has a VPN active, and its check flag asks for the VPN to be
        // honoured.
        if (appState.vpnActive && appState.data.powerState.checkVpn) {
            if (PemCore.isAndroid9) {
                sb.append("isValid hold vpn network:").append("\n");
            }
            return false;
        }
        // Protects the app only when the process currently using Bluetooth LE belongs to this same
        // uid.
        if (State.mHasBleEnable && State.mBleProcessState != null && State.mBleProcessState.pkgState.record.uid == appState.uid) {
            if (PemCore.isAndroid9) {
                sb.append("isValid hold bluetooth, uid = ").append(appState.uid).append(", processName = ").append(State.mBleProcessState.processName).append("\n");
            }
            return false;
        }
        if (isValidMultiWindow(appState)) {
            if (PemCore.isAndroid9) {
                sb.append("isValid MultiWindow uid:").append(appState.uid).append(", name:").append(appState.name).append("\n");
            }
            return false;
        }
        // A positive bgTime is a per-app minimum background duration. The app is protected while
        // it is still inside that window; for example, with bgTime 60000 and a switch 30000 ms
        // ago, 60000 > 30000, so it is protected. It is also protected while it has an active
        // layer count and the screen is on.
        if (appState.data.powerState.bgTime > 0L) {
            long bgTime = appState.data.powerState.bgTime;
            if ((appState.activeCounts[4] > 0 && this.screenOn) || bgTime > curTime - appState.switchTime) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid bgTime uid:").append(appState.uid).append(", bgt:").append(curTime - appState.switchTime).append(", bgTime:").append(appState.data.powerState.bgTime).append(" will no need to kill!").append("\n");
                }
                return false;
            }
            // A configured bgTime below realtimeBgTime returns true at once, skipping every
            // exemption below.
            if (bgTime < this.config.realtimeBgTime) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid bgTime uid:").append(appState.uid).append(", bgt:").append(curTime - appState.switchTime).append(", bgTime:").append(appState.data.powerState.bgTime).append(", REALTIME:").append(this.config.realtimeBgTime).append(", so will kill it!").append("\n");
                }
                return true;
            }
        }
        // Float-window apps are only considered when checkFlags[8] is set. With the screen on they
        // are always protected; with it off they are protected only while their power stays under
        // the threshold.
        if (appState.floatWindowCount > 0 || appState.floatWindowShown) {
            AppState appInfo = appState.data.powerState;
            if (appInfo.checkFlags[8]) {
                if (this.screenOn) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid floatWindow EverScreenOn uid:").append(appState.uid).append(", F:").append(appState.floatWindowCount).append("\n");
                    }
                    return false;
                }
                // factors[4] is a per-second power rate, which the log shows times 3600 as an
                // hourly figure. For example, a factor of 0.01 over 600 s gives 6; with a
                // multiplier count of 2 the app is protected below 12.
                double fwPowerThreshold = appInfo.factors[4].factor * this.lastCheckTime2;
                if (stats.cpuPower < appInfo.powerMultiplier.count * fwPowerThreshold) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid floatWindow ScreenOff uid:").append(appState.uid).append(", F:").append(appState.floatWindowCount).append(", power:").append(formatPower(false, stats.cpuPower)).append(", fpower:").append(formatPower(false, fwPowerThreshold)).append(", FFPOWER:").append(appState.data.powerState.factors[4].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                    }
                    return false;
                }
            }
        }
        if (PemConfig.SCREEN && appState.data.powerState.checkFlags[7]) {
            if (PemCore.isAndroid9) {
                sb.append("isValid ScreenOn uid:").append(appState.uid).append(", ScreenOn:").append(PemConfig.SCREEN).append("\n");
            }
            return false;
        }
        // The lock-screen and under-phone uids use the same factor-times-pass-time test, gated on
        // checkFlags[4].
        if (appState.data.powerState.checkFlags[4] && (appState.uid == PemConfig.LOCK_UID || appState.uid == PemConfig.UNDER_PHONE_UID)) {
            AppState lockInfo = appState.data.powerState;
            double lockPowerThreshold = lockInfo.factors[4].factor * this.lastCheckTime2;
            if (stats.cpuPower < lockInfo.powerMultiplier.count * lockPowerThreshold) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid lock uid:").append(appState.uid).append(", LOCK_UID:").append(PemConfig.LOCK_UID).append(", UNDER_PHONE_UID:").append(PemConfig.UNDER_PHONE_UID).append(", power:").append(formatPower(false, stats.cpuPower)).append(", fpower:").append(formatPower(false, lockPowerThreshold)).append(", FFPOWER:").append(appState.data.powerState.factors[4].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                }
                return false;
            }
        }
        // The input-method uid is always tested here. The wallpaper uid is tested only when
        // checkFlags[6] is set. Both use factors[8].
        if ((appState.uid == PemConfig.WALL_UID && appState.data.powerState.checkFlags[6]) || appState.uid == State.INPUT_METHOD_APP.uid) {
            AppState appInfo2 = appState.data.powerState;
            double wallPowerThreshold = appInfo2.factors[8].factor * this.lastCheckTime2;
            if (stats.cpuPower < appInfo2.powerMultiplier.count * wallPowerThreshold) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid wallpaper or input uid:").append(appState.uid).append(", WALL_UID:").append(PemConfig.WALL_UID).append(", INPUT_METHOD_UID:").append(State.INPUT_METHOD_APP.uid).append(", power:").append(formatPower(false, stats.cpuPower)).append(", wpower:").append(formatPower(false, wallPowerThreshold)).append(", WIPOWER:").append(appState.data.powerState.factors[8].factor * 3600.0d).append(", mPasstime:").append(this.lastCheckTime2).append("\n");
                }
                return false;
            }
        }
        // isValidGps appends its own log line, so nothing is added here.
        if (!isValidGps(appState, curTime)) {
            return false;
        }
        // The null checks short-circuit. A dependent app is consulted only when relyInfo and its
        // state exist and relyInfo is active, and a failed GPS check on that app protects this one
        // too.
        if (!(appState.data.powerState.relyInfo == null || appState.data.powerState.relyInfo.state == null || !appState.data.powerState.relyInfo.active || isValidGps(appState.data.powerState.relyInfo.state.record, curTime))) {
            return false;
        }
        if (appState.data.powerState.busyFlags[0] && appState.data.powerState.checkFlags[0]) {
            if (PemCore.isAndroid9) {
                sb.append("isValid return, uid:").append(appState.uid).append(", RECORD:").append(appState.data.powerState.busyFlags[0]);
            }
            // The remaining checks run only when the observer is idle and the app has been in the
            // background for at least two passes, or when stateCount is 0 or less. With
            // lastCheckTime2 = 300, that means 300 * 2 * 1000 = 600000 ms. Otherwise the final
            // else protects the app.
            return false;
        } else if ((!PemUtils2.isObserverActive() && curTime - appState.switchTime >= this.lastCheckTime2 * 2L * 1000L) || appState.data.powerState.stateCount <= 0) {
            // Any process of the app still counted as in the foreground for a call protects it.
            // Null entries are skipped.
            if (appState.data.powerState.holdCall) {
                for (Map.Entry<Integer, PemConfig.PidRecord> entry : appState.processes.entrySet()) {
                    State.ProcState ps = (State.ProcState) entry.getValue();
                    if (ps != null && ps.callFgCount > 0) {
                        if (PemCore.isAndroid9) {
                            sb.append("isValid hold Call fg, processName = ").append(ps.processName).append("\n");
                        }
                        return false;
                    }
                }
            }
            // This check uses relyInfo.enabled, not active. A dependent app that is busy with
            // audio or has active audio protects this one.
            if (appState.data.powerState.relyInfo != null && appState.data.powerState.relyInfo.state != null && appState.data.powerState.relyInfo.enabled) {
                State.StateRecord relyRecord = appState.data.powerState.relyInfo.state.record;
                if (relyRecord.data.powerState.busyFlags[1] || relyRecord.activeCounts[1] > 0) {
                    if (PemCore.isAndroid9) {
                        sb.append("isValid rely Audio for ").append(appState.data.powerState.relyInfo.state.name).append("\n");
                    }
                    return false;
                }
            }
            // Splits power into three bands. For example, with checkInterval 600000, a report rate
            // of 100 and a kill rate of 300, the limits are 16.67 and 50. cpuPower 60 is reported
            // as a kill and returns true; 30 is reported and returns false; 10 returns false
            // silently.
            if (appState.data.powerState.customizedWhite && PemCore.customized) {
                double reportPower = (this.config.checkInterval * this.config.reportPowerRate) / 3600000.0d;
                double killPower = (this.config.checkInterval * this.config.killPowerRate) / 3600000.0d;
                if (PemCore.isAndroid9) {
                    sb.append("isValid CustomizedWhite uid:").append(appState.uid).append(", power:").append(stats.cpuPower).append(", reportPower:").append(reportPower).append(", killPower:").append(killPower);
                }
                if (stats.cpuPower > killPower) {
                    reportExceptionInfo(appState.packageInfo.packageName, stats.cpuPower, true);
                    return true;
                } else if (stats.cpuPower <= reportPower) {
                    return false;
                } else {
                    reportExceptionInfo(appState.packageInfo.packageName, stats.cpuPower, false);
                    return false;
                }
            }
            // This audio branch is entered only when PemCore.logEnabled is set and the app is both
            // busy with audio and flagged for the audio check.
            if (PemCore.logEnabled && appState.data.powerState.busyFlags[1] && appState.data.powerState.checkFlags[1]) {
                // Stays true unless a stream is known and audioManager exists. A volume below 1
                // clears it, and the app then falls through to the media and download checks, so
                // muted audio gives no protection.
                boolean checkMute = true;
                int audioStream = appState.data.powerState.muteStream;
                if (!(audioStream < 0 || PemCore.audioManager == null)) {
                    int muteVolume = PemCore.audioManager.getStreamVolume(audioStream);
                    // Appended whenever the volume is read, not only on isAndroid9.
                    sb.append("isValid AUDIO uid:").append(appState.uid).append(", mCheckMute = ").append(appState.data.powerState.muteStream).append(", Volume = ").append(muteVolume).append("\n");
                    if (muteVolume < 1) {
                        checkMute = false;
                    } else {
                        checkMute = true;
                    }
                }
                if (checkMute) {
                    // Either path through this block returns false for audible audio. This path
                    // also recomputes audioBlack and may request a mute check. It is skipped when
                    // checkFlags[9] is set, for the input method, or when bit 0 of
                    // powerConfig.flags is set.
                    if (!appState.data.powerState.checkFlags[9] && appState.uid != State.INPUT_METHOD_APP.uid
                            && (appState.data.powerState.powerConfig == null || (appState.data.powerState.powerConfig.flags & 1) <= 0)) {
                        // Reset on every call, so audioBlack reflects only the current pass.
                        appState.data.powerState.audioBlack = false;
                        long alarmTime = this.lastAlarmTime;
                        // For example, alarmTime 240 over a 300 s pass gives 80%, and 8 short
                        // bursts out of 10 gives 80%. With audioBlackPercent 70, more than 6
                        // bursts, no audioWhite flag and at least one process, the app is marked
                        // audio black.
                        if (alarmTime > 0) {
                            int audioTotal = appState.audioCount;
                            // Mostly short audio bursts over a busy period mark the app as audio black
                            if (audioTotal > 0 && (alarmTime * 100) / this.lastCheckTime2 > this.config.audioBlackPercent && ((appState.shortAudioCount * 100) / audioTotal) > this.config.audioBlackPercent && audioTotal > 6 && !appState.data.powerState.audioWhite && !appState.processes.isEmpty()) {
                                appState.data.powerState.audioBlack = true;
                            }
                        }
                        if (PemCore.isAndroid9) {
                            sb.append("isValid AUDIO uid:").append(appState.uid).append(", checkMute:").append(appState.muteChecked).append(", less1SAudioCnt:").append(appState.shortAudioCount).append(", audioCntTotal:").append(appState.audioCount).append(", audioBlack:").append(appState.data.powerState.audioBlack).append("\n");
                        }
                        // The mute-check request is sent at most once, until muteChecked is
                        // cleared elsewhere. arg2 carries the pass time cast to int, and obj
                        // carries this AppStats.
                        if (appState.data.powerState.busyFlags[5] && !appState.muteChecked && !appState.data.powerState.audioBlack && this.config.checkMuteEnabled) {
                            this.handler.sendMessage(this.handler.obtainMessage(14, 0, (int) this.lastCheckTime2, stats));
                            appState.muteChecked = true;
                        }
                        return false;
                    }
                    if (PemCore.isAndroid9) {
                        sb.append("isValid AUDIO uid:").append(appState.uid).append(", no need to checkMute").append("\n");
                    }
                    return false;
                }
            }
            // A visible layer with the screen on, or flagged media playback, protects the app.
            if ((appState.data.powerState.busyFlags[4] && this.screenOn) || (appState.data.powerState.busyFlags[2] && appState.data.powerState.checkFlags[2])) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid return, uid:").append(appState.uid).append(", MEDIA:").append(appState.data.powerState.busyFlags[2]).append(", LAYER:").append(appState.data.powerState.busyFlags[4]).append("\n");
                }
                return false;
            } else if (appState.data.powerState.checkFlags[5] && appState.data.powerState.downloading) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid download uid:").append(appState.uid).append(", mDownload:").append(appState.data.powerState.downloading).append(", mDownloadRate:").append(this.downloadRate).append(", DOWNLOAD_RATE:").append(this.config.downloadRateThreshold).append(",DLT:").append(appState.data.powerState.downloadLongTime).append(",switch time").append(appState.switchTime).append(",change wifi time:").append(PemConfig.WIFI_ON_TIME).append(",curtime").append(curTime).append("\n");
                }
                // A long-running download is always tolerated.
                if (!appState.data.powerState.downloadLongTime) {
                    long switchTime = appState.switchTime;
                    AppState appInfo3 = appState.data.powerState;
                    Sample sample = appInfo3.downloadLimits;
                    // A download that outlasts its limits is abnormal: its traffic is discarded
                    if (curTime - switchTime > sample.time && (!PemConfig.WIFI_ON || curTime - PemConfig.WIFI_ON_TIME >= sample.elapsed)) {
                        if (PemCore.isAndroid9) {
                            sb.append("isValid Abnormal download uid: ").append(appState.uid).append(",original:").append(stats.kbNet + stats.netBytes).append("\n");
                        }
                        // Clears the caller's traffic counters before the CTS check, so they stay
                        // zeroed even when the CTS rule then returns false.
                        stats.kbNet = 0L;
                        stats.netBytes = 0L;
                        if (PemUtils2.isCtsPackage(appState.packageInfo)) {
                            if (PemCore.isAndroid9) {
                                sb.append("isValid CTS uid:").append(appState.uid).append(", name:").append(appState.name).append("\n");
                            }
                            return false;
                        }
                        return true;
                    }
                }
                if (PemCore.isAndroid9) {
                    sb.append("isValid download uid:").append(appState.uid).append("\n");
                }
                return false;
            } else if (PemUtils2.isCtsPackage(appState.packageInfo)) {
                if (PemCore.isAndroid9) {
                    sb.append("isValid CTS uid:").append(appState.uid).append(", name:").append(appState.name).append("\n");
                }
                return false;
            } else {
                // All exemptions passed, so the app is acted on.
                return true;
            }
        } else {
            if (PemCore.isAndroid9) {
                sb.append("isValid ssss uid:").append(appState.uid).append("\n");
            }
            return false;
        }
    }

    /**
     * Holds a per-second power rate. isValid multiplies factor by the pass time in seconds to get
     * a threshold.
     */
    public static class DoubleValue {
        public double factor;

        public DoubleValue(double factor) {
            this.factor = factor;
        }
    }

    /**
     * isValid uses count as a multiplier on power thresholds; a count of 0 makes every threshold
     * 0.
     */
    public static class IntValue {
        public int count;

        public IntValue(int num) {
            this.count = num;
        }
    }

    /**
     * Pairs a package state with two independent flags, both false by default, and an optional
     * reason that is null by default.
     */
    public static class PkgInfo {
        public State.PkgState state;
        public boolean enabled = false;
        public boolean active = false;
        public String reason = null;
    }

    /**
     * Holds a counter and two thresholds. toString gives a single newline-terminated line and
     * leaves out cpuIdleEnabled.
     */
    public static class CpuIdleConfig {
        public int cpuIdleCnt = 0;
        public int cpuIdleThreshold = 15;
        public int cpuIdleCntTrd = 5;
        public boolean cpuIdleEnabled = false;

        @Override
        public String toString() {
            return "mCpuIdleKill:  mCpuIdleCnt: " + this.cpuIdleCnt + ",mCpuIdleTrd: " + this.cpuIdleThreshold + ",mCpuIdleCntTrd: " + this.cpuIdleCntTrd + "\n";
        }
    }

    /**
     * Limits start at -1.0. Bit 0 of flags is the only one isValid reads: when set, audible audio
     * protects the app without the mute or audio-black handling. POWER_FACTOR is static and shared
     * by all instances.
     */
    public static class PowerConfig {
        public static double POWER_FACTOR = 0.028;
        public double cpuLimit = -1.0d;
        public double drainLimit = -1.0d;
        public int flags = 0;
        public AppConfig appConfig = null;
    }

    /**
     * Per-uid figures for one pass. isValid reads cpuPower, may zero kbNet and netBytes, and may
     * hand the whole object to the handler with message 14.
     */
    public static final class AppStats {
        public int uid;
        public double cpuPower;
        public long bgTime;
        public long smTime;
        public long bTime;
        public long audioTime;
        public long netBytes;
        public long kbNet;
        public long cTime;
        public long lTime;
        public long gTime;
        public long bgTime2;
        public long audioTime2;
        public long cpuTime;
        public long mobileBytes;
        public long cameraTime;
        public long flashlightTime;
        public double cpuPower2 = 0.0d;
        public long wakeTime = 0L;
        public boolean isForeground = false;
        public boolean gpsKill = false;
        public boolean isKilled = false;
        public State.StateRecord state;

        /**
         * Package-private, so only code in this package builds these records.
         */
        AppStats(State.StateRecord state) {
            this.state = state;
        }
    }

    /**
     * isValid uses it as a download limit, where time is the longest allowed background time and
     * elapsed is the minimum time since Wi-Fi came on, both in the same milliseconds as curTime.
     */
    public static class Sample {
        public long time;
        public double power;
        public long elapsed;

        public Sample(long time, double power, long elapsed) {
            this.time = time;
            this.power = power;
            this.elapsed = elapsed;
        }
    }
}

/*
 * Loads and saves persistent pattern-mode settings as small comma-separated text files. user_ptm
 * holds the sleep flag and a network time window, and remind holds AiNotifyScheduler's switch,
 * count and two timestamps plus the pending-update flag. loadConfig is the entry point: in debug
 * mode it rewrites both files from memory instead of reading them, and otherwise it parses
 * user_ptm, then remind. Each file starts with a version line. When the base time is stamped
 * without network, its save is deferred through waitSetUpdateTime until flushPendingRemind sees
 * the network up.
 */
package com.vivo.pem.pattern;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.pattern.ui.SleepModeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import libcore.io.IoUtils;

import vivo.util.VLog;

public final class PtmConfig {
    /**
     * Set when the remind base time was stamped with no network (NET_STATE <= 0). It is persisted
     * as the remind file's last line and cleared by flushPendingRemind once the network is up.
     */
    public static boolean waitSetUpdateTime = false;

    /**
     * Returns the next line split on commas, or null at end of stream, on an empty line, or when
     * fewer than minFields parts remain. String.split drops trailing empty parts, so "true,"
     * yields one field and fails minFields 2.
     */
    private static String[] readFields(BufferedReader reader, int minFields) throws IOException {
        String line = reader.readLine();
        if (line == null || line.length() == 0) {
            return null;
        }
        String[] res = line.split(",");
        return res.length < minFields ? null : res;
    }

    public static void saveUserConfig() {
        StringBuilder sb = new StringBuilder();
        // Version 002 layout is the sleep flag, then start hour,minute, then end hour,minute;
        // parseCfgFile reads back only the sleep flag line.
        sb.append("002").append("\n");
        sb.append(PatternMonitor.config.sleepEnabled).append("\n");
        sb.append(PatternMonitor.config.netTimeWindow.startHour).append(",").append(PatternMonitor.config.netTimeWindow.startMinute).append("\n");
        sb.append(PatternMonitor.config.netTimeWindow.endHour).append(",").append(PatternMonitor.config.netTimeWindow.endMinute).append("\n");
        PemCore.writeFile("/data/bbkcore/pem/user/user_ptm", sb.toString());
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM", " saveCfg, ctx = " + sb.toString());
        }
    }

    public static void saveRemindFile() {
        StringBuilder sb = new StringBuilder();
        // readRemindFile reads this back line by line: version, then userSwitchOn,notifyCount,
        // then reachBaseTimeA,lastNoteTime, then the pending flag.
        sb.append("002").append("\n");
        sb.append(AiNotifyScheduler.userSwitchOn).append(",").append(AiNotifyScheduler.notifyCount).append("\n");
        sb.append(AiNotifyScheduler.reachBaseTimeA).append(",").append(AiNotifyScheduler.lastNoteTime).append("\n");
        sb.append(waitSetUpdateTime).append("\n");
        PemCore.writeFile("/data/bbkcore/pem/user/remind", sb.toString());
        if (PemCore.isAndroid9) {
            VLog.v("PEM_PTM", " saveRemindFile, ctx = " + sb.toString());
        }
    }

    public static void flushPendingRemind() {
        // Acts only when a deferred stamp is pending and the network is up; otherwise nothing
        // changes.
        if (StateBase.NET_STATE > 0 && waitSetUpdateTime) {
            // Cleared before saving so the written file records false.
            waitSetUpdateTime = false;
            AiNotifyScheduler.reachBaseTimeA = System.currentTimeMillis();
            saveRemindFile();
        }
    }

    /**
     * In debug mode it resets state from memory and returns false, which makes loadConfig skip
     * reading both files; otherwise it returns true.
     */
    private static boolean isNotClearUser() {
        if (PemCore.debugMode) {
            // Rewrites user_ptm from the in-memory config only if the file already exists.
            if (new File("/data/bbkcore/pem/user/user_ptm").exists()) {
                saveUserConfig();
            }
            AiNotifyScheduler.reachBaseTimeA = System.currentTimeMillis();
            // Without network the stamp is marked pending; with network the flag keeps whatever
            // value it already had.
            if (StateBase.NET_STATE <= 0) {
                waitSetUpdateTime = true;
            }
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", " checkRead, CLEAR_USER, update mUpdateTime to "
                        + PemUtils2.dateFormat.format(new Date(AiNotifyScheduler.reachBaseTimeA))
                        + ", mWaitSetUpdateTime = " + waitSetUpdateTime);
            }
            saveRemindFile();
            return false;
        }
        return true;
    }

    /**
     * Reads user_ptm's version line and sets the sleep flag from the next line, pushing it to
     * SleepModeManager. A missing file, an unknown version or a short line leaves the config
     * unchanged.
     */
    private static void parseCfgFile() {
        File file = new File("/data/bbkcore/pem/user/user_ptm");
        FileReader reader = null;
        BufferedReader reader2 = null;
        String flagStr;
        try {
            reader = new FileReader(file);
            reader2 = new BufferedReader(reader);
            flagStr = reader2.readLine();
            String[] fields;
            if ("001".equals(flagStr)) {
                // Version 001 needs at least three fields and uses only the first two.
                fields = readFields(reader2, 3);
                if (fields == null) {
                    IoUtils.closeQuietly(reader2);
                    IoUtils.closeQuietly(reader);
                    return;
                }
                // Either field enables sleep, so "false,true,x" gives true.
                PatternMonitor.config.sleepEnabled = "true".equals(fields[0]) || "true".equals(fields[1]);
                SleepModeManager.setSleepModeEnabled(PatternMonitor.config.sleepEnabled);
            }
            if ("002".equals(flagStr)) {
                fields = readFields(reader2, 1);
                if (fields == null) {
                    IoUtils.closeQuietly(reader2);
                    IoUtils.closeQuietly(reader);
                    return;
                }
                PatternMonitor.config.sleepEnabled = "true".equals(fields[0]);
                SleepModeManager.setSleepModeEnabled(PatternMonitor.config.sleepEnabled);
            }
            if (PemCore.isAndroid9) {
                VLog.v("PEM_PTM", " parserCfgFile," +
                        " mSleepModeEnable = " + PatternMonitor.config.sleepEnabled +
                        ", networkInterval = " + PatternMonitor.config.offNetTime +
                        ", flagStr = " + flagStr);
            }
        } catch (Exception e) {
            VLog.e("PEM_PTM", "parserCfgFile error:", e);
        } finally {
            IoUtils.closeQuietly(reader2);
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Restores AiNotifyScheduler's state from the remind file, or starts a fresh base time when
     * the file is absent, then tries to flush a pending stamp.
     */
    private static void readRemindFile() {
        FileReader reader = null;
        BufferedReader reader2 = null;
        try {
            File file = new File("/data/bbkcore/pem/user/remind");
            if (!file.exists()) {
                AiNotifyScheduler.reachBaseTimeA = System.currentTimeMillis();
                // With no network the save is deferred until a later flushPendingRemind finds the
                // network up.
                if (StateBase.NET_STATE <= 0) {
                    waitSetUpdateTime = true;
                } else {
                    saveRemindFile();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_PTM", " readRemindFile, no file, update mUpdateTime to "
                            + PemUtils2.dateFormat.format(new Date(AiNotifyScheduler.reachBaseTimeA)) + ", mWaitSetUpdateTime = " + waitSetUpdateTime);
                }
            } else {
                reader = new FileReader(file);
                reader2 = new BufferedReader(reader);
                String flag = reader2.readLine();
                Object fields;
                // An unknown version parses nothing, but the flush at the end still runs.
                if ("002".equals(flag)) {
                    // A truncated file ends the read without flushing the pending update
                    fields = readFields(reader2, 2);
                    if (fields == null) {
                        return;
                    }
                    AiNotifyScheduler.userSwitchOn = "true".equals(((String[]) fields)[0]);
                    // A non-numeric count throws NumberFormatException, which is caught below. The
                    // switch stays as already set and the later lines go unread, but the flush at
                    // the end still runs.
                    AiNotifyScheduler.notifyCount = Integer.valueOf(((String[]) fields)[1]);
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM", " readRemindFile, mUserSwitch = " + AiNotifyScheduler.userSwitchOn + ", mNotifyCnt = " + AiNotifyScheduler.notifyCount);
                    }
                    fields = readFields(reader2, 2);
                    if (fields == null) {
                        return;
                    }
                    AiNotifyScheduler.reachBaseTimeA = Long.valueOf(((String[]) fields)[0]);
                    AiNotifyScheduler.lastNoteTime = Long.valueOf(((String[]) fields)[1]);
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM", " readRemindFile, mUpdateTime = " + PemUtils2.dateFormat.format(new Date(AiNotifyScheduler.reachBaseTimeA))
                                + ", mLastNoteTime = " + PemUtils2.dateFormat.format(new Date(AiNotifyScheduler.lastNoteTime)));
                    }
                    fields = readFields(reader2, 1);
                    if (fields == null) {
                        return;
                    }
                    waitSetUpdateTime = "true".equals(((String[]) fields)[0]);
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_PTM", " readRemindFile, mWaitSetUpdateTime = " + waitSetUpdateTime);
                    }
                }
            }
        } catch (Exception e) {
            VLog.e("PEM_PTM", "readRemindFile error:", e);
        } finally {
            IoUtils.closeQuietly(reader2);
            IoUtils.closeQuietly(reader);
        }
        // Runs after a full read, a missing file or an exception, so a pending flag read as true
        // is written out now if the network is up.
        flushPendingRemind();
    }

    public static void loadConfig() {
        if (isNotClearUser()) {
            parseCfgFile();
            readRemindFile();
        }
    }
}

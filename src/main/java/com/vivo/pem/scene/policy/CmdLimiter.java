/*
 * Builds shell commands and performance-lock requests from configuration entries, then runs them.
 * Configuration calls (addCmdConfig, addPerf, parseGroup) fill keyed maps. These hold raw command
 * strings by key, perf-lock descriptions by name, and "gp" groups of resolved commands. Callers
 * resolve names with getCmd, getGroup or getPerfs, and execute them through limit, limitGroup,
 * enterPerfs and quit. Shell strings go to PemCore.dmServiceProxy, and perf requests go to
 * BoostFramework.PerfLock handles. Order matters: a frequency path must be configured before its
 * array, and every key must exist before a name that references it is resolved.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.alarm.BoostFramework;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

public class CmdLimiter {
    public int mode;
    /**
     * Raw shell strings keyed by the text after the first character of a "c" entry, or by numeric
     * keys generated from frequency arrays; obtainCmd joins entries from here.
     */
    private final Map<String, String> cmdByKey;
    /**
     * PerfCmd definitions keyed by their name without its first character; filled by addPerf and
     * looked up piece by piece in findPerfs.
     */
    private final Map<String, PerfCmd> perfByName;
    /**
     * Composite Cmd objects keyed by their full reference string, such as "c1c20". A forced
     * rebuild updates the existing object, so every holder of it sees the new command.
     */
    private final Map<String, Cmd> cmdByName;
    /**
     * Groups keyed by their full "gp..." name; parseGroup creates them and getGroup only reads.
     */
    private final Map<String, CmdGroup> groupByName;
    private final Map<String, Object> valueCache;
    private final Map<String, Object> objectCache;
    /**
     * Successfully resolved PerfCmd arrays keyed by the full "p"-separated reference string.
     */
    private final Map<String, PerfCmd[]> perfArrayCache;
    /**
     * Target file for small-array max-frequency commands; it must be set before
     * "small_cpu_freq_array" is parsed, or those commands are not generated.
     */
    private String smallCpuFreqPath;
    private String smallMinCpuFreqPath;
    private String bigCpuFreqPath;
    private String bigMinCpuFreqPath;
    /**
     * Per-core paths are built as prefix + core index + suffix, e.g. core 4 max frequency becomes
     * /sys/devices/system/cpu/cpu4/cpufreq/scaling_max_freq.
     */
    private final String cpuPathPrefix;
    private final String scalingMinFreqSuffix;
    private final String scalingMaxFreqSuffix;
    private final String cpuFreqArrayPrefix;

    /**
     * Every map starts empty and the frequency paths stay null until addCmdConfig supplies them.
     */
    public CmdLimiter() {
        this.cpuPathPrefix = "/sys/devices/system/cpu/cpu";
        this.scalingMinFreqSuffix = "/cpufreq/scaling_min_freq";
        this.scalingMaxFreqSuffix = "/cpufreq/scaling_max_freq";
        this.cpuFreqArrayPrefix = "cpu_freq_array_";

        this.mode = 0;
        this.smallCpuFreqPath = null;
        this.smallMinCpuFreqPath = null;
        this.bigCpuFreqPath = null;
        this.bigMinCpuFreqPath = null;
        this.cmdByKey = new HashMap<>();
        this.perfByName = new HashMap<>();
        this.cmdByName = new HashMap<>();
        this.groupByName = new HashMap<>();
        this.valueCache = new HashMap<>();
        this.objectCache = new HashMap<>();
        this.perfArrayCache = new HashMap<>();
    }

    /**
     * Splitting on "p" makes piece 0 the text before the first "p", which is ignored. "p1p2" gives
     * "", "1", "2" and resolves perfs "1" and "2". An empty inner piece ("p1pp2") or an unknown
     * name returns null and caches nothing.
     */
    private PerfCmd[] findPerfs(String arg) {
        if (arg == null)
            return null;
        PerfCmd[] result = this.perfArrayCache.get(arg);
        if (result == null) {
            String[] split = arg.split("p");
            // One slot fewer than the pieces because piece 0 is skipped; String.split drops
            // trailing empty pieces, so "p1p" still yields a single-element array.
            result = new PerfCmd[split.length - 1];
            for (int i = 1; i < split.length; i++) {
                if (split[i] == null || split[i].length() == 0)
                    return null;
                PerfCmd cmd = this.perfByName.get(split[i]);
                if (cmd == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("CMD_Limiter", "obtainPerf fail, because can not find " + split[i]);
                    }
                    return null;
                }
                result[i - 1] = cmd;
            }
            this.perfArrayCache.put(arg, result);
        }
        return result;
    }

    /**
     * Runs the Cmd's full command string and discards its output; a null Cmd is only logged.
     */
    public void limit(Cmd x) {
        if (x == null) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit error, because cmd is null! ");
            }
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.v("CMD_Limiter", "limit " + x.name);
        }
        runCmdWithResult(x.cmd);
    }

    /**
     * Releases the lock of each PerfCmd, undoing enterPerfs. Every element must be non-null, while
     * a null or empty array is only logged.
     */
    public void quit(PerfCmd[] x) {
        if (x == null || x.length == 0) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit error, because perf is null!");
            }
        } else {
            for (PerfCmd perf : x) {
                perf.handle.release();
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "perf quit cmd:" + Arrays.toString(perf.args) + " timeout:" + perf.timeout);
                }
            }
        }
    }

    public PerfCmd[] getPerfs(String arg) {
        return findPerfs(arg);
    }

    /**
     * Returns the shell output trimmed of surrounding whitespace. Any exception from the proxy,
     * including a null output reaching trim, is logged and turns into a null result.
     */
    public String runCmdWithResult(String arg) {
        if (arg == null) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limitWithResult error, because cmd is null! ");
            }
            return null;
        }
        try {
            String result = PemCore.dmServiceProxy.runShellWithResult(arg).trim();
            if (PemCore.pemEnabled) {
                VLog.v("CMD_Limiter", "limitWithResult cmd = [" + arg + "]");
            }
            return result;
        } catch (Exception e) {
            VLog.e("CMD_Limiter", "limitWithResult  " + arg + " error:" + e);
        }
        return null;
    }

    /**
     * Index is clamped down to count, the last valid slot: index 7 on a three-slot group (count 2)
     * runs cmds[2]. The index must not be negative.
     */
    public void limitGroup(int index, CmdGroup x) {
        if (x == null) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit error, because cmds is null! ");
            }
            return;
        }
        if (index > x.count) {
            index = x.count;
        }
        // A slot stays null when parseGroup could not resolve its part.
        if (x.cmds[index] == null) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit error, because " + x.name + ", " + index + " is null! ");
            }
            return;
        }
        try {
            // The shell call returns only a status code, which is logged and not returned.
            int result = PemCore.dmServiceProxy.runShell(x.cmds[index].cmd);
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit " + x.name + ", " + index + ", " + x.cmds[index].name + ", result = " + result);
            }
            if (PemCore.pemEnabled) {
                VLog.v("CMD_Limiter", "limit cmd = " + x.cmds[index].cmd);
            }
        } catch (Exception e) {
            VLog.e("CMD_Limiter", "limit  " + x.cmds[index].name + " error:", e);
        }
    }

    public CmdGroup getGroup(String arg) {
        return this.groupByName.get(arg);
    }

    /**
     * arg1 names a group only when it starts with "gp" and is longer than "gp". Otherwise the
     * parts are still resolved and cached but stored nowhere. arg2 lists command references
     * separated by "-": "c1-c2c20-c3" gives three slots with count 2. force is passed on so cached
     * commands are rebuilt.
     */
    public void parseGroup(boolean force, String arg1, String arg2) throws IllegalArgumentException {
        String[] split;
        CmdGroup group = null;
        if (!"gp".equals(arg1) && arg1.startsWith("gp")) {
            group = this.groupByName.get(arg1);
            if (group == null) {
                group = new CmdGroup(arg1);
                this.groupByName.put(arg1, group);
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "obatin group = " + arg1);
                }
            }
        }
        split = arg2.split("-");
        // The slot array is replaced only when the part count changes. With the same count,
        // earlier slots survive wherever a part now fails to resolve.
        if (group != null && group.cmds.length != split.length) {
            group.cmds = new Cmd[split.length];
            // count is the highest valid index, not the number of slots, which limitGroup relies
            // on when clamping.
            group.count = split.length - 1;
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "obatin group = " + group.name + ", len = " + group.count);
            }
        }
        for (int i = 0; i < split.length; i++) {
            if (split[i] != null) {
                Cmd cmd = obtainCmd(split[i], force);
                if (group != null && cmd != null) {
                    group.cmds[i] = cmd;
                    if (PemCore.isAndroid9) {
                        VLog.v("CMD_Limiter", "add " + cmd.name + ", to " + group.name + "[" + i + "]");
                    }
                }
            }
        }
    }

    /**
     * Acquires each lock with that PerfCmd's timeout and argument list; quit releases them again.
     */
    public void enterPerfs(PerfCmd[] x) {
        if (x == null || x.length == 0) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "limit error, because perf is null!");
            }
        } else {
            for (PerfCmd tempCmd : x) {
                tempCmd.handle.acquire(tempCmd.timeout, tempCmd.args);
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "perf enter cmd:" + Arrays.toString(tempCmd.args) + " timeout:" + tempCmd.timeout);
                }
            }
        }
    }

    /**
     * Without force a cached Cmd is returned as is, even if its keys were redefined since.
     */
    public Cmd getCmd(String arg) {
        return obtainCmd(arg, false);
    }

    /**
     * The first character of arg1 is dropped, so "p3" registers perf "3", the piece findPerfs
     * looks up. A non-numeric value throws NumberFormatException, which is an
     * IllegalArgumentException.
     */
    public void addPerf(String arg1, String arg2) throws IllegalArgumentException {
        String name = arg1.substring(1);
        // "<args>;<timeout>", where args are comma separated decimal or 0x-prefixed hex values
        String[] split = arg2.split(";");
        PerfCmd cmd = new PerfCmd(name);
        String[] values = split[0].split(",");
        // More than 64 values rejects the whole entry, and nothing is registered.
        if (values.length > 64) {
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "perf args error: args too long");
            }
            return;
        }

        cmd.args = new int[values.length];
        cmd.timeout = 0;

        // A leading "-" is stripped before the base is chosen: "0x41,-0x10;2000" gives args {65,
        // -16} and timeout 2000.
        for (int i = 0; i < values.length; i++) {
            boolean negative = false;
            if (values[i].startsWith("-")) {
                values[i] = values[i].substring(1);
                negative = true;
            }
            // The prefix check ignores case, so "0X" also selects hexadecimal.
            if (values[i].regionMatches(true, 0, "0x", 0, 2)) {
                cmd.args[i] = Integer.parseInt(values[i].substring(2), 16);
            } else {
                cmd.args[i] = Integer.parseInt(values[i], 10);
            }
            if (negative) {
                cmd.args[i] = -cmd.args[i];
            }
        }
        // Without a ";" part the timeout stays 0, and any third part also leaves it at 0.
        if (split.length == 2) {
            cmd.timeout = Integer.parseInt(split[1]);
        }
        // A later entry with the same name replaces this map entry, but arrays already in
        // perfArrayCache keep the earlier PerfCmd.
        cmd.handle = BoostFramework.getLock(name);
        this.perfByName.put(name, cmd);
        if (PemCore.isAndroid9) {
            VLog.v("CMD_Limiter", "add p" + name + ", value = " + arg2);
        }
    }

    /**
     * With isPerf false, arg1 such as "c5" stores arg2 under key "5". With isPerf true, arg1 is a
     * fixed setting name, and unrecognised names are ignored.
     */
    public void addCmdConfig(boolean isPerf, String arg1, String arg2) throws IllegalArgumentException {
        if (!isPerf) {
            String name = arg1.substring(1);
            this.cmdByKey.put(name, arg2);
            if (PemCore.isAndroid9) {
                VLog.v("CMD_Limiter", "add c" + name + ", cmd = " + arg2);
            }
        } else {
            if (arg1.equals("small_cpu_freq_path")) {
                this.smallCpuFreqPath = arg2;
            } else if (arg1.equals("small_min_cpu_freq_path")) {
                this.smallMinCpuFreqPath = arg2;
            } else if (arg1.equals("big_cpu_freq_path")) {
                this.bigCpuFreqPath = arg2;
            } else if (arg1.equals("big_min_cpu_freq_path")) {
                this.bigMinCpuFreqPath = arg2;
            } else if (arg1.equals("small_cpu_freq_array")) {
                // Each frequency f at position i becomes "echo f > path". Small max commands are
                // keyed i and small min commands i + 100. Keys stay apart from the big ones (20,
                // 120) only while this array has at most 20 entries.
                String[] freqArray = arg2.split(",");
                for (int i = 0; i < freqArray.length; i++) {
                    // Paths set after this array is parsed do not regenerate its commands.
                    if (smallCpuFreqPath != null) {
                        String smallCpuFreqCmd = "echo " + freqArray[i] + " > " + smallCpuFreqPath;
                        this.cmdByKey.put(String.valueOf(i), smallCpuFreqCmd);
                        if (PemCore.isAndroid9) {
                            VLog.v("CMD_Limiter", "add c" + i + ", cmd = " + smallCpuFreqCmd);
                        }
                    }
                    if (smallMinCpuFreqPath != null) {
                        String smallMinCpuFreqCmd = "echo " + freqArray[i] + " > " + smallMinCpuFreqPath;
                        this.cmdByKey.put(String.valueOf(i + 100), smallMinCpuFreqCmd);
                        if (PemCore.isAndroid9)
                            VLog.v("CMD_Limiter", "add c" + (i + 100) + ", cmd = " + smallMinCpuFreqCmd);
                    }
                }
            } else if (arg1.equals("big_cpu_freq_array")) {
                // Big max commands are keyed i + 20 and big min commands i + 120.
                String[] freqArray = arg2.split(",");
                for (int i = 0; i < freqArray.length; i++) {
                    if (bigCpuFreqPath != null) {
                        String bigCpuFreqCmd = "echo " + freqArray[i] + " > " + bigCpuFreqPath;
                        this.cmdByKey.put(String.valueOf(i + 20), bigCpuFreqCmd);
                        if (PemCore.isAndroid9) {
                            VLog.v("CMD_Limiter", "add c" + (i + 20) + ", cmd = " + bigCpuFreqCmd);
                        }
                    }
                    if (bigMinCpuFreqPath != null) {
                        String bigMinCpuFreqCmd = "echo " + freqArray[i] + " > " + bigMinCpuFreqPath;
                        this.cmdByKey.put(String.valueOf(i + 120), bigMinCpuFreqCmd);
                        if (PemCore.isAndroid9) {
                            VLog.v("CMD_Limiter", "add c" + (i + 120) + ", cmd = " + bigMinCpuFreqCmd);
                        }
                    }
                }
            } else if (arg1.equals("gpu_freq_path")) {
                // These paths are written into shared static fields of PemUtils2 and PemCore
                // instead of this object.
                PemUtils2.gpuFreqArrayPath = arg2;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "parser gpu_freq_path: " + arg2);
                }
            } else if (arg1.equals("gpu_active_time_path")) {
                PemUtils2.gpuActiveTimePath = arg2;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "parser gpu_active_time_path: " + arg2);
                }
            } else if (arg1.equals("thermal_ntc_path")) {
                PemCore.thermalTempPath = arg2;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "parser thermal_ntc_path: " + arg2);
                }
            } else if (arg1.equals("thermal_modem_path")) {
                PemCore.thermalModemPath = arg2;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "parser thermal_modem_path: " + arg2);
                }
            } else if (arg1.startsWith(this.cpuFreqArrayPrefix)) {
                // The text after the prefix must be a number, or Integer.valueOf throws
                // NumberFormatException.
                int coreIndex = Integer.valueOf(arg1.substring(this.cpuFreqArrayPrefix.length()));
                // max freq commands are keyed at base + i, min freq commands at base + i + 50
                int cmdPrefix = coreIndex * 100 + 8000;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "parser CPU_FREQ_PRIX idx = " + cmdPrefix + ", baseIdx = " + coreIndex + ", key = " + arg1);
                }
                String[] freqArray = arg2.split(",");
                for (int i = 0; i < freqArray.length; i++) {
                    String cpuCore = this.cpuPathPrefix + String.valueOf(coreIndex);
                    String maxFreqCmd = "echo " + freqArray[i] + " > " + cpuCore + scalingMaxFreqSuffix;
                    this.cmdByKey.put(String.valueOf(cmdPrefix + i), maxFreqCmd);
                    if (PemCore.isAndroid9) {
                        VLog.v("CMD_Limiter", "add c" + (cmdPrefix + i) + ", cmd = " + maxFreqCmd);
                    }
                    String minFreqCmd = "echo " + freqArray[i] + " > " + cpuCore + this.scalingMinFreqSuffix;
                    this.cmdByKey.put(String.valueOf(cmdPrefix + i + 50), minFreqCmd);
                    if (PemCore.isAndroid9) {
                        VLog.v("CMD_Limiter", "add c" + (cmdPrefix + i + 50) + ", cmd = " + minFreqCmd);
                    }
                }
            }
        }
    }

    // Joins the commands referenced by the "c"-separated keys of arg into a single command.
    private Cmd obtainCmd(String arg, boolean force) {
        // For example "c1c20" joins keys "1" and "20" with PemUtils2.commandSuffix; empty
        // pieces are skipped, and any unknown key returns null without caching.
        if (arg == null)
            return null;
        // Resolved commands are cached by their full reference string; force rebuilds the cached
        // object in place.
        Cmd cmd = cmdByName.get(arg);
        if (cmd == null || force) {
            // Unlike findPerfs, the piece before the first "c" is looked up too, so "5c6" resolves
            // keys "5" and "6".
            String[] split = arg.split("c");
            int count = 0;
            String str = "";
            for (int i = 0; i < split.length; i++) {
                if ((split[i] != null) && (split[i].length() != 0)) {
                    String cmdStr = cmdByKey.get(split[i]);
                    if (cmdStr == null) {
                        if (PemCore.isAndroid9) {
                            VLog.v("CMD_Limiter", "obtainCmd fail, because can not find " + split[i]);
                        }
                        return null;
                    }
                    count++;
                    if (count == 1) {
                        str = cmdStr;
                    } else {
                        str += PemUtils2.commandSuffix + cmdStr;
                    }
                }
            }
            // With no keys at all, as for "c" or "", a cached Cmd is returned unchanged, or null
            // if none exists.
            if (count > 0) {
                if (cmd == null) {
                    cmd = new Cmd(arg);
                    cmdByName.put(arg, cmd);
                }
                // The prefix is chosen by the number of joined commands, so count must stay below
                // PemUtils2.commandArgs.length.
                cmd.cmd = PemUtils2.commandArgs[count] + str;
                if (PemCore.isAndroid9) {
                    VLog.v("CMD_Limiter", "obatin name = " + cmd.name + ", cmd = " + cmd.cmd);
                }
            }
        }
        return cmd;
    }

    /**
     * One perf-lock request; args and timeout are passed to handle.acquire, and name is the key
     * without its first character.
     */
    public static class PerfCmd {
        public int[] args;
        public BoostFramework.PerfLock handle;
        public String name;
        public int timeout;

        public PerfCmd(String arg) {
            this.name = arg;
        }
    }

    /**
     * cmd holds the full command string with a prefix chosen by the number of joined commands;
     * name is the reference string it was resolved from.
     */
    public class Cmd {
        public String cmd;
        public String name;

        public Cmd(String arg) {
            this.name = arg;
        }
    }

    /**
     * cmds starts empty and count at 0 until parseGroup sizes the group.
     */
    public class CmdGroup {
        public Cmd[] cmds;
        public int count;
        public String name;

        public CmdGroup(String arg) {
            this.count = 0;
            this.cmds = new Cmd[0];
            this.name = arg;
        }
    }
}

/*
 * Gathers a process's command line, foreground flag and uid from /proc. Whether /dev/cpuctl/tasks
 * exists is checked once, when the class loads. If it exists, foreground and uid come from the
 * cgroup file, with /proc/<pid>/status as the uid fallback. Otherwise foreground means scheduling
 * policy 0 in the stat file, and the uid comes from the status file.
 */
package com.vivo.pem.cpu;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class ProcessInfo {
    private static final boolean cpuctlAvailable;
    private static final Pattern processNamePattern;
    public final String cmdline;
    public final boolean foreground;
    public final int pid;
    public final int uidGroup;

    static {
        boolean available;
        if (new File("/dev/cpuctl/tasks").exists()) {
            available = true;
        } else {
            available = false;
        }
        cpuctlAvailable = available;
        processNamePattern = Pattern.compile("^([A-Za-z]{1}[A-Za-z0-9_]*[\\.|:])*[A-Za-z][A-Za-z0-9_]*$");
    }

    public ProcessInfo(int pid) throws IOException {
        this.pid = pid;
        this.cmdline = readCmdline(pid);
        if (cpuctlAvailable) {
            CgroupInfo cgroup = getCgroup(pid);
            int uid = cgroup.getUid();
            // -1 means no cpuacct uid could be parsed from the cgroup file.
            if (uid == -1) {
                uid = ProcStatus.forPid(pid).getUid();
            }
            this.foreground = cgroup.isForeground();
            this.uidGroup = uid;
            return;
        }
        // Policy 0 is the kernel's normal time-sharing policy.
        this.foreground = getStat().getSchedPolicy() == 0;
        this.uidGroup = ProcStatus.forPid(pid).getUid();
    }

    static String readCmdline(int pid) throws IOException {
        String cmdline = null;
        try {
            // trim also strips the NUL that ends each argument, so "system_server\0" becomes
            // "system_server".
            cmdline = FileReaderUtil.readFile(String.format("/proc/%d/cmdline", new Object[]{Integer.valueOf(pid)})).trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable or empty cmdline falls back to the name in the stat file; a failure while
        // reading that file goes to the caller.
        if (TextUtils.isEmpty(cmdline)) {
            return ProcStat.forPid(pid).getName();
        }
        return cmdline;
    }

    public static CgroupInfo getCgroup(int pid) throws IOException {
        return CgroupInfo.forPid(pid);
    }

    public ProcStat getStat() throws IOException {
        return ProcStat.forPid(this.pid);
    }
}

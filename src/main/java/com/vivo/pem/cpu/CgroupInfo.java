/*
 * Reads /proc/<pid>/cgroup once, when the object is built, and takes two facts from its
 * "id:subsystem:path" lines. The process counts as background if any cpuset path contains
 * "background". The uid is parsed from the cpuacct path. Both values are fixed after construction.
 */
package com.vivo.pem.cpu;

import java.io.IOException;

public class CgroupInfo {
    private final boolean foreground;
    private final String[] lines;
    private final int cpuacctUid;

    private CgroupInfo(String path) throws IOException {
        boolean inBackground = false;
        int uid = -1;
        // The split lines are kept for the object's lifetime, but the loop below parses them only
        // once.
        this.lines = FileReaderUtil.readFile(path).split("\n");
        try {
            for (String line : this.lines) {
                String[] parts = line.split(":");
                // the hierarchy id has to be numeric
                Integer.parseInt(parts[0]);
                String subsystem = parts[1];
                String groupPath = parts[2];
                if (subsystem.equals("cpuset")) {
                    if (groupPath.contains("background")) {
                        inBackground = true;
                    }
                } else if (subsystem.equals("cpuacct")) {
                    // For a path such as "/uid_10123/pid_456", split("/") yields "", "uid_10123"
                    // and "pid_456", so element 1 becomes 10123.
                    uid = Integer.parseInt(groupPath.split("/")[1].replace("uid_", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.foreground = !inBackground;
        this.cpuacctUid = uid;
    }

    public static CgroupInfo forPid(int pid) throws IOException {
        return new CgroupInfo(String.format("/proc/%d/cgroup", new Object[]{Integer.valueOf(pid)}));
    }

    public final boolean isForeground() {
        return this.foreground;
    }

    public final int getUid() {
        return this.cpuacctUid;
    }
}

/*
 * Splits /proc/<pid>/stat on whitespace once, at construction, and reads fields by fixed index.
 * Field 1 is the command name, fields 13 to 16 are the process's own and its children's user and
 * system times, and field 40 is the scheduling policy.
 */
package com.vivo.pem.cpu;

import java.io.IOException;

public class ProcStat {
    private final String[] fields;

    private ProcStat(String path) throws IOException {
        this.fields = FileReaderUtil.readFile(path).split("\\s+");
    }

    public static ProcStat forPid(int pid) throws IOException {
        return new ProcStat(String.format("/proc/%d/stat", new Object[]{Integer.valueOf(pid)}));
    }

    public String getName() {
        // The kernel wraps the name in parentheses, so "(system_server)" becomes "system_server".
        return this.fields[1].replace("(", "").replace(")", "");
    }

    public long getUserTime() {
        return Long.parseLong(this.fields[13]);
    }

    public long getSysTime() {
        return Long.parseLong(this.fields[14]);
    }

    public long getChildUserTime() {
        return Long.parseLong(this.fields[15]);
    }

    public long getChildSysTime() {
        return Long.parseLong(this.fields[16]);
    }

    public int getSchedPolicy() {
        return Integer.parseInt(this.fields[40]);
    }
}

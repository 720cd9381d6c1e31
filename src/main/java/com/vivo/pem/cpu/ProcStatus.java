package com.vivo.pem.cpu;

import java.io.IOException;

/**
 * Fields of /proc/<pid>/status. getUid gives the first (real) value of the "Uid:" line, or -1 when
 * the line is missing.
 */
public class ProcStatus {
    private final String content;

    private ProcStatus(String path) throws IOException {
        this.content = FileReaderUtil.readFile(path);
    }

    public static ProcStatus forPid(int pid) throws IOException {
        return new ProcStatus(String.format("/proc/%d/status", new Object[]{Integer.valueOf(pid)}));
    }

    public int getUid() {
        for (String line : this.content.split("\n")) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        return -1;
    }
}

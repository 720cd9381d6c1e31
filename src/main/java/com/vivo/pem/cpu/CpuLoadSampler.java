/*
 * Estimates each process's share of total CPU time between two moments. snapshot records the
 * system-wide total from /proc/stat and every process's cumulative CPU time; a later sampleLoad
 * divides each process's growth by the growth of the total. The baseline lives in static fields
 * shared by all callers and only snapshot moves it, so repeated sampleLoad calls all measure from
 * the same snapshot. Processes with pid 0 or uid 0 are skipped in both passes.
 */
package com.vivo.pem.cpu;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.alarm.ProcCpuTracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CpuLoadSampler {
    /**
     * Stays -1 until a snapshot reads /proc/stat successfully; sampleLoad treats any negative
     * value as no baseline.
     */
    private static long lastTotalCpu = -1;
    /**
     * Not synchronized; snapshot clears this map and refills it.
     */
    private static Map<Integer, Long> lastProcTimes = new HashMap<>();

    public static Map<Integer, Double> sampleLoad(ArrayList<ProcCpuTracker.Stats> procStats) {
        Map<Integer, Double> configLoadData = new HashMap<>();
        // Without a baseline, for instance before the first snapshot or after a failed read, the
        // result is an empty map.
        if (lastTotalCpu < 0) {
            return configLoadData;
        }
        long currTotalCpu = readTotalCpuTime();
        Iterator<ProcCpuTracker.Stats> it = procStats.iterator();
        while (it.hasNext()) {
            ProcCpuTracker.Stats procTimeStats = it.next();
            if (!(procTimeStats.pid == 0 || procTimeStats.uid == 0)) {
                try {
                    long procCpuTime;
                    // From SDK 28 the time comes from PemUtils2. Earlier releases add up the
                    // process's own and its children's user and system times from
                    // /proc/<pid>/stat.
                    if (PemCore.sdkVersion >= 28) {
                        procCpuTime = PemUtils2.getUidCpuTime(procTimeStats.pid);
                    } else {
                        ProcStat stat = ProcStat.forPid(procTimeStats.pid);
                        procCpuTime = (stat.getUserTime() + stat.getSysTime()) + (stat.getChildSysTime() + stat.getChildUserTime());
                    }
                    // A pid missing from the snapshot subtracts nothing, so its whole cumulative
                    // time counts as this interval's.
                    procCpuTime -= lastProcTimes.containsKey(Integer.valueOf(procTimeStats.pid)) ? lastProcTimes.get(Integer.valueOf(procTimeStats.pid)).longValue() : 0;
                    long totalDelta = currTotalCpu - lastTotalCpu;
                    // Example: a process at 150 at snapshot and 200 now, with the total at 10000
                    // then 11000, gives 50 / 1000 = 0.05. A failed read of /proc/stat now gives a
                    // non-positive delta and so a load of 0.
                    configLoadData.put(Integer.valueOf(procTimeStats.pid), Double.valueOf(totalDelta > 0 ? (((double) procCpuTime) * 1.0d) / ((double) totalDelta) : 0.0d));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return configLoadData;
    }

    public static void snapshot(ArrayList<ProcCpuTracker.Stats> nowStats) {
        lastTotalCpu = readTotalCpuTime();
        lastProcTimes.clear();
        Iterator<ProcCpuTracker.Stats> it = nowStats.iterator();
        while (it.hasNext()) {
            long procCpuTime;
            ProcCpuTracker.Stats procTimeStats = it.next();
            if (!(procTimeStats.pid == 0 || procTimeStats.uid == 0)) {
                try {
                    if (PemCore.sdkVersion >= 28) {
                        procCpuTime = PemUtils2.getUidCpuTime(procTimeStats.pid);
                    } else {
                        ProcStat stat = ProcStat.forPid(procTimeStats.pid);
                        procCpuTime = (stat.getUserTime() + stat.getSysTime()) + (stat.getChildSysTime() + stat.getChildUserTime());
                    }
                    lastProcTimes.put(Integer.valueOf(procTimeStats.pid), Long.valueOf(procCpuTime));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // sums the first seven time columns of the aggregate "cpu" line in /proc/stat, -1 on failure
    private static long readTotalCpuTime() {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            while (true) {
                String stat = bufferedReader.readLine();
                // The "cpu" lines come first in /proc/stat, so a line without that prefix, or the
                // end of the file, means the aggregate line was never found.
                if (stat == null || !stat.startsWith("cpu")) {
                    return -1;
                }
                // The aggregate line pads its label with several spaces, so splitting on " +"
                // keeps the numbers at indexes 1 to 7.
                String[] cpuInfoArray = stat.split(" +");
                if (cpuInfoArray[0].equals("cpu")) {
                    return (((((Long.parseLong(cpuInfoArray[1]) + Long.parseLong(cpuInfoArray[2])) + Long.parseLong(cpuInfoArray[3])) + Long.parseLong(cpuInfoArray[4])) + Long.parseLong(cpuInfoArray[5])) + Long.parseLong(cpuInfoArray[6])) + Long.parseLong(cpuInfoArray[7]);
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
}

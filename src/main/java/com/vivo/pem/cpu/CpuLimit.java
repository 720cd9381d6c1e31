/*
 * Holds one process's throttling target. The constructor turns the ratio of target load to current
 * load into a run/sleep split over a period of ten units, and computes it only once.
 */
package com.vivo.pem.cpu;

public class CpuLimit {
    public int pid;
    public int uid;
    public String name;
    public int runTime;
    /**
     * This field is public and mutable; CpuLimitRegistry sets it to 0 on the limits it releases.
     */
    public int sleepTime;
    public double srcCpuload;
    public double destCpuload;

    public CpuLimit(int pid, int uid, String name, double srcCpuload, double destCpuload, boolean isAuto) {
        this.pid = pid;
        this.uid = uid;
        this.name = name;
        this.srcCpuload = srcCpuload;
        this.destCpuload = destCpuload;
        computeDuty(srcCpuload, destCpuload, isAuto);
    }

    // splits a period of 10 units into run and sleep time according to the target load
    private void computeDuty(double srcCpuload, double destCpuload, boolean isAuto) {
        // Example: a current load of 0.4 and a target of 0.1 give 2.5 tenths, which rounds to
        // runTime 3 and sleepTime 7. Any ratio above 0 and up to 1 tenth gets the minimum of 1,
        // and zero or less gives 0 run and 10 sleep.
        double tenths = destCpuload / srcCpuload * 10.0d;
        int duty = 0;
        if (tenths > 1.0d) {
            duty = (int) (tenths + 0.5d);
        } else if (tenths > 0.0d) {
            duty = 1;
        }
        // Auto mode ignores the computed duty and always splits the period evenly, 5 and 5.
        if (isAuto) {
            this.runTime = 5;
            this.sleepTime = 10 - this.runTime;
            return;
        }
        this.runTime = duty;
        this.sleepTime = 10 - this.runTime;
    }

    @Override
    public String toString() {
        return "CpuLimit[" + "pid=" + this.pid + ",uid=" + this.uid + ",name=" + this.name + ",srcCpuload=" + this.srcCpuload + ",destCpuload=" + this.destCpuload + ",runTime=" + this.runTime + ",sleepTime=" + this.sleepTime + "]";
    }
}

/*
 * Indexes active CPU limits by uid and then by pid in nested concurrent maps. Single entries can
 * be added, checked and removed, and a whole uid or every entry can be released at once. Released
 * limits are returned with sleepTime set to 0.
 */
package com.vivo.pem.cpu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vivo.util.VLog;

public class CpuLimitRegistry {
    private Map<Integer, Map<Integer, CpuLimit>> limitMap;

    public CpuLimitRegistry() {
        this.limitMap = new ConcurrentHashMap<>();
    }

    public void add(CpuLimit limit) {
        // The inner map is created the first time a uid is used, and a second limit for the same
        // pid replaces the earlier one.
        Map<Integer, CpuLimit> map = this.limitMap.computeIfAbsent(Integer.valueOf(limit.uid),
                k -> new ConcurrentHashMap<>());
        map.put(Integer.valueOf(limit.pid), limit);
    }

    /**
     * An unknown uid or pid does nothing, and the inner map is kept even when it becomes empty.
     */
    public void remove(int uid, int pid) {
        if (this.limitMap.containsKey(Integer.valueOf(uid))) {
            Map<Integer, CpuLimit> map = this.limitMap.get(Integer.valueOf(uid));
            if (map != null && map.containsKey(Integer.valueOf(pid))) {
                map.remove(Integer.valueOf(pid));
                VLog.v("ProcessController", "remove uid = " + uid + ",pid = " + pid);
            }
        }
    }

    public void addAll(List<CpuLimit> limitList) {
        for (CpuLimit limit : limitList) {
            add(limit);
        }
    }

    public boolean isLimited(int uid, int pid) {
        if (this.limitMap.containsKey(Integer.valueOf(uid))) {
            Map<Integer, CpuLimit> map = this.limitMap.get(Integer.valueOf(uid));
            if (map != null && map.containsKey(Integer.valueOf(pid))) {
                VLog.v("ProcessController", "uid=" + uid + ",pid=" + pid + " has already limited.");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the uid has no entry; otherwise it returns a copy of
     * that uid's limits taken before the uid is dropped.
     */
    public synchronized List<CpuLimit> removeUid(int uid) {
        List<CpuLimit> list;
        if (this.limitMap.containsKey(Integer.valueOf(uid))) {
            Map<Integer, CpuLimit> map = this.limitMap.get(Integer.valueOf(uid));
            list = new ArrayList<>(map.values());
            for (CpuLimit item : list) {
                item.sleepTime = 0;
            }
            this.limitMap.remove(Integer.valueOf(uid));
            VLog.v("ProcessController", "remove uid = " + uid);
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Always returns a list, empty when nothing is registered. Only this method and removeUid are
     * synchronized, so add and remove can run at the same time as them.
     */
    public synchronized List<CpuLimit> clearAll() {
        List<CpuLimit> uidcl = new ArrayList<>();
        for (Integer uid : this.limitMap.keySet()) {
            uidcl.addAll(this.limitMap.get(uid).values());
        }
        for (CpuLimit cpuLimit : uidcl) {
            cpuLimit.sleepTime = 0;
        }
        this.limitMap.clear();
        VLog.v("ProcessController", "clear cacheLimitMap " + uidcl.size());
        return uidcl;
    }
}

/*
 * Holds one usage period for upload as JSON through Gson, which uses the SerializedName keys. A
 * period records its times and package, and the battery amount, coulomb and level at start and end
 * with their differences. It also records charging state with samples, and maps of wakeups,
 * signal, CPU, wakelocks, traffic and top entries. The class only stores values; nothing here
 * computes differences or averages. EventType pairs each event kind with the string getType
 * returns, and ChargeSample is one element of chargeMiddleList.
 */
package com.vivo.pem.battery;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * All fields are public and mutable, and callers fill them directly.
 */
public class UsageItem {
    @SerializedName("type")
    public String type;
    /**
     * Has no SerializedName, so Gson writes it under its field name extraTime.
     */
    public long extraTime;
    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("time_end_str")
    public String timeEndStr;
    /*
    使用期开始时间
     */
    @SerializedName("time_start")
    public long timeStart;

    @SerializedName("time_start_str")
    public String timeStartStr;

    /*
    使用期耗时
     */
    @SerializedName("time_last")
    public long timeLast;

    @SerializedName("pkgname")
    public String pkgName;

    @SerializedName("appname")
    public String appName;

    @SerializedName("pkg_version_code")
    public int pkgVersionCode;

    @SerializedName("pkg_version_name")
    public String pkgVersionName;

    /*
    使用周期内使用电量
     */
    @SerializedName("amount_total")
    public int amountTotal;

    /*
    使用周期内老化电量
     */
    @SerializedName("age_amount")
    public int ageAmount;

    /**
     * Start, end and diff values come in three parallel units: amount and coulomb as int, level as
     * float.
     */
    @SerializedName("amount_start")
    public int amountStart;

    @SerializedName("coulomb_start")
    public int coulombStart;

    @SerializedName("level_start")
    public float levelStart;

    @SerializedName("amount_end")
    public int amountEnd;

    @SerializedName("coulomb_end")
    public int coulombEnd;

    @SerializedName("level_end")
    public float levelEnd;

    /**
     * The diff fields are stored as given and are not derived from start and end in this class.
     */
    @SerializedName("amount_diff")
    public int amountDiff;

    @SerializedName("level_diff")
    public float levelDiff;

    @SerializedName("coulomb_diff")
    public int coulombDiff;

    /*
    周期平均电流
     */
    @SerializedName("ave_ele_current")
    public float aveEleCurrent;

    /*
    进入周期时充电状态
     */
    @SerializedName("charge_st_start")
    public int chargeStStart;

    /*
    离开周期时充电状态
     */
    @SerializedName("charge_st_end")
    public int chargeStEnd;

    // 充电过程 list
    @SerializedName("charge_middle_list")
    public List<ChargeSample> chargeMiddleList;

    @SerializedName("lte_power")
    public int ltePower;
    @SerializedName("nr_power")
    public int nrPower;
    @SerializedName("strategy_record")
    public List<Object> strategyRecord;
    /**
     * The Java name differs from the JSON key state_info, so match uploaded data by the key.
     */
    @SerializedName("state_info")
    public Map<String, Object> powerInfoMap;

    @SerializedName("wakeup_reason")
    public Map<String, Integer> wakeupReason;

    @SerializedName("net_wakeup_count")
    public Map<String, Long> netWakeupCount;

    @SerializedName("net_wakeup_count_pem")
    public Map<String, Integer> netWakeupCountPem;

    /**
     * Gson writes the Long keys as JSON strings, so a key of 1000 appears as "1000".
     */
    @SerializedName("signal_strength")
    public Map<Long, Integer> signalStrengthRecord;

    @SerializedName("cpu_info")
    public Map<String, String> cpuInfo;
    @SerializedName("app_wakelocks")
    public Map<String, Long> appWakelocks;
    @SerializedName("total_req_time")
    public Map<String, Long> totalReqTime;
    /**
     * Each value is a long array whose length is set by whoever fills the map.
     */
    @SerializedName("byte_info")
    public Map<String, long[]> byteInfo;
    @SerializedName("top")
    public Map<String, Long> top;

    /**
     * Starts at 0, so an item with no reason set still carries the field as 0.
     */
    @SerializedName("powerexcept_reason")
    public int powerExceptReason = 0;

    /**
     * Each constant keeps its string in a private final field that the constructor sets once.
     */
    public enum EventType {
        TYPE_SCREEN_ON("screen_on"),
        TYPE_SCREEN_OFF("screen_off"),
        TYPE_APP_OUT("app_out");

        private final String type;

        private EventType(String str) {
            this.type = str;
        }

        public final String getType() {
            return this.type;
        }
    }

    @Override
    public String toString() {
        // Prints powerExceptReason in hex, so 26 shows as 1a; extraTime, netWakeupCountPem,
        // cpuInfo, appWakelocks, totalReqTime, byteInfo and top are not included in the text.
        return "UsageItem{" +
                "type='" + type + '\'' +
                ", timestamp=" + timestamp +
                ", timeEndStr='" + timeEndStr + '\'' +
                ", timeStart=" + timeStart +
                ", timeStartStr='" + timeStartStr + '\'' +
                ", timeLast=" + timeLast +
                ", pkgName='" + pkgName + '\'' +
                ", appName='" + appName + '\'' +
                ", pkgVersionCode=" + pkgVersionCode +
                ", pkgVersionName='" + pkgVersionName + '\'' +
                ", amountTotal=" + amountTotal +
                ", ageAmount=" + ageAmount +
                ", amountStart=" + amountStart +
                ", coulombStart=" + coulombStart +
                ", levelStart=" + levelStart +
                ", amountEnd=" + amountEnd +
                ", coulombEnd=" + coulombEnd +
                ", levelEnd=" + levelEnd +
                ", amountDiff=" + amountDiff +
                ", levelDiff=" + levelDiff +
                ", coulombDiff=" + coulombDiff +
                ", aveEleCurrent=" + aveEleCurrent +
                ", chargeStStart=" + chargeStStart +
                ", chargeStEnd=" + chargeStEnd +
                ", chargeMiddleList=" + chargeMiddleList +
                ", ltePower=" + ltePower +
                ", nrPower=" + nrPower +
                ", strategyRecord=" + strategyRecord +
                ", powerInfoMap=" + powerInfoMap +
                ", wakeupReason=" + wakeupReason +
                ", netWakeupCount=" + netWakeupCount +
                ", signalStrengthRecord=" + signalStrengthRecord +
                ", powerexcept_reason" + Integer.toHexString(powerExceptReason) +
                '}';
    }

    /**
     * One reading taken while charging, with the time as text plus a numeric timestamp; the
     * charging state is a string here, unlike the int chargeStStart and chargeStEnd.
     */
    public static class ChargeSample {
        @SerializedName("time")
        public String time;
        @SerializedName("amount")
        public int amount;
        @SerializedName("level")
        public float level;
        @SerializedName("coulomb")
        public int coulomb;
        @SerializedName("st")
        public String state;
        @SerializedName("timestamp")
        public long timestamp;

    }
}

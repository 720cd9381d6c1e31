package com.vivo.pem.battery;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ServiceManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.bd.modem.policy.BasePolicy;
import com.vivo.pem.bd.modem.policy.DisabledPolicy;
import com.vivo.pem.bd.modem.policy.JsonModemPolicy;
import com.vivo.pem.bd.modem.policy.ModemInfoPolicy;
import com.vivo.pem.core.OverseasHelper;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;

import vivo.util.VLog;

/**
 * Modem usage for the battery items: one policy reads the modem info of the data slot every
 * intervalSec on the modem thread and adds LTE and NR power to BatteryUsageCollector.eventCountA
 * and eventCountB.
 */
public final class ModemSupport {
    private static final String TAG = "ModemUsage";
    public static Config config = new Config();
    public static int intervalSec = 10 * 60;
    static BasePolicy policy;
    private static HandlerThread modemThread;
    private static Handler handler;

    private ModemSupport() {
    }

    /**
     * Power per unit of modem time, used by the policies.
     */
    public static class Config {
        public int ltePowerPerMs = 1;
        public int reselPower = 50;
        public int lteConnectedPower = 120;
        public int lteIdlePower = 20;
        public int nrBasePower = 100;
    }

    public static class Cell {
        public String plmn;
    }

    public static class Stats {
        public int cellTime0, cellTime1, cellTime2, cellTime3, cellTime4;
        public int reselCount, handoverCount, cdrxTime, rrcTime, cycleTime;
        public int lteBand, nrBand;
        public int lteLevel0, lteLevel1, lteLevel2, lteLevel3, lteLevel4;
        public int sigLevel0, sigLevel1, sigLevel2, sigLevel3, sigLevel4;
        public int signalScore, nrFlag, totalTime, ltePower, nrPower;
    }

    /**
     * One reading: type is the slot it was taken for.
     */
    public static class Record {
        public int type;
        public Stats stats = new Stats();
        public Cell cell = new Cell();

        public Record(int type) {
            this.type = type;
        }

        public int currentType() {
            return StateBase.DATA_PHONE_ID;
        }
    }

    public static synchronized Looper getLooper() {
        if (modemThread == null) {
            modemThread = new HandlerThread("pem_modem");
            modemThread.start();
        }
        return modemThread.getLooper();
    }

    /**
     * Asks the modem for its usage info (kind 0: json of slot 1, 1: default, 2: summary of slot
     * 1). Null when the modem gives none.
     */
    public static String getModemInfo(int kind) {
        try {
            ITelephony telephony = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
            if (telephony == null) {
                return null;
            }
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_sendMiscInfo");
            params.put("infoType", kind);
            VivoTelephonyApiParams result = OverseasHelper.callVivoTelephony(telephony, params);
            return result == null ? null : result.getAsString("response");
        } catch (Throwable e) {
            VLog.d(TAG, "getModemInfo " + kind + " fail " + e.toString());
            return null;
        }
    }

    /**
     * The json policy where the modem answers json, the info policy on the platforms whose
     * summary it parses, none without a platform.
     */
    static BasePolicy createPolicy() {
        if (PemCore.platform == null) {
            return new DisabledPolicy("Disabled");
        }
        if (PemCore.platform.matches("SDM670|SDM710|SDM845|SM8150|SM6150|SM6125|SDM450|QCOM8953")) {
            return new ModemInfoPolicy("ModemInfo");
        }
        return new JsonModemPolicy("JsonModem");
    }

    public static synchronized void start() {
        if (policy != null) {
            return;
        }
        policy = createPolicy();
        if (!policy.start(0, null)) {
            return;
        }
        final Handler h = new Handler(getLooper());
        handler = h;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (handler != h) {
                    return;
                }
                dispatch(intervalSec);
                h.postDelayed(this, intervalSec * 1000L);
            }
        }, intervalSec * 1000L);
    }

    public static synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        policy = null;
    }

    /**
     * Reads the data slot's usage of the last deltaSec seconds into a new record.
     */
    static void dispatch(int deltaSec) {
        BasePolicy p = policy;
        if (p != null) {
            p.dispatch(0, deltaSec, new Record(StateBase.DATA_PHONE_ID));
        }
    }
}

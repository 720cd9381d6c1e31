/*
 * Steps CPU limit commands up and down with the device temperature while a scene is active.
 * dispatch arms the policy and, after a cool-down delay, posts message 0. That message reaches
 * onTempChanged on SceneMonitor2's looper, which subscribes to temperature notifications, clears
 * any limit, picks the level for the current temperature and enters limiter2. After that, each
 * event 33 runs checkTemp again. accept reverses everything: it drops the pending message, sends
 * the stop command, unsubscribes and exits limiter2. setAttribute must supply "stop" before
 * dispatch will arm, and "tempArray" fills the table checkTemp reads.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * While enabled, maps the temperature in PemCore.thermalTemp onto the commands in tempTable. temps
 * must rise with the index. Stepping down needs a drop of at least bufferTemp.
 */
public class TempLimitFreqPolicy extends Policy {
    private final static String TAG = "TempLimitFreqPly";

    /**
     * Command sent to clear a limit; set together with stopCmdName by the "stop" attribute.
     */
    private CmdLimiter.Cmd stopCommand = null;
    public TempHandler handler;
    private SceneRestore limiter2 = SceneRestore.getDefault();
    /**
     * Cool-down before the first check, in milliseconds, since it is used as the delay for
     * sendMessageDelayed; the "coldtime" attribute can replace it.
     */
    private long coldTime = 30 * 1000;
    /**
     * Lower bound for the computed delay, so the first check is never posted sooner than 1 s.
     */
    private long minDelay = 1000;
    private long delay = 0;

    private final int bufferTemp = 2;
    /**
     * True while a table command, not the stop command, is in effect.
     */
    private boolean limited = false;
    /**
     * Index of the applied table entry; baseIndex - 1, that is -1, means no entry.
     */
    private int currentIndex = -1;
    private final int baseIndex = 0;
    private TempTable tempTable = null;
    /**
     * Keeps the subscribe and unsubscribe calls to TemperatureMonitor paired, so neither is sent
     * twice.
     */
    private boolean notifying = false;
    /**
     * Name of the command last sent; setLimitFreq compares against it to skip repeats.
     */
    private String lastCmd = null;
    private String stopCmdName = null;

    public TempLimitFreqPolicy(final String name) {
        super(name);

        handler = new TempHandler(SceneMonitor2.getLooper());
    }

    /**
     * Order matters: subscribe first so later changes arrive as event 33, then clear any old
     * limit, then apply the level for the present temperature, then enter limiter2.
     */
    private void onTempChanged() {
        requestTempNotify();
        resetLimitFreq();
        checkTemp();
        limiter2.enter();
    }

    private void cancelTempNotify() {
        if (notifying) {
            notifying = false;
            TemperatureMonitor.requestTempNotify(false, "TempLimitFreqPolicy");
            if (PemCore.isAndroid9) VLog.v(TAG, "requestTempNotify false");
        }
    }

    private void requestTempNotify() {
        if (!notifying) {
            notifying = true;
            TemperatureMonitor.requestTempNotify(true, "TempLimitFreqPolicy");
            if (PemCore.isAndroid9) VLog.v(TAG, "requestTempNotify true");
        }
    }

    private void setLimitFreq(final String thisCmd) {
        if (thisCmd == null) return;
        // Skips the send when the table maps to the same command again.
        if (lastCmd.equals(thisCmd)) {
            if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp same with last time "
                + "so not limit again, curCmd = " + thisCmd);
            return;
        }
        // The stop command is sent before every new limit, and lastCmd is then overwritten with
        // the new name.
        resetLimitFreq();
        lastCmd = thisCmd;
        CmdLimiter.Cmd cmd = limiter.getCmd(thisCmd);
        limiter.limit(cmd);
    }

    private void resetLimitFreq() {
        if (stopCommand == null) {
            VLog.v(TAG, "reset Limit Freq Cmd not found");
            return;
        }
        lastCmd = stopCmdName;
        limiter.limit(stopCommand);
    }

    /**
     * Walks the thresholds upward and stops at the first one above the temperature. Example with
     * temps {40,45,50}: at 47 the first threshold above is 50, so index 1 is applied. Dropping to
     * 44 gives 45 - 44 = 1, which is below bufferTemp, so the level stays. At 43 the drop is 2, so
     * index 0 is applied.
     */
    private void checkTemp() {
        try {
            for (int i = 0; i < tempTable.size; i++) {
                if (PemCore.thermalTemp < tempTable.temps[i]) {
                    if (i > 0) {
                        if (currentIndex >= i) {
                            int reduceTemp = tempTable.temps[currentIndex] - PemCore.thermalTemp;
                            if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp, temp reduce "
                                + reduceTemp
                                + ", mBufferTemp = " + bufferTemp);
                            if (reduceTemp < bufferTemp) {
                                return;
                            }
                        }
                        currentIndex = i - 1;
                        setLimitFreq(tempTable.cmds[currentIndex]);
                        limited = true;
                        if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp to "
                            + tempTable.cmds[currentIndex]
                            + ", curTemp = " + PemCore.thermalTemp);
                    } else {
                        // Below the lowest threshold: the limit is cleared only once the
                        // temperature is bufferTemp under temps[0], for example at 38 with
                        // temps[0] = 40.
                        if (limited) {
                            if (currentIndex >= i) {
                                int reduceTemp = tempTable.temps[currentIndex] - PemCore.thermalTemp;
                                if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp, temp reduce "
                                    + reduceTemp
                                    + ", mBufferTemp = " + bufferTemp);
                                if (reduceTemp < bufferTemp) {
                                    return;
                                }
                            }
                            limited = false;
                            currentIndex = baseIndex - 1;
                            resetLimitFreq();
                            if (PemCore.isAndroid9) VLog.v(TAG,
                                "reset the freq limit, curTemp = " + PemCore.thermalTemp);
                        } else {
                            if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp"
                                + " not match any, so return, curTemp = " + PemCore.thermalTemp);
                        }
                    }
                    return;
                }

                // Reached only when thermalTemp is at or above the highest threshold.
                if (i == tempTable.size - 1) {
                    currentIndex = i;
                    setLimitFreq(tempTable.cmds[currentIndex]);
                    limited = true;
                    if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp max to "
                        + tempTable.cmds[currentIndex]
                        + ", curTemp = " + PemCore.thermalTemp);
                    return;
                }
            }

            if (PemCore.isAndroid9) VLog.v(TAG, "setLimitFreqForTemp not match any, curTemp = "
                + PemCore.thermalTemp);
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "setLimitFreqForTemp error ", e);
            }
        }
    }

    @Override
    public boolean dispatch(int pid, Object paramObj) {
        if (enabled) {
            return true;
        } else if (stopCommand == null) {
            if (PemCore.isAndroid9) VLog.d(TAG, "Reset the Freq cmd not exit");
            return false;
        }

        // A positive pid waits the full coldTime. Otherwise the gap app.lastTime -
        // app.totalTimeLast is subtracted. Example: with coldTime 30000, a gap of 25000 gives
        // 5000, and a gap of 29500 gives 500, which is raised to 1000.
        if (pid > 0) {
            delay = coldTime;
        } else {
            StateBase.PackageState app = (State.PackageState) paramObj;
            delay = coldTime - (app.lastTime - app.totalTimeLast);
            if (delay < minDelay) {
                delay = minDelay;
            }
        }
        enabled = true;
        // Resets the level state so the first checkTemp after arming starts with no limit applied.
        currentIndex = baseIndex - 1;
        limited = false;
        lastCmd = stopCmdName;

        handler.sendMessageDelayed(handler.obtainMessage(0, paramObj), delay);
        return true;
    }

    @Override
    public boolean accept(Object paramObj) {
        if (!enabled) {
            return true;
        }

        enabled = false;
        // Drops a first check that is still pending, so onTempChanged cannot run after stop.
        handler.removeMessages(0);
        resetLimitFreq();
        cancelTempNotify();
        limiter2.exit();
        if (PemCore.isAndroid9) VLog.v(TAG, "stop " + name);
        return true;
    }

    @Override
    public boolean handleEvent(int event, int val, Object paramObj) {
        switch (event) {
            case 33: // temperature changed
                if (PemCore.isAndroid9) VLog.v(TAG, "E_TEMP event");
                // Only the table is checked here; without a "tempArray" attribute, temperature
                // events are ignored.
                if (tempTable != null) {
                    checkTemp();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public Object handle(int event, Object paramObj) {
        return null;
    }

    @Override
    public void setAttribute(String key, String val) throws IllegalArgumentException {
        // Unknown keys are ignored; "coldtime" throws NumberFormatException, an
        // IllegalArgumentException, on a non-numeric value.
        if (key.equals("stop")) {
            stopCommand = limiter.getCmd(val);
            stopCmdName = val;
        } else if (key.equals("coldtime")) {
            coldTime = Integer.valueOf(val).intValue();
        } else if (key.equals("tempArray")) {
            parseTempArray(val);
        } else if (key.equals("restore")) {
            limiter2 = SceneRestore.get(val, 0);
        }
    }

    // Format: "temp,cmd;temp,cmd;..."
    private void parseTempArray(final String val) {
        // Example: "40,a;45,b" gives temps {40,45} and cmds {a,b}. Thresholds are stored in the
        // given order, so they must already rise. An entry without exactly two fields stops
        // parsing, and later slots are not filled.
        if (val == null) return;
        String[] arr = val.split(";");
        String[] sa = null;
        tempTable = new TempTable(arr.length);

        for (int i = 0; i < arr.length; i++) {
            sa = arr[i].split(",");
            if (sa.length != 2) {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "tempArray error");
                }
                return;
            }
            tempTable.temps[i] = Integer.valueOf(sa[0]).intValue();
            tempTable.cmds[i] = sa[1];
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "tempLimitFreq = " + tempTable.temps[i] + ", " + tempTable.cmds[i]);
            }
        }
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean defXml) throws IllegalArgumentException {
    }

    /**
     * Parallel arrays: temps[i] is the lower bound at which cmds[i] applies.
     */
    public static class TempTable {
        public final int size;
        public final int[] temps;
        public final String[] cmds;

        public TempTable(int len) {
            size = len;
            temps = new int[len];
            cmds = new String[len];
        }
    }

    /**
     * Runs on SceneMonitor2's looper, so onTempChanged runs on that thread whatever thread called
     * dispatch.
     */
    public final class TempHandler extends Handler {
        public TempHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 0) {
                onTempChanged();
            }
        }
    }
}

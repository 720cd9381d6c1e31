/*
 * Caps a package's frame rate from a per-package temperature table and from the rate the package
 * reports. Event 0 picks the table named by the package's tempDt, turns temperature notifications
 * on or off and evaluates the current reading. Event 33 re-evaluates, and event 26 records a
 * reported rate. Each decision becomes message 101, which runs on SceneMonitor2's looper. There
 * applyFpsLimit merges the inputs and calls PolicyUtils.setDFPS only when the result differs from
 * State.FPS_SET. lastIndex and fpsLowered carry the held band from one evaluation to the next.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Caps the frame rate by temperature bands. A package's tempTableIndex selects one of tempTables.
 * applyTempFps picks a band from PemCore.thermalTemp and queues message 101, whose handler combines
 * the band rate with the package frame rate.
 */
public class DfpsTempPolicy extends Policy {

    /**
     * Single shared instance: getInstance creates it once, and later calls only rename it.
     */
    private static DfpsTempPolicy instance;

    /**
     * Delay in ms before a rate reported through event 26 is applied; set by the
     * delay_appframe_set attribute.
     */
    private int delayMs = 3000;

    TempHandler handler = null;

    /**
     * Index of the band now held, or -1 when none. applyTempFps compares it with the new band to
     * decide whether the bufferTemp margin must be met before going lower.
     */
    private int lastIndex = -1;
    /**
     * Degrees the reading must fall below the held band's threshold before a lower band, or no
     * band, is applied.
     */
    private int bufferTemp = 2;

    /**
     * True while a table is selected and notifications are requested under "dfpstemp"; it stops
     * event 0 from requesting or cancelling twice.
     */
    public boolean tempActive = false;
    /**
     * Set when a band is applied, and cleared only when the reading drops below the first
     * threshold; it decides whether that drop sends a reset.
     */
    public boolean fpsLowered = false;

    /**
     * Band rate last sent, or 0 for none. applyFpsLimit uses a nonzero value as an upper bound on
     * every later result, including rates from event 26.
     */
    private int tempFps = 0;

    /**
     * Table in force for the current package, or null; events 26 and 33 are ignored while it is
     * null.
     */
    public TempLevelTable currentLevel = null;
    /**
     * Tables indexed by a package's tempDt and grown by parseTempTable; slots never configured
     * stay null.
     */
    public TempLevelTable[] tempTables = new TempLevelTable[0];

    /**
     * Constructs a new policy instance
     * @param name the policy name.
     */
    public DfpsTempPolicy(String name) {
        super(name);
        // Bound to SceneMonitor2's looper, so message 101 and applyFpsLimit run on that thread.
        handler = new TempHandler( SceneMonitor2.getLooper());
    }

    public static Policy getInstance(String name) {
        if (PemCore.isAndroid9)
            VLog.v("DfpsTemp", "DfpsTempPolicy obtain " + name);
        // The first call also registers the instance through SceneMonitor2.setCameraPolicy. Later
        // calls only replace the name and return the same object.
        if (instance == null) {
            instance = new DfpsTempPolicy(name);
            SceneMonitor2.setCameraPolicy(instance);
        } else
            instance.name = name;
        return instance;
    }

    /**
     * When enabled, only clears the flag and returns false; the selected table, tempFps and the
     * notification request are left as they are. Returns true when already disabled.
     */
    @Override
    public boolean accept(Object arg) {
        if (!enabled)
            return true;
        enabled = false;
        return false;
    }

    /**
     * Event 0 carries a PackageState whose tempDt picks the table, 33 re-evaluates the band, and
     * 26 carries a rate in arg1 for the package in arg2. Always returns true.
     */
    @Override
    public boolean handleEvent(int what, int arg1, Object arg2) {
        State.PackageState pkg;
        switch (what) {
            case 0:
                pkg = (PackageState) arg2;
                if (pkg != null) {
                    if (PemCore.isAndroid9)
                        VLog.v("DfpsTemp", "pkg :[" + pkg.packageName + "], temp-dfps index:"
                                + pkg.processRecordState.sceneState.tempDt);
                    // tempDt must name a configured slot. A negative value, an index past the end
                    // or a null slot falls to the else branch, which clears state only if a table
                    // was active.
                    if (pkg.processRecordState.sceneState.tempDt >= 0
                            && tempTables.length > pkg.processRecordState.sceneState.tempDt
                            && tempTables[pkg.processRecordState.sceneState.tempDt] != null) {
                        currentLevel = tempTables[pkg.processRecordState.sceneState.tempDt];
                        // Resetting lastIndex drops the previous table's hysteresis, so the first
                        // evaluation applies the matching band at once.
                        lastIndex = -1;

                        if (!tempActive) {
                            tempActive = true;
                            TemperatureMonitor.requestTempNotify(true, "dfpstemp");
                            if (PemCore.isAndroid9)
                                VLog.v("DfpsTemp", "requestTempNotify true");
                        }
                        // Evaluates right away through event 33. The arg1 passed is not read
                        // there; applyTempFps reads PemCore.thermalTemp itself.
                        handleEvent(33,
                                PemCore.thermalTemp, null);
                    } else if (tempActive) {
                        currentLevel = null;
                        tempActive = false;
                        TemperatureMonitor.requestTempNotify(false, "dfpstemp");
                        // With tempFps cleared before sending 0, applyFpsLimit works out the
                        // result from the package's reported rate alone.
                        tempFps = 0;
                        handler.sendMessage(handler.obtainMessage(101, 0, 0));
                        if (PemCore.isAndroid9)
                            VLog.v("DfpsTemp", "requestTempNotify false");
                    }
                }
                break;
            case 33:
                // arg1 is ignored; the band is chosen from PemCore.thermalTemp.
                if (currentLevel != null) {
                    applyTempFps();
                }
                break;

            case 26:
                if (currentLevel != null) {
                    pkg = (PackageState) arg2;
                    if (pkg != null) {
                        // The rate is stored on the package at once but applied only after
                        // delayMs. The delayed message carries pkg, so applyFpsLimit can drop it
                        // if another package became current in the meantime.
                        pkg.frameFps = arg1;
                        handler.sendMessageDelayed(
                                handler.obtainMessage(101, pkg.frameFps, 0, pkg), delayMs);
                        PolicyUtils.savePackageFrame(pkg.packageName, pkg.frameFps);
                        if (PemCore.isAndroid9)
                            VLog.v("DfpsTemp", "dfpstemp event E_GAME_FRAME app: "
                                    + pkg.packageName + ", fpsMode: " + arg1);
                    }
                }
        }
        return true;
    }

    /**
     * When disabled, enables and evaluates the given package as event 0; a null arg only sets the
     * flag. Returns false in that case and true when already enabled.
     */
    @Override
    public boolean dispatch(int what, Object arg) {
        if (enabled)
            return true;
        enabled = true;
        if (arg != null)
            handleEvent(0, 0, arg);
        return false;
    }

    /**
     * Reads temps as ascending thresholds. The first threshold above PemCore.thermalTemp, at i,
     * selects band i - 1, and a reading at or above every threshold selects the last band. Moving
     * to a higher band is immediate. Moving lower, or clearing the cap below the first threshold,
     * waits until the reading is at least bufferTemp under the held band's threshold. Example:
     * temps {40,45,50}, fps {60,50,40}, bufferTemp 2. At 47 band 1 (50) applies; at 44 it is kept
     * since 45 - 44 = 1; at 43 band 0 (60) applies. An empty table matches nothing.
     */
    private void applyTempFps() {
        if (PemCore.isAndroid9)
            VLog.v("DfpsTemp", "setDfpsForTemp ");
        try {

            for (int i = 0; i < currentLevel.size; i++) {
                if (PemCore.thermalTemp < currentLevel.temps[i]) {
                    if (i > 0) {

                        // lastIndex >= i means the held band is above the new band i - 1. When
                        // lastIndex equals i - 1 the band is unchanged, and it is sent again
                        // without the buffer check.
                        if (lastIndex >= i) {
                            int reduceTemp = currentLevel.temps[lastIndex]
                                    - PemCore.thermalTemp;
                            if (PemCore.isAndroid9)
                                VLog.v("DfpsTemp", "setDfpsForTemp, temp reduce "
                                        + reduceTemp + ", mBufferTemp = " + bufferTemp);

                            if (reduceTemp < bufferTemp) {
                                return;
                            }
                        }

                        lastIndex = i - 1;
                        // A negative band rate sends 0 and clears tempFps, so that band sets no
                        // upper bound of its own.
                        if (currentLevel.fpsValues[lastIndex] >= 0) {
                            tempFps = currentLevel.fpsValues[lastIndex];
                            handler.sendMessage(handler.obtainMessage(101,
                                    currentLevel.fpsValues[lastIndex], 0));
                        } else {
                            tempFps = 0;
                            handler.sendMessage(handler.obtainMessage(101, 0, 0));
                        }
                        fpsLowered = true;
                        if (PemCore.isAndroid9)
                            VLog.v("DfpsTemp", "setDfpsForTemp to " +
                            currentLevel.fpsValues[lastIndex]
                                    + ", curTemp = " +
                                    PemCore.thermalTemp + ", fps = " +
                                    State.FPS_SET);
                        return;
                    } else {
                        // The reading is below the first threshold. With nothing lowered there is
                        // nothing to undo. Otherwise the buffer check runs only when a band is
                        // held, because lastIndex is -1 right after a table is selected.
                        if (fpsLowered) {

                            if (lastIndex >= i) {
                                int reduceTemp = currentLevel.temps[lastIndex]
                                        - PemCore.thermalTemp;
                                if (PemCore.isAndroid9)
                                    VLog.v("DfpsTemp", "setBrightnessForTemp, temp reduce "
                                        + reduceTemp + ", mBufferTemp = " + bufferTemp);
                                if (reduceTemp < bufferTemp) {
                                    return;
                                }
                            }

                            fpsLowered = false;
                            lastIndex = -1;
                            tempFps = 0;
                            handler.sendMessage(handler.obtainMessage(101, 0, 0));
                            if (PemCore.isAndroid9)
                                VLog.v("DfpsTemp", "setDFPS 0 to recover fps, curTemp = "
                                    + PemCore.thermalTemp + ", fps = " + State.FPS_SET);
                        } else {
                            if (PemCore.isAndroid9)
                                VLog.v("DfpsTemp", "setDfpsTemp not match any, so return, curTemp = "
                                    + PemCore.thermalTemp + ", fps = " +
                                    State.FPS_SET);
                        }

                        return;
                    }
                }
                else if (i == currentLevel.size - 1) {
                    // Reached only on the last pass, when the reading is at or above every
                    // threshold; the top band applies without any buffer check.
                    lastIndex = i;

                    if (currentLevel.fpsValues[lastIndex] >= 0) {
                        tempFps = currentLevel.fpsValues[lastIndex];
                        handler.sendMessage(handler.obtainMessage(101,
                                currentLevel.fpsValues[lastIndex], 0));
                    } else {
                        tempFps = 0;
                        handler.sendMessage(handler.obtainMessage(101, 0, 0));
                    }
                    fpsLowered = true;
                    if (PemCore.isAndroid9)
                        VLog.v("DfpsTemp", "setDfpsForTemp max to " +
                        currentLevel.fpsValues[i]
                                + ", curTemp = " +
                                PemCore.thermalTemp + ", fps = " +
                                State.FPS_SET);
                    return;
                }
            }

            // Reached only when the table has no rows.
            if (PemCore.isAndroid9)
                VLog.v("DfpsTemp", "setDfpsForTemp not match any, curTemp = " +
                    PemCore.thermalTemp + ", fps = " +
                    State.FPS_SET);
        } catch (Exception e) {
            // Any exception ends the evaluation; a message already sent still stands.
            if (PemCore.isAndroid9)
                VLog.v("DfpsTemp", "setDfpsForTemp error " , e);
        }
    }

    /**
     * Computes the rate for message 101. Example with frameFps 60, tempDtAppDec 10 and
     * tempDtAppMin 45: value 0 gives 50, value 40 gives min(40, max(45, 50)) = 40, and value 55
     * gives 50. A tempFps of 30 then lowers any of these to 30.
     */
    private void applyFpsLimit(int value, State.PackageState pkg) {
        // Negative input is ignored entirely.
        if ( value < 0) return;
        State.PackageState cp = State.CPKG;
        // Compares references with State.CPKG, so a delayed event 26 message for a package that is
        // no longer current is dropped here.
        if (cp != pkg) {
            VLog.d("DfpsTemp", "not same pkg, appframe[" + pkg.packageName
                            + "], curpkg[" + (cp == null ? null : cp.packageName)
                            + "]");
            return;
        }

        // With no current package, or one that has reported no positive rate, value passes through
        // unchanged.
        if (cp != null) {
            if (cp.frameFps > 0) {
                if (value != 0) value = Math.min(value,
                        Math.max(cp.processRecordState.sceneState.tempDtAppMin, cp.frameFps - cp.processRecordState.sceneState.tempDtAppDec));
                else value = cp.frameFps - cp.processRecordState.sceneState.tempDtAppDec;
            }
        }

        if (tempFps != 0) {
            value = Math.min(value, tempFps);
        }

        if (value != State.FPS_SET) {
            PolicyUtils.setDFPS(value);
        }
    }

    @Override
    public void setAttribute(String key, String value)
            throws IllegalArgumentException {
        // Key "tempArray_3" splits on "Array_" into {"temp", "3"} and fills slot 3. A suffix that
        // is not a number throws NumberFormatException, and keys other than these two are ignored.
        if (key.startsWith("tempArray_")) {
            String[] temps = key.split("Array_");
            if (temps.length == 2) {
                parseTempTable(Integer.valueOf(temps[1]), value);
            } else {
                if (PemCore.isAndroid9)
                    VLog.v("DfpsTemp", "tempArray_ error");
            }
        } else if (key.equals("delay_appframe_set")) {
            this.delayMs = Integer.parseInt(value);
        }
    }

    private void parseTempTable(int index, String value) {
        // Indices of 100 and above are shifted down by 100, so "tempArray_103" and "tempArray_3"
        // fill the same slot.
        if (index >= 100) index -= 100;
        if (tempTables.length <= index) {
            growTables(index + 1);
        }

        // Rows are separated by ';' and each row is "threshold,fps", so "40,60;45,50;50,40" gives
        // three rows kept in the given order. A row without a comma throws
        // ArrayIndexOutOfBoundsException.
        String[] tables = value.split(";");

        // Replaces any table already in the slot.
        tempTables[index] = new TempLevelTable(tables.length);
        for (int i = 0; i < tables.length; ++i) {
            String[] params = tables[i].split(",");
            tempTables[index].temps[i] = Integer.valueOf(params[0]);
            tempTables[index].fpsValues[i] = Integer
                    .valueOf(params[1]);
             if (PemCore.isAndroid9)
                VLog.v("DfpsTemp", "TD[" + index + "][" + i + "] = "
                    + tempTables[index].temps[i] + ", "
                    + tempTables[index].fpsValues[i]);
        }
    }

    /**
     * Copies the existing references into a larger array; new slots stay null until parsed.
     */
    private void growTables(int size) {
        TempLevelTable[] tables = new TempLevelTable[size];
        for (int i = 0; i < tempTables.length; i++)
            tables[i] = tempTables[i];
        tempTables = tables;
    }

    /**
     * One row per band: temps[i] is the lower threshold of band i and fpsValues[i] is its rate.
     * size equals the length of both arrays.
     */
    public static class TempLevelTable {
        public final int size;
        public final int[] temps;
        public final int[] fpsValues;

        public TempLevelTable(int len) {
            this.size = len;
            temps = new int[len];
            fpsValues = new int[len];
        }

    }

    /**
     * The third constructor argument makes its messages asynchronous.
     */
    public final class TempHandler extends Handler {
        public TempHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                case 101:
                    // A null obj, as sent by temperature evaluation, stands for whichever package
                    // is current when the message runs.
                    applyFpsLimit(message.arg1, (message.obj == null ? State.CPKG
                            : (PackageState) message.obj));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Nothing is read from the parser; every key this policy uses arrives through setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean sudo)
            throws IllegalArgumentException {
    }

    /**
     * Returns null for every request.
     */
    @Override
    public Object handle(int i, Object arg) {
        return null;
    }
}

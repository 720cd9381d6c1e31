/*
 * Reads core, flash-light and battery temperatures from sysfs files and keeps the latest values in
 * static fields, using 30 when a read fails. Clients subscribe through requestTempNotify and
 * requestBatteryTempNotify, which count requests. The first subscriber refreshes a stale reading
 * and posts a delayed message to a shared TempHandler on the net-control looper, and the release
 * that brings the count to zero removes that message. While subscribers remain, the handler
 * rereads the value, pushes it to IoRegistry listeners and reposts itself, so polling forms a
 * self-renewing message chain.
 */
package com.vivo.pem.core.alarm;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.netpolicy.PemStateManager;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import vivo.util.VLog;

public class TemperatureMonitor {

    private static final String TAG = "TempUtils";

    static {
        // Polling interval for NTC temperature notifications, in milliseconds.
        tempIntervalMs = 10 * 1000;

    }
    /**
     * Period of the core-temperature chain. It is read each time a core message is posted, so a
     * change takes effect from the next posting.
     */
    public static long tempIntervalMs;

    /**
     * The two message codes form independent chains: 1 polls core temperature and 2 polls battery
     * temperature, and removeMessages cancels each one separately.
     */
    private static final int MSG_NOTE_BATTARY_TEMP = 2;
    private static final int MSG_NOTE_TEMP = 1;

    private static long sLastBatteryTempTime;
    private static long sLastReadTime;
    private static long sLastLightReadTime;

    /**
     * When this is null, readLightTemp calls PemUtils2.INSTANCE.isEnabled() and then checks it
     * again before reading.
     */
    public static String flashLightPath;

    public static double lightTemp;

    /**
     * Whole degrees. Each battery read first resets it to 30, so it holds 30 after any failed
     * read.
     */
    public static int batteryTemp = 30;

    /**
     * Created lazily by whichever request method needs it first, and shared by both chains.
     */
    private static TempHandler handler;

    /**
     * Outstanding subscriptions for each chain. A chain only keeps running while its count is
     * positive.
     */
    private static int batteryRequestCount;
    private static int tempRequestCount;

    /**
     * Cleared before every add, so it holds at most the latest three-zone sample; coreTempJson is
     * that list's JSON text.
     */
    private static final List<int[]> coreTemps = Collections.synchronizedList(new LinkedList<>());
    public static String coreTempJson = null;

    /**
     * Reads the flash temperature fresh on every call and broadcasts it to all users, restricted
     * to receivers that hold the given permission.
     */
    public static void broadcastFlashTemp() {
        double temp = readLightTemp(SystemClock.elapsedRealtime());
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "broadcastFrontFlashTemp, currentTemp: " + temp);
        }
        Intent intent = new Intent("com.vivo.pem.front_flash_temperature");
        intent.putExtra("temperature", temp);
        
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, "com.vivo.pem.permission.BROADCAST");
    }

    /**
     * A read within the last 3 s is reused from PemCore.thermalTemp. readLightTemp keeps its own
     * read time.
     */
    public static int getCoreTemp() {
        final long curTime = SystemClock.elapsedRealtime();
        // Example: a read at 10000 ms and a call at 12500 ms return the cached value; a call at
        // 13000 ms reads again.
        if (curTime - sLastReadTime < 3 * 1000) {
            // Use cached temperature
            return PemCore.thermalTemp;
        } else {
            // Read the temperature again
            return readCoreTemp(curTime);
        }
    }


    /**
     * Counts battery subscriptions and returns batteryTemp. Only the first subscriber starts
     * polling: if the last read is 20 s or older it reads now and posts the next note in 20 s;
     * otherwise it waits out the rest, so a read 5 s ago gives a 15 s delay.
     */
    public static synchronized int requestBatteryTempNotify(boolean request, String tag) {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "requestBatteryTempNotify request = " 
                + request + " for " + tag + ", mBatteryRequest = "
                + batteryRequestCount);
        }
        if (request) {
            batteryRequestCount++;
            if (batteryRequestCount > 1) {
                return batteryTemp;
            }
            long curTime = SystemClock.elapsedRealtime();
            long diff = curTime - sLastBatteryTempTime;
            if (handler == null) {
                handler = new TempHandler(PemStateManager.getNetControlLooper());
            }
            if (handler != null) {
                long requestInterval = 20 * 1000;
                if (diff >= requestInterval) {
                    readBatteryTemp(curTime);
                    handler.sendEmptyMessageDelayed(MSG_NOTE_BATTARY_TEMP, requestInterval);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_NOTE_BATTARY_TEMP, requestInterval - diff);
                }
            }

        } else {
            batteryRequestCount --;
            // Clamped because a negative count would reach only zero on the next request, and the
            // handler would then drop the message it was sent.
            if (batteryRequestCount < 0) {
                batteryRequestCount = 0;
            }
            if (batteryRequestCount > 0) {
                return batteryTemp;
            }
            if (handler != null) {
                handler.removeMessages(MSG_NOTE_BATTARY_TEMP);
            }
        }
        return batteryTemp;
    }

    /**
     * Same counting for core temperature, returning PemCore.thermalTemp. diff is taken before any
     * reread, so with a 10 s interval and a read 4 s earlier the value is refreshed now and the
     * first note still comes 6 s later. A gap longer than the interval gives a negative delay,
     * which Handler treats as immediate.
     */
    public static synchronized int requestTempNotify(boolean request, String tag) {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "requestTempNotify request = " + request + 
                " for " + tag + ", mRequest = " + tempRequestCount);
        }
        if (request) {
            tempRequestCount++;
            if (tempRequestCount > 1) {
                return PemCore.thermalTemp;
            }
            long curTime = SystemClock.elapsedRealtime();
            long diff = curTime - sLastReadTime;
            if (diff >= 3000) {
                readCoreTemp(curTime);
            }
            if (handler == null) {
                handler = new TempHandler(PemStateManager.getNetControlLooper());
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_NOTE_TEMP, 
                    tempIntervalMs - diff);
            }

        } else {
            tempRequestCount--;
            if (tempRequestCount < 0) {
                tempRequestCount = 0;
            }
            if (tempRequestCount > 0) {
                return PemCore.thermalTemp;
            }
            if (handler != null) {
                handler.removeMessages(MSG_NOTE_TEMP);
            }
        }

        return PemCore.thermalTemp;
    }

    /**
     * The sysfs value is in millidegrees, so "45000" gives 45. A missing path, null line or parse
     * error yields 30. The result always lands in PemCore.thermalTemp.
     */
    public static int readCoreTemp(long curTime) {
        int result = 30;
        String str = null;

        try {
            // If the path is still null after the retry, nothing is read and sLastReadTime stays
            // unchanged, so the next call tries again.
            if (PemCore.thermalTempPath == null) {
                PemUtils2.INSTANCE.isEnabled();
            }
            if (PemCore.thermalTempPath != null) {
                // Stamped before the read, so even a failed read blocks rereads for the next 3 s.
                sLastReadTime = curTime;
                str = PemCore.readFirstLine(PemCore.thermalTempPath);
                if (str != null) {
                    if (PemCore.isAndroid9) {
                        VLog.e(TAG, "thermal ntc path:" + PemCore.thermalTempPath + ", ori val:" + str);
                    }
                    result = Integer.parseInt(str) / 1000;
                } 
                else if (PemCore.isAndroid9){
                    VLog.d(TAG, "failed to obtain NTC temmperature, just return a normal value");
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "thermal error: ntc path:" + PemCore.thermalTempPath + 
                ", val:" + str);
        }
        // Written even on failure, so callers see 30 instead of an older reading.
        PemCore.thermalTemp = result;
        // In car mode a video call running hot is reported to the car app.
        if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
            CarModeUtils.reportVoipState();
        }

        return result;
    }

    /**
     * Uses the same null-path retry and fallback as readCoreTemp, but keeps fractions and never
     * reuses a cached value. Strings longer than three characters are taken as millidegrees and
     * shorter ones as tenths, so "41500" and "415" both give 41.5.
     */
    public static double readLightTemp(long curTime) {
        double result = 30.0;
        String str = null;

        try {
            if (flashLightPath == null) {
                PemUtils2.INSTANCE.isEnabled();
            }
            if (flashLightPath != null) {
                sLastLightReadTime = curTime;
                str = PemCore.readFirstLine(flashLightPath);
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "light temperature:" + str);
                }
                if (str != null) {
                    if (PemCore.isAndroid9) {
                        VLog.e(TAG, "mtkt_flash_light ntc path:" + flashLightPath + ", ori val:" + str);
                    }
                    if (str.length() > 3){
                        result = Double.parseDouble(str) / 1000;
                    } else {
                        result = Double.parseDouble(str) / 10;
                    }
                } 
                else if (PemCore.isAndroid9) {
                    VLog.d(TAG, "failed to obtain NTC temmperature, just return a normal value");
                }
            }
        }catch (Exception e) {
            VLog.e(TAG, "thermal error: mtkt_flash_light path:" + flashLightPath + 
                ", val:" + str);
        }
        lightTemp = result;

        return result;
    }

    /**
     * The file holds tenths of a degree, and integer division drops the fraction, so "325" gives
     * 32. The read time is stamped only when the file exists, so with a missing file the next
     * first request tries again instead of waiting 20 s.
     */
    public static int readBatteryTemp(long curTime) {
        final String batteryPath = "/sys/class/power_supply/battery/temp";

        batteryTemp = 30;
        String str = null;

        try {
            File file = new File(batteryPath);
            if (!file.exists()) {
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "battery temp file not exists, battery temp path = /sys/class/power_supply/battery/temp");
                }
                
            } else {
                sLastBatteryTempTime = curTime;
                str = PemCore.readFirstLine(batteryPath);
                if (str != null) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "battery temp path:/sys/class/power_supply/battery/temp, temp = " + 
                            str);
                    }
                    batteryTemp = Integer.parseInt(str) / 10;
                }
            }
            
        }
        catch (Exception e) {
            VLog.d(TAG, "battery temp error, path = /sys/class/power_supply/battery/temp, temp = " + 
                str);
        }
        return batteryTemp;
    }

    /**
     * The third constructor argument makes its messages asynchronous, so sync barriers on the
     * looper do not hold them back.
     */
    public static final class TempHandler extends Handler {
        public TempHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTE_TEMP: {
                    // With no subscribers the message is dropped and not reposted, which ends the
                    // chain.
                    if (tempRequestCount > 0) {
                        long curTime = SystemClock.elapsedRealtime();
                        long diff = curTime - sLastReadTime;
                        long requestInterval = tempIntervalMs;
                        long elapsedSinceRead = 0;
                        // A reading at least one interval old is refreshed, and the next note
                        // comes a full interval later.
                        if (diff >= requestInterval) {
                            readCoreTemp(curTime);
                        } 
                        else {
                            // Removes any other pending core note, such as one posted by
                            // requestTempNotify, so only the one posted below stays queued.
                            handler.removeMessages(MSG_NOTE_TEMP);
                            // Readings older than 3 s are refreshed; fresher ones are reused and
                            // the next delay is shortened by their age, so a read 2 s ago with a
                            // 10 s interval reposts in 8 s.
                            if (diff > 3000) {
                                readCoreTemp(curTime);
                            } else {
                                // reading is still fresh, shorten the next delay accordingly
                                elapsedSinceRead = diff;
                            }
                        }
                        // Each priority listener gets the current core temperature on the looper
                        // thread.
                        for (int i = 0; i < IoRegistry.priorityListeners.length; i++) {
                            // interface call
                            IoRegistry.priorityListeners[i].onPriority(PemCore.thermalTemp);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "noteTemp mCurTemp = " + PemCore.thermalTemp + ", mLastReadTime = " + 
                                sLastReadTime);
                        }
                        handler.sendEmptyMessageDelayed(MSG_NOTE_TEMP, tempIntervalMs - elapsedSinceRead);
                        try {
                            // This runs after reposting, so a failure here cannot stop polling.
                            // Zone values are millidegrees stored as whole degrees; an unreadable
                            // zone throws before the add, which leaves the list empty and
                            // coreTempJson at its earlier value.
                            if (PemUtils2.recordCoreTemps) {
                                coreTemps.clear();
                                coreTemps.add(new int[] { 
                                    (Integer.parseInt(
                                        PemCore.readFirstLine("/sys/class/thermal/thermal_zone0/temp")))
                                     / 1000, 
                                    (Integer.parseInt(
                                        PemCore.readFirstLine("/sys/class/thermal/thermal_zone1/temp")))
                                     / 1000, 
                                    (Integer.parseInt(
                                        PemCore.readFirstLine("/sys/class/thermal/thermal_zone2/temp")))
                                    / 1000 });
                                coreTempJson = new JSONArray(coreTemps).toString();
                            }
                        } 
                        catch (Exception e) {
                            if (PemCore.isAndroid9) {
                                VLog.e(TAG, "read core temp error", e);
                            }
                        }
                    }
                    break;
                }

                case MSG_NOTE_BATTARY_TEMP: {
                    // Battery notes always reread and repost every 20 s while subscribers remain,
                    // and pass the new value to each level callback.
                    if (batteryRequestCount > 0) {
                        long curTime = SystemClock.elapsedRealtime();
                        readBatteryTemp(curTime);
                        for (int i=0; i < IoRegistry.levelCallbacks.length;i++) {
                            // interface call
                            IoRegistry.levelCallbacks[i].onLevelChanged(batteryTemp);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "noteBatteryTemp mCurTemp = " + batteryTemp + ", mLastBatteryTempTime = " + 
                                sLastBatteryTempTime);
                        }
                        handler.sendEmptyMessageDelayed(MSG_NOTE_BATTARY_TEMP, 20 * 1000);
                    }
                    break;
                }
            }

        }

    }

}

/*
 * Static helpers that report user-facing and power events through the Tracker SDK. Each note
 * method builds a string parameter map and wraps it in a SingleEvent with an event ID, the current
 * wall-clock time and a duration argument of 1000. The ID is fixed per method, except in
 * notePowerEvent, where the caller supplies it. The event goes to Tracker.onSingleEvent, and any
 * Throwable there is caught and logged. Nothing is sent and the SDK is not initialised while
 * PemCore.instance.isActive() is true. The note methods also need isUeipOpen, except
 * notePowerEvent, which checks PemCore.usingFallback. Debug logs and the setting-off logs appear
 * only when PemCore.isAndroid9 is set.
 */
package com.vivo.pem.battery;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.vcode.Tracker;
import com.vivo.vcode.TrackerConfig;
import com.vivo.vcode.bean.SingleEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vivo.util.VLog;

public class VcodeSdkUtils {
    /**
     * Passes z straight to TrackerConfig.init and casts the context to Application inside the try,
     * so a non-Application context is only logged.
     */
    public static void init(Context context, boolean z) {
        if (PemCore.instance.isActive()) {
            return;
        }
        // Returns right after init succeeds or fails; the isAndroid9 log is reached only when the
        // setting is off.
        if (isUeipOpen()) {
            try {
                TrackerConfig.init((Application) context, z);
                return;
            } catch (Throwable th) {
                VLog.e("VcodeSdkUtils", "TrackerConfig.init fail = ", th);
                return;
            }
        } else if (PemCore.isAndroid9) {
            VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
        }
    }

    /**
     * Reports a click on the high power consumption push with a single flag parameter set to "1".
     */
    public static void noteClickNotificationData() {
        if (!PemCore.instance.isActive()) {
            if (isUeipOpen()) {
                HashMap hashMap = new HashMap();
                hashMap.put("high_power_consume_push_click", "1");
                SingleEvent singleEvent = new SingleEvent("A31|10010", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteClickNotificationData, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
            }
        }
    }

    /**
     * Bits 1, 2 and 4 of i map to reason codes 1, 2 and 3, and other bits are ignored. For i = 5
     * the builder holds "1,3," and the trailing comma is cut, giving "1,3". For i = 8 no mapped
     * bit is set, so nothing is sent.
     */
    public static void noteNotificationData(int i) {
        boolean z = (i & 1) > 0;
        boolean z2 = (i & 2) > 0;
        boolean z3 = (i & 4) > 0;
        if (!PemCore.instance.isActive()) {
            if (!isUeipOpen()) {
                if (PemCore.isAndroid9) {
                    VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
                }
            } else if (!z && !z2 && !z3) {
                if (PemCore.isAndroid9) {
                    VLog.e("VcodeSdkUtils", "noteNotificationData, args is error, we don't do it");
                }
            } else {
                StringBuilder sb = new StringBuilder();
                if (z) {
                    sb.append("1,");
                }
                if (z2) {
                    sb.append("2,");
                }
                if (z3) {
                    sb.append("3,");
                }
                String sb2 = sb.toString();
                if (sb2 != null && sb2.length() > 1) {
                    sb2 = sb2.substring(0, sb2.length() - 1);
                }
                HashMap hashMap = new HashMap();
                hashMap.put("high_power_consume_push", "1");
                hashMap.put("reason", sb2);
                SingleEvent singleEvent = new SingleEvent("A31|10009", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteNotificationData, singleEvent = " + eventToString(singleEvent));
                }
            }
        }
    }

    /**
     * str goes out unchanged as the source parameter, next to a fixed weaknet_mode_pv flag.
     */
    public static void noteEnterWeakNetworkMode(String str) {
        if (!PemCore.instance.isActive()) {
            if (isUeipOpen()) {
                HashMap hashMap = new HashMap();
                hashMap.put("weaknet_mode_pv", "1");
                hashMap.put("source", str);
                SingleEvent singleEvent = new SingleEvent("A31|10012", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteEnterWeakNetworkModeData, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
            }
        }
    }

    /**
     * str is sent as the nightcheck_optimize value.
     */
    public static void noteClickPowerEngineManagerItem(String str) {
        if (!PemCore.instance.isActive()) {
            if (isUeipOpen()) {
                HashMap hashMap = new HashMap();
                hashMap.put("nightcheck_optimize", str);
                SingleEvent singleEvent = new SingleEvent("A31|10011", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteClickPowerEngineManagerItemData, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
            }
        }
    }

    /**
     * The boolean is sent as "1" or "0" under weaknet_mode_sw, together with the source string.
     */
    public static void noteWeakNetworkModeEnabled(boolean z, String str) {
        if (!PemCore.instance.isActive()) {
            if (isUeipOpen()) {
                HashMap hashMap = new HashMap();
                hashMap.put("weaknet_mode_sw", z ? "1" : "0");
                hashMap.put("source", str);
                SingleEvent singleEvent = new SingleEvent("A31|10013", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteWeakNetworkModeEnabledData, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
            }
        }
    }

    /**
     * The caller's map becomes the event's parameters as it is, with no keys added.
     */
    public static void noteWeakNetworkModeScheduleInfo(HashMap<String, String> hashMap) {
        if (!PemCore.instance.isActive()) {
            if (isUeipOpen()) {
                SingleEvent singleEvent = new SingleEvent("A31|10014", System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "onSingleEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "noteWeakNetworkModeScheduleInfoData, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "isUeipOpen not open, please open it at first");
            }
        }
    }

    /**
     * Formats an event for debug logs as moduleId, eventId, startTime and duration, then each key
     * : value pair followed by ';'. It casts getAllParams to HashMap and each key and value to
     * String, so non-string entries throw ClassCastException. Pairs come out in HashMap order, not
     * insertion order.
     */
    public static String eventToString(SingleEvent singleEvent) {
        StringBuilder sb = new StringBuilder();
        sb.append("moduleId = ");
        sb.append(singleEvent.getModuleId());
        sb.append(",eventId = ");
        sb.append(singleEvent.getEventId());
        sb.append(",startTime = ");
        sb.append(singleEvent.getStartTime());
        sb.append(",duration = ");
        sb.append(singleEvent.getDuration());
        sb.append(",params = ");
        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) singleEvent.getAllParams()).entrySet()) {
            sb.append(((String) entry.getKey()) + " : " + ((String) entry.getValue()));
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Reads the system setting user_experience_improve_plan on every call, and only a stored 1
     * counts as open. A missing setting or a null PemCore.appContext gives false.
     */
    public static boolean isUeipOpen() {
        boolean z = false;
        if (PemCore.appContext != null) {
            if (Settings.System.getInt(PemCore.appContext.getContentResolver(), "user_experience_improve_plan", 0) == 1) {
                z = true;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.d("VcodeSdkUtils", "isUeipOpen, result = " + z);
        }
        return z;
    }

    /**
     * Sends an event with a caller-chosen ID and map; the gate is PemCore.usingFallback rather
     * than isUeipOpen.
     */
    public static void notePowerEvent(String str, HashMap hashMap) {
        if (!PemCore.instance.isActive()) {
            if (PemCore.usingFallback) {
                SingleEvent singleEvent = new SingleEvent(str, System.currentTimeMillis(), 1000, hashMap);
                try {
                    Tracker.onSingleEvent(singleEvent);
                } catch (Throwable th) {
                    VLog.e("pem", "notePowerEvent fail = ", th);
                }
                if (PemCore.isAndroid9) {
                    VLog.d("VcodeSdkUtils", "notePowerEvent, singleEvent = " + eventToString(singleEvent));
                }
            } else if (PemCore.isAndroid9) {
                VLog.e("VcodeSdkUtils", "UEP not open, please open it at first");
            }
        }
    }

    /**
     * Adds _vcode_regular_report to the caller's map before delegating, so the map changes even
     * when nothing is sent; a regularValue of 3 is stored as "3".
     */
    public static void notePowerEventRegular(String str, HashMap hashMap, int regularValue) {
        hashMap.put("_vcode_regular_report", String.valueOf(regularValue));
        notePowerEvent(str, hashMap);
    }
}

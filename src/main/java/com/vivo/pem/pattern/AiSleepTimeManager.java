/*
 * Works out a nightly time window from an AI ability service's predicted sleep and wake times. The
 * window is kept in PatternMonitor.config.defaultNetTimeWindow, and the configured netTimeWindow
 * is the fallback when a prediction is missing, below the confidence limit or outside the hour
 * thresholds. init and checkAbilitySupport first check a meta-data flag. loadCachedPredictTimes
 * then either reuses same-day cached values or clears them and fetches fresh ones, and
 * registerWakeSleepListener subscribes to pushed results. onAbilityResult gathers pushed results
 * until two ability IDs have reported, then decides whether to fall back or save the config; all
 * state is static.
 */
package com.vivo.pem.pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.pattern.ai.AiAbilityManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import vivo.util.VLog;

/**
 * sleep wake time interval
 */

public class AiSleepTimeManager {

    private static final String TAG = "AiSleepTimeManger";
    /**
     * Ability IDs for the wake and sleep predictions; both are registered together and serve as
     * keys in pendingResults.
     */
    static final String ID_WAKE_UP = "0011-1_3_1";
    static final String ID_SLEEP = "0011-1_3_2";
    /**
     * Ability ID queried synchronously by getStatusValue.
     */
    private static final String ID_STATE = "0111-1_2_1";

    /**
     * Preference keys for the predicted wake millis, the predicted sleep millis and the wall-clock
     * time of the last parsed result.
     */
    private static final String TAG_WAKE_UP = "predict_wake_time";
    private static final String TAG_SLEEP = "predict_sleep_time";
    private static final String TAG_GET_RESULT_TIME = "get_result_time";

    /**
     * initialized holds the result of loadCachedPredictTimes and wakeSleepRegistered holds the
     * result of registerAbilities; checkAndInit only retries while one of them is false.
     */
    static boolean initialized;
    static boolean wakeSleepRegistered;
    static boolean enabled = true;

    private static boolean supportWakeSleep;
    private static SharedPreferences preferences;
    static long lastRegisterTime;
    static int retryCount;
    /**
     * Elapsed-realtime of the last attempt in checkAndInit; 0 means no attempt yet, which bypasses
     * the 60-second throttle.
     */
    private static long lastCheckTime;

    /**
     * Outcome per ability ID from onAbilityResult, kept until two distinct IDs are present and
     * then cleared; access is synchronized on the map itself.
     */
    private static final Map<String, Boolean> pendingResults = new HashMap<>(3);

    /**
     * 检查ai能力是否支持
     */
    static void checkAbilitySupport() {
        // Re-reads the support flag on every call, so checkAndInit can start working once the
        // engine reports support.
        supportWakeSleep = isNewWakeSleepVersion(PemCore.appContext);
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "checkAiAbility support wake sleep: " + supportWakeSleep);
        }
        checkAndInit();
    }

    /**
     * 检查是否为同一天，如果不是则拷贝默认时间作为基础预测时间
     */
    static void refreshCachedDay() {
        // Only the day of the last result time matters here; with nothing stored oldDate is 0,
        // which lands in 1970, so the window is reset to the schedule. Stored values are left
        // untouched and no config save is requested.
        SharedPreferences shpr = getPreferences();
        long oldDate = 0;
        if (shpr != null) {
            oldDate = shpr.getLong(TAG_GET_RESULT_TIME, 0);
        }
        boolean sameDay = isSameDay(System.currentTimeMillis(), oldDate);
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "checkSleepModeTime isSameDay=" + sameDay);
        }
        if (!sameDay) {
            copyScheduleToPredict();
        }
    }

    /**
     * 当前时间在默认时段之外、但仍在AI阈值范围内，且状态不是1_2_1_1时返回true
     */
    static boolean isInPredictWindow() {
        // Example with schedule 23:00-07:00, aiThresholdA 21 and aiThresholdB 9: 22:30 counts as
        // before (earlier than 23:00, hour 22 >= 21), 08:15 counts as after (later than 07:00,
        // hour 8 < 9), and 12:00 is neither, so the result is false.
        Pair<Integer, Integer> curTime = toHourMinutePair(System.currentTimeMillis());
        boolean before = isBeforeSchedule(curTime)
                && curTime.first >= PatternMonitor.config.aiThresholdA;
        boolean after = isAfterSchedule(curTime)
                && curTime.first < PatternMonitor.config.aiThresholdB;
        boolean outTime = !before && !after;

        // Short-circuit evaluation means the synchronous status request is only sent when the time
        // is inside one of the two bands.
        return !outTime && !"1_2_1_1".equals(getStatusValue());
    }

    /**
     * 检查是否可以激活
     */
    static void checkAndInit() {
        // Returns immediately when unsupported or fully set up; otherwise only the step that
        // failed is retried.
        if (!supportWakeSleep || (initialized && wakeSleepRegistered)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "no support or already init and register.");
            }
            return;
        }
        long cur = SystemClock.elapsedRealtime();
        long inter = cur - lastCheckTime;
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "interval=" + inter + ", mInit=" + initialized
                    + ", mIsRegisterWakeSleep=" + wakeSleepRegistered);
        }
        // Throttles retries to one attempt per 60000 ms of elapsed realtime, which is unaffected
        // by wall-clock changes.
        if (lastCheckTime == 0 || inter >= 60000) {
            lastCheckTime = cur;
            if (!initialized) {
                initialized = loadCachedPredictTimes();
            }
            if (!wakeSleepRegistered) {
                registerWakeSleepListener();
            }
        }
    }

    private static String getStatusValue() {
        // A blocking request; a non-200 or unparsable response yields null, and org.json's
        // optString yields "" for a missing key, so neither value matches "1_2_1_1".
        ResponseResult result = AiAbilityManager.getInstance().syncRequestWithoutParams(ID_STATE);
        JSONObject params = parseParams(result);
        String statusValue = null;
        if (params != null) {
            statusValue = params.optString("statusValue");
        }
        return statusValue;
    }

    private static SharedPreferences getPreferences() {
        // Created lazily and cached in a static field; a null result is requested again on the
        // next call.
        if (preferences == null) {
            preferences = PemStateManager.getPemSharedPreferences(
                    "data/system/pem/", "weak_net");
        }
        return preferences;
    }

    static void registerWakeSleepListener() {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "registerWakeSleepListener, mIsRegisterWakeSleep="
                    + wakeSleepRegistered);
        }
        // Both IDs share one callback; if registration returns false the flag stays false, so
        // checkAndInit or init can try again later.
        if (!wakeSleepRegistered) {
            String[] abilityids = new String[]{ID_WAKE_UP, ID_SLEEP};
            wakeSleepRegistered = AiAbilityManager.getInstance()
                    .registerAbilities(abilityids, new WakeSleepCallback());
        }
    }

    private static void copyScheduleToPredict() {
        // Overwrites every field of the predicted window with the configured schedule but requests
        // no config save, so the reset lives only in memory until something calls applySleepTime.
        PatternMonitor.config.defaultNetTimeWindow.days = PatternMonitor.config.netTimeWindow.days;
        PatternMonitor.config.defaultNetTimeWindow.startHour =
                PatternMonitor.config.netTimeWindow.startHour;
        PatternMonitor.config.defaultNetTimeWindow.startMinute =
                PatternMonitor.config.netTimeWindow.startMinute;
        PatternMonitor.config.defaultNetTimeWindow.endHour =
                PatternMonitor.config.netTimeWindow.endHour;
        PatternMonitor.config.defaultNetTimeWindow.endMinute =
                PatternMonitor.config.netTimeWindow.endMinute;
    }

    private static void applySleepTime() {
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "schedule mAiPredictTime start="
                    + PatternMonitor.config.defaultNetTimeWindow.startHour + ":"
                    + PatternMonitor.config.defaultNetTimeWindow.startMinute
                    + ", end=" + PatternMonitor.config.defaultNetTimeWindow.endHour + ":"
                    + PatternMonitor.config.defaultNetTimeWindow.endMinute
                    + ", mScheduleTime start="
                    + PatternMonitor.config.netTimeWindow.startHour + ":"
                    + PatternMonitor.config.netTimeWindow.startMinute
                    + ", end=" + PatternMonitor.config.netTimeWindow.endHour + ":"
                    + PatternMonitor.config.netTimeWindow.endMinute);
        }

        // Apart from logging, this only asks PatternMonitor to save its config, so callers must
        // update defaultNetTimeWindow before calling it.
        PatternMonitor.requestConfigSave();
    }

    private static boolean fetchPredictTimes() {
        // Sleep is requested first; if it is rejected the wake request is never sent.
        // handleSleepResult has already reset the start time in that case.
        ResponseResult sleepResponse = AiAbilityManager.getInstance()
                .syncRequestWithoutParams(ID_SLEEP);
        if (sleepResponse.getCode() != 200
                || !handleSleepResult(sleepResponse)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "getPredictTime isSleepUpdate=false");
            }
            return false;
        }
        ResponseResult wakeUpResponse = AiAbilityManager.getInstance().syncRequestWithoutParams(
                ID_WAKE_UP);
        // If sleep was accepted but wake fails, start holds the prediction in memory while end
        // holds the schedule, and no save is requested; a save happens only when both are
        // accepted.
        if (wakeUpResponse.getCode() != 200
                || !handleWakeResult(wakeUpResponse)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "getPredictTime isWakeUpdate=false");
            }
            return false;
        }
        applySleepTime();
        return true;
    }

    /**
     * On the same day the window is rebuilt from cached millis, with each end falling back to the
     * schedule on its own. Example: only a 06:40 wake is cached, so the end becomes 06:40, the
     * start comes from the schedule, and a save is requested. The method returns true even when
     * nothing was cached.
     */
    static boolean loadCachedPredictTimes() {
        SharedPreferences shpr = getPreferences();
        long oldDate = 0;
        if (shpr != null) {
            oldDate = shpr.getLong(TAG_GET_RESULT_TIME, 0);
        }
        if (isSameDay(System.currentTimeMillis(), oldDate)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "is same day, read cache data.");
            }
            boolean isUpdate = false;
            // Days are always taken from the schedule, since predictions carry only hour and
            // minute.
            PatternMonitor.config.defaultNetTimeWindow.days = PatternMonitor.config.netTimeWindow.days;
            long checkSleepTime = 0;
            if (shpr != null) {
                checkSleepTime = shpr.getLong(TAG_WAKE_UP, 0);
            }
            if (checkSleepTime > 0) {
                Pair<Integer, Integer> wakeTime = toHourMinutePair(checkSleepTime);
                PatternMonitor.config.defaultNetTimeWindow.endHour = wakeTime.first;
                PatternMonitor.config.defaultNetTimeWindow.endMinute = wakeTime.second;
                isUpdate = true;
            } else {
                PatternMonitor.config.defaultNetTimeWindow.endHour = PatternMonitor.config.netTimeWindow.endHour;
                PatternMonitor.config.defaultNetTimeWindow.endMinute = PatternMonitor.config.netTimeWindow.endMinute;
            }
            checkSleepTime = 0;
            if (shpr != null) {
                checkSleepTime = shpr.getLong(TAG_SLEEP, 0);
            }
            if (checkSleepTime > 0) {
                Pair<Integer, Integer> sleepTime = toHourMinutePair(checkSleepTime);
                PatternMonitor.config.defaultNetTimeWindow.startHour = sleepTime.first;
                PatternMonitor.config.defaultNetTimeWindow.startMinute = sleepTime.second;
                isUpdate = true;
            } else {
                PatternMonitor.config.defaultNetTimeWindow.startHour = PatternMonitor.config.netTimeWindow.startHour;
                PatternMonitor.config.defaultNetTimeWindow.startMinute = PatternMonitor.config.netTimeWindow.startMinute;
            }
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "is same day, isUpdate=" + isUpdate);
            }
            if (isUpdate) {
                applySleepTime();
            }
            return true;
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "new day, get predict data.");
        }
        // A new day resets the window and drops yesterday's predictions before fetching. The
        // result-time key is kept; handleSleepResult and handleWakeResult overwrite it whenever
        // they parse a response.
        copyScheduleToPredict();
        if (shpr != null) {
            shpr.edit().remove(TAG_WAKE_UP).remove(TAG_SLEEP).apply();
        }
        return fetchPredictTimes();
    }

    /**
     * 解析预测的入睡时间，置信度和小时满足要求时保存并更新，否则恢复默认开始时间
     *
     * @return true:已使用预测的入睡时间
     */
    static boolean handleSleepResult(ResponseResult responseResult) {
        // A non-200 or unparsable response leaves the window unchanged and returns false.
        JSONObject params = parseParams(responseResult);
        if (params != null) {
            long millis = params.optLong("result");
            // org.json gives 0 for a missing result and NaN for a missing confidence; NaN fails
            // both comparisons, so such a response is rejected.
            double confidence = params.optDouble("confidence");
            SharedPreferences shpr = getPreferences();
            if (shpr != null) {
                // The result time is stored even when the prediction is rejected, so later calls
                // that same day take the cache path and fall back to the schedule for that end.
                shpr.edit().putLong(TAG_GET_RESULT_TIME, System.currentTimeMillis()).apply();
            }
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "checkSleepTime confidence=" + PatternMonitor.config.aiWeight
                        + ", minSleepHour=" + PatternMonitor.config.aiThresholdA);
            }
            Pair<Integer, Integer> sleepTime = toHourMinutePair(millis);
            // Confidence must lie in [aiWeight, 1].
            if (confidence >= PatternMonitor.config.aiWeight && confidence <= 1) {
                // The accepted hours wrap past midnight: with aiThresholdA 21 and aiThresholdB 9,
                // 22:30 passes (22 >= 21), 01:15 passes (1 <= 8) and 14:00 fails.
                if (sleepTime.first >= PatternMonitor.config.aiThresholdA
                        || sleepTime.first <= PatternMonitor.config.aiThresholdB - 1) {
                    if (shpr != null) {
                        shpr.edit().putLong(TAG_SLEEP, millis).apply();
                    }
                    PatternMonitor.config.defaultNetTimeWindow.startHour = sleepTime.first;
                    PatternMonitor.config.defaultNetTimeWindow.startMinute = sleepTime.second;
                    return true;
                }
            }
            PatternMonitor.config.defaultNetTimeWindow.startHour = PatternMonitor.config.netTimeWindow.startHour;
            PatternMonitor.config.defaultNetTimeWindow.startMinute = PatternMonitor.config.netTimeWindow.startMinute;
        }
        return false;
    }

    /**
     * 解析预测的起床时间，置信度和小时满足要求时保存并更新，否则恢复默认结束时间
     *
     * @return true:已使用预测的起床时间
     */
    static boolean handleWakeResult(ResponseResult responseResult) {
        JSONObject params = parseParams(responseResult);
        if (params != null) {
            long millis = params.optLong("result");
            double confidence = params.optDouble("confidence");
            SharedPreferences shpr = getPreferences();
            if (shpr != null) {
                shpr.edit().putLong(TAG_GET_RESULT_TIME, System.currentTimeMillis()).apply();
            }
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "checkWakeTime confidence=" + PatternMonitor.config.aiWeight
                        + ", maxWakeHour=" + PatternMonitor.config.aiThresholdB);
            }
            // The millis are converted in the default time zone, so only hour and minute are
            // compared.
            Pair<Integer, Integer> wakeTime = toHourMinutePair(millis);
            if (confidence >= PatternMonitor.config.aiWeight && confidence <= 1) {
                // Only an upper bound applies: with aiThresholdB 9, 06:50 and 00:30 pass and 09:10
                // fails.
                if (wakeTime.first < PatternMonitor.config.aiThresholdB) {
                    if (shpr != null) {
                        shpr.edit().putLong(TAG_WAKE_UP, millis).apply();
                    }
                    PatternMonitor.config.defaultNetTimeWindow.endHour = wakeTime.first;
                    PatternMonitor.config.defaultNetTimeWindow.endMinute = wakeTime.second;
                    return true;
                }
            }
            PatternMonitor.config.defaultNetTimeWindow.endHour = PatternMonitor.config.netTimeWindow.endHour;
            PatternMonitor.config.defaultNetTimeWindow.endMinute = PatternMonitor.config.netTimeWindow.endMinute;
        }
        return false;
    }

    /**
     * Returns null for a null or non-200 response, and for data lacking abilityId, because
     * getString throws. Unlike parseParams, parse errors are logged whatever the platform flag.
     */
    static String parseAbilityId(ResponseResult responseResult) {
        String abilityId = null;
        if (responseResult != null && responseResult.getCode() == 200) {
            try {
                String data = responseResult.getData();
                final JSONObject rootJson = new JSONObject(data);
                abilityId = rootJson.getString("abilityId");
            } catch (Exception e) {
                VLog.e(TAG, "result parser error. " + e);
            }
        } else {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "response=" + responseResult);
            }
        }
        return abilityId;
    }

    /**
     * Expects data shaped like {"abilityId": ..., "params": {...}}; a missing abilityId fails the
     * whole parse, so null is returned even when params is present.
     */
    private static JSONObject parseParams(ResponseResult responseResult) {
        if (responseResult == null || responseResult.getCode() != 200) {
            VLog.d(TAG, "response=" + responseResult);
            return null;
        }
        JSONObject params = null;
        try {
            String data = responseResult.getData();
            final JSONObject rootJson = new JSONObject(data);
            String abilityId = rootJson.getString("abilityId");
            params = rootJson.getJSONObject("params");
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "result abilityId=" + abilityId + ", params=" + params);
            }
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "result parser error. " + e);
            }
        }
        return params;
    }

    static void onAbilityResult(String abilityId, boolean result) {
        // Empty IDs are dropped before they can reach the map.
        if (TextUtils.isEmpty(abilityId)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "callback data error.");
            }
            return;
        }
        synchronized (pendingResults) {
            // put replaces an earlier entry for the same ID, so a repeated ID does not complete
            // the pair.
            pendingResults.put(abilityId, result);
            if (pendingResults.size() == 2) {
                Boolean wakeUpRt = pendingResults.get(ID_WAKE_UP);
                Boolean sleepRt = pendingResults.get(ID_SLEEP);
                // Any unknown ID in the pair reads as null, so a pair that is not exactly wake
                // plus sleep, or has any false, falls back to the schedule without a save.
                if (wakeUpRt == null || sleepRt == null || !wakeUpRt || !sleepRt) {
                    copyScheduleToPredict();
                } else {
                    // 两个回调都为true
                    // 更换当前设置睡眠时间
                    Pair<Integer, Integer> curTime = toHourMinutePair(System.currentTimeMillis());
                    // True when start lies in [aiThresholdA, 24) and end is below aiThresholdB,
                    // meaning the window crosses midnight; then being past the start or before the
                    // end is enough.
                    boolean endAfterStart = PatternMonitor.config.defaultNetTimeWindow.startHour >=
                            PatternMonitor.config.aiThresholdA
                            && PatternMonitor.config.defaultNetTimeWindow.startHour < 24
                            && PatternMonitor.config.defaultNetTimeWindow.endHour <
                            PatternMonitor.config.aiThresholdB
                            && PatternMonitor.config.defaultNetTimeWindow.startHour >= 0;
                    boolean after = curTime.first > PatternMonitor.config.defaultNetTimeWindow.startHour
                            || curTime.first == PatternMonitor.config.defaultNetTimeWindow.startHour
                            && curTime.second > PatternMonitor.config.defaultNetTimeWindow.startMinute;
                    boolean before = curTime.first < PatternMonitor.config.defaultNetTimeWindow.endHour
                            || curTime.first == PatternMonitor.config.defaultNetTimeWindow.endHour
                            && curTime.second < PatternMonitor.config.defaultNetTimeWindow.endMinute;
                    // Example with window 23:10-06:40 and thresholds 21 and 9: 23:30 and 05:00 are
                    // inside, 12:00 is outside and triggers a save. The comparisons are strict, so
                    // 23:10 itself is not past the start.
                    boolean inTime = endAfterStart
                            ? after || before
                            : after && before;
                    if (inTime) {
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "in sleep time, cache data.");
                        }
                    } else {
                        applySleepTime();
                    }
                }
                // Cleared after every evaluated pair so the next round starts empty.
                pendingResults.clear();
            }
        }
    }

    private static int getDayOfYear(long timeMillis) {
        // Uses the default time zone and locale, matching toHourMinutePair.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    static void init(Handler handler) {
        supportWakeSleep = isNewWakeSleepVersion(PemCore.appContext);
        if (!supportWakeSleep) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "init fail, no support new wake sleep time.");
            }
            return;
        }
        // When the service is not ready, initialized stays as it was and setup waits on the added
        // callback instead.
        if (AiAbilityManager.getInstance().isReady()) {
            initialized = loadCachedPredictTimes();
            registerWakeSleepListener();
        } else {
            AiAbilityManager.getInstance().addCallback(new AiResultCallback2());
        }
        // The connection listener is added on every supported init, whatever the readiness.
        AiAbilityManager.getInstance().addConnListener(new ServiceConnListener());
        if (!initialized || !wakeSleepRegistered) {
            // A follow-up task is posted after 300000 ms (5 minutes) only when loading or
            // registration did not succeed.
            handler.postDelayed(new SleepTimeTask(), 5 * 60 * 1000);
        }
    }

    private static boolean isBeforeSchedule(Pair<Integer, Integer> curTime) {
        // A plain same-day comparison with no midnight wrap: with start 23:00, 22:59 is before and
        // 23:00 is not.
        return (curTime.first < PatternMonitor.config.netTimeWindow.startHour)
                || (curTime.first == PatternMonitor.config.netTimeWindow.startHour
                && curTime.second < PatternMonitor.config.netTimeWindow.startMinute);
    }

    private static int getYear(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        return c.get(Calendar.YEAR);
    }

    private static Object getMetaData(Context context, String power, String key) {
        // Defaults to "" when any exception occurs, such as a missing package or null metaData; a
        // key absent from the bundle yields null.
        Object metaData = "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(power, PackageManager.GET_META_DATA);
            metaData = info.metaData.get(key);
        } catch (Exception e) {
            VLog.e(TAG, "get meta data error." + e);
        }
        return metaData;
    }

    private static boolean isNewWakeSleepVersion(Context context) {
        String key = "com.vivo.aiengine.wakesleep.new.version";
        boolean result = false;
        Object value = getMetaData(context, "com.vivo.aiengine", key);
        if (value != null) {
            try {
                // Numeric manifest meta-data is stored as an Integer; the "" fallback or any other
                // type throws ClassCastException, which is caught and gives false.
                result = (int) value >= 1;
            } catch (Exception e) {
                VLog.e(TAG, "get meta data value format error." + e);
            }
        }
        return result;
    }

    private static boolean isAfterSchedule(Pair<Integer, Integer> curTime) {
        // Strict comparison against the schedule end: with end 07:00, 07:00 is not after and 07:01
        // is.
        return (curTime.first > PatternMonitor.config.netTimeWindow.endHour)
                || (curTime.first == PatternMonitor.config.netTimeWindow.endHour
                && curTime.second > PatternMonitor.config.netTimeWindow.endMinute);
    }

    /**
     * Despite their names, both locals hold the day of year; the year check keeps the same date in
     * different years apart, and 31 Dec versus 1 Jan differ.
     */
    private static boolean isSameDay(long now, long old) {
        final int nowYear = getDayOfYear(now);
        final int oldYear = getDayOfYear(old);
        return nowYear == oldYear && getYear(now) == getYear(old);
    }

    /**
     * Converts to a 24-hour local time; for example, a timestamp at 23:45 local gives (23, 45).
     */
    static Pair<Integer, Integer> toHourMinutePair(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new Pair<>(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}

/*
 * Applies a per-app screen brightness limit. Configuration attributes build tables that map the
 * current panel level to a percent; that level is in nits when nit tables are in use and raw
 * brightness otherwise. App rules store a limitBriPer index on each package state, and that index
 * picks the table. dispatch starts the policy and accept stops it. All work is turned into
 * messages on one BrightnessHandler, so lookups, observer updates and the final
 * BrightnessUtils.applyBriPercent call run in order on the SceneMonitor2 looper. Message 1 picks a
 * table and schedules message 2, message 3 re-evaluates after changes, and message 4 waits for
 * unlock.
 */
package com.vivo.pem.scene.policy;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class BrightnessPolicy extends Policy implements TypeUtils.TypeCallback {

    /**
     * Single shared instance; later getInstance calls only rename it.
     */
    private static BrightnessPolicy instance = null;
    /**
     * Ambient lux at or below which the indoor nit cap may apply; static and overwritten by the
     * indoor_lux attribute.
     */
    private static int indoorLux = 1000;

    private final int typeZero = 0, typeOne = typeZero + 1;
    private final int typeTwo = typeZero + 2, typeThree = typeZero + 3, typeFour = typeZero + 4;

    private ContentResolver contentResolver;

    private long delayForStep = 450;
    /**
     * Delay before message 1 is sent after message 3 finds that the active table yields a new
     * percent.
     */
    private long delayForBri = 0;
    /**
     * Wait applied to what==1 events while the screen is on, so a burst of brightness changes
     * collapses into one message 3.
     */
    private long screenDelay = 3000;
    /**
     * Polling interval of message 4 while the keyguard is showing.
     */
    private long lockDelay = 3000;
    /**
     * Added to the apply delay only when an app switch lowers the percent while the screen is on.
     */
    private long rampDelay = 12000; //bri ramp delay
    /**
     * Written only by updateBrightness and copied into targetPercent; it persists between calls,
     * so an unchanged active table reuses the last value.
     */
    private float curPercent = 0.0f;
    private float targetPercent = 0.0f;
    /**
     * Table chosen by the last applyBrightness; null when the current app has no limit, which lets
     * message 3 fall back to refreshMaxBrightness.
     */
    private BrightnessPlyArgs activeArgs = null;

    private BrightnessHandler handler = null;
    private LeavePkgConfig leavePkgConfig = new LeavePkgConfig();
    /**
     * Sparse array indexed by the app's limitBriPer, plus offsets in nit mode; it only grows, and
     * null slots mean no table.
     */
    private BrightnessPlyArgs[] briArgs = new BrightnessPlyArgs[0];
    private ArrayList<String> indoorLimitApps = null;
    private ArrayList<String> keyguardAboveApps = null;
    private TypeUtils.TypeRegistration ruleParser = TypeUtils.createRegistration(this);

    private boolean isOled = PemCore.panelType.contains("oled");
    /**
     * Starts from the panel type, but a use_nit_config attribute replaces it and then only
     * BrightnessUtils.enabled is required.
     */
    private boolean useNitConfig = isOled && BrightnessUtils.enabled;
    private int nitType = -1;
    /**
     * Stays false until params_for_nit matches; in nit mode it gates every briPercent_ table.
     */
    private boolean nitParamsMatched;

    /**
     * Offset added once, or twice when PemUtils2.enabledFlag is set, to limitBriPer in nit mode;
     * override and refresh loops start here.
     */
    private final int firstBriIndex = 10;
    /**
     * -1 until message 1 or 3 runs; in nit mode it indexes briTable, so it must stay below 605.
     */
    private int curNit = -1;
    private int indoorNitConfig = -1;
    /**
     * Effective cap: nightMaxNit when adj_night is on and night mode is active, otherwise
     * indoorNitConfig.
     */
    private int indoorNit = -1;
    private boolean ignoreAutoBri = false;
    private boolean limitIndoorNit = false;
    /**
     * Result of updateIndoorLimit, read by updateBrightness to decide whether to apply
     * adjustForIndoor.
     */
    private boolean shouldLimitIndoor = false;

    private NightModeObserver nightModeObserver = null;
    /**
     * True when ui_night_mode reads 2, the night value used by UiModeManager.
     */
    private boolean isNightMode = false;

    private boolean adjNight = false;
    private int nightMaxNit = 400;

    private NightDisplayObserver nightDisplayObserver = null;
    private boolean adjEyeProtect = false;
    private boolean nightDisplayActivated = false;
    private int eyeProtectThreshold = 400;

    /**
     * The first call also registers the instance through SceneMonitor2.setBatteryPolicy; every
     * call returns the same object.
     */
    public static Policy getInstance(String name) {
        if (null == instance) {
            instance = new BrightnessPolicy(name);
            SceneMonitor2.setBatteryPolicy(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    public BrightnessPolicy(String name) {
        super(name);
        // The handler runs on the SceneMonitor2 looper, so message handling and observer callbacks
        // share one thread.
        handler = new BrightnessHandler(SceneMonitor2.getLooper());
    }

    /**
     * Acts as the stop path: it is a no-op when already stopped and returns true in every case.
     */
    @Override
    public boolean accept(Object event) {
        if (!enabled) {
            return true;
        }
        enabled = false;
        // Drops any delayed apply so a percent scheduled earlier cannot land after the reset
        // below.
        handler.removeMessages(2);
        if (BrightnessUtils.getCurrentBriPercent() > 0) {
            BrightnessUtils.applyBriPercent(0);
        }
        BrightnessUtils.setForced(false);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", name + " stop");
        }
        return true;
    }

    @Override
    public boolean dispatch(int source, Object event) {
        if (enabled) {
            return true;
        }
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", name + " start");
        }
        enabled = true;
        BrightnessUtils.setForced(true);
        if (handler != null) {
            // Queued before handleEvent enqueues message 1, so observers are registered and the
            // night flags are read before the first table lookup.
            handler.sendEmptyMessage(0);
        }
        if (event != null) {
            handleEvent(0, 0, event);
        }
        return true;
    }

    @Override
    public boolean handleEvent(int what, int subType, Object args) {
        // args must be null or a State.PackageState, otherwise this cast throws
        // ClassCastException.
        State.PackageState ps = (State.PackageState) args;

        switch (what) {
            case 0: {
                // Replaces a pending app-switch evaluation so only the newest one runs.
                handler.removeMessages(1);
                Message msg = handler.obtainMessage(1);
                msg.obj = "APP_SWITCH";
                // arg2 1 marks an app switch, which allows rampDelay in applyBrightness.
                msg.arg2 = 1;
                handler.sendMessage(msg);
                break;
            }
            case 1: {
                handler.removeMessages(3);
                long delay = StateBase.SCREEN ? screenDelay : 0;
                handler.sendEmptyMessageDelayed(3, delay);
                break;
            }

            case 2:
                // Light changes matter only when limit_indoor_nit was configured, because only the
                // indoor cap depends on lux.
                if (!limitIndoorNit) {
                    break;
                }
                handler.removeMessages(3);
                Message msg = handler.obtainMessage(3);
                msg.obj = "LIGHT_REACTION";
                handler.sendMessage(msg);
                break;
        }

        return true;
    }

    /**
     * One brightness table: levels are ascending thresholds and each raw value is a plain integer
     * or a "k#p" line.
     */
    private class BrightnessPlyArgs {
        public final int count;
        public final int[] levels;
        public final String[] rawValues;
        /**
         * Filled by parseBrightnessRange; nit-indexed by updateBrightness in nit mode, otherwise
         * indexed by entry.
         */
        private final float[] briTable = new float[605];

        public BrightnessPlyArgs(int len) {
            count = len;
            levels = new int[count];
            rawValues = new String[count];
        }

        /**
         * Raises the percent so the resulting nit equals indoorNit. Example: curNit 800 and
         * oldPercent 20 give finalNit 640. With indoorNit 500, the result is (800-500)/800*100 =
         * 37.5, and 800*(1-0.375) = 500.
         */
        private float adjustForIndoor(int curNit, float oldPercent) {
            double finalNit = curNit * (100 - oldPercent) * 0.01;

            VLog.d("BrightnessPerPly", "curNit:" + curNit +
                    ", oldPercent:" + oldPercent + ", finalNit:" + finalNit +
                    ", indoorNit:" + indoorNit);

            // Already below the cap, so the table percent is kept.
            if (finalNit < indoorNit) {
                return oldPercent;
            }

            float newPercent = (curNit - indoorNit) / (float) curNit * 100;

            return newPercent;
        }

        /**
         * Returns true only when the percent for the current curNit differs from curPercent, and
         * stores it there as a side effect.
         */
        public boolean updateBrightness() {
            float percent = 0;
            boolean changed = false;
            int curNit = BrightnessPolicy.this.curNit;

            for (int i = 0; i < count; i++) {
                // The first threshold at or above curNit wins, so levels must ascend; if curNit
                // exceeds every level, nothing changes and false is returned.
                if (curNit <= levels[i]) {
                    percent = useNitConfig ? briTable[curNit] : briTable[i];

                    if (shouldLimitIndoor && useNitConfig && curNit > indoorNit) {
                        percent = adjustForIndoor(curNit, percent);
                    }

                    if (curPercent != percent) {
                        changed = true;
                        curPercent = percent;
                        if (PemCore.isAndroid9) {
                            VLog.v("BrightnessPerPly", "briEvent to " + curPercent + ", bri[" + i + "] = " + levels[i] + ", curNit = " + curNit);
                        }
                    } else {
                        if (PemCore.isAndroid9) {
                            VLog.v("BrightnessPerPly", "briEvent not changed for curNit = " + curNit);
                        }
                    }

                    break;
                }
            }

            return changed;
        }

        /**
         * A plain value is stored at the entry's own index. "k#p" fills a linear ramp k*i+p,
         * floored at 0, from the previous threshold up to levels[index]+5 exclusive. Example:
         * levels {100,300} and entry 1 "0.1#-10" fill indices 100..304, giving 10 at 200.
         */
        private void parseBrightnessRange(int index) {
            if (!rawValues[index].contains("#")) {
                briTable[index] = Integer.parseInt(rawValues[index]);
                return;
            }

            String[] results = rawValues[index].split("#");
            float k = Float.parseFloat(results[0]);
            float p = Float.parseFloat(results[1]);
            // Relies on levels[index-1] being set already, which holds because entries are parsed
            // in order.
            int pos_start = index - 1 < 0 ? 0 : levels[index - 1];
            // The five extra slots past the threshold are overwritten by the next range, which
            // starts at levels[index]; the last range keeps them.
            int pos_end = levels[index] + 5;
            float value;

            for (int i = pos_start; i < pos_end; i++) {
                value = k * i + p;
                value = (value < 0) ? 0 : value;
                briTable[i] = value;
            }
        }
    }

    /**
     * Rebuilds the ramps of every table from firstBriIndex after OverrideBriPercent moved
     * thresholds, so the ranges follow the new levels.
     */
    private void refreshBrightnessArgs() {
        for (int i = firstBriIndex; i < briArgs.length; i++) {
            if (briArgs[i] == null || briArgs[i].count <= 0) {
                continue;
            }
            for (int j = 0; j < briArgs[i].count; j++) {
                briArgs[i].parseBrightnessRange(j);
            }
        }
    }

    private void updateIndoorNit() {
        if (adjNight && isNightMode) {
            indoorNit = nightMaxNit;
        } else {
            indoorNit = indoorNitConfig;
        }
    }

    /**
     * Run by message 0 on each start; it unregisters the previous observers first so callbacks are
     * not doubled, then reads both settings once.
     */
    private void registerObservers() {
        if (null == contentResolver) {
            contentResolver = PemCore.appContext.getContentResolver();
        }

        if (nightModeObserver != null) {
            contentResolver.unregisterContentObserver(nightModeObserver);
        }
        nightModeObserver = new NightModeObserver(handler);
        final Uri NIGHT_MODE_URI = Settings.Secure.getUriFor("ui_night_mode");
        contentResolver.registerContentObserver(NIGHT_MODE_URI, true, nightModeObserver);

        int value = Settings.Secure.getInt(contentResolver,
                "ui_night_mode", 0);
        isNightMode = value == 2;
        updateIndoorNit();

        if (nightDisplayObserver != null) {
            contentResolver.unregisterContentObserver(nightDisplayObserver);
        }
        nightDisplayObserver = new NightDisplayObserver(handler);
        final Uri NIGHT_DISPLAY_ACTIVATED_URI = Settings.Secure.getUriFor(
                "night_display_activated");
        contentResolver.registerContentObserver(NIGHT_DISPLAY_ACTIVATED_URI, true, nightDisplayObserver);
        nightDisplayActivated = Settings.Secure.getInt(contentResolver,
                "night_display_activated", 0) == 1;
    }

    /**
     * Chooses the table for the current app, computes the target percent and schedules message 2
     * when it differs from what is displayed. ramp permits rampDelay, and changed forces a
     * recompute with the same table.
     */
    private void applyBrightness(String reason, boolean ramp, boolean changed) {
        State.PackageState ps = State.CPKG;

        if (ps == null) {
            return;
        }

        int appBrightnessPercent = ps.processRecordState.sceneState.limitBriPer;

        // Example: limitBriPer 2 becomes 12, or 22 when PemUtils2.enabledFlag is set; -1 is never
        // offset.
        if (appBrightnessPercent >= 0 && useNitConfig) {
            appBrightnessPercent += firstBriIndex;
            if (PemUtils2.enabledFlag) {
                appBrightnessPercent += firstBriIndex;
            }
        }
        // With ignore_autobri set, the limit is dropped whenever PemUtils2.enabledFlag is clear.
        if (ignoreAutoBri && !PemUtils2.enabledFlag) {
            appBrightnessPercent = -1;
        } else {
            // Eye-protect: when night display is on and the current nit is known and below the
            // threshold, scene type 5 gets no limit.
            if (adjEyeProtect && nightDisplayActivated) {
                if (curNit != -1 && curNit < eyeProtectThreshold) {
                    if (ps.processRecordState.sceneState.sceneType == 5) {
                        appBrightnessPercent = -1;
                    }
                }
            }
        }

        if (appBrightnessPercent >= 0 && briArgs.length > appBrightnessPercent && briArgs[appBrightnessPercent] != null) {
            // Recomputes only on a table switch or a forced change; otherwise curPercent from the
            // last computation is reused.
            if (activeArgs != briArgs[appBrightnessPercent] || changed) {
                activeArgs = briArgs[appBrightnessPercent];
                activeArgs.updateBrightness();
            }

            targetPercent = curPercent;

        } else if (appBrightnessPercent == -1) {
            activeArgs = null;
            targetPercent = 0;

            if (PemCore.isAndroid9) {
                VLog.v("BrightnessPerPly", "force set mTargetBrightnessPercent=0, " +
                        "because appBrightnessPercent index = " + appBrightnessPercent
                        + ", mBrightnessArgs.length = " + briArgs.length);
            }
        }

        if (PemCore.isAndroid9) {
            VLog.d("BrightnessPerPly", reason + ", tmp mTargetBrightnessPercent = " + targetPercent +
                    ", appBrightnessPercent index=" + appBrightnessPercent +
                    ", mBrightnessArgs.length = " + briArgs.length + ", curBri:" + StateBase.BRIGHTNESS);
        }

        targetPercent = BrightnessUtils.adjustTargetPercent(targetPercent);

        if (PemCore.isAndroid9) {
            VLog.d("BrightnessPerPly", reason + ", final ScreenOn:" + StateBase.SCREEN +
                    ", mTargetBrightnessPercent = " + targetPercent +
                    ", mCurPercent = " + BrightnessUtils.getCurrentBriPercent());
        }

        final float displayPercent = BrightnessUtils.getCurrentBriPercent();

        // Any queued apply is cancelled even when no new one is sent, so an equal target also
        // discards a stale change.
        handler.removeMessages(2);

        long delay;

        if (targetPercent != displayPercent) {
            delay = 0;
            // Leaving the configured package delays the apply by its delaytime.
            if (leavePkgConfig.leavePkg.equals(State.PPKG.packageName)) {
                delay = leavePkgConfig.delayTime;
            }

            // Example: display 30, target 10, app switch with the screen on: the delay is 12000
            // ms, plus any leave-package delay.
            if (targetPercent < displayPercent && ramp && StateBase.SCREEN) {
                delay += rampDelay;
            }

            Message msg = handler.obtainMessage(2);
            msg.obj = targetPercent;

            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Recomputes shouldLimitIndoor and returns true only when it flips, which callers pass as the
     * forced change.
     */
    private boolean updateIndoorLimit() {
        if (!limitIndoorNit || !useNitConfig) {
            return false;
        }

        boolean isIndoorApp = StateBase.LIGHT_LUX <= indoorLux;

        // The current app must be listed, or the list must contain "*"; the lux test alone is not
        // enough.
        if (isIndoorApp && indoorLimitApps != null
                && (indoorLimitApps.contains("*") || indoorLimitApps.contains(State.CPKG.packageName))) {

            // Even for a listed app in dim light, the cap applies only when PemUtils2.enabledFlag
            // is clear or night adjustment is active.
            if (!PemUtils2.enabledFlag || (adjNight && isNightMode)) {
                isIndoorApp = true;
            } else {
                isIndoorApp = false;
            }
        } else {
            isIndoorApp = false;
        }

        if (isIndoorApp != shouldLimitIndoor) {
            shouldLimitIndoor = isIndoorApp;
            if (PemCore.isAndroid9) {
                VLog.v("BrightnessPerPly", "shouldLimitIndoor:" + shouldLimitIndoor
                        + ", curLux:" + StateBase.LIGHT_LUX
                        + ", isBriModeManual:" + PemUtils2.enabledFlag
                        + ", pkg:" + State.CPKG.packageName);
            }

            return true;
        }

        return false;
    }

    public final class BrightnessHandler extends Handler {
        public BrightnessHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    registerObservers();
                    break;
                case 1:
                    // Nit mode converts the raw brightness through BrightnessUtils.briToNit;
                    // otherwise the level is the raw brightness.
                    curNit = useNitConfig ? BrightnessUtils.briToNit[StateBase.BRIGHTNESS] : StateBase.BRIGHTNESS;
                    // updateIndoorLimit runs first so a flip in the indoor cap forces
                    // applyBrightness to recompute the table.
                    applyBrightness((String) msg.obj, msg.arg2 == 1, updateIndoorLimit());
                    break;

                case 2:
                    float brightnessPercentTarget = (float) msg.obj;
                    BrightnessUtils.applyBriPercent(brightnessPercentTarget);
                    break;

                case 3:
                    // While the screen is on and locked, re-evaluation waits for unlock through
                    // message 4 unless the current app is listed in keyguard_above_app.
                    if (StateBase.SCREEN && State.SCREEN_LOCK
                            && (keyguardAboveApps == null
                            || !keyguardAboveApps.contains(State.CPKG.packageName))) {
                        handler.sendEmptyMessageDelayed(4, lockDelay);
                        break;
                    }

                    updateIndoorLimit();

                    curNit = useNitConfig ? BrightnessUtils.briToNit[StateBase.BRIGHTNESS] : StateBase.BRIGHTNESS;

                    // updateBrightness already stores the new curPercent, so the later message 1
                    // uses it even without a table switch.
                    if (activeArgs != null && activeArgs.updateBrightness()) {
                        Message brightnessMsg = handler.obtainMessage(1);

                        brightnessMsg.obj = msg.obj;
                        if (brightnessMsg.obj == null) {
                            brightnessMsg.obj = "BRIGHTNESS_CHANGE";
                        }

                        // arg2 0 means no ramp, so brightness-driven changes apply without
                        // rampDelay.
                        brightnessMsg.arg2 = 0;

                        handler.sendMessageDelayed(brightnessMsg, delayForBri);
                    }

                    // With no active table and a known maxBri, BrightnessUtils refreshes its own
                    // percent instead.
                    if (activeArgs == null && BrightnessUtils.maxBri != -1) {
                        BrightnessUtils.refreshMaxBrightness();
                        if (PemCore.isAndroid9) {
                            VLog.d("BrightnessPerPly", "using Brightness to refresh the brightnessPercent");
                        }
                    }
                    break;
                case 4:
                    // Polling continues only while the screen is on; turning it off ends the loop
                    // without re-evaluating.
                    if (StateBase.SCREEN) {
                        if (State.SCREEN_LOCK) {
                            handler.sendEmptyMessageDelayed(4, lockDelay);
                        } else {
                            if (PemCore.isAndroid9) {
                                VLog.d("BrightnessPerPly", "screen unlock and send change");
                            }
                            handler.sendEmptyMessage(3);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds the leave_delaybri_pkg and delaytime XML attributes from parseArgs.
     */
    private class LeavePkgConfig {
        public String leavePkg = "";
        public int delayTime = 0;
    }

    /**
     * Observes ui_night_mode; because it was built with the handler, onChange runs on the policy
     * thread.
     */
    private class NightModeObserver extends ContentObserver {

        public NightModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            int value = Settings.Secure.getInt(contentResolver,
                    "ui_night_mode", 0);
            isNightMode = value == 2;
            updateIndoorNit();

            if (PemCore.isAndroid9) {
                VLog.d("BrightnessPerPly", "nightmode change:" + isNightMode);
            }

            // Runs the message-3 logic at once instead of queuing it; obj is null, so any
            // resulting message 1 carries "BRIGHTNESS_CHANGE".
            handler.handleMessage(handler.obtainMessage(3));
        }
    }

    /**
     * Observes night_display_activated, which applyBrightness reads for the eye-protect rule.
     */
    private class NightDisplayObserver extends ContentObserver {

        public NightDisplayObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            nightDisplayActivated = Settings.Secure.getInt(contentResolver,
                    "night_display_activated", 0) == 1;

            if (PemCore.isAndroid9) {
                VLog.d("BrightnessPerPly", "night_display_activated change:" + nightDisplayActivated);
            }

            handler.handleMessage(handler.obtainMessage(3));
        }
    }

    /**
     * Applies one configuration attribute. Integer parsing failures throw NumberFormatException, a
     * subclass of IllegalArgumentException. use_nit_config, nit_type and params_for_nit must come
     * before briPercent_ keys, since those keys are dropped in nit mode until the parameters
     * match.
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (key.equals("type")) {
            // type, suptype and subtype feed TypeUtils.parseRules at levels 1, 0 and 2, with this
            // class as the callback that builds values.
            TypeUtils.parseRules(value, typeOne, ruleParser, handler, Policy.collectNames);
        } else if (key.equals("suptype")) {
            TypeUtils.parseRules(value, typeZero, ruleParser, handler, Policy.collectNames);
        } else if (key.equals("subtype")) {
            TypeUtils.parseRules(value, typeTwo, ruleParser, handler, Policy.collectNames);
        } else if (key.equals("delayForBri")) {
            delayForBri = Long.valueOf(value);
        } else if (key.equals("delayForStep")) {
            delayForStep = Long.valueOf(value);
        } else if (key.startsWith("briPercent_")) {
            if (useNitConfig && !nitParamsMatched) {
                return;
            }

            // Example: "briPercent_12" splits into "" and "12", so index 12 is used.
            String[] results = key.split("briPercent_");
            if (results.length == 2) {
                int index = Integer.valueOf(results[1]).intValue();
                parseBrightnessArgs(index, value);
            } else {
                if (PemCore.isAndroid9) {
                    VLog.v("BrightnessPerPly", "briPercent_ error");
                }
            }
        } else if (key.equals("use_nit_config")) {
            // Replaces the panel-based default, still requiring BrightnessUtils.enabled.
            useNitConfig = Integer.parseInt(value) == 1;
            useNitConfig = useNitConfig && BrightnessUtils.enabled;
        } else if (key.equals("nit_type")) {
            nitType = Integer.parseInt(value);
        } else if (key.equals("params_for_nit")) {
            //default if not match platform & nittype
            nitParamsMatched = false;

            // Semicolon-separated integers; any value equal to PemUtils2.configValue or nitType
            // sets nitParamsMatched.
            String[] params = value.split(";");

            for (String param : params) {
                int p = Integer.parseInt(param);
                // A match on either the panel max nit or nitType enables the nit tables. nitType stays
                // -1 unless nit_type came first.
                if (p == PemUtils2.configValue || p == nitType) {
                    nitParamsMatched = true;
                    break;
                }
            }
        } else if (key.equals("indoor_lux")) {
            indoorLux = Integer.parseInt(value);
        } else if (key.equals("limit_indoor_nit")) {
            // Sets both the active cap and its daytime value, and turns the indoor limit on.
            indoorNit = Integer.parseInt(value);
            indoorNitConfig = indoorNit;
            limitIndoorNit = true;
        } else if (key.equals("limit_indoor_app")) {
            // Replaces any earlier list; "*" in it matches every package.
            indoorLimitApps = new ArrayList<>();
            String[] apps = value.split(";");
            indoorLimitApps.addAll(Arrays.asList(apps));
        } else if (key.equals("keyguard_above_app")) {
            keyguardAboveApps = new ArrayList<>();
            String[] apps = value.split(";");
            keyguardAboveApps.addAll(Arrays.asList(apps));
        } else if (key.equals("OverrideBriPercent")) {
            // Format "entry,level;...": each pair moves that threshold in every table from
            // firstBriIndex, in nit mode only. A malformed pair stops the loop, but tables are
            // still rebuilt.
            String[] results = value.split(";");
            for (int i = 0; i < results.length; i++) {
                String[] result = results[i].split(",");
                if (result.length == 2) {
                    int index = Integer.parseInt(result[0]);
                    int briOverridePercent = Integer.parseInt(result[1]);

                    if (useNitConfig) {
                        setArgBrightness(index, briOverridePercent);
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.v("BrightnessPerPly", "OverrideBriPercent parser error");
                    }
                    break;
                }
            }

            refreshBrightnessArgs();
        } else if (key.equals("adj_night")) {
            adjNight = Integer.parseInt(value) == 1;
        } else if (key.equals("night_maxnit")) {
            nightMaxNit = Integer.parseInt(value);
        } else if (key.equals("adj_eyeproject")) {
            adjEyeProtect = Integer.parseInt(value) == 1;
        } else if (key.equals("eyeprotect_thrd")) {
            eyeProtectThreshold = Integer.parseInt(value);
        } else if (key.equals("ignore_autobri")) {
            ignoreAutoBri = Integer.parseInt(value) == 1;
        }
    }

    /**
     * Replaces the table at index. The values are "level,raw" pairs separated by semicolons, and a
     * pair without a comma throws ArrayIndexOutOfBoundsException.
     */
    private void parseBrightnessArgs(int index, String values) {
        if (briArgs.length <= index) {
            growBrightnessArgs(index + 1);
        }

        String[] results = values.split(";");
        briArgs[index] = new BrightnessPlyArgs(results.length);
        String[] results2;

        for (int j = 0; j < results.length; j++) {
            results2 = results[j].split(",");

            briArgs[index].levels[j] = Integer.valueOf(results2[0]);
            briArgs[index].rawValues[j] = results2[1];
            // Parsed per entry so each ramp can read the previous threshold set on the earlier
            // loop pass.
            briArgs[index].parseBrightnessRange(j);

            if (PemCore.isAndroid9) {
                VLog.v("BrightnessPerPly", "Brightness," + " BrightnessArgs[" + index + "][" + j + "] = " + briArgs[index].levels[j] + ", " + briArgs[index].rawValues[j]);
            }
        }
    }

    /**
     * Copies existing tables into a longer array; new slots stay null.
     */
    private void growBrightnessArgs(int newLen) {
        BrightnessPlyArgs[] oldArgs = briArgs;

        briArgs = new BrightnessPlyArgs[newLen];

        for (int i = 0; i < oldArgs.length; i++) {
            briArgs[i] = oldArgs[i];
        }
    }

    /**
     * Changes only thresholds; ramps stay stale until refreshBrightnessArgs runs.
     */
    private void setArgBrightness(int index, int briOverridePercent) {
        for (int i = firstBriIndex; i < briArgs.length; i++) {
            if (briArgs[i] == null) {
                continue;
            }

            if (briArgs[i].count > index) {
                briArgs[i].levels[index] = briOverridePercent;
                if (PemCore.isAndroid9) {
                    VLog.v("BrightnessPerPly", "Brightness," + " new BrightnessArgs[" + i + "][" + index + "] = " + briArgs[i].levels[index]);
                }
            }
        }
    }

    /**
     * On app change, the rule-derived limit is cleared to -1 unless limitBriPerEnabled is set, so
     * a later applyValue can set it again.
     */
    @Override
    public void onAppChanged(State.PackageState ps) {
        if (ps != null && !ps.processRecordState.sceneState.limitBriPerEnabled) {
            ps.processRecordState.sceneState.limitBriPer = -1;
        }
    }

    @Override
    public void applyValue(State.PackageState ps, Object value) {
        if (ps == null) {
            return;
        }

        // Rule values never override a package whose limitBriPerEnabled is set.
        if (!ps.processRecordState.sceneState.limitBriPerEnabled && value != null) {
            ps.processRecordState.sceneState.limitBriPer = (int) value;
        }
    }

    /**
     * Parses a rule value into an Integer; a non-numeric value throws NumberFormatException, and a
     * negative value sets key.remove.
     */
    @Override
    public Object createValue(TypeUtils.TypeKey key, String value) {
        if (value == null) {
            return null;
        }

        if (PemCore.isAndroid9) {
            VLog.v("BrightnessPerPly", key.type + ":" + key.subType + " mLimitBrightnessPer will to :" + value);
        }

        Integer p = Integer.valueOf(value);
        if (p < 0) {
            key.remove = true;
        }

        return p;
    }

    /**
     * Reads only the leave-delay package and its delay from the element's attributes; other
     * attributes are logged and ignored.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean baseInit) throws IllegalArgumentException {
        int count = parser.getAttributeCount();
        String attributeName;
        String attributeValue;

        for (int i = 0; i < count; ++i) {
            attributeName = parser.getAttributeName(i);
            attributeValue = parser.getAttributeValue(i);
            if (attributeName != null && attributeValue != null) {
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", attributeName + " = " + attributeValue);
                }

                if (attributeName.equals("leave_delaybri_pkg")) {
                    leavePkgConfig.leavePkg = attributeValue;
                } else if (attributeName.equals("delaytime")) {
                    leavePkgConfig.delayTime = Integer.parseInt(attributeValue);
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public Object handle(int type, Object args) {
        return null;
    }
}

/*
 * Decides whether the device may enter sleep (weak network) mode, and drives WeakNetController
 * into or out of it. A weekly schedule alarm keeps inSleepAllowTime current. Inside that window,
 * canEnterSleepMode checks battery, screen, idle input time, audio, motion and mode flags in a
 * fixed order; each failing check reports its SleepFailReason ordinal and usually arms a one-shot
 * alarm to retry. Alarm and test callbacks arrive through onEvent or handleTestNote and run as
 * MagicRunnable on the handler given to attachHandler, which must be called first. Each alarm kind
 * has its own boolean flag, so it is armed at most once until it fires or stopSleepMode cancels
 * it.
 */
package com.vivo.pem.pattern;

import android.os.Handler;
import android.os.SystemClock;

import com.vivo.pem.battery.VcodeSdkUtils;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.TimeWindowUtils;
import com.vivo.pem.core.alarm.TimeWindowUtils.WeekSchedule;
import com.vivo.pem.pattern.weaknet.WeakNetController;
import com.vivo.pem.pattern.ui.SleepModeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import vivo.util.VLog;

public final class ModeStateControl implements EventListener {

    /**
     * Static, so it is shared by all instances; within this class it is only ever written by
     * stopPattern, which clears it.
     */
    public static boolean sleepModeRunning = false;
    /**
     * Set while WeakNetController waits for a reopened radio; the network state coming back
     * hands it on through WeakNetController.postNetCheck.
     */
    public static boolean netCheckPending = false;
    /**
     * Alarm and test identifiers. Because these are final fields with literal initializers, they
     * are compile-time constants, which lets MagicRunnable.run use them as case labels. They must
     * keep literal initializers and distinct values, or the switch stops compiling or matches the
     * wrong case.
     */
    private final int sleepAlarmMagic = 9521;
    private final int useTimeAlarmMagic = 9523;
    private final int audioAlarmMagic = 9529;
    private final int motionAlarmMagic = 9528;
    private final int testEnterMagic = 5930;
    private final int testAlwaysMagic = 5951;
    private final int testExitMagic = 5952;
    private final int scheduleInfoMagic = 5931;
    private final int nonResidenceAlarmMagic = 5924;
    /**
     * Set when playing music blocks sleep; resumeIfPending consumes it once to retry the start
     * after the audio stops.
     */
    private boolean resumeAfterAudio;
    private Handler handler;
    /**
     * Each *AlarmSet flag is true while its one-shot retry alarm is armed. It stops repeated
     * checks from arming duplicates and is cleared when the alarm fires (MagicRunnable) or when
     * stopSleepMode cancels it.
     */
    private boolean useTimeAlarmSet;
    private boolean audioAlarmSet;
    private boolean motionAlarmSet;
    /**
     * Result of the last setModeAlarm call: true while the current time lies inside the active
     * weekly schedule.
     */
    private boolean inSleepAllowTime;
    private boolean nonResidenceAlarmSet;

    {
        nonResidenceAlarmSet = false;
        resumeAfterAudio = false;
        useTimeAlarmSet = false;
        audioAlarmSet = false;
        motionAlarmSet = false;
        inSleepAllowTime = false;
    }

    /**
     * Elapsed-realtime stamp of the first start of sleep mode, and 0 while the mode is not
     * running. Once it is over an hour old, canEnterSleepMode adds decUnuseTime to the last input
     * time instead of unUseTime.
     */
    public long sleepStartTime = 0;

    /**
     * Starts true, so the first check that finds no motion sensor reports MOTION_SENSOR; after
     * that the event is sent only when the sensor goes from registered to unregistered, not on
     * every repeated check.
     */
    static boolean sPrevMotionSensorRegistered = true;

    /**
     * Returns true only when every gate passes. Each false result has already sent one fail event,
     * except a repeated missing-sensor case, and may have armed a retry alarm whose MagicRunnable
     * case calls tryStartPattern again.
     */
    private boolean canEnterSleepMode() {
        if (!StateBase.BATTERY) {
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "checkHoldEvent wait battery");
            PemUtils2.sendEvent(0xc, 2,
                    String.valueOf(SleepFailReason.BATTERY.ordinal()),
                    System.currentTimeMillis(), 0L);
            return false;
        } else if (StateBase.SCREEN) {
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "checkHoldEvent wait screen off");
            PemUtils2.sendEvent(0xc, 2,
                    String.valueOf(SleepFailReason.SCRREN.ordinal()),
                    System.currentTimeMillis(), 0L);
            return false;
        } else {
            // Idle deadlines are compared with elapsedRealtime, so mLastInputTime and
            // mLastMotionTime are used here as elapsed-realtime stamps.
            long curTime = SystemClock.elapsedRealtime();
            long noUseTime;
            // Example: sleep started at 10,000,000 and now is 13,700,000; the gap of 3,700,000 is
            // at least 3,600,000 ms (one hour), so decUnuseTime is added to the last input time.
            if (sleepStartTime > 0 && curTime - sleepStartTime >= 3600000) {
                noUseTime = StateBase.mLastInputTime;
                noUseTime += PatternMonitor.config.decUnuseTime;
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM",
                            "has ever enter sleepMode, so to accelerate check nouse time to enter sleepMode again, noUseTime is :" + noUseTime);
            } else {
                noUseTime = StateBase.mLastInputTime;
                noUseTime += PatternMonitor.config.unUseTime;
            }
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM",
                        "checkHoldEvent mLastInputTime = "
                                + StateBase.mLastInputTime
                                + ", mLastMotionTime = "
                                + StateBase.mLastMotionTime
                                + ", curTime = "
                                + curTime
                                + ", mMotion = "
                                + StateBase.mMotion
                                + ", MEDIA_VOLUME = "
                                + StateBase.MEDIA_VOLUME
                                + ", MUSIC = " + StateBase.MUSIC);
            // While the idle deadline is still ahead, an alarm at exactly that deadline brings the
            // check back through useTimeAlarmMagic.
            if (noUseTime > curTime) {
                if (!useTimeAlarmSet) {
                    useTimeAlarmSet = true;
                    PatternMonitor.requestInputEvent();
                    if (PemCore.isAndroid9) {
                        // Converts the remaining elapsed time to a wall-clock instant only for
                        // this log line.
                        String nextAlarmTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                                .format(new Date(System.currentTimeMillis() + (noUseTime - curTime)));
                        VLog.v("PEM_PTM",
                                "next tryStrat sleepMode Time:" + nextAlarmTime);
                    }
                    AlarmFacade.setAbsoluteAlarm(2,
                            noUseTime, useTimeAlarmMagic, this);
                }
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "checkHoldEvent wait unuse, time = " + noUseTime);
                PemUtils2.sendEvent(0xc, 2,
                        String.valueOf(SleepFailReason.NO_USE_TIME.ordinal()),
                        System.currentTimeMillis(), 0L);
                return false;
            }

            // Audio blocks sleep only when media volume is up and the idle gap did not pass mostly
            // in deep sleep, as judged by isInSleepWindow.
            if (StateBase.MEDIA_VOLUME > 0) {
                if (!isInSleepWindow(curTime - StateBase.mLastInputTime)) {
                    if (StateBase.MUSIC > 0) {
                        // While music plays, a no-audio event is requested and resumeAfterAudio
                        // lets its arrival retry. A 30 minute (1800000 ms) alarm serves as a
                        // fallback retry.
                        resumeAfterAudio = true;
                        PatternMonitor.requestNoAudioEvent();
                        if (PemCore.isAndroid9)
                            VLog.v("PEM_PTM", "checkHoldEvent no Audio");
                        PemUtils2.sendEvent(0xc, 2,
                                String.valueOf(SleepFailReason.AUDIO.ordinal()),
                                System.currentTimeMillis(), 0L);
                        if (!audioAlarmSet) {
                            audioAlarmSet = true;
                            AlarmFacade.setAbsoluteAlarm(
                                    2,
                                    SystemClock.elapsedRealtime() + 1800000,
                                    audioAlarmMagic, this);
                        }
                        return false;
                    } else {
                        // With nothing playing now, sleep still waits until noAudioTime has passed
                        // since the music app last played. A null MUSIC_APP skips this wait.
                        State.AppState state = State.MUSIC_APP;
                        if (state != null) {
                            noUseTime = state.lastAudioTime;
                            noUseTime += PatternMonitor.config.noAudioTime;
                            if (noUseTime > curTime) {
                                if (!audioAlarmSet) {
                                    audioAlarmSet = true;
                                    PatternMonitor.requestInputEvent();
                                    AlarmFacade.setAbsoluteAlarm(
                                            2,
                                            noUseTime, audioAlarmMagic, this);
                                }
                                if (PemCore.isAndroid9)
                                    VLog.v("PEM_PTM",
                                            "checkHoldEvent no audio time, time = "
                                                    + noUseTime
                                                    + ", curTime = " + curTime);
                                PemUtils2
                                        .sendEvent(
                                                0xc,
                                                2,
                                                String.valueOf(SleepFailReason.AUDIO_TIME
                                                        .ordinal()),
                                                System.currentTimeMillis(), 0L);
                                return false;
                            }
                        }
                    }
                }
            }

            if (StateBase.mMotionSensorRegisted) {
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "checkHoldEvent motionsensor had registed");
                // Recorded so that a later missing sensor is seen as a change and reported once.
                sPrevMotionSensorRegistered = true;
                // While the device is moving, the check waits for the requested no-motion event
                // rather than arming an alarm.
                if (StateBase.mMotion) {
                    PatternMonitor.requestNoMotionEvent();
                    if (PemCore.isAndroid9)
                        VLog.v("PEM_PTM", "checkHoldEvent no motion");
                    PemUtils2.sendEvent(0xc, 2,
                            String.valueOf(SleepFailReason.MOTION.ordinal()),
                            System.currentTimeMillis(), 0L);
                    return false;
                } else {
                    // When still, the device must have stayed still for staticTime since the last
                    // motion; otherwise the motion alarm is armed at that deadline.
                    noUseTime = StateBase.mLastMotionTime;
                    noUseTime += PatternMonitor.config.staticTime;
                    if (noUseTime > curTime) {
                        if (!motionAlarmSet) {
                            motionAlarmSet = true;
                            PatternMonitor.requestInputEvent();
                            AlarmFacade.setAbsoluteAlarm(
                                    2, noUseTime,
                                    motionAlarmMagic, this);
                        }
                        if (PemCore.isAndroid9)
                            VLog.v("PEM_PTM",
                                    "checkHoldEvent no motion, staticTime = "
                                            + noUseTime);
                        PemUtils2
                                .sendEvent(
                                        0xc,
                                        2,
                                        String.valueOf(SleepFailReason.MOTION_TIME
                                                .ordinal()),
                                        System.currentTimeMillis(), 0L);
                        return false;
                    }
                    // The remaining gates are mode flags, and the first one that is set decides
                    // the failure reason.
                    PemUtils2.setObserverAction("ModeStateControl");
                    if (PemCore.bspTestMode) {
                        if (PemCore.isAndroid9)
                            VLog.v("PEM_PTM",
                                    "checkHoldEvent BSPTEST_MODE = true");
                        PemUtils2.sendEvent(0xc, 2,
                                String.valueOf(SleepFailReason.BSP_TEST_MODE
                                        .ordinal()),
                                System.currentTimeMillis(), 0L);
                        return false;
                    } else if (PemCore.strictMode) {
                        if (PemCore.isAndroid9)
                            VLog.v("PEM_PTM",
                                    "checkHoldEvent IS_WIFI_AP_OPEN = true");
                        PemUtils2.sendEvent(0xc, 2,
                                String.valueOf(SleepFailReason.IS_WIFI_AP_OPEN
                                        .ordinal()),
                                System.currentTimeMillis(), 0L);
                        return false;
                    } else if (PatternMonitor.config.aiSleepEnabled) {
                        // Being inside the AI predicted window is treated as not at home and
                        // blocks sleep with NON_RESIDENCE.
                        if (AiSleepTimeManager.isInPredictWindow()) {
                            if (PemCore.isAndroid9)
                                VLog.v("PEM_PTM",
                                        "checkHoldEvent ai sleep mode, not home.");
                            PemUtils2.sendEvent(0xc, 2,
                                    String.valueOf(SleepFailReason.NON_RESIDENCE.ordinal()),
                                    System.currentTimeMillis(), 0L);

                            // retry the residence check in 30 minutes
                            if (!nonResidenceAlarmSet) {
                                nonResidenceAlarmSet = true;
                                PatternMonitor.requestInputEvent();
                                AlarmFacade.setAbsoluteAlarm(
                                        2,
                                        SystemClock.elapsedRealtime() + 1800000,
                                        nonResidenceAlarmMagic, this);
                            }

                            return false;
                        }
                    }
                    // Every gate passed; only this path lets callers start sleep mode.
                    return true;
                }
            } else {
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "checkHoldEvent motionsensor had not registed");
                PemUtils2.setObserverPkg("ModeStateControl");
                // With no sensor, the current time is taken as the last motion, so the motion
                // alarm lands staticTime from now and the whole check repeats then. This path
                // always returns false.
                StateBase.mLastMotionTime = curTime;
                noUseTime = StateBase.mLastMotionTime;
                noUseTime += PatternMonitor.config.staticTime;
                if (!motionAlarmSet) {
                    motionAlarmSet = true;
                    PatternMonitor.requestInputEvent();
                    AlarmFacade.setAbsoluteAlarm(
                            2, noUseTime,
                            motionAlarmMagic, this);
                }
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM",
                            "checkHoldEvent motionsensor had not registed, staticTime = "
                                    + noUseTime);
                // Reports MOTION_SENSOR only on the first check after the sensor was registered,
                // or on the very first check.
                if (!sPrevMotionSensorRegistered) {
                    PemUtils2
                            .sendEvent(
                                    0xc,
                                    2,
                                    String.valueOf(SleepFailReason.MOTION_SENSOR
                                            .ordinal()),
                                    System.currentTimeMillis(), 0L);
                }
                sPrevMotionSensorRegistered = false;
                return false;
            }
        }
    }

    /**
     * Unlike tryStartPattern, this also stops sleep mode and clears sleepStartTime whenever any
     * condition fails. It runs when the schedule window is re-evaluated, so leaving the window
     * ends the mode.
     */
    private void refreshSleepState() {
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "checkSleepState, mSleepModeEnable = "
                    + PatternMonitor.config.sleepEnabled
                    + ", mInSleepAllowTime = " + inSleepAllowTime);
        if (PatternMonitor.config.sleepEnabled && inSleepAllowTime
                && canEnterSleepMode()) {
            WeakNetController.startSleepMode();
            PatternMonitor.requestInputEvent();
            // Only the first start is stamped, so the one-hour measure runs from the first entry,
            // not from each retry.
            if (sleepStartTime == 0)
                sleepStartTime = SystemClock.elapsedRealtime();
        } else {
            WeakNetController.stopSleepMode(0);
            if (sleepStartTime > 0)
                sleepStartTime = 0L;
        }
    }

    /**
     * AI sleep uses defaultNetTimeWindow only when its start hour and minute are both
     * non-negative. Otherwise, for example with startHour -1, the configured netTimeWindow is
     * used.
     */
    private WeekSchedule getModeSchedule() {
        if (PatternMonitor.config.aiSleepEnabled
                && PatternMonitor.config.defaultNetTimeWindow.startHour >= 0
                && PatternMonitor.config.defaultNetTimeWindow.startMinute >= 0) {
            return PatternMonitor.config.defaultNetTimeWindow;
        }
        return PatternMonitor.config.netTimeWindow;
    }

    /**
     * Does nothing while sleep is disabled, so no schedule alarm is armed and inSleepAllowTime
     * keeps its old value.
     */
    private void initModeAlarm() {
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "initModeAlarm, mSleepModeEnable = "
                    + PatternMonitor.config.sleepEnabled);
        if (PatternMonitor.config.sleepEnabled) {
            WeekSchedule weekSchedule = getModeSchedule();
            // setModeAlarm reads the previous inSleepAllowTime before this assignment replaces it,
            // so the order matters.
            inSleepAllowTime = setModeAlarm(weekSchedule, sleepAlarmMagic);
            refreshSleepState();
        }
    }

    /**
     * Time fields are joined without zero padding: hour 7 and minute 5 give "7:5".
     */
    final void reportModeStatus() {
        WeekSchedule schedule = getModeSchedule();
        HashMap<String, String> details = new HashMap<>();
        details.put("weaknet_mode_sw_st", PatternMonitor.config.sleepEnabled ? "1" : "0");
        details.put("weaknet_mode_start", schedule.startHour + ":" + schedule.startMinute);
        details.put("weaknet_mode_end", schedule.endHour + ":" + schedule.endMinute);
        details.put("period", SleepModeManager.SleepModeLevels.joinLevels(schedule.days));
        details.put("network_interval", "" + PatternMonitor.config.offNetTime);
        PemUtils2.sendEvent(0x10, 1, details, 0, 0);
        VcodeSdkUtils.noteWeakNetworkModeScheduleInfo(details);
    }

    /**
     * Only starts the mode, never stops it, so a failed check here leaves any running mode
     * untouched. Callers are the retry paths: alarms, battery and audio events.
     */
    private void tryStartPattern() {
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "tryStartPattern, mSleepModeEnable = "
                    + PatternMonitor.config.sleepEnabled
                    + ", mInSleepAllowTime = " + inSleepAllowTime);
        if (PatternMonitor.config.sleepEnabled && inSleepAllowTime
                && canEnterSleepMode()
                && PatternMonitor.config.sleepEnabled && inSleepAllowTime) {
            WeakNetController.startSleepMode();
            PatternMonitor.requestInputEvent();
            if (sleepStartTime == 0)
                sleepStartTime = SystemClock.elapsedRealtime();
        }
    }

    public void initialize() {
        initModeAlarm();
    }

    /**
     * Runs the retry only once per audio block, because the flag is cleared before the attempt.
     */
    public void resumeIfPending() {
        if (resumeAfterAudio) {
            resumeAfterAudio = false;
            tryStartPattern();
        }
    }

    public void retryStartPattern() {
        tryStartPattern();
    }

    public void retryStartPatternOnResume() {
        tryStartPattern();
    }

    /**
     * Only a change to charging/BATTERY true triggers a retry; a false value is handled by the
     * next check failing.
     */
    public void onBatteryChanged() {
        if (StateBase.BATTERY) {
            tryStartPattern();
        }
    }

    public void reinitModeAlarm() {
        initModeAlarm();
    }

    /**
     * Besides stopping the mode, this cancels every armed retry alarm and clears its flag, so the
     * next check can arm fresh ones.
     */
    public void stopSleepMode(int step) {
        WeakNetController.stopSleepMode(step);
        WeakNetController.getInstance().notifySleepMode(false);

        if (useTimeAlarmSet) {
            useTimeAlarmSet = false;
            AlarmFacade.cancelAlarm(2,
                    useTimeAlarmMagic, this);
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "cancel SetUseAlarm FLAG_WAKE magic = "
                        + useTimeAlarmMagic);
        }
        if (audioAlarmSet) {
            audioAlarmSet = false;
            AlarmFacade.cancelAlarm(2,
                    audioAlarmMagic, this);
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "cancel SetAudioAlarm FLAG_WAKE magic = "
                        + audioAlarmMagic);
        }
        if (motionAlarmSet) {
            motionAlarmSet = false;
            AlarmFacade.cancelAlarm(2,
                    motionAlarmMagic, this);
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "cancel SetMotionAlarm FLAG_WAKE magic = "
                        + motionAlarmMagic);
        }
        if (nonResidenceAlarmSet) {
            nonResidenceAlarmSet = false;
            AlarmFacade.cancelAlarm(2,
                    nonResidenceAlarmMagic, this);
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "cancel SetMotionAlarm FLAG_WAKE magic = "
                        + nonResidenceAlarmMagic);
        }

        PemUtils2.setObserverAction("ModeStateControl");
    }

    /**
     * Clears the shared running flag and stops with the given step, but leaves retry alarms armed.
     */
    public void stopPattern(int step) {
        sleepModeRunning = false;
        WeakNetController.stopSleepMode(step);
    }

    public void notifyAppState(State.AppState state) {
        WeakNetController.getInstance().dealWithApp(state);
    }

    /**
     * Alarms armed with this listener come back here. They are moved onto the attached handler so
     * all state changes run on one thread; before attachHandler they are dropped.
     */
    @Override
    public void onEvent(int magic, int type, long when) {
        if (handler != null) {
            handler.post(new MagicRunnable(magic));
        }

        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "ModeStateControl noteAlarmTrigger magic = "
                    + magic + ", type = " + type);
    }


    /**
     * Uptime does not advance in deep sleep while elapsed realtime does, so the test is true when
     * the uptime gap is under 80% of the elapsed gap. Example: an elapsed gap of 100,000 with an
     * uptime gap of 70,000 gives 350,000 < 400,000, which is true.
     */
    public boolean isInSleepWindow(long pasttime) {
        if (pasttime > 0) {
            long curTime = SystemClock.uptimeMillis();
            if (PemCore.isAndroid9)
                VLog.v("PEM_PTM", "isSystemInSleep mLastInputTimeUptime = "
                        + StateBase.mLastInputTimeUptime + ", elapsedRealTimeMs = "
                        + pasttime);
            if ((curTime - StateBase.mLastInputTimeUptime) * 5 < pasttime * 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before alarms can be handled. It binds WeakNetController to the handler's looper,
     * arms the schedule alarm, copies the config switches into the PemCore flags, and arms the
     * daily schedule-report alarm.
     */
    public boolean attachHandler(Handler h) {
        handler = h;
        WeakNetController.getInstance().init(handler.getLooper(), this);
        initModeAlarm();
        PemCore.verbose = PatternMonitor.config.sleepEnabled;
        PemCore.traceEnabled = PatternMonitor.config.aiSleepEnabled;
        AlarmFacade.setDailyAlarm(false, scheduleInfoMagic, this, 0);
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "ModeStateControl init");
        return true;
    }

    /**
     * Only the key "enter" is recognised. It returns true only for the value "enter"; "always" and
     * "exit" still post their action but return false.
     */
    public boolean handleTestNote(String key, String value) {
        if ("enter".equals(key)) {
            if ("enter".equals(value)) {
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "doTestNote enter");
                if (handler != null) {
                    handler.post(new MagicRunnable(testEnterMagic));
                }
                return true;
            } else if ("always".equals(value)) {
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "doTestNote always");
                if (handler != null) {
                    handler.post(new MagicRunnable(testAlwaysMagic));
                }
            } else if ("exit".equals(value)) {
                if (PemCore.isAndroid9)
                    VLog.v("PEM_PTM", "doTestNote exit");
                if (handler != null) {
                    handler.post(new MagicRunnable(testExitMagic));
                }
            }
        }
        return false;
    }

    /**
     * Returns whether now lies in the schedule and arms the next boundary alarm: the window end
     * when inside it, the start when outside. randMinute and randSecond must be positive, since
     * Random.nextInt throws otherwise.
     */
    private boolean setModeAlarm(WeekSchedule week, int magic) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        long currentTime = calendar.getTimeInMillis();
        boolean allow = TimeWindowUtils.isInSchedule(currentTime, week);
        // With AI sleep on, a previous in-window state followed by now being outside means the
        // window has just ended, so the cached day is refreshed.
        if (PatternMonitor.config.aiSleepEnabled && inSleepAllowTime && !allow) {
            AiSleepTimeManager.refreshCachedDay();
        }

        int minute = 0;
        int second = 0;
        Random random = new Random();
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "setModeAlarm, allow = " + allow + ", mUseAiSleepMode=" + PatternMonitor.config.aiSleepEnabled);

        if (allow) {
            // When the AI window end differs from the configured one, the exact end minute is
            // used; otherwise a random minute spread is added. Calendar is lenient by default, so
            // minute 50 plus 15 rolls over to minute 5 of the next hour.
            if (PatternMonitor.config.aiSleepEnabled && (week.endHour != PatternMonitor.config.netTimeWindow.endHour || week.endMinute != PatternMonitor.config.netTimeWindow.endMinute)) {
                minute = week.endMinute;
            } else {
                minute = week.endMinute + random.nextInt(PatternMonitor.config.randMinute);
            }
            calendar.set(Calendar.HOUR_OF_DAY, week.endHour);
            calendar.set(Calendar.MINUTE, minute);
            second = random.nextInt(PatternMonitor.config.randSecond);
            calendar.set(Calendar.SECOND, second);
        } else {
            minute = week.startMinute;
            calendar.set(Calendar.HOUR_OF_DAY, week.startHour);
            calendar.set(Calendar.MINUTE, minute);
            second = random.nextInt(PatternMonitor.config.randSecond);
            calendar.set(Calendar.SECOND, second);
        }
        // Example: at 23:30 inside a 23:00 to 07:00 window, the alarm for 07:xx today is already
        // past, so it moves to 07:xx tomorrow.
        if (calendar.getTimeInMillis() <= currentTime) {
            calendar.add(Calendar.DATE, 1);
        }
        AlarmFacade.setAbsoluteAlarm(0,
                calendar.getTimeInMillis(), magic, this);
        if (PemCore.isAndroid9)
            VLog.v("PEM_PTM", "setModeAlarm, setDateAlarm = "
                    + PemUtils2.dateFormat.format(new Date(calendar
                    .getTimeInMillis())) + ", curDateTime = "
                    + PemUtils2.dateFormat.format(date) + ", magic = " + magic);
        return allow;
    }

    /**
     * Runs one alarm or test action on the attached handler's thread, chosen by the magic it was
     * created with.
     */
    final class MagicRunnable implements Runnable {
        private final int magic;
        final ModeStateControl owner = ModeStateControl.this;

        public MagicRunnable(int magic) {
            this.magic = magic;
        }

        @Override
        public void run() {
            switch (this.magic) {
                case testEnterMagic:
                    if (PatternMonitor.config.sleepEnabled) {
                        WeakNetController.startSleepMode();
                        PatternMonitor.requestInputEvent();
                    }
                    break;
                case testAlwaysMagic:
                    WeakNetController.startSleepMode();
                    break;
                case testExitMagic:
                    stopSleepMode(5);
                    break;
                case sleepAlarmMagic:
                    if (PatternMonitor.config.sleepEnabled) {
                        WeekSchedule weekSchedule = getModeSchedule();
                        inSleepAllowTime = setModeAlarm(weekSchedule,
                                sleepAlarmMagic);
                        if (PemCore.isAndroid9)
                            VLog.v("PEM_PTM", "MAGIC_SLEEP mInSleepAllowTime = "
                                    + inSleepAllowTime);
                        refreshSleepState();
                    }
                    break;
                // Clearing the flag before retrying lets canEnterSleepMode arm a fresh alarm if
                // the condition still holds.
                case useTimeAlarmMagic:
                    useTimeAlarmSet = false;
                    tryStartPattern();
                    break;
                case audioAlarmMagic:
                    audioAlarmSet = false;
                    tryStartPattern();
                    break;
                case motionAlarmMagic:
                    motionAlarmSet = false;
                    tryStartPattern();
                    break;
                case scheduleInfoMagic:
                    // Spreads the report by up to 600000 ms (10 minutes) after the daily alarm.
                    final int randomTime = new Random().nextInt(600000);
                    if (PemCore.isAndroid9)
                        VLog.v("PEM_PTM", "MAGIC_VCODE_SCHEDULE_INFO, randomTime = " + randomTime);
                    // A no-argument Handler binds to the current thread's looper, which here is
                    // the attached handler's thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new ModeStateTask(this), randomTime);
                    break;
                case nonResidenceAlarmMagic:
                    nonResidenceAlarmSet = false;
                    tryStartPattern();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ordinals are sent as the fail reason values, so reordering or inserting members changes the
     * reported codes. NO_REASON is never sent by this class.
     */
    public enum SleepFailReason {
        NO_REASON,
        BATTERY,
        SCRREN,        //未灭屏
        NO_USE_TIME,
        AUDIO,        //正在播放音乐
        AUDIO_TIME,
        MOTION,        //状态为移动
        MOTION_TIME,
        MOTION_SENSOR,    //未注册motion sensor
        BSP_TEST_MODE,    //bsp test mode
        IS_WIFI_AP_OPEN,    //is wifi ap open sleepmode fail
        NON_RESIDENCE
    }
}

/*
 * Watches for screen-off windows on battery during allowed hours, measures how fast the battery
 * drops over each one, and splits the drain between system and third-party apps to decide which
 * user notifications to send. Alarms set through AlarmFacade come back through onEvent, which
 * posts an AlarmRunnable to the handler given to init. That runnable starts a window
 * (startCalculate), samples weak-network levels, or reschedules the allowed-hours gate.
 * stopCalculate closes an open window and runs calculatePower, which compares per-app counters
 * snapshotted at start with their values at stop. init must run first, because onEvent posts
 * nothing while the handler is null.
 */
package com.vivo.pem.pattern;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkStats;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.internal.os.PowerProfile;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.TimeSource;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.pattern.ui.PemNotificationManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

public final class PowerConsumption implements EventListener{
    private static final String TAG_PTM = "PEM_PTM";

    /**
     * Each code serves both as the alarm id given to AlarmFacade and as the switch key in
     * AlarmRunnable, because onEvent passes the fired event straight through as the runnable's
     * magic.
     */
    private final int magicAllowCheck = 9526;
    private final int magicGetWeakNet = 9527;
    private final int magicAllowCheckTime = 9531;

    /**
     * Set when a start check is blocked by music playing; resumeCalculate clears it and retries
     * the check.
     */
    private boolean mDeferredForMusic = false;
    /**
     * True while a non-wakeup allow-check alarm may still be pending, so stopCalculate knows it
     * has one to cancel.
     */
    private boolean mNoWakeAlarmSet = false;
    /**
     * Gate for the allowed hours, recomputed by scheduleAllowCheckTime each time its alarm fires.
     */
    private boolean mAllowCheckTime = false;

    /**
     * True from startCalculate until calculatePower runs; it blocks a second start and stops the
     * weak-network sampling from rescheduling itself.
     */
    private boolean mInCalculatePower = false;
    /**
     * Battery level at window start, used to compute the level drop; its initial value is replaced
     * by every startCalculate.
     */
    private int mStartLevel = 10000;
    private long mStartUptime = 0;
    private long mStartTime = 0;
    private long mLastMotionTime = 0;
    /**
     * Latitude and longitude pairs; isMoving compares the start fix with the current one axis by
     * axis.
     */
    private double[] mLastLocation = new double[] {0, 0};
    private double[] mCurLocation = new double[] {0, 0};

    /**
     * Sum of weak-network levels and number of samples taken in the current window; both reset in
     * startCalculate.
     */
    private int mWeakNetCnt = 0;
    private int mWeakNetGetCnt = 0;

    /**
     * Battery capacity used to turn a percent drop into charge; init replaces the default with the
     * PowerProfile value.
     */
    private double mBatteryCapacity = 4000;

    /**
     * Per-process CPU tracker; updateAppStates reads its changed entries when a window ends.
     */
    private final ProcCpuTracker mUidTable = new ProcCpuTracker();

    private Handler handler;


    private final class AlarmRunnable implements Runnable {
        private final int magic;

        public AlarmRunnable(int magic) {
            this.magic = magic;
        }

        @Override
        public void run() {
            // The switch keys match the values onEvent received, so any other event code is
            // ignored.
            switch (magic) {
                case magicAllowCheck:
                    if(PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "PowerConsumption MAGIC_ALLOW_CHECK, SCREEN = " + StateBase.SCREEN
                                + ", BATTERY = " + StateBase.BATTERY);
                    }
                    // A window is only opened with the screen off while on battery, even though
                    // the alarm was set earlier.
                    if (!StateBase.SCREEN && StateBase.BATTERY){
                        final long now = SystemClock.elapsedRealtime();
                        if(checkCanStartCalculatePower(now)) {
                            startCalculate(now);
                        }
                    }
                    break;
                case magicGetWeakNet:
                    if(PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "PowerConsumption MAGIC_GET_WEAK_NET");
                    }
                    // Samples the network and rearms the next sample; it stops on its own once no
                    // window is open.
                    scheduleWeakNet(SystemClock.elapsedRealtime());
                    break;
                case magicAllowCheckTime:
                    if(PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "PowerConsumption MAGIC_ALLOW_CHECK_TIME");
                    }
                    scheduleAllowCheckTime();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Sets mAllowCheckTime for the current hour and arms an alarm for the next boundary. The
     * blocked range is [end, start); for example with start 23 and end 6: at hour 14 it is blocked
     * and the alarm goes to 23:00:01 today; at 23 it is allowed and the alarm goes to 06:00:01
     * tomorrow; at 3 it is allowed and the alarm goes to 06:00:01 today.
     */
    private void scheduleAllowCheckTime(){
        final Calendar calendar = Calendar.getInstance();
        final Date curDate = new Date();
        calendar.setTime(curDate);

        final int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (curHour < PatternMonitor.config.startAllowCheckTime &&
                curHour >= PatternMonitor.config.endAllowCheckTime){
            mAllowCheckTime = false;
            calendar.set(Calendar.HOUR_OF_DAY, PatternMonitor.config.startAllowCheckTime);
        }else {
            mAllowCheckTime = true;
            // Past the start hour, the end hour is already behind us today, so the boundary moves
            // to the next day.
            if (curHour >= PatternMonitor.config.startAllowCheckTime){
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, PatternMonitor.config.endAllowCheckTime);
        }

        calendar.set(Calendar.MINUTE, 0);
        // The alarm lands one second past the hour, not exactly on it.
        calendar.set(Calendar.SECOND, 1);
        AlarmFacade.setAbsoluteAlarm(0, calendar.getTimeInMillis(),
                magicAllowCheckTime, this);
        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "allowCheckTime, setDateAlarm = " +
                PemUtils2.dateFormat.format(new Date(calendar.getTimeInMillis())) + ", curDateTime = "
                + PemUtils2.dateFormat.format(curDate));
        }
    }

    /**
     * Ends the window and decides which notifications to send. It drops the result if the window
     * was shorter than minCheckTime, if the drain rate is below downLevel, or if the device moved.
     * Otherwise it turns per-app counter deltas into power estimates and compares them with the
     * charge drained.
     */
    private void calculatePower(){
        PemUtils2.releaseStepCountSensor();
        // The window is marked closed before any early return, so a dropped result still lets a
        // new window start.
        mInCalculatePower = false;
        final long curTime = SystemClock.elapsedRealtime();
        final long checkTime = curTime - mStartTime;
        if (checkTime < PatternMonitor.config.minCheckTime){
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "drop calculatePower for checkTime=  " + checkTime +
                    ", mMinCheckTime = " + PatternMonitor.config.minCheckTime);
            }
            return;
        }

        final double levelDrop = (mStartLevel - StateBase.BATTERY_LEVEL);
        // Level points per hour: with a drop of 2 over 1,800,000 ms, 3600 × 2 × 1000 / 1,800,000 =
        // 4 points per hour.
        final double downLevelForHour = 3600 * levelDrop * 1000 / checkTime;
        if (downLevelForHour < PatternMonitor.config.downLevel){
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "drop calculatePower for downLevelForHour =  " + downLevelForHour +
                    ", mDownLevel = " + PatternMonitor.config.downLevel + ", checkTime = " + checkTime
                    + ", level = " + levelDrop);
            }
            return;
        }

        if (isMoving()){
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "drop calculatePower for moving");
            }
            return;
        }

        final long curUpTime = SystemClock.uptimeMillis();
        final long uptime = curUpTime - mStartUptime;

        // Turns the start snapshots into deltas for the window; it must run before the loop below
        // reads the counters.
        updateAppStates(false, curTime, curUpTime);

        // Charge drained in capacity units; for example 4000 × 2 / 100 = 80 for a 2-point drop.
        double totalPower = mBatteryCapacity * levelDrop/100.0;
        double appPowerTotal = 0;
        double appTirePower = 0;

        // Caps the data term of any single app in proportion to the awake time of the window, so
        // heavy traffic cannot dominate the estimate past this limit.
        final double maxTime = PatternMonitor.config.tempLimit * uptime / 3600000.0;
        for (StateBase.AppState pa:StateBase.AS.values()) {
            if (pa == null) continue;
            final State.AppState app = (State.AppState)pa;
            final double timePower = PatternMonitor.config.tempLimit * app.dr.patternCounter.data / 400000000.00;
            final double motionPower = (timePower > maxTime) ? maxTime:timePower;

            double power = PatternMonitor.config.motionRateLow * app.dr.patternCounter.cpu
                    + motionPower
                    + PatternMonitor.config.rateSlow * app.dr.patternCounter.wakelock
                    + PatternMonitor.config.rateMid * app.dr.patternCounter.gps
                    + PatternMonitor.config.ratioFactor * app.dr.patternCounter.network;
            if(app.dr.patternCounter.usageMap != null){
                for (Map.Entry<TimeSource, Long> en: app.dr.patternCounter.usageMap.entrySet()) {
                    TimeSource ts = en.getKey();
                    Long v = en.getValue();
                    if (v == null || ts == null) continue;
                    power += PatternMonitor.config.rateMid * v;
                    if(PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "U:" + app.uid + ", T:" + v + ", " + ts.name());
                    }
                }
            }

            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "calculatePower U:" + app.uid
                    + ", POWER:" + formatPower(power)
                    + ", CPU:" + app.dr.patternCounter.cpu
                    + ", WK:" + app.dr.patternCounter.wakelock
                    + ", DATA:" + app.dr.patternCounter.data
                    + ", GPS:" + app.dr.patternCounter.gps
                    + ", NETW:" + app.dr.patternCounter.network);
            }
            appPowerTotal += power;
            // Every app's estimate counts toward the software total, but only UIDs at or above
            // FIRST_APPLICATION_UID count toward the third-party share.
            if (app.uid < Process.FIRST_APPLICATION_UID) continue;
            appTirePower += power;
        }
        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "calculatePower totalPower = " + formatPower(totalPower) + ", softPower = " +
                            formatPower(appPowerTotal) + ", appPower = " + formatPower(appTirePower));
        }

        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "calculatePower checkTime = " + checkTime + ", checkUptime = " + uptime +
                    ", mWeakNetGetCnt = " + mWeakNetGetCnt + ", mWeakNetCnt = " + mWeakNetCnt +
                    ", curTime = " + curTime + ", curUptiem = " + curUpTime + ", level = " + levelDrop);
        }
        boolean noteFrozen = false;
        boolean noteNetWeak = false;
        boolean noteFeekback = true;
        // software drains at least half of the battery, but third-party apps are not the main consumers
        boolean systemPowerHigh = false;
        // If software accounts for at least half the drain, it is blamed on the system unless
        // third-party apps hold more than half of it; in that case a frozen-app note is raised
        // when sleep mode is off.
        if (appPowerTotal >= totalPower/2){
            if (!(appTirePower > appPowerTotal /2)) {
                systemPowerHigh = true;
            } else {
                noteFrozen = (PatternMonitor.config.sleepEnabled == false);
            }
        }

        // Ten times the average weak-network level, rounded down; for example 3 samples summing 4
        // give 40 / 3 = 13. This divides by the sample count, which startCalculate has already
        // raised to at least one.
        final int weakNetRet = mWeakNetCnt * 10/ mWeakNetGetCnt;
        if (weakNetRet > PatternMonitor.config.signalPercent
                && PatternMonitor.config.sleepEnabled == false){
            noteNetWeak = true;
            // When a weak-network or frozen note is raised, feedback is only kept if the drain was
            // blamed on the system; with neither note, feedback stays on by default.
            noteFeekback = systemPowerHigh;
        } else if (noteFrozen) {
            noteFeekback = systemPowerHigh;
        }
        // Feedback is also withheld when the hourly drain is below its own threshold.
        if (noteFeekback && downLevelForHour < PatternMonitor.config.feedbackDownLevel){
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "downLevelForHour = " + downLevelForHour + ", mFeedbackDownLevel =" +
                        PatternMonitor.config.feedbackDownLevel);
            }
            noteFeekback = false;
        }
        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "calculatePower noteFrozen = " + noteFrozen
                + ", noteNetWeak = " + noteNetWeak
                + ", noteFeekback = " + noteFeekback);
        }

        if (noteFrozen || noteNetWeak || noteFeekback) {
            PemNotificationManager.getInstance(PemCore.appContext).sendNotification(
                    noteFrozen, noteNetWeak, noteFeekback, (int)levelDrop);
        }
    }

    /**
     * With the motion sensor registered, movement is the motion total gained since window start,
     * checked against maxMotionTime. Otherwise the step count gain is tried first, then a latitude
     * or longitude shift of at least locationThreshold degrees. updateLocation leaves the current
     * pair unchanged when no fix is available.
     */
    private boolean isMoving(){
        if(StateBase.mMotionSensorRegisted) {
            final long motionTime = PemUtils2.getTotalMotion(SystemClock.elapsedRealtime())
                    - mLastMotionTime;
            if (motionTime > PatternMonitor.config.maxMotionTime) {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG_PTM, "drop calculatePower for motionTime =  " + motionTime +
                            ", mMaxMotionTime = " + PatternMonitor.config.maxMotionTime);
                }
                return true;
            }
        } else {
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "isMoving, mStepCount = " + StateBase.mStepCount +
                        ", mLastStepCount = " + StateBase.mLastStepCount + ", mStepThreshold =" +
                        PatternMonitor.config.stepThreshold);
            }
            if (StateBase.mStepCount - StateBase.mLastStepCount > PatternMonitor.config.stepThreshold) {
                return true;
            }

            updateLocation(mCurLocation);
            if (mLastLocation != null && mLastLocation.length >= 2
                    && mCurLocation != null && mCurLocation.length >= 2) {
                if (Math.abs(mCurLocation[0] - mLastLocation[0]) >= PatternMonitor.config.locationThreshold
                        || Math.abs(mCurLocation[1] - mLastLocation[1]) >= PatternMonitor.config.locationThreshold) {
                    if(PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "isMoving for loc moved," + PatternMonitor.config.locationThreshold);
                    }
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * The result is not used here, so this never opens a window itself; it can only arm the
     * allow-check alarm or set the music deferral.
     */
    public void onIdle() {
        if (StateBase.BATTERY) {
            checkCanStartCalculatePower(SystemClock.elapsedRealtime());
        }
    }

    /**
     * The non-wakeup alarm is cancelled before computing, so a pending check cannot reopen a
     * window just after this one closes.
     */
    public void stopCalculate(){
        if (mNoWakeAlarmSet){
            mNoWakeAlarmSet = false;
            AlarmFacade.cancelAlarm(AlarmManager.ELAPSED_REALTIME,
                    magicAllowCheck, this);
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "cancel SetCheckAlarm FLAG_NO_WAKE magic = " + magicAllowCheck);
            }
        }
        if(mInCalculatePower) {
            calculatePower();
        }
    }

    /**
     * Retries only if an earlier check was blocked by music, and only on battery.
     */
    public void resumeCalculate(){
        if (mDeferredForMusic) {
            mDeferredForMusic = false;
            if (StateBase.BATTERY) {
                checkCanStartCalculatePower(SystemClock.elapsedRealtime());
            }
        }
    }

    public void onStart(){
        scheduleAllowCheckTime();
    }

    /**
     * Rearms the allowed-hours alarm and sets up the CPU tracker, then reads the device battery
     * capacity for later charge estimates.
     */
    public void init(Handler handler){
        this.handler = handler;

        scheduleAllowCheckTime();

        mUidTable.init();

        PowerProfile mPowerProfile = new PowerProfile(PemCore.appContext);
        mBatteryCapacity = mPowerProfile.getAveragePower(PowerProfile.POWER_BATTERY_CAPACITY);

        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "PowerConsumption init");
        }
    }

    /**
     * Opens a measuring window: it resets the network sample counts and stores the start level,
     * elapsed time, uptime, motion total, step baseline and location fix. The first network sample
     * is taken at once, and the per-app counters are snapshotted so calculatePower can later work
     * with deltas.
     */
    private void startCalculate(long curTime){

        mWeakNetCnt = 0;
        mWeakNetGetCnt = 0;
        mInCalculatePower = true;

        mStartLevel = StateBase.BATTERY_LEVEL;
        mStartTime = curTime;
        PatternMonitor.requestInputEvent();

        mStartUptime = SystemClock.uptimeMillis();
        mLastMotionTime = PemUtils2.getTotalMotion(mStartTime);

        // The step baseline is reset here and read by isMoving against the step count collected
        // after the sensor request.
        StateBase.mLastStepCount = 0;
        PemUtils2.requestStepCountSensor();
        updateLocation(mLastLocation);

        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "calculatePower mStartLevel = " + mStartLevel + ", curTime = " + curTime);
        }

        scheduleWeakNet(mStartTime);
        updateAppStates(true, mStartTime, mStartUptime);
    }

    /**
     * Each call adds one sample and arms the next one getSignalTime after curTime, so samples
     * chain until mInCalculatePower turns false.
     */
    private void scheduleWeakNet(long curTime){
        if (mInCalculatePower){
            mWeakNetGetCnt ++;
            mWeakNetCnt += PemUtils2.getWeakNetLevel();
            final long nextTime = curTime + PatternMonitor.config.getSignalTime;
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "mWeakNetCnt = " + mWeakNetCnt + ", mWeakNetGetCnt = " +
                        mWeakNetGetCnt + ", nextTime = " + nextTime);
            }
            AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME, nextTime,
                    magicGetWeakNet, this);
        }
    }

    /**
     * Alarms firing while the screen is on are dropped; with no handler the event is only logged.
     */
    @Override
    public void onEvent(int event, int extra, long timestamp) {
        if (StateBase.SCREEN) return;

        if (handler != null)
            handler.post(new AlarmRunnable(event));

        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "PowerConsumption noteAlarmTrigger magic = " + event
                    + ", type = " + extra);
        }
    }

    /**
     * Either argument may name any of the three notes ("frozen", "net", "feedback"), so two notes
     * can be forced at once; a fixed level drop of 10 is reported.
     */
    public void doTestNote(String freeze, String net){
        boolean noteFrozen = false;
        boolean noteNetWeak = false;
        boolean noteFeekback = false;
        if ("frozen".equals(freeze) || "frozen".equals(net)){
            noteFrozen = true;
        }
        if ("net".equals(freeze) || "net".equals(net)){
            noteNetWeak = true;
        }
        if ("feedback".equals(freeze) || "feedback".equals(net)){
            noteFeekback = true;
        }
        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "doTestNote noteFrozen = " + noteFrozen + ", noteNetWeak = " + noteNetWeak
                    + ", noteFeekback = " + noteFeekback);
        }
        if (noteFrozen || noteNetWeak || noteFeekback) {
            PemNotificationManager.getInstance(PemCore.appContext).sendNotification(
                    noteFrozen, noteNetWeak, noteFeekback, 10);
        }

    }

    /**
     * Returns true only when a window may start now: screen off, no window open, inside the
     * allowed hours, screen off for at least offStartTime, and no audio. When the screen went off
     * too recently, or music stopped less than noAudioTime ago, it arms a non-wakeup alarm for the
     * moment that wait ends and returns false, so the runnable checks again then.
     */
    private boolean checkCanStartCalculatePower(long curTime){

        if(PemCore.isAndroid9) {
            VLog.v(TAG_PTM, "PowerConsumption checkCanStartCalculatePower, SCREEN = " + StateBase.SCREEN
                    + ", mInCalculatePower = " + mInCalculatePower
                    + ", mAllowCheckTime = " + mAllowCheckTime
                    + ", MEDIA_VOLUME = " + StateBase.MEDIA_VOLUME
                    + ", MUSIC = " + StateBase.MUSIC);
        }
        if (StateBase.SCREEN || mInCalculatePower || !mAllowCheckTime) return false;

        // For example, screen off at 100,000 ms with offStartTime 600,000 gives 700,000; at
        // 300,000 ms the check is moved to 700,000.
        final long nextTime = StateBase.SCREEN_OFF_TIME + PatternMonitor.config.offStartTime;
        if (nextTime > curTime){
            mNoWakeAlarmSet = true;
            PatternMonitor.requestInputEvent();
            AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME
                    , nextTime, magicAllowCheck, this);
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "checkCanStartCalculatePower SetCheckAlarm FLAG_NO_WAKE for OFF SCREEN, nextTime = "
                    + nextTime + ", curTime = " + curTime);
            }
            return false;
        }

        // Audio only blocks a start while media volume is above zero.
        if (StateBase.MEDIA_VOLUME > 0){
            if (StateBase.MUSIC > 0){
                // While music is actively playing no alarm is set; the retry waits for
                // resumeCalculate.
                mDeferredForMusic = true;
                PatternMonitor.requestNoAudioEvent();
                return false;
            } else if (State.MUSIC_APP != null){
                final long nextMusicTime = State.MUSIC_APP.lastAudioTime + PatternMonitor.config.noAudioTime;
                if (nextMusicTime > curTime){
                    mNoWakeAlarmSet = true;
                    PatternMonitor.requestInputEvent();
                    AlarmFacade.setAbsoluteAlarm(AlarmManager.ELAPSED_REALTIME
                            , nextMusicTime, magicAllowCheck, this);
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG_PTM, "checkCanStartCalculatePower SetCheckAlarm FLAG_NO_WAKE for MUSIC, nextTime = "
                                + nextMusicTime + ", curTime = " + curTime);
                    }
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Shows more decimals as the value shrinks, so small estimates stay readable: 0.0042 uses five
     * places ("0.00420") and 42.7 uses one ("42.7"). Negative values take the first branch and
     * show eight places.
     */
    private String formatPower(double pw){
        if(pw  < 0.00001) return String.format("%.8f", pw);
        if(pw  < 0.0001) return String.format("%.7f", pw);
        if(pw  < 0.001) return String.format("%.6f", pw);
        if(pw  < 0.01) return String.format("%.5f", pw);
        if(pw  < 0.1) return String.format("%.4f", pw);
        if(pw  < 1) return String.format("%.3f", pw);
        if(pw  < 10) return String.format("%.2f", pw);
        if(pw  < 100) return String.format("%.1f", pw);
        return String.format("%.0f", pw);
    }

    /**
     * Writes the last known fix into loc, GPS first and then network, and leaves loc unchanged
     * when debug mode is on, the device is not provisioned (an unset value counts as provisioned),
     * or no fix exists.
     */
    private void updateLocation(double[] loc){
        if (PemUtils2.debugEnabled){
            return;
        }
        if (Settings.Global.getInt(PemCore.appContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1) != 1){
            return;
        }

        try {
            // The location manager is cached in a shared static field the first time it is needed.
            if (PemCore.locationManager == null){
                PemCore.locationManager = (LocationManager)PemCore.appContext.getSystemService(Context.LOCATION_SERVICE);
            }
            if (PemCore.locationManager == null){
                return;
            }
            Location location = PemCore.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null){
                location = PemCore.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                final double latitude= location.getLatitude();
                final double longitude = location.getLongitude();
                if (loc != null && loc.length >= 2){
                    loc[0] = latitude;
                    loc[1] = longitude;
                }
            }
        } catch (Exception e) {
            VLog.e(TAG_PTM, "locMoving:", e);
        }

    }

    /**
     * With start true, stores each app's baseline readings; with start false, turns the stored
     * values into deltas over the window. Network count, GPS state time and wakelock time are
     * stored raw and later subtracted. CPU is reset and then filled only from the tracker's
     * changed entries at the end.
     */
    private void updateAppStates(boolean start, long realtimeMs, long uptimeMs) {
        for (StateBase.AppState pa:StateBase.AS.values()) {

            if (pa == null) continue;
            final State.AppState app = (State.AppState)pa;
            if (start) {
                app.dr.patternCounter.cpu = 0;
                app.dr.patternCounter.data = 0;

                app.dr.patternCounter.network = app.count2;
                app.dr.patternCounter.gps = PemUtils2.computeStateTime(app, uptimeMs);
                app.dr.patternCounter.wakelock = PemUtils2.computeUsedTime(app, uptimeMs);
                if (app.dr.patternCounter.usageMap != null) {
                    // Usage entries from an earlier window are cleared so they cannot mix into
                    // this one.
                    app.dr.patternCounter.usageMap.clear();
                }
                if (app.ts != null) {
                    for (int i = 0,size = app.ts.size(); i < size; i++) {
                        final TimeSource s = app.ts.valueAt(i);
                        if (s != null && !isTrackable(s)) {
                            final long t = s.adjust(realtimeMs);
                            if (t > 0) {
                                if (app.dr.patternCounter.usageMap == null) {
                                    app.dr.patternCounter.usageMap =  new HashMap<TimeSource, Long>();
                                }
                                app.dr.patternCounter.usageMap.put(s, t);
                            }
                        }
                    }
                }
            } else {
                app.dr.patternCounter.cpu = 0;
                // Negating the start-time byte sum and then adding the end-time sum below leaves
                // the difference; for example 5000 at start and 8000 at end gives -5000 + 8000 =
                // 3000.
                app.dr.patternCounter.data = -app.dr.patternCounter.data;

                app.dr.patternCounter.network = app.count2 - app.dr.patternCounter.network;
                app.dr.patternCounter.gps = PemUtils2.computeStateTime(app, uptimeMs) - app.dr.patternCounter.gps;
                app.dr.patternCounter.wakelock = PemUtils2.computeUsedTime(app, uptimeMs) - app.dr.patternCounter.wakelock;
                if (app.ts != null) {
                    for (int i = 0,size = app.ts.size(); i < size; i++) {
                        final TimeSource s = app.ts.valueAt(i);
                        if (s != null && !isTrackable(s)) {
                            long t = s.adjust(realtimeMs);
                            if (t > 0) {
                                if (app.dr.patternCounter.usageMap == null) {
                                    app.dr.patternCounter.usageMap =  new HashMap<TimeSource, Long>();
                                }
                                Long t2 = app.dr.patternCounter.usageMap.get(s);
                                if (t2 != null) {
                                    // A source whose reading has not grown past its start value is
                                    // kept at the stored start value and not turned into a delta.
                                    if (t <= t2) {
                                        continue;
                                    }
                                    t -= t2;
                                }
                                app.dr.patternCounter.usageMap.put(s, t);
                            }
                        }
                    }
                }
            }
        }

        // Runs in both phases, but only the closing phase reads its entries into the CPU counters.
        mUidTable.update();
        if (!start) {
            final int change = mUidTable.size();
            for (int i = 0; i < change; i++) {
                final ProcCpuTracker.Stats st = mUidTable.getStatsAt(i);
                if(st == null) continue;
                if(st.changed) {
                    State.AppState app = (State.AppState)StateBase.AS.get(st.uid);
                    if (app == null) {
                        app = State.obtainAppState(st.uid, st.processName, false);
                    }
                    // The time delta is scaled by ten and truncated to a long.
                    app.dr.patternCounter.cpu += (long) (st.timeDelta * 10);
                }
            }
        }
        final NetworkStats stats = PemUtils2.getNetworkStatsDetail();
        if(stats != null){
            int statsSize = stats.size();
            if(PemCore.isAndroid9) {
                VLog.v(TAG_PTM, "getNetworkStatsDetail, size = " + statsSize);
            }

            NetworkStats.Entry entry = null;
            for (int i = 0; i < statsSize; ++i) {
                entry = stats.getValues(i, entry);
                final int uid = entry.uid;
                State.AppState app = (State.AppState)StateBase.AS.get(uid);
                // UIDs seen only in network stats get a state created on the spot so their bytes
                // are still counted.
                if(app == null) app = State.obtainAppState(uid, null, true);
                if(app != null) {
                    // At start the data counter was zeroed, so this sum is the baseline; at stop
                    // it is added onto the negated baseline.
                    app.dr.patternCounter.data += entry.rxBytes + entry.txBytes;
                }
            }
        }
    }

    private boolean isTrackable(TimeSource s){
        return true;
    }

}

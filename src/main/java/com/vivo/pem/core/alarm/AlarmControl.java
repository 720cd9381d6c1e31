/*
 * Callers reach this code through the static methods of AlarmFacade once init has built the single
 * instance. setAlarmInternal and setDailyAlarmInternal turn a request into an absolute Alarm on
 * the clock of its type and hand it to the matching box. Each box guards its list with its own
 * lock, picks a head, and passes that head to AlarmManager only when it differs from what was last
 * set. The handler thread sweeps due alarms into two shared lists, re-arms its own timer to the
 * earliest remaining head, and then calls each callback. nextHandlerTime is shared between the add
 * path and the handler and is guarded by the instance lock.
 */
package com.vivo.pem.core.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.hide.io.IoRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import vivo.util.VLog;

/**
 * Keeps four alarm boxes indexed by AlarmManager type (0 rtc wakeup, 1 rtc, 2 elapsed wakeup,
 * 3 elapsed) and a handler thread that runs due callbacks. Each box registers only its earliest
 * alarm with AlarmManager. A broadcast on any of the four actions, or the handler timer, collects
 * due alarms from all boxes.
 */
public class AlarmControl extends AlarmFacade implements BroadcastListener {
    /**
     * The broadcast actions are pkgPrefix plus a tag, with wakeupSuffix appended for some boxes.
     * getBroadcastActions must list the same four strings that AlarmBox builds for its intents.
     */
    private final String rtcTag = "PEM_RTC";
    private final String wakeupSuffix = "_WAKEUP";
    private final String pkgPrefix = "com.vivo.pem.";
    private final String elapsedTag = "PEM_ELAPSED_REALTIME";
    /**
     * These values are both the index into alarmBoxes and the type argument passed to AlarmManager
     * in setToFramework.
     */
    private final int rtcType = 0; //rtcType
    private final int rtcWakeupType = 1;
    private final int elapsedType = 2;//elapsedType
    private final int elapsedWakeupType = 3;
    private static final int MAX_POOL_SIZE = 4;
    /**
     * This is the elapsed-realtime instant when the pending message 0 is due, and it is guarded by
     * synchronized(instance). A value at or before now counts as expired in updateNextHandlerTime.
     */
    private long nextHandlerTime = 0;
    private final AlarmBox[] alarmBoxes = new AlarmBox[MAX_POOL_SIZE];
    private AlarmHandler handler;
    /**
     * These are scratch lists that collectDueAlarms fills and deliverAlarms empties. They are
     * touched only from triggerAlarms, which runs on the handler thread.
     */
    private final ArrayList<Alarm> rtcAlarms = new ArrayList<>();
    private final ArrayList<Alarm> elapsedAlarms = new ArrayList<>();

    /**
     * An alarm is identified by magic together with the callback reference (compared with ==). Its
     * time and exact flag are mutable so that addAlarm can update an alarm in place. triggerTime
     * is absolute on the box's clock: wall-clock ms for types 0 and 1, elapsedRealtime for types 2
     * and 3.
     */
    private static class Alarm {
        public int type;
        public long triggerTime;
        public boolean exact;
        public final int magic;
        public final EventListener callBack;
        public Alarm(int type, int magic, EventListener callBack, long time, boolean exact) {
            this.type = type;
            this.magic = magic;
            this.callBack = callBack;
            this.triggerTime = time;
            this.exact = exact;
        }
        @Override
        public String toString() {
            return "{Type:" + type + ", Time:" + triggerTime + ", Magic:" + magic + ", Exact:" + exact + ", Call:" + callBack + "}";
        }
    }

    private class AlarmBox {
        /**
         * In reschedule, a wakeup box skips re-setting AlarmManager while the time it last set
         * lies within 60 s after the head's trigger time.
         */
        private final long rtcWindow = 60000L;
        /**
         * For non-wakeup boxes this 800 ms is the slack that getNextAlarm uses when ordering exact
         * against inexact alarms. reschedule also uses it as the re-set tolerance for inexact
         * heads.
         */
        private final long elapsedWindow = 800L;
        private final boolean wakeup;
        private final boolean rtc;
        private final String tag;
        private final ArrayList<Alarm> alarms = new ArrayList<Alarm>();
        /**
         * This is the trigger time last passed to AlarmManager. reschedule compares against it to
         * avoid setting the same time twice.
         */
        private long lastSetTime = 0;
        private Alarm nextAlarm = null;
        /**
         * Each box has one PendingIntent with its own action. Setting it again therefore replaces
         * this box's earlier AlarmManager registration rather than adding a second one.
         */
        private final PendingIntent pendingIntent;

        @SuppressLint("WrongConstant")
        public AlarmBox(int type) {
            // The odd types 1 and 3 get the wakeup flag. Types 0 and 1 count as rtc.
            wakeup = (type & 1) > 0;
            rtc = type < elapsedType;
            // Traced through the code: type 0 gives "PEM_RTC_WAKEUP", type 1 gives "PEM_RTC", type
            // 2 gives "PEM_ELAPSED_REALTIME_WAKEUP" and type 3 gives "PEM_ELAPSED_REALTIME".
            tag = (rtc ? rtcTag : elapsedTag) + (wakeup ? "" : wakeupSuffix);
            Intent intent = new Intent(PemCore.appContext, PemUtils2.receiverClass);
            intent.setAction(pkgPrefix + tag);
            // From API 31 on, a PendingIntent must carry an explicit mutability flag, so
            // FLAG_MUTABLE is passed there.
            if (PemCore.sdkVersion <= 30) {
                pendingIntent = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, 0);
            } else {
                pendingIntent = PendingIntent.getBroadcast(PemCore.appContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            }
        }

        /**
         * An alarm with the same magic and callback is updated in place, never duplicated. An
         * identical time and exactness returns at once, without touching the head or the handler
         * timer.
         */
        public void addAlarm(Alarm alarm, long curTime) {
            synchronized (alarms) {
                boolean add = true;
                for (int i = 0; i < alarms.size(); i++) {
                    Alarm item = alarms.get(i);
                    if (item != null && alarm.magic == item.magic && alarm.callBack == item.callBack) {
                        if (alarm.exact == item.exact && alarm.triggerTime == item.triggerTime) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PEM_AC", tag + " addAlarm, same alarm, no add again, alarm = " + alarm.toString());
                            }
                            return;
                        } else {
                            item.exact = alarm.exact;
                            item.triggerTime = alarm.triggerTime;
                            // Clearing the head makes updateNextAlarm treat the winner as new,
                            // even when the same object stays first. That way the moved time
                            // reaches AlarmManager and the handler timer. Example: head A moves
                            // from 1000 to 5000 while B waits at 3000, so B becomes head and is
                            // rescheduled.
                            if (item == nextAlarm) nextAlarm = null;
                            if (PemCore.isAndroid9) {
                                VLog.v("PEM_AC", tag + " addAlarm, update alarm ok, alarm = " + alarm.toString());
                            }
                        }
                        add = false;
                        break;
                    }
                }

                if (add) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_AC", tag + " addAlarm, add alarm ok, alarm = " + alarm.toString());
                    }
                    alarms.add(alarm);
                }
                // Null comes back when the head alarm object is unchanged, so the handler timer
                // only moves when a different alarm becomes first or the head itself was updated.
                alarm = updateNextAlarm(curTime);
            }
            // This runs outside the box lock with a time on the box's own clock;
            // updateNextHandlerTime converts rtc values. Elapsed heads held back while the screen
            // is on still come back here, so the handler timer covers them.
            if (alarm != null) {
                updateNextHandlerTime(alarm.triggerTime, curTime, rtc);
            }
        }

        /**
         * Only the first matching alarm is removed. The head is recomputed only when the removed
         * alarm was the head, using a fresh reading of this box's clock. nextHandlerTime is left
         * as is, so a pending message 0 simply sweeps and finds nothing here.
         */
        public void removeAlarm(int magic, EventListener callBack) {
            synchronized (alarms) {
                boolean isNextAlarm = false;
                for (int i = 0; i < alarms.size(); i++) {
                    Alarm item = alarms.get(i);
                    if (item != null) {
                        if (magic == item.magic && callBack == item.callBack) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PEM_AC", tag + " removeAlarm, remove ok, alarm = " + item.toString());
                            }
                            alarms.remove(i);
                            if (nextAlarm == item) {
                                isNextAlarm = true;
                            }
                            break;
                        }
                    }
                }
                if (isNextAlarm) {
                    updateNextAlarm(rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
                }
            }
        }

        /**
         * The list is scanned only when the head is due. The method returns the smaller of
         * nextTime and the new head's offset from curTime, so triggerAlarms can pass the result
         * through all four boxes. Example: nextTime 5000 and a remaining head due in 2000 returns
         * 2000.
         */
        public long collectDueAlarms(long curTime, ArrayList<Alarm> dueAlarms, long nextTime) {
            synchronized (alarms) {
                if (nextAlarm != null && nextAlarm.triggerTime <= curTime) {
                    boolean updateNextAlarm = false;
                    for (int i = 0; i < alarms.size(); i++) {
                        Alarm item = alarms.get(i);
                        if (item != null) {
                            // A negative trigger time is compared by its magnitude. Wakeup boxes
                            // never pick a negative time as head, so such an alarm fires only
                            // during a sweep started by another due head.
                            long triggerTime = item.triggerTime > 0 ? item.triggerTime : -item.triggerTime;
                            if (triggerTime <= curTime) {
                                alarms.remove(i);
                                dueAlarms.add(item);
                                updateNextAlarm = true;
                                // Stepping back after remove keeps the element that shifted into
                                // slot i from being skipped.
                                i--;
                            }
                        }
                    }
                    if (updateNextAlarm) {
                        updateNextAlarm(curTime);
                    }
                }
                if (nextAlarm != null) {
                    long aheadTime = nextAlarm.triggerTime - curTime;
                    if (aheadTime < nextTime) {
                        nextTime = aheadTime;
                    }
                }
                return nextTime;
            }
        }

        /**
         * This re-pushes the current head to AlarmManager after the screen goes off, because
         * updateNextAlarm skipped that step for elapsed boxes while the screen was on.
         * reschedule's lastSetTime check prevents a duplicate set.
         */
        public void recheckAlarm(long curTime) {
            synchronized (alarms) {
                if (nextAlarm != null) {
                    reschedule(curTime);
                }
            }
        }

        /**
         * The caller must hold the alarms lock. The return value is null when the list is empty or
         * the head object did not change. Otherwise it is the new head, even when that head was
         * not given to AlarmManager.
         */
        private Alarm updateNextAlarm(long curTime) {
            if (alarms.size() == 0) {
                nextAlarm = null;
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_AC", tag + " setNextAlarm, mAlarms.size() == 0, so return");
                }
                return nextAlarm;
            }
            Alarm newNextAlarm = getNextAlarm();
            if (nextAlarm != newNextAlarm) {
                nextAlarm = newNextAlarm;
                if (nextAlarm == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_AC", tag + " setNextAlarm, getNextAlarm is null, so return");
                    }
                    return nextAlarm;
                }
                // While the screen is on, elapsed heads are kept off AlarmManager. The handler
                // timer armed from this return value covers them, and message 1 pushes them after
                // the screen goes off.
                if (StateBase.SCREEN && !rtc) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PEM_AC", tag + " setNextAlarm, SCREEN ON and ELAPSED_REALTIME, so no set to framework, mNextDateAlarm = " + nextAlarm.toString());
                    }
                    return nextAlarm;
                }
                reschedule(curTime);
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_AC", tag + " setNextAlarm, mNextAlarm = " + nextAlarm.toString());
                }
            } else {
                return null;
            }
            return nextAlarm;
        }

        /**
         * Wakeup boxes take the earliest non-negative time and ignore exactness. Otherwise an
         * exact alarm beats an inexact one unless the inexact one is more than 800 ms earlier.
         * Example: exact at 1500 beats inexact at 1000 (1000+800 > 1500), but inexact at 500 wins
         * (500+800 < 1500).
         */
        private Alarm getNextAlarm() {
            Alarm newAlarm = null;
            if (this.wakeup) {
                for (int loop = 0; loop < this.alarms.size(); loop++) {
                    Alarm item = this.alarms.get(loop);
                    if (item != null && item.triggerTime >= 0) {
                        if (newAlarm == null || newAlarm.triggerTime > item.triggerTime) {
                            newAlarm = item;
                        }
                    }
                }
            } else {
                for (int loop = 0; loop < this.alarms.size(); loop++) {
                    Alarm item = this.alarms.get(loop);
                    if (item != null) {
                        if (newAlarm == null
                                || (newAlarm.exact == item.exact ?
                                (newAlarm.triggerTime > item.triggerTime) :
                                (item.exact ? (newAlarm.triggerTime + elapsedWindow > item.triggerTime) :
                                        (newAlarm.triggerTime > item.triggerTime + elapsedWindow)))) {
                            newAlarm = item;
                        }
                    }
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", tag + " getNextAlarm, alarm = " + ((newAlarm == null) ? "null" : newAlarm.toString()));
            }
            return newAlarm;
        }

        /**
         * This needs a non-null nextAlarm. An exact head is set again whenever lastSetTime differs
         * from its time. Other heads are set again only if lastSetTime is before the head or more
         * than the window after it. Example: head 10000 with last set 10030 is skipped in a wakeup
         * box.
         */
        private void reschedule(long curTime) {
            if (this.wakeup) {
                if (this.lastSetTime < this.nextAlarm.triggerTime
                        || this.lastSetTime > (this.nextAlarm.triggerTime + rtcWindow)) {
                    setToFramework(this.rtc ? rtcWakeupType : elapsedWakeupType, curTime);
                }
            } else {
                if (this.nextAlarm.exact) {
                    if (this.lastSetTime != this.nextAlarm.triggerTime) {
                        setToFramework(this.rtc ? rtcType : elapsedType, curTime);
                    }
                } else {
                    if (this.lastSetTime < this.nextAlarm.triggerTime
                            || this.lastSetTime > (this.nextAlarm.triggerTime + elapsedWindow)) {
                        setToFramework(this.rtc ? rtcType : elapsedType, curTime);
                    }
                }
            }
        }

        private void setToFramework(int type, long curTime) {
            try {
                // an earlier set alarm that is still pending is cancelled first
                if (curTime < lastSetTime) {
                    PemCore.alarmManager.cancel(pendingIntent);
                }
                // Boxes with the wakeup flag use plain set, which the platform may deliver late.
                // The others go through PemUtils.scheduleExactAlarm.
                if (this.wakeup) {
                    PemCore.alarmManager.set(type, this.nextAlarm.triggerTime, pendingIntent);
                } else {
                    PemUtils.scheduleExactAlarm(type, this.nextAlarm.triggerTime, pendingIntent, PemCore.alarmManager);
                }
            } catch (Exception e) {
                VLog.e("PEM_AC", tag + " setToFramework error:", e);
            }
            // lastSetTime advances even when the call threw, so reschedule does not retry that
            // same time until the head changes.
            this.lastSetTime = this.nextAlarm.triggerTime;
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", tag + " setToFramework, mNextTime = " + this.lastSetTime + ", curTime = " + curTime);
            }
        }
    }

    /**
     * AlarmManager and the handler are made first, so the boxes and the callbacks have them when
     * needed. enabled becomes true only at the end; any early return leaves the facade ignoring
     * calls.
     */
    public AlarmControl() {
        if (PemCore.alarmManager == null) {
            PemCore.alarmManager = (AlarmManager) PemCore.appContext.getSystemService(Context.ALARM_SERVICE);
        }
        if (PemCore.alarmManager == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", "AlarmControl init fail!");
            }
            return;
        }
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("pem_time_control");
            handlerThread.start();
            handler = new AlarmHandler(handlerThread.getLooper());
        }
        // Registering before the boxes exist is harmless, because noteBroadcast only posts a
        // message once enabled is set at the end.
        IoRegistry.registerBroadcast(this);
        this.alarmBoxes[0] = new AlarmBox(rtcType);
        this.alarmBoxes[1] = new AlarmBox(rtcWakeupType);
        this.alarmBoxes[2] = new AlarmBox(elapsedType);
        this.alarmBoxes[3] = new AlarmBox(elapsedWakeupType);
        if (this.alarmBoxes[0] == null || this.alarmBoxes[1] == null || this.alarmBoxes[2] == null || this.alarmBoxes[3] == null) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", "AlarmControl fail, create AlarmBox fail!");
            }
            return;
        }
        enabled = true;
        if (PemCore.isAndroid9) {
            VLog.v("PEM_AC", "AlarmControl init ok!");
        }
    }

    /**
     * Once construction succeeds, later calls return at once. After a failed construction, each
     * call builds a new instance, which starts another HandlerThread.
     */
    public static boolean init() {
        if (enabled) {
            return enabled;
        }
        instance = new AlarmControl();
        return enabled;
    }

    /**
     * Message 1 checks the screen state again on the handler thread, since the screen can turn on
     * before the message runs.
     */
    public static void refreshIfScreenOff() {
        if (StateBase.SCREEN) {
            return;
        }
        if (enabled) {
            instance.scheduleRefresh();
        }
    }

    @Override
    public String[] getBroadcastActions(int version) {
        String[] broadcasts = new String[]{
                pkgPrefix + rtcTag,
                pkgPrefix + rtcTag + wakeupSuffix,
                pkgPrefix + elapsedTag,
                pkgPrefix + elapsedTag + wakeupSuffix};
        return broadcasts;
    }

    @Override
    public void noteBroadcast(String action, Intent intent) {
        if (PemCore.isAndroid9) {
            VLog.v("PEM_AC", "noteBroadcast action = " + action);
        }
        if (enabled) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void scheduleRefresh() {
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void cancelAlarmInternal(int type, int magic, EventListener callBack) {
        // type indexes alarmBoxes directly, so only 0 to 3 are accepted; others are logged and
        // dropped.
        if (type < rtcType || type > elapsedWakeupType) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", "cancelAlarm can not support type = " + type + ", magic = " + magic + ", callBack = " + callBack);
            }
            return;
        }
        alarmBoxes[type].removeAlarm(magic, callBack);
    }

    @Override
    protected void setAlarmInternal(int type, long time, int magic, EventListener callBack, boolean exact, boolean relative) {
        if (type < rtcType || type > elapsedWakeupType) {
            if (PemCore.isAndroid9) {
                VLog.v("PEM_AC", "setAlarm can not support wake = " + type + ", magic = " + magic + ", callBack = " + callBack);
            }
            return;
        }
        // Types 2 and 3 use elapsedRealtime, and types 0 and 1 use wall-clock time. Example:
        // relative time 5000 with elapsed now 100000 gives a trigger at 105000.
        long curTime = type >= elapsedType ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        alarmBoxes[type].addAlarm(new Alarm(type, magic, callBack, relative ? (time + curTime) : time, exact), curTime);
    }

    @Override
    protected void setDailyAlarmInternal(boolean wakeup, int magic, EventListener callBack, int hour) {
        int type = wakeup ? 0 : 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int dayHour = calendar.get(Calendar.HOUR_OF_DAY);
        long curTime = calendar.getTimeInMillis();
        if (dayHour >= hour) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        alarmBoxes[type].addAlarm(new Alarm(type, magic, callBack, calendar.getTimeInMillis(), false), curTime);
    }

    private final class AlarmHandler extends Handler {
        public AlarmHandler(Looper mLooper) {
            // The third argument marks this handler's messages as asynchronous, so sync barriers
            // in the looper do not hold them back.
            super(mLooper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            // what is 0 for the handler's own timer, 1 for the screen-off refresh and 2 after an
            // alarm broadcast. triggerAlarms uses it only for logging.
            switch(message.what) {
                case 0: { //for rtc, elapsed
                    triggerAlarms(0);
                    break;
                }
                case 1: { //when screen off, refresh alarm
                    if (StateBase.SCREEN) {
                        return;
                    }
                    long elapsedTime = SystemClock.elapsedRealtime();
                    // Only the elapsed boxes are rechecked, because they are the only ones held
                    // back from AlarmManager while the screen is on.
                    alarmBoxes[3].recheckAlarm(elapsedTime);
                    alarmBoxes[2].recheckAlarm(elapsedTime);
                    break;
                }
                case 2: { //alarm broadcast received
                    triggerAlarms(2);
                    break;
                }
            }
        }
    }

    /**
     * An rtc time is moved onto the elapsed base by keeping its offset. Example: wall 1000500000
     * against wall now 1000000000, with elapsed now 20000, gives 520000. The timer moves only if
     * the new time is earlier or the old one has expired. The earlier queued message stays and
     * just sweeps when it runs.
     */
    private void updateNextHandlerTime(long newTime, long curTime, boolean isDate) {
        // rtc times are converted to the elapsed realtime base
        if (isDate) {
            long aheadTime = newTime - curTime;
            curTime = SystemClock.elapsedRealtime();
            newTime = aheadTime + curTime;
        }
        synchronized (instance) {
            if (newTime < this.nextHandlerTime || this.nextHandlerTime <= curTime) {
                this.nextHandlerTime = newTime;
                handler.sendEmptyMessageDelayed(0, this.nextHandlerTime - curTime);
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_AC", "addHandlerTime, mNextHandlerTime = " + this.nextHandlerTime);
                }
            }
        }
    }

    /**
     * The boxes are swept in the order 3, 2, 1, 0, passing along the smallest offset. Offsets from
     * both clocks are durations, so they compare directly. The timer is re-armed before delivery,
     * so callbacks that add alarms see an up-to-date nextHandlerTime.
     */
    private void triggerAlarms(int what) {
        long elapsedTime = SystemClock.elapsedRealtime();
        long rtcTime = System.currentTimeMillis();

        long nextWakeupOffsetTime = alarmBoxes[3].collectDueAlarms(elapsedTime, elapsedAlarms, Long.MAX_VALUE);
        long nextElapsedTime = alarmBoxes[2].collectDueAlarms(elapsedTime, elapsedAlarms, nextWakeupOffsetTime);
        long nextRtcTime = alarmBoxes[1].collectDueAlarms(rtcTime, rtcAlarms, nextElapsedTime);
        long nextOffsetTime = alarmBoxes[0].collectDueAlarms(rtcTime, rtcAlarms, nextRtcTime);

        // Long.MAX_VALUE means no box has a head, and the pending timer is left as it is.
        if (nextOffsetTime < Long.MAX_VALUE) {
            synchronized (instance) {
                long nextTime = elapsedTime + nextOffsetTime;
                if (this.nextHandlerTime != nextTime) {
                    this.nextHandlerTime = nextTime;
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, nextOffsetTime);
                }
            }
        }
        if (elapsedAlarms.size() > 0) deliverAlarms(elapsedAlarms, elapsedTime, "elapsed");
        if (rtcAlarms.size() > 0) deliverAlarms(rtcAlarms,  rtcTime, "rtc");
        if (PemCore.isAndroid9) {
            VLog.v("PEM_AC", "triggerAlarm what = " + what + ", nextOffsetTime = " + nextOffsetTime + ", mNextHandlerTime = " + nextHandlerTime +
                    ", curTime = " + elapsedTime + ", curDateTime = " + rtcTime);
        }
    }

    /**
     * delay is the lateness in ms on the list's clock. Example: trigger 105000 with now 105230
     * gives 230. The list is cleared after all callbacks so the next sweep starts empty.
     */
    private void deliverAlarms(ArrayList<Alarm> alarms, long curTime, String tag) {
        for (int i = 0; i < alarms.size(); i++) {
            Alarm item = alarms.get(i);
            if (item != null) {
                long delay = curTime - item.triggerTime;
                item.callBack.onEvent(item.magic, item.type, delay);
                if (PemCore.isAndroid9) {
                    VLog.v("PEM_AC", tag + " triggerNote, delay = " + delay + ", alarm = " + item.toString());
                }
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("PEM_AC", tag + " triggerNote size = " + alarms.size());
        }
        alarms.clear();
    }
}

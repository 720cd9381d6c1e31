/*
 * Offers static entry points for alarm scheduling that forward to one shared subclass instance.
 * Every call is ignored until enabled becomes true.
 */
package com.vivo.pem.core.alarm;

import com.vivo.pem.core.EventListener;

public abstract class AlarmFacade {
    /**
     * The subclass's init assigns this; it is read only after enabled is checked.
     */
    protected static AlarmFacade instance;
    /**
     * This becomes true only after a subclass has finished constructing, which also guarantees
     * instance is non-null.
     */
    protected static boolean enabled = false;

    public static void cancelAlarm(int type, int magic, EventListener callBack) {
        if (!enabled) return;
        instance.cancelAlarmInternal(type, magic, callBack);
    }

    /**
     * Relative variants add delayMilli to the current time of the type's clock. Absolute variants
     * pass time through unchanged. Only setExactRelativeAlarm marks the alarm exact.
     */
    public static void setRelativeAlarm(int type, long delayMilli, int magic, EventListener callBack) {
        if (!enabled) return;
        instance.setAlarmInternal(type, delayMilli, magic, callBack, false, true);
    }

    public static void setExactRelativeAlarm(int type, long delayMilli, int magic, EventListener callBack) {
        if (!enabled) return;
        instance.setAlarmInternal(type, delayMilli, magic, callBack, true, true);
    }

    public static void setAbsoluteAlarm(int type, long time, int magic, EventListener callBack) {
        if (!enabled) return;
        instance.setAlarmInternal(type, time, magic, callBack, false,false);
    }

    public static void setDailyAlarm(boolean wakeup, int magic, EventListener callBack, int timeInHour) {
        if (!enabled) return;
        instance.setDailyAlarmInternal(wakeup, magic, callBack, timeInHour);
    }

    protected abstract void scheduleRefresh();

    protected abstract void setAlarmInternal(int type, long time, int magic, EventListener callBack, boolean isExact, boolean relative);

    protected abstract void cancelAlarmInternal(int type, int magic, EventListener callBack);

    protected abstract void setDailyAlarmInternal(boolean wakeup, int magic, EventListener callBack, int timeInHour);
}

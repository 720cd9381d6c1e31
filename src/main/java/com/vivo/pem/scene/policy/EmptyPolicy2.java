/*
 * Holds back a screen-off limiter command until a per-app delay has passed, then applies and lifts
 * it as screen, input and load events arrive. dispatch posts message 0 after the boot delay or the
 * cold time, and its arrival marks the policy started. handleEvent turns event codes into handler
 * messages, and the handler calls applyLimit either through onScreenChanged or directly.
 * applyLimit sends the limiter's screen-off start or stop command and keeps the static
 * offlineActive flag in step with it. After a stop it can read a CPU status file and, while a
 * controlled CPU still shows '0', resend the stop every 50 ms up to three times. All settings are
 * static, so every instance shares them.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class EmptyPolicy2 extends Policy {
    /**
     * Limiter commands that apply (start) and lift (stop) the screen-off limit. Both come from
     * setAttribute and stay null until configured.
     */
    private static CmdLimiter.Cmd screenOffStop;
    private static CmdLimiter.Cmd screenOffStart;
    public static int pfapLimit;
    /**
     * Milliseconds after PemUtils2.bootTime during which dispatch waits out the remainder instead
     * of the cold time. setAttribute takes this value in seconds.
     */
    private static long bootDelayTime;
    /**
     * Gates screen-off limiting. When unset, event 3 posts nothing, accept leaves messages 1 and 6
     * and the limit alone, and onScreenChanged does nothing.
     */
    private static boolean limitScreenOff;
    private static long coldTime;
    /**
     * When set, events 12 and 13 are forwarded as messages 3 and 2; otherwise they are dropped.
     */
    private static boolean highCpuRestore;
    /**
     * CPU indices as strings, split from the comma list "cpu_control". Each one is parsed as a
     * character position in the status file text.
     */
    private static String[] controlCpu;
    public static CmdLimiter.Cmd apStart;
    public static CmdLimiter.Cmd apStop;
    private final EmptyHandler handler;
    /**
     * Set when the delayed message 0 arrives and cleared by accept. Most handler messages act only
     * while it is set.
     */
    private boolean started;
    /**
     * Counts stop retries after a CPU was found still offline. applyLimit stops retrying at 3 and
     * resets it on a new start.
     */
    private int retryCount;
    /**
     * True while the start command is taken to be in force, so start and stop are each sent once
     * per change. checkCpuOffLine sets it again to force another stop.
     */
    private static boolean offlineActive;

    static {
        EmptyPolicy2.pfapLimit = 10;
        EmptyPolicy2.coldTime = 30000L;
        EmptyPolicy2.bootDelayTime = 120000L;
    }

    public EmptyPolicy2(final String s) {
        super(s);
        this.started = false;
        this.retryCount = 0;
        this.handler = new EmptyHandler(SceneMonitor2.getLooper());
    }

    @Override
    public boolean dispatch(final int n, final Object o) {
        // The start is scheduled once per enable. A second dispatch while enabled, or any dispatch
        // while deferral is on, only returns true.
        if (this.enabled) {
            return true;
        }
        if (PemUtils2.deferEnabled && PemUtils2.deferCount > 0) {
            return true;
        }
        final State.PackageState pkgState = (State.PackageState)o;
        // Time since boot, used to finish the boot delay first. Example: bootDelayTime 120000 and
        // 50000 ms since boot gives a wait of 70000.
        final long n2 = SystemClock.elapsedRealtime() - PemUtils2.bootTime;
        final long n3 = EmptyPolicy2.bootDelayTime;
        long n4;
        // Wait out the boot delay first, otherwise the cold time (reduced by time already spent, at least 1s)
        if (n2 < n3) {
            n4 = n3 - n2;
        }
        else if (n > 0) {
            n4 = EmptyPolicy2.coldTime;
        }
        else {
            // Example: coldTime 30000 and lastTime minus totalTimeLast of 29500 gives 500, which
            // is raised to the 1000 ms floor.
            final long coldTime = EmptyPolicy2.coldTime;
            final long n5 = pkgState.lastTime - pkgState.totalTimeLast;
            final long n6 = coldTime - n5;
            long n7;
            if (n6 >= 1000L) {
                n7 = n6;
            }
            else {
                n7 = 1000L;
            }
            n4 = n7;
        }
        // The package state rides along as msg.obj, but message 0 only sets started.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(0, o), n4);
        // Set before the message runs, so accept can find and cancel the pending start.
        this.enabled = true;
        if (PemCore.isAndroid9) {
            VLog.v("EmptyPolicy", "Pkg Name:" + pkgState.packageName + ", start [" + this.name + "], waitTime = " + n4);
        }
        return true;
    }

    @Override
    public boolean accept(final Object o) {
        if (!this.enabled) {
            return true;
        }
        // Reverses dispatch. It clears started so the handler stops acting and drops the pending
        // start. With limitScreenOff it also drops pending screen checks and stop retries, then
        // lifts any active limit.
        this.enabled = false;
        this.started = false;
        this.handler.removeMessages(0);
        if (EmptyPolicy2.limitScreenOff) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(6);
        }
        if (EmptyPolicy2.limitScreenOff && EmptyPolicy2.offlineActive) {
            this.applyLimit(false);
        }
        return true;
    }

    @Override
    public boolean handleEvent(final int n, final int n2, final Object o) {
        // Only translates event codes into handler messages, so all limit work runs on the
        // SceneMonitor2 looper. It always returns false.
        switch (n) {
            case 3: {
                if (EmptyPolicy2.limitScreenOff) {
                    // Removing first keeps one pending check. The new check runs at once and
                    // replaces any 10 s recheck.
                    if (this.handler.hasMessages(1)) {
                        this.handler.removeMessages(1);
                    }
                    this.handler.sendEmptyMessage(1);
                    break;
                }
                break;
            }
            case 58: {
                // Event 58 is forwarded only while PemCore.idle is false.
                if (!PemCore.idle) {
                    this.handler.sendEmptyMessage(7);
                    break;
                }
                break;
            }
            case 8: {
                this.handler.sendEmptyMessage(4);
                break;
            }
            case 9: {
                this.handler.sendEmptyMessage(5);
                break;
            }
            case 12: {
                if (EmptyPolicy2.highCpuRestore) {
                    this.handler.sendEmptyMessage(3);
                    break;
                }
                break;
            }
            case 13: {
                if (EmptyPolicy2.highCpuRestore) {
                    this.handler.sendEmptyMessage(2);
                    break;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Acts only when limitScreenOff is set and StateBase.SCREEN is false. b true lifts the limit,
     * and b false applies it.
     */
    private void onScreenChanged(final boolean b) {
        if (b) {
            if (EmptyPolicy2.limitScreenOff && !StateBase.SCREEN) {
                this.applyLimit(false);
            }
        }
        else if (EmptyPolicy2.limitScreenOff && !StateBase.SCREEN) {
            this.applyLimit(true);
        }
    }

    private boolean isCpuOffline(final String s) {
        // Whitespace is stripped so that each character is one CPU's state. For example, "1 0 1 1"
        // becomes "1011", and controlCpu {"1"} finds '0' at index 1.
        final String replaceAll = s.replaceAll("\\s*", "");
        if (PemCore.isAndroid9) {
            final StringBuilder sb = new StringBuilder();
            sb.append("isRetry: controlCpu = ");
            sb.append(Arrays.toString(EmptyPolicy2.controlCpu));
            sb.append(" offLineCpuList = ");
            sb.append(replaceAll);
            sb.append(" retryCount = ");
            sb.append(this.retryCount);
            VLog.v("EmptyPolicy", sb.toString());
        }
        // A '0' at a controlled cpu's index means that cpu is still offline
        for (int length = EmptyPolicy2.controlCpu.length, i = 0; i < length; ++i) {
            // An index past the end, or a non-numeric entry, throws; checkCpuOffLine catches it.
            final boolean b = replaceAll.charAt(Integer.parseInt(EmptyPolicy2.controlCpu[i])) == '0';
            if (b) {
                ++this.retryCount;
                return true;
            }
        }
        // All controlled CPUs are online, so retries end and the limit is recorded as lifted.
        this.retryCount = 0;
        return EmptyPolicy2.offlineActive = false;
    }

    @Override
    public void setAttribute(final String s, final String s2) throws IllegalArgumentException {
        // These static settings are shared by all instances, and unknown keys are ignored. Numbers
        // that fail to parse throw NumberFormatException, an IllegalArgumentException.
        if (s.equals("ap_start")) {
            EmptyPolicy2.apStart = limiter.getCmd(s2);
        }
        else if (s.equals("ap_stop")) {
            EmptyPolicy2.apStop = limiter.getCmd(s2);
        }
        else if (s.equals("pfap")) {
            EmptyPolicy2.pfapLimit = Integer.parseInt(s2);
        }
        else if (s.equals("limit_screen_off")) {
            EmptyPolicy2.limitScreenOff = (Integer.parseInt(s2) == 1);
        }
        else if (s.equals("screen_off_start")) {
            EmptyPolicy2.screenOffStart = limiter.getCmd(s2);
        }
        else if (s.equals("screen_off_stop")) {
            EmptyPolicy2.screenOffStop = limiter.getCmd(s2);
        }
        else if (s.equals("high_cpu_restore")) {
            EmptyPolicy2.highCpuRestore = (Integer.parseInt(s2) == 1);
        }
        else if (s.equals("cpu_control")) {
            // Empty values leave the previous CPU list and cold time in place.
            if (TextUtils.isEmpty(s2)) {
                return;
            }
            EmptyPolicy2.controlCpu = s2.split(",");
        }
        else if (s.equals("cold_time")) {
            if (TextUtils.isEmpty(s2)) {
                return;
            }
            EmptyPolicy2.coldTime = Long.parseLong(s2);
        }
        else if (s.equals("boot_delay_time")) {
            // The value is given in seconds; "120" becomes 120000 ms.
            EmptyPolicy2.bootDelayTime = Long.parseLong(s2) * 1000L;
        }
    }

    @Override
    public void parseArgs(final XmlPullParser xmlPullParser, final boolean b) throws IllegalArgumentException {
    }

    @Override
    public Object handle(final int n, final Object o) {
        return null;
    }

    private void applyLimit(final boolean b) {
        // b true sends the start command once. b false sends the stop command if a start is in
        // force, then may check the CPUs.
        if (b) {
            // A new start cancels pending stop retries. If a retry run was underway, offlineActive
            // is cleared so the start command is sent again.
            this.handler.removeMessages(6);
            if (this.retryCount != 0) {
                EmptyPolicy2.offlineActive = false;
                this.retryCount = 0;
            }
            if (!EmptyPolicy2.offlineActive) {
                limiter.limit(EmptyPolicy2.screenOffStart);
                EmptyPolicy2.offlineActive = true;
            }
        }
        else {
            if (EmptyPolicy2.offlineActive) {
                limiter.limit(EmptyPolicy2.screenOffStop);
                EmptyPolicy2.offlineActive = false;
            }
            if (PemCore.isAndroid9) {
                final StringBuilder sb = new StringBuilder();
                sb.append("isRetry: mControlCpu = ");
                sb.append(Arrays.toString(EmptyPolicy2.controlCpu));
                sb.append(" cPkg = ");
                sb.append(State.CPKG.packageName);
                sb.append(" retryCount = ");
                sb.append(this.retryCount);
                VLog.v("EmptyPolicy", sb.toString());
            }
            // Retries need a configured list and stop after three. Trace: the stop is sent and a
            // check finds '0' (count 1), 50 ms later the stop is sent again, and so on until count
            // 3. The stop therefore goes out at most four times.
            if (EmptyPolicy2.controlCpu != null && EmptyPolicy2.controlCpu.length != 0 && this.retryCount < 3) {
                this.checkCpuOffLine();
            }
        }
    }

    private void checkCpuOffLine() {
        try {
            // The path is entry 21 of PemUtils2.commandArgs. Empty content skips the check.
            final String d = PemCore.readFile(PemUtils2.commandArgs[21]);
            if (!TextUtils.isEmpty(d) && this.isCpuOffline(d)) {
                // Marking the limit active again makes the 50 ms retry (message 6) resend the stop
                // command.
                EmptyPolicy2.offlineActive = true;
                this.handler.sendEmptyMessageDelayed(6, 50L);
            }
        }
        catch (Exception ex) {
            // A read or parse error posts no retry, so the retries end for this round; the error
            // is only logged.
            if (PemCore.isAndroid9) {
                VLog.v("EmptyPolicy", "checkCpuOffLine error " + ex);
            }
        }
    }

    static {
        EmptyPolicy2.highCpuRestore = false;
    }

    static {
        EmptyPolicy2.limitScreenOff = false;
        EmptyPolicy2.offlineActive = false;
    }

    /**
     * Runs on SceneMonitor2's looper, and the true flag marks its messages asynchronous. Message
     * codes: 0 starts, 1 checks the screen, 3 and 5 apply, 2, 4 and 7 lift, and 6 retries the
     * stop.
     */
    public final class EmptyHandler extends Handler
    {
        public EmptyHandler(final Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 1: {
                    // Before the start, or while input is active with the screen off, a screen-off
                    // check is retried every 10 s. With the screen on, the check is dropped.
                    if (!EmptyPolicy2.this.started || (StateBase.INPUTING && !StateBase.SCREEN)) {
                        if (!StateBase.SCREEN) {
                            this.sendEmptyMessageDelayed(message.what, 10000L);
                        }
                    }
                    else {
                        // Screen off applies the limit; screen on lifts it.
                        EmptyPolicy2.this.applyLimit(!StateBase.SCREEN);
                    }
                    break;
                }
                case 3: {
                    // Message 3 (event 12) and message 5 (event 9) apply the limit, but
                    // onScreenChanged acts only with the screen off.
                    if (EmptyPolicy2.this.started) {
                        EmptyPolicy2.this.onScreenChanged(false);
                        break;
                    }
                    break;
                }
                case 2:
                case 4:
                case 7: {
                    if (PemCore.isAndroid9) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("MSG_INPUTTING mStart = ");
                        sb.append(EmptyPolicy2.this.started);
                        sb.append(" State.INPUTING = ");
                        sb.append(StateBase.INPUTING);
                        sb.append(" State.SCREEN = ");
                        sb.append(StateBase.SCREEN);
                        VLog.v("EmptyPolicy", sb.toString());
                    }
                    // Messages 2, 4 and 7 lift the limit through onScreenChanged, again only with
                    // the screen off.
                    if (EmptyPolicy2.this.started) {
                        EmptyPolicy2.this.onScreenChanged(true);
                        break;
                    }
                    break;
                }
                case 0: {
                    EmptyPolicy2.this.started = true;
                    break;
                }
                case 5: {
                    if (EmptyPolicy2.this.started) {
                        EmptyPolicy2.this.onScreenChanged(false);
                        break;
                    }
                    break;
                }
                case 6: {
                    // Stop retry posted by checkCpuOffLine. It goes through applyLimit(false), so
                    // the three-retry cap applies.
                    EmptyPolicy2.this.applyLimit(false);
                    break;
                }
            }
        }
    }
}

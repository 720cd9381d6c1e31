/*
 * Runs a per-policy scene state machine: dispatch schedules a delayed start on the SceneMonitor2
 * looper, the start message computes a bit state from input, high-CPU and pending-action
 * conditions, and handleEvent then sets or clears single bits as events arrive. Each change goes
 * through enterState, which picks one of six limiter commands and enters or exits the two
 * SceneRestore objects by the old and new state. accept stops it all, dropping the pending start
 * and returning to state -1. setAttribute fills the configuration, so it must run before dispatch
 * for the commands to apply.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class ScenePolicy
        extends Policy {

    /**
     * Configuration flags, copied into the matching active flags only when the start message runs,
     * so attribute changes take effect at the next start.
     */
    private boolean highCpuEnabled = true;
    private boolean inputPauseEnabled = false;
    private boolean inputPauseActive = false;
    private boolean hasPendingAction = false;
    private boolean highCpuActive = false;
    /**
     * Delays in milliseconds, as passed to sendMessageDelayed; coldTime is the full delay and
     * warmTime its lower bound.
     */
    private long coldTime = 30000;
    private long warmTime = 1000;
    private long waitTime = 0;

    private CmdLimiter.Cmd qToS = null;
    private CmdLimiter.Cmd sToQ = null;
    private CmdLimiter.Cmd sToA = null;
    private CmdLimiter.Cmd aToS = null;
    private CmdLimiter.Cmd qToA = null;
    private CmdLimiter.Cmd aToQ = null;
    private CmdLimiter.Cmd initState = null;
    /**
     * Bit state: 4 input, 2 high CPU, 1 pending action; -1 means stopped or not yet started.
     */
    private int currentState = -1;

    private SceneRestore aToQRestore = SceneRestore.getDefault();
    private SceneRestore sToARestore = SceneRestore.getDefault();

    private StateHandler stateHandler = new StateHandler(SceneMonitor2.getLooper());

    public ScenePolicy(String name) {
        super(name);
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean isAttr) throws IllegalArgumentException {
    }

    @Override
    public boolean dispatch(int type, Object msg) {
        // A second dispatch while started is ignored, so only one start message is ever queued.
        if (enabled) {
            return true;
        }

        if (type > 0) {
            waitTime = coldTime;
        } else {
            StateBase.PackageState pkgState = (State.PackageState) msg;
            // The delay shrinks by the time already spent; with coldTime 30000, lastTime 50000 and
            // totalTimeLast 21000 it is 30000 - 29000 = 1000, and a result below warmTime is
            // raised to warmTime.
            waitTime = coldTime - (pkgState.lastTime - pkgState.totalTimeLast);
            if (waitTime < warmTime) {
                waitTime = warmTime;
            }
        }
        stateHandler.sendMessageDelayed(stateHandler.obtainMessage(1, msg), waitTime);

        enabled = true;
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "start " + name + ", waitTime = " + waitTime);
        }
        return true;
    }

    @Override
    public boolean accept(Object msg) {
        if (!enabled) {
            return true;
        }
        enabled = false;
        inputPauseActive = false;
        hasPendingAction = false;
        highCpuActive = false;
        // Removing message 1 cancels a start that has not run yet; enterState(-1) then runs the
        // exit command from s or a.
        stateHandler.removeMessages(1);
        enterState(-1);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "stop " + name);
        }
        return true;
    }

    @Override
    public boolean handleEvent(int what, int arg1, Object arg2) {
        switch (what) {
            // INPUT
            case 8:
                if (inputPauseActive) {
                    // The masks clear one bit each: 0xfffb drops 4, 0xfffd drops 2 and 0xfffe
                    // drops 1, keeping the other two bits.
                    enterState(currentState | 4);
                }
                break;

            case 9:
                if (inputPauseActive) {
                    enterState(currentState & 0xfffb);
                }
                break;

            // HIGHCPU
            case 12:
                if (highCpuActive) {
                    enterState(currentState | 2);
                }
                break;

            case 13:
                if (highCpuActive) {
                    enterState(currentState & 0xfffd);
                }
                break;

            case 16:
                // arg1 of zero clears the pending-action bit and any other value sets it.
                if (hasPendingAction) {
                    if (arg1 == 0) {
                        enterState(currentState & 0xfffe);
                    } else {
                        enterState(currentState | 1);
                    }
                }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public Object handle(int type, Object arg) {
        if (type == 100 && initState != null) {
            // The init command runs as a task on the state handler's looper rather than on the
            // caller's thread.
            stateHandler.post(new InitTask(name, initState));
        }
        return null;
    }

    // Runs the transition command between state 0 (s), state 1 (a) and any other state (q).
    private void enterState(int state) {
        // A repeated state returns before any command, so events that do not change the bits cost
        // nothing.
        if (currentState == state) {
            return;
        }

        // Only 0 (s) and 1 (a) have their own cases; every other value, including -1 and
        // combinations such as 3 or 6, counts as q, and a move from one q value to another runs no
        // command and only updates currentState.
        switch (state) {
            case 0:
                // From s or a the restores are undone selectively; from q both are exited, since s
                // follows q.
                if (currentState == 1) {
                    limiter.limit(aToS);
                    sToARestore.exit();
                } else {
                    limiter.limit(qToS);
                    sToARestore.exit();
                    aToQRestore.exit();
                }
                break;
            case 1:
                if (currentState == 0) {
                    limiter.limit(sToA);
                    sToARestore.enter();
                } else {
                    limiter.limit(qToA);
                    aToQRestore.exit();
                }
                break;
            default:
                // From q to another q value, such as -1 to 2, no branch matches and nothing runs.
                if (currentState == 0) {
                    limiter.limit(sToQ);
                    sToARestore.enter();
                    aToQRestore.enter();
                } else if (currentState == 1) {
                    limiter.limit(aToQ);
                    aToQRestore.enter();
                }
                break;
        }

        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", name + " enter " + state + ", preState = " + currentState);
        }
        currentState = state;
    }

    public final class StateHandler
            extends Handler {
        public StateHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The pending-action bit can only appear when an sToa command is configured.
                    hasPendingAction = sToA != null;
                    inputPauseActive = inputPauseEnabled;
                    highCpuActive = highCpuEnabled;

                    // State bits: 4 = input, 2 = high cpu, 1 = pending action
                    int state = 0;
                    State.PackageState pkg = (State.PackageState) msg.obj;
                    if (inputPauseActive && StateBase.INPUTING) {
                        state |= 4;
                    }
                    // stateFlags[1] above zero sets bit 1 as the package's starting pending-action
                    // condition.
                    if (hasPendingAction && pkg.appState.stateFlags[1] > 0) {
                        state |= 1;
                    }
                    if (highCpuActive && SceneMonitor2.enabled) {
                        state |= 2;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor", " enter " + name + ", state = " + state);
                    }
                    // With none of the three conditions the state is 0, so the first transition
                    // from -1 runs the qTos command.
                    enterState(state);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void setAttribute(String name, String value)
            throws IllegalArgumentException {
        // Values are parsed as numbers, so a non-numeric value throws NumberFormatException; names
        // not listed here are ignored.
        if (name.equals("input_pause")) {
            inputPauseEnabled = Integer.valueOf(value).intValue() > 0;
        } else if (name.equals("highcpu")) {
            highCpuEnabled = Integer.valueOf(value).intValue() > 0;
        } else if (name.equals("coldtime")) {
            coldTime = Long.valueOf(value).longValue();
        } else if (name.equals("warmtime")) {
            warmTime = Long.valueOf(value).longValue();
        } else if (name.equals("qTos")) {
            qToS = limiter.getCmd(value);
        } else if (name.equals("sToq")) {
            sToQ = limiter.getCmd(value);
        } else if (name.equals("sToa")) {
            sToA = limiter.getCmd(value);
        } else if (name.equals("aTos")) {
            aToS = limiter.getCmd(value);
        } else if (name.equals("qToa")) {
            qToA = limiter.getCmd(value);
        } else if (name.equals("aToq")) {
            aToQ = limiter.getCmd(value);
        } else if (name.equals("init")) {
            initState = limiter.getCmd(value);
        } else if (name.equals("aToq_restore")) {
            // Restore objects start from SceneRestore.getDefault() and are replaced only when
            // these attributes are given.
            aToQRestore = SceneRestore.get(value, 0);
        } else if (name.equals("sToa_restore")) {
            sToARestore = SceneRestore.get(value, 0);
        }
    }
}

/*
 * Runs a delayed, event-driven mode switch for one scene through the inherited limiter. dispatch
 * arms a timer, and when it fires the policy applies its restrict command and writes start values
 * to the configured paths. It then enters the normal mode unless the screen-busy or typing checks
 * say otherwise. Later events in handleEvent leave and re-enter that mode, and a second mode
 * layered on it, but only once the timer has set delayElapsed. accept reverses the setup, and
 * setAttribute and parseArgs must fill the commands, timings and path list beforehand.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class NormalPolicy extends Policy
{
    /**
     * True between enterNormal and exitNormal; it guards both so the start and stop commands are
     * each sent once per transition.
     */
    private boolean running        = false;
    /**
     * Tracks the second mode; it is set only while running and only when optStartAction exists.
     */
    private boolean secondaryActive   = false;
    /**
     * Set from input_pause; when true, event 8 drops the mode and the timer defers entry while
     * input is active.
     */
    private boolean inputPause     = false;
    /**
     * Set from limit_input; every caller except the handler's message 1 checks it before sending
     * input start or stop commands.
     */
    private boolean limitInputEnabled = false;
    /**
     * False until the delay message fires; every path that enters a mode checks it, so nothing
     * starts before waitTime has passed, and accept resets it.
     */
    private boolean delayElapsed   = false;
    private boolean suspended         = false;

    /**
     * Delay in milliseconds before the first entry: coldTime for a positive ppid, otherwise
     * shortened but never below warmTime.
     */
    private long coldTime    = 30000L;
    private long warmTime    = 1000L;
    /**
     * Last delay computed by dispatch, kept for the log line.
     */
    private long waitTime    = 0;
    /**
     * Each command is looked up by name in setAttribute and stays null when its attribute is
     * absent; enterSecondary and exitSecondary skip their work on null, while the other paths pass
     * the value to the limiter unchanged.
     */
    private CmdLimiter.Cmd startAction = null;
    private CmdLimiter.Cmd stopAction  = null;
    private CmdLimiter.Cmd startRestrictAction = null;
    private CmdLimiter.Cmd stopRestrictAction  = null;
    private CmdLimiter.Cmd initAction  = null;
    private CmdLimiter.Cmd optStartAction  = null;
    private CmdLimiter.Cmd optStopAction  = null;
    private CmdLimiter.Cmd inputStartAction  = null;
    private CmdLimiter.Cmd inputStopAction  = null;
    /**
     * Performance commands entered with the mode and quit on leaving it; null makes applyPerf
     * return early.
     */
    private CmdLimiter.PerfCmd[] perfEnterActions = null;

    /**
     * Created on the first parseArgs call; each entry pairs a path with a value written when the
     * timer fires and another written by accept.
     */
    private List<PathNode> pathNodes = null;

    /**
     * Entering a mode calls exit() on its restore object and leaving calls enter();
     * restoreStateTwo follows the second mode the same way.
     */
    private SceneRestore restoreState = SceneRestore.getDefault();
    private SceneRestore restoreStateTwo = SceneRestore.getDefault();

    /**
     * Built at construction, so SceneMonitor2.getLooper() must already return a looper; all
     * delayed steps run on that looper's thread.
     */
    private NormalHandler handler =
            new NormalHandler(com.vivo.pem.scene.SceneMonitor2.getLooper());

    public NormalPolicy(String name)
    {
        super(name);
    }

    @Override
    public boolean accept(Object arg)
    {
        // Nothing to stop if dispatch never armed the policy, so a repeated call returns without
        // sending any command.
        if (!enabled) {
            return true;
        }

        enabled = false;
        // Clearing delayElapsed first means events that arrive after this point can no longer
        // re-enter the mode.
        delayElapsed = false;

        // 2: delayed start, 1: apply input limit
        handler.removeMessages(2);
        handler.removeMessages(1);

        // Teardown mirrors the timer's setup: stop values are written, the mode is left, then the
        // input limit is lifted (only if it may have been applied), followed by the restrict
        // limit.
        runPathNodes(false);

        exitNormal();

        if (limitInputEnabled) {
            applyInputLimit(false);
        }
        applyRestrict(false);

        if (PemCore.isAndroid9) {
            VLog.v("NormalPly", "stop " + name);
        }

        return true;
    }

    @Override
    public boolean dispatch(int ppid, Object ppi)
    {
        if (enabled) {
            return true;
        }

        // The cast runs before the ppid check, so ppi must be a State.PackageState in both
        // branches; its packageName is also logged.
        StateBase.PackageState pi = (State.PackageState)ppi;

        // Example with coldTime 30000 and warmTime 1000: a positive ppid waits 30000 ms; otherwise
        // a lastTime - totalTimeLast of 25000 gives 5000 ms, and 29500 gives 500, which is raised
        // to 1000.
        if (ppid > 0) {
            waitTime = coldTime;
        } else {
            waitTime = coldTime - (pi.lastTime - pi.totalTimeLast);
            if (waitTime < warmTime) {
                waitTime = warmTime;
            }
        }

        // Because enabled becomes true right after this, a second dispatch before accept returns
        // early and schedules nothing.
        handler.sendMessageDelayed(
                handler.obtainMessage(2, ppi), waitTime);

        enabled = true;

        if (PemCore.isAndroid9) {
            VLog.v("NormalPly", "Pkg Name:"
                + pi.packageName + ", start [" + name
                + "], waitTime = " + waitTime);
        }

        return true;
    }

    /**
     * Walks pathNodes in parse order and writes each node's start or stop value; a node without a
     * path, or without the value needed for this direction, is skipped.
     */
    private void runPathNodes(boolean start)
    {
        if (pathNodes == null)
            return;

        for (PathNode node : pathNodes) {
            if (node.path == null)
                continue;

            if (start) {
                if (node.startNode != null) {
                    PemUtils2.writeNodeValue(node.startNode, node.path);
                }
            } else {
                if (node.stopNode != null) {
                    PemUtils2.writeNodeValue(node.stopNode, node.path);
                }
            }
        }
    }

    @Override
    public boolean handleEvent(int event, int p1, Object p2)
    {
        // Each entering branch requires delayElapsed, so events cannot start the mode before the
        // dispatch timer; leaving branches act at once, and exitNormal does nothing when the mode
        // is not running.
        switch (event) {
            case 3:
                // With p1 equal to 1 the mode is left only while SceneMonitor2.enabled; any other
                // p1 re-enters it unless input is active.
                if (1 == p1) {
                    if (com.vivo.pem.scene.SceneMonitor2.enabled) {
                        exitNormal();
                    }
                } else if (!StateBase.INPUTING) {
                    if (delayElapsed) {
                        enterNormal();
                    }
                }
                break;

            case 8:
                // Only a policy configured with input_pause reacts; the input limit is applied 100
                // ms later through message 1 with arg1 set to 1, not inline.
                if (inputPause) {
                    exitNormal();

                    if (limitInputEnabled) {
                        handler.sendMessageDelayed(
                                handler.obtainMessage(1, 1, 0),
                                100L
                        );
                    }
                }
                break;

            case 9:
                // The input stop command is sent before the start command, so re-entry lifts any
                // input limit first.
                if (!com.vivo.pem.scene.SceneMonitor2.enabled && delayElapsed) {
                    if (limitInputEnabled) {
                        applyInputLimit(false);
                    }
                    enterNormal();
                }
                break;

            case 12:
                // A true screen state leaves the mode; false re-enters it when input is idle and
                // the delay has passed.
                if (StateBase.SCREEN) {
                    exitNormal();
                } else if (!StateBase.INPUTING && delayElapsed) {
                    enterNormal();
                }
                break;

            case 13:
                if (!StateBase.INPUTING && delayElapsed) {
                    enterNormal();
                }
                break;

            // fingerprint event
            case 20:
                // p1 equal to 1 leaves the mode; any other value re-enters it under the same input
                // and delay checks as event 13.
                if (p1 == 1) {
                    exitNormal();
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneMonitor",name + " event E_FINGER_PRINT");
                    }
                } else {
                    if (!StateBase.INPUTING
                            && delayElapsed) {
                        enterNormal();
                        if (PemCore.isAndroid9) {
                            VLog.v("SceneMonitor",name + " event E_FINGER_PRINT finish");
                        }
                    }
                }
                break;

            case 16:
                // p1 equal to 0 leaves the second mode and any other value enters it; the helpers
                // also require the primary mode to be running.
                if (p1 == 0) {
                    if (delayElapsed) {
                        exitSecondary();
                    }
                } else {
                    if (delayElapsed) {
                        enterSecondary();
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public Object handle(int msg, Object obj)
    {
        switch (msg) {
            // Message 100 posts the init command to run on the handler thread; nothing happens
            // without an init attribute.
            case 100:
                if (initAction != null) {
                    handler.post(new Policy.InitTask(name, initAction));
                }
                break;
        }

        return null;
    }

    private void applyRestrict(boolean enter)
    {
        if (PemCore.isAndroid9) {
            VLog.v("NormalPly", "limit retrict " + enter);
        }

        if (enter) {
            limiter.limit(startRestrictAction);
        } else {
            limiter.limit(stopRestrictAction);
        }
    }

    private void applyPerf(boolean enter)
    {
        // Without perf_enter there is nothing to enter or quit, so both directions return early.
        if (perfEnterActions == null)
            return;

        if (enter) {
            limiter.enterPerfs(perfEnterActions);
        } else {
            limiter.quit(perfEnterActions);
        }
    }

    private void enterSecondary()
    {
        // Requires the primary mode to be running; because secondaryActive turns true only when
        // optStartAction exists, without opt_start each call does nothing.
        if (!running  || secondaryActive) {
            return;
        }
        if (optStartAction != null) {
            limiter.limit(optStartAction);
            secondaryActive = true;
            restoreStateTwo.exit();
            if (PemCore.isAndroid9) {
                VLog.v("NormalPly", "enter normalTwo");
            }
        }

    }

    private void exitSecondary()
    {
        if (!running) {
            return;
        }
        if (!secondaryActive) {
            return;
        }
        // Without opt_stop the flag stays true until enterNormal resets it on a later fresh entry.
        if (optStopAction != null) {
            limiter.limit(optStopAction);
            secondaryActive = false;
            restoreStateTwo.enter();
            if (PemCore.isAndroid9) {
                VLog.v("NormalPly", "exit normalTwo");
            }
        }

    }

    private void enterNormal()
    {
        // When already running, only the second mode can still be added, and only if stateFlags[1]
        // is positive; the start command is not resent.
        if (running) {
            // already running: only the secondary mode may still be entered
            if (!secondaryActive && State.CSTATE.stateFlags[1] > 0) {
                enterSecondary();
            }
            return;
        }

        // Entry order is the start command, the perf commands, the flags, then
        // restoreState.exit(); the second mode is tried last so it only layers on a running
        // primary mode.
        limiter.limit(startAction);
        applyPerf(true);
        running = true;
        secondaryActive = false;
        restoreState.exit();

        if (PemCore.isAndroid9) {
            VLog.v("NormalPly", "enter " + name);
        }

        if (State.CSTATE.stateFlags[1] > 0)
            enterSecondary();
    }

    private void exitNormal()
    {
        // Leaves secondaryActive untouched, and the second mode's stop command is not sent from
        // here; enterNormal clears the flag on the next entry.
        if (running) {
            limiter.limit(stopAction);
            applyPerf(false);
            running = false;
            restoreState.enter();
            if (PemCore.isAndroid9) {
                VLog.v("NormalPly", "quit " + name);
            }
        }
    }

    /**
     * Sends input_start or input_stop through the limiter; the handler's message 1 calls this
     * unchecked, but event 8 schedules that message only when limitInputEnabled is set.
     */
    private void applyInputLimit(boolean enter)
    {
        if (PemCore.isAndroid9) {
            VLog.v("NormalPly", "limit input " + enter);
        }

        if (enter) {
            limiter.limit(inputStartAction);
        } else {
            limiter.limit(inputStopAction);
        }
    }

    @Override
    public void setAttribute(String id, String attr) throws IllegalArgumentException
    {
        // Unknown ids are ignored, and ids must match exactly, including start_retrict and
        // stop_retrict; Integer.valueOf and Long.valueOf throw NumberFormatException, an
        // IllegalArgumentException, on non-numeric values.
        if (id.equals("input_pause")) {
            int val = Integer.valueOf(attr);
            inputPause = (val > 0);
        } else if (id.equals("coldtime")) {
            coldTime = Long.valueOf(attr);
        } else if (id.equals("warmtime")) {
            warmTime = Long.valueOf(attr);
        } else if (id.equals("start")) {
            startAction = limiter.getCmd(attr);
        } else if (id.equals("stop")) {
            stopAction = limiter.getCmd(attr);
        } else if (id.equals("opt_start")) {
            optStartAction = limiter.getCmd(attr);
        } else if (id.equals("opt_stop")) {
            optStopAction = limiter.getCmd(attr);
        } else if (id.equals("init")) {
            initAction = limiter.getCmd(attr);
        } else if (id.equals("restore")) {
            // Replaces the default restore object for the primary mode; restoretwo does the same
            // for the second mode.
            restoreState = SceneRestore.get(attr, 0);
        } else if (id.equals("restoretwo")) {
            restoreStateTwo = SceneRestore.get(attr, 0);
        } else if (id.equals("limit_input")) {
            int val = Integer.valueOf(attr);
            limitInputEnabled = (val > 0);
        } else if (id.equals("input_start")) {
            inputStartAction = limiter.getCmd(attr);
        } else if (id.equals("input_stop")) {
            inputStopAction = limiter.getCmd(attr);
        } else if (id.equals("start_retrict")) {
            startRestrictAction = limiter.getCmd(attr);
        } else if (id.equals("stop_retrict")) {
            stopRestrictAction = limiter.getCmd(attr);
        } else if (id.equals("perf_enter")) {
            perfEnterActions = limiter.getPerfs(attr);
        }
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean optimized)
            throws IllegalArgumentException
    {
        String path = null;
        String startNode = null;
        String stopNode = null;

        // Reads path, nodestart and nodestop from the current element; other attributes are only
        // logged, and a later duplicate overwrites an earlier one.
        int cnt = parser.getAttributeCount();
        for(int k = 0; k < cnt; k++) {
            String id = parser.getAttributeName(k);
            String  attr = parser.getAttributeValue(k);

            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", id + " = " + attr);
            }

            if (id.equals("path")) {
                path = attr;
            } else if (id.equals("nodestart")) {
                startNode = attr;
            } else if (id.equals("nodestop")) {
                stopNode = attr;
            }
        }

        // A node is added on every call even when path is missing; runPathNodes skips such nodes
        // later.
        PathNode node = new PathNode(path, startNode, stopNode);

        if (pathNodes == null) {
            pathNodes = new ArrayList<PathNode>();
        }

        pathNodes.add(node);
    }

    /**
     * Non-static holder whose fields runPathNodes reads directly; any of its three strings may be
     * null.
     */
    class PathNode {
        private String path;
        private String startNode;
        private String stopNode;

        PathNode(String path, String startNode, String stopNode) {
            this.path = path;
            this.startNode = startNode;
            this.stopNode = stopNode;
        }
    }

    public final class NormalHandler extends Handler
    {
        public NormalHandler(Looper looper) {
            // Passing true marks this handler's messages asynchronous, with no callback; they run
            // on SceneMonitor2's looper.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Once the delay has elapsed, event paths open, and restrict and path start
                    // values are applied unconditionally; exactly one outcome follows: no entry
                    // while SceneMonitor2.enabled and the screen state are both true, input
                    // limiting when input pause meets active input, or entering the mode.
                    delayElapsed = true;
                    applyRestrict(true);
                    runPathNodes(true);
                    if (com.vivo.pem.scene.SceneMonitor2.enabled && StateBase.SCREEN) {
                        if (PemCore.isAndroid9) {
                            VLog.v("NormalPly", "high cpu, no to enter " + name);
                        }
                    } else if (inputPause && StateBase.INPUTING) {
                        if (limitInputEnabled) {
                            applyInputLimit(true);
                        }
                    } else {
                        enterNormal();
                    }
                    break;

                case 1:
                    // arg1 above zero applies the input limit and any other value lifts it; event
                    // 8 sends 1.
                    if (msg.arg1 > 0) {
                        applyInputLimit(true);
                    } else {
                        applyInputLimit(false);
                    }
                    break;
            }
        }
    }
}

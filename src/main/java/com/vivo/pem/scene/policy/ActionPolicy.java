/*
 * Runs a scene action after a delay: dispatch schedules message 1 on the SceneMonitor2 looper, and
 * the handler then calls enter. enter applies the start command and writes each entry's start
 * value to its path. accept cancels a pending message and calls quit, which applies the stop
 * command and the stop values. The enabled flag guards dispatch and accept against repeats, while
 * running guards enter and quit, so a stop that arrives before the delay ends applies nothing.
 * Commands and timings come from setAttribute, and path entries come from repeated parseArgs
 * calls.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class ActionPolicy extends Policy {
    /**
     * True between enter and quit. Unlike enabled, it is not set until the delayed message has
     * fired.
     */
    private boolean running = false;
    /**
     * Delay in milliseconds for a positive event, and the upper bound of the computed delay; set
     * by the coldtime attribute.
     */
    private long coldTime = 30000;
    /**
     * Lower bound in milliseconds for the computed delay; set by the warmtime attribute.
     */
    private long warmTime = 1000;

    /**
     * Delay chosen by the last dispatch; it is read only by the log line.
     */
    private long waitTime = 0;
    private CmdLimiter.Cmd startCmd = null;
    private CmdLimiter.Cmd stopCmd = null;
    private CmdLimiter.Cmd initCmd = null;
    /**
     * Stays null until parseArgs runs; until then applyCommands does nothing.
     */
    private List<PathNodeEntry> entries = null;

    /**
     * Told of each transition: enter calls its exit and quit calls its enter. The restore
     * attribute replaces it.
     */
    private SceneRestore policyState = SceneRestore.getDefault();

    public ActionPolicy(String name) {
        super(name);
    }

    @Override
    public boolean dispatch(int event, Object extra) {
        if (enabled) return true;

        // A positive event waits the full coldTime. Otherwise lastTime - totalTimeLast is
        // subtracted from coldTime, with warmTime as the floor: with 30000 and 1000, a difference
        // of 25000 gives 5000 and 29500 gives 500, raised to 1000. extra must be a State.PackageState
        // here.
        if (event > 0) {
            waitTime = coldTime;
        } else {
            StateBase.PackageState info = (State.PackageState) extra;
            waitTime = coldTime - (info.lastTime - info.totalTimeLast);
            if (waitTime < warmTime) waitTime = warmTime;
        }

        handler.sendMessageDelayed(handler.obtainMessage(1, extra), waitTime);
        enabled = true;
        if (PemCore.isAndroid9) {
            VLog.v("ActionPly", "start " + name + ", waitTime = " + waitTime);
        }
        return true;
    }

    @Override
    public boolean accept(Object extra) {
        if (!enabled) return true;
        enabled = false;
        // Removing message 1 keeps a pending enter from firing after the stop; quit does nothing
        // if enter never ran.
        handler.removeMessages(1);
        quit();
        if (PemCore.isAndroid9) {
            VLog.v("ActionPly", "stop " + name);
        }
        return true;
    }

    @Override
    public boolean handleEvent(int event, int value, Object object) {
        return true;
    }

    @Override
    public Object handle(int code, Object o) {
        // Code 100 posts the init command to run on the policy's looper. Other codes are ignored,
        // and null is always returned.
        switch (code) {
            case 100:
                if (initCmd != null) {
                    handler.post(new Policy.InitTask(name, initCmd));
                }
                break;
            default:
                break;
        }
        return null;
    }

    private void enter() {
        // Repeated enter messages apply the start command and node values only once until quit
        // runs.
        if (running) return;

        limiter.limit(startCmd);

        applyCommands(true);

        running = true;
        policyState.exit();

        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", "enter " + name);
    }

    private void quit() {
        // Does nothing unless enter ran, so an accept before the delay expires applies no stop
        // command.
        if (!running) return;

        limiter.limit(stopCmd);

        applyCommands(false);

        running = false;
        policyState.enter();

        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", "quit " + name);
    }

    private void applyCommands(boolean increase) {
        // change nodes
        List<PathNodeEntry> list = entries;
        if (list == null) {
            return;
        }
        // Entries without a path are skipped, as is a missing start or stop value for the
        // direction being applied.
        for (PathNodeEntry entry : list) {
            if (entry.path != null) {
                if (increase) {
                    if (entry.nodeStart != null) {
                        PemUtils2.writeNodeValue(entry.nodeStart, entry.path);
                    }
                } else {
                    if (entry.nodeStop != null) {
                        PemUtils2.writeNodeValue(entry.nodeStop, entry.path);
                    }
                }
            }
        }
    }

    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        // Unknown keys are ignored. A non-numeric coldtime or warmtime makes Long.valueOf throw
        // NumberFormatException, which is an IllegalArgumentException.
        if (key.equals("start")) {
            startCmd = limiter.getCmd(value);
        } else if (key.equals("stop")) {
            stopCmd = limiter.getCmd(value);
        } else if (key.equals("coldtime")) {
            coldTime = Long.valueOf(value);
        } else if (key.equals("warmtime")) {
            warmTime = Long.valueOf(value);
        } else if (key.equals("init")) {
            initCmd = limiter.getCmd(value);
        } else if (key.equals("restore")) {
            policyState = SceneRestore.get(value, 0);
        }
    }

    // reads the path, nodestart and nodestop attributes of one entry
    @Override
    public void parseArgs(XmlPullParser xpp, boolean count) throws IllegalArgumentException {
        int size = xpp.getAttributeCount();
        String path = null;
        String nodeStart = null;
        String nodeStop = null;

        for (int i = 0; i < size; i++) {
            final String value = xpp.getAttributeName(i);
            String type = xpp.getAttributeValue(i);
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", value + " = " + type);
            }
            if (value.equals("path")) {
                path = type;
            } else if (value.equals("nodestart")) {
                nodeStart = type;
            } else if (value.equals("nodestop")) {
                nodeStop = type;
            }
        }

        // Each call appends one entry, so entries keep document order; attributes that are not
        // present stay null.
        PathNodeEntry entry = new PathNodeEntry(path, nodeStart, nodeStop);
        if (entries == null) {
            entries = new ArrayList<PathNodeEntry>();
        }
        entries.add(entry);
    }

    /**
     * One path, with the values written to it on enter and on quit.
     */
    class PathNodeEntry {
        private String path;
        private String nodeStart;
        private String nodeStop;

        PathNodeEntry(String path, String start, String stop) {
            this.path = path;
            this.nodeStart = start;
            this.nodeStop = stop;
        }
    }

    /**
     * Bound to the SceneMonitor2 looper, so enter runs on that thread.
     */
    public ActionHandler handler = new ActionHandler(SceneMonitor2.getLooper());

    public final class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            // Only message 1, sent by dispatch, does anything.
            if (message.what == 1) {
                enter();
            }
        }
    }
}

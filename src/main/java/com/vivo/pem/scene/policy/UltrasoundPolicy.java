/*
 * Reacts to video recording in configured camera activities. While recording, it turns ultrasound
 * off through AudioSystem, applies the "start" limiter command and node values, and can cap the
 * HBM limit; it reverses these when recording ends. dispatch stores the package state and enables
 * the policy, handleEvent recomputes recording or adjusts the CPU limit as events arrive, and
 * accept disables the policy and runs one last recompute to undo active limits. setCpuLimit and
 * setUltrasound compare against cached state, so repeating the same value does nothing.
 */
package com.vivo.pem.scene.policy;

import android.media.AudioSystem;
import android.os.SystemProperties;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class UltrasoundPolicy extends Policy {

    private CmdLimiter.Cmd initConfig = null;
    private CmdLimiter.Cmd startConfig = null;
    private CmdLimiter.Cmd stopConfig = null;
    private String videoActivity = "";
    private String newActivity = "";
    /**
     * -1 means unknown, so the next setUltrasound call always reaches AudioSystem.
     */
    private int ultrasoundState = -1;
    private boolean cpuLimited = false;
    /**
     * Package state from dispatch; every recompute reads it, so it must be set while the policy is
     * enabled.
     */
    private State.PackageState ps = null;
    private boolean recording = false;
    /**
     * True while the recording effects are applied, so their undo runs only once when recording
     * stops.
     */
    private boolean hasClosed = false;
    private boolean hbmEnabled = false;
    /**
     * HBM limit read on the first recording start and restored when recording ends; an hbmLimit of
     * -1 turns the HBM step off.
     */
    private int savedHbm = -1;
    private int hbmLimit = -1;
    private List<NodeConfig> nodes = null;

    /**
     * One node entry from parseArgs: nodeStart is written to path when limiting starts and
     * nodeStop when it ends; either may be null.
     */
    class NodeConfig {
        private String path;
        private String nodeStart;
        private String nodeStop;

        NodeConfig(String path, String nodeStart, String nodeStop) {
            this.path = path;
            this.nodeStart = nodeStart;
            this.nodeStop = nodeStop;
        }
    }

    public UltrasoundPolicy(String name) {
        super(name);
    }

    @Override
    public Object handle(int cmd, Object data) {
        // Command 100 posts an InitTask with the "init" limiter command to the SceneMonitor2
        // handler; any other command, or a missing init command, does nothing.
        if (cmd == 100 && initConfig != null) {
            SceneMonitor2.getHandler().post(new InitTask(name, initConfig));
        }
        return null;
    }

    /**
     * Clearing enabled before updateRecording makes recording false, so active limits, the HBM cap
     * and the ultrasound state are undone. ps is cleared only afterwards, because updateRecording
     * reads it.
     */
    @Override
    public boolean accept(Object data) {
        if (!enabled)
            return true;

        enabled = false;
        updateRecording();
        ps = null;
        ultrasoundState = -1;
        hasClosed = false;

        if (PemCore.isAndroid9) {
            VLog.v("TmmPly", name + " stop");
        }

        return true;
    }

    /**
     * Returns false and stays disabled when no package state is given. Enabling does not recompute
     * recording; that waits for the next event.
     */
    @Override
    public boolean dispatch(int cmd, Object data) {
        if (enabled)
            return true;

        ps = (State.PackageState) data;
        if (ps == null)
            return false;

        if (PemCore.isAndroid9)
            VLog.v("TmmPly", name + " start");

        enabled = true;

        return true;
    }

    /**
     * Writes each node's start or stop value in config order, skipping entries without a path and
     * null values.
     */
    private void applyNodes(boolean start) {
        if (nodes == null)
            return;

        Iterator<NodeConfig> it = nodes.iterator();
        while (it.hasNext()) {
            NodeConfig nc = it.next();
            if (nc.path == null)
                continue;

            if (start) {
                if (nc.nodeStart != null)
                    PemUtils2.writeNodeValue(nc.nodeStart, nc.path);
            } else {
                if (nc.nodeStop != null)
                    PemUtils2.writeNodeValue(nc.nodeStop, nc.path);
            }
        }
    }

    /**
     * Ignores events while disabled and always returns true. Ids 11 and 32 recompute recording, 9
     * re-applies the CPU limit only while recording, and 8 lifts it unconditionally.
     */
    @Override
    public boolean handleEvent(int cmd, int arg, Object data) {
        if (!enabled)
            return true;

        switch (cmd) {
            case 11:
            case 32:
                updateRecording();
                break;
            case 9:
                if (recording)
                    setCpuLimit(true);
                break;
            case 8:
                setCpuLimit(false);
                break;
            default:
                break;
        }

        return true;
    }

    private void updateRecording() {
        if (PemCore.isAndroid9) {
            VLog.v("TmmPly", ps.lastActivity + ", camera = " + ps.cameraOpen
                    + ", run = " + enabled + ", RECORD = " + (int) ps.appState.stateFlags[0] + ", INPUTING = " + StateBase.INPUTING + ", mHasClose = " + hasClosed);
        }

        // Recording means enabled, the camera open, and the last activity equal to videoActivity
        // or newActivity.
        recording = enabled && ps.cameraOpen && (videoActivity.equals(ps.lastActivity)
                || newActivity.equals(ps.lastActivity));
        // A recording pass sends message 51 with arg 1 at once, turns ultrasound off, limits the
        // CPU unless input is active, and caps HBM. The HBM value is saved only on the first pass,
        // so later passes do not save the cap itself.
        if (recording) {
            boolean firstStart = !hasClosed;
            hasClosed = true;
            PolicyUtils.sendDelayedMessage(51, 1, 0, name, 0L);
            setUltrasound(0);
            if (!StateBase.INPUTING) {
                setCpuLimit(true);
            }
            if (hbmEnabled) {
                if (firstStart)
                    savedHbm = HbmUtils.getLimit();
                HbmUtils.setLimit(hbmLimit);
            }
        } else if (hasClosed) {
            hasClosed = false;
            PolicyUtils.sendDelayedMessage(51, 0, 0, name, 0L);

            // After recording, ultrasound is only reset to unknown when both the camera and the
            // record flag are off. Otherwise it is turned back on only if sys.sensor.ultra.enabled
            // is "1" and no headset is connected.
            if (!ps.cameraOpen && ps.appState.stateFlags[0] <= 0)
                ultrasoundState = -1;
            else {
                boolean sensorset = "1".equals(SystemProperties.get("sys.sensor.ultra.enabled", "0"));
                if (PemCore.isAndroid9)
                    VLog.v("TmmPly", "sensorset = " + sensorset + ", HEADSET = " + StateBase.HEADSET);
                if (sensorset && !StateBase.HEADSET)
                    setUltrasound(1);
            }
            setCpuLimit(false);
            if (hbmEnabled) {
                HbmUtils.setLimit(savedHbm);
            }
        }
    }

    /**
     * Acts only on a change: limiting applies startConfig and the node start values, and lifting
     * applies stopConfig and the node stop values.
     */
    private void setCpuLimit(boolean limit) {
        if (cpuLimited != limit) {
            cpuLimited = limit;
            CmdLimiter.Cmd cmd = limit ? startConfig : stopConfig;
            limiter.limit(cmd);
            applyNodes(limit);

            if (PemCore.isAndroid9)
                VLog.v("TmmPly", "limitCpu to " + limit);
        }
    }

    private void setUltrasound(int enable) {
        if (ultrasoundState != enable) {
            ultrasoundState = enable;
            AudioSystem.setParameters("audio_ultrasound_enable=" + enable);

            if (PemCore.isAndroid9)
                VLog.v("TmmPly", name + "set ultrasound_enable to " + enable);
        }
    }

    /**
     * Unknown keys are ignored. A limitHbm value that is not an integer throws
     * NumberFormatException, a subclass of IllegalArgumentException; -1 switches the HBM cap off.
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (key.equals("init")) {
            initConfig = limiter.getCmd(value);
        } else if (key.equals("videoActivity")) {
            videoActivity = value;
        } else if (key.equals("start")) {
            startConfig = limiter.getCmd(value);
        } else if (key.equals("stop")) {
            stopConfig = limiter.getCmd(value);
        } else if (key.equals("limitHbm")) {
            hbmLimit = Integer.parseInt(value);
            hbmEnabled = (hbmLimit != -1);
        } else if (key.equals("newActivity")) {
            newActivity = value;
        }
    }

    /**
     * Each element adds one NodeConfig built from its path, nodestart and nodestop attributes,
     * with absent ones left null; encodeArg is not read.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean encodeArg)
            throws IllegalArgumentException {
        int N = parser.getAttributeCount();
        String path = null;
        String nodestart = null;
        String nodestop = null;

        for (int i = 0; i < N; i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (PemCore.isAndroid9)
                VLog.v("TmmPly", attr + " = " + value);
            if (attr.equals("path")) {
                path = value;
            } else if (attr.equals("nodestart")) {
                nodestart = value;
            } else if (attr.equals("nodestop")) {
                nodestop = value;
            }
        }

        NodeConfig nc = new NodeConfig(path, nodestart, nodestop);
        if (nodes == null) {
            nodes = new ArrayList<NodeConfig>();
        }
        nodes.add(nc);
    }

}

/*
 * Runs a per-scene temperature loop that picks commands and node values by temperature band. Each
 * parseArgs call adds a level keyed by scene type, and setAttribute sets the node path. dispatch
 * selects the level for a scene type and starts a message loop on the SceneMonitor2 looper that
 * calls applyLevel every 10 seconds. accept removes the loop and applies the level's stop command.
 * One shared instance comes from obtain, and isActive reports whether a given scene type is the
 * one running.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class TempCheckPolicy extends Policy {
    private String path;

    /**
     * Level chosen by dispatch, which applyLevel reads on each tick.
     */
    private TempLevelConfig currentLevel = null;
    /**
     * Levels keyed by scene type; a duplicate scene type replaces the earlier entry.
     */
    private HashMap<Integer, TempLevelConfig> levels = new HashMap<Integer, TempLevelConfig>();
    private TempCheckHandler handler = null;

    /**
     * Last command and node value applied, so each is reapplied only when the band changes; accept
     * clears both.
     */
    private CmdLimiter.Cmd currentCmd = null;
    private String currentNode = null;
    private static TempCheckPolicy instance = null;

    public TempCheckPolicy(String name) {
        super(name);
        handler = new TempCheckHandler(SceneMonitor2.getLooper());
    }

    public static Policy obtain(String name) {
        if (PemCore.isAndroid9) {
            VLog.v("TempCheckPolicy", " TempCheckPolicy obtain " + name);
        }
        // The first call creates the instance and registers it with SceneMonitor2 as the GPU
        // policy; later calls only rename it.
        if (instance == null) {
            instance = new TempCheckPolicy(name);
            SceneMonitor2.setGpuPolicy(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    @Override
    public Object handle(int code, Object object) {
        return null;
    }

    public boolean isActive(int sceneType) {
        return (enabled && currentLevel != null && currentLevel.sceneType == sceneType);
    }

    @Override
    public boolean handleEvent(int cmd, int value, Object extra) {
        return true;
    }

    @Override
    public boolean accept(Object extra) {
        // Ends the check loop; the stop command runs only if a level was chosen, which enabled
        // implies, and the next run applies its first band whatever this one left.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (!enabled) return true;
        if (currentLevel == null)
            return true;
        limiter.limit(currentLevel.stopCmd);
        currentCmd = null;
        currentNode = null;
        enabled = false;
        if (PemCore.isAndroid9) {
            VLog.v("TempCheckPolicy", name + "tempcheck  stop");
        }
        return true;
    }

    @Override
    public boolean dispatch(int sceneType, Object extra) {
        if (enabled) return true;
        if (PemCore.isAndroid9) {
            VLog.v("TempCheckPolicy", name + "tempcheck start " + sceneType);
        }
        // An unknown scene type leaves the policy disabled, so a later dispatch can still start
        // it.
        if (!levels.containsKey(sceneType)) return true;
        currentLevel = levels.get(sceneType);
        enabled = true;
        // The first check runs 10 seconds after the start.
        handler.sendMessageDelayed(handler.obtainMessage(1), 10*1000L);
        return true;
    }

    private void applyLevel() {
        int temp = readTemp();
        String strNode = null;
        CmdLimiter.Cmd cmd = null;
        // With temp 30-40-45: below 40 uses the stop command and node, 40 to 44 uses level 0, and
        // 45 and up uses level 1.
        if (temp < currentLevel.temps[1]) {
            cmd = currentLevel.stopCmd;
            strNode = currentLevel.nodeStop;
        } else if (temp >= currentLevel.temps[1] && temp < currentLevel.temps[2]) {
            cmd = currentLevel.levelCmds[0];
            strNode = currentLevel.levelNodes[0];
        } else if (temp >= currentLevel.temps[2]) {
            cmd = currentLevel.levelCmds[1];
            strNode = currentLevel.levelNodes[1];
        }

        // Command and node are compared separately, so a band with a new node but the same command
        // still writes the node.
        if (cmd != null && cmd != currentCmd) {
            limiter.limit(cmd);
            currentCmd = cmd;
        }
        if (strNode != null && !strNode.equals(currentNode)) {
            PemUtils2.writeNodeValue(strNode, path);
            currentNode = strNode;
        }
    }

    private int readTemp() {
        try {
            if (PemCore.thermalTempPath == null) {
                PemUtils2.INSTANCE.isEnabled();
            }
            // thermalTempPath is checked again after the call above; if it is still null the fallback of
            // 30 is returned.
            if (PemCore.thermalTempPath != null) {
                String strTemp = PemCore.readFirstLine(PemCore.thermalTempPath);
                if (strTemp == null) {
                    if (PemCore.isAndroid9) {
                        VLog.d("TempCheckPolicy", "failed to obtain NTC temmperature, just return a normal value");
                    }
                    return 30;
                }
                // Readings longer than three characters lose their last three: 42500 gives 42,
                // while 425 is kept whole and, being above 90, becomes 30.
                int temp = Integer.parseInt(
                        strTemp.length() > 3 ?
                                strTemp.substring(0, strTemp.length() - 3) : strTemp);
                return (temp <= 90) ? temp : 30;
            }
        } catch (Exception e) {
            // A non-numeric line or a read error is logged and falls through to 30.
            VLog.e("SceneMonitor",e.getMessage());
        }
        return 30;
    }

    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        // Sets the node file that applyLevel writes; other keys are ignored.
        if (key.equals("path")) {
            this.path = value;
        }
    }

    // reads one level entry: scenetype, temp thresholds, level and stop commands and node values
    @Override
    public void parseArgs(XmlPullParser xpp, boolean count) throws IllegalArgumentException {
        // Without a scenetype attribute, the level is stored under -1.
        TempLevelConfig level = new TempLevelConfig(-1);

        int size = xpp.getAttributeCount();
        for (int i = 0; i < size; i++) {
            final String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", name + " = " + value);
            }

            if (name.equals("temp")) {
                try {
                    // Up to four dash-separated numbers fill temps in order. A bad number stops
                    // parsing there and keeps the values already read.
                    String[] strTemps = value.split("-");
                    for (int j = 0; j < strTemps.length && j < 4; j++) {
                        level.temps[j] = Integer.parseInt(strTemps[j]);
                    }
                } catch (Exception e) {
                    VLog.e("TempCheckPolicy", e.toString());
                }
            } else if (name.equals("level0")) {
                level.levelCmds[0] = limiter.getCmd(value);
            } else if (name.equals("level1")) {
                level.levelCmds[1] = limiter.getCmd(value);
            } else if (name.equals("level2")) {
                level.levelCmds[2] = limiter.getCmd(value);
            } else if (name.equals("stop")) {
                level.stopCmd = limiter.getCmd(value);
            } else if (name.equals("nodelevel0")) {
                level.levelNodes[0] = value;
            } else if (name.equals("nodelevel1")) {
                level.levelNodes[1] = value;
            } else if (name.equals("nodelevel2")) {
                level.levelNodes[2] = value;
            } else if (name.equals("nodestop")) {
                level.nodeStop = value;
            } else if (name.equals("scenetype")) {
                // A non-numeric scenetype throws NumberFormatException out of parseArgs, and the
                // level is not stored.
                level.sceneType = Integer.parseInt(value);
            }
        }

        levels.put(level.sceneType, level);
    }

    class TempLevelConfig {
        private int sceneType;
        private int temps[] = null;
        private CmdLimiter.Cmd levelCmds[] = null;
        private String levelNodes[] = null;
        private CmdLimiter.Cmd stopCmd = null;
        private String nodeStop;

        /**
         * Arrays start zeroed or null, so bands, commands and nodes missing from the entry stay 0
         * or null.
         */
        public TempLevelConfig(int id) {
            sceneType = id;
            temps = new int[] {0, 0, 0, 0};
            levelCmds = new CmdLimiter.Cmd[3];
            levelNodes = new String[3];
        }
    }

    public final class TempCheckHandler extends Handler {
        public TempCheckHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            State.PackageState pkg = (State.PackageState) message.obj;
            switch (message.what) {
                case 1:
                    applyLevel();
                    // The loop reposts itself every 10 seconds until accept removes message 1.
                    handler.sendEmptyMessageDelayed(1, 10*1000L);
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Watches core temperature while a listed camera activity is in front and applies commands as the
 * temperature crosses a threshold. One shared instance comes from obtain. dispatch and handleEvent
 * decide whether checking is needed. When that answer changes, they start or drop a message loop
 * on the SceneMonitor2 looper that calls checkTemp every cycleDelay milliseconds. checkTemp
 * applies the start command at or above enterTemp, and the stop command at two below it once a
 * high reading was seen. The quit command runs when checking stops being needed or when accept
 * ends the policy. needCycle, lastNeedCycle and inHighTemp are static and shared with the handler.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class SceneTempCheckPolicy extends Policy {

    /**
     * Milliseconds between temperature checks.
     */
    private int cycleDelay  = 30000;
    /**
     * Whether the check loop should keep running; the handler reads it before each check.
     */
    public static boolean needCycle = false;
    /**
     * Value of needCycle when the loop was last started or dropped, so the loop is touched only on
     * a change.
     */
    public static boolean lastNeedCycle = needCycle;
    /**
     * Set when the start command is chosen; the stop command can be chosen only while it is set.
     */
    public static boolean inHighTemp = false;
    /**
     * Threshold from the entertemp attribute. Without that attribute it stays 0, so any reading of
     * 0 or more chooses the start command.
     */
    private int enterTemp = 0;
    private SceneTempCheckHandler handler = null;

    private CmdLimiter.Cmd stopCmd = null;
    private CmdLimiter.Cmd startCmd = null;
    private CmdLimiter.Cmd quitCmd = null;
    /**
     * Last command handed to the limiter by checkTemp or quitCmd, so a repeated choice is not
     * applied again.
     */
    private CmdLimiter.Cmd lastCmd = null;

    private static SceneTempCheckPolicy instance = null;

    public SceneTempCheckPolicy(String name) {
        super(name);
        handler = new SceneTempCheckHandler(SceneMonitor2.getLooper());
    }

    public static Policy obtain(String name) {
        if (PemCore.isAndroid9) {
            VLog.v("SceneTempCheckPolicy", "SceneTempCheckPolicy obtain " + name);
        }
        // The first call creates the instance and registers it with SceneMonitor2 as the
        // brightness policy; later calls only rename it.
        if (instance == null) {
            instance = new SceneTempCheckPolicy(name);
            SceneMonitor2.setBrightnessPolicy(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    @Override
    public boolean dispatch(int event, Object extra) {
        if (enabled) return true;
        if (PemCore.isAndroid9) {
            VLog.v("SceneTempCheckPolicy", name + " SceneTempCheck start");
        }
        enabled = true;
        // Runs the first check as event 11 with the given package, which may start the loop.
        handleEvent(11, 0, extra);
        return true;
    }

    @Override
    public boolean accept(Object extra) {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        // The loop is dropped above, so the next start must see a change to post it again.
        needCycle = lastNeedCycle = false;
        // The quit command is applied even when the policy was not enabled.
        quitCmd();
        if (!enabled) return true;
        enabled = false;
        if (PemCore.isAndroid9) {
            VLog.v("SceneTempCheckPolicy", name + " stop");
        }
        return true;
    }

    @Override
    public Object handle(int code, Object o) {
        return null;
    }

    @Override
    public boolean handleEvent(int event, int value, Object obj) {
        // A null package falls back to State.CPKG; an obj of any other type fails the cast.
        State.PackageState pkg = (State.PackageState)obj;
        if (pkg == null) {
            pkg = State.CPKG;
        }
        switch (event) {
            case 11:
            case 28:
            case 32:
                // Only events 11, 28 and 32 are handled. Turning the need off applies the quit
                // command at once, before the loop message is removed.
                if (shouldTempCheck(pkg)) {
                    needCycle = true;
                } else if (needCycle) {
                    needCycle = false;
                    quitCmd();
                }
                if (PemCore.isAndroid9) {
                    VLog.v("SceneTempCheckPolicy", "pkg name:[" + (pkg == null ? "null" : pkg.packageName)
                                    + "], now need to cycle ? " + needCycle);
                }
                // When needCycle goes from false to true, any old message is removed and a new one
                // is posted after 30000 ms. From true to false, the message is only removed. When
                // it is unchanged, the running loop is left alone.
                if (lastNeedCycle != needCycle) {
                    lastNeedCycle = needCycle;
                    handler.removeMessages(1);
                    if (needCycle) {
                        handler.sendMessageDelayed(handler.obtainMessage(1, 0, 0, pkg), cycleDelay);
                    }
                } else {
                    if (PemCore.isAndroid9) {
                        VLog.v("SceneTempCheckPolicy", "last and new state is same:" + needCycle + ", so skip this state.");
                    }
                }
                break;
            default:
                break;
        }
        // Always returns false.
        return false;
    }

    public boolean shouldTempCheck(State.PackageState pkg) {
        // True only when not in multi-screen mode, the package has a tempCheckActivities list, its
        // camera is open, sceneTempCheck is set and lastActivity is in that list. Every other case
        // falls through to false.
        if (!State.MULTI_SCREEN && pkg != null) {
            SceneMonitor2.SceneConfig2 config = pkg.processRecordState.sceneState;
            if (config.tempCheckActivities != null) {
                boolean result =
                                pkg.cameraOpen
                                && config.sceneTempCheck
                                && config.tempCheckActivities.contains(
                                                pkg.lastActivity);
                if (PemCore.isAndroid9) {
                    VLog.v("SceneTempCheckPolicy",
                                    "open Camera:"
                                    + pkg.cameraOpen
                                    + ", sceneTempCheck:"
                                    + pkg.processRecordState.sceneState.sceneTempCheck
                                    + ", tempCheckActivity:["
                                    + pkg.processRecordState.sceneState.tempCheckActivities
                                    + "], cur activity:["
                                    + pkg.lastActivity + "]");
                }
                return result;
            }
        }
        if (PemCore.isAndroid9) {
            VLog.v("SceneTempCheckPolicy",
                            "Multi Screen:"
                            + State.MULTI_SCREEN
                            + ", pkg:"
                            + (pkg == null ? "null" : pkg.packageName)
                            + ", tempCheckActivity:"
                            + (pkg == null ? "null" : pkg.processRecordState.sceneState.tempCheckActivities));
        }
        return false;
    }

    public void quitCmd() {
        // Does nothing when no quit command was configured.
        if (quitCmd != null) {
             if (PemCore.isAndroid9) {
                    VLog.v("SceneTempCheckPolicy", "quit SceneTempCheck, cmd: " + quitCmd.name);
             }
             limiter.limit(quitCmd);
             // Recording it means the next checkTemp that chooses the start command applies it
             // again.
             lastCmd = quitCmd;
        }
    }

    public void checkTemp() {
        int temp = TemperatureMonitor.getCoreTemp();
        CmdLimiter.Cmd cmd = null;
        // With enterTemp 45: 46 chooses start; 44 chooses nothing; 43 chooses stop after a high
        // reading and nothing without one.
        if (temp >= enterTemp) {
            cmd = startCmd;
            inHighTemp = true;
            VLog.v("SceneTempCheckPolicy", "enter SceneTempCheck for high temp :" + temp);
        } else if ((temp <= enterTemp -2) && inHighTemp) {
            cmd = stopCmd;
            inHighTemp = false;
            VLog.v("SceneTempCheckPolicy", "not enter SceneTempCheck for low temp :" + temp);
        }

        if (PemCore.isAndroid9) {
            VLog.v("SceneTempCheckPolicy", "cur temp:" + temp + ", last cmd:" + (lastCmd == null ? "null" : lastCmd.name)
                    + ", this cmd:" + (cmd == null ? "null" : cmd.name));
        }
        // A null choice, or the same command as last time, applies nothing.
        if (cmd == lastCmd) {
            return;
        }
        if (cmd != null) {
            limiter.limit(cmd);
            lastCmd = cmd;
        }
    }

    @Override
    public void setAttribute(String name, String value) throws IllegalArgumentException {
        // A non-numeric entertemp throws NumberFormatException; unknown names are ignored.
        if (name.equals("entertemp")) {
            enterTemp = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.v("SceneTempCheckPolicy", "SceneTempCheck enter temp is : " + enterTemp);
            }
        } else if (name.equals("start")) {
            startCmd = limiter.getCmd(value);
        } else if (name.equals("stop")) {
            stopCmd = limiter.getCmd(value);
        } else if (name.equals("quit")) {
            quitCmd = limiter.getCmd(value);
        }
    }

    /**
     * Entries are ignored; all configuration comes from setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser xpp, boolean count) throws IllegalArgumentException {
    }

    public final class SceneTempCheckHandler extends Handler {
        public SceneTempCheckHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (PemCore.isAndroid9) {
                    VLog.v("SceneTempCheckPolicy", "is continue to cycle ? " + needCycle);
                }
                // The loop reposts itself with the same package only while needCycle holds; once
                // it is false, the next message ends the loop.
                if (needCycle) {
                    checkTemp();
                    handler.sendMessageDelayed(handler.obtainMessage(1, 0, 0, message.obj), cycleDelay);
                }
            }
        }
    }
}

/*
 * Sets a package's display frame rate from its FpsConfig, and can hold that rate back until the
 * device is hot. Events 0 and 11 end any running scene, bump switchCount and queue handler message
 * 0, which applies the config only if no newer switch has happened. Events 9 and 8 toggle between
 * the config's fps and dfps. When considerConfig is positive, applyFps parks the rate in
 * pendingFps and polls the thermal file through message 1 until two readings reach thermalHigh.
 * Message 2 moves the rate in steps; all handler work runs on SceneMonitor2's looper.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2.FpsConfig;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class SceneFpsPolicy extends Policy {

    private final int modeOff = 0;
    private final int modeOn = 1;
    private final int modeLimit = 2;

    /**
     * Shared instance: getInstance creates it once, registers it through
     * SceneMonitor2.setVideoPolicy2, and afterwards only renames it.
     */
    private static SceneFpsPolicy instance;

    /**
     * Set when message 0 applies a config, and reset by a switch, a low reported rate or accept.
     * Events 9 and 8 act only while it is set.
     */
    private boolean sceneActive = false;
    /**
     * True while the fps value is in force and event 8 should switch to dfps.
     */
    private boolean awaitingResume = false;

    /**
     * Delays in ms before message 0 applies a config: activityDelay after event 11, uidDelay after
     * event 0.
     */
    private long activityDelay = 3000L;
    private long uidDelay = 3000L;
    /**
     * Interval in ms between thermal polls.
     */
    private long thermalTime = 10000L;

    /**
     * The cap engages after two consecutive readings at or above thermalHigh and releases after
     * two at or below thermalLow.
     */
    private int thermalLow = 38;
    private int thermalHigh = 42;

    /**
     * Generation counter. Each switch increments it and message 0 carries the value in arg1, so a
     * message queued before a later switch is ignored.
     */
    private int switchCount = 0;

    /**
     * Config of the current scene; its fps and dfps may be overwritten in place when boostLevel
     * applies.
     */
    public FpsConfig currentArgs = null;
    /**
     * Target last accepted by applyFps; message 2 keeps stepping toward it.
     */
    private int currentFps = 0;
    /**
     * Copied from considerConfig when a scene starts. While it is positive, rates pass through the
     * thermal gate in applyFps.
     */
    private int activeFrames = 0;

    /**
     * Rate last sent while stepping, and the starting point of the next step.
     */
    private int lastFps = 0;
    private int stepFps = 3;

    // -1 means thermal polling is not running
    private int lastThermal = -1;
    /**
     * Rate held back by the thermal gate, sent when the cap engages.
     */
    private int pendingFps = 0;
    /**
     * Consecutive polls with activeFrames at 0; the third one stops polling.
     */
    private int thermalRetries = 0;
    private boolean tempReached = false;

    private boolean initialized = false;
    /**
     * True means rates are set directly. A positive stepset attribute value turns stepping on.
     */
    private boolean stepSet = true;
    private long stepTime = 1000L;

    // Constructors
    public SceneFpsPolicy(String type) {
        super(type);
    }

    /**
     * Field initialisers run before the constructor body, so the handler exists before any method
     * is called.
     */
    private ThermalHandler handler = new ThermalHandler(SceneMonitor2.getLooper());

    public static Policy getInstance(String type) {
        if (instance == null) {
            instance = new SceneFpsPolicy(type);
            SceneMonitor2.setVideoPolicy2(instance);
        } else {
            instance.name = type;
        }
        return instance;
    }

    /**
     * When enabled, disables and goes back to rate 0. activeFrames is zeroed first so that
     * applyFps(0) skips the thermal gate. A queued message 0 is removed, and thermal polling stops
     * by itself after three polls with activeFrames at 0. Always returns true.
     */
    @Override
    public boolean accept(Object arg) {
        if (!this.enabled) {
            return true;
        }
        this.enabled = false;
        sceneActive = false;
        awaitingResume = false;
        handler.removeMessages(0);
        activeFrames = 0;
        applyFps(0);
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", "stop " + name);
        return true;
    }

    /**
     * When disabled, enables and replays the package as event 11 if it has an activity map, else
     * as event 0, then calls PolicyUtils.initPackageFrames. Always returns true.
     */
    @Override
    public boolean dispatch(int type, Object arg) {
        if (enabled) {
            return true;
        }
        enabled = true;
        if (arg != null) {
            State.PackageState app = (PackageState) arg;
            handleEvent(
                    app.processRecordState.sceneState.activityMap == null
                            ? 0
                            : 11,
                    0,
                    arg);
        }
        PolicyUtils.initPackageFrames();
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", "start " + name);
        return true;
    }

    @Override
    public boolean handleEvent(int what, int arg1, Object arg2) {
        State.PackageState app;
        switch (what) {
            case 0:
                app = (PackageState) arg2;
                // Event 0 acts only for packages without an activity map.
                if (app.processRecordState.sceneState.activityMap == null) {
                    // Incrementing first invalidates any message 0 still queued.
                    ++switchCount;
                    if (sceneActive) {
                        activeFrames = 0;
                        applyFps(0);
                        sceneActive = false;
                        awaitingResume = false;
                    }
                    currentArgs = app.processRecordState.sceneState.touchFps;
                    if (currentArgs != null) {
                        // Replaces both rates with the reported rate minus boostLevel, writing
                        // into the shared config. Example: frameFps 60, extra 50 and boostLevel 10
                        // give fps = dfps = 50. A boostLevel of 0, or a rate below extra, keeps
                        // the configured values.
                        if (app.frameFps >= currentArgs.extra && currentArgs.boostLevel != 0)
                            currentArgs.dfps = currentArgs.fps = app.frameFps - currentArgs.boostLevel;
                        // The handler does not read arg2.
                        handler.sendMessageDelayed(
                                handler.obtainMessage(0, switchCount, 1, currentArgs), uidDelay);
                        if (PemCore.isAndroid9) VLog.d("PEM_DFPS", "dfps app switch :"
                                + app.packageName + "args: " + currentArgs.fps + ", " + currentArgs.dfps);
                    }
                }
                break;
            case 11:
                if (sceneActive) {
                    activeFrames = 0;
                    applyFps(0);
                    sceneActive = false;
                    awaitingResume = false;
                }
                ++switchCount;
                app = (PackageState) arg2;
                SceneConfig2 g = app.processRecordState.sceneState;
                // A scene entry's config takes precedence. Otherwise touchFps is used, with the
                // same boostLevel override as event 0.
                if (g.entry == null) {
                    currentArgs = app.processRecordState.sceneState.touchFps;
                    if (currentArgs != null) {
                        if (app.frameFps >= currentArgs.extra
                                && currentArgs.boostLevel != 0)
                            currentArgs.dfps = currentArgs.fps = app.frameFps - currentArgs.boostLevel;
                    }
                } else currentArgs = app.processRecordState.sceneState.entry.config;
                if (currentArgs != null)
                    handler.sendMessageDelayed(handler.obtainMessage(0, switchCount, 0, currentArgs),
                            activityDelay);
                break;
            case 26:
                if (currentArgs != null) {
                    app = (PackageState) arg2;
                    if (app != null) {
                        app.frameFps = arg1;
                        // A rate at or above extra replays event 0 for the package; a lower rate
                        // ends the active scene and sets rate 0.
                        if (app.frameFps >= currentArgs.extra) {
                            handleEvent(0, 0, app);
                        }
                        else {
                            if (sceneActive) {
                                activeFrames = 0;
                                applyFps(0);
                                sceneActive = false;
                                awaitingResume = false;
                            }
                        }
                        PolicyUtils.savePackageFrame(app.packageName, app.frameFps);
                        if (PemCore.isAndroid9) VLog.v("SceneMonitor",
                                "dfps event E_GAME_FRAME app: " + app.packageName + ", fpsMode: " + arg1
                                        + ", curArg.minfps: "
                                        + (currentArgs != null ? currentArgs.extra : -1));
                    }
                }
                break;
            case 9:
                // Only while a scene is active: switches to the config's fps and arms event 8 to
                // return to dfps.
                if (sceneActive) {
                    awaitingResume = true;
                    applyFps(currentArgs.fps);
                }
                break;
            case 8:
                // Does nothing unless event 9 or message 0 armed it.
                if (awaitingResume) {
                    awaitingResume = false;
                    applyFps(currentArgs.dfps);
                }
                break;
        }
        return true;
    }

    @Override
    public Object handle(int i, Object arg) {
        switch (i) {
            // Posts one-time setup to the handler thread; InitRunnable ignores repeats.
            case 100:
                handler.post(new InitRunnable());
                break;
        }
        return null;
    }

    @Override
    public void setAttribute(String key, String value)
            throws IllegalArgumentException {
        // Values are parsed with Long.valueOf or Integer.valueOf and throw NumberFormatException
        // on bad input; unknown keys are ignored.
        if (key.equals("activity_delay")) {
            activityDelay = Long.valueOf(value);
        } else if (key.equals("uid_delay")) {
            uidDelay = Long.valueOf(value);
        } else if (key.equals("thermal_time")) {
            thermalTime = Long.valueOf(value);
        } else if (key.equals("thermal_low")) {
            thermalLow = Integer.valueOf(value);
        } else if (key.equals("thermal_high")) {
            thermalHigh = Integer.valueOf(value);
        } else if (key.equals("stepset")) {
            stepSet = Integer.valueOf(value) <= 0;
        } else if (key.equals("stepfps")) {
            stepFps = Integer.valueOf(value);
        } else if (key.equals("steptime")) {
            stepTime = Long.valueOf(value);
        }
    }

    /**
     * Moves lastFps one stepFps toward fps and reschedules message 2 until it arrives, snapping
     * once within one. Going down from 60 to 50 in steps of 3 sends 57, 54, then 50, since 51 - 1
     * <= 50. Going up from 30 to 40 sends 33, 36, 40. A zero on either side jumps straight to fps.
     */
    private void stepToFps(int fps) {
        if (fps == this.lastFps) {
            return;
        }
        if (fps <= 0 || this.lastFps <= 0) {
            this.lastFps = fps;
        } else if (fps > this.lastFps) {
            this.lastFps += this.stepFps;
            if (this.lastFps + 1 >= fps) {
                this.lastFps = fps;
            }
        } else {
            this.lastFps -= this.stepFps;
            if (this.lastFps - 1 <= fps) {
                this.lastFps = fps;
            }
        }
        PolicyUtils.setDFPS(this.lastFps);
        if (this.lastFps != fps) {
            // Message 2 steps toward currentFps rather than this fps, so a target set in the
            // meantime is followed.
            this.handler.sendEmptyMessageDelayed(2, this.stepTime);
        }
    }

    public final class ThermalHandler extends Handler {
        public ThermalHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Dropped when a newer switch has happened since it was queued, or when no
                    // config is attached.
                    if (switchCount == message.arg1 && message.obj != null) {
                        currentArgs = (SceneMonitor2.FpsConfig) message.obj;
                        // applyFps reads activeFrames, so it must be set before the call.
                        activeFrames = currentArgs.considerConfig;
                        applyFps(
                                StateBase.INPUTING
                                        ? currentArgs.dfps
                                        : currentArgs.fps);
                        sceneActive = true;
                        // Armed only when fps was applied, so that event 8 later switches to dfps.
                        awaitingResume = !StateBase.INPUTING;
                    }
                    break;
                case 1:
                    // With activeFrames at 0, polling goes on for two more polls. The third resets
                    // the polling state and the cap, and returns without rescheduling.
                    if (activeFrames == 0) {
                        thermalRetries += 1;
                        if (thermalRetries > 2) {
                            lastThermal = -1;
                            thermalRetries = 0;
                            tempReached = false;
                            if (PemCore.isAndroid9)
                                VLog.v("SceneMonitor", "thermal switch mode mIsTempReached = false");
                            break;
                        }
                    } else if (thermalRetries > 0) {
                        thermalRetries = 0;
                    }
                    
                    int temp = readTemperature();
                    // lastThermal is 0 on the first poll, so that reading is only recorded. Any
                    // change needs two consecutive readings past a bound. Example with high 42 and
                    // low 38: readings 43 then 44 engage the cap; while it is engaged, 39 then 37
                    // keep it, and 36 after 37 releases it.
                    if (lastThermal > 0) {
                        if (temp >= thermalHigh) {
                            if (lastThermal >= thermalHigh && !tempReached) {
                                tempReached = true;
                                if (activeFrames > 0) {
                                    // tempReached is already true here, so applyFps lets
                                    // pendingFps through its gate.
                                    applyFps(pendingFps);
                                }
                                if (PemCore.isAndroid9)
                                    VLog.v("SceneMonitor", "reach high thermal = " + temp);
                            }
                        } else if (tempReached) {
                            if (temp <= thermalLow && lastThermal <= thermalLow) {
                                tempReached = false;
                                if (activeFrames > 0) {
                                    // A negative rate becomes 0 inside applyFps when activeFrames
                                    // is positive.
                                    applyFps(-1);
                                }
                                if (PemCore.isAndroid9)
                                    VLog.v("SceneMonitor", "reach low thermal = " + temp);
                            }
                        }
                    }
                    lastThermal = temp;
                    // Reschedules itself every thermalTime until the retry limit above ends it.
                    handler.sendEmptyMessageDelayed(1, thermalTime);
                    break;
                case 2:
                    stepToFps(currentFps);
                    break;
            }
        }
    }

    /**
     * Returns 30 when no path is known, the file gives no line, or parsing fails.
     */
    private int readTemperature() {
        try {
            if (PemCore.thermalTempPath == null) {
                // thermalTempPath is checked again after this call.
                PemUtils2.INSTANCE.isEnabled();
            }

            if (PemCore.thermalTempPath != null) {
                String temp = PemCore.readFirstLine(PemCore.thermalTempPath);
                if (temp == null) {
                    if (PemCore.isAndroid9)
                        VLog.d("SceneMonitor",
                                "failed to obtain NTC temmperature, just return a normal value");
                    return 30;
                } else {
                    // Longer strings lose their last three characters, so "45000" reads as 45,
                    // while "452" is kept whole.
                    int value = Integer.parseInt(temp.length() > 3 ? temp.substring(0,
                            temp.length() - 3) : temp);
                    // Any result above 90 is replaced by 30.
                    if (value > 90) {
                        value = 30;
                    }
                    return value;
                }
            }
        } catch (Exception e) {
            VLog.e("SceneMonitor", e.getMessage());
        }
        return 30;
    }

    /**
     * Rates go straight through when activeFrames is 0. Otherwise a non-negative rate is stored as
     * pendingFps and held back: the first one starts polling (lastThermal 0 and message 1 at
     * once), and later ones wait until tempReached is set. A negative rate becomes 0 and is
     * applied at once.
     */
    private void applyFps(int fps) {
        if (activeFrames > 0) {
            if (fps >= 0) {
                pendingFps = fps;
                if (lastThermal == -1) {
                    lastThermal = 0;
                    handler.sendEmptyMessage(1);
                    return;
                } else if (!tempReached)
                    return;
            } else
                fps = 0;
        }

        // Only changes are sent. With stepSet the rate is sent directly. When StateBase.INPUTING
        // is set it is also sent directly, and lastFps is synced so stepping restarts from it.
        // Otherwise pending steps are cancelled and stepping begins from lastFps.
        if (currentFps != fps) {
            currentFps = fps;
            if (stepSet) {
                PolicyUtils.setDFPS(fps);
            } else if (StateBase.INPUTING) {
                if (handler.hasMessages(2)) handler.removeMessages(2);
                PolicyUtils.setDFPS(fps);
                lastFps = fps;
            } else {
                if (handler.hasMessages(2)) handler.removeMessages(2);
                stepToFps(fps);
            }
        }
    }

    private final class InitRunnable implements Runnable {
        public InitRunnable() {
        }

        @Override
        public void run() {
            // initialized makes repeated posts do nothing; PolicyUtils.init runs before the first
            // setDFPS(0).
            if (initialized) {
                return;
            }
            initialized = true;
            PolicyUtils.init();
            PolicyUtils.setDFPS(0);

            if (PemCore.isAndroid9)
                VLog.v("SceneMonitor", "init " + name);
        }
    }

    /**
     * Nothing is read from the parser; settings come through setAttribute.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean sudo)
            throws IllegalArgumentException {
    }
}

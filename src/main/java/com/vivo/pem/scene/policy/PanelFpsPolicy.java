/*
 * Chooses the panel refresh rate for the foreground app, for thermal limits and for video
 * surfaces. Events passed to handleEvent rebuild defaultArgs and appArgs, where dfps is the rate
 * used once input starts and reqFps the rate used after the input-time-passed event. Every rate
 * change goes through switchSystemFps, which applies the thermal step cap, the panel lock and the
 * soft or car-mode path. Delayed and serialized work runs as numbered messages on FpsHandler:
 * applying app args after uidDelay, polling the temperature, and acquiring or releasing video
 * refresh-rate handles. dispatch starts the policy and accept stops it; handle(100) loads the fps
 * table and thermal steps once.
 */
package com.vivo.pem.scene.policy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.SceneMonitor2.PanelFpsArgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Adjusts the panel refresh rate for the foreground app.
 * Switches between touch fps while touching and normal fps after the touch ends,
 * and applies brightness, game, temperature and video playback limits.
 */
public class PanelFpsPolicy extends Policy {
    private static final String TAG = "PEM_PFPS";
    /**
     * Singleton created by getInstance; later calls reuse it and only change its name.
     */
    private static PanelFpsPolicy instance;

    /**
     * Last value sent to PolicyUtils.setDFPS; starting at -1 makes the first setTempLevel call
     * always write.
     */
    private static int lastLimitFps = -1;
    /**
     * Last rate sent to PolicyUtils.setPanelFPS; -1 means nothing has been written yet.
     */
    private static int curPanelFps = -1;
    /**
     * Replaced in dispatch by toStandardFps(PemCore.maxCount); 60 only holds until then.
     */
    private static int normalFps = 60;
    /**
     * Replaced in dispatch by toStandardFps(PemCore.minCount); also the floor for thermal caps
     * unless allowLimit is set.
     */
    private static int minFps = 60;
    /**
     * When true, switchSystemFps lets a thermal step cap drop below minFps; toggled by event 30.
     */
    public static boolean allowLimit;
    /**
     * Screen area in pixels (width times height), recomputed in dispatch and updateDisplaySize;
     * the two derived sizes below are first computed from this initial value at class load.
     */
    private static long displaySize = 2600640L;
    /**
     * Video windows larger than this area get a minFps request in onSceneEvent event 40;
     * overridden by absoluteCompareSize when that is positive.
     */
    private static long compareSize = displaySize / 2;
    /**
     * Windows at least this large count as full-screen video, for example 1,944,000 on a 1080x2400
     * screen.
     */
    private static long videoCompareSize = displaySize * 3 / 4;
    /**
     * With brightnessStep this forms a hysteresis band: with 44 and 2, brightness must fall below
     * 44 to become low and rise above 46 to become high again.
     */
    public static int brightnessThreshold = 44;
    public static int brightnessStep = 2;
    /**
     * Set from PemCore.panelType in InitRunnable; only AMOLED panels run the brightness and
     * night-mode handling.
     */
    public static boolean isAmoled = false;
    /**
     * Brightness state seen at the last rebuild; event 1 rebuilds the defaults only when
     * curBrightnessHigh differs from it.
     */
    public static boolean lastBrightnessHigh = false;
    public static boolean curBrightnessHigh = false;
    private ContentObserver screenResolutionObserver;
    private ContentObserver gameModeObserver;
    private ContentObserver gameFpsObserver;
    private ContentObserver nightModeObserver;

    //refresh mode
    private final String refreshModeKey = "vivo_screen_refresh_rate_mode";
    private final int modeOff = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int modeFive = 5;
    private final int modeSix = 6;
    private final int modeSeven = 7;
    private final int modeEight = 8;
    private final int modeNine = 9;
    private final int modeTen = 10;

    private final int videoSurfaceMsg = 49;

    /**
     * Event 31 treats a video size at or above this pixel count as high resolution and drops the
     * defaults to minFps.
     */
    private final int fourKPixels = 8294400;
    /**
     * Per-activity config chosen by event 11; updateAppArgs prefers it over the package's own
     * panelFps config.
     */
    public PanelFpsArgs activityArgs;

    private ContentResolver resolver;
    private FpsHandler handler;
    /**
     * Set once delayed app args have been applied; event 9 only switches to reqFps after that.
     */
    private boolean inputActive = false;
    /**
     * True after the input-time-passed event and false after input; applyFpsLimit and the panel
     * unlock use it to choose between reqFps and dfps.
     */
    private boolean touchPhase = false;
    /**
     * True while a video limit waits for the next input; event 8 in onSceneEvent clears it after
     * raising the video rate.
     */
    private boolean waitInputForVideo = false;
    /**
     * Set by event 29 with arg 0; while set, switchSystemFps drops every request that is not
     * forced.
     */
    private boolean panelLocked = false;

    // system temperature control
    private int unsetFps = 1000;
    /**
     * Fps cap for each thermal step index, filled by the "fps" attribute or by initFpsSteps.
     */
    private int[] fpsSteps = new int[]{
            unsetFps, unsetFps, unsetFps, unsetFps, unsetFps, unsetFps, unsetFps,
            unsetFps, unsetFps, unsetFps, unsetFps, unsetFps};

    /**
     * Temperature thresholds, assumed ascending; the step index is the count of thresholds at or
     * below the temperature, minus one.
     */
    private int[] tempSteps = new int[]{
            unsetFps, unsetFps, unsetFps, unsetFps, unsetFps, unsetFps, unsetFps,
            unsetFps, unsetFps, unsetFps, unsetFps, unsetFps};

    /**
     * -1 means no thermal limit is active; otherwise it indexes both fpsSteps and tempSteps.
     */
    int fpsStepIndex = -1;
    /**
     * Set by the "enable_thermal" attribute; dispatch starts temperature polling only when it is
     * true.
     */
    private boolean thermalEnabled = false;
    /**
     * For modes above 1, updateDefaultArgs keeps reqFps at the mode rate when true and drops it to
     * minFps when false.
     */
    private boolean fixedRateTouch = true;
    /**
     * Set when event 27 gets a rate above 1000; while set, delayed app args, input switching and
     * the panel lock are ignored.
     */
    private boolean forcedFpsMode = false;

    // the relative delay when application changed
    private long uidDelay = 300;
    private long videoWaitMs = 5000;

    private int stepCount = 10;

    // The default args, affected by mode, brightness, night mode and video changes.
    public PanelFpsArgs defaultArgs = new PanelFpsArgs();
    // The args of the current foreground application.
    public PanelFpsArgs appArgs = new PanelFpsArgs();

    /**
     * Generation number of app switches; message 0 carries it in arg1 and is dropped when a newer
     * switch has happened.
     */
    private int switchCounter = 0;
    /**
     * Makes InitRunnable run its setup only once, even if handle(100) arrives again.
     */
    private boolean initialized = false;

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * True while the current thermal cap is not a key of PolicyUtils.fpsMap; then switchSystemFps
     * sets a supported panel rate and sends the cap through setDFPS.
     */
    private boolean softMode = false;

    /**
     * Read from the game mode setting; 1 means game mode is on.
     */
    private int gameMode = 0; // game mode
    /**
     * Game rate from settings after toStandardFps; values of 1 or below are treated as no game
     * rate.
     */
    private int gameFps = 1;  // game fps from settings
    private String gamePackage = null; // current game package
    private final String screenResolutionKey = "game_screen_resolution_switch";
    private final String gamePackageKey = "current_game_package";
    private final String gameModeKey = "is_game_mode";
    /**
     * Rate for games that have no config; defaults to minFps in dispatch and is used only when
     * fpsMap has it as a key.
     */
    private int gameFpsLimit = -1; // panel fps for games without config
    /**
     * Rate used for mode 1; defaults to normalFps in dispatch unless "smarttouchfps" set it.
     */
    private int touchFps = -1;

    // high resolution video optimization
    private int videoDpiMode = 1;
    private boolean videoDpiActive = false;
    /**
     * Copy of defaultArgs taken when high-resolution video starts, restored when it ends.
     */
    PanelFpsArgs videoArgs = new PanelFpsArgs();

    /**
     * When positive, used directly as compareSize instead of a fraction of the screen area.
     */
    private long absoluteCompareSize = -1;
    /**
     * compareSize is displaySize divided by this value; zero or below uses the full screen area
     * for both sizes.
     */
    private int relativeCompareDivisor = 2;

    /**
     * While true, handleEvent returns at once, so the app, input, mode and thermal events it
     * handles have no effect.
     */
    private boolean videoSupported = RefreshRateManager.isSupported();
    /**
     * 1 only when the max rate is above 60 and RefreshRateManager is supported; onSceneEvent and
     * removeVideoRequests do nothing otherwise.
     */
    private int videoSurfaceMode = PemCore.maxCount > 60 && videoSupported ? 1 : 0;
    /**
     * Video requests keyed by surface id; guarded by synchronizing on this map, which also guards
     * audioStates.
     */
    private final HashMap<Long, VideoRequest> requests = new HashMap<>();
    /**
     * Per-package audio flag clamped to 0 or 1 by updateAudioState.
     */
    private final HashMap<String, Integer> audioStates = new HashMap<>();

    /**
     * Panel rate from the fpsMap entry "30", read in dispatch; stays -1 when that key is missing.
     */
    public int videoPanelFps = -1; // panel fps mapped to 30 fps

    /**
     * Surface of the most recent acquire; the input and SF-fps paths act on this surface's
     * process.
     */
    public long activeSurfaceId = 0;
    /**
     * Rate of the latest video request; reset to minFps by releaseFps.
     */
    public int videoFps = 0;
    public boolean enterVideoLimit = false;
    /**
     * Last fps reported in event 52, replayed by event 9.
     */
    private long sfFps = 0;
    /**
     * Lowest "extra" rate of the open camera app, or 0 when no camera is open; used as dfps in
     * mode 1.
     */
    public int cameraFps = 0;
    private final String nightModeKey = "vivo_nightmode_used";
    /**
     * True whenever the night mode setting exists with any value, since -2 is only the default
     * when it is missing.
     */
    private boolean nightMode = false;

    /**
     * One-time setup on the handler thread, posted by handle(100).
     */
    private final class InitRunnable implements Runnable {
        @Override
        public void run() {
            if (initialized) return;
            initialized = true;
            isAmoled = PemCore.panelType.equals("amoled");
            PolicyUtils.init();
            // Writes 0 through setDFPS, since lastLimitFps starts at -1.
            setTempLevel(0);
            // Must run after PolicyUtils.init, because the steps are built from fpsMap.
            initFpsSteps();

            if (PemCore.isAndroid9) {
                VLog.v(TAG, "init " + name);
            }
        }
    }

    public final class FpsHandler extends Handler {
        public FpsHandler(Looper looper) {
            // The third argument makes the handler's messages asynchronous, so synchronization
            // barriers on the looper do not hold them back.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // delayed app args, to avoid frequent switches
                case 0:
                    // A newer switch or a forced mode makes this pending message stale.
                    if (switchCounter != m.arg1 || forcedFpsMode) {
                        return;
                    }
                    PanelFpsArgs cfg = (PanelFpsArgs) m.obj;
                    if (cfg == null) {
                        return;
                    }

                    PanelFpsPolicy.this.appArgs = cfg;
                    // Uses dfps while input is ongoing and reqFps otherwise; touchPhase is set to
                    // match so later input events switch from the right state.
                    PanelFpsPolicy.this.setFps(StateBase.INPUTING ? PanelFpsPolicy.this.appArgs.dfps
                            : PanelFpsPolicy.this.appArgs.reqFps);
                    PanelFpsPolicy.this.inputActive = true;
                    PanelFpsPolicy.this.touchPhase = !StateBase.INPUTING;
                    break;

                case 2:
                    // Game mode and game fps changes are passed back into handleEvent on this
                    // thread as events 1000 and 1001.
                    handleEvent(1000, gameMode, null);
                    break;

                case 3:
                    handleEvent(1001, gameMode, null);
                    break;

                case 5:
                    // Polling reschedules itself first: every 20 s while no limit is active and
                    // every 10 s while one is; accept removes it.
                    if (fpsStepIndex == -1){
                        handler.sendMessageDelayed(handler.obtainMessage(5), 20000);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(5), 10000);
                    }
                    int temp = readTemperature();

                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "check, temp = "+temp + ", old step = " + fpsStepIndex);
                    }

                    if (fpsStepIndex != -1) {
                        // Leaving the limit needs 2 degrees of margin: with tempSteps[0] at 45,
                        // the limit ends at 43 or below.
                        if (temp <= tempSteps[0] - 2) {
                            fpsStepIndex = -1;
                            if (PemCore.isAndroid9) {
                                VLog.d(TAG, "thred = " + (tempSteps[0] - 2) + ",exit the mode");
                            }
                            if (softMode) {
                                setTempLevel(0);
                                softMode = false;
                            }
                            // With fpsStepIndex back at -1, replaying the current mode through
                            // event 27 sets the uncapped rate.
                            handleEvent(27, PemCore.mode, null);
                            break;
                        }
                        int newStep = -1;
                        // Rising: count thresholds at or below temp. With thresholds 45, 50, 55
                        // and the rest unset, 52 gives step 1.
                        if (temp >= tempSteps[fpsStepIndex]) {
                            for (int step : tempSteps) {
                                if (temp >= step) {
                                    newStep++;
                                }
                            }
                        } else {
                            // a lower step is left only 2 degrees below its threshold
                            for (int step : tempSteps) {
                                if (temp > step - 2) {
                                    newStep++;
                                }
                            }
                        }
                        if (newStep != fpsStepIndex && newStep != -1) {
                            // go to the mode
                            if (!softMode && !PolicyUtils.fpsMap.containsKey(String.valueOf(fpsSteps[newStep]))){
                                softMode = true;
                            } else if (softMode && PolicyUtils.fpsMap.containsKey(String.valueOf(fpsSteps[newStep]))) {
                                softMode = false;
                            }
                            fpsStepIndex = newStep;
                            applyFpsLimit(fpsSteps[fpsStepIndex]);
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "still in mode, newStep: " + fpsStepIndex + ", fpsStep:" + fpsSteps[fpsStepIndex] + ", tempStep:" + tempSteps[fpsStepIndex] + ", softMode: " + softMode);
                        }
                    } else {
                        // Entering from no limit: starting at -1, each threshold at or below temp
                        // adds one.
                        for (int i1 : tempSteps) {
                            if (temp >= i1) {
                                fpsStepIndex++;
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "newStep = " + fpsStepIndex);
                        }

                        if (fpsStepIndex != -1) {
                            // the panel does not support this fps
                            if (!softMode && !PolicyUtils.fpsMap.containsKey(String.valueOf(fpsSteps[fpsStepIndex]))){
                                softMode = true;
                            }
                            applyFpsLimit(fpsSteps[fpsStepIndex]);
                            if (PemCore.isAndroid9) {
                                VLog.d(TAG, "fpsStep:" + fpsSteps[fpsStepIndex] + ", tempStep:" + tempSteps[fpsStepIndex]);
                            }
                        }
                    }
                    break;
                case 6:
                    // Night mode changed: rebuild the defaults from the game rate when one is
                    // active, else from the system mode, then redo the app switch.
                    if (gameMode > 0 && gameFps > 1) {
                        updateDefaultArgs(gameFps);
                    } else {
                        updateDefaultArgs(PemCore.mode);
                    }
                    handleEvent(0, 1, State.CPKG);
                    break;

                case 7:
                    // Acquire a refresh-rate handle for the surface, once audio and video are both
                    // present.
                    acquireVideoFpsInner(((Long) m.obj).longValue());
                    break;
                case 8:
                    // arg1 1 comes from a close size of -1 and also deletes the request.
                    releaseFps(((Long) m.obj).longValue(), m.arg1 == 1);
                    break;
                case 9:
                    // Reached 3 s after the last screen resolution change.
                    updateDisplaySize();
                    break;
                case 10:
                    PolicyUtils.enableSFReportFPS(m.arg1);
                    break;
            }
        }
    }

    /**
     * The handler runs on SceneMonitor2's looper, so every numbered message is handled on that one
     * thread.
     */
    public PanelFpsPolicy(String name) {
        super(name);
        handler = new FpsHandler(SceneMonitor2.getLooper());
    }

    /**
     * The first call creates the instance and registers it with SceneMonitor2; later calls only
     * rename it.
     */
    public static Policy getInstance(String name) {
        if (instance == null) {
            instance = new PanelFpsPolicy(name);
            SceneMonitor2.setLowLatencyPolicy(instance);
        } else {
            instance.name = name;
        }

        return instance;
    }

    /**
     * Mode 1 selects touchFps and other modes are a rate. For example, with mode 120,
     * fixedRateTouch false and minFps 60, dfps is 120 and reqFps is 60. On AMOLED panels at low
     * brightness or in night mode, both rates are equal, so no switch happens after input.
     */
    private void updateDefaultArgs(int mode) {
        if (isAmoled && (nightMode || !curBrightnessHigh)) {
            if (mode == 1) {
                defaultArgs.dfps = defaultArgs.reqFps = touchFps;
            } else {
                defaultArgs.reqFps = mode;
                defaultArgs.dfps = mode;
            }
        } else if (mode == 1) {
            // An open camera app's rate takes the place of touchFps.
            if (cameraFps > 0) {
                defaultArgs.dfps = cameraFps;
            } else {
                defaultArgs.dfps = touchFps;
            }
            defaultArgs.reqFps = minFps;
        } else {
            defaultArgs.dfps = mode;
            defaultArgs.reqFps = fixedRateTouch ? mode : minFps;
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, "updateDefaultAppArgs to "+defaultArgs.toString());
        }
    }

    private void applyFpsLimit(int fps) {
        // Caps the rate of the current phase: reqFps after the input-time-passed event, dfps
        // otherwise.
        setFps(touchPhase ? Math.min(fps, appArgs.reqFps) : Math.min(fps, appArgs.dfps));
    }

    private void setFps(int fps) {
        switchSystemFps(fps, false);
    }

    /**
     * Starts from defaultArgs, then applies the first source that matches: activity config,
     * package config, a game without config, or the camera rate. It then applies the AMOLED
     * low-brightness lock and car mode. A null package leaves appArgs as it was.
     */
    private void updateAppArgs(State.PackageState curPkg) {
        if (curPkg == null) return;

        // While game mode has a rate, that rate picks the per-mode config instead of the system
        // mode.
        int originMode = PemCore.mode;
        if (gameMode > 0 && gameFps > 1) {
            originMode = gameFps;
        }
        appArgs.copyFrom(defaultArgs);

        if (activityArgs != null) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "updateAppArgs: curActivityArgs: " + activityArgs.toString());
            }
            updateAppArgsWithMode(originMode, activityArgs);
        } else if (curPkg.processRecordState.sceneState.panelFps != null) {
            updateAppArgsWithMode(originMode, curPkg.processRecordState.sceneState.panelFps);
        } else if (isGamePackage(curPkg.appState) && gameFps <= minFps) {
            // game without config
            appArgs.reqFps = appArgs.dfps = minFps;
            if (originMode > minFps && !PolicyUtils.fpsMap.isEmpty()
                    && PolicyUtils.fpsMap.containsKey(String.valueOf(gameFpsLimit))) {
                appArgs.reqFps = appArgs.dfps = gameFpsLimit;
            }

            if (PemCore.isAndroid9) {
                VLog.d(TAG, "updateAppArgs: the app is game and without congig: "+appArgs.toString());
            }
        } else if (cameraFps > 0 && PemCore.mode == 1 && !isGamePackage(curPkg.appState)) {
            // no args
            appArgs.dfps = cameraFps;
        }

        // Low brightness on AMOLED: reqFps follows dfps, so the rate does not change after input.
        if (isAmoled && (nightMode || !curBrightnessHigh)) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "cur screen brightness is too low, so fix pfps to touchFps:"+appArgs.dfps);
            }
            appArgs.reqFps = appArgs.dfps;
        }

        if (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0) {
            // Car mode replaces every earlier choice.
            appArgs.reqFps = 30;
            appArgs.dfps = 60;
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "in carmode, so fix to normal : " + appArgs.reqFps + ", touch : " + appArgs.dfps);
            }
        }

        if (PemCore.isAndroid9) {
            VLog.d(TAG, "updateAppArgs: the app  without congig: "+appArgs.toString());
        }
    }

    /**
     * Looks up the child config for the mode. considerConfig and reqSize come from the parent when
     * positive, else from the child. considerConfig above 0 forces normalFps and reqSize above 0
     * forces minFps. Otherwise, rates of 0 or below fall back to the defaults.
     */
    private void updateAppArgsWithMode(int mode, PanelFpsArgs curArgs) {
        if (curArgs == null) return;

        PanelFpsArgs modelArgs = curArgs.childMap.get(mode);
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "updateAppArgsWithMode: configArgs: "+curArgs.toString() + " modeArgs: " + modelArgs + ", mode = " + mode);
        }

        appArgs.considerConfig = curArgs.considerConfig > 0 ? curArgs.considerConfig : (modelArgs != null ? modelArgs.considerConfig : -1);
        appArgs.reqSize = curArgs.reqSize > 0 ? curArgs.reqSize : (modelArgs != null ? modelArgs.reqSize : -1);
        if (appArgs.considerConfig > 0) {
            appArgs.dfps = appArgs.reqFps = normalFps;
            return;
        }
        if (appArgs.reqSize > 0) {
            appArgs.dfps = appArgs.reqFps = minFps;
            return;
        }
        if (modelArgs != null) {
            appArgs.reqFps = modelArgs.reqFps <= 0 ? defaultArgs.reqFps : modelArgs.reqFps;
            appArgs.dfps = modelArgs.dfps <= 0 ? defaultArgs.dfps : modelArgs.dfps;
        } else {
            appArgs.copyFrom(defaultArgs);
            if (curArgs.reqFps > 0) {
                appArgs.reqFps = curArgs.reqFps;
            }
            if (curArgs.dfps > 0) {
                appArgs.dfps = curArgs.dfps;
            } else if (cameraFps > 0 && mode == 1) {
                appArgs.dfps = cameraFps;
            }
        }

        if (PemCore.isAndroid9) {
            VLog.d(TAG, "updateAppArgsWithMode: curArgs: "+appArgs.toString()+", mode = " + mode);
        }
    }

    /**
     * Same size calculation as in dispatch, rerun after a resolution change. For example,
     * 1080x2400 gives 2,592,000 pixels; with divisor 2, compareSize is 1,296,000 and
     * videoCompareSize is 1,944,000.
     */
    public void updateDisplaySize() {
        try {
            // With an absolute size set, only compareSize is set and videoCompareSize keeps its
            // earlier value.
            if (absoluteCompareSize > 0) {
                compareSize = absoluteCompareSize;
            } else {
                Point p = new Point();
                ((DisplayManager)PemCore.appContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0).getRealSize(p);
                displaySize = p.x * p.y;
                if (relativeCompareDivisor > 0) {
                    compareSize = displaySize / relativeCompareDivisor;
                    videoCompareSize = displaySize * 3 / 4;
                } else {
                    compareSize = displaySize;
                    videoCompareSize = displaySize;
                }

                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "display size = " + displaySize+", width: "+p.x+",height: "+p.y);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "get the display size err: ", e);
        }
    }

    @Override
    public void parseArgs(XmlPullParser xml, boolean uidArgs) throws IllegalArgumentException {
    }

    /**
     * In multi-screen mode the rate is only lowered, never raised. Otherwise, writes happen only
     * on a change, unless PemCore.dirty forces one write and is cleared.
     */
    private void setPanelFps(int pfps) {
        if (State.MULTI_SCREEN && curPanelFps < pfps) {
            if (PemCore.isAndroid9) {
                VLog.v(TAG, "the fps cannot be changed from low to high in multi screen");
            }
            return;
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, "setPanelFps, curPanelFps = " + curPanelFps + ", pfps = " + pfps);
        }

        if (curPanelFps != pfps || PemCore.dirty) {
            PemCore.dirty = false;
            curPanelFps = pfps;
            PolicyUtils.setPanelFPS(pfps);
        }
    }

    private void setTempLevel(int level) {
        if (lastLimitFps != level) {
            lastLimitFps = level;
            PolicyUtils.setDFPS(level);
        }
    }

    /**
     * Builds descending caps from the fpsMap rates, skipping the highest. Rates 60, 90 and 120
     * sort to 60, 90, 120, 1000, 1000, which gives fpsSteps[0] = 90 and fpsSteps[1] = 60. The
     * remaining steps stay unset.
     */
    private void initFpsSteps() {
        // A list given by the "fps" attribute wins over the derived one.
        if (fpsSteps[0] != unsetFps) {
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "initFpsStep apply the xml parameters");
            }
            return;
        }

        // The extra slots, filled with 1000, sort after the real rates, so the loop below reads
        // only real values.
        float[] fps = new float[PolicyUtils.fpsMap.size() + 2];
        Arrays.fill(fps, unsetFps);
        int index = 0;
        for (Map.Entry<String, Float> entry : PolicyUtils.fpsMap.entrySet()) {
            fps[index] = entry.getValue();
            index++;
        }

        Arrays.sort(fps);

        // Fewer than two rates leave nothing below the highest to use as a cap.
        if (index < 2) {
            return;
        }

        index -= 2;
        int curIndex = 0;
        for (; index >= 0; index--) {
            fpsSteps[curIndex] = (int)fps[index];
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "fps[" + curIndex + "] = " + fpsSteps[curIndex]);
            }
            curIndex++;
        }
    }

    /**
     * Close size 0 marks the surface's video as gone and queues a release, keeping its window size
     * and its entry.
     */
    private void applySurfaceFps(long surfaceId) {
        releaseVideoFps(surfaceId, 0);
    }

    private void unregisterObserver(ContentObserver observer) {
        if (observer != null) {
            PemCore.appContext.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Stops the policy if it is running; returns true either way. Clears pending app-args, thermal
     * and game messages, drops the observers, and sets the app's dfps. Video messages 7 to 10
     * already queued are left in place.
     */
    @Override
    public boolean accept(Object m) {
        if (!enabled)
            return true;

        enabled = false;
        inputActive = false;
        touchPhase = false;
        handler.removeMessages(0);
        handler.removeMessages(5);
        handler.removeMessages(2);
        handler.removeMessages(3);
        unregisterObserver(gameModeObserver);
        unregisterObserver(gameFpsObserver);
        unregisterObserver(nightModeObserver);
        unregisterObserver(screenResolutionObserver);
        gameModeObserver = gameFpsObserver = nightModeObserver = screenResolutionObserver = null;

        setFps(appArgs.dfps);

        if (PemCore.isAndroid9) {
            VLog.v(TAG, "stop " + name);
        }

        return true;
    }

    /**
     * Starts the policy once; calls while it is enabled do nothing. Rates come first because the
     * defaults for gameFpsLimit and touchFps depend on them.
     */
    @Override
    public boolean dispatch(int event, Object m) {
        if (enabled)
            return true;
        enabled = true;
        normalFps = PolicyUtils.toStandardFps(PemCore.maxCount);
        minFps = PolicyUtils.toStandardFps(PemCore.minCount);

        if (!PolicyUtils.fpsMap.isEmpty() && PolicyUtils.fpsMap.containsKey("30")) {
            videoPanelFps = PolicyUtils.fpsMap.get("30").intValue();
        }

        // Keeps a value already set by the "gamepfps" attribute.
        if (gameFpsLimit < 0) {
            gameFpsLimit = minFps;
        }

        if (touchFps < 0) {
            touchFps = normalFps;
        }

        if (absoluteCompareSize > 0) {
            compareSize = absoluteCompareSize;
        } else {
            Point p = new Point();
            ((DisplayManager)PemCore.appContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0).getRealSize(p);
            displaySize = p.x * p.y;
            if (relativeCompareDivisor > 0) {
                compareSize = displaySize / relativeCompareDivisor;
                videoCompareSize = displaySize * 3 / 4;
            } else {
                videoCompareSize = compareSize = displaySize;
            }
            if (PemCore.isAndroid9) {
                VLog.i(TAG, "x = " + p.x + ",y = " + p.y + ", DISPALY_SIZE = " + displaySize);
            }
        }

        if (PemCore.isAndroid9) {
            VLog.i(TAG, "compareSize = " + compareSize);
        }

        if (PemCore.isAndroid9) {
            VLog.i(TAG, "video flag = " + videoSurfaceMode);
        }

        // The initial brightness state uses the plain threshold, without the hysteresis step.
        PanelFpsPolicy.curBrightnessHigh = StateBase.BRIGHTNESS > brightnessThreshold ? true: false;
        PanelFpsPolicy.lastBrightnessHigh = PanelFpsPolicy.curBrightnessHigh;
        if (PemCore.isAndroid9) {
            VLog.v(TAG, this.name + ", curBrightnessIsHigh = " + curBrightnessHigh + ", State.BRIGHTNESS = " + StateBase.BRIGHTNESS + ", PFPS_BRINGHT_THRESHOLD = "+ brightnessThreshold);
        }

        updateDefaultArgs(PemCore.mode);
        resolver = PemCore.appContext.getContentResolver();
        // Observers run on PemCore's handler and forward their work to FpsHandler as messages.
        gameModeObserver = new GameModeObserver(PemCore.getHandler());
        gameFpsObserver = new GameFpsObserver(PemCore.getHandler());
        if (resolver != null) {
            resolver.registerContentObserver(Settings.System.getUriFor(gameModeKey), true, gameModeObserver);
            resolver.registerContentObserver(Settings.System.getUriFor(screenResolutionKey), true, gameFpsObserver);
        }

        if (isAmoled && resolver != null) {
            nightModeObserver = new NightModeObserver(PemCore.getHandler());
            resolver.registerContentObserver(Settings.System.getUriFor(nightModeKey), true, nightModeObserver);
            try {
                nightMode = Settings.System.getInt(resolver, nightModeKey, -2) != -2;
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "cur is in night mode:"+nightMode);
                }
            } catch (Exception e) {
                VLog.e(TAG, "failed to get night mode cause " + e);
            }
        }

        if (thermalEnabled) {
            // First temperature check after 10 s; case 5 then reschedules itself.
            handler.sendMessageDelayed(handler.obtainMessage(5), 10000);
        }

        try {
            gameMode = Settings.System.getInt(resolver, gameModeKey, 0);
            // When game mode is already on, start returns here, before the resolution observer and
            // the first app switch.
            if (gameMode == 1) {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "init panel fps is game mode");
                }
                return true;
            }
        } catch (Exception e) {
            VLog.e(TAG, "failed to init panel fps mode cause " + e);
        }

        screenResolutionObserver = new ScreenResolutionObserver(handler);
        PemCore.appContext.getContentResolver()
        .registerContentObserver(
                Settings.System.getUriFor("vivo_screen_resolution"), false,
                screenResolutionObserver);
        // Runs the first app switch for the package passed in, if any.
        if (m != null) {
            handleEvent(0, 0, (State.PackageState) m);
        }

        if (PemCore.isAndroid9) {
            VLog.v(TAG, "start " + name + ", curMode= " + PemCore.mode + ", fixRateTouchDisable= " + fixedRateTouch + ", isGameMode = " + gameMode + ", default = " + defaultArgs.toString() + ", FPS_MIN: " + minFps + ", gamePFPS: " + gameFpsLimit + ", mPanelFpsForVideo: " + videoPanelFps);
        }

        return true;
    }

    @Override
    public boolean handleEvent(int event, int arg, Object m) {
        // Does nothing while stopped or while video refresh-rate support is on.
        if (!enabled || videoSupported) {
            return true;
        }

        switch (event) {
            // app switch
            case 0:
                State.PackageState curPkg = (State.PackageState) m;
                // In multi-screen mode both packages are worked out and the lower of each rate is
                // kept: main 120/60 and other 90/90 give dfps 90 and reqFps 60.
                if (State.MULTI_SCREEN) {
                    PanelFpsArgs anohArgs = new PanelFpsArgs();

                    updateAppArgs(State.MAIN_PKG);
                    anohArgs.copyFrom(appArgs);
                    updateAppArgs(State.ANOH_PKG);
                    appArgs.dfps = appArgs.dfps > anohArgs.dfps ? anohArgs.dfps
                            : appArgs.dfps;
                    appArgs.reqFps = appArgs.reqFps > anohArgs.reqFps ? anohArgs.reqFps
                            : appArgs.reqFps;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "panel dfps app switch in multi screen:cur = " + (State.MAIN_PKG != null ? State.MAIN_PKG.packageName : null) + ", other = " + (State.ANOH_PKG != null ? State.ANOH_PKG.packageName : null));
                    }
                } else {
                    updateAppArgs(curPkg);
                }
                // Starting a new generation makes any older pending message 0 stale; the counter
                // wraps to 0 at Integer.MAX_VALUE.
                switchCounter++;
                if (switchCounter >= Integer.MAX_VALUE) {
                    switchCounter = 0;
                }

                // Only the latest switch within uidDelay is applied.
                handler.removeMessages(0);
                handler.sendMessageDelayed(
                        handler.obtainMessage(0, switchCounter, 1, appArgs),
                        uidDelay);

                if (PemCore.isAndroid9) {
                    VLog.d(TAG,
                            "panel dfps app switch :"
                                    + curPkg.appState.packageName + ", args: " + appArgs.toString() + ", State.MULTI_SCREEN = " + State.MULTI_SCREEN);
                }
                break;

            // brightness changed
            case 1:
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "brightness changed to: " + StateBase.BRIGHTNESS + ", pfps_bri_threshold:" + brightnessThreshold + ", panel type:" + PemCore.panelType);
                }
                if (isAmoled) {
                    // Hysteresis: with threshold 44 and step 2, brightness 43 makes the state low
                    // and only 47 or above makes it high again.
                    if (PanelFpsPolicy.curBrightnessHigh && StateBase.BRIGHTNESS < brightnessThreshold) {
                        PanelFpsPolicy.curBrightnessHigh = false;
                    } else if (!PanelFpsPolicy.curBrightnessHigh && StateBase.BRIGHTNESS > brightnessThreshold + brightnessStep) {
                        PanelFpsPolicy.curBrightnessHigh = true;
                    }

                    if (PanelFpsPolicy.curBrightnessHigh != PanelFpsPolicy.lastBrightnessHigh) {
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "brightness changed greatly, last bri state is high: "+PanelFpsPolicy.lastBrightnessHigh+", cur state:"+PanelFpsPolicy.curBrightnessHigh);
                        }
                        PanelFpsPolicy.lastBrightnessHigh = PanelFpsPolicy.curBrightnessHigh;
                        if (gameMode > 0 && gameFps > 1) {
                            updateDefaultArgs(gameFps);
                        } else {
                            updateDefaultArgs(PemCore.mode);
                        }
                        // Rebuild from the game rate or the system mode, then redo the app switch
                        // so the new defaults apply.
                        handleEvent(0, 1, State.CPKG);
                    }
                }
                break;

            // input
            case 8:
                // Only the first input after the input-time-passed event changes the rate;
                // repeated inputs do nothing.
                if (touchPhase && !forcedFpsMode) {
                    touchPhase = false;

                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "E_INPUT, curArgs.touchFps: " + appArgs.dfps);
                    }
                    setFps(appArgs.dfps);
                }
                break;

            // input time passed
            case 9:
                // Requires app args applied since the policy started.
                if (inputActive && !forcedFpsMode) {
                    touchPhase = true;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "E_INPUT_TIME_PASS  curArgs " + appArgs.dfps);
                    }
                    setFps(appArgs.reqFps);
                }
                break;

            // activity switch
            case 11:
                // An activity with its own config, or leaving one, redoes the app switch for the
                // current package; other activity changes do not.
                boolean activityChanged = false;
                State.PackageState activityPkg = (State.PackageState) m;
                VLog.d(TAG, "E_ACTIVITY_SWITCH " + activityPkg.lastActivity);

                Map<String, PanelFpsArgs> activityMap = activityPkg.processRecordState.sceneState.activityPanelMap;
                if (activityMap != null) {
                    PanelFpsArgs activityArgs = activityMap.get(activityPkg.lastActivity);
                    if (activityArgs != null) {
                        this.activityArgs = activityArgs;
                        activityChanged = true;
                    } else if (this.activityArgs != null){
                        this.activityArgs = null;
                        activityChanged = true;
                    }
                } else if (this.activityArgs != null){
                    this.activityArgs = null;
                    activityChanged = true;
                }

                if (activityChanged) {
                    handleEvent(0, 1, State.CPKG);
                }
                break;

            // car mode changed
            case 50:
                if (PemUtils2.carModeSupported) {
                    // Entering car mode sets mode 30 through event 27; leaving it sets the system
                    // mode again.
                    if (arg > 0) {
                        handleEvent(27, 30, null);
                    } else {
                        handleEvent(27, PemCore.mode, null);
                    }

                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "carmode change for pidScene: " + arg);
                    }
                }
                break;

            // car mode process removed
            case 51:
                if (PemUtils2.carModeSupported) {
                    // m is the removed process id; car mode ends only when it matches
                    // PemUtils2.lastIndex.
                    int pidBundle = ((Integer)m).intValue();

                    if (arg == 0 && PemUtils2.lastIndex > 0 && pidBundle == PemUtils2.lastIndex) {
                        PemUtils2.lastIndex = -1;

                        handleEvent(27, PemCore.mode, null);
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "carmode exit for process remove, pid = " + pidBundle);
                        }
                    }
                }
                break;

            // game mode changed
            case 1000:
                if (gameMode == 1) {
                    // Game mode turned on without a game rate changes nothing.
                    if (gameFps == 1) {
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "game mode changed to: " + gameMode + ",currentGameFps: " + gameFps);
                        }
                        return true;
                    } else {
                        handleEvent(27, gameFps, null);
                    }
                } else {
                    handleEvent(27, PemCore.mode, null);
                }

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "game mode changed to: " + gameMode + ",currentGameFps: " + gameFps);
                }
                break;

            // game fps changed
            case 1001:
                if (gameMode == 1) {
                    if (gameFps == 1) {
                        handleEvent(27, PemCore.mode, null);
                    } else {
                        handleEvent(27, gameFps, null);
                    }
                }

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "game fps changed to currentGameFps: " + gameFps);
                }
                break;

            // fps mode changed
            case 27:
                // Arg below 1 is ignored. 1 sets touchFps and more than 1000 freezes the app's
                // dfps. Other values are a direct rate. Each accepted arg rebuilds the defaults
                // and redoes the app switch.
                if (arg < 1) {
                    break;
                }

                if (arg == 1) {
                    setFps(touchFps);
                    if (forcedFpsMode) {
                        forcedFpsMode = false;
                    }
                } else if (arg > 1000) {
                    forcedFpsMode = true;
                    setFps(appArgs.dfps);
                } else {
                    setFps(arg);
                    if (forcedFpsMode) {
                        forcedFpsMode = false;
                    }
                }
                updateDefaultArgs(arg);
                handleEvent(0, 1, State.CPKG);

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "mode msg fps mode changed to: " + arg);
                }
                break;

            // multi screen changed
            case 28:
                handleEvent(0, 1, State.CPKG);

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "mode msg multi screen changed to: " + arg);
                }
                break;

            // panel fps lock changed
            case 29:
                if (forcedFpsMode) {
                    break;
                }

                // Arg 0 locks at the default dfps, forcing past the lock check.
                if (arg == 0) {
                    panelLocked = true;
                    switchSystemFps(defaultArgs.dfps, true);
                } else {
                    panelLocked = false;
                    // On unlock, reqFps is set again whenever touchPhase is true. Otherwise it is
                    // skipped when the app's dfps equals the default dfps and that dfps is above
                    // reqFps, or when the app runs 60 for both rates.
                    if ((touchPhase || defaultArgs.dfps != appArgs.dfps || defaultArgs.dfps <= appArgs.reqFps) && (touchPhase || appArgs.dfps != 60 || appArgs.reqFps != 60)) {
                        setFps(appArgs.reqFps);
                    }
                }
                break;

            // game dpi
            case 30:
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_GAME_DPI:  arg: " + arg + ", allowLimit: " + allowLimit);
                }
                // Only caps below minFps are affected. With step cap 45 and minFps 60, allowing
                // sets 45, and disallowing sets the rate back to 60.
                if (!allowLimit && arg > 0 && fpsStepIndex >= 0) {
                    allowLimit = true;
                    if (fpsSteps[fpsStepIndex] < minFps) {
                        applyFpsLimit(fpsSteps[fpsStepIndex]);
                    }
                } else if (arg == 0 && allowLimit && fpsStepIndex >= 0) {
                    allowLimit = false;
                    if (fpsSteps[fpsStepIndex] < minFps) {
                        applyFpsLimit(minFps);
                    }
                }
                break;

            // video dpi
            case 31:
                State.AppState app = (State.AppState) m;
                boolean needUpdate = false;
                // When the size drops below the 4K count while active, the saved defaults are
                // restored.
                if (videoDpiMode == 0) {
                    if (arg >= fourKPixels && !videoDpiActive) {
                        videoArgs.copyFrom(defaultArgs);
                        defaultArgs.reqFps = defaultArgs.dfps = minFps;
                        videoDpiActive = true;
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "E_VEDIO_DPI:  arg: " + arg + ", app name: " + app.packageName + "Args to " + videoArgs.toString());
                        }
                        needUpdate = true;
                    } else if (videoDpiActive) {
                        defaultArgs.copyFrom(videoArgs);
                        videoDpiActive = false;
                        if (PemCore.isAndroid9) {
                            VLog.d(TAG, "E_VEDIO_DPI:  arg: " + arg + ", app name: " + app.packageName + "Args to " + defaultArgs.toString());
                        }
                        needUpdate = true;
                    }
                }

                if (needUpdate) {
                    handleEvent(0, 1, State.CPKG);
                }
                break;

            // camera
            case 32:
                if (StateBase.T_CAMERA > 0 && State.CAMERA_PKG != null
                        && State.CAMERA_PKG.info != null) {
                    if (State.CAMERA_PKG.processRecordState.sceneState != null
                            && State.CAMERA_PKG.processRecordState.sceneState.panelFps != null
                            && State.CAMERA_PKG.processRecordState.sceneState.panelFps.extra > 0) {
                        int extra = State.CAMERA_PKG.processRecordState.sceneState.panelFps.extra;
                        // Keeps the lowest reported rate: 60 then 30 gives 30, while 60 then 90
                        // stays 60.
                        cameraFps = cameraFps > 0 ? (extra > cameraFps ? cameraFps : extra) : extra;
                    }
                } else if (StateBase.T_CAMERA == 0) {
                    cameraFps = 0;
                }

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_CAMERA:  mSceneInCamereFps: " + cameraFps);
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Reads the first line of the thermal path; strings longer than 3 characters lose their last
     * 3, so 45123 becomes 45. Values above 90, a missing file, a missing path or parse errors give
     * 30.
     */
    private int readTemperature() {
        try {
            if (PemCore.thermalTempPath == null) {
                PemUtils2.INSTANCE.isEnabled();
            }
            if (PemCore.thermalTempPath != null) {
                String temp = PemCore.readFirstLine(PemCore.thermalTempPath);
                if (temp == null) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "failed to obtain NTC temmperature, just return a normal value");
                    }
                    return 30;
                }

                int value = Integer.parseInt(temp.length() > 3 ? temp.substring(0, temp.length() - 3) : temp);
                return value > 90 ? 30 : value;
            }
        } catch (Exception e) {
            VLog.e(TAG, e.getMessage());
        }
        return 30;
    }

    /**
     * Video-surface path. It does nothing unless the policy is running and videoSurfaceMode is 1.
     */
    public void onSceneEvent(int event, long arg, Object m) {
        if (!enabled) {
            return;
        }

        if (videoSurfaceMode != 1) {
            return;
        }

        switch (event) {
            // input
            case 8:
                // Input during a video limit: every surface of the active surface's process gets
                // minFps. Its handles are released, and minFps is requested again if the video
                // rate was below it.
                if (!PolicyUtils.isLowFpsSupported() || !enterVideoLimit || !waitInputForVideo) {
                    return;
                }

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_INPUT  mWaitInputForVideo:" + waitInputForVideo);
                }

                ArrayList<Long> inputSurfaceIds = new ArrayList<Long>();
                VideoRequest inputRequest;
                synchronized (requests) {
                    inputRequest = requests.get(activeSurfaceId);
                    if (inputRequest != null) {
                        for (Map.Entry<Long, VideoRequest> entry : requests.entrySet()) {
                            VideoRequest request = entry.getValue();
                            if (inputRequest.pid == request.pid) {
                                inputSurfaceIds.add(request.surfaceId);
                                request.fps = minFps;
                            }
                        }
                    }
                }

                if (inputRequest != null) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "E_INPUT request : " + inputRequest + ", mVideoFps:" + videoFps);
                    }
                    waitInputForVideo = false;
                    if (videoFps < minFps){
                        for (Long tempSurfaceId : inputSurfaceIds) {
                            applySurfaceFps(tempSurfaceId);
                        }
                        acquireVideoFpsInner(activeSurfaceId, inputRequest.pkgName, inputRequest.pid, minFps, inputRequest.winSize);
                    }
                } else if (PemCore.isAndroid9){
                    VLog.d(TAG, "E_INPUT request is null");
                }
                break;

            // re-check the last reported video fps
            case 9:
                // Starts waiting for input and replays the last reported fps through event 52.
                if (!PolicyUtils.isLowFpsSupported() || waitInputForVideo) {
                    return;
                }

                waitInputForVideo = true;
                onSceneEvent(52, sfFps, null);
                break;

            // foreground audio
            case 16:
                State.AppState audioState = (State.AppState)m;
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_FG_AUDIO uid : " + audioState.uid + ", pkgName : " + audioState.packageName + ", state = " + (int) audioState.stateFlags[1]);
                }
                // Byte 1 of stateFlags above 0 means audio is playing. The same state is copied to
                // the app's linked audio packages.
                updateAudioState(audioState.packageName, audioState.stateFlags[1]);

                State.PackageState audioPkgState = PemUtils2.findAppState(audioState.packageName);
                if (audioPkgState != null) {
                    List<String> audioPkgs = audioPkgState.processRecordState.sceneState.audioLinkPkgs;
                    if (audioPkgs != null && audioPkgs.size() > 0) {
                        for (String pkgeName : audioPkgState.processRecordState.sceneState.audioLinkPkgs) {
                            updateAudioState(pkgeName, audioState.stateFlags[1]);
                        }
                    }
                }
                break;

            // video surface changed
            case 40:
                Bundle surfaceData = ((Bundle)m);
                String pkg = surfaceData.getString("pkgName");
                long id = surfaceData.getLong("surfaceId");
                int pid = surfaceData.getInt("pid");

                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_VIDEO_SURFACE_CHANGED: arg: " + arg
                            + ", pkg name: " + pkg + ", DISPALY_SIZE = " + displaySize+", pid = "+pid+", id = "+id);
                }

                // A negative pid marks an event with no usable process.
                if (pid < 0) {
                    return;
                }

                State.PackageState state2 = PemUtils2.findAppState(pkg);

                // Only apps without a maxPfps setting are limited. Listed activities and game
                // sources (order 1000) are skipped.
                if (state2 != null && state2.processRecordState.sceneState.maxPfps <= 0) {
                    List<String> maxVideoActivities = state2.processRecordState.sceneState.maxPfpsActivities;
                    if (maxVideoActivities != null && maxVideoActivities.contains(StateBase.C_ACTIVITY)) {
                        VLog.d(TAG, "contains maxVideo activity:" + StateBase.C_ACTIVITY);
                        return;
                    }

                    if (state2.source != null && state2.source.order == 1000) {
                        VLog.d(TAG, "E_VIDEO_SURFACE_CHANGED game");
                        return;
                    }

                    if (PolicyUtils.isLowFpsSupported()) {
                        enterVideoLimit = true;
                        boolean similar = false;
                        // arg is the window area. At or above videoCompareSize it counts as full
                        // video, above compareSize it gets minFps, and otherwise its request is
                        // released.
                        if (arg >= videoCompareSize) {
                            acquireVideoFpsInner(id, pkg, pid, minFps, arg);
                            similar = true;
                        } else if (arg > compareSize){
                            acquireVideoFpsInner(id, pkg, pid, minFps, arg);
                        } else {
                            enterVideoLimit = false;
                            releaseVideoFps(id, (int)arg);
                        }

                        // For a smaller or closed window, other large surfaces of the same process
                        // keep the limit. If the closed window was active (arg below 0), one of
                        // them becomes active.
                        if (arg < videoCompareSize) {
                            int activeVideoNum;
                            synchronized (requests) {
                                activeVideoNum = 0;
                                for (Map.Entry<Long, VideoRequest> entry : requests.entrySet()) {
                                    VideoRequest request = entry.getValue();
                                    if (PemCore.isAndroid9) {
                                        VLog.d(TAG, "E_VIDEO_SURFACE_CHANGED: req: " + request);
                                    }
                                    if (request == null || id == request.surfaceId || pid != request.pid) {
                                        continue;
                                    }

                                    if (request.winSize >= videoCompareSize) {
                                        if (id == activeSurfaceId && arg < 0) {
                                            activeSurfaceId = request.surfaceId;
                                        }
                                        activeVideoNum++;
                                    }
                                }
                            }

                            if (activeVideoNum > 0) {
                                enterVideoLimit = true;
                                similar = true;
                            }
                        }

                        if (handler != null) {
                            handler.removeMessages(10);
                            // SF fps reporting is switched after 300 ms, and only the latest
                            // change in that time is sent.
                            handler.sendMessageDelayed(handler.obtainMessage(10, similar ? 1 : 0, 0), 300);
                        }

                        waitInputForVideo = !StateBase.INPUTING;
                        return;
                    }

                    // Without low-fps support, a single size threshold decides between acquire and
                    // release.
                    if (arg > compareSize){
                        acquireVideoFpsInner(id, pkg, pid, minFps, arg);
                        return;
                    }
                    releaseVideoFps(id, (int)arg);
                    return;
                }

                VLog.d(TAG,
                        "maxforVideo, pkg:"
                                + (state2 == null ? "null"
                                : pkg));
                break;

            // float window changed
            case 49:
                // The float window uses fixed surface id 99999 and compareSize as its window size.
                Bundle floatData = (Bundle) m;
                int floatPid = floatData.getInt("pid");
                String pkgName = floatData.getString("pkgName");
                State.PackageState state = PemUtils2.findAppState(pkgName);
                if (state != null && state.processRecordState.sceneState.floatWinFps) {
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "E_FLOAT_WIN_CHANGE: open:" + (arg > 0) + ", pkgName = " + pkgName + ", flag = " + state.processRecordState.sceneState.floatWinFps);
                    }
                    if (arg == 1) {
                        acquireVideoFpsInner(99999, pkgName, floatPid, minFps, compareSize);
                    } else {
                        releaseVideoFps(99999, (int)arg);
                    }
                }
                break;

            // video fps reported by SurfaceFlinger
            case 52:
                sfFps = arg;
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_VIDEO_FPS SF fps: " + arg + ", mWaitInputForVideo: " + waitInputForVideo + ", mEnterVideoLimitFps: "+enterVideoLimit);
                }
                if (PolicyUtils.getReportFps() <= 0 || !PolicyUtils.isLowFpsSupported() || !enterVideoLimit) {
                    return;
                }

                // Only acts while waiting for input and for positive reported rates.
                if (!waitInputForVideo || arg <= 0) {
                    return;
                }

                VideoRequest requestTemp = requests.get(activeSurfaceId);
                if (requestTemp != null) {
                    int curFps = minFps;
                    boolean acquire = true;
                    // Reported 33 or less on a large window lowers to videoPanelFps unless already
                    // there. Above 33, minFps is requested only if the video rate is below it. For
                    // example, 30 fps on a full window with videoFps 60 picks videoPanelFps.
                    if (videoFps != videoPanelFps && arg <= 33 && requestTemp.winSize >= videoCompareSize) {
                        curFps = videoPanelFps;
                    } else if (arg <= 33 || videoFps >= minFps) {
                        acquire = false;
                    }

                    if (acquire) {
                        ArrayList<Long> tempSurfaceIds = new ArrayList<Long>();
                        synchronized (requests) {
                            for (Map.Entry<Long, VideoRequest> entry : requests.entrySet()) {
                                VideoRequest request = entry.getValue();
                                if (request != null && requestTemp.pid == request.pid) {
                                    tempSurfaceIds.add(request.surfaceId);
                                }
                            }
                        }

                        // Every handle of the process is released before the active surface gets
                        // the new rate.
                        for (Long tempSurfaceId : tempSurfaceIds) {
                            applySurfaceFps(tempSurfaceId);
                        }
                        acquireVideoFpsInner(activeSurfaceId, requestTemp.pkgName, requestTemp.pid, curFps, requestTemp.winSize);
                    }
                } else if (PemCore.isAndroid9) {
                    VLog.d(TAG, "E_VIDEO_FPS SF  request is null");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Object handle(int arg, Object m) {
        // Only code 100 does anything: it queues the one-time init.
        if (arg == 100) {
            handler.post(new InitRunnable());
        }
        return null;
    }

    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (key.equals("uid_delay")) {
            uidDelay = Long.valueOf(value);
        } else if (key.equals("temp")) {
            try {
                // Values are dash separated. "45-50-55" sets three entries, and the index error on
                // the fourth is caught, keeping them.
                for (int i = 0; i < tempSteps.length; i++) {
                    tempSteps[i] = Integer.parseInt(value.split("-")[i]);
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "tempStep "+i+" = "+tempSteps[i]);
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("fps")) {
            try {
                for (int i = 0; i < fpsSteps.length; i++) {
                    fpsSteps[i] = Integer.parseInt(value.split("-")[i]);
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG, "fpsStep "+i+" = "+fpsSteps[i]);
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        } else if (key.equals("enable_thermal")) {
            thermalEnabled = Integer.parseInt(value) > 0 ? true : false;
        } else if (key.equals("fixRateTouchDisable")) {
            fixedRateTouch = Integer.parseInt(value) > 0 ? true : false;
        } else if (key.equals("oled_bri_threshld")) {
            brightnessThreshold = Integer.parseInt(value);
        } else if (key.equals("oled_bri_step")) {
            brightnessStep = Integer.parseInt(value);
        } else if (key.equals("gamepfps")) {
            gameFpsLimit = Integer.parseInt(value);
        } else if (key.equals("smarttouchfps")) {
            touchFps = Integer.parseInt(value);
        } else if (key.equals("vediodpi")) {
            videoDpiMode = Integer.parseInt(value);
        } else if (key.equals("videosurface")) {
            // Ignored unless RefreshRateManager is supported.
            if (RefreshRateManager.isSupported()) {
                videoSurfaceMode = Integer.parseInt(value);
            }
        } else if (key.equals("compareAbsoluteSize")) {
            absoluteCompareSize = Long.parseLong(value);
        } else if (key.equals("compareRelativeSize")) {
            relativeCompareDivisor = Integer.parseInt(value);
        } else if (key.equals("input_to_sf")) {
            // Ignored when PemCore.factoryMode is set.
            if (!PemCore.factoryMode) {
                PolicyUtils.sfFps = Integer.parseInt(value);
            }
        } else if (key.equals("sf_report_fps")) {
            PolicyUtils.sfReportEnabled = Integer.parseInt(value);
        } else if (key.equals("default_refresh_rate_mode")) {
            // Writes the global setting only when it is missing (read as -1), so a value already
            // there is kept.
            int defaultRateValue = Integer.parseInt(value);
            if (defaultRateValue > 0) {
                ContentResolver contentResolver = PemCore.appContext.getContentResolver();
                if (Settings.Global.getInt(contentResolver, refreshModeKey, -1) == -1) {
                    Settings.Global.putInt(contentResolver, refreshModeKey, defaultRateValue);
                }
            }
        }
    }

    /**
     * Drops non-forced requests while locked. Applies the thermal cap: fps 120 with cap 45 and
     * minFps 60 gives 60, or 45 when allowLimit is set.
     */
    private void switchSystemFps(int fps, boolean forceSetFps) {
        if (panelLocked && !forceSetFps) {
            return;
        }

        // Ensure extreme temperatures control
        int needFps = fpsStepIndex != -1 ? (allowLimit ? Math.min(fps, fpsSteps[fpsStepIndex]) : Math.max(Math.min(fps, fpsSteps[fpsStepIndex]), minFps)) : fps;

        if (PemCore.isAndroid9) {
            VLog.d(TAG, "switchSystemFps  fps = " + needFps + ", orgFps: " + fps + ", allowLimit: " + allowLimit
                    +", softMode = "+softMode+", Global.mCarMode = "+PemUtils2.lastIndex);
        }

        // Soft mode and car mode set the nearest panel rate from getSoftFpsOnPanelFps and send the
        // real target through setDFPS.
        if (softMode || (PemUtils2.carModeSupported && PemUtils2.lastIndex > 0)) {
            int needPanelFps = PolicyUtils.getSoftFpsOnPanelFps(needFps);

            if (PemCore.isAndroid9) {
                VLog.d(TAG, "switchSystemFps  fps = " + needFps + ", orgFps: " + fps
                        + ", needPanelFps: " + needPanelFps + ", curPanelFps = " + curPanelFps);
            }

           if (needPanelFps != curPanelFps) {
               if (PemCore.isAndroid9) {
                   VLog.d(TAG, "switchSystemFps will set panel fps = "+needPanelFps);
               }
               setPanelFps(needPanelFps);
           }
           setTempLevel(needFps);
        } else {
            if (fpsStepIndex != -1) {
                // The direct path clears the setDFPS level while a thermal step is active.
                setTempLevel(0);
            }
            setPanelFps(needFps);
        }
    }

    private boolean isGamePackage(State.AppState appState) {
        // True when any service entry's source has order 1000; null entries are skipped.
        for (Map.Entry<String, StateBase.PackageState> entry : appState.serviceMap.entrySet()) {
            State.PackageState pkgGame = (State.PackageState) entry.getValue();
            if (pkgGame != null) {
                if (pkgGame.source == null || pkgGame.source.order != 1000) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps each package's audio flag to 0 or 1, then updates every request of that package.
     * Audio stopping with a handle held queues a release (8). Audio starting with video present
     * and no handle queues an acquire (7).
     */
    private void updateAudioState(String packageName, byte audioState) {
        int audioStateCount;
        synchronized (requests) {
            Integer audioStateGet = audioStates.get(packageName);
            if (audioStateGet == null) {
                audioStateCount = audioState > 0 ? 1 : 0;
            } else if (audioState > 0){
                audioStateCount = audioStateGet.intValue() + 1;
            } else {
                audioStateCount = audioStateGet.intValue() - 1;
            }

            if (audioStateCount < 0) {
                audioStateCount = 0;
            }
            if (audioStateCount > 1) {
                audioStateCount = 1;
            }
            audioStates.put(packageName, Integer.valueOf(audioStateCount));

            for (VideoRequest request : requests.values()) {
                if (request != null && packageName.equals(request.pkgName)) {
                    int tempAudioState = request.audioState;
                    request.audioState = audioStateCount;
                    if (PemCore.isAndroid9) {
                        VLog.d(TAG,
                                "resetAudioState lastAudioState=" + tempAudioState
                                        + ", curAudioState=" + request.audioState
                                        + ", videoSize="+request.videoSize+", id="+request.surfaceId);
                    }

                    if (tempAudioState > 0 && request.audioState == 0 && request.handle > 0) {
                        handler.sendMessage(handler.obtainMessage(8, 0, 0, Long.valueOf(request.surfaceId)));
                    } else if (tempAudioState == 0 && request.audioState > 0 && request.videoSize > 0 && request.handle <= 0) {
                        handler.sendMessage(handler.obtainMessage(7, 0, 0, Long.valueOf(request.surfaceId)));
                    }
                }
            }
        }
    }

    /**
     * Records or updates the request, marks video present, copies the package's audio flag and
     * makes the surface active. The acquire message is sent only while audio plays. A surface that
     * already holds a handle is left unchanged.
     */
    private void acquireVideoFpsInner(long surfaceId, String pkgName, int pid, int fps, long windowSize) {
        synchronized (requests) {
            VideoRequest request = requests.get(surfaceId);
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "acquireVideoFpsLocked request : " + request);
            }

            if (request != null && request.handle > 0) {
                return;
            }
            if (request == null) {
                request = new VideoRequest(surfaceId, pkgName, fps, pid);
            }
            request.videoSize = 1;
            Integer audioStateGet = audioStates.get(pkgName);
            if (audioStateGet != null) {
                request.audioState = audioStateGet.intValue();
            }
            if (request.fps != fps){
                request.fps = fps;
            }

            requests.put(surfaceId, request);
            activeSurfaceId = surfaceId;
            videoFps = fps;
            request.winSize = windowSize;
            if (request.audioState > 0) {
                handler.sendMessage(handler.obtainMessage(7, 0, 0, Long.valueOf(surfaceId)));
            } else if (PemCore.isAndroid9){
                VLog.d(TAG, "no audio to acquireVideoFps for surface "+surfaceId);
            }
        }
    }

    /**
     * Runs on the handler thread and needs audio, video and no handle. While input is ongoing, it
     * retries after 3 s unless videoFps already equals videoPanelFps.
     */
    private void acquireVideoFpsInner(long surfaceId) {
        synchronized (requests) {
            VideoRequest request = requests.get(surfaceId);
            if (request == null || request.audioState <= 0 || request.videoSize <= 0 || request.handle > 0) {
                return;
            }

            if (StateBase.INPUTING && videoFps != videoPanelFps) {
                if (PemCore.isAndroid9) {
                    VLog.d(TAG, "acquireVideoFpsLockedInner is inputting");
                }
                handler.sendMessageDelayed(handler.obtainMessage(7, 0, 0, Long.valueOf(surfaceId)), 3000);
                return;
            }

            String mPkgName = request.pkgName;
            int mPid = request.pid;
            int mFps = request.fps;
            long handle;
            // The float window and rates above videoPanelFps pass different option values to
            // acquireRefreshRate.
            if (surfaceId == 99999) {
                handle = RefreshRateManager.acquireRefreshRate("AppRequest","video:" + surfaceId + "|" + mPkgName, mFps, 50, 0, mPid, 8, false, 0);
            } else {
                handle = RefreshRateManager.acquireRefreshRate("AppRequest","video:" + surfaceId + "|" + mPkgName, mFps, 30, 0, mPid, mFps > videoPanelFps ? 8 : 1032, false, 0);
            }

            if (PemCore.isAndroid9) {
                VLog.d(TAG, "acquireFps surfaceId : " + surfaceId + ", pkgName : " + mPkgName + ", handle = " + handle + ", fps: " + mFps);
            }

            request.handle = handle;
            if (videoFps != mFps){
                videoFps = mFps;
            }
            requests.put(request.surfaceId, request);
        }
    }

    /**
     * Marks the video as gone and queues a release. A non-zero close size replaces winSize, and -1
     * also removes the request.
     */
    private void releaseVideoFps(long surfaceId, int closeSize) {
        synchronized (requests) {
            VideoRequest request = requests.get(surfaceId);
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "releaseVideoFpsLocked request : " + request);
            }
            if (request != null) {
                request.videoSize = 0;
                request.winSize = closeSize != 0 ? closeSize : request.winSize;
                handler.sendMessage(handler.obtainMessage(8, closeSize == -1 ? 1 : 0, 0, Long.valueOf(surfaceId)));
            }
        }
    }

    /**
     * Releases the handle only once audio or video is gone, marking it -1. videoFps returns to
     * minFps even when nothing was released.
     */
    private void releaseFps(long surfaceId, boolean fullRemove) {
        synchronized (requests) {
            VideoRequest request = requests.get(surfaceId);
            if (request == null) {
                return;
            }
            if (PemCore.isAndroid9) {
                VLog.d(TAG, "releaseFps : " + request + ", removeRequest: " + fullRemove);
            }
            if (request.handle > 0 && (request.audioState <= 0 || request.videoSize <= 0)) {
                RefreshRateManager.releaseRefreshRate(request.handle);
                request.handle = -1;
                requests.put(surfaceId, request);
            }
            videoFps = minFps;
            if (fullRemove) {
                requests.remove(Long.valueOf(surfaceId));
            }
        }
    }

    /**
     * Surfaces are collected under the lock, then each is released and reported to
     * batteryStatsService by reflection. Reflection failures are logged and the loop goes on.
     */
    public void removeVideoRequests(int pid) {
        if (videoSurfaceMode != 1 || pid < 0) {
            return;
        }
        if (PemCore.isAndroid9) {
            VLog.d(TAG, "removeVideoRequestIfNeed pid = " + pid);
        }
        ArrayList<Long> tempSurfaceIds = new ArrayList<Long>();
        synchronized (requests) {
            for (Map.Entry<Long, VideoRequest> entry : requests.entrySet()) {
                VideoRequest request = entry.getValue();
                if (pid == request.pid) {
                    tempSurfaceIds.add(request.surfaceId);
                }
            }
        }

        for (Long tempSurfaceId : tempSurfaceIds) {
            releaseVideoFps(tempSurfaceId, -1);

            try {
                Object result = PemCore.invokeMethod(PemCore.batteryStatsService, PemCore.setPemFlagMethod,
                        new Object[] { Integer.valueOf(49), Integer.valueOf(0), tempSurfaceId });
                if (result != null && PemCore.isAndroid9) {
                    VLog.v(TAG, "PFPS notePemLong surfaceId = " + tempSurfaceId + ", result = " + ((Integer)result).intValue());
                }
            } catch (Exception e) {
                VLog.e(TAG, "PFPS notePemLong surfaceId = " + tempSurfaceId + ", error:", e);
            }
        }
    }

    /**
     * One video surface. handle is positive while a rate is held and -1 after release. videoSize
     * is 1 while video is present, and winSize is the window area in pixels.
     */
    private class VideoRequest {
        long surfaceId;
        String pkgName;
        int fps;
        int pid;
        int audioState;
        long handle;
        int videoSize;
        long winSize;

        VideoRequest(long surfaceId, String pkgName, int fps, int pid) {
            this.surfaceId = surfaceId;
            this.pkgName = pkgName;
            this.fps = fps;
            this.pid = pid;
            this.audioState = 0;
        }

        @Override
        public String toString() {
            return "Request{surfaceId=" + this.surfaceId + ", pkgName='" + this.pkgName + '\'' +
                    ", fps=" + this.fps + ", pid=" +this.pid + ", audio=" + this.audioState +
                    ", videoSize=" + this.videoSize +",winSize=" + this.winSize + ", handle=" + this.handle + '}';
        }
    }

    /**
     *  observer for game mode
     */
    private class GameModeObserver extends ContentObserver {
        public GameModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reads mode, game rate and package together, then queues message 2 so handleEvent
            // runs on FpsHandler.
            try {
                gameMode = Settings.System.getInt(resolver, gameModeKey, 0);
                gameFps = Settings.System.getInt(resolver, screenResolutionKey, 1);
                gameFps = PolicyUtils.toStandardFps(gameFps);
                gamePackage = Settings.System.getString(resolver, gamePackageKey);
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                VLog.e(TAG, "GameModeObserver error cause:" + e);
            }
        }
    }

    /**
     *  observer for game fps
     */
    private class GameFpsObserver extends ContentObserver {
        public GameFpsObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Watches the game resolution switch key and queues message 3 with the new rate.
            try {
                gameFps = Settings.System.getInt(resolver, screenResolutionKey, 1);
                gameFps = PolicyUtils.toStandardFps(gameFps);
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                VLog.e(TAG, "GameFpsObserver error cause:" + e);
            }
        }
    }

    private class NightModeObserver extends ContentObserver {
        public NightModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Rereads the night mode flag and queues message 6 to rebuild the defaults.
            try {
                nightMode = Settings.System.getInt(resolver, nightModeKey, -2) != -2;
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "night mode changed, val:"+nightMode);
                }

                if (handler != null) {
                    handler.sendEmptyMessage(6);
                }
            } catch (Exception e) {
                VLog.e(TAG, "NightMode Observer error cause:" + e);
            }
        }
    }

    private class ScreenResolutionObserver extends ContentObserver {
        public ScreenResolutionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Debounced: only the last change within 3 s recomputes the display size.
            if (handler != null) {
                handler.removeMessages(9);
                handler.sendEmptyMessageDelayed(9, 3000);
            }
        }
    }
}

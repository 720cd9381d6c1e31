/*
 * Chooses a thermal level for the foreground package and pushes it to the kernel thermal node, the
 * boost framework and a system property. Scene events enter through handleEvent, which runs
 * ThermalHandler.handleMessage either directly on the caller's thread or through messages queued
 * on the SceneMonitor2 looper. Every message ends in applyLevel, which skips an unchanged level on
 * non-foldable devices. dispatch enables the policy, opens the shared parameter stream and applies
 * the "start" limiter command, and accept returns the level to NORMAL_MODE. parseArgs and
 * setAttribute collect tuning text from the XML config into mParaConfig, which is written on
 * dispatch and by a delayed update message.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.BoostFramework;
import com.vivo.pem.scene.PowerSaveObserver;
import com.vivo.pem.scene.SceneMonitor2;

import java.io.FileOutputStream;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class ThermalPolicy extends Policy {
    private static final int NORMAL_MODE = 1;
    private static final int GAME_MODE = 3;
    private static final int MONSTER_MODE = 4;
    private static final int CAMERA_MODE = 6;
    private static final int SUPER_PERFORMANCE_MODE = 7;
    /**
     * Levels at or above this value are passed to the boost hint as custom modes, but modeName
     * labels only levels strictly above it as custom.
     */
    private static final int CUSTOM_MODE_BASE = 20;
    private final int MSG_UID_SWITCH = 1;
    private final int MSG_UPDATE_CONFIG = 2;
    private final int MSG_THML_CMD = 3;
    private final int MSG_POWER_SAVING_CHANGE = 4;
    /**
     * Shared by all instances and opened once in dispatch; after that it is only tested for null,
     * to decide whether the thermal type and parameter writes happen.
     */
    private static FileOutputStream sConfigWriter = null;
    /**
     * Set once a boost hint has been issued, so the next applyPerfPolicy call releases the earlier
     * hint first.
     */
    private static boolean sMonstermodeBoostFlag = false;
    private static BoostFramework.PerfLock sMonsterModeBoost = null;
    private static ThermalPolicy sInstance = null;
    /**
     * Limiter commands parsed from the "start" and "stop" attributes; each stays null if its
     * attribute is absent.
     */
    private CmdLimiter.Cmd startPolicy = null;
    private CmdLimiter.Cmd stopPolicy = null;
    /**
     * Delay in ms before the first server config update. It is also added to stopDelay, so a
     * started command stops 70 000 ms after the last start event.
     */
    private int startDelay = 10000;
    private int stopDelay = 60000;

    private ThermalHandler handler = null;
    private final String PARA_PATH = "proc/pem/thml_para";
    private String mParaConfig = null;
    /**
     * Keeps parseArgs from posting more than one MSG_UPDATE_CONFIG.
     */
    private boolean isConfigPosted = false;
    /**
     * True between a MSG_THML_CMD start and its matching stop, so repeated starts do nothing.
     */
    private boolean isCmdRunning = false;

    private String cmdName = null;
    /**
     * Last level written by applyLevel; it is 0 until the first write.
     */
    private int currentMode = 0;
    /**
     * Target of the shell echo that runs when a command starts; the "cpuCorePath" attribute can
     * replace it.
     */
    private String cpuCorePath = "/sys/module/msm_thermal/core_control/cpus_offlined";

    /**
     * Log label for a level; levels not listed, including 0 and CUSTOM_MODE_BASE itself, show as
     * normalMode.
     */
    private String modeName(int level) {
        if (level == GAME_MODE)
            return "gameMode";
        else if (level == MONSTER_MODE)
            return "monterMode";
        else if (level == CAMERA_MODE)
            return "vivoCameraMode";
        else if(level == SUPER_PERFORMANCE_MODE)
            return "super_performance_mode";
        else if(level > CUSTOM_MODE_BASE)
            return "custome_mode:"+level;
        else 
            return "normalMode";
    }

    /**
     * Runs a command line through PemCore.dmServiceProxy. A null command is logged and dropped,
     * and any exception is logged rather than thrown, so callers never see a failure.
     */
    void runShellCmd(String shellCmd) {
        if (shellCmd == null) {
            if (PemCore.isAndroid9)
                VLog.v("SceneMonitor", "shell error, because cmd is null! ");
            return;
        }
        try {
            PemCore.dmServiceProxy.runShell(shellCmd);
            if (PemCore.isAndroid9)
                VLog.v("SceneMonitor", " shell cmd: " + shellCmd);
        } catch (Exception e) {
            VLog.e("SceneMonitor", shellCmd + " error:", e);
        }
    }

    /**
     * Handles thermal messages on the SceneMonitor2 looper, though handleEvent also calls
     * handleMessage directly. Every case, unknown ones included, ends by calling applyLevel; a
     * case that picks no new level passes currentMode.
     */
    public final class ThermalHandler extends Handler {

        public ThermalHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            // For MSG_UPDATE_CONFIG the object is null; the cast still succeeds, and only the
            // cases that read the state use it.
            State.PackageState newState = (State.PackageState) msg.obj;
            int newModel = currentMode;
            switch (msg.what) {
                case MSG_UID_SWITCH:
                case MSG_POWER_SAVING_CHANGE: {
                    // When PemUtils2.skipFreeformForGame returns true, the level comes from
                    // State.PPKG instead of the message's package.
                    newState = PemUtils2.skipFreeformForGame(newState, State.PPKG) ? State.PPKG : newState;
                    // Both arg1 branches compute the same default, GAME_MODE when thermal is not
                    // -1 and NORMAL_MODE otherwise. An arg1 of 0 also drops queued MSG_UID_SWITCH
                    // messages, so a stale switch cannot run after this one.
                    if (msg.arg1 == 1) {
                        newModel = newState.processRecordState.sceneState.thermal != -1 ? ThermalPolicy.GAME_MODE : ThermalPolicy.NORMAL_MODE;
                    } else {
                        handler.removeMessages(MSG_UID_SWITCH);
                        newModel = newState.processRecordState.sceneState.thermal != -1 ? ThermalPolicy.GAME_MODE : ThermalPolicy.NORMAL_MODE;
                    }

                    int[] thermIndex = newState.processRecordState.sceneState.thermalArray;
                    // An array of at least three entries overrides the default. In super mode the
                    // first positive value among indexes 2, 1 and 0 wins; at
                    // SceneMonitor2.endLevel indexes 1 then 0 are tried; otherwise only index 0 is
                    // used. For {3, 0, 7}, super mode gives 7 and the other two cases give 3. If
                    // no entry is positive, Qualcomm platforms keep the default and others get -1,
                    // which applyLevel clamps to 0.
                    if (thermIndex != null && thermIndex.length >= 3) {
                        if (PowerSaveObserver.isSuperModeEnabled()) {
                            if (newState.processRecordState.sceneState.thermalArray[2] > 0)
                                newModel = newState.processRecordState.sceneState.thermalArray[2];
                            else if (newState.processRecordState.sceneState.thermalArray[1] > 0)
                                newModel = newState.processRecordState.sceneState.thermalArray[1];
                            else if (newState.processRecordState.sceneState.thermalArray[0] > 0)
                                newModel = newState.processRecordState.sceneState.thermalArray[0];
                            else
                                newModel = PemCore.platformProvider.contains("qualcomm") ? newModel : -1;
                        } else {
                            if (SceneMonitor2.currentMode2 == SceneMonitor2.endLevel)
                                newModel = newState.processRecordState.sceneState.thermalArray[1] > 0 ? newState.processRecordState.sceneState.thermalArray[1]
                                        : (newState.processRecordState.sceneState.thermalArray[0] > 0 ? newState.processRecordState.sceneState.thermalArray[0] :
                                        (PemCore.platformProvider.contains("qualcomm") ? newModel : -1));
                            else
                                newModel = newState.processRecordState.sceneState.thermalArray[0] > 0 ? newState.processRecordState.sceneState.thermalArray[0] :
                                        (PemCore.platformProvider.contains("qualcomm") ? newModel : -1);
                        }
                    } else {
                        // Without the array, thermal types 4 and 7 raise the level to
                        // MONSTER_MODE, but only at SceneMonitor2.endLevel.
                        if (SceneMonitor2.currentMode2 == SceneMonitor2.endLevel) {
                            int thermType = newState.processRecordState.sceneState.thermal;
                            if (thermType == 4 || thermType == 7)
                                newModel =  ThermalPolicy.MONSTER_MODE;
                        }
                    }
                    // The camera level replaces only NORMAL_MODE, so a game level or a level from
                    // the array is kept even when thermalCamera is set.
                    if (newModel == ThermalPolicy.NORMAL_MODE && newState.processRecordState.sceneState.thermalCamera) {
                        newModel = ThermalPolicy.CAMERA_MODE;
                    }
                    if (PemCore.isAndroid9){
                        if (msg.what == MSG_POWER_SAVING_CHANGE) {
                            VLog.d("SceneMonitor", "thermal msg POWER_SAVING_MODE_CHANGE_CMD: currLevel = "
                                    + newModel);
                        } else {
                            VLog.d("SceneMonitor", "thermal msg MSG_UID_SWITCH: currLevel = "
                                    + newModel);
                        }
                    }
                    break;
                }
                case MSG_UPDATE_CONFIG: {
                    if (PemCore.isAndroid9)
                        VLog.d("SceneMonitor", "thermal msg MSG_UPDATE_CONFIG update thermal para");
                    // The config is written without changing the level, so on non-foldable devices
                    // applyLevel returns early.
                    updateServerConfig();
                    newModel = currentMode;
                    break;
                }
                case MSG_THML_CMD: {
                    if (PemCore.isAndroid9)
                        VLog.d("SceneMonitor", "thermal msg MSG_THML_CMD: cmd status: "
                                + (msg.arg1 > 0 ? "Start" : "Stop"));
                    newModel = currentMode;
                    // An arg1 above 0 starts the command and 0 stops it.
                    setCmdRunning(msg.arg1);
                    break;
                }
                default: {
                    break;
                }
            }
            applyLevel(newModel);
        }
    }

    /**
     * Returns the single ThermalPolicy. The first call creates it and registers it through
     * SceneMonitor2.setAudioPolicy2; later calls only rename it.
     */
    public static Policy obtain(String name) {
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", " thermal obtain " + name);
        if (sInstance == null) {
            sInstance = new ThermalPolicy(name);
            SceneMonitor2.setAudioPolicy2(sInstance);
        } else {
            sInstance.name = name;
        }
        return sInstance;
    }

    /**
     * Creates the handler on the SceneMonitor2 looper with asynchronous messages, and fetches the
     * shared boost lock only when no instance has fetched it yet.
     */
    public ThermalPolicy(String name) {
        super(name);
        handler = new ThermalHandler(SceneMonitor2.getLooper());
        if (sMonsterModeBoost == null)
            sMonsterModeBoost = BoostFramework.getLock("app_monster_helper");
    }

    /**
     * Maps scene event ids to thermal messages and always returns true. Id 0 handles the switch at
     * once on the caller's thread and id 58 queues it. Id 21 starts or stops the core command and
     * then falls through to id 5, which schedules a power-saving re-evaluation 1000 ms later and
     * replaces any that is still pending.
     */
    @Override
    public boolean handleEvent(int id, int type, Object object) {
        State.PackageState state = (State.PackageState) object;
        switch (id) {
            case 0: {
                if (PemCore.isAndroid9)
                    VLog.d("SceneMonitor", "thermal E_APP_SWITCH event : curThemalMode = "
                            + currentMode + " thermalType: " + state.processRecordState.sceneState.thermal);
                // Dropping the pending power-saving message keeps it from re-applying an older
                // package state after this switch.
                handler.removeMessages(MSG_POWER_SAVING_CHANGE);
                if (state.processRecordState.sceneState.thermal > 0)
                    handler.handleMessage(handler.obtainMessage(MSG_UID_SWITCH, 1, 0, object));
                else
                    handler.handleMessage(handler.obtainMessage(MSG_UID_SWITCH, 0, 0, object));
                break;
            }
            case 58: {
                // The switch is queued rather than run at once; arg1 is always 1 here, so queued
                // switches are not cleared when it runs.
                handler.sendMessage(handler.obtainMessage(MSG_UID_SWITCH, 1, 0, state));
                break;
            }
            case 21:
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", "thermal E_SCENE_POLICY event isCmdRunning: "
                            + isCmdRunning + (type > 0 ? " Start"
                            : " Stop"));
                }
                // Each start event cancels the pending stop and schedules a new one, so the
                // command stays on until 70 000 ms after the last start. A start while the command
                // is already running only pushes the stop back.
                handler.removeMessages(MSG_THML_CMD);
                if (type > 0) {
                    if (!isCmdRunning) {
                        handler.handleMessage(handler.obtainMessage(MSG_THML_CMD, 1, 0, object));
                    }
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_THML_CMD, 0, 0, object), stopDelay + startDelay);
                } else {
                    // A stop event runs at once; setCmdRunning ignores it when no command is
                    // running.
                    handler.handleMessage(handler.obtainMessage(MSG_THML_CMD, 0, 0, object));
                }
                // falls through to the power-saving handling
            case 5: {
                if(PemCore.isAndroid9)
                    VLog.d("SceneMonitor", "thermal E_PSM event : curThemalMode = "
                            + currentMode + " thermalType: " + state.processRecordState.sceneState.thermal);
                handler.removeMessages(MSG_POWER_SAVING_CHANGE);
                if (state.processRecordState.sceneState.thermal > 0)
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_POWER_SAVING_CHANGE, 1, 0, object), 1000L);
                else {
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_POWER_SAVING_CHANGE, 0, 0, object), 1000L);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Enables the policy; a call while already enabled does nothing. When the screen is on and a
     * package state is given, the level is computed at once through the id 0 path. Once the stream
     * is open, the level is reset to NORMAL_MODE and any parsed config is written. The "start"
     * limiter command is applied even if opening failed.
     */
    @Override
    public boolean dispatch(int id, Object data) {
        if (enabled)
            return true;

        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", name + " thermal start  mParaConfig : " + mParaConfig);
        enabled = true;

        if (StateBase.SCREEN && data != null) {
            handleEvent(0, 0, data);
        }

        try {
            // The stream is created once and shared. A failure to open it is logged, the stream is
            // closed and left null, and the thermal type and config writes are then skipped.
            if (sConfigWriter == null) {
                sConfigWriter = new FileOutputStream("/proc/pem/thml_para");
            }
            if (sConfigWriter == null && PemCore.isAndroid9)
                VLog.v("SceneMonitor", "thermalPolicy, mConfigWriter create error!");
        } catch (Exception e) {
            VLog.e("SceneMonitor", "thermalPolicy start error:", e);
            IoUtils.closeQuietly(sConfigWriter);
            sConfigWriter = null;
        }
        if(sConfigWriter != null) {
            applyLevel(NORMAL_MODE);
            if (mParaConfig != null)
                applyConfig();
        }

        limiter.limit(startPolicy);
        return true;
    }

    /**
     * Writes the collected parameter text; callers first check that mParaConfig is not null.
     */
    void applyConfig() {
        PemUtils2.writeThermalPara(mParaConfig);
    }

    /**
     * Disables the policy and resets the level to NORMAL_MODE; it returns true whether or not the
     * policy was enabled.
     */
    @Override
    public boolean accept(Object data) {
        if (!enabled)
            return true;
        enabled = false;
        applyLevel(NORMAL_MODE);
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", name + "thermal  stop");
        return true;
    }

    /**
     * Does nothing on Qualcomm platforms. Otherwise any earlier hint is released first, then a
     * hint is issued for game, monster, super performance or custom levels, with custom levels
     * passing their own value as the last argument. Any other level, including NORMAL_MODE and
     * values of 0 or below, ends with no hint held.
     */
    private void applyPerfPolicy(int newMode) {
        if(PemCore.platformProvider.contains("qualcomm"))
            return;
        if (sMonstermodeBoostFlag)
            sMonsterModeBoost.release();
        if (newMode <= 0) {
            return;
        } else if (newMode == NORMAL_MODE) {
            // normal mode takes no boost hint
        } else if (newMode == GAME_MODE) {
            sMonsterModeBoost.hint(4241, "com.vivo.pem.app_perf_policy", 0, 9);
            sMonstermodeBoostFlag = true;
        } else if (newMode == MONSTER_MODE) {
            sMonsterModeBoost.hint(4241, "com.vivo.pem.app_monster_policy", 0, 10);
            sMonstermodeBoostFlag = true;
        } else if(newMode == SUPER_PERFORMANCE_MODE){
            sMonsterModeBoost.hint(4241, "com.vivo.pem.app_super_performance_policy", 0, 11);
            sMonstermodeBoostFlag = true;
        } else if (newMode >= CUSTOM_MODE_BASE){
            sMonsterModeBoost.hint(4241, "com.vivo.pem.app_custome_policy", 0, newMode);
            sMonstermodeBoostFlag = true;
        }
    }

    /**
     * A start is ignored while a command is running; otherwise it sets the flag, applies the
     * "stop" limiter command and echoes 0 into cpuCorePath through the shell. A status of 0 with a
     * running command applies the "start" limiter command and clears the flag. Negative statuses
     * change nothing.
     */
    void setCmdRunning(int cmdStatus) {
        if (cmdStatus > 0) {
            if (isCmdRunning)
                return;
            isCmdRunning = true;
            limiter.limit(stopPolicy);

            String cmdStr = PemUtils2.echoPrefix + "0" + " > " +cpuCorePath;
            runShellCmd(cmdStr);
        } else {
            if (cmdStatus == 0) {
                if (!isCmdRunning)
                    return;
                else {
                    limiter.limit(startPolicy);
                    isCmdRunning = false;
                }
            }
        }
    }

    /**
     * Negative levels become 0. An unchanged level is skipped except on foldable devices, where
     * the write repeats each time and can differ through the idle offset.
     */
    private void applyLevel(int newValue) {
        newValue = newValue < 0 ? 0 : newValue;
        if (currentMode == newValue && !PemCore.isFoldable)
            return;
        if (PemCore.isAndroid9)
            VLog.v("SceneMonitor", "change current thermal from " + modeName(currentMode)
                    + " to " + modeName(newValue));

        int foldBalanceOffset = 0;
        if (PemCore.isFoldable && PemCore.idle)
            foldBalanceOffset = 10;

        // The written value is the level, plus 1000 once a server config exists, plus 10 on an idle
        // foldable. For example, GAME_MODE 3 gives 1003.
        int thermalType = newValue + (mParaConfig == null ? 0 : 1000) + foldBalanceOffset;
        // The thermal type is written only after dispatch has opened the stream; the boost hint
        // and the system property are updated either way.
        if (sConfigWriter != null)
            PemUtils2.writeThermalType(String.valueOf(thermalType));

        applyPerfPolicy(newValue);
        try {
            // A failure to set the property is logged, and currentMode is still updated.
            SystemProperties.set("persist.vivo.limitcpu", String.valueOf(newValue));
        } catch (Exception e) {
            VLog.e("SceneMonitor", e.getMessage());
        }
        currentMode = newValue;
    }

    /**
     * Writes mParaConfig only when the stream is open and a config exists; otherwise dispatch
     * writes it later if both hold by then.
     */
    void updateServerConfig() {
        if (PemCore.isAndroid9)
            VLog.d("SceneMonitor", " updateServerConfig: update the thermal config from server: "
                    + mParaConfig);
        if (sConfigWriter != null && mParaConfig != null) {
            applyConfig();
        }
    }

    /**
     * The keys "start" and "stop" select limiter commands, and "cpuCorePath" replaces the shell
     * target. Any other key is parameter text and its value is ignored. The first such key is
     * stored without its first character, and later ones are appended whole.
     */
    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (PemCore.isAndroid9)
            VLog.d("SceneMonitor", " thermal parserArgs: key: " + key + " value: " + value);
        if (key.equals("start")) {
            startPolicy = limiter.getCmd(value);
        } else if (key.equals("stop")) {
            stopPolicy = limiter.getCmd(value);
        } else if (key.equals("cpuCorePath")) {
            cpuCorePath = value;
        } else {
            if (mParaConfig == null) {
                mParaConfig = key.substring(1);
            } else
                mParaConfig += key; // use & symbol to parse arrays
        }
    }

    /**
     * Builds one text block per attribute pair as name=value#, puts an & before names that start
     * with algoType, and hands the block to setAttribute. For attributes a=1 and algoType1=2 the
     * string is "nulla=1#&algoType1=2#", passed on as "a=1#&algoType1=2#". Pairs with a null name
     * or value are skipped, and an element with no usable pairs leaves paraDes null, so nothing is
     * stored.
     */
    @Override
    public void parseArgs(XmlPullParser parser, boolean isAlgo)
            throws IllegalArgumentException {
        int N = parser.getAttributeCount();
        String paraDes = null;
        for (int i = 0; i < N; i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (attr != null && value != null) {
                if (attr.startsWith("algoType"))
                    paraDes += "&" + attr + "=" + value + "#";
                else
                    paraDes += attr + "=" + value + "#";
                if (PemCore.isAndroid9)
                    VLog.v("SceneMonitor", " check: " + isAlgo + " thermal " + attr + " = "
                            + value);
            }
        }
        // Only the first algorithm element schedules MSG_UPDATE_CONFIG, startDelay ms later.
        // Elements parsed before it fires still extend mParaConfig, so the write includes them.
        if (!isConfigPosted && isAlgo) {
            isConfigPosted = true;
            if (handler != null)
                handler.sendMessageDelayed(handler.obtainMessage(
                        MSG_UPDATE_CONFIG, 0, 0, null), startDelay);
        }
        if (paraDes != null) {
            // skip the leading "null" left by appending to a null string
            setAttribute(paraDes.substring(4), null);
        }
    }

    /**
     * Commands are not handled here; it always returns null.
     */
    @Override
    public Object handle(int i, Object o) {
        return null;
    }

}

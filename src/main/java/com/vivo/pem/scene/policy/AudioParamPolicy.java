/*
 * Sends a per-app audio type to the audio system as a "vivotype=N" parameter through
 * AudioSystem.setParameters, following the foreground app, the power-saving level and a scene
 * flag. updateAudioType works out each app's type lazily and stores it in the app's sceneState.
 * lastAudioType remembers the value last sent, so the same value is not sent twice in a row.
 * dispatch starts the policy and applies the app's type, accept stops it and sends 0, and
 * handleEvent reacts to power-saving, app-switch and GPS events without looking at enabled.
 * getInstance hands out one shared instance and registers it as SceneMonitor2's default policy.
 */
package com.vivo.pem.scene.policy;

import android.media.AudioSystem;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class AudioParamPolicy extends Policy {

    private final static String TAG = "AudioParamPly";
    /**
     * Shared instance; getInstance creates it on the first call.
     */
    private static AudioParamPolicy instance;
    /**
     * Value last sent in "vivotype=", compared before each send so unchanged types are skipped; 0
     * means reset.
     */
    private int lastAudioType = 0;
    /**
     * Last power-saving level seen in event 5; while above 0 the type stays at 2 and events 0 and
     * 6 do nothing.
     */
    private int psmLevel = 0;
    private int reserved = 0;
    /**
     * Set by InitTask so the one-time reset runs at most once per instance.
     */
    private boolean initDone = false;

    public AudioParamPolicy(String name) {
        super(name);
    }

    /**
     * Only the first call registers the instance with SceneMonitor2; later calls just rename it.
     */
    public static Policy getInstance(String name) {
        if (instance == null) {
            instance = new AudioParamPolicy(name);
            SceneMonitor2.setDefaultPolicy(instance);
        } else {
            instance.name = name;
        }
        return instance;
    }

    /**
     * Order of checks: no source gives defaultType, matchesLevel(37) gives gameType, order 1000
     * gives systemType, anything else gives defaultType. Only the game and system cases reach the
     * log line.
     */
    private void updateAudioType(final State.PackageState app) {
        if (app.source == null) {
            app.processRecordState.sceneState.audioType = SceneMonitor2.config.defaultType;
            return;
        }

        if (app.source.matchesLevel(37)) {
            app.processRecordState.sceneState.audioType = SceneMonitor2.config.gameType;
        } else if (app.source.order == 1000) {
            app.processRecordState.sceneState.audioType = SceneMonitor2.config.systemType;
        } else {
            app.processRecordState.sceneState.audioType = SceneMonitor2.config.defaultType;
            return;
        }

        if (PemCore.isAndroid9) VLog.v(TAG, app.packageName + ", uid = "
            + app.appState.uid
            + " aps config to " + app.processRecordState.sceneState.audioType.value);
    }

    @Override
    public boolean accept(Object paramObj) {
        // accept acts as stop: if the policy is not running, there is nothing to undo.
        if (!enabled) return true;
        lastAudioType = 0;
        AudioSystem.setParameters("vivotype=0");
        if (PemCore.isAndroid9) VLog.v(TAG, "aps stop to 0");
        enabled = false;
        return true;
    }

    @Override
    public boolean dispatch(int pidUid, Object paramObj) {
        // dispatch acts as start; a second dispatch while running sends nothing.
        if (enabled) return true;

        State.PackageState app = (State.PackageState) paramObj;
        if (app != null) {
            // The type is filled in lazily and then cached on the app, so later calls reuse it.
            if (app.processRecordState.sceneState.audioType == null) {
                updateAudioType(app);
            }
            if (app.processRecordState.sceneState.audioType != null
                    && app.processRecordState.sceneState.audioType.value != lastAudioType) {
                lastAudioType = app.processRecordState.sceneState.audioType.value;
                AudioSystem.setParameters("vivotype=" + lastAudioType);
            }
        }

        if (PemCore.isAndroid9) VLog.v(TAG, "aps start to " + lastAudioType);
        enabled = true;

        return true;
    }

    @Override
    public boolean handleEvent(int event, int param, Object paramObj) {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "pkgName:" + State.CPKG.packageName
                    + ", usePsmModeVal:" + psmLevel
                    + ", curAppAudioType:" + (State.CPKG.processRecordState.sceneState.audioType == null
                    ? "null" : State.CPKG.processRecordState.sceneState.audioType.value)
                    + ", useNewAudioType:" + SceneMonitor2.config.newAudio
                    + ", what:" + event);
        }
        switch (event) {
            case 5: // power saving mode changed
                // Only acts when newAudio is off and the level really changed. Example: 0 to 1
                // sends vivotype=2; 1 back to 0 with an app type of 3 sends 3.
                if (!SceneMonitor2.config.newAudio
                        && this.psmLevel != param) {
                    this.psmLevel = param;

                    State.PackageState app = (State.PackageState) paramObj;
                    if (app.processRecordState.sceneState.audioType == null) {
                        updateAudioType(app);
                    }

                    if (param > 0) {
                        // Sent even if lastAudioType is already 2, because the level change itself
                        // was checked above.
                        lastAudioType = 2;
                        AudioSystem.setParameters("vivotype=" + lastAudioType);
                        if (PemCore.isAndroid9) VLog.v(TAG, "aps E_PSM to "
                            + lastAudioType);
                    } else {
                        if (app.processRecordState.sceneState.audioType != null
                                && app.processRecordState.sceneState.audioType.value != lastAudioType) {
                            lastAudioType = app.processRecordState.sceneState.audioType.value;
                            AudioSystem.setParameters("vivotype=" + lastAudioType);
                            if (PemCore.isAndroid9) VLog.v(TAG, "aps E_PSM to "
                                + lastAudioType);
                        }
                    }
                }
                break;
            case 0: // foreground app switched
                if (this.psmLevel <= 0) {
                    // A current type of 4 is held while getSceneFlag() is positive; event 6
                    // applies the app type without this check and so releases it.
                    if (lastAudioType != 4
                            || (SceneMonitor2.getSceneFlag()) <= 0) {

                        State.PackageState app = (State.PackageState) paramObj;
                        if (app.processRecordState.sceneState.audioType == null) {
                            updateAudioType(app);
                        }
                        if (app.processRecordState.sceneState.audioType != null
                                && app.processRecordState.sceneState.audioType.value != lastAudioType) {
                            lastAudioType = app.processRecordState.sceneState.audioType.value;
                            AudioSystem.setParameters("vivotype=" + lastAudioType);
                            if (PemCore.isAndroid9) VLog.v(TAG, "aps E_APP_SWITCH to "
                                + lastAudioType);
                        }
                    } else {
                        if (PemCore.isAndroid9) VLog.v(TAG, "mGpsCount = "
                            + SceneMonitor2.getSceneFlag()
                            + ", curType = " + lastAudioType);
                    }
                }
                break;
            case 6: // no more GPS users
                if (this.psmLevel <= 0) {

                    State.PackageState app = (State.PackageState) paramObj;
                    if (app.processRecordState.sceneState.audioType == null) {
                        updateAudioType(app);
                    }
                    if (app.processRecordState.sceneState.audioType != null
                            && app.processRecordState.sceneState.audioType.value != lastAudioType) {
                        lastAudioType = app.processRecordState.sceneState.audioType.value;
                        AudioSystem.setParameters("vivotype=" + lastAudioType);
                        if (PemCore.isAndroid9) VLog.v(TAG, "aps E_GPS_ZERO to "
                            + lastAudioType);
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public Object handle(int event, Object paramObj) {
        // Always returns null; the result only matters through its side effects.
        switch (event) {
            case 1:
                // only recompute when unset or one of the configured default types
                State.PackageState app = (State.PackageState) paramObj;
                // Compares by reference, so the type is worked out again only when unset or still
                // one of the three config objects; any other object set on the app is kept.
                if (app.processRecordState.sceneState.audioType == null
                        || app.processRecordState.sceneState.audioType == SceneMonitor2.config.defaultType
                        || app.processRecordState.sceneState.audioType == SceneMonitor2.config.systemType
                        || app.processRecordState.sceneState.audioType == SceneMonitor2.config.gameType) {
                    updateAudioType(app);
                }
                break;
            case 100:
                (SceneMonitor2.getHandler()).post(new InitTask());
                break;
        }
        return null;
    }

    /**
     * Accepts no attributes; every key is ignored.
     */
    @Override
    public void setAttribute(String key, String val) throws IllegalArgumentException {
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean defXml) throws IllegalArgumentException {
    }

    // Resets the audio type once.
    private final class InitTask implements Runnable {
        @Override
        public void run() {
            if (initDone) return;
            initDone = true;
            // Does not touch lastAudioType, so the next dispatch or event compares against the
            // value it had before.
            AudioSystem.setParameters("vivotype=0");
            if (PemCore.isAndroid9) VLog.v(TAG, "init " + name);
        }
    }
}

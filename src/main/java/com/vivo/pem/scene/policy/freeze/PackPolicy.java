/*
 * Freeze policy singleton that reads tunables through setAttribute, starts and stops a
 * FreezeStateMachine through dispatch and accept, and turns system events into integer messages
 * for that machine. handleEvent gates thermal messages on the current state's type, the time spent
 * in it, and PemCore.thermalTemp against three levels, while screen, battery and other events
 * reset, exit or resume the machine. Two sensor listeners feed it: a vendor sensor whose value 2
 * posts a message, and the proximity sensor, whose result setPkgState publishes as a system
 * property when batteryEnabled is set. Tunables are static, so the policy and the states share
 * them.
 */
package com.vivo.pem.scene.policy.freeze;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.policy.Policy;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class PackPolicy extends Policy {
    /**
     * Latest proximity result, written by the proximity listener: true while the reading is below
     * the sensor's maximum range.
     */
    public static boolean detectedPack = false;
    /**
     * Gate for setPkgState: while false, no system property is written and no proximity
     * unregistration happens.
     */
    public static boolean batteryEnabled = false;
    /**
     * dispatch copies this into enabled, and a machine is obtained only when it is true.
     */
    public static boolean packEnabled = false;
    /**
     * Attribute names matched by setAttribute; time keys carry seconds and are stored as
     * milliseconds.
     */
    public static String KEY_ENABLE = "enable";
    public static String KEY_STATIC_TIMES = "static_times";

    public static String KEY_GAME_ENABLE = "game_enable";
    public static String KEY_GAME = "game";
    public static String KEY_STATIC = "static";
    public static String KEY_AUDIO = "audio";
    public static String KEY_BRIGHTNESS = "brightness";
    public static String KEY_FPS = "fps";

    public static String KEY_VIDEO_ENABLE = "video_enable";
    public static String KEY_VIDEO = "video";
    public static String KEY_FACE_TIMES = "face_times";
    public static String KEY_FACE_OUT = "face_out";
    public static String KEY_FACE_INTER = "face_inter";

    public static String KEY_DELAY = "delay";
    public static String KEY_KEEP = "keep";
    public static String KEY_LEVEL1 = "level1";
    public static String KEY_LEVEL2 = "level2";
    public static String KEY_LEVEL3 = "level3";
    public static String KEY_BAT_ENABLE = "bat_enable";

    /**
     * Defaults in milliseconds that setAttribute replaces, e.g. game="600" gives 600 * 1000L =
     * 600000.
     */
    public static long gameNoInputTime = 300000;
    public static long staticTime = 60000;
    public static int limitAudioVolume = 5;
    public static float limitBrightness = 0.1f;
    public static int limitPanelFps = 30;

    /**
     * 30 * 60 * 1000 = 1800000 ms by default.
     */
    public static long videoNoInputTime = 30 * 60 * 1000;
    public static int videoFaceMaxTimes = 3;
    public static long faceDetectTimeout = 7 * 1000;
    public static long faceDetectInterval = 10 * 1000;
    public static int staticCheckMaxTimes = 3;

    public static long delayCheckStatus = 60 * 60 * 1000;
    /**
     * Default 300000 ms; a type-3 state must have been entered at least this long ago before
     * thermal event 33 can post anything.
     */
    public static long keepStatusTime = 5 * 60 * 1000;
    /**
     * Compared with PemCore.thermalTemp when handleEvent gets event 33.
     */
    public static int highTempLevel1 = 40;
    /**
     * Event 33 posts 2021612 when the temperature reaches this and the current state's type is 2.
     */
    public static int highTempLevel2 = 46;
    /**
     * Event 33 posts 2021613 when the temperature reaches this and the current state's type is 3.
     */
    public static int highTempLevel3 = 50;

    /**
     * Singleton created by obtain; later obtain calls only rename it.
     */
    private static PackPolicy instance = null;
    /**
     * Null until dispatch runs with packEnabled set; each use in this class checks it for null
     * first.
     */
    public StateMachine stateMachine = null;
    public static boolean gameEnabled = false;
    public static boolean videoEnabled = false;
    /**
     * Registration flags that make the register and unregister methods idempotent.
     */
    private boolean amdRegistered = false;
    private boolean proximityRegistered = false;
    /**
     * Last first value from the vendor sensor, truncated to int, so 2.9 becomes 2 and posts a
     * message.
     */
    public static int amdValue = 0;

    private final SensorManager sensorManager;
    private final AmdSensorListener amdListener;
    private final ProximitySensorListener proximityListener;

    private class AmdSensorListener implements SensorEventListener {
        private AmdSensorListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", " onSensorChanged: " + "type=" + event.sensor.getType() + ", value=" + event.values[0] + "," + event.values[1] + "," + event.values[2]);
            }
            int type = event.sensor.getType();
            // Vendor-specific sensor type
            if (type == 33171006) {
                amdValue = (int) event.values[0];
                // Only value 2 triggers a message; it is posted to the machine's handler and
                // reaches the current state's processMessage on the looper thread.
                if (amdValue == 2 && stateMachine != null) {
                    stateMachine.sendMessage(2021603);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    private class ProximitySensorListener implements SensorEventListener {
        private ProximitySensorListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Near means the reading is under the sensor's maximum range; e.g. with max 5.0, a
            // reading of 0.0 gives true and a reading of 5.0 gives false.
            detectedPack = event.values[0] < event.sensor.getMaximumRange();
            // Passes false so the listener stays registered after publishing.
            PackPolicy.this.setPkgState(detectedPack, false);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", " onSensorChanged: " + ", value=" + event.values[0] + ", mDetectedPack = " + detectedPack);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    public PackPolicy(String policy) {
        super(policy);
        // The register and unregister methods all check sensorManager for null before using it.
        sensorManager = (SensorManager) PemCore.appContext.getSystemService("sensor");
        amdListener = new AmdSensorListener();
        proximityListener =  new ProximitySensorListener();
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean isPmRestart) throws IllegalArgumentException {
    }

    @Override
    public void setAttribute(String name, String value) throws IllegalArgumentException {
        if (name.equals(KEY_ENABLE)) {
            packEnabled = Integer.parseInt(value) != 0;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mEnabled = " + packEnabled);
            }
        } else if (name.equals(KEY_GAME_ENABLE)) {
            gameEnabled = Integer.parseInt(value) != 0;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mGameEnabled = " + gameEnabled);
            }
        } else if (name.equals(KEY_VIDEO_ENABLE)) {
            videoEnabled = Integer.parseInt(value) != 0;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mVideoEnabled = " + videoEnabled);
            }
        } else if (name.equals(KEY_GAME)) {
            // Converts seconds to milliseconds; the long multiply avoids int overflow, e.g.
            // "3000000" gives 3000000000.
            gameNoInputTime = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mGameNoInputTime = " + gameNoInputTime);
            }
        } else if (name.equals(KEY_STATIC)) {
            staticTime = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mStaticTime = " + staticTime);
            }
        } else if (name.equals(KEY_AUDIO)) {
            limitAudioVolume = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mLimitAudioVolume = " + limitAudioVolume);
            }
        } else if (name.equals(KEY_BRIGHTNESS)) {
            // Kept as a float, unlike the integer limits.
            limitBrightness = Float.parseFloat(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mLimitBrightnessFloat = " + limitBrightness);
            }
        } else if (name.equals(KEY_FPS)) {
            limitPanelFps = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mLimitPanelFps = " + limitPanelFps);
            }
        } else if (name.equals(KEY_VIDEO)) {
            videoNoInputTime = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mVideoNoInputTime = " + videoNoInputTime);
            }
        } else if (name.equals(KEY_FACE_TIMES)) {
            videoFaceMaxTimes = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mVideoDetectFaceMaxTimes = " + videoFaceMaxTimes);
            }
        } else if (name.equals(KEY_FACE_OUT)) {
            faceDetectTimeout = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mFaceDetectTimeOut = " + faceDetectTimeout);
            }
        } else if (name.equals(KEY_FACE_INTER)) {
            faceDetectInterval = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mFaceDetectTimeInterval = " + faceDetectInterval);
            }
        } else if (name.equals(KEY_STATIC_TIMES)) {
            staticCheckMaxTimes = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mStaticCheckMaxTimes = " + staticCheckMaxTimes);
            }
        }  else if (name.equals(KEY_DELAY)) {
            delayCheckStatus = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mDelayCheckStatus = " + delayCheckStatus);
            }
        } else if (name.equals(KEY_LEVEL1)) {
            highTempLevel1 = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mHighTempLevel1 = " + highTempLevel1);
            }
        } else if (name.equals(KEY_LEVEL2)) {
            highTempLevel2 = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mHighTempLevel2 = " + highTempLevel2);
            }
        } else if (name.equals(KEY_LEVEL3)) {
            highTempLevel3 = Integer.parseInt(value);
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mHighTempLevel3 = " + highTempLevel3);
            }
        } else if (name.equals(KEY_KEEP)) {
            keepStatusTime = Long.parseLong(value) * 1000L;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mKeepStatus = " + keepStatusTime);
            }
        } else if (name.equals(KEY_BAT_ENABLE)) {
            batteryEnabled = Integer.parseInt(value) != 0;
            if (PemCore.isAndroid9) {
                VLog.d("Pack_Ply", "parserArgs, mBatteryEnabled = " + batteryEnabled);
            }
        }
    }

    public static Looper getLooper() {
        return SceneMonitor2.getLooper();
    }

    /**
     * Creates the singleton on first use and only then registers it through
     * SceneMonitor2.setFrameRatePolicy; later calls reuse it under the new name.
     */
    public static Policy obtain(String policy) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Ply", "PackPolicy obtain " + policy);
        }
        if (instance == null) {
            instance = new PackPolicy(policy);
            SceneMonitor2.setFrameRatePolicy(instance);
        } else {
            instance.name = policy;
        }
        return instance;
    }

    @Override
    public boolean accept(Object arg) {
        if (!this.enabled) {
            return true;
        }
        this.enabled = false;
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Ply", "stop " + this.name);
        }
        if (stateMachine != null) {
            stateMachine.stop();
        }
        return false;
    }

    @Override
    public boolean dispatch(int mode, Object arg) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Ply", "start  " + this.name);
        }
        if (this.enabled) {
            return true;
        }
        this.enabled = packEnabled;
        if (this.enabled) {
            stateMachine = FreezeStateMachine.getInstance(this);
        }
        return false;
    }

    @Override
    public boolean handleEvent(int event, int param, Object arg) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_Ply", "event : " + event + ", SCREEN = " + StateBase.SCREEN +
                    ", BATTERY = " + StateBase.BATTERY);
        }
        FreezeState currentState;
        switch (event) {
            case 3:
                if (PemCore.isAndroid9) {
                    VLog.v("Pack_Ply", "event : 3, SCREEN = " + StateBase.SCREEN);
                }
                // Screen on clears the shared suspended flag; screen off posts 2021621.
                if (StateBase.SCREEN) {
                    StateMachine.suspended = false;
                }
                if (!StateBase.SCREEN && stateMachine != null) {
                    stateMachine.sendMessage(2021621);
                }
                break;
            case 4:
                // With StateBase.BATTERY set, it publishes "0", drops proximity, then walks out of
                // the states; otherwise it resets the machine to its initial state.
                if (StateBase.BATTERY) {
                    setPkgState(false, true);
                    if (stateMachine != null) {
                        stateMachine.exitStates();
                        break;
                    }
                } else if (stateMachine != null) {
                    stateMachine.reset();
                    break;
                }
                break;
            case 8:
                // Publishes "0" and drops proximity in every case; the machine exits its states
                // only when not suspended.
                setPkgState(false, true);
                if (stateMachine != null && !StateMachine.suspended) {
                    stateMachine.exitStates();
                }
                break;
            case 9:
                // A suspended machine skips this reset, and the flag is cleared so that the next
                // event 9 does reset it.
                if (stateMachine != null && !StateMachine.suspended) {
                    stateMachine.reset();
                }
                if (StateMachine.suspended) {
                    StateMachine.suspended = false;
                    break;
                }
                break;
            case 33:
                if (PemCore.isAndroid9) {
                    VLog.v("Pack_Ply", "event : 33, mCurTemp = " + PemCore.thermalTemp);
                }
                if (stateMachine == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_Ply", "mStateMachine is null");
                    }
                    return false;
                }

                // Each guard returns false early: no machine, no current state, or a type-1 state.
                currentState = stateMachine.getCurrentState();
                if (currentState == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_Ply", "current state is null");
                    }
                    return false;
                }

                if (currentState.getType() == 1) {
                    if (PemCore.isAndroid9) {
                        VLog.v("Pack_Ply", "current state is level 1");
                    }
                    return false;
                }

                long currentTime = SystemClock.elapsedRealtime();
                // Hold-off for type 3: with an entry at 1000000 ms and keepStatusTime 300000,
                // nothing happens before 1300000 ms.
                if (currentState.getType() == 3) {
                    if (currentTime < currentState.getEnterTime() + keepStatusTime) {
                        if (PemCore.isAndroid9) {
                            VLog.v("Pack_Ply", "keep status time is not enough");
                        }
                        return false;
                    }
                }

                // Posting 2021611 needs queued package events and a temperature in [level1, level1
                // + 2); with level1 = 40 only 40 and 41 qualify, for types 2 and above.
                if (stateMachine.pendingEvents.size() > 0) {
                    if (PemCore.thermalTemp >= highTempLevel1 && PemCore.thermalTemp < highTempLevel1 + 2 && currentState.getType() >= 2) {
                        stateMachine.sendMessage(2021611);
                    }
                }

                // The checks are independent, so one event can post several messages; e.g. type 2
                // at 41 with pending events and level2 set to 41 posts both 2021611 and 2021612.
                if (PemCore.thermalTemp >= highTempLevel2 && currentState.getType() == 2) {
                    stateMachine.sendMessage(2021612);
                }

                if (PemCore.thermalTemp >= highTempLevel3 && currentState.getType() == 3) {
                    stateMachine.sendMessage(2021613);
                }
                break;
            case 51:
            case 53:
                // arg must be a State.PackageState; only a current state of type 2 or more passes
                // it on, with isLaunch true for event 53.
                State.PackageState packageState = (State.PackageState) arg;
                if (stateMachine != null && stateMachine.getCurrentState().getType() >= 2) {
                    stateMachine.handleEvent(packageState, event == 53);
                    break;
                }
        }
        return false;
    }

    @Override
    public Object handle(int event, Object arg) {
        return null;
    }

    /**
     * Sets the flag before registering, at rate 3 (SensorManager.SENSOR_DELAY_NORMAL).
     */
    public void registerAmdSensor() {
        if (sensorManager != null && !amdRegistered) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Ply", "registerAmdSensor");
            }
            amdRegistered = true;
            sensorManager.registerListener(amdListener, sensorManager.getDefaultSensor(33171006), 3);
        }
    }

    public void unregisterAmdSensor() {
        if (sensorManager != null && amdRegistered) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Ply", "unregisterAmdSensor");
            }
            sensorManager.unregisterListener(amdListener);
            amdRegistered = false;
        }
    }

    /**
     * Registers the default sensor of type 8 (Sensor.TYPE_PROXIMITY) once; the flag blocks a
     * second registration.
     */
    public void registerProximitySensor() {
        if (sensorManager != null && !proximityRegistered) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Ply", "registerProximitySensor");
            }
            proximityRegistered = true;
            sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(8), 3);
        }
    }

    public void unregisterProximitySensor() {
        if (sensorManager != null && proximityRegistered) {
            if (PemCore.isAndroid9) {
                VLog.v("Pack_Ply", "unregisterProximitySensor");
            }
            sensorManager.unregisterListener(proximityListener);
            proximityRegistered = false;
        }
    }

    /**
     * Writes "1" or "0" to sys.vivo.pkg_state only when batteryEnabled is set, and logs and
     * swallows failures. The unregister request is also ignored while batteryEnabled is false.
     */
    public void setPkgState(boolean detected, boolean needUnregisterProximity) {
        if (batteryEnabled) {
            try {
                SystemProperties.set("sys.vivo.pkg_state", detected ? "1" : "0");
            } catch (Exception e) {
                VLog.e("Pack_Ply", "pkg_state error", e);
            }
            if (needUnregisterProximity) {
                unregisterProximitySensor();
            }
        }
    }
}

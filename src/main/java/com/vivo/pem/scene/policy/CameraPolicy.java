/*
 * Applies a frame limit and a size limit to the camera through a reflected setValue(int, int) on
 * the VivoCameraManager singleton, driven by PemCore.thermalTemp. dispatch resolves that method
 * and evaluates the package it was given. Events 0, 11 and 33 reload the package's frame limit and
 * threshold, or a per-activity override, and then call updateFrame. Event 32 reruns only
 * updateFrame, and events 0, 11, 33 and 34 also run updateSize when "sizeSet" is on. While either
 * limit is in play, TemperatureMonitor notifications are requested, and they are cancelled once
 * the limit no longer applies. applySize and applyFrame remember the last value sent and skip
 * repeats. accept writes both limits back to their released values. As a TypeUtils.TypeCallback,
 * createValue parses rule values registered in setAttribute, and applyValue stores them as the
 * package's lcf.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.netpolicy.ReflectUtils;
import com.vivo.pem.scene.SceneMonitor2;

import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class CameraPolicy extends Policy implements TypeUtils.TypeCallback {
    /**
     * Shared instance that getInstance creates once and then keeps returning.
     */
    private static CameraPolicy sSelf;

    /**
     * Frame limit of the current package, copied in handleEvent; only values above 0 make
     * updateFrame limit anything.
     */
    private int mLimitCameraFrame = -2;
    /**
     * Threshold at or above which the frame limit applies; each frame event overwrites it from
     * lcfTemp or from a per-activity pair.
     */
    private int mTempVal = 43;
    /**
     * Release threshold derived from mTempVal - 3 in handleEvent, for example 43 gives 40.
     */
    private int mMinTemp = 40;
    /**
     * Size threshold set by the "temp" attribute.
     */
    private int mMinTemp2 = 42;
    /**
     * Switches set by "sizeSet" and "frameSet"; while a switch is false, handleEvent skips that
     * update entirely.
     */
    private boolean mCameraSize = false;
    private boolean mCameraFrame = false;
    /**
     * Binds this object as the callback for rules parsed from the "suptype", "type" and "subtype"
     * attributes.
     */
    private TypeUtils.TypeRegistration mTempReg = TypeUtils.createRegistration(this);

    /**
     * Last size value sent, where 0 means released; applySize compares against it to skip repeats.
     */
    private int mCameraSizeVal = 0;
    /**
     * Last frame value sent, where -1 means released.
     */
    private int mCurrentCameraFrame = -1;
    /**
     * Whether a temperature notification is currently requested, keeping each
     * requestTempNotify(true) paired with one requestTempNotify(false).
     */
    private boolean mLimitSize = false;
    private boolean mLimitFrame = false;
    /**
     * Stays null when the reflection lookup fails, in which case applySize and applyFrame only
     * update their cached values.
     */
    private Method mMethod;
    private Object mVcmObject;

    public CameraPolicy(String name) {
        super(name);
    }

    public static Policy getInstance(String name) {
        if (sSelf == null) {
            sSelf = new CameraPolicy(name);
            // Registers the instance with SceneMonitor2 through setBrowsePolicy.
            SceneMonitor2.setBrowsePolicy(sSelf);
        } else {
            sSelf.name = name;
        }
        return sSelf;
    }

    /**
     * Uses PemCore.thermalTemp as the current temperature with hysteresis. With mTempVal 43 and
     * mMinTemp 40, the limit applies at 43 or above (camera on), lifts at 40 or below, and at
     * 41–42 stays as it was.
     */
    private void updateFrame(final State.PackageState ps) {
        if ((ps != null) && PemCore.isAndroid9) {
            VLog.v("CameraPly", ps.packageName + " stateForFrame, camera = " + ps.cameraOpen
                    + ", mLimitCameraFrame = " + mLimitCameraFrame + ", Cur temp = "
                    + PemCore.thermalTemp + ", mFrameTemp = " + mTempVal + ", mFrameMinTemp = "
                    + mMinTemp);
        }
        // A whitelisted current activity returns early, leaving any applied limit and notification
        // request as they are.
        if ((ps != null) && (ps.processRecordState.sceneState.lcfWhiteActivities != null)
                && ps.processRecordState.sceneState.lcfWhiteActivities.contains(StateBase.C_ACTIVITY)) {
            if (PemCore.isAndroid9) {
                VLog.d("CameraPly", "white camera activity");
            }
            return;
        }
        // A null package also takes the release branch.
        if ((ps != null) && mLimitCameraFrame > 0) {
            if (!mLimitFrame) {
                // request temp notify
                mLimitFrame = true;
                TemperatureMonitor.requestTempNotify(true, "camera frame");
                if (PemCore.isAndroid9) {
                    VLog.v("CameraPly", "requestTempNotify for camera frame true"
                            + ", mCurTemp = " + PemCore.thermalTemp);
                }
            }
            if (PemCore.thermalTemp >= mTempVal && ps.cameraOpen) {
                applyFrame(mLimitCameraFrame);
            } else if (PemCore.thermalTemp <= mMinTemp) {
                applyFrame(-1);
            }
        } else {
            if (mLimitFrame) {
                mLimitFrame = false;
                TemperatureMonitor.requestTempNotify(false, "camera frame");
                if (PemCore.isAndroid9) {
                    VLog.v("CameraPly", "requestTempNotify for camera frame false");
                }
            }
            // The release is sent only if a limit is currently applied.
            if (mCurrentCameraFrame > 0) {
                applyFrame(-1);
            }
        }
    }

    /**
     * Size is limited when thermalTemp is above mMinTemp2 and released when below it. At exactly
     * mMinTemp2 the size is left unchanged, for example at 42 with the default.
     */
    private void updateSize(State.PackageState ps) {
        // limit camera size by temperature
        if ((ps.processRecordState.sceneState.appFilter != null) && ps.processRecordState.sceneState.lcs >= 0) {
            if (PemCore.isAndroid9) {
                VLog.v("CameraPly", ps.packageName + " stateForSize, mCameraState = "
                        + ps.processRecordState.sceneState.appFilter.cameraState + ", mLimitCameraSize = "
                        + ps.processRecordState.sceneState.lcs + ", mMinTemp = "
                        + mMinTemp2);
            }
            // ps must be non-null here. Example: with lcs 2, a cameraState of 3 enters the
            // limiting branch, while 1 releases.
            if (ps.processRecordState.sceneState.appFilter.cameraState >= ps.processRecordState.sceneState.lcs) {
                if (!mLimitSize) {
                    // request temp notify
                    mLimitSize = true;
                    TemperatureMonitor.requestTempNotify(true, "camera policy");
                    if (PemCore.isAndroid9) {
                        VLog.v("CameraPly",
                                "requestTempNotify true, mCurTemp = " + PemCore.thermalTemp);
                    }
                }
                if (PemCore.thermalTemp > mMinTemp2) {
                    applySize(1);
                } else if (PemCore.thermalTemp < mMinTemp2) {
                    applySize(0);
                }
            } else {
                if (mLimitSize) {
                    mLimitSize = false;
                    TemperatureMonitor.requestTempNotify(false, "camera policy");
                    if (PemCore.isAndroid9) {
                        VLog.v("CameraPly", "requestTempNotify false");
                    }
                }
                if (mCameraSizeVal > 0) {
                    applySize(0);
                }
            }
        } else {
            // Without an app filter, or with a negative lcs, size limiting is turned off.
            if (mLimitSize) {
                mLimitSize = false;
                TemperatureMonitor.requestTempNotify(false, "camera policy");
                if (PemCore.isAndroid9) {
                    VLog.v("CameraPly", "requestTempNotify false");
                }
            }
            if (mCameraSizeVal > 0) {
                applySize(0);
            }
        }
    }

    @Override
    public boolean accept(Object dest) {
        // Stopping an already stopped policy does nothing.
        if (!enabled) {
            return true;
        }

        enabled = false;
        // ensure state back
        if (mCameraSizeVal > 0) {
            applySize(0);
        }
        if (mCurrentCameraFrame > 0) {
            applyFrame(-1);
        }
        if (PemCore.isAndroid9) {
            VLog.v("CameraPly", name + " stop");
        }

        return true;
    }

    @Override
    public boolean dispatch(int flag, Object dest) {
        if (enabled) {
            return true;
        }
        if (PemCore.isAndroid9) {
            VLog.v("CameraPly", name + " start");
        }
        enabled = true;

        // init method
        initCameraMethod();

        // Unlike the screen-gated start in CabcPolicy, the package is evaluated without checking
        // the screen state.
        if (dest != null) {
            handleEvent(0, 0, dest);
        }

        return true;
    }

    @Override
    public boolean handleEvent(int event, int data, Object pkg) {
        switch (event) {
            case 0:
            case 11:
            case 33:
                if (mCameraFrame) {
                    // The camera package is preferred, and the foreground package is the fallback
                    // when it is null.
                    State.PackageState ps =
                            State.CAMERA_PKG != null ? State.CAMERA_PKG : State.CPKG;
                    if (ps == null) {
                        return true;
                    }
                    int frame = ps.processRecordState.sceneState.lcf;
                    int tempVal = ps.processRecordState.sceneState.lcfTemp.value;
                    // A pair keyed by the package's last activity overrides both values, with
                    // first as the temperature and second as the frame limit.
                    if (ps.processRecordState.sceneState.lcfSpecific != null && ps.lastActivity != null
                            && ps.processRecordState.sceneState.lcfSpecific.containsKey(ps.lastActivity)) {
                        SceneMonitor2.IntPair pair = ps.processRecordState.sceneState.lcfSpecific.get(ps.lastActivity);
                        frame = pair.second;
                        tempVal = pair.first;
                    }

                    mLimitCameraFrame = frame;
                    mTempVal = tempVal;
                    // Example: mTempVal 43 gives mMinTemp 40; a threshold of 2 gives -1, so
                    // mMinTemp becomes 100.
                    mMinTemp = mTempVal - 3 < 0 ? 100 : mTempVal - 3;
                    updateFrame(ps);
                }
                break;
            case 32:
                if (mCameraFrame) {
                    // Uses the thresholds from the last frame event and returns early, so no size
                    // update runs.
                    updateFrame(State.CAMERA_PKG);
                }
                return true;
            case 34:
                // Event 34 skips the frame update and goes straight to the size update below.
                break;
            default:
                return true;
        }
        // Reached only for events 0, 11, 33 and 34.
        if (mCameraSize) {
            updateSize(State.CPKG);
        }
        return true;
    }

    private void applySize(int frequency) {
        // The cache is updated before the call, so a failed or skipped call still records the
        // value, and the same value is not sent again.
        if (mCameraSizeVal == frequency)
            return;
        mCameraSizeVal = frequency;
        try {
            if (mMethod != null) {
                ReflectUtils.invokeMethod(mVcmObject, mMethod, (Object) 18,
                        (Object) mCameraSizeVal);
                if (PemCore.isAndroid9) {
                    VLog.d("CameraPly", "setCameraSize " + mCameraSizeVal);
                }
            }
        } catch (Exception e) {
            VLog.e("CameraPly", "Unable to setCameraSize:", e);
        }
    }

    private void applyFrame(int frequency) {
        if (mCurrentCameraFrame == frequency)
            return;
        mCurrentCameraFrame = frequency;
        try {
            if (mMethod != null) {
                ReflectUtils.invokeMethod(mVcmObject, mMethod, (Object) 20,
                        (Object) mCurrentCameraFrame);
                if (PemCore.isAndroid9) {
                    VLog.d("CameraPly", "setCameraFrame " + mCurrentCameraFrame);
                }
            }
        } catch (Exception e) {
            VLog.e("CameraPly", "Unable to setCameraFrame:", e);
        }
    }

    @Override
    public void setAttribute(String key, String val) throws IllegalArgumentException {
        if (key.equals("temp")) {
            mMinTemp2 = Integer.valueOf(val);
        } else if (key.equals("ftemp")) {
            // The "ftemp" value goes into the shared SceneMonitor2.lock.value, not into a field of
            // this policy.
            SceneMonitor2.lock.value = Integer.valueOf(val);
        } else if (key.equals("sizeSet")) {
            mCameraSize = Integer.valueOf(val) > 0;
        } else if (key.equals("frameSet")) {
            mCameraFrame = Integer.valueOf(val) > 0;
        } else if (key.equals("suptype")) {
            // The three rule keys differ only in the level passed to parseRules, 0, 1 or 2.
            TypeUtils.parseRules(val, 0, mTempReg, SceneMonitor2.getHandler(), collectNames);
        } else if (key.equals("type")) {
            TypeUtils.parseRules(val, 1, mTempReg, SceneMonitor2.getHandler(), collectNames);
        } else if (key.equals("subtype")) {
            TypeUtils.parseRules(val, 2, mTempReg, SceneMonitor2.getHandler(), collectNames);
        }
    }

    @Override
    public void parseArgs(XmlPullParser xml, boolean newScene)
            throws IllegalArgumentException {
        // NOOP
    }

    @Override
    public Object handle(int method, Object arg) {
        return null;
    }

    private void initCameraMethod() {
        try {
            if (PemCore.isAndroid9) {
                VLog.v("CameraPly", "initMethod");
            }
            Class<?> mClass = ReflectUtils.classForName("android.hardware.vivocamera.VivoCameraManager");
            mMethod = ReflectUtils.findMethod(mClass, "setValue",
                    new Class<?>[] {
                            Integer.TYPE, Integer.TYPE
                    });
            if (mClass == null || mMethod == null) {
                if (PemCore.isAndroid9) {
                    VLog.v("CameraPly", "initMethod mClass == null or mMethod == null");
                }
                return;
            }
            // If the singleton is missing, mMethod is cleared so that both apply methods skip the
            // reflective call.
            mVcmObject = ReflectUtils.getSingletonInstance(mClass);
            if (mVcmObject == null) {
                mMethod = null;
                if (PemCore.isAndroid9) {
                    VLog.v("CameraPly", "initMethod mVcmObj == null");
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and start-up continues with whatever was assigned before it.
            VLog.e("CameraPly", "initMethod error:", e);
        }
    }

    @Override
    public void onAppChanged(State.PackageState ps) {
        if (ps != null) {
            // While lcfEnabled is false, lcf is reset to -2, which means no frame limit until
            // applyValue supplies one.
            if (!ps.processRecordState.sceneState.lcfEnabled) {
                ps.processRecordState.sceneState.lcf = -2;
            }
        }
    }

    @Override
    public void applyValue(State.PackageState ps, Object to) {
        // apply camera frame limit to the package
        if (ps != null && !ps.processRecordState.sceneState.lcfEnabled && to != null) {
            // The cast unboxes the Integer returned by createValue.
            ps.processRecordState.sceneState.lcf = (int) to;
        }
    }

    @Override
    public Object createValue(TypeUtils.TypeKey key, String value) {
        // parse args here
        if (value == null) {
            return null;
        }
        if (PemCore.isAndroid9) {
            VLog.v("CameraPly", key.type + ":" + key.subType + " camera frame will to :" + value);
        }

        Integer target = Integer.valueOf(value);
        // A negative value such as -1 marks the key for removal, yet the value is still returned;
        // non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (target < 0) {
            key.remove = true;
        }
        return target;
    }
}

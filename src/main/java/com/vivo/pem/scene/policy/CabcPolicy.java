/*
 * Drives a display node by writing numeric values, either as a shell command through
 * PemCore.dmServiceProxy.runShell or through PemUtils2.writeNodeValue when "writenode" is set.
 * dispatch starts the policy and builds the cached command strings, and accept stops it and writes
 * the configured openType value back. handleEvent applies a package's own value when brightness is
 * above that package's threshold (event 0). Event 1 writes 0 and schedules a restore after
 * mDelayTime. Event 3 defers re-evaluation by 2000 ms. CabcHandler runs the delayed work on
 * SceneMonitor2's looper and uses token counters, so only the most recently scheduled message of
 * each kind takes effect.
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
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class CabcPolicy extends Policy {

    /**
     * Shared instance that getInstance creates once and then keeps returning.
     */
    private static CabcPolicy sSelf;

    /**
     * Milliseconds before a message of kind 1 restores the normal value after event 1; set by
     * "delay_time".
     */
    private long mDelayTime = 1000;

    /**
     * Value written when restoring the normal state, 1 by default; "openType" replaces it and also
     * resets mCurrentCabcType.
     */
    private int mPathIndex = 1;
    /**
     * mPathSuffix is " > " plus the configured path and is appended to every echo command, while
     * mPath keeps the bare path for writeNodeValue; both stay null until setAttribute receives
     * "path".
     */
    private String mPathSuffix = null;
    private String mPath = null;
    /**
     * Cached commands for the normal value and for 0; they are built the first time dispatch runs
     * and stay null before that.
     */
    private String mNormalPath;
    private String mPowerSavePath;

    private final int TYPE_OFF = 0;
    private final int TYPE_LOW = 1;
    private final int TYPE_HIGH = 2;

    private CabcHandler mHandler;
    /**
     * Last value requested from applyType; event 1 compares it with TYPE_OFF to skip a repeated
     * write of 0.
     */
    private int mCurrentCabcType = TYPE_OFF;
    /**
     * True while a package's own value is applied; it blocks event 1 and the restore done by
     * message 1.
     */
    private boolean mSpecialApp = false;
    private boolean mPendingNotify = false;
    /**
     * Each scheduling increments a counter and sends it in arg1, and the handler drops messages
     * whose arg1 no longer matches. For example, after two events 1 the counter is 2, so the
     * message carrying 1 does nothing.
     */
    private int mTokenCounterA = 0;
    private int mTokenCounterS = 0;
    /**
     * Set when event 3 arrives with the screen off; it suppresses events 0 and 1 until message 2
     * clears it.
     */
    private boolean mNoInScreenOn = false;
    private boolean mSpecialMode = false;
    private boolean mUsePemWrite = false;
    /**
     * Read once from the persist.vivo.phone.cabc_policy system property; when it is 1, event 1 is
     * ignored.
     */
    private boolean BRI_BREAK = false;

    public CabcPolicy(String name) {
        super(name);
        // Delayed messages run on SceneMonitor2's looper thread, not on the caller's thread.
        mHandler = new CabcHandler(SceneMonitor2.getLooper());
        BRI_BREAK = (SystemProperties.getInt("persist.vivo.phone.cabc_policy", 0) == 1);

        if (PemCore.isAndroid9) {
            VLog.v("CABC", "BRI_BREAK = " + BRI_BREAK);
        }
    }

    /**
     * Later calls only replace the name, so configuration and state persist across calls.
     */
    public static Policy getInstance(String name) {
        if (sSelf == null) {
            sSelf = new CabcPolicy(name);
            SceneMonitor2.setGamePolicy(sSelf);
        } else {
            sSelf.name = name;
        }
        return sSelf;
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean newScene) throws IllegalArgumentException {
        // NOOP
    }

    @Override
    public boolean accept(Object dest) {
        // Stopping an already stopped policy does nothing.
        if (!enabled) {
            return true;
        }

        enabled = false;

        applyType(mPathIndex, mNormalPath);

        if (PemCore.isAndroid9) {
            VLog.v("CABC", name + " stop");
        }
        return true;
    }

    @Override
    public boolean dispatch(int flag, Object dest) {
        if (enabled) {
            return true;
        }

        // Built only once; later "path" or "openType" changes rebuild the strings in setAttribute.
        if (mNormalPath == null) {
            mNormalPath = PemUtils2.echoPrefix + mPathIndex + mPathSuffix;
            mPowerSavePath = PemUtils2.echoPrefix + 0 + mPathSuffix;
        }

        if (PemCore.isAndroid9) {
            VLog.v("CABC", name + " start");
        }

        enabled = true;

        // The given package is evaluated at once only while the screen is on.
        if (StateBase.SCREEN && dest != null) {
            handleEvent(0, 0, dest);
        }

        return true;
    }

    /**
     * With writeIn null, the command is built from type, for example echoPrefix + "2" + " >
     * <path>". In node-write mode writeIn is used only in the error log. Failures are logged, not
     * thrown, and mCurrentCabcType is set before the write, so it holds the requested value even
     * when the write fails.
     */
    private void applyType(int type, String writeIn) {
        if (PemCore.isAndroid9) {
            VLog.d("CABC", "pkg:" + State.CPKG.packageName + ", lastType:" + mCurrentCabcType
                    + ", newType:" + type + ", pemWriteNode:" + mUsePemWrite);
        }

        mCurrentCabcType = type;
        if (writeIn == null) {
            writeIn =  PemUtils2.echoPrefix + type + mPathSuffix;
        }
        if (!mUsePemWrite) {
            try {
                PemCore.dmServiceProxy.runShell(writeIn);
                if (PemCore.isAndroid9) {
                    VLog.v("CABC", "vds write: " + writeIn);
                }
            } catch (Exception e) {
                VLog.e("CABC", writeIn + " error:", e);
            }
        }else{
            try {
                PemUtils2.writeNodeValue(String.valueOf(type), mPath);
                if (PemCore.isAndroid9) {
                    VLog.v("CABC", "pem write: [" + type + "] to " + mPath);
                }
            } catch (Exception e) {
                VLog.e("CABC", writeIn + " error:", e);
            }
        }
    }

    @Override
    public boolean handleEvent(int event, int data, Object pkg) {
        switch (event) {
            case 0:
                final State.PackageState ps = (State.PackageState) pkg;

                if (PemCore.isAndroid9) {
                    VLog.v("CABC", "pkg name:" + ps.packageName + ", mSpecialApp:" + mSpecialApp
                        + ", curBri:" + StateBase.BRIGHTNESS + ", cabcBri:" + ps.processRecordState.sceneState.cabcBrightness
                        + ", noInScreenOn:" + mNoInScreenOn + ", curType:" + mCurrentCabcType + ", appType:" + ps.processRecordState.sceneState.cabc);
                }

                // While the flag is set, the package is not evaluated and mSpecialApp is left
                // unchanged.
                if (!mNoInScreenOn){
                    // Example: with cabc 2 and cabcBrightness 100, a brightness of 150 writes 2.
                    // At a brightness of 100 the comparison fails, and if 2 was applied, the
                    // normal value is written back.
                    if (ps.processRecordState.sceneState.cabc >= 0 && StateBase.BRIGHTNESS > ps.processRecordState.sceneState.cabcBrightness) {
                        mSpecialApp = true;
                        applyType(ps.processRecordState.sceneState.cabc, null);
                    } else if (mSpecialApp) {
                        mSpecialApp = false;
                        applyType(mPathIndex, mNormalPath);
                    }
                }
                break;
            case 1:
                // Any of these conditions leaves the current value in place and schedules nothing.
                if (BRI_BREAK || mSpecialMode || mSpecialApp || mNoInScreenOn) {
                    return true;
                }
                if (data < 5) {
                    return true;
                }
                // 0 is written through the cached power-save command, and only when the current
                // value is not already 0.
                if (mCurrentCabcType != TYPE_OFF) {
                    applyType(TYPE_OFF, mPowerSavePath);
                }
                // Each event supersedes the restore scheduled by the previous one.
                mTokenCounterA++;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1,
                        mTokenCounterA, 0), mDelayTime);
                break;
            case 2:
                break;
            case 3:
                // The package is passed in obj so that message 2 can re-evaluate it.
                if (StateBase.SCREEN) {
                    mTokenCounterS++;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(2,
                            mTokenCounterS, 0, pkg), 2000);
                } else {
                    mNoInScreenOn = true;
                }
                break;
        }
        return true;
    }

    public final class CabcHandler extends Handler {

        public CabcHandler(Looper looper) {
            // The true flag makes this handler's messages asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A stale message from an earlier event 1 is dropped.
                    if (msg.arg1 != mTokenCounterA) {
                        break;
                    }
                    // The restore is skipped if a package value took over, the screen went off, or
                    // the policy was stopped in the meantime.
                    if (!mSpecialApp && StateBase.SCREEN && enabled) {
                        applyType(mPathIndex, mNormalPath);
                    }
                    break;
                case 2:
                    // A stale message from an earlier event 3 is dropped.
                    if (msg.arg1 != mTokenCounterS) {
                        break;
                    }
                    // If the screen went off during the 2000 ms wait, nothing changes and
                    // mNoInScreenOn keeps its value.
                    if (StateBase.SCREEN) {
                        // The flag is cleared before the re-evaluation below, because
                        // handleEvent(0) would otherwise skip the package.
                        mNoInScreenOn = false;
                        // Nothing is written to the node while the policy is stopped.
                        if (!enabled) {
                            break;
                        }
                        if (msg.obj != null) {
                            // re-evaluate the package passed with the screen event
                            handleEvent(0, 0, msg.obj);
                        }
                        if (!mSpecialApp){ // means not special app, to restore default value.
                            applyType(mPathIndex, mNormalPath);
                        }else { // means special app, to restore current app'cabc value.
                            if (State.CPKG.processRecordState.sceneState.cabc >= 0
                                    && StateBase.BRIGHTNESS > State.CPKG.processRecordState.sceneState.cabcBrightness) {
                                applyType(State.CPKG.processRecordState.sceneState.cabc, null);
                                if (PemCore.isAndroid9) {
                                    VLog.d("CABC",
                                            "cabc on received screen state change to true and restore current app'cabc type ");
                                }
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d("CABC", "cabc on received screen state change to true");
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public void setAttribute(String key, String val) throws IllegalArgumentException {
        // Cached commands are rebuilt only if dispatch has already built them; otherwise dispatch
        // builds them with the new suffix.
        if (key.equals("path")) {
            mPathSuffix = " > " + val;
            mPath = val;
            if (mNormalPath != null) {
                mNormalPath = PemUtils2.echoPrefix + mPathIndex + mPathSuffix;
                mPowerSavePath = PemUtils2.echoPrefix + 0 + mPathSuffix;
            }
        } else if (key.equals("openType")) {
            // Integer.valueOf throws NumberFormatException, a subclass of
            // IllegalArgumentException, for non-numeric text; this holds for each numeric key
            // below.
            mCurrentCabcType = mPathIndex = Integer.valueOf(val);
            if (mNormalPath != null) {
                mNormalPath = PemUtils2.echoPrefix + mPathIndex + mPathSuffix;
                mPowerSavePath = PemUtils2.echoPrefix + 0 + mPathSuffix;
            }
        } else if (key.equals("delay_time")) {
            mDelayTime = Integer.valueOf(val);
        } else if (key.equals("special")) {
            // A value above 0 makes event 1 a no-op.
            mSpecialMode = (Integer.valueOf(val) > 0);
        } else if (key.equals("writenode")) {
            // A value above 0 switches applyType from the shell command to writeNodeValue on
            // mPath.
            mUsePemWrite = (Integer.valueOf(val) > 0);
        }
    }

    @Override
    public Object handle(int method, Object arg) {
        return null;
    }

}

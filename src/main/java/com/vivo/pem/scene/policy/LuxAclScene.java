/*
 * Drives a numeric ACL type, written to a configured node, from the foreground app's aclLevel, the
 * ambient lux and the screen brightness. handleEvent takes app-switch, brightness, light and
 * screen events, and each one recomputes a target through updateAclType and getAclType.
 * stepToTarget then writes that target either at once or one unit per stepDelay, using AclHandler
 * messages. currentType holds the last value written, so writeNode skips repeats. eventCount works
 * as a generation number that lets later events cancel a pending delayed brightness update.
 * dispatch enables the scene and accept disables it, writing openType back.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Implements TypeUtils.TypeCallback so that rule values parsed from the suptype, type and subtype
 * attributes come back through createValue, applyValue and onAppChanged.
 */
public class LuxAclScene extends Policy implements TypeUtils.TypeCallback {
    private static LuxAclScene instance;
    private String pathSuffix = null;
    private String path = null;
    /**
     * Milliseconds between single-unit writes while stepping toward the target; set by the
     * delayForStep attribute.
     */
    private long stepDelay = 2000;
    /**
     * Milliseconds a brightness-triggered update waits before it is applied; set by the
     * delayForBri attribute.
     */
    private long briDelay = 3000;
    /**
     * Shell command built from echoPrefix, openType and pathSuffix the first time dispatch runs;
     * accept passes it to writeNode when restoring openType.
     */
    private String nodePath;
    private int openType = -1;
    /**
     * enterLux and quitLux form a hysteresis band: at or below enterLux highLux clears, at or
     * above quitLux it sets, and in between the previous state holds.
     */
    private int enterLux = -1;
    private int quitLux = -1;
    /**
     * Last type handed to writeNode; it starts at 0, so a first request to write 0 is skipped.
     */
    private int currentType = 0;
    private final int defaultType = 0;
    private final int altType = 1;
    /**
     * Bumped by each event that changes the target; a delayed brightness message applies only if
     * it still carries the current count.
     */
    private int eventCount = 0;
    /**
     * Type chosen by the active brightness range; while it is -1, getAclType falls back to
     * openType.
     */
    private int briAclType = -1;
    private int targetAclType = 0;
    /**
     * True when lux is below enterLux, so that stepToTarget moves one unit at a time instead of
     * jumping.
     */
    private boolean stepping = false;
    private boolean highLux = false;
    /**
     * Set when a step message fires with the screen off; event 3 resumes stepping once the screen
     * is back on.
     */
    private boolean screenOffPending = false;
    private AclRange currentRange = null;
    private AclHandler handler = null;
    /**
     * Indexed by aclLevel minus 100 and grown on demand by parseAclRanges; slots never configured
     * stay null.
     */
    private AclRange[] aclRanges = new AclRange[0];
    private TypeUtils.TypeRegistration listener;

    /**
     * Keeps one shared instance; the first call also registers it through
     * SceneMonitor2.setVideoPolicy, and later calls only rename it.
     */
    public static Policy getInstance(String str) {
        if (instance == null) {
            instance = new LuxAclScene(str);
            SceneMonitor2.setVideoPolicy(instance);
        } else {
            instance.name = str;
        }
        return instance;
    }

    public LuxAclScene(String str) {
        super(str);
        this.listener = TypeUtils.createRegistration(this);
        // The handler runs on the SceneMonitor2 looper, so delayed steps and brightness updates
        // execute on that thread.
        this.handler = new AclHandler(SceneMonitor2.getLooper());
    }

    // Values below 100 are ACL types; values from 100 on select a brightness range table.
    private int getAclType(State.PackageState packageState) {
        int aclType = packageState.processRecordState.sceneState.aclLevel;
        if (aclType < 100) {
            this.currentRange = null;
            // A negative aclLevel, such as the -1 that onAppChanged sets, carries no app-specific
            // type, so openType is used.
            return aclType < 0 ? this.openType : aclType;
        } else {
            // For example, aclLevel 102 selects aclRanges[2].
            int i = aclType - 100;
            if (this.aclRanges.length <= i || this.aclRanges[i] == null) {
                this.currentRange = null;
                if (PemCore.isAndroid9) {
                    VLog.v("ACL", "acl, getAclType return mOpenType, because mAclArgs[key] is null, or key = " + i + ", mAclArgs.length = " + this.aclRanges.length);
                }
                return this.openType;
            }
            // Brightness is re-evaluated here only when the selected table changes; while the
            // table stays the same, handleEvent event 1 keeps briAclType current.
            if (this.currentRange != this.aclRanges[i]) {
                this.currentRange = this.aclRanges[i];
                this.currentRange.checkBrightness();
            }
            return this.briAclType < 0 ? this.openType : this.briAclType;
        }
    }

    @Override
    public void parseArgs(XmlPullParser xmlPullParser, boolean z) throws IllegalArgumentException {
    }

    @Override
    public boolean accept(Object obj) {
        // accept turns the scene off; calling it while already off does nothing.
        if (!this.enabled) {
            return true;
        }
        this.enabled = false;
        // Both pending step (2) and brightness (1) messages are dropped, so no delayed write lands
        // after the scene stops.
        this.handler.removeMessages(2);
        this.handler.removeMessages(1);
        // writeNode clamps a negative openType to 0 and writes nothing if that value equals
        // currentType.
        writeNode(this.openType, this.nodePath);
        if (PemCore.isAndroid9) {
            VLog.v("ACL", this.name + "ACL  stop");
        }
        return true;
    }

    @Override
    public boolean dispatch(int i, Object obj) {
        if (this.enabled) {
            return true;
        }
        // Built only once; after this point setAttribute rebuilds it whenever path or openType
        // changes.
        if (this.nodePath == null) {
            this.nodePath = PemUtils2.echoPrefix + this.openType + this.pathSuffix;
        }
        if (PemCore.isAndroid9) {
            VLog.v("ACL", this.name + " start  State.SCREEN : " + StateBase.SCREEN);
        }
        this.enabled = true;
        // With the screen on, the current state is applied at once as an app switch; that event
        // reads the package from State.CPKG, not from obj.
        if (StateBase.SCREEN && obj != null) {
            handleEvent(0, 0, obj);
        }
        return true;
    }

    @Override
    public boolean handleEvent(int i, int i2, Object obj) {
        State.PackageState packageState = (State.PackageState) obj;
        switch (i) {
            case 0:
                // The count is bumped after the update, so any brightness message already queued
                // with the old count is dropped.
                updateAclType(State.CPKG, "E_APP_SWITCH");
                this.eventCount++;
                break;
            case 1:
                // Only fires when a brightness table is active and its match changed. For example,
                // if eventCount is 5, the message carries 6; an app switch before briDelay elapses
                // makes it 7, and the message is dropped.
                if (this.currentRange != null && this.currentRange.checkBrightness()) {
                    this.eventCount++;
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(1, this.eventCount, 0), this.briDelay);
                    if (PemCore.isAndroid9) {
                        VLog.d("ACL", "acl, E_BRIGHTNESS, and mBriAclType change, so send MSG_BRIGHTNESS delay = " + this.briDelay + ", mECnt = " + this.eventCount);
                        break;
                    }
                }
                break;
            case 2:
                int lux = StateBase.LIGHT_LUX;
                // For example, with enterLux 100 and quitLux 300, lux 200 after 350 keeps highLux
                // true, while lux 90 clears it; the target is recomputed only on such transitions.
                if (lux <= this.enterLux) {
                    if (this.highLux) {
                        this.highLux = false;
                        this.eventCount++;
                        updateAclType(State.CPKG, "E_LIGHT_REACTION");
                    }
                } else if (lux >= this.quitLux && !this.highLux) {
                    this.highLux = true;
                    this.eventCount++;
                    updateAclType(State.CPKG, "E_LIGHT_REACTION");
                }
                if (PemCore.isAndroid9) {
                    VLog.d("ACL", "acl, E_LIGHT_REACTION mHighLux = " + this.highLux + ", State.LIGHT_LUX = " + StateBase.LIGHT_LUX + " mEnterLux: " + this.enterLux + " mExitLux: " + this.quitLux);
                    break;
                }
                break;
            case 3:
                // Resumes stepping that paused while the screen was off, after one more stepDelay.
                if (this.screenOffPending && StateBase.SCREEN) {
                    this.screenOffPending = false;
                    this.handler.sendEmptyMessageDelayed(2, this.stepDelay);
                    break;
                }
        }
        return true;
    }

    private void writeNode(int i, String str) {
        // Negative types are written as 0. currentType is updated before the write is attempted
        // and is not reset if the write throws.
        if (i < 0) {
            i = 0;
        }
        if (i == this.currentType) {
            return;
        }
        this.currentType = i;
        // Below API 28 the value is written by running a shell command; a null command is built
        // from the value and pathSuffix.
        if (PemCore.sdkVersion < 28) {
            if (str == null) {
                str = PemUtils2.echoPrefix + i + this.pathSuffix;
            }
            try {
                PemCore.dmServiceProxy.runShell(str);
                if (PemCore.isAndroid9) {
                    VLog.v("ACL", this.name + " to " + i);
                }
                return;
            } catch (Exception e) {
                VLog.e("ACL", str + " error:", e);
                return;
            }
        }
        // From API 28 on, the number is written straight to path, and also to path plus "1" when
        // deviceType contains either listed string.
        try {
            PemUtils2.writeNodeValue(String.valueOf(i), this.path);
            if (PemCore.deviceType.contains("1820") || PemCore.deviceType.contains("1821")) {
                PemUtils2.writeNodeValue(String.valueOf(i), this.path + "1");
            }
            VLog.d("ACL", "acl, write node " + i + this.pathSuffix);
        } catch (Exception e2) {
            VLog.e("ACL", str + "acl, error:", e2);
        }
    }

    private void updateAclType(State.PackageState packageState, String str) {
        if (packageState == null) {
            return;
        }
        // At or above quitLux the target is 0. Below enterLux the target is approached in steps.
        // Between the two, it is written directly.
        this.stepping = false;
        int lux = StateBase.LIGHT_LUX;
        if (lux < this.quitLux) {
            if (lux < this.enterLux) {
                this.stepping = true;
            }
            this.targetAclType = getAclType(packageState);
        } else {
            this.targetAclType = 0;
        }
        if (PemCore.isAndroid9) {
            VLog.d("ACL", str + ", pkg[" + packageState.packageName + "], acl, targetType = " + this.targetAclType + ", mStep = " + this.stepping + ", appAclType = " + packageState.processRecordState.sceneState.aclLevel + ", LIGHT_LUX = " + StateBase.LIGHT_LUX + ", mOpenType = " + this.openType + ", curType = " + this.currentType + ", mEnterLux = " + this.enterLux + " mExitLux = " + this.quitLux);
        }
        stepToTarget();
    }

    /**
     * Example: with currentType 0, target 3 and stepping on, this writes 1 now, then 2 and 3 on
     * later step messages, one stepDelay apart.
     */
    private void stepToTarget() {
        if (this.targetAclType != this.currentType) {
            if (this.stepping) {
                if (this.targetAclType > this.currentType) {
                    writeNode(this.currentType + 1, null);
                } else {
                    writeNode(this.currentType - 1, null);
                }
                // currentType was updated by writeNode, so another step is scheduled only if the
                // target is still not reached; removing first keeps a single chain of step
                // messages.
                if (this.targetAclType != this.currentType) {
                    this.handler.removeMessages(2);
                    this.handler.sendEmptyMessageDelayed(2, this.stepDelay);
                    return;
                }
                return;
            }
            // Without stepping, the target is written in one jump.
            writeNode(this.targetAclType, null);
        }
    }

    @Override
    public void setAttribute(String str, String str2) throws IllegalArgumentException {
        if (str.equals("path")) {
            // pathSuffix is appended to the echo command for shell writes, while path itself is
            // used for direct node writes.
            this.pathSuffix = " > " + str2;
            this.path = str2;
            if (this.nodePath != null) {
                this.nodePath = PemUtils2.echoPrefix + this.openType + this.pathSuffix;
            }
        } else if (str.equals("openType")) {
            this.openType = Integer.valueOf(str2).intValue();
            if (this.nodePath != null) {
                this.nodePath = PemUtils2.echoPrefix + this.openType + this.pathSuffix;
            }
        } else if (str.equals("delayForBri")) {
            this.briDelay = Long.valueOf(str2).longValue();
        } else if (str.equals("delayForStep")) {
            this.stepDelay = Long.valueOf(str2).longValue();
        } else if (str.equals("enterLux")) {
            this.enterLux = Integer.valueOf(str2).intValue();
        } else if (str.equals("quitLux")) {
            this.quitLux = Integer.valueOf(str2).intValue();
        } else if (str.equals("suptype")) {
            // The three attributes differ only in the rule level passed (0, 1, 2); each parsed
            // value comes back through createValue.
            TypeUtils.parseRules(str2, 0, this.listener, this.handler, Policy.collectNames);
        } else if (str.equals("type")) {
            TypeUtils.parseRules(str2, 1, this.listener, this.handler, Policy.collectNames);
        } else if (str.equals("subtype")) {
            TypeUtils.parseRules(str2, 2, this.listener, this.handler, Policy.collectNames);
        } else if (str.startsWith("briAcl_")) {
            // A key such as "briAcl_3" splits into "" and "3", giving table index 3.
            String[] split = str.split("briAcl_");
            if (split.length == 2) {
                parseAclRanges(Integer.valueOf(split[1]).intValue(), str2);
            } else if (PemCore.isAndroid9) {
                VLog.v("ACL", "briAcl_ error");
            }
        }
    }

    // Format: "brightness,type;brightness,type;..."
    private void parseAclRanges(int i, String str) {
        // Each ';' entry must hold "brightness,type"; an entry without a comma or with non-numeric
        // text throws while parsing.
        if (this.aclRanges.length <= i) {
            growAclRanges(i + 1);
        }
        String[] split = str.split(";");
        this.aclRanges[i] = new AclRange(split.length);
        for (int i2 = 0; i2 < split.length; i2++) {
            String[] split2 = split[i2].split(",");
            this.aclRanges[i].briThresholds[i2] = Integer.valueOf(split2[0]).intValue();
            this.aclRanges[i].types[i2] = Integer.valueOf(split2[1]).intValue();
            if (PemCore.isAndroid9) {
                VLog.v("ACL", "acl, AclArgs[" + i + "][" + i2 + "] = " + this.aclRanges[i].briThresholds[i2] + ", " + this.aclRanges[i].types[i2]);
            }
        }
    }

    /**
     * Copies the existing tables into the longer array; the added slots stay null until
     * configured.
     */
    private void growAclRanges(int i) {
        AclRange[] aclRanges = new AclRange[i];
        for (int i2 = 0; i2 < this.aclRanges.length; i2++) {
            aclRanges[i2] = this.aclRanges[i2];
        }
        this.aclRanges = aclRanges;
    }

    @Override
    public void onAppChanged(State.PackageState packageState) {
        if (packageState != null) {
            SceneMonitor2.SceneConfig2 sceneConfig2 = packageState.processRecordState.sceneState;
            // Resets the level to -1 so that getAclType uses openType unless applyValue later
            // stores a rule value.
            if (!sceneConfig2.aclEnabled) {
                sceneConfig2.aclLevel = -1;
            }
        }
    }

    @Override
    public void applyValue(State.PackageState packageState, Object obj) {
        if (packageState != null) {
            SceneMonitor2.SceneConfig2 sceneConfig2 = packageState.processRecordState.sceneState;
            // A rule value is stored only when aclEnabled is false and the value is non-null.
            if (!sceneConfig2.aclEnabled && obj != null) {
                sceneConfig2.aclLevel = ((Integer) obj).intValue();
            }
        }
    }

    @Override
    public Object createValue(TypeUtils.TypeKey typeKey, String str) {
        if (str == null) {
            return null;
        }
        if (PemCore.isAndroid9) {
            VLog.v("ACL", typeKey.type + ":" + typeKey.subType + " acl will to :" + str);
        }
        Integer valueOf = Integer.valueOf(str);
        // A negative value marks the key for removal but is still returned.
        if (valueOf.intValue() < 0) {
            typeKey.remove = true;
        }
        return valueOf;
    }

    @Override
    public Object handle(int i, Object obj) {
        return null;
    }

    private class AclRange {
        public final int count;
        public final int[] briThresholds;
        public final int[] types;

        public AclRange(int i) {
            this.count = i;
            this.briThresholds = new int[this.count];
            this.types = new int[this.count];
        }

        // The first threshold at or above the current brightness decides the type.
        public boolean checkBrightness() {
            // Returns true only when briAclType actually changes. If brightness is above every
            // threshold, it returns false and keeps the old type. Example: with "50,1;255,2" and
            // brightness 80, the second entry matches and the type becomes 2.
            boolean changed = false;
            for (int i = 0; i < this.count; i++) {
                if (StateBase.BRIGHTNESS <= this.briThresholds[i]) {
                    if (LuxAclScene.this.briAclType != this.types[i]) {
                        LuxAclScene.this.briAclType = this.types[i];
                        changed = true;
                        if (PemCore.isAndroid9) {
                            VLog.v("ACL", "acl, mBriAclType to " + LuxAclScene.this.briAclType + ", bri[" + i + "] = " + this.briThresholds[i] + ", BRIGHTNESS = " + StateBase.BRIGHTNESS);
                        }
                    }
                    return changed;
                }
            }
            return false;
        }
    }

    public final class AclHandler extends Handler {
        public AclHandler(Looper looper) {
            // The third argument makes this handler's messages asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    // With the screen off, the step is deferred and screenOffPending lets
                    // handleEvent event 3 restart it.
                    if (StateBase.SCREEN) {
                        stepToTarget();
                        if (PemCore.isAndroid9) {
                            VLog.d("ACL", "acl, stepAclType, mStep = " + stepping + ", mTargetAclType = " + targetAclType + ", curType = " + currentType + ", mGradientDelayTime = " + stepDelay);
                            return;
                        }
                        return;
                    }
                    screenOffPending = true;
                    return;
                case 1:
                    // A brightness message applies only if no later event bumped eventCount and
                    // the screen is still on.
                    if (message.arg1 == eventCount && StateBase.SCREEN) {
                        updateAclType(State.CPKG, "MSG_BRIGHTNESS");
                        return;
                    } else if (PemCore.isAndroid9) {
                        VLog.d("ACL", "acl, MSG_BRIGHTNESS will drop, because mECnt = " + eventCount + ", arg1 = " + message.arg1 + ", SCREEN = " + StateBase.SCREEN);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }
}

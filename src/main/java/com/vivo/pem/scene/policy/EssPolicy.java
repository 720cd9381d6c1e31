/*
 * Writes a level to a configured node, following the foreground app's ess value and the ambient
 * light and moving the level one step at a time. dispatch enables the policy and replays an app
 * switch. handleEvent turns app switches (event 0) and light changes (event 2) into messages and
 * runs the first one at once by calling EssHandler.handleMessage directly; later steps are posted
 * every sendDelay ms. Each message ends in setLevel, which writes only when the level changes, and
 * an app switch also writes the app's dre value to a second node. accept cancels the steps and
 * restores defaultLevel. getInstance keeps one shared instance registered with SceneMonitor2.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class EssPolicy extends Policy {
    private static EssPolicy instance;
    private EssHandler handler;
    /**
     * Node for the level. It is set only by the "path" attribute and is null until then.
     */
    private String path;
    private String dreEnablePath;
    private final int enableValue;
    private final int disableValue;
    /**
     * Delay in ms between level steps.
     */
    private int sendDelay;
    /**
     * Level restored by accept and used when an app's ess is -1; set by "openType".
     */
    private int defaultLevel;
    /**
     * Lux at or below enterLux raises the level, and lux at or above exitLux drops it to 0. Both
     * stay -1 until configured, so entry then needs a LIGHT_LUX of -1 or less.
     */
    private int enterLux;
    private int exitLux;
    /**
     * Last level accepted by setLevel. It is updated before the node write, so it holds even if
     * that write threw.
     */
    private int level;
    private int dreLevel;

    public EssPolicy(final String s) {
        super(s);
        this.path = null;
        this.dreEnablePath = null;
        this.enableValue = 1;
        this.disableValue = 2;
        this.sendDelay = 2000;
        this.defaultLevel = 1;
        this.enterLux = -1;
        this.exitLux = -1;
        this.level = 0;
        this.dreLevel = 0;
        this.handler = null;
        this.handler = new EssHandler(SceneMonitor2.getLooper());
        this.dreEnablePath = "/sys/lcm/dre_enable";
    }

    public static Policy getInstance(final String s) {
        // The first call builds the instance and registers it through
        // SceneMonitor2.setLiveLinkPolicy. Later calls only rename it, so every name shares one
        // handler and one level.
        if (EssPolicy.instance == null) {
            EssPolicy.instance = new EssPolicy(s);
            SceneMonitor2.setLiveLinkPolicy(EssPolicy.instance);
        }
        else {
            EssPolicy.instance.name = s;
        }
        return EssPolicy.instance;
    }

    @Override
    public boolean accept(final Object obj) {
        if (!this.enabled) {
            return true;
        }
        // Cancels both step chains, then writes defaultLevel; setLevel skips the write if that
        // level is already current.
        this.enabled = false;
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.setLevel(this.defaultLevel);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", new StringBuilder().append(this.name).append("ESS  stop").toString());
        }
        return true;
    }

    @Override
    public boolean handleEvent(final int n, final int n2, final Object o) {
        // The cast runs before the switch, so every call must carry a State.PackageState or null.
        final State.PackageState pkgState = (State.PackageState)o;
        switch (n) {
            case 0: {
                if (PemCore.isAndroid9) {
                    VLog.d("SceneMonitor", "ESS E_APP_SWITCH : current level = " + this.level + " essType: " + pkgState.processRecordState.sceneState.ess + " mEnterLux: " + this.enterLux + " mExitLux: " + this.exitLux);
                }
                // An app with ess above 0 in low light (lux at or below enterLux) steps toward its
                // ess. Otherwise arg1 0 jumps straight to its ess, or to defaultLevel when ess is
                // -1.
                if (pkgState.processRecordState.sceneState.ess > 0 && StateBase.LIGHT_LUX <= this.enterLux) {
                    // Calling handleMessage directly applies the first step synchronously on this
                    // thread; only the follow-up steps go through the queue.
                    this.handler.handleMessage(this.handler.obtainMessage(2, 1, 0, o));
                }
                else {
                    this.handler.handleMessage(this.handler.obtainMessage(2, 0, 0, o));
                }
                // The dre value is written on every switch, whatever the light; setDreLevel skips
                // unchanged values.
                this.setDreLevel(pkgState.processRecordState.sceneState.dre);
                break;
            }
            case 2: {
                if (PemCore.isAndroid9) {
                    VLog.d("SceneMonitor", "ESS E_LIGHT_REACTION : State.LIGHT_LUX = " + StateBase.LIGHT_LUX + " essType: " + pkgState.processRecordState.sceneState.ess + " mEnterLux: " + this.enterLux + " mExitLux: " + this.exitLux);
                }
                // Light changes use hysteresis. Entry happens only from level 0 with the app's ess
                // above 0, and exit only from a raised level. Example: enterLux 10, exitLux 50 and
                // lux 30 keep the current level.
                if (StateBase.LIGHT_LUX <= this.enterLux && this.level == 0 && pkgState.processRecordState.sceneState.ess > 0) {
                    this.handler.handleMessage(this.handler.obtainMessage(1, 1, 0, o));
                    break;
                }
                if (StateBase.LIGHT_LUX >= this.exitLux && this.level > 0) {
                    this.handler.handleMessage(this.handler.obtainMessage(1, 0, 0, o));
                    break;
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean dispatch(final int n, final Object o) {
        if (this.enabled) {
            return true;
        }
        // Only enables the policy. The current app's settings are applied at once only when the
        // screen is on and a package state is given.
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", new StringBuilder().append(this.name).append("ESS start  State.SCREEN : ").append(StateBase.SCREEN).toString());
        }
        this.enabled = true;
        if (StateBase.SCREEN && o != null) {
            this.handleEvent(0, 0, o);
        }
        return true;
    }

    private void setLevel(int level) {
        // Negative levels become 0, and an unchanged level skips the write. this.level changes
        // before the write, and write failures are logged, not thrown.
        if (level < 0) {
            level = 0;
        }
        if (level == this.level) {
            return;
        }
        this.level = level;
        try {
            PemUtils2.writeNodeValue(String.valueOf(level), this.path);
            if (PemCore.isAndroid9) {
                VLog.d("SceneMonitor", "write type " + level + ", path = " + this.path);
            }
        }
        catch (Exception ex) {
            VLog.e("SceneMonitor", "ess write node error:", (Throwable)ex);
        }
    }

    @Override
    public void setAttribute(final String s, final String s2) throws IllegalArgumentException {
        // Integer.valueOf throws NumberFormatException on bad values; unknown keys are ignored.
        if (s.equals("path")) {
            this.path = s2;
        }
        else if (s.equals("openType")) {
            this.defaultLevel = Integer.valueOf(s2);
        }
        else if (s.equals("enterLux")) {
            this.enterLux = Integer.valueOf(s2);
        }
        else if (s.equals("quitLux")) {
            this.exitLux = Integer.valueOf(s2);
        }
    }

    @Override
    public void parseArgs(final XmlPullParser xmlPullParser, final boolean b) throws IllegalArgumentException {
    }

    private void setDreLevel(int dreLevel) {
        // The comparison comes before clamping. With dreLevel 0, an input of -1 still passes and
        // writes 0 to the dre node.
        if (dreLevel == this.dreLevel) {
            return;
        }
        if (dreLevel < 0) {
            dreLevel = 0;
        }
        this.dreLevel = dreLevel;
        try {
            PemUtils2.writeNodeValue(String.valueOf(dreLevel), this.dreEnablePath);
            if (PemCore.isAndroid9) {
                VLog.d("SceneMonitor", "write dre type " + dreLevel + ", path = " + this.dreEnablePath);
            }
        }
        catch (Exception ex) {
            VLog.e("SceneMonitor", "write dre node error:", (Throwable)ex);
        }
    }

    @Override
    public Object handle(final int n, final Object o) {
        return null;
    }

    /**
     * Runs on SceneMonitor2's looper with asynchronous messages. Message 1 comes from light
     * changes and message 2 from app switches; arg1 1 means step and 0 means jump.
     */
    public final class EssHandler extends Handler
    {
        public EssHandler(final Looper looper) {
            super(looper, null, true);
        }

        // Steps the level one at a time towards the target, re-posting itself until reached
        @Override
        public void handleMessage(final Message message) {
            final State.PackageState pkgState = (State.PackageState)message.obj;
            int level = EssPolicy.this.level;
            switch (message.what) {
                case 1: {
                    if (message.arg1 == 1) {
                        // Light stepping only rises. From level 0 toward ess 3, it writes 1 at
                        // once, then 2 and 3 at sendDelay intervals; the next message finds 3 and
                        // stops.
                        if (level < pkgState.processRecordState.sceneState.ess) {
                            ++level;
                            EssPolicy.this.handler.sendMessageDelayed(EssPolicy.this.handler.obtainMessage(1, 1, 0, message.obj), (long)EssPolicy.this.sendDelay);
                            if (PemCore.isAndroid9) {
                                VLog.d("SceneMonitor", "ess msg MSG_LIGHT_LUX_CHANGED: need change level to " + level);
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        // Exit cancels all stepping and drops to level 0 at once.
                        EssPolicy.this.handler.removeMessages(2);
                        EssPolicy.this.handler.removeMessages(1);
                        if (PemCore.isAndroid9) {
                            VLog.d("SceneMonitor", "ess msg MSG_LIGHT_LUX_CHANGED need exit ess : need change level to " + 0);
                        }
                        level = 0;
                        break;
                    }
                }
                case 2: {
                    if (message.arg1 == 1) {
                        // App-switch stepping moves one step up or down toward the app's ess per
                        // message and re-posts until the two are equal.
                        final int k = pkgState.processRecordState.sceneState.ess;
                        if (level == k) {
                            break;
                        }
                        if (level < k) {
                            ++level;
                        }
                        else if (level > 0) {
                            --level;
                        }
                        EssPolicy.this.handler.sendMessageDelayed(EssPolicy.this.handler.obtainMessage(2, 1, 0, message.obj), (long)EssPolicy.this.sendDelay);
                        if (PemCore.isAndroid9) {
                            VLog.d("SceneMonitor", "ess msg MSG_APP_SWITCH: need change level to " + level);
                            break;
                        }
                        break;
                    }
                    else {
                        // A jump cancels both chains and takes the app's ess, with -1 mapped to
                        // defaultLevel. Other negative values become 0 in setLevel.
                        EssPolicy.this.handler.removeMessages(2);
                        EssPolicy.this.handler.removeMessages(1);
                        level = pkgState.processRecordState.sceneState.ess;
                        if (level == -1) {
                            level = EssPolicy.this.defaultLevel;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.d("SceneMonitor", "ess msg MSG_APP_SWITCH: need change level to " + level);
                            break;
                        }
                        break;
                    }
                }
            }
            // Every path ends here, including a finished chain; setLevel ignores an unchanged
            // level.
            EssPolicy.this.setLevel(level);
        }
    }
}

/*
 * Switches the device between two sets of limiter commands. Up to three "monster" commands run on
 * entry, each followed by an optional delay, and up to three "normal" commands run on exit.
 * dispatch turns the policy on and enters the mode, and accept turns it off and exits. Event 3
 * enters or exits as the screen turns on or off while the policy is on. The running flag makes
 * repeated enters or exits do nothing. Entering calls SceneRestore's exit and exiting calls its
 * enter. setAttribute must resolve the commands through the shared limiter before dispatch runs
 * them.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.alarm.BoostFramework;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class MonsterModePolicy extends Policy {
    /**
     * The policy registered with SceneMonitor2 as the idle policy.
     */
    private static MonsterModePolicy instance;
    private static boolean active;
    /**
     * Obtained once and shared by every instance.
     */
    private static BoostFramework.PerfLock helper;
    private CmdLimiter.Cmd[] monsterCmds;
    private CmdLimiter.Cmd[] normalCmds;
    /**
     * Milliseconds slept after each monster command. Only slots 0 and 1 can be configured
     * ("psmtime", "psm1time"), so slot 2 stays 0.
     */
    private long[] delayTimes;
    private CmdLimiter.Cmd initCmd;
    private boolean running;
    private SceneRestore stateHolder;

    public MonsterModePolicy(String name, boolean overwrite) {
        super(name);
        this.monsterCmds = new CmdLimiter.Cmd[3];
        this.normalCmds = new CmdLimiter.Cmd[3];
        this.delayTimes = new long[3];
        this.initCmd = null;
        this.running = false;
        this.stateHolder = SceneRestore.getDefault();
        // With overwrite and an instance already registered, this object is built but left
        // unregistered. Otherwise it replaces the registered instance.
        if ((overwrite) && (MonsterModePolicy.instance != null)) {
            return;
        }
        if (helper == null)
            helper = BoostFramework.getLock("global_monster_helper");
        instance = this;
        SceneMonitor2.setIdlePolicy(instance);
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", name + ", MonsterModePolicy pri = " + instance.priority);
        }
    }

    /**
     * Runs the monster commands in slot order, sleeping on the calling thread after each one with
     * a positive delay. With psmtime 500, slot 1 starts about 500 ms after slot 0. Interruptions
     * are swallowed.
     */
    private void enterMode() {
        if (this.running)
            return;
        this.running = true;
        for (int i = 0; i < this.monsterCmds.length; i++) {
            if (this.monsterCmds[i] != null) {
                limiter.limit(this.monsterCmds[i]);
                if (this.delayTimes[i] > 0L) {
                    try {
                        Thread.sleep(this.delayTimes[i]);
                    } catch (Exception e) {
                    }
                }

                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", this.name + " enter cmd = " + this.monsterCmds[i].name + ", delayTime = " + this.delayTimes[i]);
                }
            }
        }
        // The scene restore state is left only after every monster command has run.
        this.stateHolder.exit();
        setActive(true);
    }

    /**
     * Exit runs the normal commands with no delays and then re-enters the scene restore state.
     */
    private void exitMode() {
        if (!this.running)
            return;
        this.running = false;

        for (CmdLimiter.Cmd cmd : this.normalCmds) {
            if (cmd != null) {
                limiter.limit(cmd);
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", this.name + " quit cmd = " + cmd.name);
                }
            }
        }

        this.stateHolder.enter();
        setActive(false);
    }

    @Override
    public boolean dispatch(int arg1, Object arg2) {
        if (this.enabled) {
            return true;
        }
        this.enabled = true;
        enterMode();
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + " start");
        }
        return true;
    }

    @Override
    public boolean accept(Object obj) {
        if (!this.enabled) {
            return true;
        }
        this.enabled = false;
        exitMode();
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + " stop");
        }
        return true;
    }

    private void applyScreenState(boolean screenOn) {
        // Only while dispatched: screen on runs the monster commands, screen off the normal ones.
        if (!this.enabled)
            return;
        if (screenOn)
            enterMode();
        else
            exitMode();
    }

    private void setActive(boolean active) {
        if (active)
            MonsterModePolicy.active = true;
        else {
            MonsterModePolicy.active = false;
        }
    }

    @Override
    public boolean handleEvent(int arg1, int arg2, Object obj) {
        // Event 3 applies StateBase.SCREEN through applyScreenState; the result is always true.
        if (arg1 == 3) {
            applyScreenState(StateBase.SCREEN);
        }
        return true;
    }

    @Override
    public void parseArgs(XmlPullParser arg1, boolean arg2) throws IllegalArgumentException {
    }

    @Override
    public void setAttribute(String arg1, String arg2) throws IllegalArgumentException {
        switch (arg1) {
            case "monster":
                this.monsterCmds[0] = limiter.getCmd(arg2);
                break;
            case "normal":
                this.normalCmds[0] = limiter.getCmd(arg2);
                break;
            case "monster1":
                this.monsterCmds[1] = limiter.getCmd(arg2);
                break;
            case "normal1":
                this.normalCmds[1] = limiter.getCmd(arg2);
                break;
            case "monster2":
                this.monsterCmds[2] = limiter.getCmd(arg2);
                break;
            case "normal2":
                this.normalCmds[2] = limiter.getCmd(arg2);
                break;
            case "psmtime":
                this.delayTimes[0] = Long.parseLong(arg2);
                break;
            case "psm1time":
                this.delayTimes[1] = Long.parseLong(arg2);
                break;
            case "init":
                this.initCmd = limiter.getCmd(arg2);
                break;
            default:
                break;
        }
    }

    @Override
    public Object handle(int what, Object param) {
        if (what == 100) {
            if (this.initCmd != null) {
                SceneMonitor2.getHandler().post(new InitTask(this.name, this.initCmd));
            }
        }
        return null;
    }
}

/*
 * Drives a per-scene limiting policy in which several cases (scene entry, low CPU, screen off,
 * touch, audio, recent tasks, status bar and four temperature slots) each request or release
 * command targets and node values. Starting the scene posts a pre-scene case at once and an
 * enter-scene case after a computed wait; later events are turned into handler messages that all
 * reach limitAppScene on the monitor's looper. limitAppScene compares each case's priority from
 * casePriority with the case now in force (lastCase), keeps pending cases in caseQueue, and uses
 * drainQueue to fall back when the active case releases. Configuration arrives beforehand through
 * setAttribute and parseArgs, which build one CaseState per type holding command pairs and node
 * rules. Stopping the scene releases every queued case and resets the cached targets and written
 * values.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.scene.SceneMonitor2;
import com.vivo.pem.scene.policy.CmdLimiter.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class NormalPriorityPolicy extends Policy {
    private boolean sceneEntered = false;
    /**
     * Default wait before the enter-scene case on a cold start; setAttribute "coldtime" overrides
     * it.
     */
    private long coldTime = 30000; // ms
    /**
     * Lower bound for the warm-start wait, set by "warmtime".
     */
    private long warmTime = 1000; // ms
    /**
     * Delay actually used for the enter-scene message, recomputed on every scene start.
     */
    private long waitTime = 0;
    /**
     * Milliseconds message 1000 waits before the queue is drained again when a case's delay policy
     * matches; set by "delay_time".
     */
    private long delayTime = 0;
    /**
     * While true, limitAppScene only enqueues cases and drainQueue stops after one step; message
     * 1000 or stopping the scene clears it.
     */
    private boolean delayPending = false;

    private Cmd lowCpuStart = null;
    private Cmd lowCpuStop = null;
    private Cmd restrictStart = null;
    private Cmd restrictStop = null;
    private Cmd initTarget = null;

    private Cmd audioStart = null;
    private Cmd audioStop = null;
    private Cmd touchStart = null;
    private Cmd touchStop = null;
    private Cmd screenOffStart = null;
    private Cmd screenOffStop = null;
    private Cmd recentTaskStart = null;
    private Cmd recentTaskStop = null;
    private Cmd statusBarStart = null;
    private Cmd statusBarStop = null;

    /**
     * Number of temperature slots; index i of tempRules, tempStates and caseOrder all refer to the
     * same slot.
     */
    private final static int tempCount = 4;
    private final TempRule[] tempRules = new TempRule[tempCount];
    private final CaseState[] tempStates = new CaseState[tempCount];

    /**
     * Maps a temperature slot index to its case type; message 8 carries this index in arg2.
     */
    private final static CaseType[] caseOrder = new CaseType[] {CaseType.TEMP_1, CaseType.TEMP_2, CaseType.TEMP_3, CaseType.TEMP_4};
    /**
     * Priority per case type as read by limitAppScene: a case whose number is equal to or higher
     * than the active one takes over. The "priority" attribute can change entries.
     */
    private final HashMap<CaseType, Integer> casePriority = new HashMap<CaseType, Integer>() {{
        put(CaseType.PRE_SCENE, 0);
        put(CaseType.ENTER_SCENE, 10);
        put(CaseType.LOW_CPU, 20);
        put(CaseType.SCREEN_OFF, 30);
        put(CaseType.TOUCHING, 40);
        put(CaseType.AUDIO, 50);
        put(CaseType.RECENT_TASK, 1000);
        put(CaseType.STATUS_BAR, 1001);
        put(CaseType.TEMP_1, 101);
        put(CaseType.TEMP_2, 102);
        put(CaseType.TEMP_3, 103);
        put(CaseType.TEMP_4, 104);
    }};
    /**
     * One CaseState per configured type; filled by setAttribute, setDelayType and parseArgs, read
     * by limitAppScene.
     */
    private final Map<CaseType, CaseState> caseStates = new HashMap<>();
    /**
     * Cases waiting to be applied or fallen back to, ordered by the comparator built with this
     * policy.
     */
    private final PriorityQueue<CaseState> caseQueue;
    /**
     * Case currently in force, or null before the first case of a scene; lastCaseType mirrors its
     * type for priority lookups.
     */
    private CaseState lastCase = null;
    private CaseType lastCaseType = null;
    /**
     * Last command passed to the limiter, so repeated identical targets are not sent again.
     */
    private Cmd currentTarget;
    /**
     * Last value written to each node path, used by applyValue to skip repeated writes.
     */
    private final Map<String, String> lastValues = new HashMap<>();

    private final static int caseCount = CaseType.values().length;
    /**
     * Indexed by CaseType ordinal and false by default, so every event-driven case is ignored
     * until "enableCase" switches it on; pre-scene and enter-scene messages are posted regardless.
     */
    private boolean[] caseEnabled = new boolean[caseCount];

    private PolicyHandler handler;

    public NormalPriorityPolicy(String name) {
        super(name);
        caseQueue = new PriorityQueue<>(new PriorityComparator(this));
        // The handler runs on the scene monitor's looper, so every limitAppScene and drainQueue
        // call triggered through messages is serialised on that thread.
        handler = new PolicyHandler(SceneMonitor2.getLooper());
    }

    @Override
    public boolean dispatch(int state, Object arg) {
        if (enabled) return true;
        enabled = true;
        StateBase.PackageState pkgState = (State.PackageState) arg;

        // Predicte stage
        handler.sendMessage(handler.obtainMessage(1, 1, 0));

        // 根据进入场景时间，预估是否需要在短时间内立即启动
        if (state > 0) {
            // A positive state takes the full cold wait, e.g. 30000 ms with the default.
            waitTime = coldTime;
        } else {
            // Otherwise the wait is shortened by the package state's lastTime minus totalTimeLast;
            // with cold 30000 and a difference of 29500 the result 500 is raised to the warm floor
            // 1000.
            waitTime = coldTime - (pkgState.lastTime - pkgState.totalTimeLast);
            if (waitTime < warmTime) waitTime = warmTime;
        }

        // The enter-scene case also sets sceneEntered, which lets the other queued cases through
        // in handleMessage.
        handler.sendMessageDelayed(handler.obtainMessage(2, 1, 0, arg), waitTime);
        // Sends the initial events so current audio, touch and low-CPU conditions are evaluated;
        // each only posts a message if its case is enabled.
        handleEvent(16, 1, null);
        if (StateBase.INPUTING) handleEvent(8, 1, null);
        // When the monitor is enabled the low-CPU case is released (event 12), otherwise requested
        // (event 13); message 3 limits only while the monitor is disabled.
        if (SceneMonitor2.enabled) {
            handleEvent(12, 0, null);
        } else {
            handleEvent(13, 0, null);
        }
        if (PemCore.isAndroid9)
            VLog.v("NormalPriorityPly", "Pkg Name:" + pkgState.packageName + ", start ["
                + name + "], waitTime = " + waitTime);
        return true;
    }

    @Override
    public boolean accept(Object arg) {
        if (!enabled) return true;
        enabled = false;
        sceneEntered = false;
        // Cancels the pending enter-scene, touch and delayed-drain messages so none of them fires
        // after the scene ends.
        handler.removeMessages(2);
        handler.removeMessages(5);
        handler.removeMessages(1000);
        // Cleared before draining so drainQueue(true) runs to the end and releases every queued
        // case.
        delayPending = false;
        // 释放队列中所有限制
        drainQueue(true);
        lastCase = null;
        lastCaseType = null;
        currentTarget = null;
        // Clearing the caches forces the next scene to resend targets and rewrite node values.
        lastValues.clear();
        if (PemCore.isAndroid9) VLog.v("NormalPriorityPly", "stop " + name);
        return true;
    }

    /**
     * Writes a value to a node path only when it differs from the last value written there during
     * this scene.
     */
    private void applyValue(String value, String path) {
        String last = lastValues.get(path);
        if (last != null && last.equals(value)) return;
        lastValues.put(path, value);
        PemUtils2.writeNodeValue(value, path);
    }

    @Override
    public boolean handleEvent(int eventID, int param, Object arg) {
        switch (eventID) {
            case 9: // Touch Up
                if (caseEnabled[CaseType.TOUCHING.ordinal()]) {
                    handler.removeMessages(5);
                    // Touch up cancels a pending touch-down message and releases immediately.
                    handler.sendMessage(handler.obtainMessage(5, 0, 0));
                }
                break;
            case 8: // Touch Down
                if (caseEnabled[CaseType.TOUCHING.ordinal()]) {
                    handler.removeMessages(5);
                    // Touch down is posted 100 ms late, so a touch shorter than that is cancelled
                    // by the touch-up above and never limits.
                    handler.sendMessageDelayed(handler.obtainMessage(5, 1, 0), 100);
                }
                break;
            case 12:
                if (caseEnabled[CaseType.LOW_CPU.ordinal()]) {
                    handler.removeMessages(3);
                    handler.sendMessage(handler.obtainMessage(3, 0, 0));
                }
                break;
            case 13:
                if (caseEnabled[CaseType.LOW_CPU.ordinal()]) {
                    handler.removeMessages(3);
                    handler.sendMessage(handler.obtainMessage(3, 1, 0));
                }
                break;
            case 3: // 屏幕唤醒/休眠
                if (caseEnabled[CaseType.SCREEN_OFF.ordinal()]) {
                    handler.removeMessages(4);
                    // param 1 becomes arg1 0 (release) and param 0 becomes arg1 1; message 4 then
                    // limits only while StateBase.SCREEN is false.
                    handler.sendMessage(handler.obtainMessage(4, 1 - param, 0));
                }
                break;
            case 16: // 开始播放
                if (caseEnabled[CaseType.AUDIO.ordinal()]) {
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(6, param, 0));
                }
                break;
            case 54: // [View]recent ListView start/stop
                if (caseEnabled[CaseType.RECENT_TASK.ordinal()]) {
                    handler.removeMessages(7);
                    handler.sendMessage(handler.obtainMessage(7, param, 0));
                }
                break;
            case 57: // 状态栏展开
                if (!caseEnabled[CaseType.STATUS_BAR.ordinal()]) return true;
                // Only a status-bar event whose arg text equals "com.android.systemui" is passed
                // on.
                if (arg.toString().equals("com.android.systemui")) {
                    handler.removeMessages(9);
                    handler.sendMessage(handler.obtainMessage(9, param, 0));
                }
                break;
            case 33:
                // Checks the temperature slots in order and stops at the first disabled or not yet
                // configured slot.
                for (int ci = 0; ci < tempCount; ci++) {
                    CaseType type = caseOrder[ci];
                    if (!caseEnabled[type.ordinal()]) break;
                    TempRule tempRule = tempRules[ci];
                    CaseState state = tempStates[ci];
                    if (tempRule == null || state == null) break;
                    // A slot starts limiting once thermalTemp reaches startLimit and stops once it
                    // falls to stopLimit, e.g. 45 and 40 give hysteresis between them;
                    // removeMessages is scoped to this slot's state object.
                    if (!state.limited && PemCore.thermalTemp >= tempRule.startLimit) {
                        handler.removeMessages(8, state);
                        handler.sendMessage(handler.obtainMessage(8, 1, ci, state));
                    } else if (state.limited && PemCore.thermalTemp <= tempRule.stopLimit) {
                        handler.removeMessages(8, state);
                        handler.sendMessage(handler.obtainMessage(8, 0, ci, state));
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Applies or releases one case and decides which case stays in force, based on casePriority
     * values for the new case and lastCase.
     */
    private void limitAppScene(CaseType caseType, boolean limit) {
        CaseState caseState = caseStates.get(caseType);
        VLog.d("NormalPriorityPly", "limitAppScene, " + caseState + ", caseType:" + caseType + ", limit:" + limit
                + ", size:" + caseQueue.size()
        );
        if (caseState == null) return;
        // The flag is saved before any checks, so even an ignored release is remembered for later
        // drains.
        caseState.limited = limit;
        // 初次操作，设置为上一次状态
        VLog.d("NormalPriorityPly", "limitAppScene mLastCase:" +
                (lastCase == null ? "null" : lastCase.caseType) + ", mLastCaseType:" + lastCaseType
                + ", delayType = " + caseState.delayType
        );
        // First case of the scene becomes the active one directly and is applied only if it
        // limits.
        if (lastCase == null) {
            if (caseState.limited) caseState.applyLimit();
            lastCase = caseState;
            lastCaseType = caseState.caseType;
            caseQueue.add(caseState);
            return;
        }
        // 实际优先级
        int lastPriority = casePriority.get(lastCaseType);
        int curPriority = casePriority.get(caseType);
        // Releasing a case with a higher number than the active one changes nothing now, since it
        // is not in force.
        if (curPriority > lastPriority && !limit) return;
        // 没在队列需要先入队
        if (!caseQueue.contains(caseState)) caseQueue.add(caseState);
        // During a delay the case waits in the queue until message 1000 drains it.
        if (delayPending) return;
        // NOTE:相等的时候必须处理
        if (curPriority >= lastPriority) {
            // 进入场景保持原状，解除限制
            int enterScenePriority = casePriority.get(CaseType.ENTER_SCENE);
            // The previous case's commands are released without clearing its saved flag, so a
            // later drain can restore it; cases at or below enter-scene priority, or of equal
            // priority, are left as they are.
            if (lastPriority > enterScenePriority && curPriority != lastPriority) {
                lastCase.applyLimitState(false, false);
            }
            lastCase = caseState;
            lastCaseType = caseType;
            // 按延时策略设置延时
            if (caseState.delayType != -1 && limit == (caseState.delayType > 0)) {
                handler.sendEmptyMessageDelayed(1000, delayTime);
                delayPending = true;
            }
            if (limit) caseState.applyLimit();
            else {
                // A release by the active case falls back to whatever the queue holds.
                drainQueue(false);
            }
        }
        else if (!lastCase.limited) {
            // A lower case arriving while the active case is released triggers a fall back through
            // the queue.
            drainQueue(false);
        }
    }

    /**
     * With nonBlock true, every queued case is released without saving its flag and removed.
     * Otherwise each head case is re-applied with its saved flag; released ones are removed, and
     * the first still limited becomes the active case and stays queued.
     */
    private void drainQueue(boolean nonBlock) {
        while (caseQueue.size() > 0) {
            CaseState nextState = caseQueue.peek();
            if (nextState != null) {
                if (nonBlock) {
                    nextState.applyLimitWithSave(false);
                } else {
                    nextState.applyLimit();
                    if (nextState.limited) {
                        lastCase = nextState;
                        lastCaseType = nextState.caseType;
                        break;
                    }
                }
            }
            caseQueue.poll();
            // A delay started during this drain stops it, leaving the rest for message 1000.
            if (delayPending) break;
        }
    }

    @Override
    public Object handle(int what, Object arg) {
        switch (what) {
            // Request 100 posts an init task for the "init" command on the policy's handler, if
            // one was configured.
            case 100:
                if (initTarget != null) {
                    handler.post(new Policy.InitTask(this.name, initTarget));
                }
                break;
        }
        return null;
    }

    @Override
    public void setAttribute(String key, String value) throws IllegalArgumentException {
        if (key.equals("coldtime")) {
            coldTime = Long.parseLong(value);
        } else if (key.equals("warmtime")) {
            warmTime = Long.parseLong(value);
        } else if (key.equals("start")) {
            if (lowCpuStart != null) clearCase(CaseType.LOW_CPU);
            lowCpuStart = limiter.getCmd(value);
            // addCase registers nothing until both halves are known, e.g. "start" alone adds no
            // pair and the later "stop" adds it.
            addCase(lowCpuStart, lowCpuStop, CaseType.LOW_CPU);
        } else if (key.equals("stop")) {
            if (lowCpuStop != null) clearCase(CaseType.LOW_CPU);
            lowCpuStop = limiter.getCmd(value);
            addCase(lowCpuStart, lowCpuStop, CaseType.LOW_CPU);
        } else if (key.equals("opt_start")) {
            if (audioStart != null) clearCase(CaseType.AUDIO);
            audioStart = limiter.getCmd(value);
            addCase(audioStart, audioStop, CaseType.AUDIO);
        } else if (key.equals("opt_stop")) {
            if (audioStop != null) clearCase(CaseType.AUDIO);
            audioStop = limiter.getCmd(value);
            addCase(audioStart, audioStop, CaseType.AUDIO);
        } else if (key.equals("init")) {
            initTarget = limiter.getCmd(value);
        } else if (key.equals("input_start")) {
            if (touchStart != null) clearCase(CaseType.TOUCHING);
            touchStart = limiter.getCmd(value);
            addCase(touchStart, touchStop, CaseType.TOUCHING);
        } else if (key.equals("input_stop")) {
            if (touchStop != null) clearCase(CaseType.TOUCHING);
            touchStop = limiter.getCmd(value);
            addCase(touchStart, touchStop, CaseType.TOUCHING);
        } else if (key.equals("start_retrict")) {
            if (restrictStart != null) clearCase(CaseType.ENTER_SCENE);
            restrictStart = limiter.getCmd(value);
            addCase(restrictStart, restrictStop, CaseType.ENTER_SCENE);
        } else if (key.equals("stop_retrict")) {
            if (restrictStop != null) clearCase(CaseType.ENTER_SCENE);
            restrictStop = limiter.getCmd(value);
            addCase(restrictStart, restrictStop, CaseType.ENTER_SCENE);
        } else if (key.equals("screenoff_start")) {
            if (screenOffStart != null) clearCase(CaseType.SCREEN_OFF);
            screenOffStart = limiter.getCmd(value);
            addCase(screenOffStart, screenOffStop, CaseType.SCREEN_OFF);
        } else if (key.equals("screenoff_stop")) {
            if (screenOffStop != null) clearCase(CaseType.SCREEN_OFF);
            screenOffStop = limiter.getCmd(value);
            addCase(screenOffStart, screenOffStop, CaseType.SCREEN_OFF);
        } else if (key.equals("recent_task_start")) {
            if (recentTaskStart != null) clearCase(CaseType.RECENT_TASK);
            recentTaskStart = limiter.getCmd(value);
            addCase(recentTaskStart, recentTaskStop, CaseType.RECENT_TASK);
        } else if (key.equals("recent_task_stop")) {
            if (recentTaskStop != null) clearCase(CaseType.RECENT_TASK);
            recentTaskStop = limiter.getCmd(value);
            addCase(recentTaskStart, recentTaskStop, CaseType.RECENT_TASK);
        } else if (key.startsWith("tempArr_")) {
            try {
                // The digit after "tempArr_" picks the slot, e.g. "tempArr_2_start" gives index 1
                // and TEMP_2; the value is "threshold,command".
                int i = key.charAt("tempArr_".length()) - '0' - 1;
                if (i < tempCount) {
                    CaseType caseType = caseOrder[i];
                    TempRule tempRule = tempRules[i];
                    if (tempRule == null) {
                        tempRule = new TempRule();
                        tempRules[i] = tempRule;
                    }
                    String[] ary = value.split(",");
                    int tempValue = Integer.parseInt(ary[0]);
                    Cmd cmd = limiter.getCmd(ary[1]);
                    if (key.endsWith("start")) {
                        if (tempRule.startCommand != null) clearCase(caseType);
                        tempRule.startLimit = tempValue;
                        tempRule.startCommand = cmd;
                    } else if (key.endsWith("stop")) {
                        if (tempRule.stopCommand != null) clearCase(caseType);
                        tempRule.stopLimit = tempValue;
                        tempRule.stopCommand = cmd;
                    }
                    // Stays null until the slot has both a start and a stop command, and
                    // handleEvent skips a slot whose state is null.
                    tempStates[i] = addCaseFromPair(tempRule, caseType);
                }
            } catch (Exception e) {
                VLog.e("NormalPriorityPly", "parse tempArr_ Exception!", e);
            }
        } else if (key.equals("enableCase")) {
            String[] ary = value.split(",");
            for (int i = 0; i < ary.length; i++) {
                // Position i enables the case with ordinal i, e.g. "1,0,1" enables PRE_SCENE and
                // LOW_CPU and disables ENTER_SCENE; positions not listed keep their value.
                caseEnabled[i] = Integer.parseInt(ary[i]) > 0;
            }
        } else if (key.equals("priority")) {
            String[] ary = value.split(",");
            // Format "ordinal,priority", e.g. "2,25" gives LOW_CPU priority 25; a CaseState
            // created earlier keeps the priority it was built with.
            CaseType type = CaseType.values()[Integer.parseInt(ary[0])];
            casePriority.put(type, Integer.parseInt(ary[1]));
        } else if (key.equals("status_bar_start")) {
            if (statusBarStart != null) clearCase(CaseType.STATUS_BAR);
            statusBarStart = limiter.getCmd(value);
            addCase(statusBarStart, statusBarStop, CaseType.STATUS_BAR);
        } else if (key.equals("status_bar_stop")) {
            if (statusBarStop != null) clearCase(CaseType.STATUS_BAR);
            statusBarStop = limiter.getCmd(value);
            addCase(statusBarStart, statusBarStop, CaseType.STATUS_BAR);
        } else if (key.equals("delay_policy")) {
            // Format "ordinal,delayType", e.g. "3,1" gives SCREEN_OFF a delay after limiting;
            // other lengths are ignored.
            String[] ary = value.split(",");
            if (ary.length == 2) {
                int ci = Integer.parseInt(ary[0]);
                int delayType = Integer.parseInt(ary[1]);
                CaseType caseType = CaseType.values()[ci];
                setDelayType(caseType, delayType);
            }
        } else if (key.equals("delay_time")) {
            delayTime = Long.parseLong(value);
        }
    }

    /**
     * Removes the command pairs of a type but keeps its node rules, delay type and state.
     */
    private void clearCase(CaseType type) {
        CaseState caseState = caseStates.get(type);
        if (caseState != null) caseState.pairs.clear();
    }

    private CaseState addCase(Cmd startCommand, Cmd stopCommand, CaseType type) {
        return addCaseInternal(startCommand, stopCommand, type, null);
    }

    private CaseState addCaseFromPair(RangePair pair, CaseType caseType) {
        return addCaseInternal(pair.startCommand, pair.stopCommand, caseType, pair);
    }

    /**
     * Returns null and registers nothing if either command is missing; otherwise adds the pair to
     * the type's CaseState, creating it if needed.
     */
    private CaseState addCaseInternal(Cmd startCommand, Cmd stopCommand, CaseType type, RangePair pair) {
        if (startCommand == null || stopCommand == null) return null;
        if (pair == null) pair = new RangePair(startCommand, stopCommand);
        CaseState caseState = caseStates.get(type);
        if (caseState == null) {
            caseState = new CaseState(type, casePriority.get(type));
        }
        caseState.pairs.add(pair);
        caseStates.put(type, caseState);
        return caseState;
    }

    /**
     * Creates the CaseState if no command has been registered yet, so the delay type can be
     * configured before or after the commands.
     */
    private void setDelayType(CaseType caseType, int delayType) {
        CaseState caseState = caseStates.get(caseType);
        if (caseState == null) {
            caseState = new CaseState(caseType, casePriority.get(caseType));
        }
        caseState.delayType = delayType;
        caseStates.put(caseType, caseState);
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean subElement)
        throws IllegalArgumentException {
        CaseType caseType = CaseType.ENTER_SCENE;
        int attributesCount = parser.getAttributeCount();
        String limit = parser.getAttributeValue(null, "limit");
        if (limit == null) return;
        if (limit.equals("cmdMode")) {
            String casesStr = null;
            Cmd start = null;
            Cmd stop = null;
            for (int i = 0; i < attributesCount; ++i) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                if (PemCore.isAndroid9) VLog.v("SceneMonitor", name + " = " + value);
                if (name.equals("cmdstart")) {
                    start = limiter.getCmd(value);
                } else if (name.equals("cmdstop")) {
                    stop = limiter.getCmd(value);
                } else if (name.equals("caseType")) {
                    casesStr = value;
                } else if (name.equals("clear")) {
                    return;
                }
            }
            if (casesStr != null) {
                String[] array = casesStr.split(",");
                // "caseType" lists ordinals, e.g. "2,4" adds the same start and stop commands to
                // LOW_CPU and TOUCHING.
                for (int j = 0; j < array.length; j++) {
                    CaseType ct = CaseType.values()[Integer.parseInt(array[j])];
                    addCase(start, stop, ct);
                }
            }
        } else if (limit.equals("nodeMode")) {
            String casesStr = null;
            String path = null;
            String start = null;
            String stop = null;
            for (int i = 0; i < attributesCount; ++i) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                if (PemCore.isAndroid9) VLog.v("SceneMonitor", name + " = " + value);
                if (name.equals("path")) {
                    path = value;
                } else if (name.equals("nodestart")) {
                    start = value;
                } else if (name.equals("nodestop")) {
                    stop = value;
                } else if (name.equals("caseType")) {
                    casesStr = value;
                } else if (name.equals("clear")) {
                    return;
                }
            }
            if (casesStr != null) {
                String[] array = casesStr.split(",");
                for (int j = 0; j < array.length; j++) {
                    CaseType type = CaseType.values()[Integer.parseInt(array[j])];
                    // Each listed type gets its own rule; a null path is skipped when the rule is
                    // applied.
                    NodeRule rule = new NodeRule(path, start, stop);
                    CaseState state = caseStates.get(type);
                    if (state == null) {
                        state = new CaseState(type, casePriority.get(type));
                    }
                    state.nodeRules.add(rule);
                    caseStates.put(type, state);
                }
            }
        }
    }

    /**
     * Sends a command to the limiter only when it differs by reference from the last one sent.
     */
    private void applyTarget(Cmd target) {
        if (currentTarget == target) return;
        currentTarget = target;
        limiter.limit(target);
    }

    private enum CaseType {
        PRE_SCENE,
        ENTER_SCENE,
        LOW_CPU,
        SCREEN_OFF,
        TOUCHING,
        AUDIO,
        RECENT_TASK,
        STATUS_BAR,
        TEMP_1,
        TEMP_2,
        TEMP_3,
        TEMP_4
    }

    /**
     * Runtime state of one case type: whether it currently wants limiting, its delay policy, and
     * the command pairs and node rules it applies.
     */
    class CaseState {
        boolean limited;
        int priority;
        int delayType = -1; // -1 未设置 0 释放延时 1 限制延时
        CaseType caseType;
        List<RangePair> pairs;
        List<NodeRule> nodeRules;

        public CaseState(CaseType type, int priority) {
            caseType = type;
            pairs = new ArrayList<>();
            nodeRules = new ArrayList<>();
            this.priority = priority;
        }

        void applyLimit() {
            applyLimitWithSave(limited);
        }

        void applyLimitWithSave(boolean limit) {
            applyLimitState(limit, true);
        }

        /**
         * Applies every pair's start or stop command and every node rule's start or stop value;
         * with save false the limited flag is left untouched, so the case can be re-applied later
         * from its saved state.
         */
        void applyLimitState(boolean limit, boolean save) {
            if (save) limited = limit;
            if (PemCore.isAndroid9)
                VLog.d("NormalPriorityPly", "limit caseType:" + caseType + ", " + limited);
            for (RangePair rangePair : pairs) {
                applyTarget(limit ? rangePair.startCommand : rangePair.stopCommand);
            }
            for (NodeRule rule : nodeRules) {
                if (rule.path == null) continue;
                if (limit && rule.startNode != null) applyValue(rule.startNode, rule.path);
                if (!limit && rule.stopNode != null) applyValue(rule.stopNode, rule.path);
            }
        }
    }

    /**
     * Holds a start command applied when limiting and a stop command applied when releasing.
     */
    class RangePair {
        protected Cmd startCommand;
        protected Cmd stopCommand;

        public RangePair(Cmd start, Cmd stop) {
            startCommand = start;
            stopCommand = stop;
        }
    }

    /**
     * A node path with the values written when the case limits or releases; either value may be
     * null and is then not written.
     */
    class NodeRule {
        private String path;
        private String startNode;
        private String stopNode;

        NodeRule(String path, String start, String stop) {
            this.path = path;
            this.startNode = start;
            this.stopNode = stop;
        }
    }

    /**
     * A temperature slot's command pair plus the thresholds compared with thermalTemp in
     * handleEvent.
     */
    class TempRule extends RangePair {
        private int startLimit;
        private int stopLimit;
        public TempRule() {
            super(null, null);
        }
    }

    /**
     * Turns each message into a case type and a limit flag, adjusting the flag with current global
     * state, then passes it to limitAppScene.
     */
    public final class PolicyHandler extends Handler {
        public PolicyHandler(Looper looper) {
            // The third argument marks the handler's messages asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean limit = false;
            CaseType caseType =  null;
            switch (msg.what) {
                case 1:
                    caseType = CaseType.PRE_SCENE;
                    limit = msg.arg1 > 0;
                    break;
                case 2:
                    caseType = CaseType.ENTER_SCENE;
                    limit = msg.arg1 > 0;
                    sceneEntered = true;
                    break;
                case 3:
                    caseType = CaseType.LOW_CPU;
                    limit = msg.arg1 > 0 && !SceneMonitor2.enabled;
                    break;
                case 4: // 屏幕休眠/唤醒
                    caseType = CaseType.SCREEN_OFF;
                    limit = msg.arg1 > 0 && !StateBase.SCREEN;
                    break;
                case 5:
                    caseType = CaseType.TOUCHING;
                    limit = msg.arg1 > 0 && StateBase.INPUTING;
                    break;
                case 6:
                    caseType = CaseType.AUDIO;
                    StateBase.AppState cstate = State.CSTATE;
                    limit = msg.arg1 > 0 && (cstate != null && cstate.stateFlags[1] > 0);
                    break;
                case 7:
                    caseType = CaseType.RECENT_TASK;
                    limit = msg.arg1 > 0;
                    break;
                case 8:
                    // arg2 carries the temperature slot index set in handleEvent.
                    caseType = caseOrder[msg.arg2];
                    limit = msg.arg1 > 0;
                    break;
                case 9:
                    caseType = CaseType.STATUS_BAR;
                    limit = msg.arg1 > 0;
                    break;
                case 1000:
                    // End of a delay: cleared first so the drain can run past its first step.
                    delayPending = false;
                    drainQueue(false);
                    break;
            }
            if (caseType != null) {
                // Cases after ENTER_SCENE that arrive before the scene is entered are reposted
                // 3000 ms later; the copy is needed because the original message is recycled after
                // handling, and nothing is reposted once the scene has stopped.
                if (caseType.ordinal() > CaseType.ENTER_SCENE.ordinal() && !sceneEntered) {
                    if (PemCore.isAndroid9) VLog.d("NormalPriorityPly", "ignore case:" + caseType);
                    Message msgCopy = Message.obtain(msg);
                    if (enabled) handler.sendMessageDelayed(msgCopy, 3000);
                    return;
                }
                if (enabled) limitAppScene(caseType, limit);
            }
        }
    }
}

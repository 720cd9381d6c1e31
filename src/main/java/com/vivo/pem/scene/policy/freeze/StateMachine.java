/*
 * Small hierarchical state machine: messages posted through sendMessage run on the given Looper's
 * thread and go to whatever state is current when they are handled. addState builds a parent tree
 * in stateInfos. exitStates walks from the current state up to the root calling enter(), then
 * restores the initial state, while reset and enterInitialState call exit() on the initial state.
 * suspended is static, so every machine shares it.
 */
package com.vivo.pem.scene.policy.freeze;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vivo.util.VLog;

public class StateMachine {
    private MessageHandler handler;
    /**
     * Read by PackPolicy event 33, which needs it non-empty before posting 2021611.
     */
    public final List<State.PackageState> pendingEvents = new ArrayList<>();
    private final HashMap<BaseState, StateNode> stateInfos = new HashMap<>();
    public FreezeState initialState;
    public FreezeState currentState;
    public static boolean suspended = false;

    private static class StateNode {
        BaseState state;
        StateNode parent;
        boolean active;

        private StateNode() {
        }

        @Override
        public String toString() {
            return "state=" + state.getStateName() + ",active=" + active + ",parent=" + (parent == null ? "null" : parent.state.getStateName());
        }
    }

    private class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Read at handling time, so a transition between send and handle changes the receiver;
            // with no current state the message is dropped.
            FreezeState state = StateMachine.this.currentState;
            if (state != null) {
                state.processMessage(msg);
            }
        }
    }

    protected StateMachine(Looper looper) {
        createHandler(looper);
    }

    private void createHandler(Looper looper) {
        handler = new MessageHandler(looper);
    }

    public final void setInitialState(FreezeState state) {
        initialState = state;
        currentState = state;
    }

    public final FreezeState getCurrentState() {
        return currentState;
    }

    /**
     * Adds a missing parent first, as a root. Re-adding a state keeps it and resets active when
     * its stored parent is null or the same node; a different stored parent throws
     * RuntimeException.
     */
    public final StateNode addState(BaseState state, BaseState parent) {
        if (PemCore.isAndroid9) {
            VLog.v("Pack_SM", "addStateInternal: E state=" + state.getStateName() + ",parent=" + (parent == null ? "" : parent.getStateName()));
        }
        StateNode parentStateInfo = null;
        if (parent != null) {
            parentStateInfo = stateInfos.get(parent);
            if (parentStateInfo == null) {
                parentStateInfo = addState(parent, null);
            }
        }
        StateNode stateInfo = stateInfos.get(state);
        if (stateInfo == null) {
            stateInfo = new StateNode();
            stateInfos.put(state, stateInfo);
        }
        if (stateInfo.parent == null || stateInfo.parent == parentStateInfo) {
            stateInfo.state = state;
            stateInfo.parent = parentStateInfo;
            stateInfo.active = false;
            if (PemCore.isAndroid9) {
                VLog.v("Pack_SM", "addStateInternal: X stateInfo: " + stateInfo);
            }
            return stateInfo;
        }
        throw new RuntimeException("state already added");
    }

    /**
     * Ignores null; exit() on the new state stamps its enterTime in BaseState.
     */
    public final void transitionTo(FreezeState state) {
        if (state != null) {
            currentState = state;
            currentState.exit();
        }
    }

    public void sendMessage(int what) {
        if (handler != null) {
            handler.sendMessage(obtainMessage(what));
        }
    }

    public final Message obtainMessage(int msgId) {
        return Message.obtain(handler, msgId);
    }

    public final void exitStates() {
        // Calls enter() on each state from the current one up to the root, then makes the initial
        // state current again.
        FreezeState curState = currentState;
        while (curState != null) {
            curState.enter();
            StateNode node = stateInfos.get(curState);
            if (stateInfos == null || node.parent == null) {
                setInitialState(initialState);
                return;
            }
            curState = node.parent.state;
        }
    }

    public void reset() {
        // Restores the initial state if needed, then runs its exit().
        if (getCurrentState() != initialState) {
            setInitialState(initialState);
        }
        enterInitialState();
    }

    public void enterInitialState() {
        if (initialState != null) {
            initialState.exit();
        }
    }

    public void stop() {
        exitStates();
    }

    public void handleEvent(State.PackageState packageState, boolean isLaunch) {
        throw null;
    }
}

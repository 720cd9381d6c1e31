/*
 * Checks the hierarchical StateMachine with recording states: one test walks a root-mid-leaf chain
 * through a queued message, a transition and exitStates, and the other holds that a state can be
 * added under only one parent.
 */
package com.vivo.pem.scene.policy.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateMachineTest {
    /**
     * Shared by every Recorded state, so the list shows the order of enters and messages across
     * all of them.
     */
    private final List<String> calls = new ArrayList<>();

    private class Recorded extends BaseState {
        Recorded(String name, int type) {
            super(name, type);
        }

        @Override
        public void enter() {
            calls.add("enter " + name);
        }

        @Override
        public boolean processMessage(Message msg) {
            calls.add(name + " " + msg.what);
            return false;
        }
    }

    @Test
    public void exitStatesWalksUpToTheRootAndRestoresTheInitialState() {
        StateMachine machine = new StateMachine(Looper.getMainLooper());
        Recorded root = new Recorded("root", 1);
        Recorded mid = new Recorded("mid", 2);
        Recorded leaf = new Recorded("leaf", 3);
        machine.addState(mid, root);
        machine.addState(leaf, mid);
        machine.setInitialState(root);
        machine.transitionTo(leaf);
        // transitionTo takes effect for getCurrentState at once, before the looper has run.
        assertEquals(3, machine.getCurrentState().getType());

        machine.sendMessage(7);
        machine.transitionTo(mid);
        shadowOf(Looper.getMainLooper()).idle();
        machine.exitStates();
        // Message 7 is seen by mid, the state transitioned to before the looper ran, and mid's
        // enter is recorded after it; no enter of leaf appears, and exitStates ends by entering
        // root.
        assertEquals("[mid 7, enter mid, enter root]", calls.toString());
        assertSame(root, machine.getCurrentState());
    }

    @Test
    public void aStateHasOneParent() {
        StateMachine machine = new StateMachine(Looper.getMainLooper());
        Recorded a = new Recorded("a", 1);
        Recorded b = new Recorded("b", 1);
        Recorded child = new Recorded("child", 2);
        machine.addState(child, a);
        // Adding the same child under the same parent again is accepted; only a different parent
        // throws.
        machine.addState(child, a);
        try {
            machine.addState(child, b);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}

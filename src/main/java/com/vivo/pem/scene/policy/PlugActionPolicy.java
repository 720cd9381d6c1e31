/*
 * Switches a plug mode on and off by sending start and stop commands through the inherited
 * limiter. dispatch refuses while StateBase.BATTERY is true; otherwise it arms a delayed message
 * whose handler enters the mode. Event 4 enters or leaves the mode directly from its p1 value, and
 * accept cancels the pending message and leaves the mode. Entering calls exit() on the restore
 * object and leaving calls enter().
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class PlugActionPolicy extends Policy
{
    /**
     * Guards enterPlug and exitPlug so each command is sent once per transition.
     */
    private boolean running    = false;

    private long coldTime    = 30000L;
    private long warmTime    = 1000L;
    private long waitTime    = 0;
    private CmdLimiter.Cmd startAction = null;
    private CmdLimiter.Cmd stopAction  = null;
    private CmdLimiter.Cmd initAction  = null;

    private SceneRestore restoreState = SceneRestore.getDefault();

    public PlugHandler handler = new PlugHandler(com.vivo.pem.scene.SceneMonitor2.getLooper());

    public PlugActionPolicy(String name)
    {
        super(name);
    }

    @Override
    public boolean dispatch(int ppid, Object ppi)
    {
        // This check comes before the enabled check, so even an armed policy gets false here
        // instead of true.
        if(StateBase.BATTERY){
            if(PemCore.isAndroid9){
                VLog.v("SceneMonitor","battery state is " + StateBase.BATTERY + ", do not start PlugActionPolicy");
            }
            return false;
        }

        if (enabled) {
            return true;
        }

        // Same delay rule as NormalPolicy: with coldTime 30000 and warmTime 1000, an elapsed 28000
        // gives 2000 ms, and 29800 gives 200, which is raised to 1000; ppi is cast only in this
        // branch.
        if (ppid > 0) {
            waitTime = coldTime;
        } else {
            StateBase.PackageState pi = (State.PackageState)ppi;
            waitTime = coldTime - (pi.lastTime - pi.totalTimeLast);
            if (waitTime < warmTime) {
                waitTime = warmTime;
            }
        }

        // Because enabled becomes true here, repeated dispatches before accept schedule nothing
        // more.
        handler.sendMessageDelayed(
                handler.obtainMessage(1, ppi), waitTime);
        enabled = true;

        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "start " + name
            + ", waitTime = " + waitTime);
        }

        return true;
    }

    @Override
    public boolean accept(Object arg)
    {
        if (!enabled) {
            return true;
        }

        enabled = false;

        // Cancelling message 1 stops an entry still pending, and exitPlug then undoes one that
        // already happened.
        handler.removeMessages(1);

        exitPlug();

        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "stop " + name);
        }

        return true;
    }

    @Override
    public boolean handleEvent(int event, int p1, Object p2)
    {
        switch (event) {
            // battery plug event
            case 4:
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", " battery plug state =" + p1);
                }

                // Acts whether or not dispatch has armed the policy: p1 equal to 1 enters and any
                // other value leaves.
                if (p1 == 1) {
                    enterPlug();
                } else {
                    exitPlug();
                }

            default:
                break;
        }

        return true;
    }

    @Override
    public Object handle(int msg, Object obj)
    {
        switch (msg) {
            case 100:
                // Posts the init command to the handler thread when an init attribute was set.
                if (initAction != null) {
                    handler.post(new Policy.InitTask(name, initAction));
                }
                break;
        }

        return null;
    }

    private void exitPlug()
    {
        if (running) {
            limiter.limit(stopAction);
            running = false;
            restoreState.enter();

            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "quit " + name);
            }
        }
    }

    private void enterPlug()
    {
        if (running) {
            return;
        }

        limiter.limit(startAction);
        running = true;
        restoreState.exit();

        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "enter " + name);
        }
    }

    @Override
    public void parseArgs(XmlPullParser parser, boolean optimized)
            throws IllegalArgumentException
    {
    }

    @Override
    public void setAttribute(String id, String attr) throws IllegalArgumentException
    {
        // Unknown ids are ignored; Long.valueOf throws NumberFormatException, an
        // IllegalArgumentException, for non-numeric times.
        if (id.equals("start")) {
            startAction = limiter.getCmd(attr);
        } else if (id.equals("stop")) {
            stopAction = limiter.getCmd(attr);
        } else if (id.equals("coldtime")) {
            coldTime = Long.valueOf(attr);
        } else if (id.equals("warmtime")) {
            warmTime = Long.valueOf(attr);
        } else if (id.equals("init")) {
            initAction = limiter.getCmd(attr);
        } else if (id.equals("restore")) {
            restoreState = SceneRestore.get(attr, 0);
        }
    }

    public final class PlugHandler extends Handler
    {
        public PlugHandler(Looper looper) {
            // Asynchronous handler on SceneMonitor2's looper; message 1 is the delayed entry
            // scheduled by dispatch.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    enterPlug();
                    break;
            }
        }
    }
}

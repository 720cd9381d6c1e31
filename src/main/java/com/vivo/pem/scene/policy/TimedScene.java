/*
 * Issues a timed, staged sequence of limiter commands once the scene starts. dispatch arms a
 * delayed message 2 on TimedHandler; when it fires, enterState issues start and sets state 1.
 * Later message 1 events move to states 2 and 3, issuing start2 after outDelay and start3 after
 * tailDelay when those commands are configured. accept cancels pending messages, and quitState
 * undoes the stages in reverse order before issuing stop.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class TimedScene extends Policy {
    private boolean active = false;
    private long coldDelay = 30000;
    private long warmDelay = 1000;
    private long waitTime = 0;
    private CmdLimiter.Cmd startToken = null;
    private CmdLimiter.Cmd stopToken = null;
    private CmdLimiter.Cmd initToken = null;
    private CmdLimiter.Cmd start2Token = null;
    private CmdLimiter.Cmd stop2Token = null;
    private long outDelay = 1000;
    private CmdLimiter.Cmd start3Token = null;
    private CmdLimiter.Cmd stop3Token = null;
    private long tailDelay = 1000;
    /**
     * 0 idle, 1 after start, 2 after start2, 3 after start3.
     */
    private int state = 0;
    public TimedHandler handler = new TimedHandler(SceneMonitor2.getLooper());

    public TimedScene(String str) {
        super(str);
    }

    @Override
    public void parseArgs(XmlPullParser xmlPullParser, boolean z) throws IllegalArgumentException {
    }

    @Override
    public boolean accept(Object obj) {
        if (!this.enabled) {
            return true;
        }
        this.enabled = false;
        this.handler.removeMessages(2);
        this.handler.removeMessages(1);
        quitState();
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "stop " + this.name);
        }
        return true;
    }

    @Override
    public boolean dispatch(int i, Object obj) {
        if (this.enabled) {
            return true;
        }
        // Example: with coldDelay 30000 and 25000 ms elapsed, the wait is 5000. With 29500 elapsed
        // it would be 500, so it is raised to warmDelay, 1000.
        if (i > 0) {
            this.waitTime = this.coldDelay;
        } else {
            State.PackageState packageState = (State.PackageState) obj;
            this.waitTime = this.coldDelay - (packageState.lastTime - packageState.totalTimeLast);
            if (this.waitTime < this.warmDelay) {
                this.waitTime = this.warmDelay;
            }
        }
        // While enabled, further dispatch calls are ignored, so only one entry message is armed at
        // a time.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(2, obj), this.waitTime);
        this.enabled = true;
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", "start " + this.name + ", waitTime = " + this.waitTime);
        }
        return true;
    }

    @Override
    public Object handle(int i, Object obj) {
        // Event 100 posts the init command onto the handler thread; without an init attribute it
        // is ignored.
        if (i == 100 && this.initToken != null) {
            this.handler.post(new InitTask(this.name, this.initToken));
        }
        return null;
    }

    @Override
    public boolean handleEvent(int i, int i2, Object obj) {
        return true;
    }

    private void enterState() {
        if (!this.active) {
            limiter.limit(this.startToken);
            this.active = true;
            this.state = 1;
            if (this.start2Token != null) {
                this.handler.sendEmptyMessageDelayed(1, this.outDelay);
            }
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "enter " + this.name);
            }
        }
    }

    private void quitState() {
        if (this.active) {
            // Stage commands are undone before stop is issued.
            if (this.state > 1) {
                releaseStage();
            }
            limiter.limit(this.stopToken);
            this.active = false;
            this.state = 0;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", "quit " + this.name);
            }
        }
    }

    private void releaseStage() {
        // From state 3, stop3 is issued before stop2, reversing the start order.
        if (this.state == 2) {
            limiter.limit(this.stop2Token);
        } else if (this.state == 3) {
            limiter.limit(this.stop3Token);
            limiter.limit(this.stop2Token);
        }
    }

    private void advanceState() {
        if (this.state == 1) {
            limiter.limit(this.start2Token);
            this.state = 2;
            // State 3 is reached only if start3 was configured; likewise, enterState schedules
            // state 2 only when start2 exists.
            if (this.start3Token != null) {
                this.handler.sendEmptyMessageDelayed(1, this.tailDelay);
            }
        } else if (this.state == 2) {
            limiter.limit(this.start3Token);
            this.state = 3;
        }
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", this.name + " state to " + this.state);
        }
    }

    @Override
    public void setAttribute(String str, String str2) throws IllegalArgumentException {
        if (str.equals("start")) {
            // Command tokens are resolved from the limiter while attributes are read, so a missing
            // attribute leaves its token null.
            this.startToken = limiter.getCmd(str2);
        } else if (str.equals("stop")) {
            this.stopToken = limiter.getCmd(str2);
        } else if (str.equals("coldtime")) {
            this.coldDelay = Long.valueOf(str2).longValue();
        } else if (str.equals("warmtime")) {
            this.warmDelay = Long.valueOf(str2).longValue();
        } else if (str.equals("init")) {
            this.initToken = limiter.getCmd(str2);
        } else if (str.equals("start2")) {
            this.start2Token = limiter.getCmd(str2);
        } else if (str.equals("stop2")) {
            this.stop2Token = limiter.getCmd(str2);
        } else if (str.equals("start3")) {
            this.start3Token = limiter.getCmd(str2);
        } else if (str.equals("stop3")) {
            this.stop3Token = limiter.getCmd(str2);
        } else if (str.equals("otime")) {
            this.outDelay = Long.valueOf(str2).longValue();
        } else if (str.equals("ttime")) {
            this.tailDelay = Long.valueOf(str2).longValue();
        }
    }

    public final class TimedHandler extends Handler {
        public TimedHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    enterState();
                    return;
                case 1:
                    advanceState();
                    return;
                default:
                    return;
            }
        }
    }
}

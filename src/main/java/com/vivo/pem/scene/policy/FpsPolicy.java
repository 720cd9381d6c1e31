/*
 * After a delayed start, asks the binder in PolicyUtils.mSurfaceFlinger to monitor frame drops for
 * the foreground app, or to calculate its fps once when no frame time is known. dispatch needs
 * SceneMonitor2.forceFlag and posts message 0 after the cold or warm time; FpsHandler then calls
 * onFrameEnter. Event 19 for the current uid retries entry, and event 18 sets a frame time and
 * re-sends monitoring while active. enterUid, dropNoted and calcUid record which requests were
 * made, and accept undoes each one. The constructor registers the instance through
 * SceneMonitor2.setFingerPolicy.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class FpsPolicy extends Policy {
    /**
     * True once monitoring has started for an app; it blocks re-entry until accept.
     */
    private boolean frameActive;
    /**
     * Allows a single fps calculation request per enable when no frame time is known.
     */
    private boolean firstFrame;
    /**
     * Set when a touch frequency command was written, so accept writes the reset.
     */
    private boolean dropNoted;
    /**
     * Delay before the start, in ms. warmTime is the floor when time already spent is subtracted.
     */
    private long coldTime;
    private long warmTime;
    /**
     * Max frame time passed to the fps calculation. It is 0 until configured and becomes 50000000
     * on first use if still 0.
     */
    private int availFrameTime;
    /**
     * Uid with an fps calculation to stop in accept, or -1.
     */
    private int calcUid;
    private long waitTime;
    private FpsHandler handler;
    /**
     * Uid under drop monitoring to stop in accept, or -1. accept only acts when it is above 0.
     */
    private int enterUid;

    public FpsPolicy(final String s) {
        super(s);
        this.frameActive = false;
        this.coldTime = 30000L;
        this.warmTime = 10000L;
        this.availFrameTime = 0;
        this.calcUid = -1;
        this.waitTime = 0L;
        this.firstFrame = true;
        this.dropNoted = false;
        this.calcUid = -1;
        this.enterUid = -1;
        this.handler = new FpsHandler(SceneMonitor2.getLooper());
        SceneMonitor2.setFingerPolicy(this);
    }

    @Override
    public boolean dispatch(final int n, final Object o) {
        // Without SceneMonitor2.forceFlag nothing is scheduled and false is returned. A policy
        // that is already enabled just returns true.
        if (!this.enabled) {
            final State.PackageState pkgState = (State.PackageState)o;
            if (!SceneMonitor2.forceFlag) {
                if (PemCore.isAndroid9) {
                    VLog.v("SceneMonitor", new StringBuilder().append("uid:").append(pkgState.appState.uid).append(" no config git ply, so skip").toString());
                }
                return false;
            }
            if (n > 0) {
                this.waitTime = this.coldTime;
            }
            else {
                // Example: coldTime 30000 with 25000 already spent gives 5000, which is raised to
                // warmTime 10000.
                this.waitTime = this.coldTime - (pkgState.lastTime - pkgState.totalTimeLast);
                if (this.waitTime < this.warmTime) {
                    this.waitTime = this.warmTime;
                }
            }
            this.handler.sendMessageDelayed(this.handler.obtainMessage(0, o), this.waitTime);
            this.enabled = true;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", new StringBuilder().append("start ").append(this.name).append(", waitTime = ").append(this.waitTime).toString());
            }
        }
        return this.enabled;
    }

    @Override
    public boolean accept(final Object o) {
        if (!this.enabled) {
            return true;
        }
        // Undoes each recorded request in turn: drop monitoring with start 0, the "a,0,0" kernel
        // command, then the fps calculation with start 0. It then clears each marker.
        this.enabled = false;
        this.firstFrame = true;
        this.handler.removeMessages(0);
        this.frameActive = false;
        if (this.enterUid > 0) {
            this.noteMonitorDrop(this.enterUid, 0, 0, 1);
            this.enterUid = -1;
        }
        if (this.dropNoted) {
            this.writeTfreq(0, 0);
            this.dropNoted = false;
        }
        if (this.calcUid > 0) {
            this.noteCalculateFps(this.calcUid, 0, 0);
            this.calcUid = -1;
        }
        if (PemCore.isAndroid9) {
            VLog.v("SceneMonitor", new StringBuilder().append("stop ").append(this.name).toString());
        }
        return true;
    }

    @Override
    public boolean handleEvent(final int n, final int n2, final Object o) {
        switch (n) {
            case 19: {
                // Only the current app's uid triggers entry.
                if (n2 == State.CSTATE.uid) {
                    this.onFrameEnter(State.CSTATE);
                    break;
                }
                break;
            }
            case 18: {
                // Frame time in ns: 60 fps above 40, else 30 fps
                final int c = (n2 > 40) ? 16666666 : 33333333;
                // The new frame time is stored even when inactive, so a later onFrameEnter uses
                // it. While active, monitoring is re-sent with it.
                State.CSTATE.dr.sceneCounter.frameTime = c;
                if (this.frameActive) {
                    this.noteMonitorDrop(State.CSTATE.uid, c, 1, 1);
                    this.enterUid = State.CSTATE.uid;
                    break;
                }
                break;
            }
        }
        return true;
    }

    private void onFrameEnter(final State.AppState stateRecord) {
        if (this.frameActive) {
            return;
        }
        // With a known frame time, this starts monitoring and, with forceFlag, writes the app's
        // touch frequency. Without one, it asks for an fps calculation only once per enable.
        if (stateRecord.dr.sceneCounter.frameTime > 0) {
            this.frameActive = true;
            if (SceneMonitor2.forceFlag) {
                this.writeTfreq(stateRecord.uid, stateRecord.dr.sceneCounter.touchFreq);
                this.dropNoted = true;
            }
            this.noteMonitorDrop(stateRecord.uid, stateRecord.dr.sceneCounter.frameTime, 1, 1);
            this.enterUid = stateRecord.uid;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", new StringBuilder().append("enter ").append(this.name).append(", frameTime = ").append(stateRecord.dr.sceneCounter.frameTime).toString());
            }
        }
        else if (this.firstFrame) {
            this.firstFrame = false;
            // An unset availFrameTime is fixed at 50000000 and kept for later calls.
            if (this.availFrameTime == 0) {
                this.availFrameTime = 50000000;
            }
            this.noteCalculateFps(stateRecord.uid, 1, this.availFrameTime);
            this.calcUid = stateRecord.uid;
            if (PemCore.isAndroid9) {
                VLog.v("SceneMonitor", new StringBuilder().append("calculate tfps for ").append(this.name).append(", uid = ").append(stateRecord.uid).toString());
            }
        }
    }

    private void noteMonitorDrop(final int n, final int n2, final int n3, final int n4) {
        final Parcel obtain = Parcel.obtain();
        try {
            // Parcel layout: token, uid, frame time, start flag, type, twice the frame time, then
            // 2. For example, frame time 16666666 sends 33333332 as the max. The call passes no
            // reply parcel, errors are logged only when PemCore.isAndroid9 is set, and the parcel
            // is always recycled.
            obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
            final int maxxTime = 2 * n2;
            final int multiTime = 2;
            obtain.writeInt(n);
            obtain.writeInt(n2);
            obtain.writeInt(n3);
            obtain.writeInt(n4);
            obtain.writeInt(maxxTime);
            obtain.writeInt(multiTime);
            PolicyUtils.mSurfaceFlinger.transact(9997, obtain, null, 0);
            if (PemCore.isAndroid9) {
                final StringBuilder sb = new StringBuilder();
                sb.append("noteMonitorDrop uid = ");
                sb.append(n);
                sb.append(", frameTime = ");
                sb.append(n2);
                sb.append(", start = ");
                sb.append(n3);
                sb.append(", type = ");
                sb.append(n4);
                sb.append(", maxframetime = ");
                sb.append(maxxTime);
                sb.append(", multi = ");
                sb.append(2);
                VLog.v("SceneMonitor", sb.toString());
            }
        }
        catch (Exception ex) {
            if (PemCore.isAndroid9) {
                VLog.e("SceneMonitor", "noteMonitorDrop error:", (Throwable)ex);
            }
        }
        finally {
            obtain.recycle();
        }
    }

    private boolean noteCalculateFps(final int n, final int n2, final int n3) {
        final Parcel obtain = Parcel.obtain();
        final Parcel obtain2 = Parcel.obtain();
        try {
            // Sends uid, start flag and max frame time with transaction 9996, then reads one int
            // from the reply. It returns true only if that int is 2, and false on any exception;
            // both parcels are recycled in finally.
            obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
            obtain.writeInt(n);
            obtain.writeInt(n2);
            obtain.writeInt(n3);
            PolicyUtils.mSurfaceFlinger.transact(9996, obtain, obtain2, 0);
            final int n4 = obtain2.readInt();
            if (PemCore.isAndroid9) {
                final StringBuilder sb = new StringBuilder();
                sb.append("noteCalculateFps uid = ");
                sb.append(n);
                sb.append(", start = ");
                sb.append(n2);
                sb.append(", maxframetime = ");
                sb.append(n3);
                VLog.v("SceneMonitor", sb.toString());
            }
            if (PemCore.isAndroid9) {
                final StringBuilder sb2 = new StringBuilder();
                sb2.append("noteCalculateFps uid = ");
                sb2.append(n);
                sb2.append(", dfpsVersionCode = ");
                sb2.append(n4);
                VLog.v("SceneMonitor", sb2.toString());
            }
            return n4 == 2;
        }
        catch (Exception ex) {
            if (PemCore.isAndroid9) {
                VLog.e("SceneMonitor", "noteCalculateFps error:", (Throwable)ex);
            }
            return false;
        }
        finally {
            obtain.recycle();
            obtain2.recycle();
        }
    }

    private void writeTfreq(final int n, final int i) {
        // The frequency comes before the uid; writeTfreq(10123, 5) writes "a,5,10123". This line
        // is logged every time, unlike the others.
        final String str = "a," + i + "," + n;
        VLog.v("SceneMonitor", "writeTfreq write " + str);
        PemUtils2.writeKernelCmd(str);
    }

    @Override
    public void setAttribute(final String s, final String s2) throws IllegalArgumentException {
        // Bad numbers throw NumberFormatException; unknown keys are ignored.
        if (s.equals("coldtime")) {
            this.coldTime = Long.valueOf(s2);
        }
        else if (s.equals("warmtime")) {
            this.warmTime = Long.valueOf(s2);
        }
        else if (s.equals("avaliframetime")) {
            this.availFrameTime = Integer.valueOf(s2);
        }
    }

    @Override
    public void parseArgs(final XmlPullParser xmlPullParser, final boolean b) throws IllegalArgumentException {
    }

    @Override
    public Object handle(final int n, final Object o) {
        return null;
    }

    /**
     * Handles only message 0, and only while still enabled, passing the package's AppState to
     * onFrameEnter.
     */
    public final class FpsHandler extends Handler
    {
        public FpsHandler(final Looper looper) {
            super(looper, null, true);
        }

        @Override
        public void handleMessage(final Message message) {
            if (FpsPolicy.this.enabled && message.what == 0) {
                FpsPolicy.this.onFrameEnter(((State.PackageState)message.obj).appState);
            }
        }
    }
}

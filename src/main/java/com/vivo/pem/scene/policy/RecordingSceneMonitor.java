/*
 * Scene policy that runs a start command one second after the scene begins and a stop command when
 * it ends, with a nested recording phase driven by record-state events. dispatch stores the
 * package state and posts message 1 to EnterHandler on SceneMonitor2's looper; the handler calls
 * enter, which runs startCmd and, if the app's first state flag is positive, the record-start
 * command. accept removes that message and calls quit. restore is exited on enter and entered on
 * quit, and restoreTwo follows the recording commands the same way.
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

public class RecordingSceneMonitor extends Policy {
	private boolean entered;
	private boolean recording;
	private long idleTimeMs;
	private long delayMs;
	private long lastTime;
	private State.PackageState state;
	/**
	 * Set from the setAttribute keys start, stop, record_start and record_stop.
	 */
	private CmdLimiter.Cmd startCmd;
	private CmdLimiter.Cmd stopCmd;
	private CmdLimiter.Cmd postCmd;
	private CmdLimiter.Cmd recordStartCmd;
	private CmdLimiter.Cmd recordStopCmd;
	/**
	 * Both restores default to SceneRestore.getDefault() until the restore or restoretwo
	 * attributes replace them.
	 */
	private SceneRestore restore;
	private SceneRestore restoreTwo;
	public RecordingSceneMonitor.EnterHandler handler;

	public RecordingSceneMonitor(String name) {
		super(name);
		this.entered = false;
		this.recording = false;
		this.idleTimeMs = 30 * 1000;
		this.delayMs = 1000;
		this.lastTime = 0;
		this.state = null;
		this.startCmd = null;
		this.stopCmd = null;
		this.postCmd = null;
		this.recordStartCmd = null;
		this.recordStopCmd = null;
		this.restore = SceneRestore.getDefault();
		this.restoreTwo = SceneRestore.getDefault();
		this.handler = new EnterHandler(SceneMonitor2.getLooper());
	}

	private void quit() {
		// Acts only after enter has run: stopCmd runs first, then recording is wound down, and
		// restore.enter comes last.
		if (this.entered) {
			limiter.limit(this.stopCmd);
			this.entered = false;
			// Recording commands are stopped here, then recording is cleared.
			this.quitRecord();
			this.recording = false;
			this.restore.enter();
			if (PemCore.isAndroid9)
				VLog.v("SceneMonitor", "quit " + this.name);
		}
	}

	private void quitRecord() {
		// Needs an active recording and a configured stop command; otherwise the recording flags
		// stay as they are.
		if (this.recording && this.recordStopCmd != null) {
			limiter.limit(this.recordStopCmd);
			this.recording = false;
			this.restoreTwo.enter();
		}
		if (PemCore.isAndroid9)
			VLog.v("SceneMonitor", "quit_record");
	}

	@Override
	public boolean dispatch(int event, Object ctx) {
		if (this.enabled) {
			return true;
		}
		this.handler.sendMessageDelayed(this.handler.obtainMessage(1, ctx), this.delayMs);
		this.enabled = true;
		this.state = (State.PackageState) ctx;
		if (PemCore.isAndroid9)
			VLog.v("SceneMonitor", "start " + this.name + ", waitTime = " + this.delayMs);
		return true;
	}

	@Override
	public boolean accept(Object ctx) {
		if (!this.enabled) {
			return true;
		}
		this.enabled = false;
		// Removing message 1 before quit keeps a pending delayed enter from running after the
		// scene has stopped.
		this.handler.removeMessages(1);
		this.quit();
		if (PemCore.isAndroid9) {
			VLog.v("SceneMonitor", "stop " + this.name);
		}
		return true;
	}

	private void enterRecording() {
		// The guard passes whenever enter has not run, so a record-start event before the delayed
		// enter still runs recordStartCmd and sets recording.
		if (!this.entered || !this.recording) {
			if (this.recordStartCmd != null) {
				limiter.limit(this.recordStartCmd);
				this.recording = true;
				this.restoreTwo.exit();
			}
			if (PemCore.isAndroid9)
				VLog.v("SceneMonitor", "enter_recording");
		}
	}

	@Override
	public boolean handleEvent(int event, int extra, Object ctx) {
		// recording state event
		if (event == 17) {
			if (PemCore.isAndroid9) {
				VLog.v("SceneMonitor", "record state =" + extra);
			}
			if (extra == 1 && !this.recording) {
				this.enterRecording();
			} else {
				// Reached for any extra other than 1, and also for extra 1 while already
				// recording, which stops that recording.
				this.quitRecord();
			}
		}
		return true;
	}

	@Override
	public Object handle(int cmd, Object ctx) {
		// Command 100 posts postCmd as an InitTask to the handler's looper when postCmd is set.
		if (cmd == 100 && this.postCmd != null) {
			this.handler.post(new Policy.InitTask(this.name, this.postCmd));
		}
		return null;
	}

	/**
	 * Runs on the handler thread through message 1; the entered flag keeps a second message from
	 * running startCmd again.
	 */
	private void enter() {
		if (!this.entered) {
			limiter.limit(this.startCmd);
			this.entered = true;
			this.restore.exit();
			if (PemCore.isAndroid9)
				VLog.v("SceneMonitor", "enter " + this.name);
			if (this.state.appState.stateFlags[0] > 0) {
				this.enterRecording();
			}
		}
	}

	@Override
	public void setAttribute(String name, String value) throws IllegalArgumentException {
		if (name.equals("start")) {
			this.startCmd = limiter.getCmd(value);
		} else if (name.equals("stop")) {
			this.stopCmd = limiter.getCmd(value);
		} else if (name.equals("record_start")) {
			this.recordStartCmd = limiter.getCmd(value);
		} else if (name.equals("record_stop")) {
			this.recordStopCmd = limiter.getCmd(value);
		} else if (name.equals("restore")) {
			this.restore = SceneRestore.get(value, 0);
		} else if (name.equals("restoretwo")) {
			this.restoreTwo = SceneRestore.get(value, 0);
		}
	}

	@Override
	public void parseArgs(XmlPullParser parser, boolean enabled) throws IllegalArgumentException {
	}

	public final class EnterHandler extends Handler {
		public EnterHandler(Looper paramLooper) {
			// The third argument makes the messages of this handler asynchronous.
			super(paramLooper, null, true);
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				enter();
			}
		}
	}
}

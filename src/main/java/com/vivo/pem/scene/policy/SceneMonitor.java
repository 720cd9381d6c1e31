/*
 * Power-saving scene policy whose entry can be deferred: dispatch marks the scene active and calls
 * scheduleEnter, which runs enterCommands at once or, while still within bootDelayMs of boot,
 * posts a DelayedEnterTask for the rest of the delay. accept and a positive fingerprint event call
 * cancelPendingEnter, which runs the quit commands, and a finished fingerprint event schedules
 * entry again. The static instance is the monitor registered with SceneMonitor2 for fingerprint
 * events, and event 14 hands that role, and an active scene, to backupInstance. Node files set up
 * through parseArgs are written on each start and stop.
 */
package com.vivo.pem.scene.policy;

import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Runs the psm commands when the scene starts and the normal commands when it stops. The eco
 * command sets replace both when PemCore.initialized is true at the start; the stop uses the set
 * that the start chose.
 */
public class SceneMonitor extends Policy {
	public static String TAG = "PSM";
	/**
	 * A monitor built without duplicate, or the first one built at all, becomes instance and
	 * replaces any earlier one; a later duplicate waits here and replaces any earlier backup.
	 */
	private static SceneMonitor backupInstance;
	private static SceneMonitor instance;
	private CmdLimiter.Cmd[] psmCmds = new CmdLimiter.Cmd[3];
	private CmdLimiter.Cmd psmGameCmd = null;
	private CmdLimiter.Cmd[] normalCmds = new CmdLimiter.Cmd[3];
	/**
	 * Sleep in ms after psmCmds[0] and [1]; only those two entries can be set, so index 2 stays 0,
	 * and ecoDelays works the same way.
	 */
	private long[] psmDelays = new long[3];
	private CmdLimiter.Cmd[] ecoNormalCmds;
	private CmdLimiter.Cmd ecoPsmGameCmd;
	private CmdLimiter.Cmd[] ecoPsmCmds;

	private CmdLimiter.Cmd initCmd = null;
	private SceneRestore ecoRestore;
	private boolean entered;
	private boolean enteredEco;
	private long[] ecoDelays;
	/**
	 * True from scheduleEnter until cancelPendingEnter; it stays true after the commands run, so
	 * cancelPendingEnter is also the path that quits them.
	 */
	private boolean pendingEnter;
	private List<NodeConfig> nodes;
	private SceneRestore restore;
	/**
	 * Milliseconds after PemUtils2.bootTime before entry may run at once; set from bootdelaytime
	 * given in seconds.
	 */
	private long bootDelayMs;

	class NodeConfig {
		private String path;
		private String nodeStart;
		private String nodeStop;

		NodeConfig(String path, String nodeStart, String nodeStop) {
			this.path = path;
			this.nodeStart = nodeStart;
			this.nodeStop = nodeStop;
		}
	}

	public SceneMonitor(String name, boolean duplicate) {
		super(name);
		this.ecoPsmCmds = new CmdLimiter.Cmd[3];
		this.ecoPsmGameCmd = null;
		this.ecoNormalCmds = new CmdLimiter.Cmd[3];
		this.ecoDelays = new long[3];
		this.ecoRestore = SceneRestore.getDefault();
		this.entered = false;
		this.pendingEnter = false;
		this.nodes = null;
		this.restore = SceneRestore.getDefault();
		this.bootDelayMs = 0;
		if (!duplicate || instance == null) {
			instance = this;
			SceneMonitor2.setFingerPrintPolicy(instance);
		} else {
			backupInstance = this;
		}

	}

	/**
	 * quitCommands does nothing if the commands never ran, e.g. when the stop arrives during the
	 * boot delay, so then only the pending flag is cleared.
	 */
	private void cancelPendingEnter() {
		if (pendingEnter) {
			pendingEnter = false;
			quitCommands();
		}
	}

	/**
	 * Package-private so DelayedEnterTask can call it; it runs on the caller's thread and sleeps
	 * there, so a psmtime of 500 holds that thread for 500 ms before psm1 runs.
	 */
	final void enterCommands() {
		if (!entered) {
			CmdLimiter.Cmd[] cmds;
			long[] delays;
			SceneRestore restore;
			CmdLimiter.Cmd gameCmd;
			// Enter chooses its command set from PemCore.initialized at the time of the call and
			// records the choice, so quit uses the set that matches the enter set.
			enteredEco = PemCore.initialized;
			if (enteredEco) {
				cmds = this.ecoPsmCmds;
				delays = this.ecoDelays;
				restore = this.ecoRestore;
				gameCmd = this.ecoPsmGameCmd;
			} else {
				cmds = psmCmds;
				delays = psmDelays;
				restore = this.restore;
				gameCmd = psmGameCmd;
			}
			final boolean game = PemUtils2.isGamePackage(State.CPKG);
			if (PemCore.isAndroid9)
				VLog.i(TAG, "pkg:" + (State.CPKG != null ? State.CPKG.packageName : "null") + ", is game:" + game);
			// A game package with a game command runs only that command and skips the list and its
			// delays.
			if (game && gameCmd != null) {
				limiter.limit(gameCmd);
			} else {
				for (int i = 0; i < cmds.length; i++) {
					if (cmds[i] != null) {
						limiter.limit(cmds[i]);
						if (delays[i] > 0) {
							try {
								Thread.sleep(delays[i]);
							} catch (Exception e) {
							}
						}
						if (PemCore.isAndroid9)
							VLog.v("SceneMonitor", name + " enter cmd = " + cmds[i].name + ", delayTime = " + delays[i]);
					}

				}
			}
			// Runs after all commands and pairs with restore.enter in quitCommands.
			restore.exit();
			entered = true;
		}
	}

	/**
	 * Has no game branch, so it runs the normal or eco normal list even when entry ran only the
	 * game command.
	 */
	private void quitCommands() {
		if (entered) {
			CmdLimiter.Cmd[] cmds;
			SceneRestore restore;
			if (enteredEco) {
				cmds = this.ecoNormalCmds;
				restore = this.ecoRestore;
			} else {
				cmds = this.normalCmds;
				restore = this.restore;
			}

			for (int i = 0; i < cmds.length; i++) {
				if (cmds[i] != null) {
					limiter.limit(cmds[i]);
					if (PemCore.isAndroid9)
						VLog.v("SceneMonitor", name + " quit cmd = " + cmds[i].name);
				}
			}
			restore.enter();
			entered = false;
		}

	}

	/**
	 * Example: bootdelaytime 120 gives bootDelayMs 120000; at curTime 90000 the task is posted for
	 * 30000 ms, while at 130000 the commands run now if enabled.
	 */
	private void scheduleEnter() {
		if (!pendingEnter) {
			pendingEnter = true;
			final long curTime = SystemClock.elapsedRealtime() - PemUtils2.bootTime;
			if (PemCore.isAndroid9)
				VLog.v(TAG, " curtime = " + curTime + ", bootdelaytime = " + this.bootDelayMs);
			if (curTime > this.bootDelayMs) {
				if (PemCore.isAndroid9)
					VLog.v(TAG, "directenter realEnter");

				if (enabled) {
					enterCommands();
				}
			} else {
				if (PemCore.isAndroid9)
					VLog.v(TAG, "undirectenter realEnter delay:" + (this.bootDelayMs - curTime));
				// The posted task is not removed on stop; it checks enabled when it fires, and the
				// entered guard in enterCommands keeps a second task from repeating the commands.
				SceneMonitor2.getHandler().postDelayed(new DelayedEnterTask(this), this.bootDelayMs - curTime);
			}
		}
	}

	@Override
	public boolean dispatch(int what, Object obj) {
		if (enabled) {
			return true;
		}
		// enabled is set before scheduleEnter because its immediate path checks it.
		enabled = true;
		this.scheduleEnter();
		this.notifyNodes(true);
		if (PemCore.isAndroid9)
			VLog.v("SceneMonitor", name + " start");
		return true;
	}

	@Override
	public boolean accept(Object ctx) {
		if (enabled) {
			enabled = false;
			cancelPendingEnter();
			this.notifyNodes(false);
			if (PemCore.isAndroid9)
				VLog.v("SceneMonitor", name + " stop");
			return true;
		} else {
			return true;
		}
	}

	@Override
	public boolean handleEvent(int event, int status, Object ctx) {
		switch (event) {
		case 20: // fingerprint event
			// A positive status cancels entry and quits commands already run; 0 or less schedules
			// entry again, which can run because cancelPendingEnter cleared pendingEnter.
			if (status > 0) {
				this.cancelPendingEnter();
				if (PemCore.isAndroid9)
					VLog.v("SceneMonitor", name + " event E_FINGER_PRINT");
			} else {
				if (enabled) {
					this.scheduleEnter();
					if (PemCore.isAndroid9)
						VLog.v("SceneMonitor", name + " event E_FINGER_PRINT finish");
				}
			}
			break;
		case 14: // hand over to the backup instance, if any
			// The backup is started only if this monitor was active; either way it becomes
			// instance and the backup slot is cleared, so the handover happens once.
			if (backupInstance != null) {
				if (enabled) {
					accept(null);
					backupInstance.dispatch(0, null);
				}
				instance = backupInstance;
				backupInstance = null;
				SceneMonitor2.setFingerPrintPolicy(instance);
				return true;
			}
			break;
		default:
			break;
		}
		// Reached for the fingerprint event, for other events and for event 14 with no backup.
		return false;
	}

	@Override
	public void setAttribute(String name, String value) throws IllegalArgumentException {
		if (name.equals("psm")) {
			psmCmds[0] = limiter.getCmd(value);
		} else if (name.equals("normal")) {
			normalCmds[0] = limiter.getCmd(value);
		} else if (name.equals("psm1")) {
			psmCmds[1] = limiter.getCmd(value);
		} else if (name.equals("normal1")) {
			normalCmds[1] = limiter.getCmd(value);
		} else if (name.equals("psm2")) {
			psmCmds[2] = limiter.getCmd(value);
		} else if (name.equals("normal2")) {
			normalCmds[2] = limiter.getCmd(value);
		} else if (name.equals("psmtime")) {
			psmDelays[0] = Long.valueOf(value);
		} else if (name.equals("psm1time")) {
			psmDelays[1] = Long.valueOf(value);
		} else if (name.equals("init")) {
			initCmd = limiter.getCmd(value);
		} else if (name.equals("restore")) {
			restore = SceneRestore.get(value, 0);
		} else if (name.equals("psm_game")) {
			psmGameCmd = limiter.getCmd(value);
		} else if (name.equals("ecopsm")) {
			ecoPsmCmds[0] = limiter.getCmd(value);
		} else if (name.equals("econormal")) {
			ecoNormalCmds[0] = limiter.getCmd(value);
		} else if (name.equals("ecopsm1")) {
			ecoPsmCmds[1] = limiter.getCmd(value);
		} else if (name.equals("econormal1")) {
			ecoNormalCmds[1] = limiter.getCmd(value);
		} else if (name.equals("ecopsm2")) {
			ecoPsmCmds[2] = limiter.getCmd(value);
		} else if (name.equals("econormal2")) {
			ecoNormalCmds[2] = limiter.getCmd(value);
		} else if (name.equals("ecopsmtime")) {
			ecoDelays[0] = Long.valueOf(value);
		} else if (name.equals("ecopsm1time")) {
			ecoDelays[1] = Long.valueOf(value);
		} else if (name.equals("ecopsm_game")) {
			ecoPsmGameCmd = limiter.getCmd(value);
		} else if (name.equals("ecorestore")) {
			this.ecoRestore = SceneRestore.get(value, 0);
		} else if (name.equals("bootdelaytime")) {
			bootDelayMs = 1000 * Long.valueOf(value);
		}
	}

	/**
	 * Writes nodeStart on start and nodeStop on stop to each node's path, skipping nodes with no
	 * path or no value for that direction.
	 */
	private void notifyNodes(boolean enable) {
		if (this.nodes == null) {
			return;
		}
		Iterator<NodeConfig> it = this.nodes.iterator();
		while (it.hasNext()) {
			NodeConfig node = it.next();
			if (node.path != null) {
				if (enable) {
					if (node.nodeStart != null) {
						PemUtils2.writeNodeValue(node.nodeStart, node.path);
					}
				} else if (node.nodeStop != null) {
					PemUtils2.writeNodeValue(node.nodeStop, node.path);
				}
			}
		}
	}

	@Override
	public void parseArgs(XmlPullParser parser, boolean enabled) throws IllegalArgumentException {
		String path = null;
		String nodeStart = null;
		String nodeStop = null;
		for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (PemCore.isAndroid9)
				VLog.v("SceneMonitor", name + " = " + value);
			if (name.equals("path")) {
				path = value;
			} else if (name.equals("nodestart")) {
				nodeStart = value;

			} else if (name.equals("nodestop")) {
				nodeStop = value;
			}
		}
		NodeConfig config = new NodeConfig(path, nodeStart, nodeStop);
		if (this.nodes == null) {
			this.nodes = new ArrayList<NodeConfig>();
		}
		this.nodes.add(config);
	}

	@Override
	public Object handle(int command, Object arg) {
		// Command 100 posts initCmd as an InitTask on SceneMonitor2's handler when one is
		// configured.
		if (command == 100 && this.initCmd != null) {
			SceneMonitor2.getHandler().post(new Policy.InitTask(this.name, this.initCmd));
		}
		return null;
	}
}

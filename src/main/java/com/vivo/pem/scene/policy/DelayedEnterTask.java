/*
 * Runnable that SceneMonitor.scheduleEnter posts to run the enter commands once the boot delay
 * ends, but only if the monitor is still enabled when it fires.
 */
package com.vivo.pem.scene.policy;

class DelayedEnterTask implements Runnable {
	final SceneMonitor owner;

	DelayedEnterTask(SceneMonitor sceneMonitor) {
		owner = sceneMonitor;
	}

	@Override
	public void run() {
		if (owner.enabled) {
			owner.enterCommands();
		}
	}
}

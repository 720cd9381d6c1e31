/*
 * Abstract base for monitors. Subclasses supply start and stop, a tag, config-update notices, and
 * config parsing at three scopes: global, named record and package.
 */
package com.vivo.pem.core;

import com.vivo.pem.PemBase;
import com.vivo.pem.core.engine.MonitorRegistry;

public abstract class BaseMonitor {
	public boolean mRun;

	public abstract void noteUpdateConfig(boolean logger, int flag);

	/**
	 * Every instance starts with mRun false and is passed to MonitorRegistry.addMonitor before any
	 * subclass field initializer or constructor body runs.
	 */
	public BaseMonitor() {
		mRun = false;
		MonitorRegistry.addMonitor(this);
	}

	public abstract void start();

	public abstract void stop();

	public abstract String getTag();

	public abstract int parserGlobalConfig(String op, String config, boolean canWrite);

	public abstract int parserConfigBase(String packageName, String config,
			PemBase.NamedRecord record, boolean canWrite);

	public abstract int parserConfigBase(String packageName, String config,
			StateBase.PackageState pkg, boolean canWrite);

	/**
	 * Default answer is false for every status; subclasses override it to react.
	 */
	public boolean doWhich(int status, Object param, Object param2) {
        return false;
    }

}

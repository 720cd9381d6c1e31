/*
 * Callback contract told of battery and screen state changes, with no arguments.
 */
package com.vivo.pem.core;

public interface DeviceStateListener {
	void noteBatteryState();
	void noteScreenState();
}

/*
 * Contract for a named time source that can be enabled, adjusting times and mapping adjusted times
 * back to local ones.
 */
package com.vivo.pem.core;

public interface TimeSource {
	String name();

	boolean isEnabled();

	long adjust(long time);

	long toLocal(long adjustedTime);
}

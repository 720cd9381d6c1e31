/*
 * Single-method contract for objects that can be told to dispatch.
 */
package com.vivo.pem.core;

public interface Dispatchable {
	void dispatch();
}

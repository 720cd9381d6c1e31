/*
 * Single-method contract for objects that can be refreshed.
 */
package com.vivo.pem.core;

public interface Refreshable {
	void refresh2();
}

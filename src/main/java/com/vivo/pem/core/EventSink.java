/*
 * Output contract for plain events, tags, events with variadic arguments, and timed records
 * carrying string parameters.
 */
package com.vivo.pem.core;

import java.util.HashMap;

public interface EventSink {
	void emit(int type, int ident, Object filter, long sensor, long lastSleep);

	void emitTag(String tag);

    void emitWithArgs(int type, int ident, Object filter, Object arg,
			long issuedTime, long awakeTime, Object... args);

	void emitRecord(String tag, long time, long startTime, long bootTime, int extra,
			HashMap<String, String> params);
}

/*
 * Holds a static flag that disable clears, storing the given reason.
 */
package com.vivo.pem.recover;

/**
 * fail switch
 */
public class FailSwitch {
	private static boolean enabled = true;
	private static String reason;

	public static void disable(String reason) {
		enabled = false;
		FailSwitch.reason = reason;
	}
}

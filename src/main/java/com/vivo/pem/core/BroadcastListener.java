/*
 * Callback contract: lists broadcast actions for a parameter and receives each delivered Intent.
 */
package com.vivo.pem.core;

import android.content.Intent;

public interface BroadcastListener {
	String[] getBroadcastActions(int param);
	void noteBroadcast(String action, Intent data);
}

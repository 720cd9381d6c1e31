/*
 * Handles system and vendor broadcasts by updating shared static state in StateBase, PemCore and
 * related classes. An action registered in IoRegistry.receiversByAction goes only to its
 * listeners; every other action falls through a fixed chain of checks. Volume actions refresh the
 * cached stream volumes and pass the stream type and new value to each IoRegistry volume listener.
 * The other handled actions trigger a config update, boot start-up, an input method refresh,
 * logging flags or float-window unlocking, and unknown actions are ignored.
 */
package com.vivo.pem.core.hide.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.engine.PemBootstrap;
import com.vivo.pem.core.category.ConfigManager;
import com.vivo.pem.core.netpolicy.PemStateManager;

import vivo.util.VLog;

public class PemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Actions with registered listeners are only dispatched to them
        IoRegistry.BroadcastBucket bucket = IoRegistry.receiversByAction.get(action);
        // A bucket whose receivers list is null counts as unregistered, so the action falls
        // through to the built-in handling.
        if (bucket != null && bucket.receivers != null) {
            for (BroadcastListener r : bucket.receivers) {
                r.noteBroadcast(action, intent);
            }
            VLog.v("pem", "Receiver " + action);
            return;
        }
        int j;
        if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            if (PemCore.pending) {
                return;
            }
            // -1 is the fallback when an extra is missing. A missing stream type drops the
            // broadcast, but a missing value with a known type is stored as -1.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
            // Types 3, 2 and 4 are AudioManager's music, ring and alarm streams; any other type
            // returns before listeners are called.
            if (streamType == 3) {
                StateBase.MEDIA_VOLUME = volume;
            } else if (streamType == 2) {
                StateBase.RING_VOLUME = volume;
            } else if (streamType != 4) {
                return;
            } else {
                StateBase.ALARM_VOLUME = volume;
            }
            // Listeners are notified only after the cached field has been written.
            for (j = 0; j < IoRegistry.volumeListeners.length; j++) {
                IoRegistry.volumeListeners[j].onIntPair(streamType, volume);
            }
            // isAndroid9 works here as the verbose-log switch that the bbklog action below sets.
            if (PemCore.isAndroid9) {
                VLog.v("pem", "Receiver VOLUME_CHANGED_ACTION value = " + volume + ", type = " + streamType);
            }
        } else if (action.equals("android.media.STREAM_DEVICES_CHANGED_ACTION")) {
            if (PemCore.pending) {
                return;
            }
            if (PemCore.audioManager == null) {
                return;
            }
            int device = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_DEVICES", -1);
            // The device value is kept in PemStateManager.stateIndex; only a change from the
            // stored value leads to a re-read of the volume.
            if (device != PemStateManager.stateIndex) {
                PemStateManager.stateIndex = device;
                // The music volume is read directly because this broadcast carries none, and
                // listeners hear of it only when it differs from MEDIA_VOLUME.
                int curMedia = PemCore.audioManager.getStreamVolume(3);
                if (curMedia != StateBase.MEDIA_VOLUME) {
                    StateBase.MEDIA_VOLUME = curMedia;
                    for (j = 0; j < IoRegistry.volumeListeners.length; j++) {
                        IoRegistry.volumeListeners[j].onIntPair(3, curMedia);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "Receiver STREAM_DEVICES_CHANGED_ACTION MEDIA_VOLUME = " + StateBase.MEDIA_VOLUME);
                    }
                }
            }
        } else if (action.equals("android.media.STREAM_MUTE_CHANGED_ACTION")) {
            if (PemCore.pending) {
                return;
            }
            if (PemCore.audioManager == null) {
                return;
            }
            // Mute changes are checked only for the ring stream; listeners are told only when the
            // current ring volume differs from the cached one.
            int cur2 = PemCore.audioManager.getStreamVolume(2);
            if (cur2 != StateBase.RING_VOLUME) {
                StateBase.RING_VOLUME = cur2;
                for (j = 0; j < IoRegistry.volumeListeners.length; j++) {
                    IoRegistry.volumeListeners[j].onIntPair(2, cur2);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "Receiver STREAM_MUTE_CHANGED_ACTION RING_VOLUME = " + StateBase.RING_VOLUME);
                }
            }
        } else if (action.equals("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_pemr")) {
            VLog.v("pem", "Receiver ACTION_CONFIG_UPDATE");
            ConfigManager.scheduleUpdate();
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            // An application context that is already set is kept; it is filled in only when
            // absent.
            if (PemCore.appContext == null) {
                PemCore.appContext = context.getApplicationContext();
            }
            // Boot time is recorded before PemBootstrap.start is called.
            PemUtils2.bootTime = SystemClock.elapsedRealtime();
            PemBootstrap.start(1);
            VLog.v("pem", "PemReceiver run, curVerison = " + PemCore.versionCode);
        } else if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {
            PemStateObserver.updateInputMethod(0);
        } else if (action.equals("android.vivo.bbklog.action.CHANGED")) {
            String adbLogStatus = intent.getStringExtra("adblog_status");
            VLog.d("pem", "bbklog content = " + adbLogStatus);
            // Values other than on and off leave isAndroid9 unchanged, though the property check
            // below can still set it to true.
            if ("on".equals(adbLogStatus)) {
                PemCore.isAndroid9 = true;
            } else if ("off".equals(adbLogStatus)) {
                PemCore.isAndroid9 = false;
            }
            String pemLog = SystemProperties.get("persist.sys.pem.log", "0");
            // A property value of 0 or false, with 0 used when unset, turns pemEnabled off; any
            // other value turns both flags on. For example, adblog_status off with the property
            // set to 1 still ends with both flags true.
            if ("0".equals(pemLog) || "false".equals(pemLog)) {
                PemCore.pemEnabled = false;
            } else {
                PemCore.isAndroid9 = true;
                PemCore.pemEnabled = true;
            }
            // Copies the final isAndroid9 value into PemProvider, so provider logging follows the
            // same switch.
            if (PemCore.isAndroid9) {
                PemProvider.debugLogEnabled = true;
            } else {
                PemProvider.debugLogEnabled = false;
            }
            VLog.v("pem", "Broadcast ADBLOG_ON = " + PemCore.isAndroid9 + ", DEVELOP_MODE = " + PemCore.pemEnabled);
        } else if (action.equals("android.intent.action.USER_PRESENT") && PemCore.sdkVersion >= 26) {
            // Walks floatWinList by index and clears lockFloatWindow on every non-null entry.
            for (int i = 0; i < State.floatWinList.size(); i++) {
                State.AppState floatWindow = State.floatWinList.valueAt(i);
                if (floatWindow != null) {
                    floatWindow.lockFloatWindow = false;
                }
            }
        }
    }
}

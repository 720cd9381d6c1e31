/*
 * Keeps PemStateObserver.gameChannelStr in step with the global setting it watches, reading it
 * again on each change notification.
 */
package com.vivo.pem.core.hide.io;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

class GameChannelObserver extends ContentObserver {
    final PemStateObserver observer;

    GameChannelObserver(PemStateObserver pemStateObserver, Handler handler) {
        super(handler);
        this.observer = pemStateObserver;
    }

    public void onChange(boolean selfChange) {
        try {
            // Settings.Global.getString returns null when the key is absent. If the call throws,
            // the earlier value stays, and only a null value is replaced below by a built-in
            // colon-separated default list.
            PemStateObserver.gameChannelStr = Settings.Global.getString(PemCore.appContext.getContentResolver(), "gamecube_game_channel");
        } catch (Exception e) {
            if (PemCore.isAndroid9) {
                VLog.i("pem", "mMultiChannelObserver error.");
            }
        } finally {
            if (PemStateObserver.gameChannelStr == null) {
                PemStateObserver.gameChannelStr = "vivo:gamecenter:huawei:uc:qihoo:mi:mz:wdj:lenovo:coolpad:bilibili";
            }
        }
    }
}

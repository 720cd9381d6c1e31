package com.vivo.pem.core.hide.io;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig;

import vivo.util.VLog;

/**
 * Drops a package's state and, for video or game packages, notifies observers of the provider's
 * installed-app URIs.
 */
class PackageRemovalHandler extends Handler {
    final PackageReceiver receiver;

    PackageRemovalHandler(PackageReceiver packageReceiver) {
        this.receiver = packageReceiver;
    }

    public void handleMessage(Message msg) {
        boolean z = false;
        // msg.obj must be a State.PackageState; this cast runs outside the try below.
        State.PackageState packageState = (State.PackageState) msg.obj;
        // States added less than 5 seconds ago are kept
        if (packageState.firstTime + 5000 > SystemClock.uptimeMillis()) {
            if (PemCore.isAndroid9) {
                VLog.v("pem", "no to remove PkgState " + packageState.packageName + ", because curTime - addTime < 5000!");
            }
            return;
        }
        // The state is removed whether or not any notification follows.
        PemStateManager.removePkgState(packageState);
        try {
            // z is set only when level is 100 and ids contains 13. The scan runs from the end
            // and stops at the first match.
            if (packageState.source != null && 100 == packageState.source.level) {
                if (packageState.source.ids != null) {
                    int length = packageState.source.ids.length;
                    while (length > 0) {
                        if (13 == packageState.source.ids[length - 1]) {
                            z = true;
                            break;
                        }
                        length--;
                    }
                }
            }
            if (PemCore.isAndroid9) {
                VLog.d("PemProvider", "removePkg:  video app needNotify = " + z + ", pkgname = " + packageState.packageName);
                if (packageState.source != null) {
                    VLog.d("PemProvider", "removePkg:  pkg.info.superTypeId = " + packageState.source.order + ", pkg.info.typeId = " + packageState.source.level);
                }
            }
            // Skip notifying unless the package has a non-default scene, has order 1000, or
            // matched the scan above. A null scene counts as default.
            if (!(packageState.processRecordState.sceneState.audioType != null && packageState.processRecordState.sceneState.audioType != SceneConfig.DEFAULT_SCENE) && (packageState.source == null || packageState.source.order != 1000)) {
                if (!z) {
                    return;
                }
            }
            ContentResolver cr = PemCore.appContext.getContentResolver();
            if (cr != null) {
                // The combined URI is notified for every package that gets here. The games-only
                // URI is also notified when order is 1000.
                cr.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgamesandvideos"), null);
                if (packageState.source != null && packageState.source.order == 1000) {
                    cr.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgames"), null);
                }
            }
        } catch (Exception e) {
            VLog.e("PemProvider", "PemProvider notify change  error:", e);
        }
    }
}

/*
 * Decides whether a posted notification should be ignored, based on a per-package config map and
 * two Settings.System flags, and otherwise calls refresh on every registered refreshable. init
 * loads the map from a content provider, then registers a settings observer, a broadcast receiver
 * and a system notification listener. release unregisters them in that same order. Posted
 * notifications pass into shouldForbidNotification, which combines the cached map with live
 * settings reads. The listener lives in a static field shared by all instances, while the map
 * belongs to each instance.
 */
package com.vivo.pem.core.netpolicy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.hide.io.RefreshRegistry;

import java.util.HashMap;

import vivo.util.VLog;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    private static final Uri APPS_CONFIG_URI = Uri.parse("content://com.vivo.smartmultiwindow/appsconfig");
    private static final String SMARTMULTIWINDOW_IS_ALLOWED_SPLIT_KEY = "vivo_smartmulitwindow_is_allowed_split";
    private static final String ACTION_APPS_CONFIG = "com.android.action.loadwhitelisttodatabase";
    private static final String KEY_FLOAT_MODE = "floatmode";

    /**
     * Created lazily on the first getInstance call, after which the context argument is ignored.
     */
    private static NotificationUtils instance;
    private static NotificationListener listener = null;
    final Context context;
    /**
     * Maps a package name to whether its notifications are forbidden; loadAppConfig replaces it as
     * a whole.
     */
    HashMap<String, Boolean> appConfigMap = new HashMap<>();
    BroadcastReceiver receiver = new WhitelistReceiver(this);
    private final ContentObserver observer = new SmartWindowObserver(this, null);

    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        }

        return instance;
    }

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Reads every provider row into a new map and then swaps it in, so lookups never see a
     * half-built map.
     */
    final void loadAppConfig() {
        HashMap<String, Boolean> appConfigList = new HashMap<>();
        if (context == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(APPS_CONFIG_URI, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                int enable = cursor.getInt(cursor.getColumnIndexOrThrow("enable"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (PemCore.isAndroid9) {
                    VLog.i(TAG, "pkg = " + pkg + ", enable = " + enable + ", type = " + type);
                }
                // An entry is true only when type and enable are both 1; type 1 with enable 0
                // stores false. A repeated pkg keeps its last row.
                appConfigList.put(pkg, type == 1 && enable == 1);
            }
        } catch (Exception e) {
            // Rows read before an exception are kept, and the map is still replaced below.
            VLog.e(TAG, "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (PemCore.isAndroid9) {
            VLog.i(TAG, "appConfigList size = " + appConfigList.size());
        }
        // Clearing first also empties the old map object, and a query that fails before any row
        // leaves the field as an empty map.
        appConfigMap.clear();
        appConfigMap = appConfigList;
    }

    private boolean isSpecificFullScreen() {
        try {
            // Only a stored value of exactly 1 counts; a missing setting reads as 0, so the result
            // is false.
            return 1 == Settings.System.getInt(context.getContentResolver(), SMARTMULTIWINDOW_IS_ALLOWED_SPLIT_KEY, 0);
        } catch (Exception e) {
            VLog.e(TAG, "Get the value of SMARTMULTIWINDOW_IS_ALLOWED_SPLIT_KEY failed!!!");
            return false;
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APPS_CONFIG);
        context.registerReceiver(receiver, intentFilter);
    }

    private void registerContentObserver2() {
            ContentResolver wecr = context.getContentResolver();
            wecr.registerContentObserver(Settings.System.getUriFor("com.vivo.smartmultiwindow.appconfig"), false, observer);
    }

    private void registerNotificationListener() {
        // Being static, the listener is created and registered once per process, however many
        // instances exist.
        if (listener == null) {
            listener = new NotificationListener();

            try {
                // Registered for USER_ALL so posts from every user reach onNotificationPosted; a
                // failure is only logged, and the non-null field blocks any later attempt.
                listener.registerAsSystemService(PemCore.appContext,
                        new ComponentName(PemCore.appContext,
                                PemCore.appContext.getClass())
                        , UserHandle.USER_ALL);
            } catch (Exception e) {
                VLog.e(TAG, "notificationListener register error:" + e);
            }
        }
    }

    private boolean isFloatMode() {
        boolean isFloatMode = false;
        try{
            int mode = Settings.System.getInt(context.getContentResolver(), KEY_FLOAT_MODE, 0);
            // Only mode 2 counts; a failed read leaves the result false.
            isFloatMode = mode == 2;
        }catch (Exception e){

        }
        return isFloatMode;
    }

    public void release() {
        context.getContentResolver().unregisterContentObserver(observer);
        context.unregisterReceiver(receiver);

        try{
            if(listener != null){
                listener.unregisterAsSystemService();
            }
        }catch (Exception e){
           VLog.e(TAG, "notification unregister error:" + e);
        }

    }

    public void init() {
        // The map is loaded before the listener starts, so early posts are checked against real
        // config.
        loadAppConfig();
        registerContentObserver2();
        registerReceiver();
        registerNotificationListener();
    }

    private boolean isForbiddenPkg(String pkg) {
        // Posts from the mms service package are checked against the com.android.mms entry.
        if ("com.android.mms.service".equals(pkg)) {
            pkg = "com.android.mms";
        }
        // A package with no entry is never forbidden.
        return appConfigMap != null
                && appConfigMap.containsKey(pkg)
                && appConfigMap.get(pkg);
    }

    public boolean shouldForbidNotification(String pkg){
        boolean isForbiddenPkg = isForbiddenPkg(pkg);
        boolean isSpecificFullScreen = isSpecificFullScreen();
        boolean isFloatMode = isFloatMode();

        if (PemCore.isAndroid9) {
            VLog.d("SmartMultiWindowUtils", "isForbidBySmartMultiWindow = " + isForbiddenPkg
                    + ", isSpecificFullScreen = " + isSpecificFullScreen
                    + ", isSmartMutiWindow " + isFloatMode);
        }

        // Both parts must hold: float mode 2 with a true entry gives true, while a true entry with
        // neither flag set gives false.
        return (isSpecificFullScreen || isFloatMode) && isForbiddenPkg;



    }

    private class NotificationListener extends NotificationListenerService {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
            super.onNotificationPosted(sbn, rankingMap);
            // Forbidden packages return early and trigger no refresh and no log.
            if(shouldForbidNotification(sbn.getPackageName())){
                return;
            }

            // Every allowed post refreshes each registered refreshable, in array order.
            for(int i = 0; i < RefreshRegistry.refreshables.length; ++i) {
                RefreshRegistry.refreshables[i].refresh();
            }

            if (PemCore.isAndroid9) {
                VLog.v(TAG, "note notification post, name:" + sbn.getPackageName());
            }

        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
            super.onNotificationRemoved(sbn, rankingMap, reason);
        }
    }
}

/*
 * Runs a single location request and hands its result to one ILocateListener, falling back to the
 * stored location when a fresh fix is not needed, not allowed or too slow. startLocate checks the
 * location setting and permission, prepares LocationHolder and a handler on the holder's locate
 * thread, then either posts MSG_LOCATE or answers at once from the cache. MSG_LOCATE registers a
 * network listener and schedules MSG_TIMEOUT, and whichever of the fix or the timeout comes first
 * supplies the result. Every path ends in onNotify, whose atomic flag lets only the first result
 * through.
 */
package com.vivo.aisdk.locate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.fbe.FbeCompat;
import com.vivo.aisdk.support.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定位任务，获取定位信息
 */
public class LocateTask {

    private static final String TAG = "LocateTask";

    /**
     * 定位间隔，这里设置为最大一天定位一次
     */
    private final static long ONE_DAY = 1 * 24 * 60 * 60 * 1000;
    /**
     * 定位最小距离，定位距离变换大于这个值，才更新
     */
    private final static long MIN_DISTANCE = 50000;

    private static final int MSG_LOCATE = 1;
    private static final int MSG_TIMEOUT = 2;
    /**
     * How long MSG_LOCATE waits for a network fix before MSG_TIMEOUT answers with the holder's
     * stored location instead.
     */
    private static final long LOCATE_TIMEOUT = 200;//毫秒

    /**
     * Static, so it is shared by every LocateTask and replaced by each initLocateTask call.
     */
    private static LocationManager mLocationManager = null;
    private Handler mHandler;
    private ILocateListener mListener;
    /**
     * Set by the first delivered result and not reset here, so later startLocate calls on the same
     * instance deliver nothing.
     */
    private AtomicBoolean mHasNotified = new AtomicBoolean(false);
    private LocationHolder mLocationHolder;

    // LocationListener是主动请求定位的监听器
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            LogUtils.d(TAG, "onChanged");
            // Cancels the pending timeout so it does not also fire once a real fix has arrived.
            mHandler.removeMessages(MSG_TIMEOUT);
            // Records the fix and its time in the shared holder, so needLocate returns false for
            // the next three minutes and a city lookup may be queued.
            mLocationHolder.updateLocation(location);
            // The request is one-shot: unregister after the first fix.
            mLocationManager.removeUpdates(mLocationListener);

            onNotify(location);
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }


        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 检查是否有定位权限
     * @return 有权限返回true，无权限返回false
     */
    private boolean checkPermission() {
        if (FbeCompat.getGlobalContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "permission denied!");
            return false;
        }
        return true;
    }

    /**
     * 初始化定位任务
     */
    private void initLocateTask() {
        mLocationManager = (LocationManager) FbeCompat.getGlobalContext().getSystemService(Context.LOCATION_SERVICE);
        mLocationHolder = LocationHolder.getInstance();
        mLocationHolder.init();

        // Because requestLocationUpdates below is called from this handler without a looper, its
        // callbacks arrive on the same locate thread, so the fix and the timeout are handled one
        // after the other.
        mHandler = new Handler(LocationHolder.getInstance().getLocateThread().getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MSG_LOCATE: {
                        LogUtils.d(TAG, "startLocate.");
                        // Checked again because the permission or the setting can change between
                        // startLocate and this message.
                        if (!checkPermission() || !SdkGlobalHolder.getInstance().isLocationEnable()) {
                            //没权限，定位不可用通知对方，对方走兜底逻辑
                            onNotify(null);
                            return;
                        }
                        //超时机制，如果规定时间内没有回调结果，就走兜底逻辑
                        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, LOCATE_TIMEOUT);
                        // Clears any registration left from an earlier request before registering
                        // again.
                        mLocationManager.removeUpdates(mLocationListener);
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ONE_DAY, MIN_DISTANCE, mLocationListener);
                        break;
                    }
                    case MSG_TIMEOUT: {
                        //超时回调，主动请求location的listener里可能没有收到监听，走兜底逻辑，通知调用方，并清除app对位监听
                        LogUtils.i(TAG, "locate timeout!");
                        // Can be null when nothing is stored and the system has no last known fix.
                        onNotify(mLocationHolder.getLatestLocationInfo());
                        mLocationManager.removeUpdates(mLocationListener);
                        break;
                    }
                    default:
                               /* no-op */
                }
            }
        };
    }

    /**
     * 返回定位结果，只返回一次
     * @param location 定位信息
     */
    private void onNotify(Location location) {
        // With no listener it returns without setting the flag; otherwise getAndSet lets only the
        // first of the fix, timeout and fallback paths call onLocate.
        if (mListener == null || mHasNotified.getAndSet(true)) {
            return;
        }
        mListener.onLocate(location);
    }

    /**
     * 开始获取定位，由本方法检查定位权限，获取定位信息的申请者应传入ILocateListener对象，以获取回调，
     * 注意，回调仅有一次
     * @param listener 定位监听器
     */
    public void startLocate(ILocateListener listener) {
        if (listener == null) {
            return;
        }
        mListener = listener;

        // Checked before initLocateTask, so no manager or handler is set up when location is
        // unavailable.
        if (!SdkGlobalHolder.getInstance().isLocationEnable() || !checkPermission()) {
            LogUtils.i(TAG, "is not Available");
            onNotify(null);
            return;
        }

        initLocateTask();

        // needLocate is true only when the last recorded fix is at least three minutes old;
        // otherwise the stored location is reused.
        if (mLocationHolder.needLocate()) {
            LogUtils.d(TAG, "need re-locate send locate msg");
            mHandler.sendEmptyMessage(MSG_LOCATE);
        } else {
            LogUtils.d(TAG, "has locate not long ago, not locate again");
            onNotify(mLocationHolder.getLatestLocationInfo());
        }
    }

    public interface ILocateListener {

        /**
         * 获取定位信息的回调，定位信息可能为null，需要外部判空
         * @param location 定位信息
         */
        void onLocate(Location location);
    }
}

/*
 * Keeps one shared store of the device location and the city derived from it, backed by a
 * HandlerThread that other locate code also runs its handlers on. init lazily creates the thread,
 * the LocationManager and a handler whose callback is this object. getLatestLocationInfo starts a
 * passive listener and falls back to the system's last known network or GPS fix. Each
 * updateLocation records the fix and its time, and may queue a geocoding lookup on the locate
 * thread. getCity and getAddress instead geocode on the caller's thread when nothing is cached.
 * isGeo keeps a queued lookup and a direct lookup from starting together, and release undoes init.
 */
package com.vivo.aisdk.locate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vivo.aisdk.SdkGlobalHolder;
import com.vivo.aisdk.fbe.FbeCompat;
import com.vivo.aisdk.support.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 获取最新的定位框架定位到的地理位置信息
 *
 */
public class LocationHolder implements Handler.Callback {
    private final static String TAG = "LocationHolder";

    private static final int MSG_GET_ADDRESS = 1;

    /**
     * 定位间隔，这里设置为最大一天定位一次
     */
    private final static long ONE_DAY = 1 * 24 * 60 * 60 * 1000;// 1 day
    /**
     * 定位最小距离，定位距离变换大于这个值，才更新
     */
    private final static int MIN_DISTANCE = 50000;
    /**
     * 定位时间，距离上次定位时间小于此值，就不再定位
     */
    private final static long LOCATE_INTERNAL = 3 * 60 * 1000;// 3 min

    /**
     * 获取城市时间，距离上次获取城市时间小于此值，不再获取城市
     */
    private final static long GET_CITY_INTERNAL = 30 * 60 * 1000;// 30 min
    private HandlerThread mLocateThread;
    private LocationManager mLocationManager;
    /**
     * Static, set by init and cleared by release; getLatestLocationInfo checks it so that init
     * runs lazily.
     */
    private static AtomicBoolean mHasInit = new AtomicBoolean(false);

    private Handler mHandler;
    private Location mLocation;

    private static LocationHolder sInstance;
    private LocationListener mPassiveListener = null;
    /**
     * True while a geocode is queued or running, so needGetCity refuses to start another one.
     */
    private boolean isGeo;
    private Address mAddress;
    private String mCity;
    private long mLastLocateTime;
    private long mLastGetAddressTime;

    private LocationHolder() {
    }

    private boolean checkPermission() {
        if (FbeCompat.getGlobalContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "permission denied!");
            return false;
        }
        return true;
    }

    /**
     * Lazily creates the single shared instance; the second check inside the lock keeps two racing
     * callers from each creating one.
     */
    public static LocationHolder getInstance() {
        if (sInstance == null) {
            synchronized (LocationHolder.class) {
                if (sInstance == null) {
                    sInstance = new LocationHolder();
                }
            }
        }
        return sInstance;
    }

    /**
     * isGeo is set before posting, so several updates arriving before the handler runs queue one
     * lookup. This needs init, since mHandler comes from there.
     */
    private void maybeGetCity() {
        if (needGetCity()) {
            isGeo = true;
            mHandler.sendEmptyMessage(MSG_GET_ADDRESS);
        }
    }

    /**
     * 是否需要获取城市信息，间隔默认30分钟
     * @return 间隔小于30分钟，不需要获取，返回false；反之，返回true
     */
    private boolean needGetCity() {
        if (isGeo) {
            return false;
        }
        long now = System.currentTimeMillis();

        // Example: the last geocode was at 1,000,000, now is 2,000,000; the difference of
        // 1,000,000 is below 1,800,000, so no lookup. Before any success the stored time is 0, so
        // the first check passes.
        if (now - mLastGetAddressTime < GET_CITY_INTERNAL) {
            return false;
        }

        return true;
    }

    /**
     * 开启定位框架被动定位，目的是定期获取到定位信息并保存下来
     */
    private synchronized void startPassiveListen() {
        // Synchronized together with this null check, so at most one passive listener is
        // registered.
        if (mPassiveListener != null) {
            return;
        }
        mPassiveListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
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
        // The passive provider delivers fixes that other requesters trigger, and its callbacks run
        // on the locate thread; this needs init to have set the manager and the thread.
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, ONE_DAY, MIN_DISTANCE, mPassiveListener, mLocateThread.getLooper());

    }

    public Address getAddress() {
        // A cached address is returned without a permission check; otherwise the lookup runs on
        // the caller's thread.
        if (mAddress != null) {
            return mAddress;
        }
        Location loc = getLatestLocationInfo();
        if (loc != null) {
            // Set around the synchronous lookup so a concurrent updateLocation does not queue a
            // second one.
            isGeo = true;
            mAddress = AddressHelper.getAddress(loc.getLatitude(), loc.getLongitude());
            if (mAddress != null) {
                AddressHelper.prepare(mAddress);
                mCity = mAddress.getLocality();
                mLastGetAddressTime = System.currentTimeMillis();
            }
            isGeo = false;
        }
        return mAddress;
    }


    /**
     * 获取定位框架保存的城市信息
     *
     * @return 当前系统保存的城市信息
     */
    public String getCity() {
        // 无当前城市信息需要获取，并且没有权限，直接返回null，并且不启动获取
        if (!checkPermission() || !SdkGlobalHolder.getInstance().isLocationEnable()) {
            return null;
        }

        // The permission check comes first, so a cached city is not returned while permission or
        // the setting is off.
        if (mCity != null) {
            return mCity;
        }

        Location loc = getLatestLocationInfo();
        if (loc != null) {
            isGeo = true;
            mAddress = AddressHelper.getAddress(loc.getLatitude(), loc.getLongitude());
            if (mAddress != null) {
                AddressHelper.prepare(mAddress);
                mCity = mAddress.getLocality();
                mLastGetAddressTime = System.currentTimeMillis();
            }
            isGeo = false;
        }

        return mCity;

    }

    /**
     * 虽然方法名叫LatestLocationInfo，但是与其说是获取最新的地理位置信息，不如说是获取系统保存的定位信息
     * 系统会定期更新当前的位置信息并保存，此方法会在第一次时主动查询当前位置并保存
     *
     * @return 当前位置信息，可能为null
     */
    public Location getLatestLocationInfo() {
        LogUtils.d(TAG, "getLatestLocInfo");
        // 没有权限或定位不可用，直接返回已保存的位置信息，并且不启动获取
        if (!checkPermission() || !SdkGlobalHolder.getInstance().isLocationEnable()) {
            return mLocation;
        }

        // 初始化
        if (!mHasInit.get()) {
            // Lazy start, so callers need not call init first.
            init();
        }

        if (mPassiveListener == null) {
            startPassiveListen();
        }

        if (mLocation == null) {
            LogUtils.d(TAG, "last info is null");
            // 被动定位首次获取可能为空，这里改为取系统保存的上次定位数值
            // 如果network保存数据为null, 则取gps保存的数值
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (mLocation == null) {
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }

        return mLocation;
    }

    public HandlerThread getLocateThread() {
        return mLocateThread;
    }

    /**
     * Runs on the locate thread and uses the mLocation stored by updateLocation before it posted.
     * Returning false lets Handler also run its own handleMessage.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_GET_ADDRESS:
                LogUtils.d(TAG, "start getCity");
                mAddress = AddressHelper.getAddress(mLocation.getLatitude(), mLocation.getLongitude());
                if (mAddress != null) {
                    AddressHelper.prepare(mAddress);
                    mCity = mAddress.getLocality();
                    mLastGetAddressTime = System.currentTimeMillis();
                }
                // Cleared even when geocoding fails; the time is then not updated, so the next
                // updateLocation tries again at once.
                isGeo = false;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 初始化定位线程和LocationManager
     */
    public synchronized void init() {
        if (!mHasInit.get()) {
            LogUtils.i(TAG, "start init");
            mLocateThread = new HandlerThread("AISdk-LocateThread");
            mLocateThread.start();
            mLocationManager = (LocationManager) FbeCompat.getGlobalContext().getSystemService(Context.LOCATION_SERVICE);

            // Passing this as the callback routes MSG_GET_ADDRESS to handleMessage above.
            mHandler = new Handler(mLocateThread.getLooper(), this);
            mHasInit.set(true);
        } else {
            LogUtils.i(TAG, "has init, not init again");
        }
    }

    /**
     * 是否需要定位，距离上次定位大于一定的时间才需要定位
     * @return 距离上次定位时间大于一定的时间，返回true，反之，返回false
     */
    public synchronized boolean needLocate() {
        // Example: last update at 100,000, now 250,000; 150,000 < 180,000, so no new locate. The
        // initial time of 0 makes the first call return true.
        long now = System.currentTimeMillis();

        if (now - mLastLocateTime < LOCATE_INTERNAL) {
            return false;
        }

        return true;
    }

    /**
     * 关闭当前定位服务
     */
    public void release() {
        // Clears the init flag, so a later getLatestLocationInfo rebuilds the thread and the
        // manager.
        if (mHasInit.get()) {
            LogUtils.i(TAG, "start release");
            if (mPassiveListener != null) {
                mLocationManager.removeUpdates(mPassiveListener);
                mPassiveListener = null;
            }
            mLocationManager = null;
            if (mLocateThread != null) {
                mLocateThread.quit();
                mLocateThread = null;
            }
            mHasInit.set(false);
        } else {
            LogUtils.i(TAG, "no init, not need release");
        }
    }


    /**
     * 更新定位信息并记录定位时间，必要时获取城市信息
     */
    public synchronized void updateLocation(Location loc) {
        LogUtils.d(TAG, "update loc ");

        mLocation = loc;
        // The timestamp that needLocate measures against.
        mLastLocateTime = System.currentTimeMillis();
        maybeGetCity();
    }
}

/*
 * Switches Wi-Fi and mobile data through WifiManager and TelephonyManager, reads and toggles an
 * SLA switch through reflection, and turns Wi-Fi signal, Wi-Fi authentication, Wi-Fi internet
 * access and SIM signal readings into change events. Each reading remembers its last reported
 * value, starting at -1, and calls PemCore.notePem only when a new value differs, so repeated
 * equal readings are dropped. Every SIM signal update is also passed to the registered
 * IndexCallback listeners.
 */
package com.vivo.pem.core.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vivo.pem.core.CallbackHolder;
import com.vivo.pem.core.PemCore;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

public class NetworkManager implements CallbackHolder {
    /**
     * Settings.Global key that enableSla writes as 1 or 0 after the reflective enableSla call
     * succeeds.
     */
    public static String DATA_ACCELERATE_KEY = "use_data_network_accelerate";
    /**
     * Static hysteresis state: 0 means the signal is usable and 1 means it is weak.
     */
    private static int wifiSignalLevel;
    private static NetworkManager instance;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    /**
     * The value -1 means nothing has been reported yet, so the first 0 or 1 reading always
     * triggers notePem.
     */
    private int lastWifiSignal = -1;
    private int lastAuthState = -1;
    private int lastInternetState = -1;
    private int lastSimSignalState = -1;
    private List<IndexCallback> listeners;

    public NetworkManager(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        listeners = new ArrayList<>();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }

        return instance;
    }

    /**
     * Turns Wi-Fi off whatever its current state is; any failure is printed and not rethrown.
     */
    public void closeWifi() {
        try {
            if (PemCore.isAndroid9) {
                VLog.v("NetworkManager", "start close wifi, wifiEnable is " + wifiManager.isWifiEnabled());
            }

            wifiManager.setWifiEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    public void enableMobileData() {
        try {
            // Calls the setter only when data is off. An exception from the state check is caught
            // here as well.
            if (!isMobileDataEnabled()) {
                telephonyManager.setDataEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableWifi() {
        try {
            if (!isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMobileDataEnabled() {
        return telephonyManager.getDataEnabled();
    }

    /**
     * Returns false when wifiManager is null or when the reflective call or field read fails.
     */
    public boolean isSlaEnabled() {
        try {
            if (this.wifiManager != null) {
                // getSlaConfig() and its slaEnabled field are vendor additions to WifiManager.
                Object slaConfig = WifiManager.class.getMethod("getSlaConfig").invoke(this.wifiManager);
                return slaConfig.getClass().getField("slaEnabled").getBoolean(slaConfig);
            }
        } catch (Exception e) {
            VLog.e("NetworkManager", "Exception: " + e.toString());
        }

        return false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * A null BSSID means no access point, and then nothing changes. For example, from level 0 an
     * RSSI of -72 sets 1; a later -68 keeps 1 because it is not above -67; a later -66 returns the
     * level to 0.
     */
    public void checkWifiSignal() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        if (bssid != null) {
            int curRssi = wifiInfo.getRssi();

            // Hysteresis: weak below -70 dBm, good again only above -67 dBm
            if (wifiSignalLevel == 0 && curRssi < -70) {
                wifiSignalLevel = 1;
            } else if (wifiSignalLevel == 1 && curRssi > -67) {
                wifiSignalLevel = 0;
            }

            if (PemCore.isAndroid9) {
                VLog.v("NetworkManager", "cur Wifi Signal Is Ok:" + wifiSignalLevel + ", last:" + lastWifiSignal + ", Rssi:" + curRssi);
            }

            // Reports only transitions, so a steady weak signal produces a single notePem call.
            if (wifiSignalLevel != lastWifiSignal) {
                PemCore.notePem(30002, 6, wifiSignalLevel);
                lastWifiSignal = wifiSignalLevel;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void closeMobileData() {
        try {
            if (PemCore.isAndroid9) {
                VLog.v("NetworkManager", "start close mobileData, MobileDataEnable is " + isMobileDataEnabled());
            }

            telephonyManager.setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateWifiInternetAccess(int newInternetState) {
        if (PemCore.isAndroid9) {
            VLog.v("NetworkManager", "cur Wifi Access Internet Ok:" + newInternetState + ", last:" + lastInternetState);
        }

        if (newInternetState != lastInternetState) {
            PemCore.notePem(30002, 7, newInternetState);
            lastInternetState = newInternetState;
        }
    }

    public void updateWifiAuthState(int newAuthState) {
        if (PemCore.isAndroid9) {
            VLog.v("NetworkManager", "cur Wifi Auth State:" + newAuthState + ", last:" + lastAuthState);
        }

        if (newAuthState != lastAuthState) {
            PemCore.notePem(30002, 5, newAuthState);
            lastAuthState = newAuthState;
        }
    }

    public void updateSimSignal(int signalLevel) {
        if (PemCore.isAndroid9) {
            VLog.v("NetworkManager", "Cur Sim Signal Is Ok:" + signalLevel);
        }

        // A level above 1 maps to 0 and anything else maps to 1, so 3 gives 0 while 1 and 0 both
        // give 1.
        int curSimState = signalLevel > 1 ? 0 : 1;
        if (curSimState != lastSimSignalState) {
            PemCore.notePem(30002, 4, curSimState);
            lastSimSignalState = curSimState;
        }

        // Listeners receive the raw level on every call, even when the derived state did not
        // change.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onIndex(signalLevel);
        }
    }

    @Override
    public void removeListener(IndexCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void enableSla(boolean enable) {
        try {
            if (this.wifiManager != null) {
                WifiManager.class.getMethod("enableSla", boolean.class).invoke(this.wifiManager, enable);
                // This line runs only after the reflective call returns, so a failed call leaves
                // the setting as it was.
                Settings.Global.putInt(PemCore.appContext.getContentResolver(), DATA_ACCELERATE_KEY, enable ? 1 : 0);
                VLog.e("NetworkManager", "enableSla:" + enable + ", settings:" + Settings.Global.getInt(PemCore.appContext.getContentResolver(), DATA_ACCELERATE_KEY, 0));
            }
        } catch (Exception e) {
            VLog.e("NetworkManager", "Exception: " + e.toString());
        }
    }

    @Override
    public void addListener(IndexCallback listener) {
        // The duplicate check uses equals, so the same callback is registered once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }
}

/*
 * Keeps the device's country code, province and city, with all-Chinese province and city names
 * turned into capitalised pinyin, and tells every ItemRegistry item when one of them changes.
 * initialize sets up the pinyin library with a city lexicon and starts AddressHandler, which
 * reruns updateAddress on PemCore's looper every PemCore.intervalMs while PemCore.inBackground is
 * true. Coordinates given to updateLocation take the place of the location manager's last known
 * fix, and a valid latitude shortens the polling interval.
 */
package com.vivo.pem.core.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.hide.io.ItemRegistry;

import java.util.List;
import java.util.Locale;

import vivo.util.VLog;

public class PinyinUtils {
    private static AddressHandler addressHandler;
    public static String city = "";
    public static String countryCode = "CN";
    public static String province = "";
    /**
     * -1000 marks that no coordinates have been given; updateAddress treats any latitude below
     * -999 as missing.
     */
    private static double latitude = -1000.0D;
    private static double longitude = -1000.0D;

    public static String charToPinyin(char c) {
        return Pinyin.toPinyin(c);
    }

    /**
     * Schedules the first address poll 30 seconds later; AddressHandler schedules every later one
     * itself.
     */
    public static void initialize() {
        Pinyin.Config config = Pinyin.newConfig();
        CnCityDict lexicon = CnCityDict.getInstance(PemCore.appContext);
        config.with(lexicon);
        Pinyin.init(config);

        if (addressHandler == null) {
            addressHandler = new AddressHandler(PemCore.instance.getLooper());
        }
        if (addressHandler != null) {
            addressHandler.sendEmptyMessageDelayed(1, 30000L);
        }
    }

    /**
     * Needs initialize to have run first, because it uses addressHandler. For example, latitude
     * 31.2 with an interval of 1800000 sets the interval to 3000 and moves the next poll to 3 s
     * from now. A latitude below -1000 sets the interval back to 30 minutes, and exactly -1000
     * changes nothing.
     */
    public static void updateLocation(double lat, double lng) {
        latitude = lat;
        longitude = lng;
        if (latitude > -1000.0D) {
            if (PemCore.intervalMs > 3000) {
                PemCore.intervalMs = 3000;
                addressHandler.removeMessages(1);
                addressHandler.sendEmptyMessageDelayed(1, PemCore.intervalMs);
            }
        } else if (latitude < -1000.0D) {
            PemCore.intervalMs = 1800000;
        }
    }

    @SuppressLint("MissingPermission")
    public static String updateAddress() {
        try {
            Geocoder geocoder = new Geocoder(PemCore.appContext, Locale.getDefault());
            if (PemCore.locationManager == null) {
                PemCore.locationManager = (LocationManager) PemCore.appContext.getSystemService(Context.LOCATION_SERVICE);
            }

            // Tries the network provider first and uses GPS only when the network has no last
            // known fix.
            Location location = PemCore.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = PemCore.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            double lat;
            double lng;
            // Without a reported location fall back to the last known one
            if (latitude < -999.0D) {
                // With no coordinates from either source it clears province and city without
                // notifying the items. The method returns null on every path.
                if (location == null) {
                    if (PemCore.isAndroid9) {
                        VLog.d("PinYinUtils", "addr is null");
                    }

                    province = "";
                    city = "";
                    return null;
                }

                lat = location.getLatitude();
                lng = location.getLongitude();
            } else {
                lat = latitude;
                lng = longitude;
            }

            boolean cityChanged = false;
            boolean provinceChanged = false;
            boolean countryChanged = false;
            // Asks the geocoder for at most one address at the chosen point.
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);

                // The country code is stored as the geocoder gives it, without pinyin conversion,
                // and a null code replaces a non-null one.
                String newCountry = address.getCountryCode();
                if (newCountry == null) {
                    if (countryCode != null) {
                        countryChanged = true;
                        countryCode = newCountry;
                    }
                } else if (!newCountry.equals(countryCode)) {
                    countryChanged = true;
                    countryCode = newCountry;
                }

                String newProvince = address.getAdminArea();
                // Converting before the comparison means the stored province and city are always
                // in converted form, so equal names do not trigger a change.
                newProvince = toPinyin(newProvince);
                if (newProvince == null) {
                    if (province.length() > 0) {
                        provinceChanged = true;
                        province = "";
                    }
                } else if (!newProvince.equals(province)) {
                    provinceChanged = true;
                    province = newProvince;
                }

                String newCity = address.getLocality();
                newCity = toPinyin(newCity);
                if (newCity == null) {
                    if (city.length() > 0) {
                        cityChanged = true;
                        city = "";
                    }
                } else if (!newCity.equals(city)) {
                    cityChanged = true;
                    city = newCity;
                }
            } else {
                // With no geocoder result, province and city are cleared and counted as changed
                // only if they were non-empty. The country code is kept.
                cityChanged = city.length() > 0;
                provinceChanged = province.length() > 0;
                city = "";
                province = "";
            }

            // Each item gets the country through onPackageAdded, the province through
            // onPackageRemoved and the city through onPackageChanged, and only for the values that
            // changed.
            for (int i = 0; i < ItemRegistry.items.length; i++) {
                if (countryChanged) {
                    ItemRegistry.items[i].onPackageAdded(countryCode);
                }
                if (provinceChanged) {
                    ItemRegistry.items[i].onPackageRemoved(province);
                }
                if (cityChanged) {
                    ItemRegistry.items[i].onPackageChanged(city);
                }
            }
        } catch (Exception e) {
            // Geocoder and location errors end up here. Fields already updated before the error
            // keep their new values, but the items are not notified.
            if (PemCore.isAndroid9) {
                VLog.e("PinYinUtils", "addr is error null");
            }
        }

        return null;
    }

    /**
     * Sets the PemCore.inBackground gate that AddressHandler checks before each poll; traceStr is
     * used only in the log line.
     */
    public static void setAddressEnabled(boolean enable, String traceStr) {
        PemCore.inBackground = enable;
        VLog.d("PinYinUtils", "setEnable to " + enable + " for " + traceStr);
    }

    /**
     * Returns null for null. If any character is not Chinese, it returns the whole input
     * unchanged, so a name that mixes Chinese and Latin letters stays as it is.
     */
    public static String toPinyin(String str) {
        if (str == null) {
            return null;
        }

        char[] chars = str.toCharArray();
        String result = "";

        for (int i = 0; i < chars.length; i++) {
            if (!isChineseChar(chars[i])) {
                return str;
            }

            char[] charsPinyin = charToPinyin(chars[i]).toCharArray();

            // Keep the first letter upper case, lower the rest
            for (int t = 1; t < charsPinyin.length; t++) {
                // Adding 32 moves an ASCII upper-case letter to its lower-case form, so if the
                // library returns "BEI", the 'E' (69) becomes 'e' (101) and the result is "Bei".
                charsPinyin[t] += 32;
            }

            result = result + String.valueOf(charsPinyin);
        }

        return result;
    }

    public static boolean isChineseChar(char c) {
        return Pinyin.isChinese(c);
    }

    /**
     * Handles only message 1, the address poll, on the looper given at construction.
     */
    public static final class AddressHandler extends Handler {
        public AddressHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (PemCore.inBackground) {
                    PinyinUtils.updateAddress();
                }

                // Reschedules even when polling is gated off, so the loop keeps ticking and
                // resumes updates as soon as inBackground becomes true.
                PinyinUtils.addressHandler.sendEmptyMessageDelayed(1, PemCore.intervalMs);
            }
        }
    }
}

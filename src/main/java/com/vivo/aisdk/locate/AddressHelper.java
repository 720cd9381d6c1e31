package com.vivo.aisdk.locate;

import android.location.Address;
import android.location.Geocoder;

import com.vivo.aisdk.fbe.FbeCompat;
import com.vivo.aisdk.support.LogUtils;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding for LocationHolder.
 */
final class AddressHelper {

    private static final String TAG = "AddressHelper";

    private AddressHelper() {
    }

    /**
     * The first address the geocoder knows for the point, or null.
     */
    static Address getAddress(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(FbeCompat.getGlobalContext(), Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getAddress error " + e);
        }
        return null;
    }

    /**
     * Where an address has no locality (as for some municipalities), its sub-admin area names the
     * city.
     */
    static void prepare(Address address) {
        if (address.getLocality() == null) {
            address.setLocality(address.getSubAdminArea());
        }
    }
}

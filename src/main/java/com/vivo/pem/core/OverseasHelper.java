/*
 * Static helpers for the power manager. fetchAppInfo drains a package list in batches, builds one
 * query string per batch for ConfigProvider.loadConfigs, picks the endpoint by PemCore.overseas
 * and merges the maps that come back. callVivoTelephony calls a vendor telephony method by
 * reflection. checkMoving keeps the last GPS fix and a moving flag in static fields and refreshes
 * them at most once per interval. reportLocation passes coordinates on to PinyinUtils.
 */
package com.vivo.pem.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.pem.core.alarm.PinyinUtils;
import com.vivo.pem.core.category.ConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vivo.util.VLog;

public class OverseasHelper {
    public static boolean isOverseasEnabled() {
        return false;
    }

    // Takes up to 30 packages off the list per request; the rest are fetched recursively and merged.
    public static Map<String, ConfigProvider.ConfigItem> fetchAppInfo(ConfigProvider provider, List<String> packageList) {
        // The caller's list is emptied by iterator.remove as it is read, so it must be a
        // modifiable list and holds none of the taken names afterwards. A null or empty list
        // returns null.
        Map<String, ConfigProvider.ConfigItem> result = null;
        if (packageList == null || packageList.size() < 1) return null;
        if (PemCore.isAndroid9) VLog.v("OverseasCondition", "requestSize = " + packageList.size());
        List<String> requestList = new ArrayList<>();
        int requestMax = 30, requestCount = 0;
        Iterator<String> iterator = packageList.iterator();
        // Example with 65 names: this call takes 30 and recurses on the 35 left, that call takes
        // 30 and recurses on 5, and the last takes all 5. With exactly 30 left, hasNext is false
        // after the 30th, so no empty recursive call is made.
        while (iterator.hasNext()) {
            requestList.add(iterator.next());
            iterator.remove();
            if (++requestCount == requestMax) {
                // The recursion runs before this batch is requested, so later batches are fetched
                // first and their merged map comes back in result.
                if (iterator.hasNext())
                    result = fetchAppInfo(provider, packageList);
                break;
            }
        }
        // overseas picks which of the two endpoints receives the query. Both send the same
        // comma-joined package list.
        if (!PemCore.overseas) {
            StringBuilder getIcons = new StringBuilder();
            getIcons.append("https://catalog.example/third-service/appinfo");
            getIcons.append("?");
            getIcons.append("pkgs=");
            for (int i = 0; i < requestList.size(); i++) {
                getIcons.append(requestList.get(i));
                getIcons.append(',');
            }
            // Removes the trailing comma. requestList always holds at least one name here, because
            // the empty case returned early, so the removed character is never the '=' of pkgs=.
            getIcons.deleteCharAt(getIcons.length() - 1);
            getIcons.append("&");
            getIcons.append("params=packageName,typeId,typeName,secondTypeId,secondTypeName,cnName");
            getIcons.append("&channel=1");
            // toSafeString turns a null field into an empty value, giving model= rather than
            // model=null.
            getIcons.append("&model=" + toSafeString(PemCore.tag));
            getIcons.append("&productName=" + toSafeString(PemCore.deviceType));
            getIcons.append("&sysver=" + toSafeString(PemCore.productVersion));
            getIcons.append("&romver=" + toSafeString(PemCore.romVersion));
            getIcons.append("&appver=" + PemCore.versionCode);
            getIcons.append("&elapsedtime=" + toSafeString(PemCore.bootDate));
            Map<String, ConfigProvider.ConfigItem> result0 = provider.loadConfigs(getIcons.toString());
            // Entries from later batches overwrite same-key entries from this batch. If this
            // request returned null, the later batches' map is returned on its own. The result is
            // null only when this request and every later one returned null.
            if (result0 != null && result != null && result.size() > 0)
                result0.putAll(result);
            return result0 != null ? result0 : result;
        } else {
            // The overseas query carries only requester, a fixed countryCode and pkgs, without the
            // device fields of the other branch.
            StringBuilder getIcons = new StringBuilder();
            getIcons.append("https://catalog-intl.example/power/getAppsCategory.do");
            getIcons.append("?");
            getIcons.append("requester=powerSupply");
            getIcons.append("&countryCode=IN");
            getIcons.append("&");
            getIcons.append("pkgs=");
            for (int i = 0; i < requestList.size(); i++) {
                getIcons.append(requestList.get(i));
                getIcons.append(',');
            }
            getIcons.deleteCharAt(getIcons.length() - 1);
            Map<String, ConfigProvider.ConfigItem> result0 = provider.loadConfigs(getIcons.toString());
            if (result0 != null && result != null && result.size() > 0)
                result0.putAll(result);
            return result0 != null ? result0 : result;
        }
    }

    /**
     * Never returns null: null becomes an empty string, a String comes back unchanged and anything
     * else goes through toString.
     */
    public static String toSafeString(Object obj) {
        if (obj == null) {
            return "";
        } else if (obj instanceof String) {
            return (String)obj;
        } else {
            return obj.toString();
        }
    }

    /**
     * A RemoteException from the binder call is passed to the caller unhandled. The call is made by
     * reflection, since only the vendor ITelephony has vivoTelephonyApi; without it the result is null.
     */
    public static VivoTelephonyApiParams callVivoTelephony(ITelephony service,
                                                           VivoTelephonyApiParams params) throws RemoteException {
        try {
            // getMethod finds a public method by name and exact parameter type at run time, so
            // this builds against an ITelephony that does not declare vivoTelephonyApi.
            return (VivoTelephonyApiParams) service.getClass().getMethod("vivoTelephonyApi", VivoTelephonyApiParams.class).invoke(service, params);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // This catch must come before the one for its superclass ReflectiveOperationException,
            // or Java rejects it as already caught. Any cause other than RemoteException is
            // wrapped in a RuntimeException.
            if (e.getCause() instanceof RemoteException) {
                throw (RemoteException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a missing method or denied access, so callers get null rather than an
            // exception.
            return null;
        }
    }

    /**
     * Static state for checkMoving, shared by every caller: the time of the last refresh, the
     * cached answer, and the last stored coordinates, which start at 0,0.
     */
    private static long lastCheckTime = 0L;
    /**
     * Starts true, so callers see moving until a fix shows otherwise.
     */
    private static boolean isMoving = true;
    private static double lastLatitude = 0D;
    private static double lastLongitude = 0D;
    /**
     * Returns the cached flag unless more than checkInterval has passed since the last refresh.
     * currentTime and checkInterval must use the same clock and unit.
     */
    public static boolean checkMoving(long currentTime, long checkInterval, String tag){
        if (currentTime - lastCheckTime > checkInterval) {
            try {
                // Stamped before the lookup, so a missing manager, a missing fix or an exception
                // still waits a full interval before the next try.
                lastCheckTime = currentTime;
                if (PemCore.locationManager == null) {
                    // The manager is looked up once and kept in PemCore for later calls.
                    PemCore.locationManager = (LocationManager) PemCore.appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                if (PemCore.locationManager == null) {
                    return isMoving;
                }

                // Only the GPS provider's last known fix is read; no new fix is requested. A null
                // fix leaves both the flag and the stored coordinates unchanged.
                Location location = PemCore.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    // Moving means either coordinate changed by at least 0.000005 degrees.
                    // Example: changes of 0.000003 and 0.000004 are both below it, so the device
                    // counts as still. The first fix is compared with 0,0, so it almost always
                    // counts as moving.
                    if (Math.abs(latitude - lastLatitude) >= 0.000005 || Math.abs(longitude - lastLongitude) >= 0.000005){
                        //moving
                        if(isMoving==false){
                            isMoving = true;
                            if(PemCore.isAndroid9)
                                VLog.v(tag,"mMoving1");
                        }
                    }else{
                        //no move
                        if(isMoving==true){
                            isMoving = false;
                            if(PemCore.isAndroid9)
                                VLog.v(tag,"mMoving0");
                        }
                    }
                    // Each fix is stored, so the next check compares against this one and not
                    // against where motion began.
                    lastLatitude = latitude;
                    lastLongitude = longitude;
                }
            } catch (Exception e){
                // A failure such as a denied location permission is logged, and the previous flag
                // is returned.
                VLog.e(tag,"MovingE:",e);
            }
        }
        return isMoving;
    }

    /**
     * Forwards the coordinates without reading or changing the moving state.
     */
    public static void reportLocation(double latitude, double longitude){
        PinyinUtils.updateLocation(latitude, longitude);
    }
}

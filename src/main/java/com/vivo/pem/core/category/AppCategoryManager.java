/*
 * Resolves category information for installed packages and attaches it to their PackageState
 * objects. loadConfigs treats its content as a URL: httpGet fetches it and parseJson turns the
 * body into PackageCategoryInfo items keyed by package name. mapType rewrites each item's type and
 * sub-type ids through the static typeCache and subTypeCache, which parseModelConfig fills from a
 * device XML document. Category ids are only remapped if that XML has been parsed first; otherwise
 * mapType logs a miss and keeps the server ids. assignCategory and updateAllCategories store the
 * results on package states, persist them through PkgConfigWriter and notify every
 * IoRegistry.appInfoItems listener.
 */
package com.vivo.pem.core.category;

import android.text.TextUtils;
import android.util.SparseArray;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.hide.io.PemStateObserver;
import com.vivo.security.JVQException;
import com.vivo.security.SecureStringCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Query app category from internet.
 */
public class AppCategoryManager extends ConfigProvider {

    private static final String TAG = "AppCategoryManager";

    /**
     * Process-wide lookup from a type id to its TypeInfo. parseModelConfig stores each entry under
     * its value id and again under its key id, so both ids reach the same object. Every read and
     * write in this class synchronizes on the array itself; subTypeCache below follows the same
     * rules for SubTypeInfo.
     */
    public static final SparseArray<TypeInfo> typeCache = new SparseArray<TypeInfo>();
    public static final SparseArray<SubTypeInfo> subTypeCache = new SparseArray<SubTypeInfo>();

    /**
     * Chooses the branch in loadConfigs. The field is only ever set to false here, so loadConfigs
     * takes the HTTP path.
     */
    private boolean useSecurity = false;
    private SecureStringCodec securityHelper;
    /**
     * Static, so once httpGet sets it every later request from any instance returns null at once.
     * No code shown here sets it back to false.
     */
    private static boolean mHijacked = false;

    /**
     * Attribute and element names that parseModelConfig matches against the device XML.
     */
    private final String keyName = "key";
    private final String valueName = "value";
    private final String infoName = "info";
    private final String typeName = "type";
    private final String subTypeName = "subType";
    private final String typeMapName = "type_map";
    private final String appTypeName = "apptype";
    private final String verName = "ver";

    /**
     * The JVM initializes this holder class the first time getInstance reads it, which creates the
     * single shared manager lazily.
     */
    private static class SingletonHolder {
        public static AppCategoryManager INSTANCE = new AppCategoryManager();
    }

    public static AppCategoryManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the whole response body as one string, or null when the flag is set, the body is too
     * long, or any URL, protocol or I/O error occurs. Line breaks are dropped because readLine
     * strips them and the lines are appended with nothing between them.
     */
    private String httpGet(String url) {
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "requestUrl:" + url);
        }

        // Checked before any connection is opened, so a tripped flag costs no network traffic.
        if (mHijacked) {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "mHijacked is true, so return null!");
            }
            return null;
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;
        try {

            // Create URL instance
            URL requestUrl = new URL(url);
            // Open connection
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 30 seconds. A timeout raises an IOException,
            // which lands in the IOException handler below, so the method returns null.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setUseCaches(false);
            in = connection.getInputStream();

            // Get the response stream
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            // Counts characters, not bytes, and leaves out line terminators. The check runs after
            // each line, so a single long line can take the total well past the limit before it is
            // caught.
            int num = 0;
            while ((line = reader.readLine()) != null) {
                // Concatenate lines
                response.append(line);
                num += line.length();
                // For example, lines of 60000 and 50000 characters give a total of 110000, which
                // trips the flag on the second line. Everything read so far is discarded.
                if (num > 100000) {
                    // response too large: mark the source as hijacked and stop further requests
                    mHijacked = true;

                    if (PemCore.isAndroid9) {
                        VLog.e(TAG, "response is too long, mHijacked to true, and return null!");
                    }
                    return null;
                }
            }
            if (PemCore.isAndroid9) {
                // Finally we have response
                VLog.i(TAG, "response=" + response.toString());
            }
            return response.toString();
        } catch (MalformedURLException e) {
            VLog.e(TAG, "doGet MalformedURLException:", e);
        } catch (ProtocolException e) {
            VLog.e(TAG, "doGet ProtocolException:", e);
        } catch (IOException e) {
            VLog.e(TAG, "doGet IOException:", e);
        } finally {// Close
            // The finally block runs on every return above, including the early null for an
            // oversize body, so the connection and streams are released on each path.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after one of the three catch blocks has logged its exception.
        return null;
    }

    /**
     * Returns null for an empty string, a missing or false "result" flag, a missing "value" array
     * or any JSONException. Otherwise it returns a map from package name to its mapped
     * PackageCategoryInfo, which can be empty if the array is empty.
     */
    private Map<String, ConfigItem> parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            if (PemCore.isAndroid9) {
                VLog.w(TAG, "parseJson json is empty.");
            }
            return null;
        }
        try {
            // parse raw String to JSON object
            JSONObject packageCategoriesJsonObj = new JSONObject(json);
            // Get "result" from json object
            boolean result = packageCategoriesJsonObj.optBoolean("result", false);
            if (!result) {
                if (PemCore.isAndroid9) {
                    VLog.w(TAG, "parseJson result is false");
                }
                return null;
            }

            Map<String, ConfigItem> categories = new HashMap<>();
            // The array is read from the key "value" because the field valueName only applies to
            // the XML attributes.
            JSONArray categoryDatas = packageCategoriesJsonObj.optJSONArray("value");
            if (categoryDatas == null) {
                if (PemCore.isAndroid9) {
                    VLog.w(TAG, "parseJson result value is null.");
                }
                return null;
            }
            // There are two response layouts, chosen by PemCore.overseas. The first reads typeId
            // and the arrays of second-level names and ids. The other reads a single categoryName
            // and categoryId.
            if (!PemCore.overseas) {
                for (int i = 0; i < categoryDatas.length(); i++) {
                    // getJSONObject throws when an element is not an object. The catch below then
                    // discards the whole response, including entries already parsed.
                    JSONObject categoryInfo = categoryDatas.getJSONObject(i);
                    String pkgName = categoryInfo.optString("packageName", null);
                    // Create package category info
                    PackageCategoryInfo pkgCategoryInfo = new PackageCategoryInfo(pkgName);
                    pkgCategoryInfo.description = categoryInfo.optString("cnName", null);
                    pkgCategoryInfo.source = categoryInfo.optString("typeName", null);
                    // -1 marks a missing type id. mapType then finds no TypeInfo for it unless the
                    // cache has an entry under -1.
                    pkgCategoryInfo.level = categoryInfo.optInt("typeId", -1);
                    JSONArray tagNames = categoryInfo.optJSONArray("secondTypeName");
                    // The name and id arrays are read separately, so their lengths can differ.
                    // mapType replaces tags when it has fewer entries than ids.
                    if (tagNames != null && tagNames.length() > 0) {
                        pkgCategoryInfo.tags = new String[tagNames.length()];
                        for (int j = 0; j < tagNames.length(); j++) {
                            pkgCategoryInfo.tags[j] = tagNames.optString(j, null);
                        }
                    }
                    JSONArray tagIds = categoryInfo.optJSONArray("secondTypeId");
                    if (tagIds != null && tagIds.length() > 0) {
                        pkgCategoryInfo.ids = new int[tagIds.length()];
                        for (int j = 0; j < tagIds.length(); j++) {
                            pkgCategoryInfo.ids[j] = tagIds.optInt(j, -1);
                        }
                    }
                    // Entries without a package name are still built and logged but never stored.
                    // Only stored entries pass through mapType.
                    if (pkgName != null) {
                        AppCategoryManager.mapType(pkgCategoryInfo);
                        // A package that appears twice keeps only its last entry, because put
                        // overwrites the earlier one.
                        categories.put(pkgCategoryInfo.name, pkgCategoryInfo);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, pkgCategoryInfo.toString());
                    }
                }
            } else {
                for (int i = 0; i < categoryDatas.length(); i++) {
                    JSONObject categoryInfo = categoryDatas.getJSONObject(i);
                    String pkgName = categoryInfo.optString("packageName", null);
                    // Create package category info
                    PackageCategoryInfo pkgCategoryInfo = new PackageCategoryInfo(pkgName);
                    String categoryName = categoryInfo.optString("categoryName", null);
                    if (categoryName != null) {
                        pkgCategoryInfo.tags = new String[] { categoryName };
                    }
                    int categoryId = categoryInfo.optInt("categoryId", -1);
                    // A single categoryId becomes the only secondary id. The type id is not read
                    // in this layout, so level only changes when mapType finds this id in
                    // subTypeCache.
                    if (categoryId != -1) {
                        pkgCategoryInfo.ids = new int[] { categoryId };
                    }
                    if (pkgName != null) {
                        AppCategoryManager.mapType(pkgCategoryInfo);
                        categories.put(pkgCategoryInfo.name, pkgCategoryInfo);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, pkgCategoryInfo.toString());
                    }
                }
            }
            return categories;
        } catch (JSONException e) {
            VLog.e(TAG, "parseJson JSONException:", e);
        }
        if (PemCore.isAndroid9) {
            VLog.w(TAG, "parseJson exception,return null.");
        }
        return null;
    }

    /**
     * Returns true only when category info was found and attached, either under the real name or
     * under the alias from PemStateObserver.toVivoPackage. The info is also copied to the parent
     * state, and listeners are notified for the package first and then its parent.
     */
    public boolean assignCategory(PackageState pkgState) {
        if (pkgState == null) {
            return false;
        }
        PackageCategoryInfo categoryInfo = (PackageCategoryInfo) getCategory(pkgState.packageName);
        if (categoryInfo == null) {
            // not found from server, mapped to vivo package
            if (pkgState.packageName.endsWith(".vivo")) {
                // A name that already ends with the alias suffix has no further alias to try.
                return false;
            }
            categoryInfo = (PackageCategoryInfo) getCategory(
                    PemStateObserver.toVivoPackage(pkgState.packageName));
            if (categoryInfo != null) {
                // Info found through the alias is also written under the real package name. The
                // direct branch below does not make this call.
                PkgConfigWriter.writeAppInfo(pkgState.packageName, categoryInfo);
                pkgState.source = categoryInfo;
                // The state's source has to be set before this write and before the listeners run,
                // since both are given pkgState after the assignment.
                PkgConfigWriter.writeAppInfoList(null, pkgState, null, true);
                for (int i = 0; i < IoRegistry.appInfoItems.length; i++) {
                    IoRegistry.appInfoItems[i].onPackageChanged(pkgState, null);
                }
                // The parent shares the same info object, so both states point at one
                // PackageCategoryInfo.
                StateBase.PackageState pi = pkgState.parent;
                if (pi != null) {
                    pi.source = pkgState.source;
                    for (int i = 0; i < IoRegistry.appInfoItems.length; i++) {
                        IoRegistry.appInfoItems[i].onPackageChanged(pi, null);
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", pkgState.packageName + ", uid = " + pkgState.appState.uid
                            + ", find info = " + categoryInfo.toString());
                }
                return true;
            } else {
                return false;
            }
        } else {
            // found directly
            pkgState.source = categoryInfo;
            // Same steps as the alias branch except writeAppInfo.
            PkgConfigWriter.writeAppInfoList(null, pkgState, null, true);
            for (int i = 0; i < IoRegistry.appInfoItems.length; i++) {
                IoRegistry.appInfoItems[i].onPackageChanged(pkgState, null);
            }
            StateBase.PackageState pi = pkgState.parent;
            if (pi != null) {
                pi.source = pkgState.source;
                for (int i = 0; i < IoRegistry.appInfoItems.length; i++) {
                    IoRegistry.appInfoItems[i].onPackageChanged(pi, null);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", pkgState.packageName + ", uid = " + pkgState.appState.uid
                        + ", find info = " + categoryInfo.toString());
            }
            return true;
        }

    }

    /**
     * Returns match item by pkgName
     */
    public ConfigItem getCategory(String pkgName) {
        // Wraps the single name in a list so that one lookup goes through the same batch path as
        // updateAllCategories.
        List<String> tmp = new ArrayList<String>();
        tmp.add(pkgName);
        Map<String, ConfigItem> result = queryCategories(tmp);
        if (result == null || result.size() == 0) {
            return null;
        } else {
            // The map can hold other keys or lack this one, so this can still return null.
            return result.get(pkgName);
        }
    }

    /**
     * Two passes. With novivo true it queries real package names, then recurses once with false to
     * query ".vivo" aliases. Recursion depth is at most one, because the false pass never
     * recurses. Only apps with uid of at least 10000 are considered. Within them, only
     * processes that have a name, are system, are not running, are unchanged and have no source
     * yet.
     */
    public boolean updateAllCategories(Map<Integer, StateBase.AppState> stat, boolean novivo) {
        // For a null map the method returns false, but it returns true when nothing qualifies.
        // Callers can tell no input apart from nothing to do.
        if (stat == null) {
            return false;
        }
        List<PackageState> update = new ArrayList<PackageState>();
        List<String> args = new ArrayList<String>();
        // Always equals args.size(). It decides the early exit and the final result of the alias
        // pass.
        int argSize = 0;
        for (StateBase.AppState app : stat.values()) {
            if (app == null || app.uid < 10000) {
                continue;
            }
            for (StateBase.PackageState item : app.serviceMap.values()) {
                StateBase.PackageState i = (PackageState) item;
                if (i == null || i.source != null || i.isChanged) {
                    continue;
                }
                if (i.packageName == null || i.isRunning || !i.isSystem) {
                    continue;
                }
                if (novivo) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "get category for "
                                + i.packageName + ", uid = " + app.uid);
                    }
                    args.add(i.packageName);
                    argSize++;
                } else {
                    // getCategory only pretend vivo packages
                    if (i.packageName.endsWith(".vivo")) {
                        // Names that already end with the alias suffix are not queried again in
                        // the alias pass.
                        continue;
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "get category for deal pretend vivo pkg = "
                                + i.packageName + ".vivo"
                                + ", uid = " + app.uid);
                    }
                    args.add(PemStateObserver.toVivoPackage(i.packageName));
                    argSize++;
                }
            }
        }

        // No query is made in this case. In the first pass this return also skips the alias pass.
        if (argSize == 0) {
            if (PemCore.isAndroid9) {
                VLog.e("pem", "updateAllAppCategory argSize = 0, novivo = " + novivo);
            }
            return true;
        }
        // Every qualifying package goes into one batch query, so a single null or empty result
        // affects the whole pass.
        Map<String, ConfigItem> map = queryCategories(args);
        if (map != null && map.size() != 0) {
            int getSize = 0;
            for (Map.Entry<String, ConfigItem> i : map.entrySet()) {
                PackageCategoryInfo info = (PackageCategoryInfo) i.getValue();
                if (info == null || info.name == null) {
                    continue;
                }
                PackageState pi;
                if (novivo) {
                    pi = PemUtils2.findAppState(info.name);
                } else {
                    // Removes the last five characters, the length of the alias suffix, to get
                    // back the real name. For example, a 20-character alias name is looked up by
                    // its first 15 characters.
                    pi = PemUtils2.findAppState(info.name.substring(0, info.name.length() - 5));
                }
                if (pi == null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "can not find PkgState for info = "
                                + info.toString() + ", novivo = " + novivo);
                    }
                    continue;
                }
                // Existing info is never overwritten. Within one run, a package already resolved
                // by the first pass or by an earlier entry keeps what it had.
                if (pi.source != null) {
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", pi.packageName + " has oldinfo = " + pi.source.toString()
                                + ", and newinfo = " + info.toString());
                    }
                    continue;
                }
                // The source is set before the listeners are called, because they receive pi after
                // the assignment.
                pi.source = info;
                update.add(pi);
                for (int j = 0; j < IoRegistry.appInfoItems.length; j++) {
                    IoRegistry.appInfoItems[j].onPackageChanged(pi, null);
                }
                StateBase.PackageState pj = pi.parent;
                if (pj != null) {
                    pj.source = pi.source;
                    for (int j = 0; j < IoRegistry.appInfoItems.length; j++) {
                        IoRegistry.appInfoItems[j].onPackageChanged(pi.parent, null);
                    }
                }
                getSize++;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", pi.packageName + ", uid = " + pi.appState.uid
                            + " find info = " + info.toString());
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "updateAllAppCategory argSize = " + argSize
                        + ", getSize = " + getSize + ", novivo = " + novivo);
            }
            // Results are persisted in one batched write after the loop, rather than one write per
            // package as in assignCategory.
            if (update.size() > 0) {
                PkgConfigWriter.writeAppInfoList(update, null, null, true);
            }
            // The first pass always runs the alias pass. On this path the alias pass's result is
            // ignored and true is returned.
            if (novivo) {
                updateAllCategories(stat, false);
            }
            return true;
        } else {
            if (PemCore.isAndroid9) {
                VLog.e("pem", "updateAllAppCategory map == null, argSize = "
                        + argSize + ", novivo = " + novivo);
            }
            // When the first pass gets nothing back, its result is whatever the alias pass
            // returns.
            if (novivo) {
                return updateAllCategories(stat, false);
            } else {
                // An empty alias result counts as success only for small batches. For example, 5
                // names give true and 6 give false.
                return argSize < 6;
            }
        }
    }

    /**
     * All lookups go through this method, so every query in this class passes through
     * PemUtils2.getAppStatsMap with this manager as the provider.
     */
    public Map<String, ConfigItem> queryCategories(List<String> packageNames) {
        return PemUtils2.getAppStatsMap(this, packageNames);
    }

    @Override
    public Map<String, ConfigItem> loadConfigs(String content) {
        Map<String, ConfigItem> result = null;
        // Only the else branch produces a map, so the result stays null whenever useSecurity is
        // true.
        if (useSecurity) {
            try {
                securityHelper.decodeString(content);
                // the decoded content is not consumed; this path always fails
                throw new NullPointerException();
            } catch (JVQException e) {
                e.printStackTrace();
            }
        } else {
            // The content argument is used directly as the request URL. A null from httpGet makes
            // parseJson return null.
            String jsonStr = httpGet(content);
            result = parseJson(jsonStr);
        }
        if (PemCore.isAndroid9) {
            VLog.v(TAG, "AppCategoryInfo.size()=" + ((result != null) ? result.size() : 0));
        }
        return result;
    }

    /**
     * Reads a "device" XML document and fills typeCache and subTypeCache from the type and subType
     * elements inside a type_map whose type is "apptype". A select element can switch later
     * elements off, and with reset set the version check on a type_map can stop parsing early. The
     * caches are only added to here and never cleared, even when reset is true.
     */
    public void parseModelConfig(XmlPullParser parser, boolean reset) {
        if (parser == null) {
            return;
        }
        // ignore stays true until an "apptype" type_map turns it off, so type and subType elements
        // outside such a map are skipped. selected is true while a select element has switched
        // processing off.
        boolean ignore = true;
        boolean selected = false;
        try {
            XmlUtils.beginDocument(parser, "device");
            while (true) {
                XmlUtils.nextElement(parser);
                String name = parser.getName();
                // A null name ends the loop. With XmlUtils this happens when nextElement reaches
                // the end of the document.
                if (name == null) {
                    break;
                }

                if (name.equals("select")) {
                    boolean select = PemUtils2.parseXmlConfig(parser);
                    // The flag is inverted: when parseXmlConfig returns false, every following
                    // element is skipped until another select returns true.
                    selected = !select;
                    if (PemCore.isAndroid9) {
                        VLog.v(TAG, "select to " + select);
                    }
                    continue;
                }
                if (selected) {
                    continue;
                }

                try {

                    if (name.equals(subTypeName)) {
                        if (ignore) {
                            continue;
                        }
                        String info = parser.getAttributeValue(null, infoName);
                        if (info == null) {
                            continue;
                        }
                        // Integer.valueOf throws if an attribute is missing or not a number. The
                        // inner catch then skips just this element.
                        int oldId = Integer.valueOf(parser.getAttributeValue(null, keyName));
                        int id = Integer.valueOf(parser.getAttributeValue(null, valueName));
                        int typeId = Integer.valueOf(parser.getAttributeValue(null, typeName));
                        // The first entry for an id wins: a later element with the same value id
                        // keeps the existing object and its name. The key id is then made to point
                        // at that object as well. For example, key 3 with value 7 stores one
                        // SubTypeInfo under both 7 and 3.
                        synchronized (subTypeCache) {
                            SubTypeInfo ii = subTypeCache.get(id);
                            if (ii == null) {
                                ii = new SubTypeInfo(id, info, typeId);
                                subTypeCache.put(id, ii);
                            }
                            if (oldId != id) {
                                subTypeCache.put(oldId, ii);
                            }
                        }
                        continue;
                    }
                    if (name.equals(typeName)) {
                        if (ignore) {
                            continue;
                        }
                        String info = parser.getAttributeValue(null, infoName);
                        if (info == null) {
                            continue;
                        }
                        // Same rules as the subType case: one TypeInfo is shared under the value
                        // id and the key id, and the first entry for an id is kept.
                        int oldId = Integer.valueOf(parser.getAttributeValue(null, keyName));
                        int id = Integer.valueOf(parser.getAttributeValue(null, valueName));
                        synchronized (typeCache) {
                            TypeInfo ii = typeCache.get(id);
                            if (ii == null) {
                                ii = new TypeInfo(id, info);
                                typeCache.put(id, ii);
                            }
                            if (oldId != id) {
                                typeCache.put(oldId, ii);
                            }
                        }
                        continue;
                    }
                    if (name.equals(typeMapName)) {
                        String type = parser.getAttributeValue(null, typeName);
                        // Runs before the type check, so with reset set the first type_map whose
                        // ver is at or below PemCore.deviceLevel ends all parsing. A missing ver
                        // throws here, and the element is skipped without changing ignore.
                        if (reset
                                && Integer.valueOf(parser.getAttributeValue(null, verName)) <= PemCore.deviceLevel) {
                            break;
                        }
                        // Each type_map element sets ignore again, so only the entries that follow
                        // an "apptype" map are loaded.
                        if (appTypeName.equals(type)) {
                            try {
                                if (PemCore.isAndroid9) {
                                    VLog.v(TAG, "start to paser map:" + appTypeName);
                                }
                            } catch (Exception e) {
                            }
                            ignore = false;
                        } else {
                            ignore = true;
                        }
                        continue;
                    }
                } catch (Exception e) {
                    // A bad attribute costs only the current element; the loop moves on to the
                    // next one.
                    continue;
                }

            }
        } catch (Exception e) {
            // Errors thrown outside the inner try, such as a missing "device" root, end parsing,
            // but entries already cached are kept.
            VLog.e(TAG, "parserModelConfig error:", e);
        }
    }

    /**
     * Canonical type id and display name, taken from the device XML.
     */
    public static class TypeInfo {
        public int id;
        public String name;

        public TypeInfo(int id, String name) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Sub-type id and display name, plus type, the id of the type it belongs to.
     */
    public static class SubTypeInfo {
        public int id;
        public int type;
        public String name;

        public SubTypeInfo(int id, String name, int type) {
            this.name = name;
            this.id = id;
            this.type = type;
        }

    }

    /**
     * Rewrites a parsed item in place into canonical ids. level is looked up in typeCache. Each
     * secondary id is looked up in subTypeCache, and a match also resets level to that sub-type's
     * type. Last, applyPriority runs on the final level.
     */
    public static void mapType(PackageCategoryInfo pinfo) {
        // mapping type
        if (pinfo == null) {
            return;
        }
        synchronized (typeCache) {
            // Looks up the raw level from the server. A hit replaces it with the canonical id, and
            // fills the display name only if the server gave none.
            TypeInfo tpi = typeCache.get(pinfo.level);
            if (tpi != null) {
                pinfo.level = tpi.id;
                if (pinfo.source == null) {
                    pinfo.source = tpi.name;
                }
            } else {
                if (PemCore.isAndroid9) {
                    VLog.v(TAG, "mapType can not find type " + pinfo.level);
                }
            }
        }
        // mapping secondary
        if (pinfo.ids != null) {
            // mapping secondary info name
            boolean replaceName;
            // The server's names are kept only if there are at least as many as ids. Otherwise a
            // fresh array is filled from the cache, and ids with no cache entry leave a null name.
            if (pinfo.tags == null || pinfo.tags.length < pinfo.ids.length) {
                pinfo.tags = new String[pinfo.ids.length];
                replaceName = true;
            } else {
                replaceName = false;
            }

            synchronized (subTypeCache) {
                for (int j = 0; j < pinfo.ids.length; j++) {
                    SubTypeInfo apINFO = subTypeCache.get(pinfo.ids[j]);
                    if (apINFO != null) {
                        // Each matched sub-type overwrites level, so the last matched id decides
                        // it. For example, ids {7, 9} whose entries have types 2 and 4 end with
                        // level 4, whatever the type lookup gave.
                        pinfo.level = apINFO.type;
                        pinfo.ids[j] = apINFO.id;
                        if (replaceName) {
                            pinfo.tags[j] = apINFO.name;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "mapType  info.typeId = " + pinfo.level + ", info.secondTypeId["
                                    + j + "] = " + pinfo.ids[j]);
                        }
                    } else {
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "mapType can not find subType " + pinfo.ids[j]);
                        }
                    }
                }
            }
        }
        // Called after all remapping, so the priority check sees the mapped level.
        pinfo.applyPriority();
    }

    /**
     * Category record for one package. name is the package, description the app name, level the
     * type id, source the type name, ids and tags the secondary ids and names; toString prints
     * them under those labels.
     */
    public static class PackageCategoryInfo extends ConfigItem {

        public PackageCategoryInfo(String name) {
            super(name);
        }

        @Override
        public String toString() {
            StringBuilder info = new StringBuilder("{");
            info.append("packageName=").append((name == null) ? "null" : name);
            info.append(",appName=").append((description == null) ? "null" : description);
            info.append(",typeId=").append(level);
            info.append(",typeName=").append((source == null) ? "null" : source);
            info.append(",secondTypeId=").append(
                    (ids == null) ? "null" : Arrays.toString(ids));
            info.append(",secondTypeName=").append(
                    (tags == null) ? "null" : Arrays.toString(tags));
            info.append("}");
            return info.toString();
        }

        /**
         * Returns true when the two items differ and false when they are equal. Level, null-ness
         * of ids, array length and each element are compared in turn. For example, equal levels
         * with ids {1,2} and {1,3} give true; two null id arrays give false.
         */
        @Override
        public boolean matches(ConfigItem item) {
            if (level != item.level) {
                return true;
            }
            // With equal levels, two items that both lack ids count as equal.
            if (ids == null && item.ids == null) {
                return false;
            }
            if (ids == null || item.ids == null || ids.length != item.ids.length) {
                return true;
            }
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != item.ids[i]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks the given id against the secondary ids only, not against level. Null ids always
         * give false.
         */
        @Override
        public boolean matchesLevel(int id) {
            if (ids == null) {
                return false;
            }
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sets order to 1000 for the eight level values listed below. Any other level leaves order
         * as it was.
         */
        private void applyPriority() {
            switch (level) {
                case 116:
                case 118:
                case 121:
                case 123:
                case 120:
                case 126:
                case 128:
                case 130: {
                    order = 1000;
                    break;
                }
                default:
                    break;
            }
        }
    }
}

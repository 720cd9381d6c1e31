/*
 * Base class and static registry for eco-mode feature items. loadItems walks an XML config and
 * creates or reuses one item per type string; new items are also placed into per-slot buckets.
 * init then loads saved key/value data from base.db and parcel_ files, restores the eco-mode flag,
 * and calls start() on running items, so it must run after loadItems. enterEcoMode, exitEcoMode
 * and dispatchEvent forward to running items only. The put methods write into one shared map, mark
 * it dirty and post a delayed SaveTask that rewrites base.db. These methods read
 * listener.storeTime, so a config must already be set.
 */
package com.vivo.pem.eco;

import android.os.Parcel;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.eco.EcoModeMonitor.EcoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public abstract class PemItem {

    private static final String TAG = "PEM_EMM";
    /**
     * Holds one instance per XML type string, reused when the config is loaded again; iteration
     * order is unspecified.
     */
    private static final Map<String, PemItem> itemsByType = new ConcurrentHashMap<>();
    /**
     * Indexed by slot id. registerSlot drops ids of 36 or more, and dispatchEvent indexes
     * directly, so callers must pass slots in 0..35.
     */
    public static final ItemBucket[] buckets = new ItemBucket[36];
    /**
     * Each key's prefix (int_, bool_ or long_) decides how it is parsed on load and formatted on
     * save.
     */
    private static final Map<String, Object> dataCache = new ConcurrentHashMap<>();
    /**
     * Filled by loadParcelData with parcels already rewound to position 0, keyed by file name.
     */
    private static final Map<String, Parcel> parcelCache = new ConcurrentHashMap<>();
    /**
     * Each put sets this and posts a SaveTask. With three quick puts, three tasks run: the first
     * clears the flag and writes all three values, and the other two find it false and return.
     */
    private static boolean dataDirty = false;
    private static final SaveTask saveTask = new SaveTask();
    /**
     * Changed only after the item callbacks, so during onEnter or onQuit it still holds the
     * previous state.
     */
    public static boolean ecoEnabled = false;
    public static boolean bootMode = false;
    public static EcoConfig listener = null;
    /**
     * Config version last applied. During an init load only a higher ver replaces it.
     */
    private int version = 0;
    /**
     * The XML type string; it is the namespace segment of every per-item data key.
     */
    protected String itemName = null;
    /**
     * Set from the run arg. It gates enter, quit, event dispatch and start in init.
     */
    public boolean running = false;

    public static void enterEcoMode() {
        for (Entry<String, PemItem> entry : itemsByType.entrySet()) {
            PemItem item = entry.getValue();
            if (item != null && item.running) {
                item.onEnter();
            }
        }
        ecoEnabled = true;
        // Saved under the key bool_typeenter ("bool_" + "type" + "enter") so init can restore the
        // mode after a restart.
        putGlobalBool("enter", ecoEnabled, "type");
    }

    public static void exitEcoMode() {
        for (Entry<String, PemItem> entry : itemsByType.entrySet()) {
            PemItem item = entry.getValue();
            if (item != null && item.running) {
                item.onQuit();
            }
        }
        ecoEnabled = false;
        putGlobalBool("enter", ecoEnabled, "type");
    }

    // Each line of base.db holds a typed key and its value separated by ",,,"
    private static void loadBaseData() {
        File file = null;
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "initBaseData");
            }
            file = new File("/data/bbkcore/pem/eco/base.db");
            if (!file.exists()) {
                if (PemCore.isAndroid9) {
                    VLog.e(TAG, "initBaseData no find base");
                }
                return;
            }
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: the line "bool_HoldScreenOneco_hso,,,true" splits into two parts and
                // stores Boolean true. Lines with another number of parts are skipped, and keys
                // with an unknown prefix are logged but not stored.
                String[] detal = line.split(",,,");
                if (detal != null && detal.length == 2) {
                    if (detal[0].startsWith("int_")) {
                        // A malformed number throws into the outer catch, so the remaining lines
                        // are not loaded.
                        dataCache.put(detal[0], Integer.valueOf(detal[1]));
                    } else if (detal[0].startsWith("bool_")) {
                        dataCache.put(detal[0], Boolean.valueOf(detal[1]));
                    } else if (detal[0].startsWith("long_")) {
                        dataCache.put(detal[0], Long.valueOf(detal[1]));
                    }
                    if (PemCore.isAndroid9) {
                        VLog.e(TAG, "initBaseData " + detal[0] + " = " + detal[1]);
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "initBaseData error:", e);
        } finally {
            PemCore.closeQuietly(reader);
            PemCore.closeQuietly(fileReader);
        }
    }

    /**
     * Turns every file in the eco directory whose name starts with parcel_ into a Parcel kept in
     * parcelCache.
     */
    private static void loadParcelData() {
        FileInputStream fileInput = null;
        byte[] buffer = null;
        Parcel parcel = null;
        File file = null;
        try {
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "initParcelData");
            }
            file = new File("/data/bbkcore/pem/eco/");
            if (!file.exists()) {
                return;
            }
            String[] list = file.list();
            for (String parcelName :list) {
                if (parcelName == null) {
                    continue;
                }
                if (PemCore.isAndroid9) {
                    VLog.e(TAG, "initParcelData to parser " + parcelName);
                }
                if (parcelName.startsWith("parcel_")) {
                    fileInput = new FileInputStream("/data/bbkcore/pem/eco/" + parcelName);
                    // Passes the stream's available() count as the length to read.
                    buffer = PemCore.readStream(fileInput, fileInput.available());
                    parcel = Parcel.obtain();
                    parcel.unmarshall(buffer, 0, buffer.length);
                    // Unmarshalling leaves the position at the end, so it is rewound for later
                    // readers.
                    parcel.setDataPosition(0);
                    parcelCache.put(parcelName, parcel);
                    // Each stream is closed inside the loop; the finally block only matters when
                    // an exception interrupts a file.
                    PemCore.closeQuietly(fileInput);
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, "initBaseData error:", e);
        } finally {
            PemCore.closeQuietly(fileInput);
        }
    }

    /**
     * The key becomes "int_" + itemName + key, so items using the same key do not clash. A null
     * key is rejected with false, and nothing is written to disk until the delayed SaveTask runs.
     */
    public boolean putInt(String key, int value) {
        if (key == null) {
            return false;
        }
        dataCache.put("int_" + itemName + key, value);
        dataDirty = true;
        EcoModeMonitor.getHandler().postDelayed(saveTask, listener.storeTime);
        return true;
    }

    public int getInt(String key, int defValue) {
        // The prefix keeps int and bool entries with the same name apart; a missing entry yields
        // defValue.
        Integer value = (Integer) dataCache.get("int_" + itemName + key);
        return value != null ? value.intValue() : defValue;
    }

    /**
     * Same flow as putInt, under the bool_ prefix.
     */
    public boolean putBool(String key, boolean value) {
        if (key == null) {
            return false;
        }
        dataCache.put("bool_" + itemName + key, value);
        dataDirty = true;
        EcoModeMonitor.getHandler().postDelayed(saveTask, listener.storeTime);
        return true;
    }

    public boolean getBool(String key, boolean defValue) {
        Boolean value = (Boolean) dataCache.get("bool_" + itemName + key);
        return value != null ? value.booleanValue() : defValue;
    }

    /**
     * Static variant in which type replaces itemName as the namespace, for state that belongs to
     * no single item.
     */
    public static boolean putGlobalBool(String key, boolean value, String type) {
        if (key == null) {
            return false;
        }
        dataCache.put("bool_" + type + key, value);
        dataDirty = true;
        EcoModeMonitor.getHandler().postDelayed(saveTask, listener.storeTime);
        return true;
    }

    public static boolean getGlobalBool(String key, String type, boolean defValue) {
        Boolean value = (Boolean) dataCache.get("bool_" + type + key);
        return value != null ? value.booleanValue() : defValue;
    }

    /**
     * Rewrites base.db completely from dataCache on every call, one "key,,,value" line per entry,
     * creating the directory first if needed.
     */
    public static void saveBaseData() {
        FileOutputStream outputStream = null;
        StringBuffer stringBuffer = null;
        byte[] bytes = null;
        try {
            File parcelDir = new File("/data/bbkcore/pem/eco/");
            if (!parcelDir.exists()) {
                parcelDir.mkdir();
            }
            stringBuffer = new StringBuffer();
            outputStream = new FileOutputStream("/data/bbkcore/pem/eco/base.db", false);
            Set<Entry<String, Object>> allKeyValue = dataCache.entrySet();
            for (Entry<String, Object> entry : allKeyValue) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // ConcurrentHashMap holds no null keys or values; the check only guards the casts
                // below.
                if (key == null || value == null) {
                    continue;
                }
                stringBuffer.append(key);
                stringBuffer.append(",,,");
                if (key.startsWith("int_")) {
                    stringBuffer.append(((Integer) value).intValue());
                    stringBuffer.append("\n");
                } else if (key.startsWith("bool_")) {
                    stringBuffer.append(((Boolean) value).booleanValue());
                    stringBuffer.append("\n");
                } else if (key.startsWith("long_")) {
                    stringBuffer.append(((Long) value).longValue());
                    stringBuffer.append("\n");
                }
            }
            // Encoded with the platform default charset, the same one FileReader uses when
            // loading.
            bytes = stringBuffer.toString().getBytes();
            outputStream.write(bytes);
            if (PemCore.isAndroid9) {
                VLog.e(TAG, "createOrSaveBaseData sucess");
            }
        } catch (Exception e) {
            VLog.e(TAG, "createOrSaveData error:", e);
        } finally {
            PemCore.closeQuietly(outputStream);
        }
    }

    /**
     * A null config stores null and returns before loading anything. Saved data is loaded before
     * the eco flag is read from it, and start() is called only on items already registered, which
     * requires loadItems first.
     */
    public static void init(EcoConfig config) {
        listener = config;
        if (listener == null) {
            return;
        }
        loadBaseData();
        loadParcelData();
        ecoEnabled = getGlobalBool("enter", "type", false);
        for (Entry<String, PemItem> entry : itemsByType.entrySet()) {
            PemItem item = entry.getValue();
            if (item == null) {
                continue;
            }
            VLog.i(TAG, "Item Name[" + item.itemName + "], run:" + item.running);
            if (item.running) {
                item.start();
            }
        }
    }

    /**
     * Config tags are select, item, arg and args. A select decides whether the elements after it
     * are skipped, model and platform attributes filter single elements, and arg or args elements
     * apply to the latest accepted item. Any uncaught exception ends the walk, keeping the items
     * read so far.
     */
    public static void loadItems(XmlPullParser parser, boolean isInit,
            boolean isBoot, EcoConfig config) {
            listener = config;
            try {
                bootMode = isBoot;
                boolean skip = false;
                PemItem item = null;
                while (true) {
                    // Moves to the next start tag. At the end of the document getName returns
                    // null, which ends the loop.
                    XmlUtils.nextElement(parser);
                    String tagName = parser.getName();
                    if (tagName == null) {
                        break;
                    }
                    if (tagName.equals("select")) {
                        // The result stays in force for every following element until the next
                        // select.
                        skip = PemUtils2.parseXmlConfig(parser) ? false : true;
                        if (PemCore.isAndroid9) {
                            VLog.v(TAG, "select to " + !skip);
                        }
                        continue;
                    }
                    if (skip) {
                        continue;
                    }
                    /** Check model **/
                    String arg = parser.getAttributeValue(null, "model");
                    // An element is rejected only when it has a model attribute that
                    // PemCore.containsToken does not match. Clearing the item makes its following
                    // arg and args elements be ignored.
                    if (arg != null && !PemCore.containsToken(PemCore.deviceType, arg)) {
                        if (tagName.equals("item")) {
                            item = null;
                        }
                        continue;
                    }
                    /** Check platform **/
                    arg = parser.getAttributeValue(null, "platform");
                    if (arg != null && !PemCore.containsToken(PemCore.platform, arg)) {
                        if (tagName.equals("item")) {
                            item = null;
                        }
                        continue;
                    }
                    // Example: run="1" makes the item running and run="0" stops it. A non-numeric
                    // run value throws into the outer catch and ends the load.
                    if (tagName.equals("arg")) {
                        if (item == null) {
                            continue;
                        }
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (key == null || value == null) {
                                continue;
                            }
                            if ("run".equals(key)) {
                                item.running = Integer.valueOf(value) > 0;
                                if (PemCore.isAndroid9) {
                                    VLog.v(TAG, item.itemName + " mRun to " + item.running);
                                }
                            } else {
                                item.setArg(key, value);
                                if (PemCore.isAndroid9) {
                                    VLog.v(TAG, key + " = " + value);
                                }
                            }
                        }
                        continue;
                    }
                    if (tagName.equals("args")) {
                        if (item == null) {
                            continue;
                        }
                        // Caught here, so one bad args block does not stop the rest of the config.
                        try {
                            item.parseArgs(parser, isBoot);
                        } catch (Exception e) {
                            VLog.e(TAG, "args:", e);
                        }
                        if (PemCore.isAndroid9) {
                             VLog.v(TAG, "args, cnt = " + parser.getAttributeCount());
                        }
                        continue;
                    }
                    if (tagName.equals("item")) {
                            String type = parser.getAttributeValue(null, "type");
                            // An item without a type clears the current item, so its args are
                            // dropped.
                            if (type == null) {
                                item = null;
                                continue;
                            }
                        item = getItem(type);
                        int infoVersion = 0;
                        // Outside an init load the device level is used as the version and no
                        // version check applies. During an init load, an existing item at ver 3
                        // skips a config item with ver 3 and applies one with ver 4, while a new
                        // item is always accepted.
                        if (!isInit) {
                            infoVersion = PemCore.deviceLevel;
                        } else {
                            arg = parser.getAttributeValue(null, "ver");
                            infoVersion = arg != null ? Integer.valueOf(arg) : 0;
                            // Skip items whose version is not newer than the loaded one
                            if (item != null && infoVersion <= item.version) {
                                item = null;
                                continue;
                            }
                        }
                            // Only a type missing from itemsByType is built here. Slot
                            // registration happens once, at creation, so a reused item is not
                            // added to its buckets again. An unknown type leaves item null, and
                            // its args are ignored.
                            if (item == null) {
                                if ("BrightnessRegulator".equals(type)) {
                                    item = new ActivityBrightnessFeature();
                                } else if ("SoundAdjust".equals(type)) {
                                    item = new NoopFeature();
                                } else if ("AtmosphereLightingScreenOff".equals(type)) {
                                    item = new AtmosphereOffFeature();
                                } else if ("AtmosphereLightingScreenOn".equals(type)) {
                                    item = new AtmosphereOnFeature();
                                } else if ("DesktopTransitionAnimation".equals(type)) {
                                    item = new ExitAppAnimationFeature();
                                } else if ("Disable5G".equals(type)) {
                                    item = new Nr5gSwitchMonitor();
                                } else if ("HoldScreenOn".equals(type)) {
                                    item = new HoldScreenOn();
                                } else if ("KeySound".equals(type)) {
                                    item = new KeySoundController();
                                } else if ("LockScreenSound".equals(type)) {
                                    item = new LockScreenSoundController();
                                } else if ("MobileAcceleration".equals(type)) {
                                    item = new MobileAccelerationController();
                                } else if ("ScreenOnOrOffAnimation".equals(type)) {
                                    item = new FadeAnimationController();
                                } else if ("SleepMode".equals(type)) {
                                    item = new PowerSleepFeature();
                                } else if ("HapticFeedback".equals(type)) {
                                    item = new HapticFeedbackMonitor();
                                } else if ("TouchSound".equals(type)) {
                                    item = new TouchSoundFeature();
                                } else if ("UnlockToDesktopAnimation".equals(type)) {
                                    item = new UnlockAnimationFeature();
                                } else if ("FingerprintRecognitionAnimation".equals(type)) {
                                    item = new FingerprintRecognitionMonitor();
                                } else if ("EnhancedDynamicEffectsAnimation".equals(type)) {
                                    item = new EnhancedDynamicEffectsMonitor();
                                } else if ("RealtimeBlurStateAnimation".equals(type)) {
                                    item = new RealtimeBlurController();
                                }
                                if (item != null) {
                                    itemsByType.put(type, item);
                                    int[] slot = item.getSlotIds();
                                    if (slot != null && slot.length > 0) {
                                        for (int val : slot) {
                                            registerSlot(val, item);
                                        }
                                    }
                                }
                            }
                            // The version and name are set on both new and reused items. The
                            // data-key namespace exists only from this point on.
                            if (item != null) {
                                item.version = infoVersion;
                                item.itemName = type;
                                if (PemCore.isAndroid9) {
                                    VLog.v(TAG, "find " + type + ", ver = " +infoVersion);
                                }
                            }
                        }
                    }
            } catch (Exception e) {
                VLog.e(TAG, "obtainItems error:", e);
            }
    }

    /**
     * Grows the bucket by one each time. Example: a bucket with count 2 gets a new array of length
     * 3, keeps its two items, places the new one at index 2, and count becomes 3.
     */
    private static void registerSlot(int slot, PemItem item) {
        if (item == null || slot >= buckets.length) {
            return;
        }
        if (buckets[slot] == null) {
            buckets[slot] = new ItemBucket();
        }
        PemItem[] slots = new PemItem[buckets[slot].count + 1];
        if (buckets[slot].count > 0) {
            for (int i = 0; i < buckets[slot].count; i++) {
                slots[i] = buckets[slot].items[i];
            }
        }
        slots[buckets[slot].count] = item;
        buckets[slot].items = slots;
        buckets[slot].count++;
    }

    public static class ItemBucket {
        public int count = 0;
        public PemItem[] items = null;
    }

    /**
     * The slot is passed to onEvent as the event type, and the items' return values are ignored.
     */
    public static void dispatchEvent(int slot, int param, Object arguments) {
        if (buckets[slot] == null || buckets[slot].count <= 0) {
            return;
        }
        for (int index = 0; index < buckets[slot].count; index++) {
            PemItem item = buckets[slot].items[index];
            if (item != null && item.running) {
                item.onEvent(slot, param, arguments);
            }
        }
    }

    public static PemItem getItem(String itemName) {
        if (itemName == null) {
            return null;
        }
        return itemsByType.get(itemName);
    }

    /**
     * Called by init on running items after persisted data has been loaded.
     */
    public abstract PemItem start();
    public abstract void setArg(String key, String value) throws IllegalArgumentException;
    public abstract void parseArgs(XmlPullParser xml, boolean isBoot)
            throws IllegalArgumentException;
    public abstract int[] getSlotIds();
    public abstract boolean onEvent(int slot, int param, Object arguments);
    public abstract void onEnter();
    public abstract void onQuit();

    /**
     * Runs on EcoModeMonitor's handler, storeTime after each put. Clearing the flag before saving
     * lets a put made during the save post another write.
     */
    private static final class SaveTask implements Runnable {
        @Override
        public void run() {
            if (dataDirty) {
                dataDirty = false;
                saveBaseData();
            }
        }
    }
}

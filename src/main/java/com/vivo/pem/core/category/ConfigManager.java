/*
 * Loads power-management configuration from XML and applies it, then keeps package, category and
 * network state up to date at runtime. The singleton gets its own handler thread, and message 0 on
 * that thread runs the whole startup: it parses each built-in resource, then the downloaded file
 * of the same name, and then starts the monitors whose run flag the configuration changed. While
 * parsing, runnableMap collects monitors whose run flag flipped and pkgConfigMap collects the
 * OR-ed change flags for each monitor tag; startAll, reloadConfigs and parseClonePkg then act on
 * both maps. Later work comes from connectivity broadcasts, alarm events and runnables posted to
 * the same handler, which keep app versions, launcher flags and categories current.
 */
package com.vivo.pem.core.category;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.SubscriptionManager;

import com.android.internal.util.XmlUtils;
import com.vivo.pem.R;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemSettings;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.StateBase.PidPair;
import com.vivo.pem.core.StateBase.AppState;
import com.vivo.pem.core.StateBase.PidRecord;
import com.vivo.pem.core.State.PackageState;
import com.vivo.pem.core.XmlParseListener;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.alarm.PinyinUtils;
import com.vivo.pem.core.alarm.ProcCpuTracker;
import com.vivo.pem.core.alarm.TemperatureMonitor;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.core.hide.io.IoRegistry;
import com.vivo.pem.core.hide.io.ItemRegistry;
import com.vivo.pem.core.hide.io.PemStateObserver;
import com.vivo.pem.core.hide.io.RefreshRegistry;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.core.category.ConfigProvider.ConfigItem;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.core.stats.StoredData;
import com.vivo.pem.ModuleRegistry.ProcessRecord;
import com.vivo.pem.scene.SceneMonitor2.SceneConfig;
import com.vivo.pem.stats.ExtBatteryStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

/**
 * Singleton that acts as both the broadcast listener for connectivity changes and the alarm event
 * target for the daily and one-shot alarms. Most of its mutable state is touched only from the
 * "pem_config" handler thread created in initConfig.
 */
public class ConfigManager implements BroadcastListener, EventListener {
    private static final String CFG_PATH = "/data/bbkcore/pem/";

    private static ConfigManager instance;

    /**
     * Set when a full category update had to wait for Wi-Fi. noteBroadcast reads it to repost
     * AppTypeUpdater once Wi-Fi comes up, and AppTypeUpdater clears it when it runs on Wi-Fi.
     */
    private static volatile boolean waitInitAppType;

    /**
     * Value of the net_server_enable global attribute. Startup message 0 pushes it through
     * setNetworkStateEnable after all configs are parsed; on a reload parseGlobalAttrs pushes it
     * at once.
     */
    private static int netServerEnable;

    /**
     * Period in ms of the background power data save loop, which message 4 drives; 600000 ms is 10
     * minutes. The saveBgPowerDataCycle global attribute can overwrite it.
     */
    private static int saveBgPowerDataCycle = 600000;
    private final int levelOther = 3;
    /**
     * Attribute and tag names recognised inside the config XML. parseGlobalAttrs compares the
     * global attribute names against these before falling back to monitor names.
     */
    private final String downloadKey = "download";
    private final String bgDownloadFgFreezeKey = "bg_download_fg_freeze";
    private final String netServerEnableKey = "net_server_enable";
    private final String localCityKey = "local_city";
    private final String weakNetKey = "weakNet";
    private final int levelWifi = 1;
    private final int levelAll = 4;
    private final String modelKey = "model";
    private final String globalKey = "global";
    private final String cfgPath = CFG_PATH;
    private final String processKey = "process";
    private final String procKey = "proc";
    private final String addPkgKey = "addpkg";
    private final String typeUpdateKey = "type_update";
    private final String randomKey = "random";
    private final String versionKey = "version";
    private final String nameKey = "name";
    private final String otherKey = "other";
    private final String verKey = "ver";
    private final int levelNone = 0;
    private final int levelMobile = 2;
    /**
     * One shared instance with no package, so it refreshes every known package; keeping a single
     * instance lets onEvent remove pending copies before reposting it.
     */
    private final Runnable versionRunnable = new VersionUpdater(null);
    /**
     * Starts true, so initConfig queues the startup message; loadAllConfigs clears it. stopAll
     * sets it again, and reloadConfigs does nothing while it is set.
     */
    private boolean stopped = true;
    /**
     * Highest version of a "global" model section applied so far. A later section is applied only
     * when its ver attribute is larger, so a built-in ver 3 followed by a downloaded ver 5 applies
     * both, while a downloaded ver 3 is ignored.
     */
    private int modelVersion = -1;
    /**
     * Version of the applied device-specific model section. Built-in parsing sets it to
     * PemCore.deviceLevel; a downloaded section must carry a strictly larger ver, otherwise
     * parsing of that file stops.
     */
    private int curModelVersion = -1;
    private ConfigHandler handler;
    /**
     * Monitors whose run flag parseGlobalAttrs flipped during the current load or reload. startAll
     * and reloadConfigs start or stop exactly these, keyed by monitor name.
     */
    private HashMap<String, BaseMonitor> runnableMap = new HashMap<>();
    /**
     * Per monitor tag, the OR of the change flags returned while parsing per-process or
     * per-package attributes. It is cleared before reloads and clone parses so that only the
     * changes from that pass are delivered through noteUpdateConfig.
     */
    private HashMap<String, PkgConfigEntry> pkgConfigMap = new HashMap<>();
    /**
     * Minimum gap in ms between periodic category refreshes. It is compared with the time elapsed
     * since lastUpdateTime in onEvent and in AppTypeCycleUpdater.
     */
    private long updateInterval;
    /**
     * Long.MAX_VALUE means the time is not known yet, so current time minus this value is negative
     * and no periodic refresh can start until loadAppInfoUpdateTime or the app info file sets a
     * real time.
     */
    private long lastUpdateTime = Long.MAX_VALUE;
    /**
     * Upper bound in hours of the random delay before a periodic category refresh; with 12 the
     * delay falls between 0 and 43,200,000 ms.
     */
    private long randomHours = 12;

    public ConfigManager() {
        // 15 days minus 10 minutes: 1,296,000,000 - 600,000 = 1,295,400,000 ms, the same value the
        // type_update attribute gives for "15".
        updateInterval = 15 * 24 * 3600 * 1000L - 10 * 60 * 1000;
    }

    /**
     * Creates the handler thread and binds ConfigLoader and ConfigHandler to its looper, so all
     * parsing and posted runnables run serialized on that one thread. Then it queues the startup
     * message.
     */
    private void initConfig() {
        HandlerThread handlerThread = new HandlerThread("pem_config");
        handlerThread.start();
        ConfigLoader.getInstance(handlerThread.getLooper());
        handler = new ConfigHandler(handlerThread.getLooper());
        try {
            File f = new File(cfgPath);
            if (!f.exists()) {
                // File.mkdir creates only the last path element, so the parent of CFG_PATH must
                // already exist; a failure is only logged.
                f.mkdir();
            }
            File f2 = new File(cfgPath + "user/");
            if (!f2.exists()) {
                f2.mkdir();
            }
        } catch (Exception e) {
            VLog.e("PCFG", "init mkdir cfg_path err:" + e);
        }
        // Always true for a fresh instance, since stopped starts true; message 0 triggers the full
        // load and start sequence in ConfigHandler.
        if (stopped) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs the first full configuration pass. For each config file it parses the built-in resource
     * with update=false, then the downloaded copy with update=true, so a downloaded section
     * overrides only when its version is newer than what the built-in pass recorded. The order is
     * global, model, process, installed packages, scene policy, eco policy, category map, then
     * per-package settings, so package entries created from packages.list exist before pem_pkg is
     * matched against them.
     */
    private void loadAllConfigs() {
        stopped = false;
        ConfigLoader loader = ConfigLoader.getInstance(handler.getLooper());
        // runnableMap must be empty here because startAll starts every monitor left in it.
        runnableMap.clear();
        XmlPullParser parser;
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_global!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_global);
        // With update=false, a matching device section sets curModelVersion to
        // PemCore.deviceLevel, which the downloaded pass must then exceed.
        parseModelConfig(parser, false, false);

        parser = loader.getParser("pem_global");
        parseModelConfig(parser, true, false);

        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_model!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_model);
        parseModelConfig(parser, false, false);

        parser = loader.getParser("pem_model");
        parseModelConfig(parser, true, false);

        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_process!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_process);
        parseProcessConfig(parser, false, false);

        parser = loader.getParser("pem_process");
        parseProcessConfig(parser, true, false);

        // Creates a state entry for each installed package listed by the system, so that the
        // pem_ply, pem_map and pem_pkg passes below can look packages up by name.
        parsePackagesList();

        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_ply!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_ply);
        parsePolicyConfig(parser, false, false, "scene");
        parser = loader.getParser("pem_ply");
        parsePolicyConfig(parser, true, false, "scene");

        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_eco!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_eco);
        parsePolicyConfig(parser, false, false, "eco");
        parser = loader.getParser("pem_eco");
        parsePolicyConfig(parser, true, false, "eco");

        // The category map is parsed by AppCategoryManager itself; the boolean separates the
        // built-in pass from the downloaded pass, as in the other pairs.
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_map);
        AppCategoryManager.getInstance().parseModelConfig(parser, false);
        parser = loader.getParser("pem_map");
        AppCategoryManager.getInstance().parseModelConfig(parser, true);

        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_pkg!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_pkg);
        parsePkgConfig(parser, false, null, false);
        parser = loader.getParser("pem_pkg");
        parsePkgConfig(parser, true, null, false);
    }

    /**
     * Tells observers of both provider URIs that their content changed after startup. Any
     * exception is only logged, since a missing provider must not stop the startup sequence.
     */
    private void notifyProviderChanged() {
        try {
            ContentResolver cr = PemCore.appContext.getContentResolver();
            cr.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgames"), null);
            cr.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgamesandvideos"), null);
        } catch (Exception e) {
            VLog.e("PemProvider", "ContentProvider not valid :" + e.toString());
        }
    }

    /**
     * Reads the system package list line by line, where field 0 is the package name and field 1
     * the numeric uid, and creates a package state for each entry. Lines with fewer than two
     * fields are skipped, and a bad uid logs the error and moves on to the next line. The debug
     * log gets a line break after every fifth package.
     */
    private void parsePackagesList() {
        StringBuilder builder = new StringBuilder("obtainAllPackage find");
        builder.append("\n");
        int totalCount = 0;
        BufferedReader reader = null;
        try {
            String line;
            File file = new File("/data/system/packages.list");
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                // Fields are separated by single spaces, so a line like "com.example.app 10123 0
                // ..." gives name "com.example.app" and uid 10123.
                String[] words = line.split(" ");
                if (words.length < 2)
                    continue;
                try {
                    final int uid = Integer.valueOf(words[1]);
                    PemStateManager.obtainPkgState(uid, words[0], false, null);
                    builder.append(" ");
                    builder.append(words[0]);
                    builder.append("(");
                    builder.append(uid);
                    builder.append(")");
                    builder.append(";");
                    if (++totalCount % 5 == 0) {
                        builder.append("\n");
                    }
                } catch (Exception ignore) {
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", builder.toString());
                    }
                    VLog.e("PCFG", "parser " + words[1] + " error!", ignore);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("PCFG", builder.toString() + "\nobtainAllPackage finish!");
            }

        } catch (Exception ignore) {
            VLog.e("PCFG", "readLine /data/system/packages.list error:" + ignore.getMessage());

        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Saves stored data and then reschedules itself through message 4, which gives a periodic save
     * every saveBgPowerDataCycle ms for as long as the handler lives.
     */
    private void saveBgPowerData() {
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "save bg power data");
        }
        StoredData.save();
        handler.sendEmptyMessageDelayed(4, saveBgPowerDataCycle);
    }

    /**
     * Announces startup to every user; only receivers holding the BATTERY_STATS permission get the
     * intent.
     */
    private void sendPemStartBroadcast() {
        Intent intent = new Intent("com.vivo.pem.pstart");
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL, Manifest.permission.BATTERY_STATS);
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "sendBroadcast " + "pem start" + ", action = " + "com.vivo.pem.pstart");
        }
    }

    /**
     * Starts every monitor in runnableMap whose run flag the configuration turned on, and
     * registers it with the I/O and refresh registries after resetting both. It then schedules
     * follow-up work relative to startup: launcher flags after 15 s, the one-shot alarm with event
     * id 1 after 25 s, and versions after 30 s.
     */
    private void startAll() {
        IoRegistry.reset();
        RefreshRegistry.reset();
        ProcCpuTracker.initProcesses();
        for (Entry<String, BaseMonitor> entry : runnableMap.entrySet()) {
            BaseMonitor monitor = entry.getValue();
            // Monitors whose run flag was switched off are still in runnableMap but are neither
            // started nor registered here.
            if (monitor.mRun) {
                monitor.start();
                IoRegistry.register2(monitor);
                RefreshRegistry.register(monitor);
            }
        }
        // runnableMap only holds monitors whose run flag changed, so the property is reset to "0"
        // whenever the configuration did not flip the "ddc" entry.
        if (runnableMap.get("ddc") == null) {
            SystemProperties.set("persist.sys.supportddc", "0");
        }
        // The registry asks this listener for its actions through getBroadcastActions.
        IoRegistry.indexBroadcastActions(this);
        StoredData.init();

        if (ConfigLoader.editMode) {
            PkgConfigWriter.writePkgConfig();
        }
        handler.postDelayed(new AppInfoUpdater(null), 15 * 1000);
        handler.postDelayed(versionRunnable, 30 * 1000);
        // Event id 1 delivered back to onEvent reposts versionRunnable.
        AlarmFacade.setAbsoluteAlarm(2, SystemClock.elapsedRealtime() + 25 * 1000, 1, this);
    }

    /**
     * The hash is masked, but every value reaches the default branch, so the only action requested
     * is the connectivity change.
     */
    @Override
    public String[] getBroadcastActions(int hash) {
        switch (hash & 15) {
            default:
                return new String[]{ConnectivityManager.CONNECTIVITY_ACTION};
        }
    }

    /**
     * Maps a connectivity broadcast to NET_STATE values 0 (none), 1 (Wi-Fi) or 2 (mobile) and
     * notifies every net state item when the value changes. It also keeps WIFI_ON and WIFI_ON_TIME
     * in step and resumes a category update that was waiting for Wi-Fi.
     */
    @Override
    public void noteBroadcast(final String action, final Intent intent) {
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "noteBroadcast action = " + action);
        }
        int newState;
        boolean wifi = false;
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_NONE);
            if (PemCore.isAndroid9) {
                VLog.v("PCFG", "CONNECTIVITY_CHANGE type = " + type);
            }
            // A disconnected network, or a connected one that is neither Wi-Fi nor mobile, leaves
            // the state at 0.
            newState = 0;
            NetworkInfo netInfo = (NetworkInfo) intent.getExtra(ConnectivityManager.EXTRA_NETWORK_INFO, null);
            if (netInfo != null && netInfo.isConnected()) {
                int mtype = netInfo.getType();
                if (PemCore.isAndroid9) {
                    VLog.v("PCFG", "CONNECTIVITY_CHANGE info type = " + mtype);
                }
                if (mtype == ConnectivityManager.TYPE_WIFI) {
                    newState = 1;
                    wifi = true;
                } else if (mtype == ConnectivityManager.TYPE_MOBILE) {
                    newState = 2;
                    wifi = false;
                }
                // Any connected network queues message 3, which refreshes the phone id of the
                // default data subscription.
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }
            int oldState = StateBase.NET_STATE;
            // Listeners receive both the old and the new state, for example 1 then 2 when the
            // device moves from Wi-Fi to mobile data.
            if (newState != oldState) {
                StateBase.NET_STATE = newState;
                int n = IoRegistry.netStateItems.length;
                for (int i = 0; i < n; ++i) {
                    IoRegistry.netStateItems[i].onNetStateChanged(oldState, newState);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteNetState oldState = " + oldState + ", " + "newState = " + newState);
                }
            }

            if (wifi != StateBase.WIFI_ON) {
                StateBase.WIFI_ON = wifi;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "Broadcast State.WIFI_ON = " + StateBase.WIFI_ON + ", " +
                            "mWaitInitAppType = " + waitInitAppType);
                }
                // WIFI_ON_TIME uses the elapsed-realtime clock, and -1 marks Wi-Fi as off.
                if (StateBase.WIFI_ON) {
                    StateBase.WIFI_ON_TIME = SystemClock.elapsedRealtime();
                } else {
                    StateBase.WIFI_ON_TIME = -1;
                }
                // Only a rise to Wi-Fi while a full category update is waiting restarts it; the
                // AppTypeUpdater with no package then clears the waiting flag.
                if (!PemSettings.appTypeDisabled && StateBase.WIFI_ON && waitInitAppType && handler != null) {
                    handler.post(new AppTypeUpdater(null));
                }
            }
        }

    }

    /**
     * Lazy accessor. The unsynchronized null check falls through to the synchronized
     * createInstance, which checks again before building the instance.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Asks the loader to check for downloaded config updates. When no manager exists yet the
     * request is delayed 10 s, but getHandler below creates the manager in that case, so the
     * loader always has a looper.
     */
    public static void scheduleUpdate() {
        long delayMs = 0;
        if (instance == null) {
            delayMs = 10 * 1000;
        }
        final ConfigLoader loader = ConfigLoader.getInstance(getHandler().getLooper());
        if (loader != null) {
            loader.scheduleUpdate(delayMs);
        }
    }

    /**
     * Synchronized, with a second null check, so concurrent first calls build and initialise only
     * one instance.
     */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new ConfigManager();
            instance.initConfig();
        }
    }

    /**
     * Requires that createInstance has run, since it dereferences the instance directly.
     */
    public static void stopAll() {
        // Still stopped means the startup message has not run yet; removing it cancels the pending
        // load and start sequence.
        if (instance.stopped) {
            instance.handler.removeMessages(0);
            return;
        }
        instance.stopped = true;
        // Stops every running monitor in the global registry, not just those in runnableMap.
        for (Entry<String, BaseMonitor> entry : MonitorRegistry.monitors.entrySet()) {
            BaseMonitor monitor = entry.getValue();
            if (monitor.mRun) {
                monitor.stop();
            }
        }
    }

    /**
     * Reads the current active network once at startup and sets NET_STATE and the Wi-Fi or mobile
     * flag the same way noteBroadcast does, notifying net state items on a change. This path only
     * sets the flags to true, while an exception forces WIFI_ON to false.
     */
    private void checkInitNetwork() {
        int newState = 0;
        try {
            final ConnectivityManager connectManager = (ConnectivityManager)
                    PemCore.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                final int networkType = info.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    StateBase.WIFI_ON = true;
                    newState = 1;
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    StateBase.MOBILE_ON = true;
                    newState = 2;
                }
            }
            if (newState != StateBase.NET_STATE) {
                int oldState = StateBase.NET_STATE;
                StateBase.NET_STATE = newState;
                int N = IoRegistry.netStateItems.length;
                for (int i = 0; i < N; i++) {
                    IoRegistry.netStateItems[i].onNetStateChanged(oldState, newState);
                }
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "noteNetState oldState = " + oldState + ", " + "newState = " + newState);
                }
            }
            if (PemCore.isAndroid9) {
                VLog.v("pem", "checkInitNetwork State.WIFI_ON = " + StateBase.WIFI_ON + ", MOBILE_ON = " + StateBase
                        .MOBILE_ON + ", NET_STATE = " + StateBase.NET_STATE);
            }
            // Stores the phone id of the default data subscription; message 3 refreshes it later
            // on connectivity changes.
            StateBase.DATA_PHONE_ID = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
        } catch (Exception e) {
            StateBase.WIFI_ON = false;
            VLog.e("pem", "checkInitNetwork error: ", e);
        }
    }

    /**
     * Startup pass over app categories. It loads cached categories from the app info file for all
     * packages, fixes the refresh time, and tells each app info item about every package that
     * already has a category. It then requests fresh categories over Wi-Fi, retrying in 30 s on
     * failure; without Wi-Fi it sets waitInitAppType so the next Wi-Fi broadcast runs the update.
     */
    private void doGetAppInfo() {
        parseAppInfoCfg(null);
        loadAppInfoUpdateTime();
        // Packages without a source, meaning no cached category, are not announced here.
        for (AppState appInfo : StateBase.AS.values()) {
            if (appInfo == null)
                continue;
            for (Entry<String, StateBase.PackageState> pairEntry : appInfo.serviceMap.entrySet()) {
                StateBase.PackageState info = pairEntry.getValue();
                if (info == null || info.source == null)
                    continue;
                for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                    IoRegistry.appInfoItems[i].onPackageChanged(info, null);
                }
            }
        }
        if (!PemSettings.appTypeDisabled) {
            if (StateBase.WIFI_ON) {
                if (!AppCategoryManager.getInstance().updateAllCategories(StateBase.AS, true)) {
                    handler.postDelayed(new AppTypeUpdater(null), 30 * 1000);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "doGetAppInfo updateAppTypeRun again, delayTime = " + 30000);
                    }
                }
            } else {
                waitInitAppType = true;
                if (PemCore.isAndroid9) {
                    VLog.v("pem", "doGetAppInfo State.WIFI_ON = " + StateBase.WIFI_ON + ", mWaitInitAppType = " +
                            waitInitAppType);
                }
            }
        }

    }

    /**
     * Sets lastUpdateTime only while it still holds the Long.MAX_VALUE sentinel, because
     * parseAppInfoCfg may already have read the stored time. It falls back to the file's
     * modification time; with no file it uses the current time and writes a first
     * "lastupdatetime,,,<ms>" line, so the next periodic refresh comes one updateInterval later.
     */
    private void loadAppInfoUpdateTime() {
        if (lastUpdateTime == Long.MAX_VALUE) {
            File file = new File(CFG_PATH + "pem_app_info.list");
            if (file.exists()) {
                lastUpdateTime = file.lastModified();
            } else {
                lastUpdateTime = System.currentTimeMillis();
                StringBuilder builder = new StringBuilder("lastupdatetime");
                builder.append(",,,");
                builder.append(lastUpdateTime);
                builder.append("\n");
                PkgConfigWriter.writeAppInfoList(null, null, builder.toString(), false);
            }
        }
        if (PemCore.isAndroid9) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (PemCore.isAndroid9) {
                VLog.v("PCFG", "getAppInfoCfgUpdateTime = " + format.format(lastUpdateTime));
            }
        }
    }

    /**
     * Queues category and config work for a new package and then a version refresh for it. Both
     * run in that order on the config handler, and nothing happens before the singleton exists.
     */
    public static void onPkgInstalled(final PackageState pkgState) {
        if (instance != null) {
            instance.handler.post(new InstallPkgUpdater(pkgState));
            instance.handler.post(new

                    VersionUpdater(pkgState));
        }
    }

    /**
     * Hands the package to message 1, which re-parses per-package config for a cloned app on the
     * config thread.
     */
    public static void postCloneConfig(final PackageState pkgState) {
        if (instance == null)
            return;
        instance.handler.sendMessage(instance.handler.obtainMessage(1, pkgState));
    }

    /**
     * Re-applies pem_pkg settings for a single package: built-in first, then the downloaded file,
     * both in clone mode. The package may carry a channel suffix in its name, which parsePkgConfig
     * strips. It then pushes the collected change flags to each affected running monitor, calls
     * onPackageRemoved on every package item with this package, and posts AppInfoUpdater to
     * refresh its launcher flag.
     */
    private void parseClonePkg(
            final PackageState pkgState) {
        // Cleared first so that only changes caused by this package reach noteUpdateConfig below.
        pkgConfigMap.clear();
        TypeUtils.applyEnabled(pkgState);
        final ConfigLoader loader = ConfigLoader.getInstance(handler.getLooper());
        XmlPullParser parser;
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "will to parser " + "R.xml.pem_pkg!");
        }
        parser = PemCore.appContext.getResources().getXml(R.xml.pem_pkg);
        parsePkgConfig(parser, false, pkgState, true);
        parser = loader.getParser("pem_pkg");
        parsePkgConfig(parser, true, pkgState, true);
        for (Entry<String, PkgConfigEntry> pairEntry : pkgConfigMap.entrySet()) {
            final PkgConfigEntry entry = pairEntry.getValue();
            final BaseMonitor config = entry.config;
            if (config.mRun) {
                config.noteUpdateConfig(true, entry.flags);
            }
        }
        for (int i = 0; i < IoRegistry.packageItems.length; ++i) {
            IoRegistry.packageItems[i].onPackageRemoved(pkgState);
        }
        handler.post(new
                AppInfoUpdater(pkgState));
    }

    /**
     * Notifies content observers after a package gains a category. Packages with no non-default
     * audio scene, an order other than 1000 and no special subtype are skipped. Only order 1000
     * also notifies the installedgames URI and, 500 ms later, message 2, which sends the install
     * broadcast.
     */
    private static void notifyProviderForPkg(final PackageState pkgState) {
        try {
            if (PemCore.isAndroid9) {
                VLog.d("PemProvider", "notifyPemProviderChanged:  pkg.info.superTypeId = "
                        + pkgState.source.order + ", pkg.info.typeId = " + pkgState.source.level +
                        ", pkgname = " + pkgState.packageName);
            }
            boolean isspecial = false;
            // The subtype scan applies only when the level is 100 and runs from the last id down
            // to the first, stopping at the first 13 or 190.
            if (100 == pkgState.source.level && pkgState.source.ids != null) {
                for (int i = pkgState.source.ids.length; i > 0; i--) {
                    if (13 == pkgState.source.ids[i - 1] || 190 == pkgState.source.ids[i - 1]) {
                        isspecial = true;
                        break;
                    }
                }
            }
            if (PemCore.isAndroid9) {
                VLog.d("PemProvider", "notifyPemProviderChanged:  video app needNotify = " + isspecial);
            }
            if ((pkgState.processRecordState.sceneState.audioType == null || pkgState.processRecordState.sceneState.audioType == SceneConfig.DEFAULT_SCENE)
                    && pkgState.source.order != 1000 && !isspecial) {
                return;
            }
            ContentResolver cResolver = PemCore.appContext.getContentResolver();
            if (cResolver != null) {
                cResolver.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgamesandvideos"),
                        null);
                if (pkgState.source.order != 1000)
                    return;
                cResolver.notifyChange(Uri.parse("content://com.vivo.pem.provider/installedgames"), null);
                instance.handler.sendMessageDelayed(
                        instance.handler.obtainMessage(2, pkgState), 500);
            }
        } catch (Exception e) {
            VLog.e("PemProvider", "PemProvider notify change  error:", e);

        }
    }

    /**
     * Parses pem_process. A "process" or "proc" tag selects a process record, and the tags that
     * follow are monitor names whose attributes configure that record, until the next process tag.
     * "select" tags switch whole blocks on or off, and "addpkg" tags create package states. With
     * force, a record is only reconfigured when the tag's ver is higher than the one stored in
     * record.flags. With clear, the new records are reattached to the live pids afterwards.
     */
    private void parseProcessConfig(XmlPullParser parser, boolean force, boolean clear) {
        if (parser == null)
            return;
        boolean matching = true;
        boolean siCatchProcess = false;
        boolean matchOtherProcess = false;
        ProcessRecord currentRecord = null;
        Map<String, ProcessRecord> siRecords = new HashMap<>();
        Map<String, ProcessRecord> otherSiRecords = new HashMap<>();
        try {
            String tagName;
            // The document must start with a "device" root element; otherwise XmlUtils throws and
            // the catch below logs the error.
            XmlUtils.beginDocument(parser, "device");
            while (true) {
                XmlUtils.nextElement(parser);
                tagName = parser.getName();
                if (tagName == null) {
                    break;
                }
                // The select result gates every following tag until the next select tag.
                if (tagName.equals("select")) {
                    matching = PemUtils2.parseXmlConfig(parser);
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "select" + " to " + matching);
                    }
                    continue;
                }

                if (!matching) {
                    continue;
                }
                if (tagName.equals("process") || tagName.equals("proc")) {
                    String sysAppName = parser.getAttributeValue(null, "name");
                    if (sysAppName != null) {
                        matchOtherProcess = parser.getAttributeValue(null, "other") != null;
                        // "all" picks one of the two shared records; the presence of an "other"
                        // attribute, whatever its value, chooses the record for other apps over
                        // the one for system apps.
                        if ("all".equals(sysAppName)) {
                            if (matchOtherProcess) {
                                currentRecord = PemStateManager.allOtherRecord;
                            } else {
                                currentRecord = PemStateManager.allSystemRecord;
                            }
                        } else if (matchOtherProcess) {
                            currentRecord = PemStateManager.getOrCreateOtherApp(sysAppName);
                            if (clear) {
                                otherSiRecords.put(sysAppName, currentRecord);
                            }
                        } else {
                            currentRecord = PemStateManager.getAppCacheByName(sysAppName);
                            if (clear) {
                                siRecords.put(sysAppName, currentRecord);
                            }
                        }
                        // Example: a record at version 4 accepts a downloaded tag with ver="5" and
                        // stores 5, while ver="4", or no ver at all (-1), leaves siCatchProcess
                        // false so its monitor tags are skipped.
                        if (force) {
                            int ver = -1;
                            String verStr = parser.getAttributeValue(null, "ver");
                            if (verStr != null) {
                                ver = Integer.valueOf(verStr);
                            }
                            if (ver > currentRecord.flags) {
                                currentRecord.flags = ver;
                            } else {
                                siCatchProcess = false;
                                continue;
                            }
                        } else {
                            // Built-in entries always apply and stamp the record with the device
                            // level, which a downloaded version must then beat.
                            currentRecord.flags = PemCore.deviceLevel;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("PCFG", "find " + sysAppName + ", ver = " + currentRecord.flags);
                        }
                        siCatchProcess = true;
                        continue;
                    }
                    siCatchProcess = false;
                    continue;
                }

                // The package is only created when it is unknown and both name and uid are given;
                // a non-numeric uid is silently ignored.
                if (tagName.equals(addPkgKey)) {
                    String pkgName = parser.getAttributeValue(null, nameKey);
                    String uidStr = parser.getAttributeValue(null, "uid");
                    PackageState pkgState = PemStateManager.getPkgStateByName(pkgName);
                    if (pkgState == null && uidStr != null && pkgName != null) {
                        try {
                            int uid = Integer.valueOf(uidStr);
                            StateBase.PackageState processInfo = PemStateManager.obtainPkgState(uid, pkgName, false, null);
                            // uids below 10000 are system uids on Android, so these packages are
                            // excluded from periodic category refresh.
                            if (uid < 10000 && processInfo != null) {
                                processInfo.categoryUpdatable = false;
                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PCFG", pkgName + " will add to" + " uid = " + uid + ", because " +
                                        "config it!");
                            }
                        } catch (Exception e) {
                        }
                    }
                    continue;
                }
                if (!siCatchProcess) {
                    continue;
                }
                // When both attributes are present, the platform result replaces the model result
                // instead of combining with it.
                String model = parser.getAttributeValue(null, "model");
                boolean accepted = true;
                if (model != null) {
                    accepted = PemCore.containsToken(PemCore.deviceType, model);
                }
                model = parser.getAttributeValue(null, "platform");
                if (model != null) {
                    accepted = PemCore.containsToken(PemCore.platform, model);
                }
                if (accepted) {
                    // A tag that names no registered monitor is ignored, as is an empty flags
                    // result.
                    final BaseMonitor monitor = MonitorRegistry.monitors.get(tagName);
                    if (monitor != null) {
                        int flags = parseProcessAttrs(monitor, parser, currentRecord, clear);
                        if (flags != 0) {
                            recordConfigChange(flags, tagName, monitor);
                        }
                    }
                }
            }
            // On a reload (clear), the new records are reattached to live pids whose label equals
            // the record name. Plain records go to AS entries with uid below 10000,
            // "other" records to entries at 10000 or above.
            if (siRecords.size() > 0) {
                Iterator<Entry<String, ProcessRecord>> iterator = siRecords.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, ProcessRecord> entry = iterator.next();
                    String packageName = entry.getKey();
                    ProcessRecord info = entry.getValue();
                    if (packageName == null || info == null) {
                        continue;
                    }
                    for (AppState appInfo : StateBase.AS.values()) {
                        if (appInfo == null || appInfo.uid >= 10000) continue;
                        for (Entry<Integer, PidRecord> pairEntry : appInfo.pidMap.entrySet()) {
                            PidRecord pidRecord = pairEntry.getValue();
                            if (pidRecord == null || !packageName.equals(pidRecord.label)) {
                                continue;
                            }
                            pidRecord.info = info;
                        }
                    }
                }
            }
            if (otherSiRecords.size() > 0) {
                Iterator<Entry<String, ProcessRecord>> iterator = otherSiRecords.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, ProcessRecord> entry = iterator.next();
                    String packageName = entry.getKey();
                    ProcessRecord info = entry.getValue();
                    if (packageName == null || info == null) {
                        continue;
                    }
                    for (AppState appInfo : StateBase.AS.values()) {
                        if (appInfo == null || appInfo.uid < 10000) continue;
                        for (Entry<Integer, PidRecord> pairEntry : appInfo.pidMap.entrySet()) {
                            PidRecord pidRecord = pairEntry.getValue();
                            if (pidRecord == null || !packageName.equals(pidRecord.label)) {
                                continue;
                            }
                            pidRecord.info = info;
                        }
                    }
                }
            }
        } catch (Exception e) {
            VLog.e("PCFG", "parserProcessConfig error:", e);
        }
    }

    /**
     * Creates the singleton on first use, which also starts its thread, so callers always get a
     * handler.
     */
    public static Handler getHandler() {
        if (instance == null) {
            createInstance();
        }
        return instance.handler;
    }

    /**
     * Reads cached categories from the app info file. Each line is "name,,,description,,,level"
     * with optional extra ",,,id" fields for subtypes, or the "lastupdatetime,,,<ms>" line. With a
     * null package, every known package that is not fixed with an existing category is filled in;
     * otherwise only the line for that package applies. A line that fails to parse resets that
     * package's source to null.
     */
    private void parseAppInfoCfg(PackageState pkgState) {
        String[] data;
        boolean findAll = pkgState == null;
        BufferedReader reader = null;
        try {
            String line;
            File file = new File(CFG_PATH + "pem_app_info.list");
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                // A line "com.example,,,Games,,,100,,,13" yields description "Games", level 100
                // and ids [13].
                data = line.split(",,,");
                if (data[0] == null) continue;
                if (data.length < 3) {
                    // the update time line is only taken while no package has been matched yet
                    if (pkgState == null && data.length == 2 && "lastupdatetime".equals(data[0])) {
                        try {
                            lastUpdateTime = Long.valueOf(data[1]);
                        } catch (Exception ignore) {
                        }
                    }
                    continue;
                }
                try {
                    if (findAll) {
                        pkgState = PemStateManager.getPkgStateByName(data[0]);
                        // Packages pinned by a fix attribute keep the category from config and
                        // ignore the cached one.
                        if (pkgState == null || (pkgState.source != null && pkgState.fixed)) {
                            continue;
                        }
                    } else if (!pkgState.packageName.equals(data[0])) {
                        continue;
                    }
                    if (pkgState.source == null) {
                        pkgState.source = new AppCategoryManager.PackageCategoryInfo(data[0]);
                    }
                    pkgState.source.description = data[1];
                    pkgState.source.level = Integer.valueOf(data[2]);
                    // Fields from index 3 on become the id array: 6 fields give 3 ids at positions
                    // 0 to 2.
                    if (data.length > 3) {
                        pkgState.source.ids = new int[data.length - 3];
                        for (int i = 3; i < data.length; ++i) {
                            pkgState.source.ids[i - 3] = Integer.valueOf(data[i]);
                        }
                    }
                    // mapType runs once the raw fields are in place, so it sees the final level
                    // and ids.
                    AppCategoryManager.mapType((AppCategoryManager.PackageCategoryInfo) pkgState
                            .source);
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "parserAppInfoCfg info = " + " " + pkgState.source.toString());
                    }
                } catch (Exception e) {
                    if (pkgState != null) {
                        pkgState.source = null;
                    }
                    VLog.e("PCFG", "parser " + line + " error!", e);
                }
            }

        } catch (Exception e) {

            VLog.e("PCFG", "parserAppInfoCfg error:", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

    }

    /**
     * Broadcast sent by message 2, carrying the uid and package name, to every user without a
     * permission requirement.
     */
    private void sendGameInstalled(final PackageState pkgState) {
        Intent intent = new Intent("com.vivo.pem.gameinstalled");
        intent.putExtra("uid", pkgState.appState.uid);
        intent.putExtra("packagename", pkgState.packageName);
        PemCore.appContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "sendBroadcast for gamecube " + ", action = " + "com.vivo.pem.gameinstalled");
        }
    }

    /**
     * Event 0 is the id used with the daily alarm, and event 1 the id that startAll passes to its
     * one-shot alarm.
     */
    @Override
    public void onEvent(int eventId, int arg2, long arg3) {
        switch (eventId) {
            case 0:
                // When the interval has passed, the refresh starts after a random delay within
                // randomHours; with 12 hours, Math.random() 0.25 gives 10,800,000 ms (3 hours).
                // AppTypeCycleUpdater checks the interval again before doing any work.
                if (System.currentTimeMillis() - lastUpdateTime >= updateInterval) {
                    double delayMs = Math.random() * (randomHours * 3600 * 1000);
                    handler.postDelayed(new AppTypeCycleUpdater(), (long) delayMs);
                }
                // The daily alarm is re-armed every time so the check repeats.
                AlarmFacade.setDailyAlarm(true, 0, this, 0);
                break;
            case 1:
                // Removing first keeps at most one pending copy of the shared version refresh.
                handler.removeCallbacks(versionRunnable);
                handler.post(versionRunnable);
                break;
            default:
                break;
        }
    }

    /**
     * Applies downloaded config files that changed after startup. Only names present in obsfiles
     * are re-parsed, and only with update set, so each file must carry versions above the ones
     * already applied. Built-in resources are not read again. Monitors whose run flag flipped are
     * then started or stopped, and monitors with changed settings that were not just started get
     * noteUpdateConfig(false, flags).
     */
    public void reloadConfigs(HashMap<String, String> obsfiles, ConfigLoader loader) {
        // Reloads before the startup sequence, or after stopAll, are dropped; an empty map also
        // returns before anything is cleared.
        if (stopped) {
            return;
        }
        int obsSize = obsfiles.size();
        if (obsSize < 1) {
            return;
        }
        // Both maps are cleared so that the loops below act only on this reload's changes.
        pkgConfigMap.clear();
        runnableMap.clear();
        XmlPullParser parser;
        if (obsfiles.get("pem_global") != null) {
            parser = loader.getParser("pem_global");
            parseModelConfig(parser, true, true);
        }

        if (obsfiles.get("pem_model") != null) {
            parser = loader.getParser("pem_model");
            parseModelConfig(parser, true, true);
        }

        if (obsfiles.get("pem_ply") != null) {
            parser = loader.getParser("pem_ply");
            parsePolicyConfig(parser, true, true, "scene");
        }
        if (obsfiles.get("pem_eco") != null) {
            parser = loader.getParser("pem_eco");
            parsePolicyConfig(parser, true, false, "eco");
        }

        if (obsfiles.get("pem_map") != null) {
            parser = loader.getParser("pem_map");
            AppCategoryManager.getInstance().parseModelConfig(parser, true);
        }

        if (obsfiles.get("pem_process") != null) {
            parser = loader.getParser("pem_process");
            parseProcessConfig(parser, true, true);
        }

        if (obsfiles.get("pem_pkg") != null) {
            parser = loader.getParser("pem_pkg");
            parsePkgConfig(parser, true, null, true);
        }

        // Unlike startAll, monitors switched off by the new config are stopped here.
        for (Entry<String, BaseMonitor> pairEntry : runnableMap.entrySet()) {
            final BaseMonitor monitor = pairEntry.getValue();
            if (monitor.mRun) {
                monitor.start();
                IoRegistry.register2(monitor);
                RefreshRegistry.register(monitor);
            } else {
                monitor.stop();
            }
        }

        // A monitor started just above is skipped because start already picks up its new
        // configuration.
        for (Entry<String, PkgConfigEntry> pairEntry : pkgConfigMap.entrySet()) {
            final PkgConfigEntry entry = pairEntry.getValue();
            final BaseMonitor monitor = entry.config;
            if (monitor.mRun && runnableMap.get(monitor.getTag()) == null) {
                entry.config.noteUpdateConfig(false, entry.flags);
            }
        }
    }

    /**
     * Applies the attributes of a "global" element. Known names set thresholds, intervals and
     * flags held elsewhere, and any other name matching a registered monitor turns that monitor on
     * (value > 0) or off. Only real flips are recorded in runnableMap. A non-numeric value throws
     * NumberFormatException, which ends the current parse in the caller's catch.
     */
    private void parseGlobalAttrs(
            XmlPullParser parser, boolean isUser) throws NumberFormatException {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            boolean z = true;
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (!(name == null || value == null)) {
                // The "version" attribute sets PemCore.deviceLevel, which later built-in model,
                // process and package entries use as their version.
                if (versionKey.equals(name)) {
                    PemCore.deviceLevel = Integer.valueOf(value);
                } else if (typeUpdateKey.equals(name)) {
                    // Days to ms minus 10 minutes: "15" gives (1,296,000 - 600) * 1000 =
                    // 1,295,400,000.
                    updateInterval = (Long.valueOf(value) * 24 * 3600 - 10 * 60) * 1000;
                } else if (downloadKey.equals(name)) {
                    // Kilobytes to bytes: "100" gives 102,400.
                    PemStateManager.smallThresholdBytes = Long.valueOf(value) * 1024;
                } else if (bgDownloadFgFreezeKey.equals(name)) {
                    // Kilobytes times 30: "100" gives 100 * 1024 * 30 = 3,072,000 bytes.
                    PemStateManager.largeThresholdBytes = Long.valueOf(value) * 1024 * 30;
                } else if (netServerEnableKey.equals(name)) {
                    netServerEnable = Integer.valueOf(value);
                    // isUser is the caller's clear flag, so the value is pushed at once only on a
                    // reload; at startup message 0 pushes it after parsing.
                    if (isUser) {
                        setNetworkStateEnable(netServerEnable);
                    }
                }
                else if (localCityKey.equals(name)) {
                    // Any value of 0 or less turns it off, anything above turns it on.
                    if (Integer.valueOf(value) <= 0)
                        z = false;
                    PemCore.inBackground = z;
                } else if ("cityTime".equals(name)) {
                    // Seconds to ms: "60" gives 60,000.
                    PemCore.intervalMs = Integer.valueOf(value) * 1000;
                } else if (randomKey.equals(name)) {
                    randomHours = Long.valueOf(value);
                } else if ("saveBgPowerDataCycle".equals(name)) {
                    // Taken as ms with no conversion, unlike the second-based entries around it.
                    saveBgPowerDataCycle = Integer.valueOf(value);
                } else if ("tempDelay".equals(name)) {
                    TemperatureMonitor.tempIntervalMs = Long.valueOf(value) * 1000;
                } else if (weakNetKey.equals(name)) {
                    // Up to six comma-separated integers fill WEAK_NET from index 0; with "1,2,3"
                    // only indices 0 to 2 change and the rest keep their previous values, while
                    // extra values past the sixth are ignored.
                    String[] arr = value.split(",");
                    int limit = arr.length < 6 ? arr.length : 6;
                    for (int j = 0; j < limit; ++j) {
                        StateBase.WEAK_NET[j] = Integer.valueOf(arr[j]);
                    }
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "parserModelGlobalItem " + "LTE:" + StateBase.WEAK_NET[0] + ", " + "EVDO:" +
                                StateBase.WEAK_NET[1] + ", " + "WCDMA:" + StateBase.WEAK_NET[2] + ", " + "TDSCDMA:" +
                                StateBase.WEAK_NET[3] + ", " + "CDMA:" + StateBase.WEAK_NET[4] + ", " + "GSM:" +
                                StateBase.WEAK_NET[5]);
                    }
                } else {
                    // Example: an attribute matching a registered monitor's name with "0" disables
                    // a running monitor and records the flip; "1" on an already running monitor
                    // changes nothing and is not recorded.
                    final BaseMonitor monitor = MonitorRegistry.monitors.get(name);
                    if (monitor != null) {
                        if (Integer.valueOf(value) <= 0) {
                            z = false;
                        }
                        if (z != monitor.mRun) {
                            monitor.mRun = z;
                            runnableMap.put(name, monitor);
                        }
                    }
                }
                if (PemCore.isAndroid9) {
                    VLog.v("PCFG", "parserModelGlobalItem " + name + " = " + value);
                }
            }
        }
    }


    /**
     * Copies the version name and decides whether the package counts as system: the FLAG_SYSTEM
     * bit, a metadata "author" value ending in a fixed suffix (compared in lower case), or a
     * package name starting with one of two fixed prefixes.
     */
    private static void fillPkgInfo(PackageInfo pkgInfo, StateBase.PackageState info) {
        info.version = pkgInfo.versionName;
        if (pkgInfo.applicationInfo != null) {
            info.isSystem = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        }
        if (!info.isSystem && pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.metaData != null) {
            String author = pkgInfo.applicationInfo.metaData.getString("author");
            if (author != null && author.toLowerCase().endsWith("vivo")) {
                info.isSystem = true;
            }
        }
        if (!info.isSystem && (info.packageName.startsWith("com.vivo") || info.packageName.startsWith("com.bbk"))) {
            info.isSystem = true;
        }
    }

    /**
     * Parses pem_global or pem_model. "model" tags open sections: the one whose name equals
     * PemCore.deviceType, or a "global" section whose ver is above modelVersion. Tags inside an
     * open section are either a "global" element of attributes or monitor tags carrying global
     * monitor settings. Sections with any other name are skipped.
     */
    private void parseModelConfig(final XmlPullParser parser, boolean update, boolean clear) {
        if (parser == null) {
            return;
        }
        boolean matchGlobal = false;
        boolean matching = true;
        // true while the current model section belongs neither to this device nor to a newer global section
        boolean skipSection = true;
        try {
            String tagName;
            XmlUtils.beginDocument(parser, "device");
            while (true) {
                XmlUtils.nextElement(parser);
                tagName = parser.getName();
                if (tagName == null) {
                    break;
                }
                if (tagName.equals("select")) {
                    matching = PemUtils2.parseXmlConfig(parser);
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "select" + " to " + matching);
                    }
                    continue;
                }

                if (!matching) {
                    continue;
                }
                if (tagName.equals(modelKey)) {
                    // Once the device section has been found, the next model tag ends the parse,
                    // so anything after the device section is never read.
                    if (matchGlobal) break;
                    tagName = parser.getAttributeValue(null, nameKey);
                    if (PemCore.deviceType.equals(tagName)) {
                        matchGlobal = true;
                        if (update) {
                            int ver = -1;
                            String verStr = parser.getAttributeValue(null, verKey);
                            if (verStr != null) {
                                ver = Integer.valueOf(verStr);
                            }
                            // On the downloaded pass the device section must be strictly newer;
                            // with curModelVersion 3, ver="3" or a missing ver (-1) stops parsing
                            // the whole file.
                            if (curModelVersion >= ver) {
                                if (PemCore.isAndroid9) {
                                    VLog.v("PCFG", "parserModelConfig find Model = " + tagName + " but ver " +
                                            "= " + ver + ", and curVersion = " + curModelVersion + ", so break " +
                                            "parser cfg!");
                                }
                                break;
                            }
                            curModelVersion = ver;
                        } else {
                            curModelVersion = PemCore.deviceLevel;
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("PCFG", "parserModelConfig find Model = " + tagName + " ver = " + curModelVersion);
                        }
                    } else if (globalKey.equals(tagName)) {
                        int ver = -1;
                        String verStr = parser.getAttributeValue(null, verKey);
                        if (verStr != null) {
                            ver = Integer.valueOf(verStr);
                        }
                        // Example: with modelVersion 2, a global section with ver="4" is applied
                        // and stores 4, while ver="2" is passed over.
                        if (modelVersion < ver) {
                            modelVersion = ver;
                            if (PemCore.isAndroid9) {
                                VLog.v("PCFG", "parserModelConfig find Model = " + "common" + ", " +
                                        "version = " + ver);
                            }
                        } else continue;
                    } else {
                        skipSection = true;
                        continue;
                    }
                    skipSection = false;
                } else {
                    if (skipSection) {
                        continue;
                    }
                    // The caller's clear flag is passed on as isUser, so net_server_enable is
                    // pushed immediately only on reloads.
                    if (tagName.equals(globalKey)) {
                        parseGlobalAttrs(parser, clear);
                        continue;
                    }
                    BaseMonitor monitor = MonitorRegistry.monitors.get(tagName);
                    if (monitor != null) {
                        int flags = parseProcessAttrs(monitor, parser, null, clear);
                        if (flags != 0) {
                            recordConfigChange(flags, tagName, monitor);
                        }
                    }
                }
            }

        } catch (Exception e) {
            VLog.v("PCFG", "parserModelConfig error:", e);
        }
    }

    /**
     * Sends each attribute of a monitor tag to the monitor's parserConfigBase for the given
     * package, skipping the model and platform filters. The returned change flags are OR-ed
     * together and returned.
     */
    private int parseConfigAttrs(BaseMonitor monitor, XmlPullParser parser, PackageState pkgState, boolean update) {
        int flags = 0;
        int count = parser.getAttributeCount();
        StringBuilder logBuilder = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (!(name == null || value == null || name.equals("model") || name.equals("platform"))) {
                flags |= monitor.parserConfigBase(name, value, pkgState, update);
                logBuilder.append(" ");
                logBuilder.append(name);
                logBuilder.append(" = ");
                logBuilder.append(value);
                logBuilder.append(";");
                // The break in the debug log depends on the attribute index, so skipped attributes
                // still count toward each group of ten.
                if ((i + 1) % 10 == 0) {
                    logBuilder.append("\n");
                }
            }
        }
        if (count > 0 && PemCore.isAndroid9) {
            VLog.v("PCFG", "parserConfig " + monitor.getTag() + ":" + logBuilder.toString());
        }
        return flags;
    }

    /**
     * Like parseConfigAttrs, but a null record sends attributes to the monitor's global config,
     * while a process record sends them to its per-record config. The OR of the returned flags is
     * what recordConfigChange stores, for example 1 | 4 = 5.
     */
    private int parseProcessAttrs(BaseMonitor monitor, XmlPullParser parser, ProcessRecord appRecord, boolean update) {
        int flags = 0;
        int count = parser.getAttributeCount();
        StringBuilder logBuilder = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (!(name == null || value == null || name.equals("model") || name.equals("platform"))) {
                int flags2;
                if (appRecord == null) {
                    flags2 = monitor.parserGlobalConfig(name, value, update);

                } else {
                    flags2 = monitor.parserConfigBase(name, value, appRecord, update);
                }
                flags |= flags2;
                logBuilder.append(" ");
                logBuilder.append(name);
                logBuilder.append(" = ");
                logBuilder.append(value);
                logBuilder.append(";");
                if ((i + 1) % 10 == 0) {
                    logBuilder.append("\n");
                }
            }
        }
        if (count > 0 && PemCore.isAndroid9) {
            VLog.v("PCFG", "parserConfig " + monitor.getTag() + ":" + logBuilder.toString());
        }
        return flags;
    }

    /**
     * Installs a new category on a package and on its clone parent, if it has one. When listeners
     * are to be told, they are told only if the package had no category or its current one matches
     * the new one; in the second case they get a pair with tag 1 holding the new and old info. The
     * source is assigned in every case.
     */
    private void applyAppInfo(PackageState pkgState, AppCategoryManager.PackageCategoryInfo info, boolean updateListeners) {
        if (updateListeners) {
            PidPair pair = null;
            if (pkgState.source != null) {
                // The pair is built before the source is replaced, so it still holds the previous
                // category.
                if (pkgState.source.matches(info)) {
                    pair = PidPair.of(1, info, pkgState.source);
                }
            }
            if (pkgState.source == null || pair != null) {
                pkgState.source = info;
                for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                    IoRegistry.appInfoItems[i].onPackageChanged(pkgState, pair);
                }
                if (pkgState.parent != null) {
                    pkgState.parent.source = pkgState.source;
                    for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                        IoRegistry.appInfoItems[i].onPackageChanged(pkgState.parent, pair);
                    }
                }
            }
        }
        // Reached after the branch too, so the category changes even when listeners were not told.
        pkgState.source = info;
        if (pkgState.parent != null) {
            pkgState.parent.source = pkgState.source;
        }
    }

    /**
     * Keeps one entry per monitor tag and ORs in new flags, so two tags for the same monitor with
     * flags 2 and 8 leave 10.
     */
    private void recordConfigChange(int flags, String key, BaseMonitor monitor) {
        PkgConfigEntry entry = pkgConfigMap.get(key);
        if (entry == null) {
            entry = new PkgConfigEntry(monitor);
            pkgConfigMap.put(key, entry);
        }
        entry.flags |= flags;
    }

    /**
     * if pkg == null, parser base global config and all packages
     * else just parser pkg config
     */
    private void parsePkgConfig(
            XmlPullParser parser, boolean update, PackageState pkg, boolean clone) {
        // A clone pass with a given package matches only the pkg tag whose name equals the package
        // name without its channel suffix. Otherwise each pkg tag is matched against the package
        // with that exact name plus its multi-channel variants.
        if (parser == null)
            return;
        boolean matching = true;
        boolean onlyOneApp = false;
        String target = null;
        if (pkg != null) {
            onlyOneApp = true;
        }
        if (onlyOneApp) {
            int idx = PemStateObserver.findChannelSuffixIndex(pkg.packageName);
            if (idx > 0) {
                target = pkg.packageName.substring(0, idx);
            } else {
                target = pkg.packageName;
            }
        }
        boolean matchPkg = false;
        List<PackageState> pkgStates = null;
        try {
            String tagName;
            XmlUtils.beginDocument(parser, "device");
            while (true) {
                XmlUtils.nextElement(parser);
                tagName = parser.getName();
                if (tagName == null) {
                    break;
                }
                if (tagName.equals("select")) {
                    matching = PemUtils2.parseXmlConfig(parser);
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "select" + " to " + matching);
                    }
                    continue;
                }

                if (!matching) {
                    continue;
                }
                if (tagName.equals("pkg")) {
                    String pkgName = parser.getAttributeValue(null, nameKey);
                    if (pkgName != null) {
                        if (onlyOneApp) {
                            if (!pkgName.equals(target)) {
                                matchPkg = false;
                                continue;
                            }
                        } else {
                            // When no package has the exact name, the last channel variant becomes
                            // the primary package and the remaining variants are handled as
                            // extras.
                            pkg = PemStateManager.getPkgStateByName(pkgName);
                            pkgStates = PemStateManager.getMultiChannelPkgs(pkgName);
                            if (pkgStates != null && pkgStates.size() > 0 && pkg == null) {
                                pkg = pkgStates.remove(pkgStates.size() - 1);
                            }
                        }
                        if (pkg != null) {
                            int ver = -1;
                            String verStr;
                            // On the downloaded pass a pkg tag applies only if its ver is above
                            // the package's stored level, for example ver="6" over level 5;
                            // otherwise its child tags are skipped.
                            if (update) {
                                verStr = parser.getAttributeValue(null, verKey);
                                if (verStr != null) {
                                    ver = Integer.parseInt(verStr);
                                }
                                if (ver <= pkg.processRecordState.level) {
                                    matchPkg = false;
                                    continue;
                                }
                            } else {
                                ver = PemCore.deviceLevel;
                            }
                            // A fix value above 0 pins the package, so cached and periodically
                            // refreshed categories no longer replace this one.
                            verStr = parser.getAttributeValue(null, "fix");
                            if (verStr != null) {
                                pkg.fixed = Integer.parseInt(verStr) > 0;
                            }
                            // The channel variants share the fix flag and version of the primary
                            // package.
                            syncFixFlags(pkgStates, pkg, ver);
                            // A category is built from the tag's app, type and subType attributes
                            // when the package has none, or when a pinned package is being updated
                            // from the downloaded file; a missing type attribute makes parseInt
                            // throw and ends the whole parse.
                            if (pkg.source == null || (pkg.fixed && update)) {
                                AppCategoryManager.PackageCategoryInfo info = new AppCategoryManager
                                        .PackageCategoryInfo(pkgName);
                                info.description = parser.getAttributeValue(null, "app");
                                info.level = Integer.parseInt(parser.getAttributeValue(null,
                                        "type"));
                                String subTypeStr = parser.getAttributeValue(null, "subType");
                                if (subTypeStr != null) {
                                    String[] subTypes = subTypeStr.split(",");
                                    info.ids = new int[subTypes.length];
                                    for (int i = 0; i < subTypes.length; i++) {
                                        info.ids[i] = Integer.parseInt(subTypes[i]);
                                    }
                                }
                                AppCategoryManager.mapType(info);
                                if (PemCore.isAndroid9) {
                                    VLog.v("PCFG", pkg.packageName + ", type = " + info.level + ", subType = "
                                            + subTypeStr + ", fix = " + pkg.fixed);
                                }
                                // Listeners are told only in clone mode while matching all
                                // packages.
                                applyAppInfo(pkg, info, clone && !onlyOneApp);
                                applyAppInfoList(pkgStates, info, clone && !onlyOneApp, subTypeStr);

                            }
                            if (PemCore.isAndroid9) {
                                VLog.v("PCFG", "find " + pkgName + ", ver = " + ver);
                            }
                            // The stored level is what the next downloaded pass compares its ver
                            // against.
                            pkg.processRecordState.level = ver;
                            matchPkg = true;
                            continue;
                        }
                        matchPkg = false;
                    }
                    matchPkg = false;
                } else {
                    // Tags under a pkg element that did not match, or whose version was too old,
                    // are skipped up to the next pkg tag.
                    if (!matchPkg)
                        continue;
                    String model = parser.getAttributeValue(null, "model");
                    boolean accepted = true;
                    if (model != null) {
                        accepted = PemCore.containsToken(PemCore.deviceType, model);
                    }
                    model = parser.getAttributeValue(null, "platform");
                    if (model != null) {
                        accepted = PemCore.containsToken(PemCore.platform, model);
                    }
                    if (accepted) {
                        BaseMonitor monitor = MonitorRegistry.monitors.get(tagName);
                        if (monitor != null) {
                            int flags = parseConfigAttrs(monitor, parser, pkg, clone);
                            if (flags != 0) {
                                recordConfigChange(flags, tagName, monitor);
                            }
                            // A cloned package's settings are applied a second time to its parent
                            // package state.
                            if (pkg.parent != null) {
                                if (PemCore.isAndroid9) {
                                    VLog.v("PCFG", "parser for clone uid " + pkg.parent.mainState.uid
                                            + ", srcUid = " + pkg.appState.uid);
                                }
                                flags = parseConfigAttrs(monitor, parser, (PackageState) pkg.parent, clone);
                                if (flags != 0) {
                                    recordConfigChange(flags, tagName, monitor);
                                }
                            }
                            // The same attributes are applied to each remaining channel variant of
                            // the package.
                            parsePkgConfigList(pkgStates, monitor, parser, clone, tagName);

                        } else if (globalKey.equals(tagName)) {
                            // A "global" tag inside a pkg block sets note and flags on that
                            // package.
                            parsePkgGlobalAttrs(parser, pkg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            VLog.e("PCFG", "parserPkgConfig error:", e);
        }
    }

    /**
     * Applies one monitor tag to every extra channel variant and, where present, to its clone
     * parent, recording the change flags under the tag name. Nothing happens for a null or empty
     * list.
     */
    private void parsePkgConfigList(
            List<PackageState> pkgStates, BaseMonitor monitor, XmlPullParser parser, boolean clone, String configName) {
        if (pkgStates == null || pkgStates.size() <= 0) {
            return;
        }
        for (PackageState extraPkg : pkgStates) {
            BaseMonitor baseMonitor = monitor;
            int flags = parseConfigAttrs(baseMonitor, parser, extraPkg, clone);
            if (flags != 0) {
                recordConfigChange(flags, configName, baseMonitor);
            }
            if (extraPkg.parent != null) {
                if (PemCore.isAndroid9) {
                    VLog.v("PCFG", "parser for clone uid " + extraPkg.parent.mainState.uid + ", srcUid = "
                            + extraPkg.appState.uid);
                }
                StateBase.PackageState processInfo = extraPkg.parent;
                flags = parseConfigAttrs(monitor, parser, (PackageState) processInfo, clone);
                if (flags != 0) {
                    recordConfigChange(flags, configName, monitor);
                }
            }
        }
    }

    /**
     * Installs the same category on every extra channel variant, using the same listener rule as
     * for the primary package.
     */
    private void applyAppInfoList(
            List<PackageState> pkgStates, AppCategoryManager.PackageCategoryInfo info, boolean updateListeners,
            String type) {
        if (pkgStates == null || pkgStates.size() <= 0) {
            return;
        }
        for (PackageState extraPkg : pkgStates) {
            if (PemCore.isAndroid9) {
                VLog.v("PCFG", extraPkg.packageName + ", type = " + info.level + ", subType = "
                        + type + ", fix = " + extraPkg.fixed);
            }
            applyAppInfo(extraPkg, info, updateListeners);
        }
    }

    /**
     * Copies the primary package's fix flag and version to each extra channel variant, so later
     * version checks treat them alike.
     */
    private void syncFixFlags(List<PackageState> pkgStates, PackageState pkg, int ver) {
        if (pkgStates == null || pkgStates.size() <= 0) {
            return;
        }
        for (PackageState extraPkg : pkgStates) {
            extraPkg.fixed = pkg.fixed;
            extraPkg.processRecordState.level = ver;
        }
    }

    /**
     * Hands each attribute of a package-level global tag to setGlobalValue, skipping null names or
     * values and the model and platform filters.
     */
    private void parsePkgGlobalAttrs(XmlPullParser parser, PackageState pkgState) {
        String name;
        String value;
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            name = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);
            if (name != null) {
                if (value != null) {
                    if (!name.equals("model") && !name.equals("platform")) {
                        setGlobalValue(name, value, pkgState);
                        if (PemCore.isAndroid9) {
                            VLog.v("PCFG", "global: " + name + " = " + value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates a policy file to the listener registered under the given tag, once the parser is
     * positioned on the "device" root. Without such a listener the file is not read, and any
     * exception is logged.
     */
    private void parsePolicyConfig(
            XmlPullParser parser, boolean update, boolean clear, String tag) {
        if (parser == null) {
            return;
        }
        try {
            final XmlParseListener listener = ItemRegistry.itemsByTag.get(tag);
            if (listener != null) {
                XmlUtils.beginDocument(parser, "device");
                listener.onParsed(parser, update, clear);
            }
        } catch (Exception e) {
            VLog.e("PCFG", "obtainAllPolicy error:", e);
        }
    }

    /**
     * Only "note" and "flags" are recognised; other keys are ignored. A non-numeric value throws
     * out to parsePkgConfig's catch.
     */
    private void setGlobalValue(String key, String value, PackageState pkgState) {
        if ("note".equals(key)) {
            pkgState.appState.note = Integer.valueOf(value);
        } else if ("flags".equals(key)) {
            // The value is narrowed to a byte, so "300" becomes 44 (300 - 256).
            pkgState.level = Integer.valueOf(value).byteValue();
        }
    }

    /**
     * Passes the enable value to the core; a non-zero result is logged only.
     */
    private void setNetworkStateEnable(int enable) {
        if (PemCore.isAndroid9) {
            VLog.v("PCFG", "network state function Enable:" + (enable != 0));
        }
        int ret = PemCore.notePem(30002, 32, enable);
        if (ret != 0 && PemCore.isAndroid9) {
            VLog.v("PCFG", "update Network State failed: ret:" + ret);
        }
    }

    /**
     * Refreshes version names and system flags from PackageManager, either for one package or,
     * with none given, for every known package. When PackageManager is unavailable or a call
     * throws, it reposts itself after 30 s.
     */
    private static final class VersionUpdater implements Runnable {
        private StateBase.PackageState pkgInfo;

        public VersionUpdater(PackageState pkgState) {
            pkgInfo = null;
            pkgInfo = pkgState;
        }

        @Override
        public void run() {
            PackageManager pkgm;
            try {
                pkgm = PemCore.appContext.getPackageManager();
            } catch (Exception ignore) {
                pkgm = null;
            }
            try {
                if (pkgm == null) {
                    getHandler().postDelayed(this, 30 * 1000);
                    VLog.v("pem", "UpdateVersionRun getPackageManager error!");
                } else {
                    // For a single package, listeners get the old version only when one was known
                    // before, so a first fill produces no notification.
                    if (pkgInfo != null) {
                        String oldVersion = pkgInfo.version;
                        fillPkgInfo(pkgm.getPackageInfo(pkgInfo.packageName, 0), pkgInfo);
                        // A package that is no longer installed makes getPackageInfo throw, which
                        // reaches the outer catch and schedules another try in 30 s.
                        if (oldVersion != null) {
                            int N = IoRegistry.packageItems.length;
                            for (int i = 0; i < N; ++i) {
                                IoRegistry.packageItems[i].onStateTagged((PackageState) pkgInfo, oldVersion);
                            }
                        }
                        if (PemCore.isAndroid9) {
                            VLog.v("pem", "UpdateVersionRun " + pkgInfo.packageName + ", " + "version = " + pkgInfo
                                    .version + ", oldVersion = " + oldVersion + ", systemFlags = " + pkgInfo.isSystem);
                            return;

                        }
                        return;
                    }
                    // In the all-packages mode each lookup has its own catch, so one missing
                    // package does not stop the loop.
                    Iterator<AppState> iterator = StateBase.AS.values().iterator();
                    while (iterator.hasNext()) {
                        Iterator<Entry<String, StateBase.PackageState>> iterator2 = iterator.next().serviceMap.entrySet()
                                .iterator();
                        while (iterator2.hasNext()) {
                            StateBase.PackageState pkgInfo = iterator2.next().getValue();
                            try {
                                fillPkgInfo(pkgm.getPackageInfo(pkgInfo.packageName, 0), pkgInfo);
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", "UpdateVersionRun " + pkgInfo.packageName + ", " + "version = "
                                            + pkgInfo.version + ", systemFlags = " + pkgInfo.isSystem);
                                }
                            } catch (Exception e) {
                            }
                            if (pkgInfo.version == null) {
                                pkgInfo.version = "0.0.0.0";
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                VLog.e("pem", "falied to UpdateVersionRun:", e2);
                getHandler().postDelayed(this, 30 * 1000);
            }
        }
    }

    /**
     * Marks packages that have a launcher activity. With a package given, only that package is
     * checked and the scan stops at its first match; with none, every launcher package is looked
     * up or created and marked. Failures repost after 30 s.
     */
    private final class AppInfoUpdater implements Runnable {
        private StateBase.PackageState pkgInfo = null;
        /**
         * Chosen once in the constructor; in the all-packages mode the pkgInfo field is then
         * reused as the current package of the loop.
         */
        private boolean matchByName = true;

        public AppInfoUpdater(PackageState pkgState) {
            pkgInfo = pkgState;
            matchByName = pkgInfo != null;
        }

        @Override
        public void run() {
            String name;
            PackageManager pkgm;
            try {
                pkgm = PemCore.appContext.getPackageManager();
            } catch (Exception ignore) {
                pkgm = null;
            }
            try {
                if (pkgm == null) {
                    getHandler().postDelayed(this, 30 * 1000);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "updateAppinfoRun getPackageManager error!");
                    }
                } else {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    List<ResolveInfo> mainActivities = pkgm.queryIntentActivities(intent, 32);
                    if (mainActivities != null) {
                        for (ResolveInfo resInfo : mainActivities) {
                            if (resInfo == null) continue;
                            if (resInfo.activityInfo == null || resInfo.activityInfo.applicationInfo == null)
                                continue;
                            int uid = resInfo.activityInfo.applicationInfo.uid;
                            name = resInfo.activityInfo.packageName;
                            if (name == null)
                                continue;
                            if (matchByName) {
                                if (pkgInfo.packageName.equals(name)) {
                                    pkgInfo.isMain = true;
                                    if (uid >= 10000) {
                                        pkgInfo.mainState.hasLauncher = true;
                                    }
                                    if (PemCore.isAndroid9) {
                                        VLog.v("pem", name + " hasLauncher for pkg, uid = " + uid);
                                    }
                                    break;
                                }
                                continue;
                            } else {
                                // Uses the existing state for this uid and name when both exist,
                                // and creates one otherwise.
                                State.AppState uidRecord = (State.AppState) StateBase.AS.get(uid);
                                if (uidRecord != null) {
                                    pkgInfo = uidRecord.serviceMap.get(name);
                                }
                                if (uidRecord == null || pkgInfo == null) {
                                    pkgInfo = PemStateManager.obtainPkgState(uid, name, true, uidRecord);
                                }
                                if (pkgInfo == null) {
                                    continue;
                                }
                                pkgInfo.isMain = true;
                                // hasLauncher is set only for app uids, 10000 and above, while
                                // isMain is set for any uid.
                                if (uid >= 10000) {
                                    pkgInfo.mainState.hasLauncher = true;
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("pem", name + " hasLauncher, uid = " + uid);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                VLog.e("pem", "falied to update app info", e);
                getHandler().postDelayed(this, 30 * 1000);
            }
        }
    }

    /**
     * Work queued for an installed package, with the order it needs: package config first, then
     * any cached category line for it. If a category results, the app info items are told;
     * otherwise a category is requested, retrying after 30 s on failure, and the provider is
     * notified once a category exists.
     */
    private static final class InstallPkgUpdater implements Runnable {
        private final PackageState pkgInfo;

        public InstallPkgUpdater(PackageState pkgState) {
            pkgInfo = pkgState;
        }

        @Override
        public void run() {
            // Does nothing without a package name or before the singleton exists.
            if (!(pkgInfo == null || pkgInfo.packageName == null || instance == null)) {
                instance.parseClonePkg(pkgInfo);
                instance.parseAppInfoCfg(pkgInfo);
                if (pkgInfo.source != null) {
                    for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                        IoRegistry.appInfoItems[i].onPackageChanged(pkgInfo, null);
                    }
                } else if (!PemSettings.appTypeDisabled && !AppCategoryManager.getInstance().assignCategory(pkgInfo)) {
                    instance.handler.postDelayed(new AppTypeUpdater(pkgInfo), 30 * 1000);
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "InstallPkgRun updateAppTypeRun again, delayTime = 30000" + ", " +
                                "pkg = " + pkgInfo.packageName);
                    }
                }
                if (pkgInfo.source != null) {
                    notifyProviderForPkg(pkgInfo);
                }
            }
        }
    }

    /**
     * Requests categories, for all packages when none is given or for one package. A full update
     * needs Wi-Fi and otherwise waits for the next Wi-Fi broadcast; packages with system uids are
     * skipped. Each failure multiplies the delay by 10 before reposting: 300,000 ms, then
     * 3,000,000 ms, and so on.
     */
    private static final class AppTypeUpdater implements Runnable {
        private final PackageState pkgInfo;
        /**
         * Starts at 30,000 and is never reset, so every retry waits ten times longer than the one
         * before.
         */
        private long delay;

        public AppTypeUpdater(PackageState pkgState) {
            delay = 30 * 1000;
            pkgInfo = pkgState;
        }

        @Override
        public void run() {
            if (PemSettings.appTypeDisabled)
                return;
            // Without Wi-Fi this sets the waiting flag and returns without reposting;
            // noteBroadcast posts a new updater when Wi-Fi comes back.
            if (pkgInfo == null) {
                if (!StateBase.WIFI_ON) {
                    waitInitAppType = true;
                    if (PemCore.isAndroid9) {
                        VLog.v("pem", "UpdateAppTypeRun mWaitInitAppType to true");
                        return;
                    }
                    return;
                }
                waitInitAppType = false;
                if (AppCategoryManager.getInstance().updateAllCategories(StateBase.AS, true))
                    return;
            } else if (pkgInfo.appState.uid < 10000) {
                return;
            } else {
                // A successful assignment notifies the content provider observers and ends the
                // retries.
                if (AppCategoryManager.getInstance().assignCategory(pkgInfo)) {
                    notifyProviderForPkg(pkgInfo);
                    return;
                }
            }
            delay *= 10;
            getHandler().postDelayed(this, delay);
            VLog.v("pem", "UpdateAppTypeRun updateAppTypeRun again, delayTime = " + delay + ", " +
                    "pkg = " + (pkgInfo == null ? "null" : pkgInfo.packageName));
        }
    }

    /**
     * Message handler of the "pem_config" thread. 0 runs startup, 1 re-parses a cloned package, 2
     * sends the install broadcast, 3 refreshes the data phone id, and 4 saves power data and
     * re-arms itself.
     */
    private class ConfigHandler extends Handler {
        public ConfigHandler(Looper looper) {
            // The third argument makes the handler asynchronous, so its messages are not held back
            // by synchronization barriers on the looper.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            int i = 0;
            switch (msg.what) {
                // Order matters: parsing must come first so that netServerEnable and the monitor
                // run flags are set before they are pushed and started, and the daily alarm and
                // save loop are armed only at the end.
                case 0:
                    loadAllConfigs();
                    ExtBatteryStats.init();
                    setNetworkStateEnable(netServerEnable);
                    checkInitNetwork();
                    startAll();
                    PinyinUtils.initialize();
                    sendPemStartBroadcast();
                    doGetAppInfo();
                    notifyProviderChanged();
                    AlarmFacade.setDailyAlarm(true, 0, ConfigManager.this, 0);
                    saveBgPowerData();
                    return;
                // After the clone parse, app info items are told about the package only when it
                // ends up with a category.
                case 1:
                    PackageState clonePkg = (PackageState) msg.obj;
                    if (PemCore.isAndroid9) {
                        VLog.v("PCFG", "will deal clone pkg = " + clonePkg.packageName + ", uid = "
                                + clonePkg.appState.uid);
                    }
                    parseClonePkg(clonePkg);
                    if (clonePkg.source != null) {
                        while (true) {
                            int i2 = i;
                            if (i2 < IoRegistry.appInfoItems.length) {
                                IoRegistry.appInfoItems[i2].onPackageChanged(clonePkg, null);
                                i = i2 + 1;
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                // A null package is ignored; otherwise the broadcast carries its uid and name.
                case 2:
                    PackageState pkgState = (PackageState) msg.obj;
                    if (pkgState != null) {
                        sendGameInstalled(pkgState);
                        if (PemCore.isAndroid9) {
                            VLog.v("PCFG", "MSG_SENDFOR_GAMEINSTALL pkg = " + pkgState.packageName + ", uid = " +
                                    pkgState.appState.uid);
                            return;
                        }
                        return;
                    }
                    return;
                // Only the stored phone id is updated; nothing else reacts to the change here.
                case 3:
                    int newDataId = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
                    if (newDataId != StateBase.DATA_PHONE_ID) {
                        StateBase.DATA_PHONE_ID = newDataId;
                        return;
                    }
                    return;
                // saveBgPowerData queues the next message 4, keeping the loop going.
                case 4:
                    saveBgPowerData();
                default:
                    return;
            }
        }
    }

    /**
     * Periodic category refresh. It re-checks Wi-Fi and the interval and stamps lastUpdateTime
     * before reading the app info file, so a second run within the interval does nothing. It then
     * collects every app-uid package that may be refreshed and hands the list to
     * AppTypeBatchUpdater.
     */
    private final class AppTypeCycleUpdater implements Runnable {
        @Override
        public void run() {
            if (!PemSettings.appTypeDisabled && StateBase.WIFI_ON) {
                long now = System.currentTimeMillis();
                if (now - lastUpdateTime >= updateInterval) {
                    lastUpdateTime = now;
                    BufferedReader reader = null;
                    try {
                        String line;
                        final List<String> unknownApps = new ArrayList<>();
                        final Map<String, String> remainLines = new HashMap<>();
                        final List<PackageState> updatedPkgs = new ArrayList<>();
                        File file = new File(CFG_PATH + "pem_app_info.list");
                        reader = new BufferedReader(new FileReader(file));
                        while ((line = reader.readLine()) != null) {
                            String[] data = line.split(",,,");
                            // Remembers every category line by package name; lines that get a
                            // fresh answer are dropped later, and the rest are written back
                            // unchanged.
                            if (data.length >= 3) {
                                remainLines.put(data[0], line);
                            }
                        }
                        for (AppState appInfo : StateBase.AS.values()) {
                            // System uids, and packages that are fixed, system, excluded or marked
                            // not updatable, are never refreshed.
                            if (appInfo == null || appInfo.uid < 10000) continue;
                            for (Entry<String, StateBase.PackageState> mapEntry : appInfo.serviceMap.entrySet()) {
                                StateBase.PackageState info = mapEntry.getValue();
                                if (info == null || info.fixed || info.isSystem || info.packageName == null
                                        || info.excluded || !info.categoryUpdatable) {
                                    continue;
                                }
                                if (PemCore.isAndroid9) {
                                    VLog.v("PCFG", "will update category for " + info.packageName + ", uid = " +
                                            appInfo.uid);
                                }
                                unknownApps.add(info.packageName);
                            }
                        }
                        if (unknownApps.size() > 0) {
                            handler.post(new AppTypeBatchUpdater(remainLines, unknownApps, updatedPkgs));
                        }
                    } catch (Exception e) {
                        VLog.e("PCFG", "UpdateAppTypeCycleRun error:", e);
                    } finally {
                        IoUtils.closeQuietly(reader);
                    }
                }
            }
        }
    }

    /**
     * Sends queued package names for category lookup in batches of up to 30, posting itself again
     * every 20 s until the queue is empty. It then rewrites the app info file with the refresh
     * time, the old lines that got no answer, and the updated packages. The three collections
     * carry state from one batch to the next.
     */
    private final class AppTypeBatchUpdater implements Runnable {
        private final Map<String, String> pendingMap;
        private final List<String> pendingPkgs;
        private final List<PackageState> updatedPkgs;

        public AppTypeBatchUpdater(Map<String, String> pendingMap, List<String> pendingPkgs, List<PackageState>
                updatedPkgs) {
            this.pendingMap = pendingMap;
            this.pendingPkgs = pendingPkgs;
            this.updatedPkgs = updatedPkgs;
        }

        @Override
        public void run() {
            String pkgName;
            List<String> names = new ArrayList<>();
            int count = 0;
            int tag = 0;
            // Null names are removed without counting toward the 30, so 75 pending names are done
            // in batches of 30, 30 and 15.
            while (pendingPkgs.size() > 0 && count < 30) {
                pkgName = pendingPkgs.get(0);
                pendingPkgs.remove(0);
                if (pkgName != null) {
                    ++count;
                    names.add(pkgName);
                }
            }
            Map<String, ConfigItem> infos = AppCategoryManager.getInstance().queryCategories(names);
            if (infos != null && infos.size() > 0) {
                for (Entry<String, ConfigItem> entry : infos.entrySet()) {
                    PidPair pair = null;
                    AppCategoryManager.PackageCategoryInfo info = (AppCategoryManager.PackageCategoryInfo) entry
                            .getValue();
                    if (!(info == null || info.name == null)) {
                        // An answered package drops its old file line, since the writer gets the
                        // package itself through updatedPkgs.
                        if (pendingMap.containsKey(info.name)) {
                            pendingMap.remove(info.name);
                        }
                        PackageState pkgState = PemStateManager.getPkgStateByName(info.name);
                        if (pkgState == null) {
                            continue;
                        }
                        updatedPkgs.add(pkgState);
                        if (pkgState.source == null) {
                            if (PemCore.isAndroid9) {
                                VLog.v("PCFG", pkgState.packageName + ", uid = " + pkgState.appState.uid
                                        + " update info for new " + " " + info.toString());
                            }
                        } else if (!pkgState.source.matches(info)) {
                            continue;
                        } else {
                            if (PemCore.isAndroid9) {
                                VLog.v("PCFG", pkgState.packageName + ", uid = " + pkgState.appState.uid
                                        + " update oldinfo = " + pkgState.source.toString() + ", and newinfo = "
                                        + info.toString());
                            }
                        }
                        // Tag 0 marks a periodic update, while applyAppInfo uses 1.
                        pair = PidPair.of(tag, info, pkgState.source);

                        pkgState.source = info;
                        if (pkgState.parent != null) {
                            pkgState.parent.source = pkgState.source;
                        }
                        for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                            IoRegistry.appInfoItems[i].onPackageChanged(pkgState, pair);
                        }
                        if (pkgState.parent != null) {
                            pkgState.parent.source = pkgState.source;
                            for (int i = 0; i < IoRegistry.appInfoItems.length; ++i) {
                                IoRegistry.appInfoItems[i].onPackageChanged(pkgState.parent, pair);
                            }
                        }
                    }
                }
            }
            // Until every batch is done the file is left alone; it is written only after the final
            // batch.
            if (pendingPkgs.size() > 0) {
                handler.postDelayed(this, 20 * 1000);
                return;
            }
            // The file starts with the refresh time stamped when the cycle began, so the next
            // check in onEvent measures from that moment.
            StringBuilder logBuilder = new StringBuilder("lastupdatetime");
            logBuilder.append(",,,");
            logBuilder.append(lastUpdateTime);
            logBuilder.append("\n");
            if (pendingMap.size() > 0) {
                for (Entry<String, String> entry : pendingMap.entrySet()) {
                    pkgName = entry.getValue();
                    if (pkgName == null) {
                        continue;
                    }
                    logBuilder.append(pkgName);
                    logBuilder.append("\n");
                }
            }
            // The remaining old lines are passed as one string, one line each, after the time
            // line.
            PkgConfigWriter.writeAppInfoList(updatedPkgs, null, logBuilder.toString(), false);
        }
    }

    /**
     * Pairs a monitor with the OR of all change flags recorded for its tag during one parse pass.
     */
    public static final class PkgConfigEntry {
        final BaseMonitor config;
        int flags = 0;

        public PkgConfigEntry(BaseMonitor config) {
            this.config = config;
        }
    }
}

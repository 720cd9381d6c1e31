/*
 * IoRegistry keeps one static array per listener interface, each holding the registered monitors
 * that implement that interface. It also keeps a session map keyed by parcel size and two tables
 * from broadcast action to listeners. reset() empties the arrays, the sessions and
 * broadcastBuckets, and register2 then appends a monitor to every array whose element type it
 * matches. indexBroadcastActions reads broadcastListeners, so it only sees monitors registered
 * before it runs. The arrays are never changed in place: add copies them into a new array one slot
 * longer, so a reference taken earlier keeps its old contents. Every method that changes this
 * state is synchronized on the class.
 */
package com.vivo.pem.core.hide.io;

import com.vivo.pem.core.AppListener;
import com.vivo.pem.core.AppObserver;
import com.vivo.pem.core.AppStateListener;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.BaseStateIntListener;
import com.vivo.pem.core.BaseStateListener;
import com.vivo.pem.core.PackageListener;
import com.vivo.pem.core.BoolListener;
import com.vivo.pem.core.BrightnessListener;
import com.vivo.pem.core.BroadcastListener;
import com.vivo.pem.core.CounterCallback;
import com.vivo.pem.core.DeviceStateListener;
import com.vivo.pem.core.Dispatchable;
import com.vivo.pem.core.EventCallback;
import com.vivo.pem.core.FloatCallback;
import com.vivo.pem.core.GrantCallback;
import com.vivo.pem.core.IntCallback;
import com.vivo.pem.core.IntListener;
import com.vivo.pem.core.IntPairListener;
import com.vivo.pem.core.LevelCallback;
import com.vivo.pem.core.LevelListener;
import com.vivo.pem.core.LifecycleCallback;
import com.vivo.pem.core.NetStateListener;
import com.vivo.pem.core.PackageChangeListener;
import com.vivo.pem.core.PackageStateListener;
import com.vivo.pem.core.ParcelableData;
import com.vivo.pem.core.PidListener;
import com.vivo.pem.core.PriorityListener;
import com.vivo.pem.core.ProcLifecycleListener;
import com.vivo.pem.core.ProcUsageListener;
import com.vivo.pem.core.ProcessListener;
import com.vivo.pem.core.RecentTaskListener;
import com.vivo.pem.core.RecordObserver;
import com.vivo.pem.core.Refreshable;
import com.vivo.pem.core.Refreshable2;
import com.vivo.pem.core.SleepModeListener;
import com.vivo.pem.core.StartStopCallback;
import com.vivo.pem.core.StateCallback;
import com.vivo.pem.core.StateChangeListener;
import com.vivo.pem.core.StateChangeListener2;
import com.vivo.pem.core.StatePairListener;
import com.vivo.pem.core.StringIntListener;
import com.vivo.pem.core.StringListener;
import com.vivo.pem.core.TimeCallback;
import com.vivo.pem.core.TimeListener;
import com.vivo.pem.core.TimeTickListener;
import com.vivo.pem.core.TimerCallback;
import com.vivo.pem.core.UsageListener;
import com.vivo.pem.core.UsageListener2;
import com.vivo.pem.core.ValueListener;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IoRegistry {
    /**
     * Each array's declared element type matters, because add tests membership against the array's
     * runtime component type rather than the generic T.
     */
    public static PackageStateListener[] audioListeners;
    public static AppObserver[] recordListeners;
    public static AppStateListener[] mediaListeners;
    public static TimeCallback[] pkgSwitchListeners;
    public static UsageListener2[] processListeners;
    public static IntPairListener[] volumeListeners;
    public static PackageListener[] pkgListeners;
    public static BaseStateListener[] packageItems;
    public static PackageChangeListener[] appInfoItems;
    public static AppListener[] gpsListeners;
    public static CounterCallback[] inputListeners;
    public static StateCallback[] multiWindowListeners;
    public static StartStopCallback[] musicListeners;
    public static UsageListener[] videoSurfaceListeners;
    public static StatePairListener[] oImplItems;
    public static StateChangeListener2[] floatWindowListeners;
    public static StateChangeListener[] videoStateListeners;
    public static Refreshable[] batteryLevelListeners;
    public static BrightnessListener[] brightnessListeners;
    public static RecentTaskListener[] recentTaskListeners;
    public static LevelListener[] wallpaperListeners;
    public static EventCallback[] fImplItems;
    public static IntListener[] wItems;
    public static ValueListener[] frameListeners;
    public static TimerCallback[] skipFrameListeners;
    public static Refreshable2[] shutdownListeners;
    public static TimeListener[] activityListeners;
    public static TimeTickListener[] resumeListeners;
    public static NetStateListener[] netStateItems;
    public static ProcUsageListener[] activeServiceListeners;
    public static DeviceStateListener[] deviceStateListeners;
    public static Dispatchable[] pauseListeners;
    public static BaseStateIntListener[] pkgFloatWindowListeners;
    public static StringIntListener[] videoFrameListeners;
    public static ProcessListener[] systemWindowListeners;
    public static RecordObserver[] iImplItems;
    public static ProcLifecycleListener[] qImplItems;
    public static StringListener[] qItems;
    public static IntCallback[] nImplItems;
    public static BoolListener[] mItems;
    public static LifecycleCallback[] lifecycleItems;
    public static LevelCallback[] levelCallbacks;
    public static PriorityListener[] priorityListeners;
    public static GrantCallback[] grantCallbacks;
    public static PidListener[] pidListeners;
    public static FloatCallback[] floatCallbacks;
    public static SleepModeListener[] sleepListeners;
    public static BroadcastListener[] broadcastListeners;
    /**
     * Filled only by register2 for ParcelableData monitors and keyed by getParcelSize(). Two
     * monitors that report the same size leave only the later one, because put replaces the
     * earlier entry.
     */
    public static final Map<Integer, ParcelableData> sessions = new ConcurrentHashMap<>();
    /**
     * indexBroadcastActions only ever fills the listeners field of these buckets; receivers stays
     * null here because index is called with receiver false.
     */
    public static final Map<String, BroadcastBucket> broadcastBuckets = new ConcurrentHashMap<>();
    /**
     * Only the receivers field is filled here. reset does not clear this table, so entries added
     * by registerBroadcast accumulate for the life of the process.
     */
    public static final Map<String, BroadcastBucket> receiversByAction = new ConcurrentHashMap<>();

    static {
        // Running reset here gives every field a non-null, zero-length array before the first
        // register2. add reads items.getClass(), so a null array would throw NullPointerException
        // there.
        reset();
    }

    /**
     * One bucket per action. Either field stays null until the first listener of that kind is
     * indexed under the action.
     */
    public static final class BroadcastBucket {
        public BroadcastListener[] listeners;
        public BroadcastListener[] receivers;
    }

    /**
     * Empties every listener array, the sessions and broadcastBuckets. receiversByAction stays:
     * AlarmControl fills it once, before the first reset.
     */
    public static synchronized void reset() {
        // Each field gets a new empty array of exactly its own element type, because add decides
        // membership from that type.
        audioListeners = new PackageStateListener[0];
        recordListeners = new AppObserver[0];
        mediaListeners = new AppStateListener[0];
        pkgSwitchListeners = new TimeCallback[0];
        processListeners = new UsageListener2[0];
        volumeListeners = new IntPairListener[0];
        pkgListeners = new PackageListener[0];
        packageItems = new BaseStateListener[0];
        appInfoItems = new PackageChangeListener[0];
        gpsListeners = new AppListener[0];
        inputListeners = new CounterCallback[0];
        multiWindowListeners = new StateCallback[0];
        musicListeners = new StartStopCallback[0];
        videoSurfaceListeners = new UsageListener[0];
        oImplItems = new StatePairListener[0];
        floatWindowListeners = new StateChangeListener2[0];
        videoStateListeners = new StateChangeListener[0];
        batteryLevelListeners = new Refreshable[0];
        brightnessListeners = new BrightnessListener[0];
        recentTaskListeners = new RecentTaskListener[0];
        wallpaperListeners = new LevelListener[0];
        fImplItems = new EventCallback[0];
        wItems = new IntListener[0];
        frameListeners = new ValueListener[0];
        skipFrameListeners = new TimerCallback[0];
        shutdownListeners = new Refreshable2[0];
        activityListeners = new TimeListener[0];
        resumeListeners = new TimeTickListener[0];
        netStateItems = new NetStateListener[0];
        activeServiceListeners = new ProcUsageListener[0];
        deviceStateListeners = new DeviceStateListener[0];
        pauseListeners = new Dispatchable[0];
        pkgFloatWindowListeners = new BaseStateIntListener[0];
        videoFrameListeners = new StringIntListener[0];
        systemWindowListeners = new ProcessListener[0];
        iImplItems = new RecordObserver[0];
        qImplItems = new ProcLifecycleListener[0];
        qItems = new StringListener[0];
        nImplItems = new IntCallback[0];
        mItems = new BoolListener[0];
        lifecycleItems = new LifecycleCallback[0];
        levelCallbacks = new LevelCallback[0];
        priorityListeners = new PriorityListener[0];
        grantCallbacks = new GrantCallback[0];
        pidListeners = new PidListener[0];
        floatCallbacks = new FloatCallback[0];
        sleepListeners = new SleepModeListener[0];
        broadcastListeners = new BroadcastListener[0];
        // Clearing the sessions lets a monitor registered again after reset start from a fresh
        // entry.
        sessions.clear();
        broadcastBuckets.clear();
    }

    /**
     * Appends the monitor to every array whose interface it implements. A monitor already held by
     * an array is not added twice, so registering again after a restart changes nothing.
     */
    public static synchronized void register2(BaseMonitor m) {
        // add hands back the same array when m does not implement that array's type, so calling it
        // for every field is harmless. Example: a monitor implementing only BrightnessListener and
        // NetStateListener lengthens brightnessListeners and netStateItems by one and leaves every
        // other array as it was.
        audioListeners = add(audioListeners, m);
        recordListeners = add(recordListeners, m);
        mediaListeners = add(mediaListeners, m);
        pkgSwitchListeners = add(pkgSwitchListeners, m);
        processListeners = add(processListeners, m);
        volumeListeners = add(volumeListeners, m);
        pkgListeners = add(pkgListeners, m);
        packageItems = add(packageItems, m);
        appInfoItems = add(appInfoItems, m);
        gpsListeners = add(gpsListeners, m);
        inputListeners = add(inputListeners, m);
        multiWindowListeners = add(multiWindowListeners, m);
        musicListeners = add(musicListeners, m);
        videoSurfaceListeners = add(videoSurfaceListeners, m);
        oImplItems = add(oImplItems, m);
        floatWindowListeners = add(floatWindowListeners, m);
        videoStateListeners = add(videoStateListeners, m);
        batteryLevelListeners = add(batteryLevelListeners, m);
        brightnessListeners = add(brightnessListeners, m);
        recentTaskListeners = add(recentTaskListeners, m);
        wallpaperListeners = add(wallpaperListeners, m);
        fImplItems = add(fImplItems, m);
        wItems = add(wItems, m);
        frameListeners = add(frameListeners, m);
        skipFrameListeners = add(skipFrameListeners, m);
        shutdownListeners = add(shutdownListeners, m);
        activityListeners = add(activityListeners, m);
        resumeListeners = add(resumeListeners, m);
        netStateItems = add(netStateItems, m);
        activeServiceListeners = add(activeServiceListeners, m);
        deviceStateListeners = add(deviceStateListeners, m);
        pauseListeners = add(pauseListeners, m);
        pkgFloatWindowListeners = add(pkgFloatWindowListeners, m);
        videoFrameListeners = add(videoFrameListeners, m);
        systemWindowListeners = add(systemWindowListeners, m);
        iImplItems = add(iImplItems, m);
        qImplItems = add(qImplItems, m);
        qItems = add(qItems, m);
        nImplItems = add(nImplItems, m);
        mItems = add(mItems, m);
        lifecycleItems = add(lifecycleItems, m);
        levelCallbacks = add(levelCallbacks, m);
        priorityListeners = add(priorityListeners, m);
        grantCallbacks = add(grantCallbacks, m);
        pidListeners = add(pidListeners, m);
        floatCallbacks = add(floatCallbacks, m);
        sleepListeners = add(sleepListeners, m);
        broadcastListeners = add(broadcastListeners, m);
        // Only ParcelableData monitors enter sessions, under the key returned by getParcelSize().
        if (m instanceof ParcelableData) {
            ParcelableData p = (ParcelableData) m;
            sessions.put(p.getParcelSize(), p);
        }
    }

    /**
     * Rebuilds broadcastBuckets from the actions of the given listener (the config manager) and of
     * every registered BroadcastListener monitor.
     */
    public static synchronized void indexBroadcastActions(BroadcastListener manager) {
        // Clearing first drops actions a listener no longer returns. Without it, buckets would
        // keep stale listeners, although the identity check in add would still prevent duplicates.
        broadcastBuckets.clear();
        // Indexing the manager first puts it at the front of each bucket's listeners, ahead of the
        // monitors in their registration order.
        index(broadcastBuckets, manager, false);
        for (BroadcastListener l : broadcastListeners) {
            index(broadcastBuckets, l, false);
        }
    }

    /**
     * Puts the listener's actions into receiversByAction, the table PemReceiver dispatches from.
     */
    public static synchronized void registerBroadcast(BroadcastListener receiver) {
        // Nothing is cleared before indexing, so repeated calls add up across receivers.
        // Registering the same receiver again adds nothing, because add compares by identity.
        index(receiversByAction, receiver, true);
    }

    private static void index(Map<String, BroadcastBucket> map, BroadcastListener l, boolean receiver) {
        // A null listener or a null action array leaves the map unchanged; null entries inside the
        // array are skipped further down.
        if (l == null) {
            return;
        }
        String[] actions = l.getBroadcastActions(0);
        if (actions == null) {
            return;
        }
        for (String action : actions) {
            if (action == null) {
                continue;
            }
            // The get followed by put is not atomic on the concurrent map. Both callers of index
            // are synchronized, so it always runs under the class lock.
            BroadcastBucket bucket = map.get(action);
            if (bucket == null) {
                bucket = new BroadcastBucket();
                map.put(action, bucket);
            }
            // The receiver flag picks which field of the bucket grows. A null field starts from an
            // empty BroadcastListener array so add has a component type to test. If one listener
            // names the same action twice, the second add finds it already there and the bucket
            // keeps a single entry.
            if (receiver) {
                bucket.receivers = add(bucket.receivers != null ? bucket.receivers : new BroadcastListener[0], l);
            } else {
                bucket.listeners = add(bucket.listeners != null ? bucket.listeners : new BroadcastListener[0], l);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] add(T[] items, Object m) {
        // T is erased at runtime, so the array's real component type is what filters out monitors
        // that don't implement the interface.
        Class<?> type = items.getClass().getComponentType();
        if (!type.isInstance(m)) {
            return items;
        }
        for (T item : items) {
            // Compares by identity (==), not equals, so two distinct but equal monitors are both
            // kept.
            if (item == m) {
                return items;
            }
        }
        // Example: an array of length 2 becomes a new array of length 3 with m at index 2, and the
        // original array is left untouched.
        T[] result = Arrays.copyOf(items, items.length + 1);
        result[items.length] = (T) m;
        return result;
    }
}

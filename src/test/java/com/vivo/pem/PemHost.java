package com.vivo.pem;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.ui.SurfaceFlinger;

import com.android.internal.app.PemBatteryStats;
import com.android.internal.telephony.ISub;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.vivo.abe.highpower.MaliceListProvider;
import com.vivo.abe.unifiedconfig.UnifiedConfigProvider;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.services.daemon.VivoDmServiceProxy;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionInfo;

import com.vivo.pem.core.category.ConfigManager;
import com.vivo.pem.core.hide.io.PemService;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.scene.SceneMonitor2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a phone for the app under Robolectric: the system uid, the app's own
 * running process, the framework handles that PemStateManager.initPemEnvironment only fills
 * when they are null (the battery stats service with the PEM extension, and the root daemon),
 * the phone services the app looks up (SurfaceFlinger, the unified-config and malice list
 * providers, the ambient light sensor) and the phone's data folders that the app writes under
 * their absolute paths.
 */
public final class PemHost {

    public static PemBatteryStats.Service batteryStats;
    public static SurfaceFlinger surfaceFlinger;
    public static UnifiedConfigProvider unifiedConfig;
    public static MaliceListProvider maliceList;
    /** The topmost folders prepare made; the JVM's end removes them with what the app wrote. */
    private static final List<File> made = new ArrayList<>();
    /** Whether the folders were cleared of what a JVM stopped before its end left there. */
    private static boolean cleared;

    private PemHost() {
    }

    public static void prepare() throws Exception {
        ShadowProcess.setUid(Process.SYSTEM_UID);
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("com.vivo.pem",
                Process.myPid(), new String[]{"com.vivo.pem"});
        self.uid = Process.SYSTEM_UID;
        List<ActivityManager.RunningAppProcessInfo> processes =
                ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
        processes.clear();
        processes.add(self);
        batteryStats = new PemBatteryStats.Service();
        PemCore.batteryStatsBinder = batteryStats;
        PemCore.batteryStatsService = batteryStats.service;
        PemCore.getNetworkStateMethod = PemBatteryStats.class.getMethod("notePem", int.class, int.class, int.class);
        PemCore.setPemFlagMethod = PemBatteryStats.class.getMethod("notePemLong", int.class, int.class, long.class);
        PemCore.dmServiceProxy = VivoDmServiceProxy.asInterface(new Binder());
        surfaceFlinger = new SurfaceFlinger();
        ShadowServiceManager.addBinderService("SurfaceFlinger", IInterface.class, () -> surfaceFlinger);
        // Robolectric's service manager answers getService with a plain Binder of its own; a
        // phone's answers with the service's binder.
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get("SurfaceFlinger"), "cachedBinder", surfaceFlinger);
        unifiedConfig = new UnifiedConfigProvider();
        ShadowContentResolver.registerProviderInternal("com.vivo.abe.unifiedconfig.provider", unifiedConfig);
        maliceList = new MaliceListProvider();
        ShadowContentResolver.registerProviderInternal("com.vivo.abe.highpower.provider", maliceList);
        // the phone's ambient light sensor
        Multimap<Integer, Sensor> sensors = ReflectionHelpers.getStaticField(ShadowSensorManager.class, "sensorMap");
        sensors.put(Sensor.TYPE_LIGHT, ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // The app opens its preferences under "data/system/pem/": the phone's /data/system/pem
        // from a phone process's working directory, here under the build's.
        makeFolders("/data/system/pem", "/data/bbkcore", new File("data/system/pem").getAbsolutePath());
    }

    /** The vendor call a phone's telephony service answers beside ITelephony. */
    public interface VivoTelephony {
        VivoTelephonyApiParams vivoTelephonyApi(VivoTelephonyApiParams params);
    }

    /** Registers the phone's telephony service, whose vendor calls the given modem answers. */
    public static void phone(VivoTelephony modem) {
        Binder binder = new Binder();
        ITelephony phone = (ITelephony) Proxy.newProxyInstance(PemHost.class.getClassLoader(),
                new Class<?>[]{ITelephony.class, VivoTelephony.class}, (proxy, method, args) ->
                        "asBinder".equals(method.getName()) ? binder : modem.vivoTelephonyApi((VivoTelephonyApiParams) args[0]));
        binder.attachInterface(phone, ITelephony.class.getName());
        ShadowServiceManager.addBinderService("phone", ITelephony.class, phone);
    }

    /**
     * The phone's SIM cards: card i sits in slot i as subscription i + 1, and the card in dataSlot
     * carries data. dataCard moves data to another slot and, as the phone does, broadcasts the
     * change.
     */
    public static void sims(int cards, int dataSlot) {
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int slot = 0; slot < cards; slot++) {
            infos.add(new SubscriptionInfo.Builder().setId(slot + 1).setSimSlotIndex(slot).build());
        }
        ReflectionHelpers.setStaticField(ShadowSubscriptionManager.class, "subscriptionList", infos);
        ReflectionHelpers.setStaticField(ShadowSubscriptionManager.class, "defaultDataSubscriptionId", dataSlot + 1);
        // the subscription service answers a card's slot
        Binder binder = new Binder();
        ISub sub = (ISub) Proxy.newProxyInstance(PemHost.class.getClassLoader(), new Class<?>[]{ISub.class},
                (proxy, method, args) -> "asBinder".equals(method.getName()) ? binder
                        : (Integer) args[0] >= 1 && (Integer) args[0] <= cards ? (Integer) args[0] - 1 : -1);
        binder.attachInterface(sub, ISub.class.getName());
        ShadowServiceManager.addBinderService("isub", ISub.class, sub);
    }

    public static void dataCard(int slot) {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(slot + 1);
    }

    private static void makeFolders(String... paths) {
        for (String path : paths) {
            File top = new File(path);
            if (!cleared) {
                delete(top);
            }
            if (top.exists()) {
                continue;
            }
            while (!top.getParentFile().exists()) {
                top = top.getParentFile();
            }
            new File(path).mkdirs();
            if (made.isEmpty()) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> made.forEach(PemHost::delete)));
            }
            made.add(top);
        }
        cleared = true;
    }

    private static void delete(File top) {
        try (Stream<Path> files = Files.walk(top.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // already gone
        }
    }

    /**
     * Prepares the host, lets Robolectric create PemApplication (which runs PemBootstrap.start)
     * and waits until the configs are loaded and the monitors started on "pem_config". The app
     * starts once per JVM: the build gives each test class its own JVM.
     */
    public static Application startApp() throws Exception {
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        idle();
        return app;
    }

    /** Installs a package as the phone does: the package manager has it and PACKAGE_ADDED goes out. */
    public static State.PackageState install(Application app, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name))
                .putExtra(Intent.EXTRA_UID, uid));
        idle();
        idle();
        return PemStateManager.getPkgStateByName(name);
    }

    /**
     * Creates the PemService that PemBootstrap.start started and binds it as another process
     * would: the calls go through IPemr's Proxy and Stub.
     */
    public static IPemr bind(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        PemService service = Robolectric.buildService(PemService.class, started).create().get();
        return IPemr.Stub.asInterface(remote(service.onBind(started)));
    }

    /**
     * Runs what is due on the config thread, the main thread, the scene thread and the app's alarm
     * thread, in the order their work reaches the next.
     */
    public static void idle() {
        shadowOf(ConfigManager.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(SceneMonitor2.getLooper()).idle();
        Object alarms = ReflectionHelpers.getStaticField(AlarmFacade.class, "instance");
        Handler timer = alarms == null ? null : ReflectionHelpers.getField(alarms, "handler");
        if (timer != null) {
            shadowOf(timer.getLooper()).idle();
        }
    }

    /**
     * A binder as another process sees it: calls go through transact, so asInterface gives the
     * interface's Proxy and the service's Stub unparcels them.
     */
    public static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }

            @Override
            public void dump(FileDescriptor fd, String[] args) {
            }
        };
    }
}

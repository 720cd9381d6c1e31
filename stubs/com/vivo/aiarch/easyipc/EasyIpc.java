/*
 * Stand-in for the phone's EasyIpc channel, which only the phone has. It is an in-process service
 * table: a host (on this machine, a test or launcher) registers a service object for a package,
 * clients look it up with getService, and the package's listeners hear when a service comes or
 * goes. With nothing registered, getService answers null, as on a phone without that service.
 */
package com.vivo.aiarch.easyipc;

import com.vivo.aiarch.easyipc.core.channel.IpcListener;
import com.vivo.aiarch.easyipc.core.channel.IpcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EasyIpc {
    private static final Map<String, Map<Class<?>, Object>> services = new HashMap<>();
    private static final Map<String, List<IpcListener>> listeners = new HashMap<>();

    private EasyIpc() {
    }

    public static synchronized void addIpcListener(String pkgName, IpcListener listener) {
        listeners.computeIfAbsent(pkgName, k -> new ArrayList<>()).add(listener);
    }

    public static synchronized <T> T getService(String pkgName, Class<T> serviceClass) {
        Map<Class<?>, Object> table = services.get(pkgName);
        return table == null ? null : serviceClass.cast(table.get(serviceClass));
    }

    public static <T extends IpcService> void registerService(String pkgName, Class<T> serviceClass, T service) {
        List<IpcListener> copy;
        synchronized (EasyIpc.class) {
            services.computeIfAbsent(pkgName, k -> new HashMap<>()).put(serviceClass, service);
            copy = new ArrayList<>(listeners.getOrDefault(pkgName, new ArrayList<>()));
        }
        for (IpcListener listener : copy) {
            listener.onIpcConnected(pkgName, serviceClass);
        }
    }

    public static <T extends IpcService> void unregisterService(String pkgName, Class<T> serviceClass) {
        List<IpcListener> copy;
        synchronized (EasyIpc.class) {
            Map<Class<?>, Object> table = services.get(pkgName);
            if (table == null || table.remove(serviceClass) == null) {
                return;
            }
            copy = new ArrayList<>(listeners.getOrDefault(pkgName, new ArrayList<>()));
        }
        for (IpcListener listener : copy) {
            listener.onIpcDisconnected(pkgName, serviceClass);
        }
    }
}

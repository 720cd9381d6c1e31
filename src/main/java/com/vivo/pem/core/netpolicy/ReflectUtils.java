/*
 * Looks up hidden battery-stats methods by reflection and invokes them, turning reflection
 * failures into logged nulls. initMethods picks which public static Method fields to fill by SDK
 * level: below 23 the distribute-work and CPU-speed-step methods, otherwise the user and system
 * CPU time methods, leaving the other pair null. Callers then pass these fields to invokeMethod.
 */
package com.vivo.pem.core.netpolicy;

import android.os.BatteryStats;

import com.android.internal.os.BatteryStatsImpl;
import com.vivo.pem.core.PemCore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import vivo.util.VLog;

public class ReflectUtils {
    public static Method distributeWorkMethod = null;
    public static Method cpuSpeedStepTimeMethod = null;
    public static Method userCpuTimeMethod = null;
    public static Method systemCpuTimeMethod = null;
    public static void initMethods(){
        if(PemCore.sdkVersion < 23){
            // Each lookup yields null when the method is absent, so callers must check the field
            // before invoking.
            distributeWorkMethod = ReflectUtils.findMethod(BatteryStatsImpl.class, "distributeWorkLocked", new Class[]{int.class});
            cpuSpeedStepTimeMethod = ReflectUtils.findMethod(BatteryStats.Uid.Proc.class, "getTimeAtCpuSpeedStep", new Class[]{int.class,int.class});
        }else{
            userCpuTimeMethod = ReflectUtils.findMethod(BatteryStats.Uid.class, "getUserCpuTimeUs", new Class[]{int.class});
            systemCpuTimeMethod = ReflectUtils.findMethod(BatteryStats.Uid.class, "getSystemCpuTimeUs",new Class[]{int.class});
        }
    }
    public static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            VLog.e("pem", "getClass ClassNotFoundException, class = " + className);
            return null;
        }
    }

    public static Method findMethod(Class clazz, String methodName, Class[] parameter) {
        try {
            // getMethod finds only public methods, including inherited ones.
            Method m = clazz.getMethod(methodName, parameter);
            return m;
        } catch (NoSuchMethodException e) {
            VLog.e("pem", "getMethod NoSuchMethodException, method = " + methodName + ", class = " + clazz.getName());
            return null;
        }
    }

    public static Object invokeMethod(Object classObj, Method findedMethed, Object... parameter) {
        try {
            // Turns off access checks before the call so that an accessibility check does not stop
            // it.
            findedMethed.setAccessible(true);
            // For a static method the receiver is ignored, so classObj may be null.
            Object o = findedMethed.invoke(classObj, parameter);
            return o;
        } catch (IllegalAccessException e) {
            VLog.e("pem", "invokeMethod IllegalAccessException, method = " + findedMethed.getName());
        } catch (IllegalArgumentException e) {
            VLog.e("pem", "invokeMethod IllegalArgumentException, method = " + findedMethed.getName());
        } catch (InvocationTargetException e) {
            VLog.e("pem", "invokeMethod InvocationTargetException, method = " + findedMethed.getName());
        }

        // Reached only after one of the caught reflection exceptions, so null can mean failure or
        // a void or null result.
        return null;
    }

    public static Object getSingletonInstance(Class classObj) {
        Object obj = null;
        try {
            Method method = null;

            // getMethod throws NoSuchMethodException when the method is absent; the catch below
            // turns that into a null return.
            method = classObj.getMethod("getInstance");
            if (null == method) {
                VLog.e("pem", "getInstanceForSingle err, can not find method getInstance");
                return null;
            }

            if (null != method) {
                // The Class object is passed as the receiver, which a static getInstance ignores.
                obj = method.invoke(classObj);
                return obj;
            }
        } catch (Exception e) {
            VLog.e("pem", "getInstanceForSingle err, " + e);
        }

        return obj;
    }

}

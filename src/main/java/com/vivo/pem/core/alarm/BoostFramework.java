/*
 * Keeps one reflective performance-lock wrapper per name and forwards hint, acquire and release
 * calls to a performance manager class that is looked up by name at run time. getLock hands out
 * shared PerfLock instances. Each PerfLock resolves the manager and its three methods once, in its
 * constructor, and each later call checks what was resolved and does nothing if it is missing.
 * Reflection and invocation failures are logged and swallowed, so callers never see an exception
 * from these calls.
 */
package com.vivo.pem.core.alarm;

import android.os.Build;
import android.util.ArrayMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import vivo.util.VLog;

public class BoostFramework
{
  /**
   * Shared registry, guarded by synchronizing on the map itself; entries are never removed, so a
   * name maps to the same PerfLock for the life of the process.
   */
  private static final Map<String, PerfLock> locks = new ArrayMap();
  
  public static PerfLock getLock(String name)
  {
    // Lookup and insert run in one critical section, so two threads asking for the same new name
    // get the same instance.
    synchronized (locks)
    {
      PerfLock lock = locks.get(name);
      if (lock == null)
      {
        lock = new PerfLock();
        locks.put(name, lock);
      }
      return lock;
    }
  }

  
  public static class PerfLock
  {
    private Object manager = null;
    private Constructor<?> constructor = null;
    private Method hintMethod;
    private Method releaseMethod;
    private Method acquireMethod;
    
    public PerfLock()
    {
      // Below API level 29 nothing is resolved and every field stays null, which turns hint,
      // acquire and release into no-ops.
      if (Build.VERSION.SDK_INT < 29) {
        return;
      }
      // Fields assigned before a failure keep their values, so manager can be set while
      // acquireMethod is still null; that is why each call checks both.
      try
      {
        Class<?> perfManagerClass = Class.forName("com.vivo.framework.vperf.VivoPerfManager");
        this.constructor = perfManagerClass.getConstructor(new Class[0]);
        this.manager = this.constructor.newInstance();
        this.hintMethod = perfManagerClass.getMethod("perfHint", new Class[] { Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE });
        this.releaseMethod = perfManagerClass.getMethod("perfLockRelease", new Class[0]);
        this.acquireMethod = perfManagerClass.getMethod("perfLockAcquire", new Class[] { Integer.TYPE, int[].class });
      }
      catch (Exception e)
      {
        VLog.d("BoostFrameworkVivoPEM", "new VivoBoostFramework() failed! :" + e);
      }
    }
    
    public void hint(int hintId, String hintName, int duration, int tid)
    {
      if (this.manager == null) {
        return;
      }
      if (this.hintMethod == null) {
        return;
      }
      try
      {
        this.hintMethod.invoke(this.manager, new Object[] { Integer.valueOf(hintId), hintName, Integer.valueOf(duration), Integer.valueOf(tid) });
        VLog.d("BoostFrameworkVivoPEM", "perfLockHintMethod hintId,reason,timeout,type " + Integer.toHexString(hintId) + " " + hintName + " " + duration + " " + tid);
      }
      catch (Exception e)
      {
        VLog.e("BoostFrameworkVivoPEM", "perfLockAcquire method invoke failed!" + e);
      }
    }
    
    public void release()
    {
      if (this.manager == null) {
        return;
      }
      if (this.releaseMethod == null) {
        return;
      }
      try
      {
        this.releaseMethod.invoke(this.manager, new Object[0]);
        VLog.d("BoostFrameworkVivoPEM", "perfLockRelease");
      }
      catch (Exception e)
      {
        VLog.e("BoostFrameworkVivoPEM", "perfLockReleaseMethod method invoke failed!" + e);
      }
    }
    
    public void acquire(int opts, int... params)
    {
      if (this.manager == null) {
        return;
      }
      if (this.acquireMethod == null) {
        return;
      }
      try
      {
        // The varargs array is passed as one element, so it binds to the int[] parameter resolved
        // in the constructor.
        this.acquireMethod.invoke(this.manager, new Object[] { Integer.valueOf(opts), params });
        VLog.d("BoostFrameworkVivoPEM", "perfLockAcquire");
      }
      catch (Exception e)
      {
        VLog.e("BoostFrameworkVivoPEM", "perfLockAcquire method invoke failed!" + e);
      }
    }
  }
}

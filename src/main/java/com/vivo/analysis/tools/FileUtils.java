/*
 * Wraps the platform's hidden android.os.FileUtils.setPermissions so callers can set a file's
 * mode, uid and gid by path or File. The reflective Method is looked up once and cached, and any
 * failure is logged and reported as -1 rather than thrown.
 */
package com.vivo.analysis.tools;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class FileUtils
{
  private static final String TAG = "LGS_FileUtils";
  private static Method setPermissions;

  public static int setPermissions(File file, int mode, int uid, int gid)
  {
    // getAbsolutePath runs outside the try, so a null file throws NullPointerException here
    // instead of returning -1.
    return setPermissions(file.getAbsolutePath(), mode, uid, gid);
  }

  // Calls the hidden android.os.FileUtils.setPermissions via reflection; returns -1 on failure.
  public static int setPermissions(String path, int mode, int uid, int gid)
  {
    try
    {
      if (setPermissions == null)
        setPermissions = Class.forName("android.os.FileUtils").getMethod("setPermissions", new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE });
      return ((Integer)setPermissions.invoke(null, new Object[] { path, Integer.valueOf(mode), Integer.valueOf(uid), Integer.valueOf(gid) })).intValue();
    }
    catch (Exception e)
    {
      Log.e("LGS_FileUtils", e.toString());
      return -1;
    }
  }
}

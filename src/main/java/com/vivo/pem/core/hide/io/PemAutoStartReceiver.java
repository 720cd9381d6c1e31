/*
 * Forwards an auto-start over-limit broadcast to the monitor registered under "power" as
 * doWhich(103, 0, packageName). Nothing is forwarded when that monitor or the PACKAGE_NAME extra
 * is missing, and other actions are ignored.
 */
package com.vivo.pem.core.hide.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.engine.MonitorRegistry;

import vivo.util.VLog;

public class PemAutoStartReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    if (action.equals("com.vivo.appfilter.autostart.over_limit"))
    {

      String packageName = intent.getStringExtra("PACKAGE_NAME");
      BaseMonitor monitor = MonitorRegistry.monitors.get("power");
      if ((monitor != null) && (packageName != null)) {
        monitor.doWhich(103, 0, packageName);
      }
      if (PemCore.isAndroid9) {
        VLog.d("pem", "on receive com.vivo.appfilter.autostart.over_limit packageName=" + packageName);
      }
    }
  }
}

/*
 * Handles package install, update and removal broadcasts so that package state survives an update.
 * A removal for a known uid and package posts a delayed message on handler, keyed by the uid and
 * carrying the package state. An add that finds that message still pending treats the pair as an
 * update: it cancels the message and notifies IoRegistry.packageItems instead of obtaining new
 * state. A replacement of this app itself is only logged.
 */
package com.vivo.pem.core.hide.io;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.netpolicy.PemStateManager;

import vivo.util.VLog;

public class PackageReceiver extends BroadcastReceiver
{
  private Handler handler = new PackageRemovalHandler(this);
  
  public PackageReceiver() {}
  
  public void onReceive(android.content.Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    if ("android.intent.action.PACKAGE_REPLACED".equals(action))
    {
      String packageName = intent.getData().getSchemeSpecificPart();
      if ((packageName.equals(context.getPackageName())) && 
        (PemCore.isAndroid9)) {
        VLog.v("pem", "pem is replace, curVersion = " + PemCore.versionCode);
      }
    }

    else if ("android.intent.action.PACKAGE_ADDED".equals(action))
    {
      handlePackageAdded(intent);
    }

    else if ("android.intent.action.PACKAGE_REMOVED".equals(action))
    {
      handlePackageRemoved(intent);
    }
  }
  
  private void handlePackageAdded(Intent intent)
  {
    // A missing uid extra reads as 0.
    int uid = intent.getIntExtra("android.intent.extra.UID", 0);
    String packageName = intent.getData().getSchemeSpecificPart();
    if (PemCore.isAndroid9) {
      VLog.v("pem", "add package = " + packageName + ", uid = " + uid);
    }
    if (packageName == null) {
      return;
    }
    State.PackageState packageState = PemStateManager.getPkgState(uid, packageName);

    // Handler.hasMessages and removeMessages compare the message object by identity, so this
    // matches only when getPkgState returns the same PackageState instance that the removal
    // queued.
    if ((packageState != null) && (packageState.appState.uid == uid)) {
      packageState.updateInfo();
      
      packageState.firstTime = SystemClock.uptimeMillis();
      // A pending removal for the same uid means the package was only updated
      if (handler.hasMessages(uid, packageState)) {
        handler.removeMessages(uid, packageState);
        
        for (int i = 0; i < IoRegistry.packageItems.length; i++) {
          IoRegistry.packageItems[i].onPackageAdded(packageState);
        }
        
        if (PemCore.isAndroid9) {
          VLog.v("pem", "add package " + packageName + ", because has update uid and pkg no change, so no to deal!");
        }
        return;
      }
    }

    // Reached for new packages and for adds that have no pending removal.
    PemStateManager.obtainPkgState(uid, packageName, true, null);
  }
  
  private void handlePackageRemoved(Intent intent)
  {
    int uid = intent.getIntExtra("android.intent.extra.UID", 0);
    String packageName = intent.getData().getSchemeSpecificPart();
    if (PemCore.isAndroid9) {
      VLog.v("pem", "remove package = " + packageName + ", uid = " + uid);
    }
    State.PackageState packageState = PemStateManager.getPkgState(uid, packageName);

    if ((packageState != null) && (packageState.appState.uid == uid))
    {
      if (PemCore.isAndroid9) {
        VLog.v("pem", "find pkgState, so remove package = " + packageName + ", delay 3s!");
      }
      
      // The message stays queued for 5000 ms; a matching add within that window counts as an
      // update.
      handler.sendMessageDelayed(handler.obtainMessage(uid, packageState), 5000L);
    }
  }
}

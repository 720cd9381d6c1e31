/*
 * Holds per-feature value tables that are filled from "key,value;key,value" rule strings and
 * pushed into package states through callbacks. createRegistration adds a TypeRegistration to a
 * static list. parseRules fills its default value, its enabled flag and three SparseArrays matched
 * against source order, source level and a level predicate. applyRegistration and onAppChanged
 * hand the matching values to the registration's callback, and a delayed TypeRefresher reapplies
 * one registration to every known package. writeAppTypes serializes app type data from
 * StateBase.AS into a Parcel.
 */
package com.vivo.pem.core.alarm;

import android.os.Handler;
import android.os.Parcel;
import android.util.SparseArray;

import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import vivo.util.VLog;

public class TypeUtils
{
  /**
   * Registrations are only ever added, and the list is read by index without locking.
   */
  private static final ArrayList<TypeRegistration> registrations = new ArrayList();
  
  /**
   * Only the default value of enabled registrations is applied; the three tables are not consulted
   * here.
   */
  public static void applyEnabled(State.PackageState packageState)
  {
    int i = 0;
    while (i < registrations.size())
    {
      TypeRegistration registration = registrations.get(i);
      if ((registration != null) && (registration.enabled) && (registration.value != null)) {
        registration.callback.applyValue(packageState, registration.value);
      }
      i += 1;
    }
  }
  
  /**
   * Without a source, only an enabled default applies. With a source, the callback can run up to
   * four times, in this order: the default value, whether or not enabled is set; then the first
   * table-0 entry keyed by source.order; then the first table-1 entry keyed by source.level; then
   * the first table-2 key for which source.matchesLevel is true.
   */
  public static void applyRegistration(TypeRegistration registration, State.PackageState packageState)
  {
    Object matched;
    int i;
    if (packageState.source == null)
    {
      if ((registration.enabled) && (registration.value != null)) {
        registration.callback.applyValue(packageState, registration.value);
      }
      return;
    }
    if (registration.value != null) {
      registration.callback.applyValue(packageState, registration.value);
    }
    if (registration.sparseArrays[0] != null)
    {
      i = 0;
      while (i < registration.sparseArrays[0].size())
      {
        // The scan stops at the first matching key even when its value is null, so each table
        // contributes at most one value.
        if (packageState.source.order == registration.sparseArrays[0].keyAt(i))
        {
          matched = registration.sparseArrays[0].valueAt(i);
          if (matched != null) {
            registration.callback.applyValue(packageState, matched);
          }
          break;
        }
        i += 1;
      }
    }
    if (registration.sparseArrays[1] != null)
    {
      i = 0;
      while (i < registration.sparseArrays[1].size())
      {
        if (packageState.source.level == registration.sparseArrays[1].keyAt(i))
        {
          matched = registration.sparseArrays[1].valueAt(i);
          if (matched != null) {
            registration.callback.applyValue(packageState, matched);
          }
          break;
        }
        i += 1;
      }
    }
    if (registration.sparseArrays[2] != null)
    {
      i = 0;
      while (i < registration.sparseArrays[2].size())
      {
        if (packageState.source.matchesLevel(registration.sparseArrays[2].keyAt(i)))
        {
          matched = registration.sparseArrays[2].valueAt(i);
          if (matched != null) {
            registration.callback.applyValue(packageState, matched);
          }
          break;
        }
        i += 1;
      }
    }
  }
  
  public static void onAppChanged(State.PackageState packageState)
  {
    int i = 0;
    while (i < registrations.size())
    {
      TypeRegistration registration = registrations.get(i);
      if (registration != null) {
        applyRegistration(registration, packageState);
      }
      i += 1;
    }
  }
  
  /**
   * type picks the table (0 to 2); any other type, or a null registration or rules string, changes
   * nothing. An entry must have exactly two comma-separated parts, and a non-numeric key makes
   * Integer.valueOf throw, which ends the parse. Example: "10010,a;7,b" with type 1 sets the
   * default from "a", enables the registration and forces a refresh, then stores the value from
   * "b" at key 7 of table 1.
   */
  public static void parseRules(String rules, int type, TypeRegistration registration, Handler handler, boolean refresh)
  {
    if ((type >= 0) && (type <= 2) && (registration != null) && (rules != null))
    {
      if (registration.sparseArrays[type] == null) {
        registration.sparseArrays[type] = new SparseArray();
      }
      // One key object is reused for every entry; set clears remove each time, so createValue can
      // flag a single entry for deletion.
      TypeKey typeKey = new TypeKey();
      String[] entries = rules.split(";");
      int i = 0;
      while (i < entries.length)
      {
        if (entries[i] != null)
        {
          String[] parts = entries[i].split(",");
          if ((parts.length == 2) && (parts[0] != null) && (parts[1] != null))
          {
            int j = Integer.valueOf(parts[0]).intValue();
            typeKey.set(type, j);
            Object parsed = registration.callback.createValue(typeKey, parts[1]);
            // Keys 10000 and 10010 hold the default value; 10010 also switches the enabled flag
            if ((j == 10000) || (j == 10010))
            {
              if (typeKey.remove)
              {
                registration.value = null;
                if (j == 10010) {
                  registration.enabled = false;
                }
              }
              else if (parsed != null)
              {
                registration.value = parsed;
                if (j == 10010)
                {
                  registration.enabled = true;
                  refresh = true;
                }
              }
            }
            else if (typeKey.remove) {
              // Removing a key that is absent leaves the table unchanged.
              registration.sparseArrays[type].remove(j);
            } else if (parsed != null) {
              registration.sparseArrays[type].put(j, parsed);
            }
          }
        }
        i += 1;
      }
      // Cancelling the pending refresher before posting again folds several rule updates made
      // within 3000 ms into one run.
      if ((refresh) && (handler != null))
      {
        handler.removeCallbacks(registration.refresher);
        handler.postDelayed(registration.refresher, 3000L);
      }
    }
  }
  
  /**
   * A null callback yields null and registers nothing.
   */
  public static TypeRegistration createRegistration(TypeCallback callback)
  {
    if (callback == null) {
      return null;
    }
    TypeRegistration registration = new TypeRegistration(callback);
    registrations.add(registration);
    return registration;
  }
  

  /**
   * Writes four fields: the uid (-1 when appState is null), then level, order and the ids array.
   * When any link is missing, three -1 ints are written instead. Parcel.writeIntArray writes -1 as
   * the length of a null array, so a reader can use createIntArray for the last field in both
   * branches.
   */
  static void writeAppType(State.AppState appState, Parcel parcel)
  {
    parcel.writeInt(appState == null ? -1 : appState.uid);
    if ((appState == null) || (appState.ptary == null) || (appState.ptary.source == null))
    {
      if (PemCore.isAndroid9) {
        VLog.d("TypeUtils", "getAppType, app or pkg or info is null, return ");
      }
      parcel.writeInt(-1);
      parcel.writeInt(-1);
      parcel.writeInt(-1);
    }
    else
    {
      parcel.writeInt(appState.ptary.source.level);
      parcel.writeInt(appState.ptary.source.order);
      parcel.writeIntArray(appState.ptary.source.ids);
      if (PemCore.isAndroid9) {
        VLog.d("TypeUtils", "getAppType, uid:" + appState.uid + ", type:" + appState.ptary.source.level + ", supType:" + appState.ptary.source.order + ", subType:" + appState.ptary.source.ids);
      }
    }
  }

  
  /**
   * A uid of -1 selects all apps: the count is written first, then one record per app in map
   * iteration order. Any other uid writes a single record, with -1 fields if the uid is unknown.
   */
  public static void writeAppTypes(int uid, Parcel parcel)
  {
    if (uid != -1)
    {
      writeAppType((State.AppState) StateBase.AS.get(Integer.valueOf(uid)), parcel);
    }
    else
    {
      parcel.writeInt(StateBase.AS.size());
      if (PemCore.isAndroid9) {
        VLog.d("TypeUtils", "getAppType All, size = " + StateBase.AS.size());
      }
      Iterator appIterator = StateBase.AS.values().iterator();
      while (appIterator.hasNext())
      {
        State.AppState appState = (State.AppState)appIterator.next();
        writeAppType(appState, parcel);
      }
    }
  }
  

  
  public static class TypeRegistration
  {
    public final TypeRefresher refresher;
    public final TypeCallback callback;
    public SparseArray<Object>[] sparseArrays;
    public Object value = null;
    public boolean enabled = false;
    
    public TypeRegistration(TypeCallback callback)
    {
      this.sparseArrays = new SparseArray[3];
      this.refresher = new TypeRefresher(this);
      this.callback = callback;
    }
  }
  
  /**
   * Runs on the handler that was passed to parseRules.
   */
  private static final class TypeRefresher implements Runnable
  {
    private final TypeUtils.TypeRegistration owner;
    
    public TypeRefresher(TypeUtils.TypeRegistration registration)
    {
      this.owner = registration;
    }
    
    /**
     * For every package state of every app record, the owner's callback is first told the package
     * changed, and then only this registration's values are reapplied.
     */
    public void run()
    {
      Iterator appIterator = StateBase.AS.values().iterator();
      while (appIterator.hasNext())
      {
        StateBase.AppState appRecord = (StateBase.AppState)appIterator.next();
        if (appRecord != null) {
          Iterator entryIterator = appRecord.serviceMap.entrySet().iterator();
          while (entryIterator.hasNext())
          {
            State.PackageState packageState = (State.PackageState)((Map.Entry)entryIterator.next()).getValue();
            if (packageState != null)
            {
              owner.callback.onAppChanged(packageState);
              TypeUtils.applyRegistration(owner, packageState);
            }
          }
        }
      }
    }
  }
  
  public static class TypeKey
  {
    public int type;
    public int subType;
    /**
     * Set by TypeCallback.createValue to make parseRules delete the entry instead of storing it.
     */
    public boolean remove;
    
    public void set(int type, int subType)
    {
      this.type = type;
      this.subType = subType;
      this.remove = false;
    }
  }
  
  public static abstract interface TypeCallback {
    public abstract void onAppChanged(State.PackageState packageState);
    
    public abstract Object createValue(TypeUtils.TypeKey typeKey, String value);
    
    public abstract void applyValue(State.PackageState packageState, Object value);
  }
}

/*
 * Turns the two base parserConfigBase entry points into typed abstract parserConfig overloads by
 * casting the record argument. A StateBase.PackageState goes to the State.PackageState overload,
 * and a PemBase.NamedRecord goes to the ModuleRegistry.ProcessRecord overload. Key, value and
 * flushdb pass through unchanged, and the int result is returned as it is, so subclasses implement
 * only the typed overloads.
 */
package com.vivo.pem.core;

import com.vivo.pem.ModuleRegistry;
import com.vivo.pem.PemBase;

public abstract class ConfigParser extends BaseMonitor {
    public abstract int parserConfig(String key, String value, ModuleRegistry.ProcessRecord configRecord, boolean flushdb) throws IllegalArgumentException;
    public abstract int parserConfig(String key, String value, State.PackageState processInfo, boolean flushdb) throws IllegalArgumentException;

    @Override
    public int parserConfigBase(String key, String value, StateBase.PackageState mLoaderInfo, boolean flushdb) throws IllegalArgumentException {
        // A record that is not a State.PackageState throws ClassCastException here.
        return parserConfig(key, value, (State.PackageState) mLoaderInfo, flushdb);
    }

    @Override
    public int parserConfigBase(String key, String value, PemBase.NamedRecord emProcessInfo, boolean flushdb) throws IllegalArgumentException {
        // A record that is not a ModuleRegistry.ProcessRecord throws ClassCastException here.
        return parserConfig(key, value, (ModuleRegistry.ProcessRecord) emProcessInfo, flushdb);
    }
}

package com.vivo.pem.core;

import com.vivo.pem.NamedRecord;
import com.vivo.pem.config.ConfigRecord;

/**
 * Each base overload casts its record and forwards it to the typed overload.
 */
public abstract class ConfigParser extends BaseParser {
    public abstract int parserConfig(String key, String value, ConfigRecord configRecord, boolean flushdb) throws IllegalArgumentException;
    public abstract int parserConfig(String key, String value, State.StateProcessInfo processInfo, boolean flushdb) throws IllegalArgumentException;

    @Override
    public int parserConfigBase(String key, String value, PemConfig.PemProcessInfo mLoaderInfo, boolean flushdb) throws IllegalArgumentException {
        // A record that is not a StateProcessInfo throws ClassCastException here.
        return parserConfig(key, value, (State.StateProcessInfo) mLoaderInfo, flushdb);
    }

    @Override
    public int parserConfigBase(String key, String value, NamedRecord emProcessInfo, boolean flushdb) throws IllegalArgumentException {
        // A record that is not a ConfigRecord throws ClassCastException here.
        return parserConfig(key, value, (ConfigRecord) emProcessInfo, flushdb);
    }
}

/*
 * Stand-in for the phone maker's telephony call parameters
 * (com.android.internal.telephony.VivoTelephonyApiParams), absent from stock Android: an api tag
 * and a set of named values, sent to and returned by the vendor telephony call.
 */
package com.android.internal.telephony;

import java.util.HashMap;
import java.util.Map;

public class VivoTelephonyApiParams {
    private final String apiTag;
    private final Map<String, Object> values = new HashMap<>();

    public VivoTelephonyApiParams(String apiTag) {
        this.apiTag = apiTag;
    }

    public void put(String key, int value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }

    public String getAsString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public Integer getAsInteger(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? null : Integer.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Boolean getAsBoolean(String key) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value == null ? null : Boolean.valueOf(value.toString());
    }
}

/*
 * Subclass of JSONObject whose put and putOpt overrides catch JSONException, print its stack trace
 * and return this as a SafeJsonObject, so calls chain without try blocks. An entry that JSONObject
 * rejects, such as a NaN or infinite double or a null name, is simply left out and nothing is
 * thrown.
 */
package com.vivo.pem.core.alarm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {
    @NonNull
    @Override
    public SafeJsonObject put(@NonNull final String name, final int value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @NonNull
    @Override
    public SafeJsonObject put(@NonNull final String name, final long value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @NonNull
    @Override
    public SafeJsonObject put(@NonNull final String name, final double value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @NonNull
    @Override
    public SafeJsonObject put(@NonNull final String name, @Nullable final Object value) {
        // As with JSONObject, a null value removes any existing mapping for the name instead of
        // storing one.
        try {
            super.put(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @NonNull
    @Override
    public SafeJsonObject put(@NonNull final String name, final boolean value) {
        try {
            super.put(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @NonNull
    @Override
    public SafeJsonObject putOpt(@Nullable final String name, @Nullable final Object value){
        try {
            // JSONObject.putOpt does nothing when the name or the value is null, so this call can
            // leave the object unchanged.
            super.putOpt(name, value);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}

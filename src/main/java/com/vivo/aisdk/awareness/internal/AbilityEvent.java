/*
 * Carries one request event for the coprocessor as two strings, an ability id and its parameters,
 * so that it can cross process boundaries as an Android Parcelable. Equality and the hash code are
 * computed from both strings. The Parcel constructor reads the fields back in the same order that
 * writeToParcel writes them.
 */
package com.vivo.aisdk.awareness.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * AIDL接受向协处理器的请求事件
 */
public class AbilityEvent implements Parcelable {
    /**
     * Ability Id
     */
    private String abilityId;
    /**
     * 请求事件携带的参数
     */
    private String params;

    public AbilityEvent(String abilityId, String params) {
        this.abilityId = abilityId;
        this.params = params;
    }

    /**
     * The accessors are private, so code outside this class reaches the fields only through the
     * constructor, parceling, equals and toString.
     */
    private String getAbilityId() {
        return abilityId;
    }

    private void setAbilityId(String abilityId) {
        this.abilityId = abilityId;
    }

    private String getParams() {
        return params;
    }

    private void setParams(String params) {
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals an AbilityEvent, even when both fields match.
        if (o == null || AbilityEvent.class != o.getClass()) {
            return false;
        }
        AbilityEvent abilityEvent = (AbilityEvent) o;
        return Objects.equals(abilityId, abilityEvent.abilityId) && Objects.equals(this.params, abilityEvent.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(abilityId, params);
    }

    @Override
    public String toString() {
        return "AbilityEvent{" +
                "abilityId='" + abilityId + '\'' +
                ", params='" + params + '\'' +
                '}';
    }

    /**
     * Reads abilityId and then params. This order must match writeToParcel, or the two values
     * would swap on the receiving side.
     */
    protected AbilityEvent(Parcel in) {
        abilityId = in.readString();
        params = in.readString();
    }

    public static final Creator<AbilityEvent> CREATOR = new Creator<AbilityEvent>() {
        @Override
        public AbilityEvent createFromParcel(Parcel in) {
            return new AbilityEvent(in);
        }

        @Override
        public AbilityEvent[] newArray(int size) {
            return new AbilityEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(abilityId);
        dest.writeString(params);
    }
}

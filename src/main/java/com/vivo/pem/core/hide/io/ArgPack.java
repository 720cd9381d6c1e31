package com.vivo.pem.core.hide.io;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list of plain values (strings, boxed numbers and the other types Parcel.writeValue takes)
 * sent as one parcel item: the count, then each value tagged with its type.
 */
public class ArgPack implements Parcelable {
    public static final Parcelable.Creator<ArgPack> CREATOR = new ArgPackCreator();

    public final Object[] args;

    public ArgPack(Object... args) {
        this.args = args;
    }

    public static ArgPack fromParcel(Parcel source) {
        return new ArgPack(source.readArray(ArgPack.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(args);
    }
}

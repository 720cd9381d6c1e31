/*
 * Parcelable.Creator for ASharedMemoryHolderCompat; createFromParcel uses the package-private
 * Parcel constructor, which reads the type tag and the backend's handle.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.Parcel;
import android.os.Parcelable;

final class ASharedMemoryHolderCompatCreator implements Parcelable.Creator<ASharedMemoryHolderCompat> {

    @Override
    public ASharedMemoryHolderCompat createFromParcel(Parcel source) {
        return new ASharedMemoryHolderCompat(source);
    }

    @Override
    public ASharedMemoryHolderCompat[] newArray(int size) {
        return new ASharedMemoryHolderCompat[size];
    }
}

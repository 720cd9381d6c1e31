/*
 * Parcelable.Creator for ASharedMemoryCompat; createFromParcel hands the parcel to the
 * package-private constructor, which reads the type tag and the payload.
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.Parcel;
import android.os.Parcelable;

final class ASharedMemoryCompatCreator implements Parcelable.Creator<ASharedMemoryCompat> {

    @Override
    public ASharedMemoryCompat createFromParcel(Parcel source) {
        return new ASharedMemoryCompat(source);
    }

    @Override
    public ASharedMemoryCompat[] newArray(int size) {
        return new ASharedMemoryCompat[size];
    }
}

/*
 * Contract for objects written to an Android Parcel at an offset, read back from it, and able to
 * report their parcel size.
 */
package com.vivo.pem.core;

import android.os.Parcel;

public interface ParcelableData {

    void writeToParcel(Parcel dest, long offset);

    void readFromParcel(Parcel source);

    int getParcelSize();

}

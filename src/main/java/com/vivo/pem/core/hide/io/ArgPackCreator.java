/*
 * Parcelable creator for ArgPack: it rebuilds one instance through ArgPack.fromParcel and
 * allocates typed arrays of the requested size.
 */
package com.vivo.pem.core.hide.io;

import android.os.Parcel;
import android.os.Parcelable;

class ArgPackCreator implements Parcelable.Creator<ArgPack> {
	@Override
	public ArgPack createFromParcel(Parcel source) {
		return ArgPack.fromParcel(source);
	}

	@Override
	public ArgPack[] newArray(int size) {
		return new ArgPack[size];
	}
}

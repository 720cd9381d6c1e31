/*
 * Checks that bytes set on an ASharedMemoryCompat survive being written to a Parcel and read back
 * through CREATOR, with a shadow that lets Robolectric accept region names holding '/'.
 */
package com.vivo.vcodetransfer;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.os.Parcel;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.vivo.vcodetransfer.ashmem.ASharedMemoryCompat;

import java.io.FileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSharedMemory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SharedMemoryTest.NamedRegionShadow.class)
public class SharedMemoryTest {

    /** Robolectric backs a region with a temp file named after it; a phone takes any name, so '/' is made file-safe. */
    @Implements(SharedMemory.class)
    public static class NamedRegionShadow extends ShadowSharedMemory {
        @Implementation
        protected static FileDescriptor nCreate(String name, int size) throws ErrnoException {
            // A name such as "a/b" becomes the file name "a_b"; the size is passed through
            // unchanged.
            return ShadowSharedMemory.nCreate(name.replace('/', '_'), size);
        }
    }

    @Test
    public void bytesWrittenThroughOneHolderAreReadBackThroughTheCreator() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7};
        ASharedMemoryCompat sender = new ASharedMemoryCompat();
        sender.setData(data);
        Parcel parcel = Parcel.obtain();
        sender.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        ASharedMemoryCompat receiver = ASharedMemoryCompat.CREATOR.createFromParcel(parcel);
        // The parcel is recycled before the read, so the receiver's data must not depend on it.
        parcel.recycle();
        assertArrayEquals(data, receiver.getData());
        // The sender is released only after the receiver has read.
        sender.release();
    }
}

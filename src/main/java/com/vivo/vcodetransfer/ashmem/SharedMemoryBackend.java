/*
 * Passes bytes through SharedMemory. write creates a region the size of the data, maps it
 * read-write, copies the bytes in and puts the size and the SharedMemory into the parcel. read
 * takes both back, maps the region read-only, checks its size against the sent size and copies the
 * bytes out. The reading side unmaps and closes right after copying, while the writer keeps its
 * mapping until release().
 */
package com.vivo.vcodetransfer.ashmem;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.SharedMemory;
import android.support.annotation.NonNull;

import com.vivo.vcodetransfer.util.LogUtil;

import java.nio.ByteBuffer;

/**
 * 可以使用sharedMemory.map的版本
 */
@SuppressLint("NewApi")
public class SharedMemoryBackend implements AshMemBackend {
    private static final String TAG = "VCode/asm/sm";
    private SharedMemory sharedMemory;
    private ByteBuffer buffer;

    @Override
    public byte[] read(@NonNull Parcel parcel) {
        byte[] data;
        int size = parcel.readInt();
        if (size <= 0) {
            LogUtil.e(TAG, "read size is 0");
            return null;
        }
        sharedMemory = parcel.readParcelable(SharedMemory.class.getClassLoader());
        if (sharedMemory == null) {
            LogUtil.e(TAG, "read SharedMemory is null");
            return null;
        }

        try {
            buffer = sharedMemory.mapReadOnly();
            if (buffer == null) {
                return null;
            }
            // A region whose size differs from the sent size, for example 4096 against 100, is
            // rejected with null rather than copied.
            int capacity = sharedMemory.getSize();
            if (capacity != size) {
                LogUtil.e(TAG, "read error read:" + capacity + ", size:" + size);
                return null;
            }
            data = new byte[size];
            // Absolute get(i) leaves the buffer position untouched while each byte is copied.
            for (int i = 0; i < size; i++) {
                data[i] = buffer.get(i);
            }
            return data;
        } catch (Exception e) {
            LogUtil.d(TAG, "read error", e);
        } finally {
            release();
        }
        return null;
    }

    @Override
    public void release() {
        if (sharedMemory != null) {
            if (buffer != null) {
                SharedMemory.unmap(buffer);
            }
            sharedMemory.close();
            buffer = null;
            sharedMemory = null;
        }
    }

    @Override
    public void write(@NonNull byte[] data, @NonNull Parcel parcel, int flags) {
        int size = data.length;
        if (size <= 0) {
            throw new IllegalArgumentException("data size is 0");
        }
        // Recorded so that a failure can rewind the parcel and drop any partly written size or
        // object before the 0 is written.
        int startPos = parcel.dataPosition();
        try {
            sharedMemory = SharedMemory.create(TAG, size);
            buffer = sharedMemory.mapReadWrite();
            buffer.put(data);
            parcel.writeInt(size);
            parcel.writeParcelable(sharedMemory, flags);
        } catch (Exception e) {
            // On failure the region is unmapped and closed, the error is logged, and a zero size
            // is written so the reading side returns null.
            release();
            LogUtil.e(TAG, "ErrnoException " + e.getMessage());
            parcel.setDataPosition(startPos);
            parcel.writeInt(0);
        }
    }
}

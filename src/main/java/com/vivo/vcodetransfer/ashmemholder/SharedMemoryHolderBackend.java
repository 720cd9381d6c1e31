/*
 * Shares a 10000-byte SharedMemory region on O_MR1 and above. create maps it read-write for the
 * owner, and write puts the size and the region into the parcel. read on the other side maps the
 * region read-only and keeps the mapping. getData copies the whole region from whichever mapping
 * this instance holds.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.SharedMemory;
import android.support.annotation.NonNull;
import android.system.ErrnoException;

import com.vivo.vcodetransfer.util.LogUtil;

import java.nio.ByteBuffer;

/**
 * 可以使用sharedMemory.map的版本
 */
@SuppressLint("NewApi")
public class SharedMemoryHolderBackend implements AshMemHolderBackend {
    private static final String TAG = "VCode/AsmHolder/sm";
    private SharedMemory sharedMemory;
    private ByteBuffer buffer;

    /**
     * 获取SharedMemoryHolderBackend
     * @return SharedMemoryHolderBackend 共享内存后端
     */
    public static SharedMemoryHolderBackend create() {
        SharedMemoryHolderBackend sm = new SharedMemoryHolderBackend();
        try {
            sm.sharedMemory = SharedMemory.create(TAG, 10000);
            // If creation or mapping fails, the returned backend has a null region or buffer, so
            // getData returns null.
            sm.buffer = sm.sharedMemory.mapReadWrite();
        } catch (Exception e) {
            LogUtil.e(TAG,"createHoldSharedMemoryType " + e);
        }

        return sm;
    }

    @Override
    public void read(@NonNull Parcel parcel) {
        // The size is skipped; getData uses the region's own size instead.
        parcel.readInt();
        sharedMemory = parcel.readParcelable(SharedMemory.class.getClassLoader());
        if (sharedMemory != null) {
            try {
                buffer = sharedMemory.mapReadOnly();
            } catch (ErrnoException e) {
                LogUtil.e(TAG,"read" + e);
            }
        }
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
    public void write(@NonNull Parcel parcel, int flags) {
        try {
            int size = 10000;
            parcel.writeInt(size);
            parcel.writeParcelable(sharedMemory, flags);
        } catch (Exception e) {
            // A failed write unmaps and closes the region, so later getData calls on this instance
            // return null.
            release();
            LogUtil.e(TAG,"write" + e);
        }
    }

    @Override
    public byte[] getData() {
        if (sharedMemory == null || buffer == null) {
            return null;
        }

        final int size = sharedMemory.getSize();
        byte[] data = new byte[size];

        // Absolute get(i) copies without moving the buffer position, so repeated calls return the
        // same bytes.
        for (int i = 0; i < size; i++) {
            data[i] = buffer.get(i);
        }

        return data;
    }
}

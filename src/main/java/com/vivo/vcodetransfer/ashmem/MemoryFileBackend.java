/*
 * Passes bytes through a MemoryFile. write copies the data into a new memory file, then puts its
 * size and a duplicated file descriptor in the parcel. read takes the size and descriptor back out
 * and streams the bytes into an array. A size of 0 or less in the parcel marks a failed write, and
 * read returns null for it.
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.vivo.vcodetransfer.util.IoUtil;
import com.vivo.vcodetransfer.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;

/**
 * MemoryFile 实现的共享内存后端
 */

public class MemoryFileBackend implements AshMemBackend {
    private static final String TAG = "VCode/asm/mf";
    private static final int READ_CHUNK_SIZE = 8192;
    /**
     * Assigned only by write and held until release(); on the reading side it stays null.
     */
    private MemoryFile memoryFile;

    @Override
    public byte[] read(@NonNull Parcel parcel) {
        int size = parcel.readInt();
        if (size <= 0) {
            LogUtil.e(TAG, "read size <= 0");
            return null;
        }
        LogUtil.d(TAG, "read size:" + size);
        ParcelFileDescriptor pfd = parcel.readFileDescriptor();
        if (pfd != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(pfd.getFileDescriptor());
                // Each call reads at most 8192 bytes. For size 20000 the loop reads 8192, 8192 and
                // then 3616; for size 100 the buffer is only 100 bytes.
                int chunkSize = Math.min(size, READ_CHUNK_SIZE);
                byte[] chunk = new byte[chunkSize];
                ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
                int realCount = 0;
                while (realCount < size) {
                    int count = fis.read(chunk, 0, Math.min(chunk.length, size - realCount));
                    // End of stream before size bytes stops the loop, and the shorter array is
                    // still returned after the mismatch is logged.
                    if (count < 0) {
                        break;
                    }
                    out.write(chunk, 0, count);
                    realCount += count;
                }
                if (realCount != size) {
                    LogUtil.e(TAG, "read error[read:" + realCount + ", size:" + size);
                }
                return out.toByteArray();
            } catch (Exception e) {
                LogUtil.d(TAG, "read error", e);
            } finally {
                // The stream and the received descriptor are closed on every path, including the
                // exception path that returns null.
                IoUtil.closeQuietly(TAG, fis);
                IoUtil.closeQuietly(TAG, pfd);
                release();
            }
        }
        LogUtil.d(TAG, "read pfd is null");
        return null;
    }

    @Override
    public void release() {
        if (memoryFile != null) {
            memoryFile.close();
            memoryFile = null;
        }
    }

    @Override
    public void write(@NonNull byte[] data, @NonNull Parcel parcel, int flags) {
        int size = data.length;
        if (size <= 0) {
            throw new IllegalArgumentException("data size is 0");
        }
        ParcelFileDescriptor pfd = null;
        try {
            memoryFile = new MemoryFile(TAG, size);
            memoryFile.writeBytes(data, 0, 0, size);
            // Any failure from here on, including the reflective lookup, releases the memory file,
            // is logged and leaves a size of 0 in the parcel.
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) method.invoke(memoryFile);
            pfd = ParcelFileDescriptor.dup(fileDescriptor);
            parcel.writeInt(size);
            parcel.writeFileDescriptor(pfd.getFileDescriptor());
        } catch (Exception e) {
            release();
            parcel.writeInt(0);
            LogUtil.d(TAG, "write error", e);
        } finally {
            // pfd is a duplicate made only for writing into the parcel and is closed here on
            // success and failure alike; memoryFile itself stays open on success.
            IoUtil.closeQuietly(TAG, pfd);
        }
    }
}

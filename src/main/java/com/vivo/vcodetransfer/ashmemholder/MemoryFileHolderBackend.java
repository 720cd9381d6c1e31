/*
 * Shares a 10000-byte MemoryFile on SDK levels below O_MR1. create allocates it, and write sends
 * the fixed size and a duplicate of its file descriptor. read on the other side keeps the received
 * descriptor. getData then opens that descriptor through MemoryFileUtil and copies all 10000
 * bytes, so read must come before getData.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.vivo.vcodetransfer.util.IoUtil;
import com.vivo.vcodetransfer.util.LogUtil;
import com.vivo.vcodetransfer.util.MemoryFileUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 低于android O_MR1 版本使用的共享内存
 */
public class MemoryFileHolderBackend implements AshMemHolderBackend {
    private static final String TAG = "VCode/AsmHolder/mf";
    private MemoryFile memoryFile;
    /**
     * The descriptor received on the reading side; it stays open until release() so that getData
     * can be called repeatedly.
     */
    private ParcelFileDescriptor descriptor;

    /**
     * 获取MemoryFileHolderBackend
     * @return MemoryFileHolderBackend 共享内存后端
     */
    public static MemoryFileHolderBackend create() {
        int size = 10000;
        MemoryFileHolderBackend mh = new MemoryFileHolderBackend();
        try {
            mh.memoryFile = new MemoryFile(TAG, size);
        } catch (Exception e) {
             LogUtil.e(TAG,"ErrnoException " + e);
        }

        return mh;
    }

    @Override
    public void read(@NonNull Parcel parcel) {
        // A size of 0 means the writer failed and sent no descriptor. Any other size is
        // discarded, since getData() always assumes 10000.
        if (parcel.readInt() <= 0) return;
        descriptor = parcel.readFileDescriptor();
    }

    @Override
    public void release() {
        if (memoryFile != null) {
            memoryFile.close();
            memoryFile = null;
        }
        if (descriptor != null) {
            IoUtil.closeQuietly(TAG, descriptor);
            descriptor = null;
        }
    }

    @Override
    public void write(@NonNull Parcel parcel, int flags) {
        ParcelFileDescriptor pfd = null;

        try {
            // A failure here releases the memory file, is logged and leaves a size of 0 in the
            // parcel.
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) method.invoke(memoryFile);
            pfd = ParcelFileDescriptor.dup(fileDescriptor);
            int size = 10000;
            parcel.writeInt(size);
            parcel.writeFileDescriptor(pfd.getFileDescriptor());
        } catch (Exception e) {
            release();
            parcel.writeInt(0);
            LogUtil.d(TAG, "write error", e);
        } finally {
            // The duplicate exists only to be written into the parcel and is closed on every path;
            // memoryFile remains open.
            IoUtil.closeQuietly(TAG, pfd);
        }
    }

    @Override
    public byte[] getData() {
        byte[] bytes = new byte[10000];
        try {
            MemoryFile mf = MemoryFileUtil.openMemoryFile(descriptor.getFileDescriptor(), 10000, 1);
            // If openMemoryFile returns null, the 10000 zero-filled bytes are returned unchanged.
            if (mf != null) {
                mf.readBytes(bytes, 0,  0, 10000);
            }
        } catch (IOException e) {
            // An IOException from opening or reading yields null instead of the array.
            LogUtil.e(TAG,"getAshMemData" + e);
            return null;
        }

        return bytes;
    }
}

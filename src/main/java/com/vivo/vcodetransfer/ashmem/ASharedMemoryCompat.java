/*
 * Moves a byte array between processes by putting it in anonymous shared memory and passing only a
 * size and a handle in the Parcel. writeToParcel writes an int type tag chosen from the SDK level,
 * and then a backend writes the payload. The Parcel constructor reads that tag first to pick the
 * matching backend, which copies the bytes into mData.
 */
package com.vivo.vcodetransfer.ashmem;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.util.LogUtil;

/**
 * 匿名共享内存兼容类
 *
 * 低于android O_MR1 版本: MemoryFile实现
 * android O_MR1 及以上版本: SharedMemory 实现
 *
 * @see com.vivo.vcodetransfer.ashmem.MemoryFileBackend
 * @see com.vivo.vcodetransfer.ashmem.SharedMemoryBackend
 */
@Keep
public class ASharedMemoryCompat implements Parcelable {
    private static final String TAG = "VCode/Asm";
    /**
     * On the writing side this backend holds the region open until release(), finalize or the next
     * writeToParcel.
     */
    private AshMemBackend mAshMem;
    private byte[] mData;

    private static final int TYPE_FILE_DESCRIPTOR = 0;
    private static final int TYPE_SHARED_MEMORY = 1;

    /**
     * 构造函数
     */
    public ASharedMemoryCompat() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
        LogUtil.d(TAG, "finalize");
    }

    /**
     * 获取共享内存的数据
     *
     * @return 数据
     */
    public byte[] getData() {
        // Returns a copy, so callers cannot change the bytes that a later writeToParcel sends.
        return mData == null ? null : mData.clone();
    }

    /**
     * 关闭共享内存
     */
    public void release() {
        if (mAshMem != null) {
            mAshMem.release();
        }
        mData = null;
    }

    /**
     * 设置共享内存的数据
     *
     * @param data 数据
     */
    public void setData(byte[] data) {
        // A null argument is ignored and leaves any earlier data in place.
        if (data != null) {
            mData = data.clone();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Releasing the previous backend first means that writing the same object twice leaves
        // only the newest region open.
        if (mAshMem != null) {
            mAshMem.release();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            dest.writeInt(TYPE_SHARED_MEMORY);
            mAshMem = new SharedMemoryBackend();
        } else {
            dest.writeInt(TYPE_FILE_DESCRIPTOR);
            mAshMem = new MemoryFileBackend();
        }
        mAshMem.write(mData, dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ASharedMemoryCompat> CREATOR = new ASharedMemoryCompatCreator();

    ASharedMemoryCompat(Parcel in) {
        int ashMemType = in.readInt();
        LogUtil.d(TAG, "create:" + in + "[type=" + ashMemType + "]");
        switch (ashMemType) {
            case TYPE_FILE_DESCRIPTOR:
                mAshMem = new MemoryFileBackend();
                break;
            case TYPE_SHARED_MEMORY:
                mAshMem = new SharedMemoryBackend();
                break;
            // An unknown tag leaves both mAshMem and mData null, so getData() returns null.
            default:
                LogUtil.e(TAG, "ASharedMemoryCompat invalid type");
                return;
        }
        mData = mAshMem.read(in);
    }
}

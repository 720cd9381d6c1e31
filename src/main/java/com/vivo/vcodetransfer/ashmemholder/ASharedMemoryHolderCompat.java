/*
 * Wraps a fixed-size shared memory region so it can be sent through a Parcel while both sides keep
 * it open. A sender calls createAshMem for a backend that matches the SDK level and wraps it with
 * createAshMemCompat. writeToParcel writes an int type tag and then the backend's payload. The
 * Parcel constructor reads the tag, builds the matching backend and lets it take the handle;
 * getAshMemData then reads the bytes on demand until release().
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.util.LogUtil;

/**
 * 匿名共享内存保持兼容类
 *
 * 低于android O_MR1 版本: MemoryFile实现
 * android O_MR1 及以上版本: SharedMemory 实现
 *
 * @see MemoryFileHolderBackend
 * @see SharedMemoryHolderBackend
 */
@Keep
public class ASharedMemoryHolderCompat implements Parcelable {
    private static final String TAG = "VCode/AsmHolder";
    private AshMemHolderBackend mAshMem;

    private static final int TYPE_FILE_DESCRIPTOR = 0;
    private static final int TYPE_SHARED_MEMORY = 1;

    /**
     * 创建共享内存
     * @return AshMemHolderBackend 共享内存对象
     */
    public static AshMemHolderBackend createAshMem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return SharedMemoryHolderBackend.create();
        } else {
            return MemoryFileHolderBackend.create();
        }
    }

    /**
     * 根据原有的共享内存构造共享内存兼容类
     * @param backend 原有的共享内存
     * @return 共享内存兼容类对象
     */
    public static ASharedMemoryHolderCompat createAshMemCompat(AshMemHolderBackend backend) {
        ASharedMemoryHolderCompat holder = new ASharedMemoryHolderCompat();
        // The backend is stored by reference, so releasing this holder also releases the caller's
        // backend.
        holder.mAshMem = backend;
        return holder;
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
    public byte[] getAshMemData() {
        return mAshMem.getData();
    }

    /**
     * 关闭共享内存
     */
    public void release() {
        if (mAshMem != null) {
            mAshMem.release();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The tag uses the same SDK check as createAshMem, so it matches a backend created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            dest.writeInt(TYPE_SHARED_MEMORY);
        } else {
            dest.writeInt(TYPE_FILE_DESCRIPTOR);
        }
        mAshMem.write(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ASharedMemoryHolderCompat() {
    }

    public static final Creator<ASharedMemoryHolderCompat> CREATOR =
            new ASharedMemoryHolderCompatCreator();

    ASharedMemoryHolderCompat(Parcel in) {
        int ashMemType = in.readInt();
        LogUtil.d(TAG, "create:" + in + "[type=" + ashMemType + "]");
        switch (ashMemType) {
            case TYPE_FILE_DESCRIPTOR:
                mAshMem = new MemoryFileHolderBackend();
                break;
            case TYPE_SHARED_MEMORY:
                mAshMem = new SharedMemoryHolderBackend();
                break;
            // For an unknown tag mAshMem stays null and nothing more is read from the parcel.
            default:
                LogUtil.e(TAG, "ASharedMemoryCompat invalid type");
                return;
        }
        // read only keeps the handle; no bytes are copied until getAshMemData().
        mAshMem.read(in);
    }
}

package com.vivo.vcodetransfer.ashmemholder;

import android.os.Parcel;
import android.support.annotation.NonNull;

/**
 * 共享内存后端
 *
 * @see MemoryFileHolderBackend
 * @see SharedMemoryHolderBackend
 */
public interface AshMemHolderBackend {
    /**
     * 读共享内存
     * @param parcel 跨进程包
     */
    void read(@NonNull Parcel parcel);

    /**
     * 写共享内存
     * @param parcel 跨进程包
     * @param flags 跨进程传送标志
     */
    void write(@NonNull Parcel parcel, int flags);

    /**
     * 获取共享内存数据
     * @return 共享内存数据
     */
    byte[] getData();

    /**
     * 释放共享内存
     */
    void release();
}

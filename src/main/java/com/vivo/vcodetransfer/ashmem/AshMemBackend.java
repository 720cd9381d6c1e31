package com.vivo.vcodetransfer.ashmem;

import android.os.Parcel;
import android.support.annotation.NonNull;

/**
 * 共享内存后端
 *
 * @see MemoryFileBackend
 * @see SharedMemoryBackend
 */
interface AshMemBackend {

    /**
     * 共享内存写入
     * @param data  数据
     * @param parcel 跨进程信封
     */
    void write(@NonNull byte[] data, @NonNull Parcel parcel, int flags);

    /**
     * 共享内存读取
     *
     * @param parcel 跨进程信封
     * @return 数据
     */
    byte[] read(@NonNull Parcel parcel);

    /**
     * 共享内存释放
     */
    void release();
}

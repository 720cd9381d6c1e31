package com.vivo.vcodetransfer.util;

import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;

public final class MemoryFileUtil {

    private static final String TAG = "MemoryFileUtil";

    private MemoryFileUtil() {
    }

    /**
     * Opens an existing shared memory region as a MemoryFile through the hidden constructor
     * MemoryFile(FileDescriptor, int, String); mode 1 is read-only, 3 read-write. Returns null where
     * the platform no longer has that constructor (API 27 and later) or it fails.
     */
    public static MemoryFile openMemoryFile(FileDescriptor fd, int length, int mode) {
        try {
            Constructor<MemoryFile> constructor = MemoryFile.class.getDeclaredConstructor(
                    FileDescriptor.class, int.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(fd, length, mode == 3 ? "rw" : "r");
        } catch (Exception e) {
            LogUtil.e(TAG, "openMemoryFile error " + e);
            return null;
        }
    }
}

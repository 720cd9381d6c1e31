/*
 * Looks for the native library file libvivosgmain.so in the app's native library directories and
 * logs its hash, length and absolute path. The directory list is read from the text of this
 * class's own loader. Each directory is tried in order, and the search stops at the first one
 * where the file exists. Directories without the file are logged one by one. Any Throwable is
 * caught and logged as an error, so the thread that runs this never dies from it.
 */
package com.vivo.security.jni;

import android.text.TextUtils;

import com.vivo.security.MobileAgentNames;
import com.vivo.security.log.FileHasher;
import com.vivo.security.log.SecurityLog;

import java.io.File;

final class SoInfoCollector implements Runnable {
    @Override // java.lang.Runnable
    public void run() {
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // A null loader gives no directory list, so there is nothing to check.
            if (classLoader == null) {
                return;
            }
            String classLoaderString = classLoader.toString();
            // The directories are parsed from the class loader's toString. For example,
            // "nativeLibraryDirectories=[/a, /b]" yields "/a" and "/b". If the marker is absent,
            // the method returns silently.
            int index = classLoaderString.indexOf("nativeLibraryDirectories");
            if (index == -1) {
                return;
            }
            // Each entry is trimmed before use, so the space after each comma in "[/a, /b]" does
            // not end up in the path.
            for (String nativeLibraryPath : classLoaderString.substring(index).replace("nativeLibraryDirectories=[", "").replaceAll("]", "").split(",")) {
                File soFile = new File(nativeLibraryPath.trim(), "libvivosgmain.so");
                if (soFile.exists()) {
                    String soSHA256 = FileHasher.hashFile(soFile);
                    // An empty hash ends the search without logging, just as a successful log
                    // does.
                    if (!TextUtils.isEmpty(soSHA256)) {
                        SecurityLog.info(MobileAgentNames.MANAGER_NAME, "libvivosgmain.so,so_sha256=" + soSHA256 + ",len=" + soFile.length() + ",soFile=" + soFile.getAbsolutePath());
                        return;
                    }
                    return;
                }
                // The search moves on to the next directory only in this branch.
                SecurityLog.info(MobileAgentNames.MANAGER_NAME, "soFile=" + soFile.getAbsolutePath() + " not exist");
            }
        } catch (Throwable e) {
            SecurityLog.error(MobileAgentNames.MANAGER_NAME, "startGetSoInfoThread", e);
        }
    }
}

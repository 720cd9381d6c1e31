/*
 * Computes a file's SHA-256 digest as lower-case hex, streaming the file through an 8 KiB buffer
 * so the whole file is never held in memory.
 */
package com.vivo.security.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class FileHasher {

    private FileHasher() {
    }

    /**
     * The file's SHA-256 in lower-case hex, or "" when it cannot be read.
     */
    public static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop; only the first n bytes of the
            // buffer are new, so only those are hashed.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x keeps each byte's leading zero and prints negative bytes unsigned (0x0a
                // gives "0a", -1 gives "ff"), so the result is always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

/*
 * Process-wide singleton that wraps VCryptor, checks arguments and turns native failures into
 * runtime exceptions. Callers get the instance, then call init, which must return 0. Only after
 * that can they encrypt, decrypt, stream files or derive keys; each instance method other than
 * init throws IllegalStateException until then. getKey parses a little-endian key table returned
 * by the native layer. When an app id is given, it replaces the chosen key with sha256 of the key
 * followed by that id.
 */
package com.vivo.security.vkeybox;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VCryptorEngine {
    private static VCryptorEngine INSTANCE;
    /**
     * Becomes true only when native init returns 0, and nothing here resets it.
     */
    private boolean isInit;
    private VCryptor mVCryptor = new VCryptor();

    private VCryptorEngine() {
    }

    /**
     * Creates the single instance on first call, under the class lock.
     */
    public static synchronized VCryptorEngine getInstance() {
        VCryptorEngine vCryptorEngine;
        synchronized (VCryptorEngine.class) {
            if (INSTANCE == null) {
                INSTANCE = new VCryptorEngine();
            }
            vCryptorEngine = INSTANCE;
        }
        return vCryptorEngine;
    }

    /**
     * Returns 0 on success or if already initialised. An invalid-sign exception maps to 5
     * (ERR_INIT_INVALID_SIGN) and a null mVCryptor to 3 (ERR_INTI_VC_NULL). Any other native code
     * is returned as is and leaves isInit false, so init can be called again.
     */
    public synchronized int init() {
        int ret;
        if (this.isInit) {
            return 0;
        }
        if (this.mVCryptor != null) {
            try {
                ret = this.mVCryptor.init();
            } catch (VCryptorInvalidSignException e) {
                ret = 5;
            }
            if (ret == 0) {
                this.isInit = true;
            }
            return ret;
        }
        return 3;
    }

    public byte[] encrypt(byte[] content) throws RuntimeException {
        if (!this.isInit) {
            throw new IllegalStateException("ERR_NO_INIT");
        } else if (this.mVCryptor == null) {
            throw new RuntimeException("ERR_INTI_VC_NULL");
        } else if (content == null || content.length <= 0) {
            throw new IllegalArgumentException("ENCRYPT_CONTENT_NULL");
        } else if (content.length > 10485760) {
            throw new IllegalArgumentException("ENCRYPT_LENGTH_OUT_OF_RANGE");
        } else {
            byte[] result = this.mVCryptor.encrypt(content);
            // A null or empty native result is treated as failure and raised as a
            // RuntimeException.
            if (result == null || result.length <= 0) {
                throw new RuntimeException("ENCRYPT_FAIL_NULL_RET");
            }
            return result;
        }
    }

    public byte[] decrypt(byte[] packet) throws RuntimeException {
        if (!this.isInit) {
            throw new IllegalStateException("VCryptor.ERR_NO_INIT");
        } else if (this.mVCryptor == null) {
            throw new RuntimeException("ERR_INTI_VC_NULL");
        } else if (packet == null || packet.length < 100) {
            throw new IllegalArgumentException("VCryptor.DECRYPT_FAIL_NULL_CONTENT");
        } else if (packet.length > VCryptor.MAX_LEN + 100) {
            throw new IllegalArgumentException("DECRYPT_LENGTH_OUT_OF_RANGE");
        } else {
            byte[] result = this.mVCryptor.decrypt(packet);
            if (result == null || result.length <= 0) {
                throw new RuntimeException("DECRYPT_FAIL_NULL_RET");
            }
            return result;
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest, or null if the platform has no such algorithm.
     */
    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public byte[] getKey(int keyIndex, byte[] appid) throws KeyIndexOutofBoundsException, KeyFormatErrorException, IllegalStateException {
        if (!this.isInit) {
            throw new IllegalStateException("VCryptor.ERR_NO_INIT");
        }
        // The native blob is a little-endian int count followed by entries, each an int length and
        // then that many key bytes.
        byte[] vkey = this.mVCryptor.vdecrypt();
        // A blob of 4 bytes or fewer cannot hold an entry, so it yields null instead of an
        // exception.
        if (vkey == null || vkey.length <= 4) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(vkey);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int keynum = byteBuffer.getInt();
        // For example, the bytes 02000000, 03000000 AABBCC, 02000000 DDEE with keyIndex 1 give
        // keynum 2; the loop skips the 3-byte key and returns DDEE.
        if (keynum <= 0 || keyIndex >= keynum) {
            throw new KeyIndexOutofBoundsException("key index out of bounds");
        }
        int keylen = 0;
        byte[] key = null;
        int i = 0;
        while (true) {
            try {
                keylen = byteBuffer.getInt();
                // A length of zero or less stops the walk early, leaving key as the last entry
                // read, or null if none was read.
                if (keylen <= 0) {
                    break;
                }
                if (keylen <= 0) {
                    break;
                }
                key = new byte[keylen];
                byteBuffer.get(key);
                if (i == keyIndex) {
                    break;
                }
                i++;
            } catch (BufferUnderflowException e) {
                throw new KeyFormatErrorException("key format error");
            }
        }
        // With a non-empty appid the result becomes the 32-byte SHA-256 of key followed by appid;
        // otherwise the raw key is returned.
        if (!(key == null || key.length <= 0 || appid == null || appid.length <= 0)) {
            byte[] keyAppid = new byte[(key.length + appid.length)];
            System.arraycopy(key, 0, keyAppid, 0, key.length);
            System.arraycopy(appid, 0, keyAppid, key.length, appid.length);
            key = sha256(keyAppid);
        }
        return key;
    }

    /**
     * Both paths must be non-empty. Any non-zero native status becomes a RuntimeException, so the
     * only value this method returns is 0.
     */
    public int streamEncryptFile(String src, String dest) throws RuntimeException {
        if (!this.isInit) {
            throw new IllegalStateException("ERR_NO_INIT");
        } else if (this.mVCryptor == null) {
            throw new RuntimeException("ERR_INTI_VC_NULL");
        } else if (src == null || src.length() <= 0 || dest == null || dest.length() <= 0) {
            throw new IllegalArgumentException("ENCRYPT_CONTENT_NULL");
        } else {
            int result = this.mVCryptor.streamEncryptFile(src, dest);
            if (result == 0) {
                return result;
            }
            throw new RuntimeException("ENCRYPT_FAIL_NULL_RET");
        }
    }

    /**
     * Follows the same checks and status rule as streamEncryptFile, including its exception
     * messages.
     */
    public int streamDecryptFile(String src, String dest) throws RuntimeException {
        if (!this.isInit) {
            throw new IllegalStateException("ERR_NO_INIT");
        } else if (this.mVCryptor == null) {
            throw new RuntimeException("ERR_INTI_VC_NULL");
        } else if (src == null || src.length() <= 0 || dest == null || dest.length() <= 0) {
            throw new IllegalArgumentException("ENCRYPT_CONTENT_NULL");
        } else {
            int result = this.mVCryptor.streamDecryptFile(src, dest);
            if (result == 0) {
                return result;
            }
            throw new RuntimeException("ENCRYPT_FAIL_NULL_RET");
        }
    }
}

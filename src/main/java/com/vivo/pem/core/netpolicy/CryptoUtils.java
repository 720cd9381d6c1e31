/*
 * Encrypts or decrypts a byte array through the VCryptorEngine singleton, initialising the engine
 * on every call and returning null if that initialisation reports an error.
 */
package com.vivo.pem.core.netpolicy;

import com.vivo.security.vkeybox.VCryptorEngine;

import vivo.util.VLog;

public class CryptoUtils {

    /**
     * VCryptor组件 加密或解密字节数组
     * @param t    待加密或解密的字节数组
     * @param f    true or false:表示加密或解密。
     * @return 加解密后的字节数组
     */
    public static byte[] cryptBytes(byte[] t, boolean f) {
        byte[] result = null;
        VCryptorEngine vCryptorEngine = VCryptorEngine.getInstance();
        int err = vCryptorEngine.init();
        // Any nonzero init code ends the call with null, so a null return means failure and not an
        // empty result.
        if (err != 0) {
            VLog.e("SecurityUtils", "vCryptorEngine.init error:" + errorCodeToHex(err));
            return null;
        }

        if (f) {
            result = vCryptorEngine.encrypt(t);
        } else {
            result = vCryptorEngine.decrypt(t);
        }
        return result;
    }

    private static String errorCodeToHex(int errorCode) {
        // For example, code 255 is logged as 0xff, and -1 as 0xffffffff.
        return "0x" + Integer.toHexString(errorCode);
    }
}

/*
 * Declares the native cipher operations that the vcipher library implements, along with status
 * codes and size limits that VCryptorEngine checks against.
 */
package com.vivo.security.vkeybox;

public class VCryptor {
    public static final int ENCRYPT_LENGTH_OUT_OF_RANGE = 18;
    public static final int ERR_INIT_INVALID_SIGN = 5;
    public static final int ERR_INTI_VC_NULL = 3;
    /**
     * VCryptorEngine rejects decrypt packets shorter than this many bytes before it calls native
     * code.
     */
    public static final int HEAD_LEN = 100;
    public static final int INIT_SUCCESS = 0;
    /**
     * 10485760 is 10 * 1024 * 1024 bytes, the largest plaintext that encrypt accepts; decrypt
     * allows MAX_LEN + HEAD_LEN.
     */
    public static final int MAX_LEN = 10485760;

    protected native byte[] decrypt(byte[] packet) throws VCryptorNullRKExecption, VCryptorPayloadCheckException, VCryptorInvalidPacketException, VCryptorLoadVXException;

    protected native byte[] encrypt(byte[] content) throws VCryptorNullRKExecption, VCryptorLoadVXException;

    protected native int init() throws VCryptorInvalidSignException;

    protected native byte[] vdecrypt();

    protected native int streamEncryptFile(String src, String dest);

    protected native int streamDecryptFile(String src, String dest);

    static {
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError,
        // and so does any new VCryptor().
        System.loadLibrary("vcipher");
    }
}

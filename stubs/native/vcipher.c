/*
 * Stand-in for the phone's native cipher library libvcipher, which only the phone has. It binds
 * the natives of com.vivo.security.vkeybox.VCryptor with a cipher of its own, so that what this
 * machine encrypts it can decrypt again; it reads nothing of the phone library's format.
 * A packet is a 100-byte header (magic, payload length, payload checksum) followed by the payload
 * XOR-ed with a keystream drawn from the library's key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEAD_LEN 100
#define MAX_LEN 10485760
#define PKG "com/vivo/security/vkeybox/"

static const unsigned char MAGIC[8] = {'V', 'C', 'S', 'T', 'A', 'N', 'D', '1'};
static const unsigned char KEY[16] = {0x3a, 0x91, 0x5c, 0x07, 0xe2, 0x4d, 0xb8, 0x16,
                                      0x6f, 0xc3, 0x28, 0x9e, 0x51, 0xa4, 0x0b, 0x7d};

static unsigned int checksum(const unsigned char *p, size_t n) {
    unsigned int h = 2166136261u;
    for (size_t i = 0; i < n; i++) {
        h = (h ^ p[i]) * 16777619u;
    }
    return h;
}

static void crypt(unsigned char *p, size_t n) {
    unsigned long long s = 0x9e3779b97f4a7c15ull;
    for (int i = 0; i < 16; i++) {
        s = (s ^ KEY[i]) * 0x100000001b3ull;
    }
    for (size_t i = 0; i < n; i++) {
        s ^= s << 13;
        s ^= s >> 7;
        s ^= s << 17;
        p[i] ^= (unsigned char) (s >> 24);
    }
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static unsigned int get32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* Encrypts n bytes into a new buffer of HEAD_LEN + n bytes. */
static unsigned char *seal(const unsigned char *in, size_t n) {
    unsigned char *out = calloc(HEAD_LEN + n, 1);
    if (out == NULL) {
        return NULL;
    }
    memcpy(out, MAGIC, 8);
    put32(out + 8, (unsigned int) n);
    put32(out + 12, checksum(in, n));
    memcpy(out + HEAD_LEN, in, n);
    crypt(out + HEAD_LEN, n);
    return out;
}

/* Decrypts a packet in place; returns the payload length, -1 for a bad packet, -2 for a bad payload. */
static long unseal(unsigned char *packet, size_t n) {
    if (n < HEAD_LEN || memcmp(packet, MAGIC, 8) != 0 || get32(packet + 8) != n - HEAD_LEN) {
        return -1;
    }
    crypt(packet + HEAD_LEN, n - HEAD_LEN);
    if (checksum(packet + HEAD_LEN, n - HEAD_LEN) != get32(packet + 12)) {
        return -2;
    }
    return (long) (n - HEAD_LEN);
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a != NULL) {
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    }
    return a;
}

JNIEXPORT jint JNICALL Java_com_vivo_security_vkeybox_VCryptor_init(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_vivo_security_vkeybox_VCryptor_encrypt(JNIEnv *env, jobject self, jbyteArray content) {
    if (content == NULL) {
        throwNew(env, PKG "VCryptorNullRKExecption", "content is null");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, content);
    jbyte *in = (*env)->GetByteArrayElements(env, content, NULL);
    unsigned char *out = seal((const unsigned char *) in, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, content, in, JNI_ABORT);
    if (out == NULL) {
        return NULL;
    }
    jbyteArray result = toArray(env, out, HEAD_LEN + (size_t) n);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_vivo_security_vkeybox_VCryptor_decrypt(JNIEnv *env, jobject self, jbyteArray packet) {
    if (packet == NULL) {
        throwNew(env, PKG "VCryptorInvalidPacketException", "packet is null");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, packet);
    unsigned char *buf = malloc(n > 0 ? (size_t) n : 1);
    if (buf == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, packet, 0, n, (jbyte *) buf);
    long len = unseal(buf, (size_t) n);
    jbyteArray result = NULL;
    if (len == -1) {
        throwNew(env, PKG "VCryptorInvalidPacketException", "invalid packet");
    } else if (len == -2) {
        throwNew(env, PKG "VCryptorPayloadCheckException", "payload check failed");
    } else {
        result = toArray(env, buf + HEAD_LEN, (size_t) len);
    }
    free(buf);
    return result;
}

/* The key table: a little-endian count, then each key as a length and its bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_vivo_security_vkeybox_VCryptor_vdecrypt(JNIEnv *env, jobject self) {
    unsigned char table[8 + sizeof(KEY)];
    put32(table, 1);
    put32(table + 4, sizeof(KEY));
    memcpy(table + 8, KEY, sizeof(KEY));
    return toArray(env, table, sizeof(table));
}

static unsigned char *readAll(const char *path, size_t *n) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t cap = 4096, len = 0, r;
    unsigned char *buf = malloc(cap);
    while (buf != NULL && (r = fread(buf + len, 1, cap - len, f)) > 0) {
        len += r;
        if (len == cap) {
            unsigned char *grown = realloc(buf, cap * 2);
            if (grown == NULL) {
                free(buf);
                buf = NULL;
            } else {
                buf = grown;
                cap *= 2;
            }
        }
    }
    fclose(f);
    *n = len;
    return buf;
}

static int writeAll(const char *path, const unsigned char *p, size_t n) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    size_t w = fwrite(p, 1, n, f);
    return (fclose(f) == 0 && w == n) ? 0 : -1;
}

static jint streamFile(JNIEnv *env, jstring src, jstring dest, int encrypt) {
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    size_t n = 0;
    int ret = -1;
    unsigned char *in = readAll(s, &n);
    if (in != NULL) {
        if (encrypt) {
            unsigned char *out = n <= MAX_LEN ? seal(in, n) : NULL;
            if (out != NULL) {
                ret = writeAll(d, out, HEAD_LEN + n);
                free(out);
            }
        } else {
            long len = unseal(in, n);
            if (len >= 0) {
                ret = writeAll(d, in + HEAD_LEN, (size_t) len);
            }
        }
        free(in);
    }
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dest, d);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_vivo_security_vkeybox_VCryptor_streamEncryptFile(JNIEnv *env, jobject self, jstring src, jstring dest) {
    return streamFile(env, src, dest, 1);
}

JNIEXPORT jint JNICALL Java_com_vivo_security_vkeybox_VCryptor_streamDecryptFile(JNIEnv *env, jobject self, jstring src, jstring dest) {
    return streamFile(env, src, dest, 0);
}

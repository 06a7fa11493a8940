/* NativeSecurityBridge natives a..i: AES-256-GCM envelopes (key = SHA-256 of the key bytes,
 * IV(12) || ciphertext || tag(16), no AAD), HMAC-SHA256, the honey value, the install id and
 * four checks read from this machine. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define FN(n) Java_com_ralrotix_literature_security_NativeSecurityBridge_##n

/* Seals (enc=1) or opens (enc=0) in into a new Java array; NULL on any failure. */
static jbyteArray gcm(JNIEnv *env, jbyteArray in, jbyteArray key, int enc) {
    if (!in || !key) return NULL;
    jsize n = (*env)->GetArrayLength(env, in), kn = (*env)->GetArrayLength(env, key);
    if (!enc && n < 28) return NULL;
    unsigned char k[32], *src = malloc(n + 1), *kb = malloc(kn + 1), *out = malloc(n + 28);
    jbyteArray res = NULL;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)src);
    (*env)->GetByteArrayRegion(env, key, 0, kn, (jbyte *)kb);
    SHA256(kb, kn, k);
    int len = 0, fin = 0, body = enc ? n : n - 28;
    unsigned char *iv = enc ? out : src, *data = enc ? src : src + 12, *dst = enc ? out + 12 : out;
    if (enc && RAND_bytes(out, 12) != 1) goto done;
    if (EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, k, iv, enc) != 1) goto done;
    if (!enc && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, src + n - 16) != 1) goto done;
    if (EVP_CipherUpdate(c, dst, &len, data, body) != 1) goto done;
    if (EVP_CipherFinal_ex(c, dst + len, &fin) != 1) goto done;
    if (enc && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, out + 12 + n) != 1) goto done;
    jsize total = enc ? n + 28 : len + fin;
    res = (*env)->NewByteArray(env, total);
    if (res) (*env)->SetByteArrayRegion(env, res, 0, total, (jbyte *)out);
done:
    EVP_CIPHER_CTX_free(c);
    free(src); free(kb); free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL FN(a)(JNIEnv *env, jobject self, jbyteArray p, jbyteArray k) { return gcm(env, p, k, 1); }
JNIEXPORT jbyteArray JNICALL FN(b)(JNIEnv *env, jobject self, jbyteArray e, jbyteArray k) { return gcm(env, e, k, 0); }

static int hmac(JNIEnv *env, jstring key, const unsigned char *d, size_t n, unsigned char *mac) {
    if (!key) return 0;
    jbyteArray kb = (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env,
        (*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B"),
        (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || !kb) return 0;
    jsize kn = (*env)->GetArrayLength(env, kb);
    jbyte *k = (*env)->GetByteArrayElements(env, kb, NULL);
    unsigned int len = 0;
    int ok = HMAC(EVP_sha256(), k, kn, d, n, mac, &len) != NULL;
    (*env)->ReleaseByteArrayElements(env, kb, k, JNI_ABORT);
    return ok;
}

JNIEXPORT jbyteArray JNICALL FN(c)(JNIEnv *env, jobject self, jbyteArray data, jstring key) {
    if (!data) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    unsigned char *d = malloc(n + 1), mac[32];
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)d);
    jbyteArray res = NULL;
    if (hmac(env, key, d, n, mac) && (res = (*env)->NewByteArray(env, 32)))
        (*env)->SetByteArrayRegion(env, res, 0, 32, (jbyte *)mac);
    free(d);
    return res;
}

static void hex(const unsigned char *b, int n, char *out) {
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", b[i]);
}

JNIEXPORT jstring JNICALL FN(d)(JNIEnv *env, jobject self, jstring key) {
    static const char msg[] = "ralrotix-honey-v1";
    unsigned char mac[32];
    char out[33];
    if (!hmac(env, key, (const unsigned char *)msg, strlen(msg), mac)) return NULL;
    hex(mac, 16, out);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL FN(e)(JNIEnv *env, jobject self, jobject context) {
    jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, context), "getFilesDir", "()Ljava/io/File;"));
    if ((*env)->ExceptionCheck(env) || !dir) return NULL;
    jstring path = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env) || !path) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char file[4096], id[33] = {0};
    snprintf(file, sizeof file, "%s/.ralrotix_device_id", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    FILE *f = fopen(file, "r");
    size_t got = f ? fread(id, 1, 32, f) : 0;
    if (f) fclose(f);
    if (got != 32) {
        unsigned char r[16];
        if (RAND_bytes(r, 16) != 1) return NULL;
        hex(r, 16, id);
        if (!(f = fopen(file, "w"))) return NULL;
        fputs(id, f);
        fclose(f);
    }
    return (*env)->NewStringUTF(env, id);
}

/* 1 when the file at path has a line containing one of the words (case-insensitive). */
static int mentions(const char *path, const char **words) {
    FILE *f = fopen(path, "r");
    char line[1024];
    int hit = 0;
    while (f && !hit && fgets(line, sizeof line, f))
        for (const char **w = words; *w && !hit; w++) hit = strcasestr(line, *w) != NULL;
    if (f) fclose(f);
    return hit;
}

static int exists(const char **paths) {
    for (; *paths; paths++) if (access(*paths, F_OK) == 0) return 1;
    return 0;
}

JNIEXPORT jboolean JNICALL FN(f)(JNIEnv *env, jobject self) {
    static const char *w[] = {"goldfish", "ranchu", NULL}, *p[] = {"/dev/qemu_pipe", "/dev/socket/qemud", NULL};
    return mentions("/proc/cpuinfo", w) || exists(p);
}

JNIEXPORT jboolean JNICALL FN(g)(JNIEnv *env, jobject self) {
    static const char *p[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                              "/system/app/Superuser.apk", NULL};
    return exists(p);
}

JNIEXPORT jboolean JNICALL FN(h)(JNIEnv *env, jobject self) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[256];
    int pid = 0;
    while (f && fgets(line, sizeof line, f))
        if (sscanf(line, "TracerPid: %d", &pid) == 1) break;
    if (f) fclose(f);
    return pid != 0;
}

JNIEXPORT jboolean JNICALL FN(i)(JNIEnv *env, jobject self) {
    static const char *w[] = {"frida", "xposed", "substrate", NULL};
    return mentions("/proc/self/maps", w);
}

/* Stand-in for libopensslwrapper.so: the native methods of com.elrero.opensslwrapper over OpenSSL 3 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>

#define LOG_TAG "opensslwrapper"
#define LOG_DEBUG 3
#define LOG_WARN 5
#define LOG_ERROR 6
#define CIPHER_CBC 0
#define CIPHER_GCM 1
#define CIPHER_CBC_NOPADDING 2

/* Sends a message to JNILogger.log(level, tag, message), the Java side of the native log. */
static void jlog(JNIEnv *env, int level, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    if ((*env)->ExceptionCheck(env))
        return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->FindClass(env, "com/elrero/opensslwrapper/JNILogger");
    jmethodID log = cls ? (*env)->GetStaticMethodID(env, cls, "log", "(ILjava/lang/String;Ljava/lang/String;)V") : NULL;
    if (log)
        (*env)->CallStaticVoidMethod(env, cls, log, level, (*env)->NewStringUTF(env, LOG_TAG),
                                     (*env)->NewStringUTF(env, msg));
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

/* The last OpenSSL error as text (the error queue is emptied). */
static const char *ossl_error(void) {
    static __thread char buf[256];
    unsigned long e = ERR_get_error();
    ERR_clear_error();
    if (e == 0)
        return "no OpenSSL error";
    ERR_error_string_n(e, buf, sizeof buf);
    return buf;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* Copies the first len bytes of a Java array to a new buffer (NULL when the array is shorter). */
static unsigned char *copy_in(JNIEnv *env, jbyteArray a, jint len) {
    if (a == NULL || len < 0 || (*env)->GetArrayLength(env, a) < len)
        return NULL;
    unsigned char *p = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    p[len] = 0;
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

static X509 *der_cert(JNIEnv *env, jbyteArray a, jint len) {
    unsigned char *der = copy_in(env, a, len);
    const unsigned char *p = der;
    X509 *x = der ? d2i_X509(NULL, &p, len) : NULL;
    free(der);
    if (x == NULL)
        jlog(env, LOG_ERROR, "bad certificate: %s", ossl_error());
    return x;
}

static jbyteArray cert_der(JNIEnv *env, X509 *x) {
    unsigned char *der = NULL;
    int len = x ? i2d_X509(x, &der) : -1;
    jbyteArray a = len > 0 ? new_bytes(env, der, len) : NULL;
    OPENSSL_free(der);
    return a;
}

/* SHA-1 of the certificate's DER encoding, the form Windows calls a thumbprint. */
static int thumbprint(X509 *x, unsigned char *md) {
    unsigned int n = 0;
    return x && X509_digest(x, EVP_sha1(), md, &n) ? (int)n : 0;
}

static jstring thumbprint_hex(JNIEnv *env, X509 *x) {
    unsigned char md[EVP_MAX_MD_SIZE];
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    int n = thumbprint(x, md);
    if (n == 0)
        return NULL;
    for (int i = 0; i < n; i++)
        sprintf(hex + 2 * i, "%02X", md[i]);
    return (*env)->NewStringUTF(env, hex);
}

/* ---------------------------------------------------------------- CryptoProvider */

static jbyteArray digest(JNIEnv *env, jbyteArray in, const char *name) {
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    if (in == NULL)
        return NULL;
    jint len = (*env)->GetArrayLength(env, in);
    unsigned char *data = copy_in(env, in, len);
    EVP_MD *alg = EVP_MD_fetch(NULL, name, NULL);
    int ok = alg && EVP_Digest(data, len, md, &n, alg, NULL);
    EVP_MD_free(alg);
    free(data);
    if (!ok) {
        jlog(env, LOG_ERROR, "%s failed: %s", name, ossl_error());
        return NULL;
    }
    return new_bytes(env, md, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_doSHA1(JNIEnv *env, jclass c, jbyteArray in) {
    return digest(env, in, "SHA1");
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_sha256(JNIEnv *env, jclass c, jbyteArray in) {
    return digest(env, in, "SHA256");
}

/* HMAC over data[offset, offset+length); the size of the result buffer picks the hash. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_calcHmac(JNIEnv *env, jclass c, jbyteArray key,
        jbyteArray data, jint offset, jint length, jbyteArray out) {
    if (key == NULL || data == NULL || out == NULL || offset < 0 || length < 0
            || (*env)->GetArrayLength(env, data) - offset < length)
        return 0;
    jint outLen = (*env)->GetArrayLength(env, out);
    const char *name = outLen == 20 ? "SHA1" : outLen == 28 ? "SHA224" : outLen == 32 ? "SHA256"
                     : outLen == 48 ? "SHA384" : outLen == 64 ? "SHA512" : NULL;
    if (name == NULL) {
        jlog(env, LOG_ERROR, "calcHmac: no hash gives %d bytes", outLen);
        return 0;
    }
    jint keyLen = (*env)->GetArrayLength(env, key);
    unsigned char *k = copy_in(env, key, keyLen), *d = malloc(length + 1), md[EVP_MAX_MD_SIZE];
    size_t n = 0;
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *)d);
    int ok = EVP_Q_mac(NULL, "HMAC", NULL, name, NULL, k, keyLen, d, length, md, sizeof md, &n) != NULL;
    free(k);
    free(d);
    if (!ok) {
        jlog(env, LOG_ERROR, "calcHmac failed: %s", ossl_error());
        return 0;
    }
    (*env)->SetByteArrayRegion(env, out, 0, (jint)n, (jbyte *)md);
    return (jint)n;
}

/*
 * AES in CBC (PKCS#7 padding), CBC without padding or GCM (no additional data), the AES size
 * following the key length. GCM encryption writes the tag to gcmTag, decryption checks it.
 * Returns the number of bytes written to out (CBC), or nonzero for success (other modes); 0 on failure.
 */
static jint aes(JNIEnv *env, int enc, jint type, jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen,
                jbyteArray in, jint inLen, jbyteArray tag, jint tagLen, jbyteArray out, jint outLen) {
    char name[16];
    unsigned char *k = copy_in(env, key, keyLen), *v = copy_in(env, iv, ivLen), *d = copy_in(env, in, inLen);
    unsigned char *t = type == CIPHER_GCM ? copy_in(env, tag, tagLen) : NULL, *buf = malloc(inLen + 64);
    EVP_CIPHER *cipher = NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n1 = 0, n2 = 0, ok = 0;
    const char *why = "bad parameters";
    if (k == NULL || v == NULL || d == NULL || out == NULL || (*env)->GetArrayLength(env, out) < outLen
            || (keyLen != 16 && keyLen != 24 && keyLen != 32) || type < CIPHER_CBC || type > CIPHER_CBC_NOPADDING
            || (type == CIPHER_GCM ? (t == NULL || tagLen < 4 || tagLen > 16 || ivLen < 1) : ivLen != 16))
        goto done;
    snprintf(name, sizeof name, "AES-%d-%s", keyLen * 8, type == CIPHER_GCM ? "GCM" : "CBC");
    cipher = EVP_CIPHER_fetch(NULL, name, NULL);
    why = ossl_error();
    if (cipher == NULL || !EVP_CipherInit_ex2(ctx, cipher, NULL, NULL, enc, NULL)
            || (type == CIPHER_GCM && !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, ivLen, NULL))
            || !EVP_CipherInit_ex2(ctx, NULL, k, v, enc, NULL)
            || !EVP_CIPHER_CTX_set_padding(ctx, type == CIPHER_CBC)
            || !EVP_CipherUpdate(ctx, buf, &n1, d, inLen)
            || (type == CIPHER_GCM && !enc && !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, tagLen, t))) {
        why = ossl_error();
        goto done;
    }
    if (!EVP_CipherFinal_ex(ctx, buf + n1, &n2)) {
        why = type == CIPHER_GCM && !enc ? "GCM tag mismatch" : ossl_error();
        goto done;
    }
    if (n1 + n2 > outLen) {
        why = "output buffer too small";
        goto done;
    }
    if (type == CIPHER_GCM && enc) {
        if (!EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, tagLen, t))
            goto done;
        (*env)->SetByteArrayRegion(env, tag, 0, tagLen, (jbyte *)t);
    }
    (*env)->SetByteArrayRegion(env, out, 0, n1 + n2, (jbyte *)buf);
    ok = 1;
done:
    if (!ok)
        jlog(env, LOG_ERROR, "%s %s failed: %s", enc ? "encrypt" : "decrypt", cipher ? name : "AES", why);
    EVP_CIPHER_CTX_free(ctx);
    EVP_CIPHER_free(cipher);
    if (k)
        OPENSSL_cleanse(k, keyLen);
    free(k); free(v); free(d); free(t);
    OPENSSL_cleanse(buf, inLen + 64);
    free(buf);
    return !ok ? 0 : type == CIPHER_CBC ? n1 + n2 : 1;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_encrypt(JNIEnv *env, jclass c, jint type,
        jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen, jbyteArray in, jint inLen, jbyteArray tag,
        jint tagLen, jbyteArray out, jint outLen) {
    return aes(env, 1, type, key, keyLen, iv, ivLen, in, inLen, tag, tagLen, out, outLen);
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_decrypt(JNIEnv *env, jclass c, jint type,
        jbyteArray key, jint keyLen, jbyteArray iv, jint ivLen, jbyteArray in, jint inLen, jbyteArray tag,
        jint tagLen, jbyteArray out, jint outLen) {
    return aes(env, 0, type, key, keyLen, iv, ivLen, in, inLen, tag, tagLen, out, outLen);
}

static OSSL_PROVIDER *fips_provider, *default_provider;

/* Mode 0: OpenSSL's default provider. Mode 1: FIPS mode; returns 1 only when the FIPS provider is
 * loaded and algorithms are fetched from it, otherwise 0 and the default provider stays in use. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__I(JNIEnv *env, jclass c, jint mode) {
    if (mode != 0 && fips_provider == NULL)
        fips_provider = OSSL_PROVIDER_load(NULL, "fips");
    if (mode != 0 && fips_provider && OSSL_PROVIDER_load(NULL, "base") && EVP_default_properties_enable_fips(NULL, 1))
        return 1;
    if (mode != 0)
        jlog(env, LOG_WARN, "FIPS mode not available: %s", ossl_error());
    /* an explicit provider load ends OpenSSL's implicit use of the default one */
    if (default_provider == NULL)
        default_provider = OSSL_PROVIDER_load(NULL, "default");
    return EVP_default_properties_enable_fips(NULL, 0) && default_provider && mode == 0;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__(JNIEnv *env, jclass c) {
    return Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__I(env, c, 0);
}

static X509 *stream_cert;

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_cleanCipher(JNIEnv *env, jclass c) {
    EVP_default_properties_enable_fips(NULL, 0);
    if (fips_provider)
        OSSL_PROVIDER_unload(fips_provider);
    fips_provider = NULL;
    X509_free(stream_cert);
    stream_cert = NULL;
}

/* PBKDF2 with HMAC-SHA256. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_generateKey(JNIEnv *env, jclass c,
        jbyteArray pw, jint pwLen, jbyteArray salt, jint saltLen, jint iterations, jint keyLen, jbyteArray out) {
    unsigned char *p = copy_in(env, pw, pwLen), *s = copy_in(env, salt, saltLen), *k = malloc(keyLen > 0 ? keyLen : 1);
    int ok = p && s && out && iterations > 0 && keyLen > 0 && (*env)->GetArrayLength(env, out) >= keyLen
             && PKCS5_PBKDF2_HMAC((char *)p, pwLen, s, saltLen, iterations, EVP_sha256(), keyLen, k);
    if (ok)
        (*env)->SetByteArrayRegion(env, out, 0, keyLen, (jbyte *)k);
    else
        jlog(env, LOG_ERROR, "generateKey failed: %s", ossl_error());
    if (p)
        OPENSSL_cleanse(p, pwLen);
    OPENSSL_cleanse(k, keyLen > 0 ? keyLen : 1);
    free(p); free(s); free(k);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_generateRandomNumber(JNIEnv *env, jclass c,
        jint size, jbyteArray buf) {
    if (buf == NULL || size <= 0 || (*env)->GetArrayLength(env, buf) < size)
        return 0;
    unsigned char *r = malloc(size);
    int ok = RAND_bytes(r, size) == 1;
    if (ok)
        (*env)->SetByteArrayRegion(env, buf, 0, size, (jbyte *)r);
    free(r);
    return ok;
}

/* PKCS#7 enveloped data (AES-256-CBC) for the certificate's owner, DER encoded. */
JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_encryptPKCS7(JNIEnv *env, jclass c,
        jbyteArray cert, jint certLen, jbyteArray data, jint dataLen) {
    X509 *x = der_cert(env, cert, certLen);
    unsigned char *d = copy_in(env, data, dataLen), *der = NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *in = d ? BIO_new_mem_buf(d, dataLen) : NULL;
    PKCS7 *p7 = NULL;
    jbyteArray result = NULL;
    int len, pushed = x && sk_X509_push(certs, x);
    if (pushed && in && (p7 = PKCS7_encrypt(certs, in, EVP_aes_256_cbc(), PKCS7_BINARY))
            && (len = i2d_PKCS7(p7, &der)) > 0)
        result = new_bytes(env, der, len);
    else
        jlog(env, LOG_ERROR, "encryptPKCS7 failed: %s", ossl_error());
    OPENSSL_free(der);
    PKCS7_free(p7);
    BIO_free(in);
    sk_X509_free(certs);
    X509_free(x);
    free(d);
    return result;
}

/* The streaming form: init takes the recipient, update envelopes one file into another without
 * holding it in memory, finish forgets the recipient. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamInit(JNIEnv *env, jclass c,
        jbyteArray cert, jint certLen) {
    X509_free(stream_cert);
    stream_cert = der_cert(env, cert, certLen);
    return stream_cert != NULL;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamUpdate(JNIEnv *env, jclass c,
        jstring inName, jstring outName) {
    if (stream_cert == NULL || inName == NULL || outName == NULL)
        return 0;
    const char *inPath = (*env)->GetStringUTFChars(env, inName, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outName, NULL);
    int flags = PKCS7_BINARY | PKCS7_STREAM, ok = 0;
    BIO *in = BIO_new_file(inPath, "rb"), *out = in ? BIO_new_file(outPath, "wb") : NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    PKCS7 *p7 = NULL;
    if (out && sk_X509_push(certs, stream_cert) && (p7 = PKCS7_encrypt(certs, in, EVP_aes_256_cbc(), flags)))
        ok = i2d_PKCS7_bio_stream(out, p7, in, flags) == 1 && BIO_flush(out) == 1;
    if (!ok)
        jlog(env, LOG_ERROR, "encryptPkcs7StreamUpdate %s -> %s failed: %s", inPath, outPath, ossl_error());
    PKCS7_free(p7);
    sk_X509_free(certs);
    BIO_free(in);
    BIO_free(out);
    (*env)->ReleaseStringUTFChars(env, inName, inPath);
    (*env)->ReleaseStringUTFChars(env, outName, outPath);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamFinish(JNIEnv *env, jclass c) {
    int had = stream_cert != NULL;
    X509_free(stream_cert);
    stream_cert = NULL;
    return had;
}

static int add_name(X509_NAME *name, const char *field, JNIEnv *env, jstring value) {
    if (value == NULL)
        return 1;
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int ok = *v == 0 || X509_NAME_add_entry_by_txt(name, field, MBSTRING_UTF8, (const unsigned char *)v, -1, -1, 0);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return ok;
}

/* A new key pair (key_type "RSA" of size bits, or "EC" on the NIST curve of size bits) and a CSR
 * signed with it using the digest of the given OpenSSL NID (SHA-256 if it names none).
 * Returns { CSR in DER, private key in PEM PKCS#8 without the final line break }. */
JNIEXPORT jobjectArray JNICALL Java_com_elrero_opensslwrapper_CryptoProvider_generateCSR(JNIEnv *env, jclass c,
        jint size, jstring keyType, jstring cn, jstring org, jstring orgUnit, jint digestNid) {
    const char *type = keyType ? (*env)->GetStringUTFChars(env, keyType, NULL) : NULL;
    EVP_PKEY *key = NULL;
    if (type && strcasecmp(type, "RSA") == 0)
        key = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)size);
    else if (type && (strcasecmp(type, "EC") == 0 || strcasecmp(type, "ECDSA") == 0))
        key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", size == 384 ? "P-384" : size == 521 ? "P-521" : "P-256");
    if (type)
        (*env)->ReleaseStringUTFChars(env, keyType, type);
    const EVP_MD *md = EVP_get_digestbynid(digestNid);
    X509_REQ *req = X509_REQ_new();
    X509_NAME *name = X509_REQ_get_subject_name(req);
    BIO *pem = BIO_new(BIO_s_mem());
    unsigned char *der = NULL;
    char *pemText;
    long pemLen;
    int derLen = 0;
    jobjectArray result = NULL;
    if (key && X509_REQ_set_version(req, X509_REQ_VERSION_1) && add_name(name, "CN", env, cn)
            && add_name(name, "O", env, org) && add_name(name, "OU", env, orgUnit) && X509_REQ_set_pubkey(req, key)
            && X509_REQ_sign(req, key, md ? md : EVP_sha256()) > 0 && (derLen = i2d_X509_REQ(req, &der)) > 0
            && PEM_write_bio_PrivateKey(pem, key, NULL, NULL, 0, NULL, NULL)) {
        pemLen = BIO_get_mem_data(pem, &pemText);
        while (pemLen > 0 && (pemText[pemLen - 1] == '\n' || pemText[pemLen - 1] == '\r'))
            pemLen--;
        result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, new_bytes(env, der, derLen));
        (*env)->SetObjectArrayElement(env, result, 1, new_bytes(env, (unsigned char *)pemText, (int)pemLen));
    } else {
        jlog(env, LOG_ERROR, "generateCSR (%d bits) failed: %s", size, key ? ossl_error() : "no key of that type and size");
    }
    OPENSSL_free(der);
    BIO_free(pem);
    X509_REQ_free(req);
    EVP_PKEY_free(key);
    return result;
}

/* ---------------------------------------------------------------- SSLSocket */

typedef struct {
    SSL_CTX *ctx;
    SSL *ssl;
    int fd;
    int soTimeout;
    X509 *savedCert;    /* the server certificate seen by the last pinned connect */
    int savedCertError; /* X509_V_OK, or why that certificate was not accepted */
} conn;

static jfieldID handle_field(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "ssl", "J");
}

static conn *get_conn(JNIEnv *env, jobject obj) {
    return (conn *)(intptr_t)(*env)->GetLongField(env, obj, handle_field(env, obj));
}

/* The connection, or NULL with an IOException thrown when the socket is not open. */
static conn *open_conn(JNIEnv *env, jobject obj) {
    conn *c = get_conn(env, obj);
    if (c == NULL || c->ssl == NULL) {
        throw_new(env, "java/io/IOException", "Socket is closed");
        return NULL;
    }
    return c;
}

static void conn_close(conn *c) {
    if (c->ssl) {
        SSL_shutdown(c->ssl);
        SSL_free(c->ssl);
    }
    if (c->fd >= 0)
        close(c->fd);
    SSL_CTX_free(c->ctx);
    c->ssl = NULL;
    c->ctx = NULL;
    c->fd = -1;
}

static void set_timeout(int fd, int ms) {
    struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* TCP connection to host:port (each resolved address in turn), within timeoutMs when nonzero. */
static int tcp_connect(const char *host, int port, const char *localHost, int localPort, int timeoutMs) {
    struct addrinfo hints = { 0 }, *res = NULL, *loc = NULL;
    char service[8], localService[8];
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    snprintf(localService, sizeof localService, "%d", localPort);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (struct addrinfo *a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0)
            continue;
        int ok = 1;
        if (localPort != 0) {
            hints.ai_family = a->ai_family;
            ok = getaddrinfo(localHost, localService, &hints, &loc) == 0 && bind(fd, loc->ai_addr, loc->ai_addrlen) == 0;
            if (loc)
                freeaddrinfo(loc);
            loc = NULL;
            hints.ai_family = 0;
        }
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (ok && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            struct pollfd p = { fd, POLLOUT, 0 };
            int err = 0;
            socklen_t len = sizeof err;
            ok = errno == EINPROGRESS && poll(&p, 1, timeoutMs > 0 ? timeoutMs : -1) == 1
                 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0;
        }
        fcntl(fd, F_SETFL, 0);
        if (!ok) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Loads the client certificate and key: a PKCS#12 file and its password, or a DER certificate and
 * a DER (PKCS#8) private key. */
static int use_client_credentials(JNIEnv *env, SSL_CTX *ctx, jboolean isPKCS12, jbyteArray cert, jbyteArray key) {
    jint certLen = (*env)->GetArrayLength(env, cert), keyLen = key ? (*env)->GetArrayLength(env, key) : 0;
    unsigned char *certBytes = copy_in(env, cert, certLen), *keyBytes = key ? copy_in(env, key, keyLen) : NULL;
    const unsigned char *p = certBytes;
    X509 *x = NULL;
    EVP_PKEY *pkey = NULL;
    STACK_OF(X509) *chain = NULL;
    int ok = 0;
    if (isPKCS12) {
        PKCS12 *p12 = d2i_PKCS12(NULL, &p, certLen);
        ok = p12 && PKCS12_parse(p12, keyBytes ? (char *)keyBytes : "", &pkey, &x, &chain);
        PKCS12_free(p12);
    } else if (keyBytes) {
        x = d2i_X509(NULL, &p, certLen);
        p = keyBytes;
        pkey = d2i_AutoPrivateKey(NULL, &p, keyLen);
        ok = 1;
    }
    ok = ok && x && pkey && SSL_CTX_use_certificate(ctx, x) && SSL_CTX_use_PrivateKey(ctx, pkey);
    for (int i = 0; ok && chain && i < sk_X509_num(chain); i++)
        ok = SSL_CTX_add1_chain_cert(ctx, sk_X509_value(chain, i));
    if (!ok)
        jlog(env, LOG_ERROR, "client credentials rejected: %s", ossl_error());
    if (keyBytes)
        OPENSSL_cleanse(keyBytes, keyLen);
    free(certBytes);
    free(keyBytes);
    X509_free(x);
    EVP_PKEY_free(pkey);
    sk_X509_pop_free(chain, X509_free);
    return ok;
}

/*
 * Connects and completes the TLS handshake; returns 1 when connected, else 0. With certificate
 * pinning the server certificate is kept (see nativeGetSavedServerCert) and must equal savedCert,
 * or, when no certificate was saved, verify against the system CAs and match the host name;
 * otherwise the connection is dropped and nativeGetSavedCertError tells why. Without pinning the
 * Java side checks the chain through its trust manager.
 */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeConnect(JNIEnv *env, jobject obj, jboolean tls,
        jstring addr, jint port, jstring localAddr, jint localPort, jboolean isPKCS12, jbyteArray cert,
        jbyteArray key, jint soTimeout, jboolean pinning, jbyteArray savedCert) {
    conn *c = get_conn(env, obj);
    if (c == NULL) {
        c = calloc(1, sizeof *c);
        c->fd = -1;
        (*env)->SetLongField(env, obj, handle_field(env, obj), (jlong)(intptr_t)c);
    }
    conn_close(c);
    X509_free(c->savedCert);
    c->savedCert = NULL;
    c->savedCertError = X509_V_OK;
    c->soTimeout = soTimeout;
    if (addr == NULL)
        return 0;
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
    const char *localHost = localAddr ? (*env)->GetStringUTFChars(env, localAddr, NULL) : NULL;
    unsigned char ip[16];
    int numeric = inet_pton(AF_INET, host, ip) == 1 || inet_pton(AF_INET6, host, ip) == 1, ok = 0;
    c->ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_options(c->ctx, SSL_OP_IGNORE_UNEXPECTED_EOF);
    if (tls) {
        SSL_CTX_set_min_proto_version(c->ctx, TLS1_2_VERSION);
        SSL_CTX_set_max_proto_version(c->ctx, TLS1_2_VERSION);
    }
    SSL_CTX_set_default_verify_paths(c->ctx);
    SSL_CTX_set_verify(c->ctx, SSL_VERIFY_NONE, NULL);
    if (cert && !use_client_credentials(env, c->ctx, isPKCS12, cert, key))
        goto done;
    c->fd = tcp_connect(host, port, localHost ? localHost : "localhost", localPort, soTimeout);
    if (c->fd < 0) {
        jlog(env, LOG_ERROR, "connect to %s:%d failed: %s", host, port, strerror(errno));
        goto done;
    }
    set_timeout(c->fd, soTimeout);
    c->ssl = SSL_new(c->ctx);
    SSL_set_fd(c->ssl, c->fd);
    if (!numeric)
        SSL_set_tlsext_host_name(c->ssl, host);
    if (SSL_connect(c->ssl) != 1) {
        jlog(env, LOG_ERROR, "TLS handshake with %s:%d failed: %s", host, port, ossl_error());
        SSL_free(c->ssl);
        c->ssl = NULL;
        goto done;
    }
    ok = 1;
    if (pinning) {
        jint pinLen = savedCert ? (*env)->GetArrayLength(env, savedCert) : 0;
        unsigned char *pin = copy_in(env, savedCert, pinLen), *der = NULL;
        c->savedCert = SSL_get1_peer_certificate(c->ssl);
        int derLen = c->savedCert ? i2d_X509(c->savedCert, &der) : -1;
        if (derLen <= 0)
            c->savedCertError = X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT;
        else if (pinLen > 0)
            c->savedCertError = derLen == pinLen && memcmp(der, pin, pinLen) == 0 ? X509_V_OK : X509_V_ERR_CERT_REJECTED;
        else if ((c->savedCertError = (int)SSL_get_verify_result(c->ssl)) == X509_V_OK
                 && X509_check_host(c->savedCert, host, 0, 0, NULL) != 1 && X509_check_ip_asc(c->savedCert, host, 0) != 1)
            c->savedCertError = X509_V_ERR_HOSTNAME_MISMATCH;
        OPENSSL_free(der);
        free(pin);
        if (c->savedCertError != X509_V_OK) {
            jlog(env, LOG_WARN, "server certificate of %s not accepted: %s", host,
                 X509_verify_cert_error_string(c->savedCertError));
            ok = 0;
        }
    }
done:
    if (!ok)
        conn_close(c);
    else
        jlog(env, LOG_DEBUG, "connected to %s:%d with %s", host, port, SSL_get_version(c->ssl));
    (*env)->ReleaseStringUTFChars(env, addr, host);
    if (localHost)
        (*env)->ReleaseStringUTFChars(env, localAddr, localHost);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedCertError(JNIEnv *env, jobject obj) {
    conn *c = get_conn(env, obj);
    return c ? c->savedCertError : X509_V_OK;
}

/* Throws for a failed SSL_read/SSL_write: SocketTimeoutException when the timeout ran out. */
static void throw_io(JNIEnv *env, conn *c, int ret, const char *what) {
    char msg[320];
    int err = SSL_get_error(c->ssl, ret);
    if ((err == SSL_ERROR_WANT_READ || err == SSL_ERROR_WANT_WRITE || err == SSL_ERROR_SYSCALL)
            && (errno == EAGAIN || errno == EWOULDBLOCK)) {
        throw_new(env, "java/net/SocketTimeoutException", "Read timed out");
        return;
    }
    snprintf(msg, sizeof msg, "%s failed: %s", what, err == SSL_ERROR_SYSCALL ? strerror(errno) : ossl_error());
    throw_new(env, "java/io/IOException", msg);
}

/* Reads up to count bytes; returns how many, or -1 at the end of the stream. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeReadArray(JNIEnv *env, jobject obj,
        jbyteArray buf, jint start, jint count) {
    unsigned char tmp[16384];
    conn *c = open_conn(env, obj);
    if (c == NULL)
        return -1;
    if (buf == NULL || start < 0 || count < 0 || (*env)->GetArrayLength(env, buf) - start < count) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "read outside the buffer");
        return -1;
    }
    if (count == 0)
        return 0;
    errno = 0;
    int n = SSL_read(c->ssl, tmp, count < (int)sizeof tmp ? count : (int)sizeof tmp);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buf, start, n, (jbyte *)tmp);
        return n;
    }
    int err = SSL_get_error(c->ssl, n);
    if (err == SSL_ERROR_ZERO_RETURN || (err == SSL_ERROR_SYSCALL && errno == 0))
        return -1;
    throw_io(env, c, n, "read");
    return -1;
}

/* Writes all count bytes; returns count. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeWriteArray(JNIEnv *env, jobject obj,
        jbyteArray buf, jint start, jint count) {
    conn *c = open_conn(env, obj);
    if (c == NULL)
        return -1;
    if (buf == NULL || start < 0 || count < 0 || (*env)->GetArrayLength(env, buf) - start < count) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "write outside the buffer");
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int done = 0;
    while (done < count) {
        errno = 0;
        int n = SSL_write(c->ssl, data + start + done, count - done);
        if (n <= 0) {
            throw_io(env, c, n, "write");
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return done < count ? -1 : count;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeWrite(JNIEnv *env, jobject obj, jint value) {
    jbyteArray one = (*env)->NewByteArray(env, 1);
    jbyte b = (jbyte)value;
    (*env)->SetByteArrayRegion(env, one, 0, 1, &b);
    return Java_com_elrero_opensslwrapper_SSLSocket_nativeWriteArray(env, obj, one, 0, 1);
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeSetSoLinger(JNIEnv *env, jobject obj,
        jboolean on, jint val) {
    conn *c = open_conn(env, obj);
    struct linger l = { on ? 1 : 0, val };
    if (c && setsockopt(c->fd, SOL_SOCKET, SO_LINGER, &l, sizeof l) != 0)
        throw_new(env, "java/io/IOException", strerror(errno));
}

/* The linger time in seconds, or -1 when lingering is off. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSoLinger(JNIEnv *env, jobject obj) {
    conn *c = open_conn(env, obj);
    struct linger l = { 0, 0 };
    socklen_t len = sizeof l;
    if (c && getsockopt(c->fd, SOL_SOCKET, SO_LINGER, &l, &len) != 0)
        throw_new(env, "java/io/IOException", strerror(errno));
    return l.l_onoff ? l.l_linger : -1;
}

/* Read and write timeout in milliseconds, 0 for none. */
JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeSetSoTimeout(JNIEnv *env, jobject obj, jint ms) {
    conn *c = open_conn(env, obj);
    if (c) {
        set_timeout(c->fd, ms);
        c->soTimeout = ms;
    }
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSoTimeout(JNIEnv *env, jobject obj) {
    conn *c = open_conn(env, obj);
    return c ? c->soTimeout : 0;
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeClose(JNIEnv *env, jobject obj) {
    conn *c = get_conn(env, obj);
    if (c)
        conn_close(c);
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeDeallocate(JNIEnv *env, jobject obj) {
    conn *c = get_conn(env, obj);
    if (c) {
        conn_close(c);
        X509_free(c->savedCert);
        free(c);
        (*env)->SetLongField(env, obj, handle_field(env, obj), 0);
    }
}

/* The chain the server sent, its own certificate first, each in DER. */
JNIEXPORT jobjectArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetServerCertChain(JNIEnv *env, jobject obj) {
    conn *c = open_conn(env, obj);
    STACK_OF(X509) *chain = c ? SSL_get_peer_cert_chain(c->ssl) : NULL;
    if (c == NULL)
        return NULL;
    int n = chain ? sk_X509_num(chain) : 0;
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, result, i, cert_der(env, sk_X509_value(chain, i)));
    return result;
}

/* SHA-1 thumbprint of the server certificate as upper-case hex. */
JNIEXPORT jstring JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetServerCertThumbprint(JNIEnv *env, jobject obj) {
    conn *c = open_conn(env, obj);
    if (c == NULL)
        return NULL;
    X509 *peer = SSL_get1_peer_certificate(c->ssl);
    jstring s = thumbprint_hex(env, peer);
    X509_free(peer);
    return s;
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCert(JNIEnv *env, jobject obj) {
    conn *c = get_conn(env, obj);
    return c ? cert_der(env, c->savedCert) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCertThumbprintAsBytes(JNIEnv *env,
        jobject obj) {
    unsigned char md[EVP_MAX_MD_SIZE];
    conn *c = get_conn(env, obj);
    int n = c ? thumbprint(c->savedCert, md) : 0;
    return n ? new_bytes(env, md, n) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCertThumbprintAsString(JNIEnv *env,
        jobject obj) {
    conn *c = get_conn(env, obj);
    return c ? thumbprint_hex(env, c->savedCert) : NULL;
}

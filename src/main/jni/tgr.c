/*
 * Native side of the fleet, registration and subscription code: the build settings, the client
 * key store and the Ed25519 checks against the one master public key.
 *
 * Build settings (passed by the Maven build to gcc): TGR_BOOTSTRAP_CONFIG_URLS (comma separated),
 * TGR_BOOTSTRAP_REGISTER_URL, TGR_BOOTSTRAP_PANEL_URL, TGR_BOOTSTRAP_KEY, TGR_MASTER_PUBLIC_KEY
 * (64 hex digits) and TGR_REGISTRATION_ENABLED (1 or 0).
 *
 * Every signature is 128 hex digits: Ed25519 by the master key over one fixed message layout,
 * a tag line followed by the fields, each ending in '\n' (no field may hold a '\n'):
 *   fleet:        "tgr-fleet\n" then the payload bytes as they are
 *   registration: "tgr-register\n" label, key_id, secret, relay, issued_at
 *   rejection:    "tgr-installation-rejection\n" nonce, credential_hash, reason, checked_at
 *   subscription: "tgr-subscription\n" nonce, label, key_id, state, expires_at, bytes_to_dc,
 *                 bytes_from_dc, sessions, relay, checked_at
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/evp.h>

#define KEY_LENGTH 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char client_key[KEY_LENGTH + 1];
static unsigned char *installed_fleet;

static int unhex(const char *text, unsigned char *out, size_t length) {
    if (text == NULL || strlen(text) != length * 2) return 0;
    for (size_t i = 0; i < length * 2; i++) {
        char c = text[i];
        int value = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 :
                    c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (value < 0) return 0;
        if (i % 2 == 0) out[i / 2] = (unsigned char) (value << 4); else out[i / 2] |= (unsigned char) value;
    }
    return 1;
}

static int verify(const unsigned char *message, size_t length, const char *signature_hex) {
    unsigned char public_key[32], signature[64];
    if (!unhex(TGR_MASTER_PUBLIC_KEY, public_key, sizeof public_key) ||
            !unhex(signature_hex, signature, sizeof signature)) return 0;
    EVP_PKEY *key = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, public_key, sizeof public_key);
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    int valid = key != NULL && context != NULL &&
            EVP_DigestVerifyInit(context, NULL, NULL, NULL, key) == 1 &&
            EVP_DigestVerify(context, signature, sizeof signature, message, length) == 1;
    EVP_MD_CTX_free(context);
    EVP_PKEY_free(key);
    return valid;
}

/* Checks the signature over the tag and the Java strings in the layout above. */
static int verify_fields(JNIEnv *env, const char *tag, jstring signature, int count, ...) {
    va_list fields;
    size_t length = strlen(tag) + 1;
    char *message = malloc(length + 1);
    int valid = message != NULL;
    if (valid) sprintf(message, "%s\n", tag);
    va_start(fields, count);
    for (int i = 0; i < count; i++) {
        jstring field = va_arg(fields, jstring);
        const char *text = valid && field != NULL ? (*env)->GetStringUTFChars(env, field, NULL) : NULL;
        char *grown = text != NULL ? realloc(message, length + strlen(text) + 2) : NULL;
        valid = grown != NULL && strchr(text, '\n') == NULL;
        if (grown != NULL) {
            message = grown;
            sprintf(message + length, "%s\n", text);
            length += strlen(text) + 1;
        }
        if (text != NULL) (*env)->ReleaseStringUTFChars(env, field, text);
    }
    va_end(fields);
    const char *signature_hex = valid && signature != NULL ? (*env)->GetStringUTFChars(env, signature, NULL) : NULL;
    valid = signature_hex != NULL && verify((const unsigned char *) message, length, signature_hex);
    if (signature_hex != NULL) (*env)->ReleaseStringUTFChars(env, signature, signature_hex);
    free(message);
    return valid;
}

static int verify_fleet(JNIEnv *env, jbyteArray payload, jstring signature, unsigned char **copy, jsize *size) {
    static const char tag[] = "tgr-fleet\n";
    if (payload == NULL || signature == NULL) return 0;
    *size = (*env)->GetArrayLength(env, payload);
    unsigned char *message = malloc(sizeof tag - 1 + *size);
    if (message == NULL) return 0;
    memcpy(message, tag, sizeof tag - 1);
    (*env)->GetByteArrayRegion(env, payload, 0, *size, (jbyte *) (message + sizeof tag - 1));
    const char *signature_hex = (*env)->GetStringUTFChars(env, signature, NULL);
    int valid = signature_hex != NULL && verify(message, sizeof tag - 1 + *size, signature_hex);
    if (signature_hex != NULL) (*env)->ReleaseStringUTFChars(env, signature, signature_hex);
    if (valid && copy != NULL) {
        memmove(message, message + sizeof tag - 1, *size);
        *copy = message;
    } else {
        free(message);
    }
    return valid;
}

/* A client key is 64 lowercase hex digits. */
static int set_key(const char *key) {
    if (key == NULL || strlen(key) != KEY_LENGTH || strspn(key, "0123456789abcdef") != KEY_LENGTH) return 0;
    pthread_mutex_lock(&lock);
    memcpy(client_key, key, KEY_LENGTH + 1);
    pthread_mutex_unlock(&lock);
    return 1;
}

static jboolean set_key_from(JNIEnv *env, jstring key) {
    const char *text = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    int done = set_key(text);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, key, text);
    return done ? JNI_TRUE : JNI_FALSE;
}

static jstring get_key(JNIEnv *env) {
    char key[KEY_LENGTH + 1];
    pthread_mutex_lock(&lock);
    memcpy(key, client_key, sizeof key);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrFleet_nativeVerifyFleet(JNIEnv *env, jclass type, jbyteArray payload, jstring signature) {
    jsize size;
    return verify_fleet(env, payload, signature, NULL, &size) ? JNI_TRUE : JNI_FALSE;
}

/* Keeps the verified payload as the installed fleet. */
JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrFleet_nativeInstallFleet(JNIEnv *env, jclass type, jbyteArray payload, jstring signature) {
    unsigned char *copy = NULL;
    jsize size;
    if (!verify_fleet(env, payload, signature, &copy, &size)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    free(installed_fleet);
    installed_fleet = copy;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_org_telegram_tgnet_TgrFleet_nativeGetBootstrapConfigURLs(JNIEnv *env, jclass type) {
    char urls[] = TGR_BOOTSTRAP_CONFIG_URLS;
    int count = 1;
    for (char *c = urls; *c; c++) if (*c == ',') count++;
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    char *state = NULL;
    int index = 0;
    for (char *url = strtok_r(urls, ",", &state); url != NULL && result != NULL; url = strtok_r(NULL, ",", &state)) {
        (*env)->SetObjectArrayElement(env, result, index++, (*env)->NewStringUTF(env, url));
    }
    return result;
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrFleet_nativeGetBootstrapRegisterURL(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TGR_BOOTSTRAP_REGISTER_URL);
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeGetRegisterUrl(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TGR_BOOTSTRAP_REGISTER_URL);
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrSubscription_nativeGetRegisterUrl(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TGR_BOOTSTRAP_REGISTER_URL);
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrFleet_nativeGetBootstrapPanelURL(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TGR_BOOTSTRAP_PANEL_URL);
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeGetBootstrapKey(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TGR_BOOTSTRAP_KEY);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeRegistrationEnabled(JNIEnv *env, jclass type) {
    return TGR_REGISTRATION_ENABLED ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeHasKey(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int has = client_key[0] != 0;
    pthread_mutex_unlock(&lock);
    return has ? JNI_TRUE : JNI_FALSE;
}

/* "" when no key is held. */
JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeGetClientKey(JNIEnv *env, jclass type) {
    return get_key(env);
}

JNIEXPORT jstring JNICALL Java_org_telegram_tgnet_TgrSubscription_nativeGetClientKey(JNIEnv *env, jclass type) {
    return get_key(env);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeSetKey(JNIEnv *env, jclass type, jstring key) {
    return set_key_from(env, key);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeVerifyAndSetKey(JNIEnv *env, jclass type,
        jstring label, jstring key_id, jstring secret, jstring relay, jstring issued_at, jstring signature) {
    if (!verify_fields(env, "tgr-register", signature, 5, label, key_id, secret, relay, issued_at)) return JNI_FALSE;
    return set_key_from(env, secret);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeVerifyInstallationRejection(JNIEnv *env, jclass type,
        jstring nonce, jstring credential_hash, jstring reason, jstring checked_at, jstring signature) {
    return verify_fields(env, "tgr-installation-rejection", signature, 4, nonce, credential_hash, reason, checked_at)
            ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrRegistration_nativeClearKeyIfMatches(JNIEnv *env, jclass type, jstring key) {
    const char *text = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    int matches = text != NULL && client_key[0] != 0 && strcmp(client_key, text) == 0;
    if (matches) memset(client_key, 0, sizeof client_key);
    pthread_mutex_unlock(&lock);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, key, text);
    return matches ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_tgnet_TgrSubscription_nativeVerifySubscription(JNIEnv *env, jclass type,
        jstring nonce, jstring label, jstring key_id, jstring state, jstring expires_at, jstring bytes_to_dc,
        jstring bytes_from_dc, jstring sessions, jstring relay, jstring checked_at, jstring signature) {
    return verify_fields(env, "tgr-subscription", signature, 10, nonce, label, key_id, state, expires_at,
            bytes_to_dc, bytes_from_dc, sessions, relay, checked_at) ? JNI_TRUE : JNI_FALSE;
}

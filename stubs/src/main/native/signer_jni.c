/*
 * Stand-in for the native signing library MELRINIASignerJni (a signing device's driver, absent on
 * this machine): not the vendor's code. Every native method of com.melrinia.signer.Signer, Session
 * and EnvInfo hands its arguments on to signerjni.SignerDevice.call(name, args) in the stubs jar,
 * which keeps keystores as files and signs through the Java crypto provider.
 */
#include <jni.h>

static jobject call(JNIEnv *env, const char *name, int n, jobject *args) {
    jclass device = (*env)->FindClass(env, "signerjni/SignerDevice");
    if (device == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, device, "call",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    if (m == NULL) return NULL;
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray array = (*env)->NewObjectArray(env, n, objectClass, NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, args[i]);
    }
    return (*env)->CallStaticObjectMethod(env, device, m, (*env)->NewStringUTF(env, name), array);
}

static jobject boxInt(JNIEnv *env, jint v) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
}

static jobject boxBool(JNIEnv *env, jboolean v) {
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(Z)Ljava/lang/Boolean;"), v);
}

static jboolean unboxBool(JNIEnv *env, jobject o) {
    if (o == NULL || (*env)->ExceptionCheck(env)) return JNI_FALSE;
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

#define ARGS(...) jobject a[] = {__VA_ARGS__}; int n = sizeof(a) / sizeof(a[0])
#define OBJ(cls, name, ret, params, ...) \
    JNIEXPORT ret JNICALL Java_com_melrinia_signer_##cls##_##name(JNIEnv *env, jclass c params) { \
        ARGS(__VA_ARGS__); return (ret) call(env, #name, n, a); }
#define VOID(cls, name, params, ...) \
    JNIEXPORT void JNICALL Java_com_melrinia_signer_##cls##_##name(JNIEnv *env, jclass c params) { \
        ARGS(__VA_ARGS__); call(env, #name, n, a); }
#define OBJ0(cls, name, ret) \
    JNIEXPORT ret JNICALL Java_com_melrinia_signer_##cls##_##name(JNIEnv *env, jclass c) { \
        return (ret) call(env, #name, 0, NULL); }
#define P(...) , __VA_ARGS__

/* Signer */
OBJ0(Signer, getVersion, jstring)
VOID(Signer, setLanguage, P(jint code), boxInt(env, code))
OBJ(Signer, openSession, jstring, P(jboolean interactive), boxBool(env, interactive))
VOID(Signer, closeSession, P(jstring id), id)
VOID(Signer, setLoadLibraryFolder, P(jstring path), path)

/* EnvInfo */
OBJ0(EnvInfo, getComputerName, jstring)
OBJ0(EnvInfo, getUserName, jstring)
OBJ0(EnvInfo, getLocalIp, jstring)
OBJ0(EnvInfo, getMacAdresses, jobjectArray)
OBJ0(EnvInfo, getOsInfo, jobject)

/* Session */
OBJ(Session, getAvailableCrypto, jobjectArray, P(jstring id, jobjectArray filter), id, filter)
OBJ(Session, getCryptoTypeVersion, jstring, P(jstring id, jstring type), id, type)
OBJ(Session, getCryptoTypeInfo, jobject, P(jstring id, jstring type), id, type)
OBJ(Session, getKeyStoreList, jobjectArray, P(jstring id, jint type), id, boxInt(env, type))
OBJ(Session, setKeystore, jobject, P(jstring id, jint type, jstring ksId, jboolean create),
    id, boxInt(env, type), ksId, boxBool(env, create))
VOID(Session, setPin, P(jstring id, jstring pin), id, pin)
VOID(Session, changePin, P(jstring id, jstring pin), id, pin)
OBJ(Session, getKeystoreId, jstring, P(jstring id), id)
OBJ(Session, getKeystoreInfo, jobject, P(jstring id), id)
VOID(Session, forgetKeystore, P(jstring id), id)
OBJ(Session, listKeys, jobjectArray, P(jstring id), id)
OBJ(Session, setKey, jobject, P(jstring id, jstring alias), id, alias)
VOID(Session, setKeyPassword, P(jstring id, jstring password), id, password)
OBJ(Session, getKeyInfo, jobject, P(jstring id), id)
OBJ(Session, getPublicKey, jbyteArray, P(jstring id), id)
VOID(Session, createNewKey, P(jstring id, jstring alias, jint systemId, jstring signOid, jstring paramOid, jstring password),
    id, alias, boxInt(env, systemId), signOid, paramOid, password)
OBJ(Session, sendKeyPressEvent, jobject, P(jstring id, jint code), id, boxInt(env, code))
VOID(Session, setKeyId, P(jstring id, jstring keyId), id, keyId)
VOID(Session, changeKeyAlias, P(jstring id, jstring alias), id, alias)
VOID(Session, changeKeyPassword, P(jstring id, jstring password), id, password)
VOID(Session, deleteKey, P(jstring id), id)
VOID(Session, forgetKey, P(jstring id), id)
OBJ(Session, rawSign, jbyteArray, P(jstring id, jbyteArray data), id, data)
OBJ(Session, cmsSign, jbyteArray, P(jstring id, jobject signData), id, signData)
OBJ(Session, groupCmsSign, jobjectArray, P(jstring id, jobjectArray signData), id, signData)
VOID(Session, initDigestByCurrentKey, P(jstring id), id)
VOID(Session, initDigest, P(jstring id, jstring cryptoType, jstring digestOid), id, cryptoType, digestOid)
VOID(Session, updateDigest, P(jstring id, jbyteArray data), id, data)
OBJ(Session, finalizeDigest, jbyteArray, P(jstring id), id)

JNIEXPORT jboolean JNICALL Java_com_melrinia_signer_Session_setTrustSignFontSize(JNIEnv *env, jclass c, jstring id, jint size) {
    ARGS(id, boxInt(env, size));
    return unboxBool(env, call(env, "setTrustSignFontSize", n, a));
}

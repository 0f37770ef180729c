/*
 * Holds the process-wide native entry points; the static initializer extracts and loads the JNI
 * library once, then hands the native side the folder holding its companions.
 */
package com.melrinia.signer;

final class Signer {
    static {
        try {
            setLoadLibraryFolder(NativeLibLoader.loadLibrary("MELRINIASignerJni", "pkcs11-angara", "rtpkcs11ecp").getAbsolutePath());
        } catch (final Throwable ex) {
            // Because this is thrown during class initialization, the first use fails with
            // ExceptionInInitializerError.
            throw new RuntimeException("Native libraries initialization error", ex);
        }
    }

    private Signer() {
    }

    static native String getVersion();

    static native void setLanguage(int languageCode);

    static native String openSession(boolean interactive);

    static native void closeSession(String sessionId);

    private static native void setLoadLibraryFolder(String libsTmpPath);
}

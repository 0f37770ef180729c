package com.melrinia.signer;

import com.melrinia.signer.entities.Language;

/**
 * Singleton entry point. Used to configure Melrinia Signer and open session.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MelriniaSigner {
    private static final MelriniaSigner instance = new MelriniaSigner();

    private MelriniaSigner(){}

    public static MelriniaSigner getInstance() {
        return instance;
    }

    /**
     * Returns melrinia crypto-signer library version.
     *
     * @return version string.
     */
    public String getVersion() {
        // The first call into Signer extracts and loads the native libraries through its static
        // initializer.
        return Signer.getVersion();
    }

    /**
     * Opens session.
     *
     * @return new signer session.
     */
    public MelriniaSignerSession openSession() {
        // Opens the native session in interactive mode; the wrapper keeps only the returned id.
        return new MelriniaSignerSession(Signer.openSession(true));
    }

    /**
     * Set language for library error messages.
     *
     * @param lang language for error messages.
     */
    public void setLanguage(Language lang) {
        Signer.setLanguage(lang.getCode());
    }
}

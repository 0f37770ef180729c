/*
 * Carries the bytes for a CMS signature and its options, built through SignPropertiesBuilder.
 * ofBytes supplies raw data with computeDigest set, while ofStream supplies the finished digest of
 * a SignDataOutputStream with computeDigest cleared.
 */
package com.melrinia.signer.entities;

/**
 * Data assembled to be signed.
 */
public class SignData {
    private final byte[] data;
    private boolean attached;
    private Pkcs9Attribute[] signedAttributes;
    private boolean computeDigest;

    private SignData(byte[] data) {
        this.data = data;
    }

    public static SignPropertiesBuilder ofBytes(byte[] data) {
        return new SignPropertiesBuilder(data, true);
    }

    public static SignPropertiesBuilder ofStream(SignDataOutputStream stream) {
        // getDigest finalizes the stream's digest if needed, so all data must be written to the
        // stream before this call.
        return new SignPropertiesBuilder(stream.getDigest(), false);
    }

    public byte[] getData() {
        return data;
    }

    public boolean isComputeDigest() {
        return computeDigest;
    }

    public boolean isAttached() {
        return attached;
    }

    public Pkcs9Attribute[] getSignedAttributes() {
        return signedAttributes;
    }


    /**
     * Each builder wraps one SignData, and build returns that same object, so builder calls made
     * after build still change it; arrays are stored by reference, and a second attributes call
     * replaces the first.
     */
    public static final class SignPropertiesBuilder {
        private final SignData signData;

        private SignPropertiesBuilder(byte[] data, boolean computeDigest) {
            this.signData = new SignData(data);
            this.signData.computeDigest = computeDigest;
        }

        public SignPropertiesBuilder attached() {
            signData.attached = true;
            return this;
        }

        public SignPropertiesBuilder attributes(Pkcs9Attribute... attributes) {
            signData.signedAttributes = attributes;
            return this;
        }

        public SignData build() {
            return signData;
        }
    }
}

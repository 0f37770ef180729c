/*
 * Carries an attachment's raw bytes as Base64 text together with their count as a decimal string;
 * size counts the raw bytes, not the encoded characters.
 */
package com.melrinia.sinker.services.impl.document.model;

public class GetBinaryAttachResponse {
    private String size;
    private String base64Content;

    public GetBinaryAttachResponse(String size, String base64Content) {
        this.size = size;
        this.base64Content = base64Content;
    }

    public String getSize() {
        return size;
    }

    public String getBase64Content() {
        return base64Content;
    }
}

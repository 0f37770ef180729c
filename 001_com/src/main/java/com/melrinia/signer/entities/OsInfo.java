/*
 * Immutable record of operating system facts from the signing library: an admin flag, type,
 * version, a server flag and a service pack string. All values are set once in the constructor and
 * returned unchanged.
 */
package com.melrinia.signer.entities;

/**
 * Сведения об операционной системе. Создается библиотекой подписи.
 */
public class OsInfo {
    private final boolean admin;
    private final String type;
    private final String version;
    private final boolean server;
    private final String servicePack;

    public OsInfo(boolean admin, String type, String version, boolean server, String servicePack) {
        this.admin = admin;
        this.type = type;
        this.version = version;
        this.server = server;
        this.servicePack = servicePack;
    }

    public boolean isAdmin() {
        return admin;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public boolean isServer() {
        return server;
    }

    public String getServicePack() {
        return servicePack;
    }
}

/*
 * Immutable response view of a client key, filled once from a `KeyInfo` in the constructor and
 * read through getters. Numeric key type and status codes are turned into names through two static
 * lookup tables. A code missing from a table is shown as its decimal string, and the last login
 * time is formatted with `DateUtils` when present.
 */
package com.melrinia.sinker.services.impl.client.model;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.util.DateUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GetKeyResponse {

    /**
     * Both tables are built once at class load and wrapped unmodifiable, so every instance shares
     * them read-only.
     */
    private static final Map<Integer, String> KEY_STATUS_TYPES = createStatusTypeMap();
    private static final Map<Integer, String> KEY_TYPES = createKeyTypeMap();

    private final String ownerFullName;
    private final String lastLoginTime;
    private final String keyId;
    private final Date endDate;
    private final String storageType;
    private final String keyType;
    private final String status;

    public GetKeyResponse(KeyInfo keyInfo) {
        this.ownerFullName = keyInfo.ownerFIO;
        // A missing login time stays null instead of being formatted.
        this.lastLoginTime = keyInfo.lastLoginTime != null ? DateUtils.formatDateTime(keyInfo.lastLoginTime) : null;
        this.keyId = Long.toString(keyInfo.id);
        this.storageType = keyInfo.zChipType;
        this.endDate = keyInfo.endDate;
        // For example, type 1 gives "HARDWARE_DEVICE", while an unlisted type 9 gives "9".
        this.keyType = KEY_TYPES.getOrDefault(keyInfo.type, String.valueOf(keyInfo.type));
        // Status 4 has no entry in the table, so it is reported as "4"; the same fallback applies
        // to any unlisted code.
        this.status = KEY_STATUS_TYPES.getOrDefault(keyInfo.status, String.valueOf(keyInfo.status));
    }

    private static Map<Integer, String> createStatusTypeMap() {

        // `Collectors.toMap` throws `IllegalStateException` on a repeated key, so each code may
        // appear only once in these lists.
        return Collections.unmodifiableMap(Stream.of(
                OfflineUtils.entry(0, "DELETED"),
                OfflineUtils.entry(1, "BLOCKED"),
                OfflineUtils.entry(2, "ACTIVE"),
                OfflineUtils.entry(3, "EXPIRED"),
                OfflineUtils.entry(5, "NOT_CONFIRMED_VIEW_ONLY"),
                OfflineUtils.entry(6, "NOT_CONFIRMED_NO_LOGIN"),
                OfflineUtils.entry(7, "WITHDRAWN")
        ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    }

    private static Map<Integer, String> createKeyTypeMap() {

        return Collections.unmodifiableMap(Stream.of(
                OfflineUtils.entry(0, "FILE_STORAGE"),
                OfflineUtils.entry(1, "HARDWARE_DEVICE"),
                OfflineUtils.entry(2, "CERTIFICATE"),
                OfflineUtils.entry(3, "SERVER_SIGN"),
                OfflineUtils.entry(4, "CLOUD_ES")
        ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getKeyId() {
        return keyId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getStatus() {
        return status;
    }
}

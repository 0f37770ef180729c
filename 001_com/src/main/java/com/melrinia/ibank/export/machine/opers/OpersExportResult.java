/*
 * Result of exporting one account: a status plus either an error message or the set of signing key
 * ids gathered from the exported data. Each constructor covers one case and leaves the other field
 * null.
 */
package com.melrinia.ibank.export.machine.opers;

import com.melrinia.ibank.export.machine.ExportResultStatus;

import java.math.BigInteger;
import java.util.Set;

/**
 * Итог выгрузки одного счета: статус, сообщение об ошибке и идентификаторы ключей подписи
 * выгруженных данных (для IBANK2).
 */
public class OpersExportResult {

    private final ExportResultStatus status;
    private final String message;
    private Set<BigInteger> keyIds;

    public OpersExportResult(ExportResultStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * The Set type matches what IBank2OpersExporter.export returns; the message is null in this
     * case.
     */
    public OpersExportResult(ExportResultStatus status, Set<BigInteger> keyIds) {
        this.status = status;
        this.message = null;
        this.keyIds = keyIds;
    }

    public ExportResultStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Set<BigInteger> getKeyIds() {
        return keyIds;
    }

    /**
     * Allows key ids to be attached after the message constructor was used.
     */
    public void setKeyIds(Set<BigInteger> keyIds) {
        this.keyIds = keyIds;
    }
}

/*
 * Carries operation hashes plus account and organization ids. validate throws a RuntimeException
 * for a missing or empty hash list first, then for a missing account id, then for a missing
 * organization id.
 */
package com.melrinia.sinker.export.json;

import java.util.List;

public class OperationDocumentsRequest {
    public List<String> hashs;
    public Long accountId;
    public Long organizationId;
    public boolean isExternal;

    public void validate() {
        if (this.hashs == null || this.hashs.isEmpty()) {
            throw new RuntimeException("Отсутствуют хэш-коды операций");
        }

        if (this.accountId == null) {
            throw new RuntimeException("Отсутствует идентификатор счета");
        }

        if (this.organizationId == null) {
            throw new RuntimeException("Отсутствует идентификатор организации");
        }
    }
}

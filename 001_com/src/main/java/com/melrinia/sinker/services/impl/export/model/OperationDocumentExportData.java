/*
 * Parsed data for exporting the documents behind statement operations: the account and its
 * external flag, the selected operations, the statement period, and the details of a single
 * document used for the file name. The period uses Date objects, while the operation and document
 * dates stay strings and must be parsed by whoever reads them.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;
import java.util.List;

/**
 * Данные экспорта документов по операциям выписки: счет, выбранные операции, период выписки и
 * реквизиты документа (для имени файла, когда выбрана одна операция).
 */
public class OperationDocumentExportData {
    /**
     * The account id is a boxed Long and may be null, while the primitive external flag reads
     * false when absent.
     */
    private Long accountId;
    private boolean external;
    private List<OperationInfo> operations;
    private Date beginDate;
    private Date endDate;
    /**
     * Дата операции, дд.ММ.гггг.
     */
    private String operDate;
    /**
     * Дата документа, дд.ММ.гггг.
     */
    private String docDate;
    /**
     * Document number and application document id are plain strings with no format check here.
     */
    private String docNumber;
    private String appDocId;

    public Long getAccountId() {
        return accountId;
    }

    public boolean isExternal() {
        return external;
    }

    public List<OperationInfo> getOperations() {
        return operations;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getOperDate() {
        return operDate;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public String getAppDocId() {
        return appDocId;
    }

    /**
     * Операция выписки: хэш операции и ее код.
     */
    public static class OperationInfo {
        /**
         * Each operation is identified by a hash and a code, both kept as strings.
         */
        private String hash;
        private String code;

        public String getHash() {
            return hash;
        }

        public String getCode() {
            return code;
        }
    }
}

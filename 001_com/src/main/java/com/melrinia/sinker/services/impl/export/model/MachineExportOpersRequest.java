/*
 * Parameters of a machine export of account statements: the accounts, the format, the period, file
 * options and an extended operations filter. Only getters exist. Validation annotations cover the
 * accounts, format, file name and extended filter. The format is stored as a name and turned into
 * an ExporterType on each getter call.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Параметры машинного экспорта выписки по одному или нескольким счетам.
 */
public class MachineExportOpersRequest {

    @NotEmpty(message = "Не выбраны счета для экспорта выписки")
    private List<OpersAccountData> accountsList;

    /**
     * Формат экспорта по имени ("1C", "CSV", "STF", "XLSX", "MULTICASH", "IBANK2").
     */
    @NotEmpty(message = "Не указан формат экспорта")
    private String exportFormat;

    /**
     * The period dates carry no validation annotation, so either may be null.
     */
    private Date beginDate;
    private Date endDate;

    /**
     * Все счета в один файл (иначе - файл на каждый счет).
     */
    private boolean oneFile;

    /**
     * Имя выходного файла.
     */
    @NotEmpty(message = "Не указано имя файла экспорта")
    private String clientFileName;

    /**
     * Не выгружать счета без операций.
     */
    private boolean notEmptyOverturns;

    /**
     * The sort state is kept as an opaque string; nothing here parses it.
     */
    private String columnSortState;

    /**
     * Дополнительные поля экспорта (например, "vipNumber" для MULTICASH).
     */
    private Map<String, String> additionalFields;

    /**
     * The extended filter is the only object-typed field marked as required.
     */
    @NotNull(message = "Отсутствуют параметры расширенного фильтра")
    private OperationsRequest.ExtendedFilterRequestData extendedFilter;

    public List<OpersAccountData> getAccountsList() {
        return accountsList;
    }

    /**
     * The string is kept as received and looked up on every call. The annotation requires only
     * that it is not empty, so an unknown name shows up only when this getter runs.
     */
    public ExporterType getExportFormat() {
        return ExporterType.valueOfName(exportFormat);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Primitive, so when the value is absent it reads false and each account gets its own file.
     */
    public boolean isOneFile() {
        return oneFile;
    }

    public String getClientFileName() {
        return clientFileName;
    }

    /**
     * Primitive, so when the value is absent it reads false and accounts without operations are
     * still exported.
     */
    public boolean isNotEmptyOverturns() {
        return notEmptyOverturns;
    }

    public String getColumnSortState() {
        return columnSortState;
    }

    /**
     * Null when no additional fields are sent.
     */
    public Map<String, String> getAdditionalFields() {
        return additionalFields;
    }

    public OperationsRequest.ExtendedFilterRequestData getExtendedFilter() {
        return extendedFilter;
    }
}

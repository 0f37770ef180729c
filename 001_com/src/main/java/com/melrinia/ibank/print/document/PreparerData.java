package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.UtilMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Обертка для хранения подготовленных данных
 *
 */
public class PreparerData {
    /**
     * Данные, подготовленные пользовательскими препарерами.
     */
    private final Map<String, Object> userData = new UtilMap();
    /**
     * Данные, подготовленные банковскими препарерами.
     */
    private final Map<String, Object> bankData = new UtilMap();
    /**
     * Параметры для построения отчета.
     */
    private final Map<String, Object> reportParameters = new HashMap<>();
    /**
     * Список подготовленных данных для построения табличного или списочного представлений.
     */
    private final List<Map<String, ?>> listPrintElements = new LinkedList<>();

    /**
     * Возвращает {@link #userData}, предназначенный для наполнения {@link com.melrinia.ibank.print.document.content.IUserDataContentPreparer пользовательскими препарерами}.
     */
    public Map<String, Object> getUserData() {
        // Returns the live map, not a copy. Preparers write into it directly, and the recall
        // preparation adds "recall-data" here.
        return userData;
    }

    /**
     * Возвращает {@link #bankData}, предназначенный для наполнения {@link com.melrinia.ibank.print.IBankInfoPreparer банковскими препарерами}.
     */
    public Map<String, Object> getBankData() {
        return bankData;
    }

    /**
     * Возвращает {@link #reportParameters}.
     */
    public Map<String, Object> getReportParameters() {
        // A plain HashMap, unlike the UtilMap used for user and bank data.
        return reportParameters;
    }

    /**
     * Возвращает {@link #listPrintElements}.
     */
    public List<Map<String, ?>> getListPrintElements() {
        // Live list. Elements added here form the table or list rows.
        return listPrintElements;
    }

    /**
     * В результате работы всех препарэров обертки два поля:<br>
     * <ol>
     *   <li>userData - этим данным занимались пользовательские препарэры</li>
     *   <li>bankData - этим данным занимались банковские препарэры</li>
     * </ol>
     *
     * @return подготовленные данные - пары (имя, значение)
     */
    public Map<String, Map<String, Object>> getPreparedMap() {
        // A new outer map on each call, but it holds the same user and bank maps, so later changes
        // show through. Report parameters and list elements are not included.
        Map<String, Map<String, Object>> data = new HashMap<>();
        data.put("user-data", userData);
        data.put("bank-data", bankData);
        return data;
    }
}
